package com.mivorio.dev794332.app1017675;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
			// Sets the builder's decode format to prefer ARGB_8888, which uses four bytes per
			// pixel.
			builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
