package com.meltania.juz30quran.ads;

/** Stand-in for the ad layer's placement settings, which can't be had here: the content banner's id. */
public final class AdConfig {
	public static final String DEFAULT = "content_banner";

	private AdConfig() {
	}
}
