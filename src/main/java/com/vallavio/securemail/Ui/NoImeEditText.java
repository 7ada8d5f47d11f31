package com.vallavio.securemail.Ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that never opens the soft keyboard. The PIN boxes are filled from the on-screen
 * keypad; they still take focus to show which box is next.
 */
public class NoImeEditText extends EditText {

    public NoImeEditText(Context context) {
        super(context);
        init();
    }

    public NoImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoImeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setShowSoftInputOnFocus(false);
        // No pasting or selecting into a PIN box.
        setLongClickable(false);
    }

    /**
     * Before API 21 there is no setShowSoftInputOnFocus; a view that is not a text editor gets no
     * keyboard there.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && super.onCheckIsTextEditor();
    }
}
