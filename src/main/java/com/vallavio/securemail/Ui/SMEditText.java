/*
 * EditText that tints its background blue while the user types and switches to the focus colour
 * once typing has paused for one second. Every constructor installs the same text watcher, so the
 * behaviour is the same however the view is created.
 */
package com.vallavio.securemail.Ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.vallavio.securemail.R;

public class SMEditText extends EditText {
    private Handler focusHandler = new Handler();
    /**
     * Posted with a delay by the watcher; it applies the focus tint.
     */
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            getBackground().setColorFilter(getResources().getColor(R.color.colorEditFocus), PorterDuff.Mode.SRC_IN);
        }
    };

    public SMEditText(Context context) {
        super(context);
        addWatcher();
    }

    public SMEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addWatcher();
    }

    public SMEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addWatcher();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SMEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        addWatcher();
    }

    private void addWatcher(){
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Cancels any pending focus tint, so only the timer from the latest edit fires.
                // Example: with keystrokes 300 ms apart the field stays blue, and the focus colour
                // appears 1000 ms after the last one.
                focusHandler.removeCallbacks(focusRunnable);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getBackground().setColorFilter(getResources().getColor(R.color.colorBlue), PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void afterTextChanged(Editable s) {
                focusHandler.postDelayed(focusRunnable, 1000);
            }
        });

    }
}
