/*
 * Glide module that only sets bitmap decoding to prefer ARGB_8888 and leaves Glide's registered
 * components unchanged.
 */
package com.mivorio.dev794332.app1017675;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
			// Each decoded bitmap uses more memory in exchange for full colour depth and alpha.
			builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
			// Glide's own components are kept as they are.
	}
}
