package com.meltania.juz30quran;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	/**
	 * ARGB_8888 keeps 4 bytes per pixel, so a 1000x1000 bitmap takes about 4 MB.
	 */
	public final void a(f_2 config) {
		config.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
