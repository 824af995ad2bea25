/*
 * RecyclerView that drops its adapter once it is removed from its window; the constructors only
 * forward their arguments to the superclass.
 */
package com.galribex.azanaudiomp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
	
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the views held for the old adapter.
		swapAdapter(null, true); // detach our adapter
	}
}
