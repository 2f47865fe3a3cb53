/*
 * Shows one bitmap full screen: the "imagebitmap" parcelable from the launching intent's extras
 * goes into the attachment ImageView, and tapping the close image ends the activity.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class FullScreenImage2 extends Activity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview_dialog_2);
        Bundle bundle = getIntent().getExtras();
        Bitmap  mBitmap = bundle.getParcelable("imagebitmap");

        ImageView mImageView = (ImageView) findViewById(R.id.attachment);
        ImageView close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // finish() closes this screen without setting any result.
                finish();
            }
        });
         mImageView.setImageBitmap(mBitmap);
    }
}
