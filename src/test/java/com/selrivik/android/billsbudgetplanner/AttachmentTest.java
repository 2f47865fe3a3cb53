/*
 * Robolectric tests of attaching a picture to a payment or a bill. attach() drives the whole flow
 * on either form: the attachment menu item opens a dialog, the gallery button starts a pick, the
 * test answers the pick with a media URI, the form then starts a crop for that URI, and the test
 * answers the crop with the bitmap held in the picture field. The tests then check how the picture
 * is shown, that saving writes it to the table's image column, and, for a payment, that removing
 * it on edit stores an empty image.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.selrivik.android.billsbudgetplanner.add.AddBill;
import com.selrivik.android.billsbudgetplanner.add.AddPayment;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.Payment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
    /**
     * One bitmap object is returned by the crop step in every test, so later checks can compare by
     * identity or by its 40 by 30 size.
     */
    final Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() {
        TestApp.firstRunDone();
        TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Wallet");
    }

    /** Attachment button, gallery, the picked picture, then the crop app's answer; returns the dialog shown after. */
    Dialog attach(Activity screen) {
        ShadowActivity s = shadowOf(screen);
        // The menu item with id action_overdue is the one that opens the attachment dialog; before
        // any pick the dialog shows its no-attachment view.
        assertTrue(s.clickMenuItem(R.id.action_overdue));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.no_attachment).getVisibility());
        dialog.findViewById(R.id.gallery).performClick();
        // The gallery button starts an activity for result; its intent is needed to send the
        // answer back to the same request.
        Intent pick = s.getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        s.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // After the pick is answered, the form starts a second activity for result whose data is
        // the picked URI, which the next line checks.
        Intent crop = s.getNextStartedActivityForResult().intent;
        assertEquals(picked, crop.getData());
        // The crop's answer carries the bitmap in the "data" extra.
        s.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // The latest dialog is read again, so the callers' checks run on whatever dialog is
        // showing once the crop answer has been handled.
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Reads the "image" blob of the first row of the table at uri; each test saves a single row
     * per table, so that row is the one just saved.
     */
    static byte[] image(Uri uri) {
        Cursor c = TestApp.context().getContentResolver().query(uri, new String[] { "image" }, null, null, null);
        c.moveToFirst();
        byte[] b = c.getBlob(0);
        c.close();
        return b;
    }

    @Test
    public void aPictureForAPaymentIsShownZoomedAndFullScreenAndStored() {
        // The payment type extra is passed as a string, here the DEBIT code.
        AddPayment add = Robolectric.buildActivity(AddPayment.class,
                new Intent().putExtra(Utils.PAYMENT_TYPE_KEY, "" + Utils.DEBIT)).setup().get();
        Dialog dialog = attach(add);
        ZoomImageView zoom = dialog.findViewById(R.id.profile_pic);
        assertSame(picture, ((BitmapDrawable) zoom.getDrawable()).getBitmap());
        assertEquals(View.GONE, dialog.findViewById(R.id.no_attachment).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.remove_pic).getVisibility());

        // A tap on the zoom view opens the picture full screen.
        zoom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A DOWN at time 0 and an UP 50 ms later at the same point make a tap; idling the main
        // looper runs what the tap posted, which dismisses the dialog and starts FullScreenImage.
        zoom.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent full = TestApp.started(add, FullScreenImage.class);
        FullScreenImage screen = Robolectric.buildActivity(FullScreenImage.class, full).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.attachment)).getDrawable()).getBitmap();
        // The full-screen image keeps the picture's 40 by 30 size.
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        // view_type switches to the proportional image view, and close then finishes the screen.
        screen.findViewById(R.id.view_type).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.attachment_proportional).getVisibility());
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());

        ((EditText) add.findViewById(R.id.contact_name)).setText("Shop");
        ((EditText) add.findViewById(R.id.amount)).setText("3");
        add.findViewById(R.id.save).performClick();
        // The saved payment's id, read with PaymentsTest helpers, is used to open the form again
        // in edit mode.
        long id = (long) PaymentsTest.num(PaymentsTest.payments(), "_id");
        assertTrue(image(Payment.CONTENT_URI).length > 0);

        // Editing shows the stored picture; removing it stores an empty one.
        AddPayment edit = Robolectric.buildActivity(AddPayment.class, new Intent().putExtra(Utils.PAYMENT_TYPE_KEY, "2")
                .putExtra("_id", "" + id)).setup().get();
        // In edit mode the dialog shows the picture loaded back from the stored row.
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_overdue));
        dialog = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) dialog.findViewById(R.id.profile_pic)).getDrawable());
        dialog.findViewById(R.id.remove_pic).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.no_attachment).getVisibility());
        edit.findViewById(R.id.save).performClick();
        assertEquals(0, image(Payment.CONTENT_URI).length);
    }

    @Test
    public void aPictureForABillIsStoredWithIt() {
        AddBill bill = Robolectric.buildActivity(AddBill.class).setup().get();
        Dialog dialog = attach(bill);
        // On the bill form a plain click on the picture opens it full screen, passing the same
        // bitmap in the "imagebitmap" extra.
        dialog.findViewById(R.id.profile_pic).performClick();
        assertEquals(picture, TestApp.started(bill, FullScreenImage.class).getParcelableExtra("imagebitmap"));

        ((EditText) bill.findViewById(R.id.contact_name)).setText("Power");
        ((EditText) bill.findViewById(R.id.amount)).setText("40");
        bill.findViewById(R.id.save).performClick();
        // Saving a valid bill closes the form, and its row then holds a non-empty image.
        assertTrue(bill.isFinishing());
        assertTrue(image(Bill.CONTENT_URI).length > 0);
    }
}
