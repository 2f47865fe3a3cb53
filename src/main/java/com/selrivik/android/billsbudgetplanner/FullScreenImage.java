/*
 * Shows the bitmap passed in the "imagebitmap" extra, with a button that swaps between a plain
 * image view and a proportional one, and a close button that finishes the screen.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class FullScreenImage extends Activity {

	boolean isFullscreen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview_dialog);

		// The extras must hold a Bitmap under "imagebitmap". The same bitmap goes into both views,
		// so swapping between them needs no reload.
		final Bitmap bitmap = (Bitmap) this.getIntent().getExtras()
				.getParcelable("imagebitmap");

		final ImageView imgDisplay = (ImageView) findViewById(R.id.attachment);
		final ProportionalImageView proportionalImageView = (ProportionalImageView) findViewById(R.id.attachment_proportional);
		proportionalImageView.setVisibility(View.GONE);
		final ImageView imgClose = (ImageView) findViewById(R.id.close);
		final ImageView viewType = (ImageView) findViewById(R.id.view_type);
		// The button icon starts as the exit icon, matching the plain view shown first.
		viewType.setBackgroundResource(R.drawable.full_screen_exit);
		imgClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				finish();
			}
		});

		viewType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// While the flag is false, a click shows the proportional view. Otherwise it shows
				// the plain view. The flag starts false with the plain view showing.
				if (!isFullscreen) {
					proportionalImageView.setVisibility(View.VISIBLE);
					imgDisplay.setVisibility(View.GONE);
					viewType.setBackgroundResource(R.drawable.full_screen);
				} else {
					imgDisplay.setVisibility(View.VISIBLE);
					proportionalImageView.setVisibility(View.GONE);
					viewType.setBackgroundResource(R.drawable.full_screen_exit);
				}
				isFullscreen = !isFullscreen;
			}
		});
		imgDisplay.setImageBitmap(bitmap);
		proportionalImageView.setImageBitmap(bitmap);

		// The view-type button is made focusable and takes focus once the screen opens.
		viewType.setFocusable(true);
		viewType.setFocusableInTouchMode(true);
		viewType.requestFocus();
	}
}
