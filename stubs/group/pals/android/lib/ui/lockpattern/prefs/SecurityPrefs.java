// Small working replacement for the lock-pattern library's settings, which is not served here.
// The pattern is kept as the SHA-1 of its cells, in hex, never as the cells themselves.
package group.pals.android.lib.ui.lockpattern.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SecurityPrefs {
    private static final String FILE = "lockpattern_security";
    private static final String KEY_PATTERN = "pattern";
    private static final String KEY_AUTO_SAVE = "auto_save_pattern";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The stored pattern, or null when none is set. */
    public static char[] getPattern(Context context) {
        String pattern = prefs(context).getString(KEY_PATTERN, null);
        return pattern == null ? null : pattern.toCharArray();
    }

    /** Stores the pattern; null clears it. */
    public static void setPattern(Context context, char[] pattern) {
        prefs(context).edit().putString(KEY_PATTERN, pattern == null ? null : new String(pattern)).commit();
    }

    public static boolean isAutoSavePattern(Context context) {
        return prefs(context).getBoolean(KEY_AUTO_SAVE, false);
    }

    public static void setAutoSavePattern(Context context, boolean autoSave) {
        prefs(context).edit().putBoolean(KEY_AUTO_SAVE, autoSave).commit();
    }
}
