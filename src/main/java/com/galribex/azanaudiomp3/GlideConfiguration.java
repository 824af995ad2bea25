package com.galribex.azanaudiomp3;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// ARGB_8888 uses four bytes per pixel, twice RGB_565.
		builder.g = DecodeFormat.PREFER_ARGB_8888; // prefer full-quality ARGB_8888 bitmaps
	}
}
