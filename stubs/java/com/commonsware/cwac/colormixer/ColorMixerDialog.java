// Stand-in for com.commonsware.cwac.colormixer.ColorMixerDialog from CWAC-ColorMixer (not served
// by any Maven registry).
package com.commonsware.cwac.colormixer;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * A dialog holding a ColorMixer that starts at initialColor. OK hands the chosen colour to the
 * listener when it differs from initialColor; Cancel (or leaving the dialog) hands on nothing.
 */
public class ColorMixerDialog extends AlertDialog {

    public ColorMixerDialog(Context context, final int initialColor,
                            final ColorMixer.OnColorChangedListener onSet) {
        super(context);
        final ColorMixer mixer = new ColorMixer(context);
        mixer.setColor(initialColor);
        setView(mixer);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int color = mixer.getColor();
                        if (color != initialColor) {
                            onSet.onColorChange(color);
                        }
                    }
                });
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
                (DialogInterface.OnClickListener) null);
    }
}
