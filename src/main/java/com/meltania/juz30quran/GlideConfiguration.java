/*
 * Glide module that has Glide prefer decoding images as ARGB_8888, full 32-bit colour with alpha,
 * and registers no extra components.
 */
package com.meltania.juz30quran;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
	public final void applyOptions(Context context, GlideBuilder config) {
		config.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	public void registerComponents(Context context, Glide glide) {
	}
}
