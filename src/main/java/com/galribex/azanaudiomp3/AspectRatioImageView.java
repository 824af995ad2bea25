package com.galribex.azanaudiomp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that derives one or both sides from its drawable's intrinsic aspect ratio. An ancestor
 * view chosen by id, scaled by the ratios, can cap the size.
 */
public class AspectRatioImageView extends ImageView
{
    // Flags telling which dimension follows the drawable's aspect ratio
    private final boolean adjustWidth;
    private final boolean adjustHeight;

    // The id of the parent container and the width/height ratios of it used to cap the size
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The adjust flags: bit 1 for the width, bit 2 for the height
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;

        // A ratio of 1.0 on both axes means the size is not capped by the parent container
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    // Sizes the view after the drawable's aspect ratio, optionally capped by an ancestor container
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        @SuppressWarnings("unused")
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingTotalLr = getPaddingLeft() + getPaddingRight();
        final int paddingTotalTb = getPaddingTop() + getPaddingBottom();

        // w and h exclude padding; the padding is added back when the EXACTLY specs are built
        // below.
        double w = MeasureSpec.getSize(widthMeasureSpec) - paddingTotalLr;
        double h = MeasureSpec.getSize(heightMeasureSpec) - paddingTotalTb;

        // Cap the view size to the parent container's size, if specified
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Find the right parent container to cap the size of this ImageView
            View parent = (View) getParent();
            while (parent != null)
            {
                if (parent.getId() == parentId)
                {
                    break;
                }
                parent = (View) parent.getParent();
            }

            if (parent != null)
            {
                // Based on each of our parent's container attributes, calculate and limit the width
                // and height appropriately.
                final ViewGroup.LayoutParams parentlp = parent.getLayoutParams();

                // First work out the use of the width and the height of the parent container
                double wr = 0;
                double hr = 0;
                if (parentlp != null)
                {
                    // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so only a fixed size
                    // is read from the layout params. Example: a fixed width of 400, a ratio of
                    // 0.5 and padding of 20 give wr = 180.
                    if (parentlp.width > 0)
                    {
                        // Fixed size of parent container, so take that into account
                        wr = parentlp.width * widthRatio - paddingTotalLr;
                    }
                    else
                    {
                        // Parent container is MATCH_PARENT or WRAP_CONTENT so take its measured width
                        // into account
                        wr = parent.getMeasuredWidth() * widthRatio - paddingTotalLr;
                    }

                    if (parentlp.height > 0)
                    {
                        // Fixed size of parent container, so take that into account
                        hr = parentlp.height * heightRatio - paddingTotalTb;
                    }
                    else
                    {
                        // Parent container is MATCH_PARENT or WRAP_CONTENT so take its measured height
                        // into account
                        hr = parent.getMeasuredHeight() * heightRatio - paddingTotalTb;
                    }
                }

                // Now limit the width and height to fit the constraints of the parent.
                if (wr > 0 && w > wr)
                {
                    w = wr;
                }
                if (hr > 0 && h > hr)
                {
                    h = hr;
                }
            }
        }

        final Drawable drawable = getDrawable();

        if (drawable != null)
        {
            if (adjustWidth && adjustHeight)
            {
                // Fit the drawable into the available space, keeping its aspect ratio

                final double dw = drawable.getIntrinsicWidth();
                final double dh = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1 and fall back to default
                // measuring.
                if (dw > 0 && dh > 0)
                {
                    // Largest scale at which the drawable still fits on both axes. An unspecified
                    // height, as in a vertically scrolling container, leaves the width to decide.
                    double scale = Math.min(
                            Math.abs(w / dw),
                            heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(h / dh)
                    );

                    // Use this scale (possibly resizing the image)
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (dw * scale + 0.5) + paddingTotalLr, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (dh * scale + 0.5) + paddingTotalTb, MeasureSpec.EXACTLY)
                    );
                }
                else
                {
                    // Use original sizes as hints to onMeasure
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidth)
            {
                // Keep the width and derive the height from the drawable's ratio
                final double dw = drawable.getIntrinsicWidth();

                if (dw > 0)
                {
                    // The height follows w, which may have been capped, while the width spec is
                    // passed on unchanged. Example: w = 300 and a 200x100 drawable give a height
                    // of 150 plus padding.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + w * drawable.getIntrinsicHeight() / dw) + paddingTotalTb, MeasureSpec.EXACTLY)
                    );
                }
                else
                {
                    // Use original sizes as hints to onMeasure
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeight)
            {
                // Keep the height and derive the width from the drawable's ratio
                final double dh = drawable.getIntrinsicHeight();

                if (dh > 0)
                {
                    // The width follows h, which may have been capped, while the height spec is
                    // passed on unchanged.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + h * drawable.getIntrinsicWidth() / dh) + paddingTotalLr, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                }
                else
                {
                    // Use original sizes as hints to onMeasure
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // Use original sizes as hints to onMeasure
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            // Use original sizes as hints to onMeasure
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
