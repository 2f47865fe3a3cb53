package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Steps the tests share: the state a finished first run leaves, rows entered through DBProvider,
 * and waiting for work the app does off the main thread.
 */
public final class TestApp {
    private TestApp() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Intro, language and currency done, as after the first run. */
    public static void firstRunDone() {
        Context c = context();
        Preferences.setIsSplashScreenShown(c, true);
        Preferences.setIsLanguageSelected(c, true);
        Preferences.setIsCurrencySelected(c, true);
    }

    /** Inserts a row through DBProvider; values are given as column, value pairs. Returns its id. */
    public static long insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object v = columnsAndValues[i + 1];
            String k = (String) columnsAndValues[i];
            if (v == null) values.putNull(k);
            else if (v instanceof Integer) values.put(k, (Integer) v);
            else if (v instanceof Long) values.put(k, (Long) v);
            else if (v instanceof Double) values.put(k, (Double) v);
            else values.put(k, v.toString());
        }
        return ContentUris.parseId(context().getContentResolver().insert(uri, values));
    }

    /** The activity that {@code from} started last, checked to be of the given class. */
    public static Intent started(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started from " + from.getClass().getSimpleName(), next);
        assertTrue("started " + next.getComponent().getClassName(),
                next.getComponent().getClassName().equals(expected.getName()));
        return next;
    }

    /** Runs the main looper and waits (up to 10 s) for work on other threads, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
