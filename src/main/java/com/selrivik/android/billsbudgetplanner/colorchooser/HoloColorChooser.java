/*
 * Shows a color-choosing dialog whose inflated layout links a ColorPicker to a saturation/value
 * bar and an opacity bar. The dialog registers itself as the picker's listener. It keeps the
 * latest color for getColor and forwards each change to mListener when one is set.
 */
package com.selrivik.android.billsbudgetplanner.colorchooser;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.selrivik.android.billsbudgetplanner.R;

/**
 * A dialog with a ColorPicker, a saturation/value bar and an opacity bar for
 * choosing a color.
 */

public class HoloColorChooser extends AlertDialog implements ColorPicker.OnColorChangedListener {
    private ColorPicker picker;
    private SVBar svBar;
    private OpacityBar opacityBar;
    /**
     * Optional listener, with no setter here; onColorChanged calls it only when it is non-null.
     */
    ColorPicker.OnColorChangedListener mListener;
    int color;

    public HoloColorChooser(Context context, int color, String title) {
        super(context);
        init(color, title);
    }

    private void init(int color, String title) {
        // Requests a 32-bit RGBA window format for the dialog.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setUp(color, title);
    }

    private void setUp(int color, String title) {
        View customView;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        customView = inflater.inflate(R.layout.dialog_holo_color_picker, null);
        setView(customView);
        setTitle(title);

        picker = (ColorPicker) customView.findViewById(R.id.picker);
        svBar = (SVBar) customView.findViewById(R.id.svbar);
        opacityBar = (OpacityBar) customView.findViewById(R.id.opacitybar);

        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);
        picker.setOnColorChangedListener(this);
        // The same color is set as both the current and the old center color; the old center is
        // then hidden.
        picker.setColor(color);
        picker.setOldCenterColor(color);

        picker.setShowOldCenterColor(false);

        // Stored so that getColor returns the starting color even if the user never moves the
        // picker.
        this.color = color;
    }

    @Override
    public void onColorChanged(int color) {
        // Each change from the picker is stored before it is forwarded.
        this.color = color;
        if (mListener != null) {
            mListener.onColorChanged(color);
        }
    }

    public int getColor() {
        return color;
    }


}
