// Stand-in for com.commonsware.cwac.colormixer.ColorMixer from CWAC-ColorMixer (not served by any
// Maven registry). Built in code, so it needs no resources.
package com.commonsware.cwac.colormixer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A colour chooser: a swatch showing the colour above one slider (0-255) each for red, green and
 * blue.
 */
public class ColorMixer extends LinearLayout {
    /**
     * Three sliders, each 0 to 255, drive the swatch: any progress change repaints it with
     * getColor, which always gives an opaque colour. setColor moves all three sliders (alpha is
     * dropped) and then repaints, and it may be called as soon as the constructor returns.
     */
    private final View swatch;
    private final SeekBar red;
    private final SeekBar green;
    private final SeekBar blue;

    public interface OnColorChangedListener {
        void onColorChange(int argb);
    }

    public ColorMixer(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = dp(16);
        setPadding(pad, pad, pad, pad);

        swatch = new View(context);
        addView(swatch, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                swatch.setBackgroundColor(getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        red = addSlider(context, "R", onChange);
        green = addSlider(context, "G", onChange);
        blue = addSlider(context, "B", onChange);
        swatch.setBackgroundColor(getColor());
    }

    /** The chosen colour, opaque. */
    public int getColor() {
        return Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
    }

    public void setColor(int argb) {
        red.setProgress(Color.red(argb));
        green.setProgress(Color.green(argb));
        blue.setProgress(Color.blue(argb));
        swatch.setBackgroundColor(getColor());
    }

    private SeekBar addSlider(Context context, String label, SeekBar.OnSeekBarChangeListener onChange) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        TextView name = new TextView(context);
        name.setText(label);
        name.setMinWidth(dp(24));
        row.addView(name);
        SeekBar bar = new SeekBar(context);
        bar.setMax(255);
        bar.setOnSeekBarChangeListener(onChange);
        row.addView(bar, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LayoutParams rowParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dp(8);
        addView(row, rowParams);
        return bar;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
