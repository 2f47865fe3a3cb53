package com.selrivik.android.billsbudgetplanner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProportionalImageView extends ImageView
{
    // The ImageView gets extended, so we have to
    // create the constructors

    public ProportionalImageView(Context context) {
        super(context);
    }

    public ProportionalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProportionalImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Drawable drawable = getDrawable();
        // We need a Drawable to call "getIntrinsicHeight" on it
        if (drawable != null)
        {
            // Get the width, and calculate the ratio to keep
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height follows the drawable's aspect ratio at the given width, with integer division
            // truncating. For example, a 200x100 drawable measured at width 600 gets height 300.
            int height = (drawable.getIntrinsicHeight() * width) / drawable.getIntrinsicWidth();

            // Make the View with this ratio
            setMeasuredDimension(width, height);
        }
        else
        {
            // Otherwise fall back to the default measurement
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
