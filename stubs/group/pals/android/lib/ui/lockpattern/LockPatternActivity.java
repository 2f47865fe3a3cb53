// Small working replacement for the lock-pattern library's screen, which is not served here.
// The pattern is a sequence of cells tapped on a 3x3 grid. Creating asks for it twice; comparing
// checks it against EXTRA_PATTERN (or the stored one) and fails after MAX_RETRIES wrong tries.
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.Arrays;

import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

public class LockPatternActivity extends Activity {
    public static final String ACTION_CREATE_PATTERN = "group.pals.android.lib.ui.lockpattern.create_pattern";
    public static final String ACTION_COMPARE_PATTERN = "group.pals.android.lib.ui.lockpattern.compare_pattern";
    public static final String EXTRA_PATTERN = "group.pals.android.lib.ui.lockpattern.pattern";
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;
    public static final int MIN_CELLS = 4;
    public static final int MAX_RETRIES = 5;

    private final StringBuilder cells = new StringBuilder();
    private char[] firstPattern;
    private int retries;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(this);
        message.setText(isCreating() ? "Draw an unlock pattern" : "Draw your unlock pattern");
        root.addView(message);
        for (int row = 0; row < 3; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int col = 0; col < 3; col++) {
                final int cell = row * 3 + col;
                Button button = new Button(this);
                button.setText(String.valueOf(cell + 1));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap adds its cell once, in tap order; the library's pattern view is
                        // drawn by dragging and also adds a cell crossed between two chosen ones.
                        if (cells.indexOf(String.valueOf(cell)) < 0) cells.append(cell);
                    }
                });
                line.addView(button);
            }
            root.addView(line);
        }
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPatternDone();
            }
        });
        root.addView(done);
        setContentView(root);
    }

    private boolean isCreating() {
        return ACTION_CREATE_PATTERN.equals(getIntent().getAction());
    }

    private void onPatternDone() {
        char[] pattern = encode(cells.toString());
        int count = cells.length();
        cells.setLength(0);
        if (isCreating()) {
            if (count < MIN_CELLS) {
                message.setText("Connect at least " + MIN_CELLS + " dots");
            } else if (firstPattern == null) {
                firstPattern = pattern;
                message.setText("Draw the pattern again to confirm");
            } else if (Arrays.equals(firstPattern, pattern)) {
                if (SecurityPrefs.isAutoSavePattern(this)) SecurityPrefs.setPattern(this, pattern);
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
                finish();
            } else {
                firstPattern = null;
                message.setText("The patterns differ: draw an unlock pattern");
            }
            return;
        }
        char[] expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
        if (expected == null) expected = SecurityPrefs.getPattern(this);
        if (Arrays.equals(expected, pattern)) {
            setResult(RESULT_OK);
            finish();
        } else if (++retries >= MAX_RETRIES) {
            setResult(RESULT_FAILED);
            finish();
        } else {
            message.setText("Wrong pattern, try again");
        }
    }

    /** The SHA-1 of the cell sequence, in hex. */
    static char[] encode(String sequence) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(sequence.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString().toCharArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
