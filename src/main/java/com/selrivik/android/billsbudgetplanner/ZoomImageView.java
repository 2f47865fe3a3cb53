package com.selrivik.android.billsbudgetplanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The attachment preview in the attachment dialog; a tap on it opens the picture full screen.
 */
public class ZoomImageView extends ImageView {

    public ZoomImageView(Context context) {
        super(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
