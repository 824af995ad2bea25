/*
 * Glide module that sets the bitmap decoding format while Glide is being built, and registers no
 * extra components.
 */
package com.galribex.azanaudiomp3;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule
{
	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		// ARGB_8888 keeps an alpha channel and full colour, at four bytes per pixel.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888); // prefer full-quality ARGB_8888 bitmaps
	}

	@Override
	public void registerComponents(Context context, Glide glide)
	{
	}
}
