// Stand-in for com.commonsware.cwac.richedit.RichEditText from CWAC-RichEdit (not served by any
// Maven registry). Written from the app's callers (EmailCreateFragment): only the members it uses.
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * An EditText whose selection can be made bold, italic, underlined, struck through or coloured.
 * The effects live as spans in getText(), so the styled Editable can be turned into HTML.
 */
public class RichEditText extends EditText {
    public static final Effect<Boolean> BOLD = new StyleEffect(Typeface.BOLD);
    public static final Effect<Boolean> ITALIC = new StyleEffect(Typeface.ITALIC);
    public static final Effect<Boolean> UNDERLINE = new UnderlineEffect();
    public static final Effect<Boolean> STRIKETHROUGH = new StrikethroughEffect();
    public static final Effect<Integer> FOREGROUND = new ForegroundColorEffect();
    public static final Effect<Integer> BACKGROUND = new BackgroundColorEffect();

    private static final Effect<?>[] EFFECTS = {
            BOLD, ITALIC, UNDERLINE, STRIKETHROUGH, FOREGROUND, BACKGROUND
    };

    private OnSelectionChangedListener selectionListener;

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int start, int end, List<Effect<?>> effects);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener hears every selection change, and every change of effects, with the effects
     * present over the whole selection (at the caret: on the character before it).
     */
    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        selectionListener = listener;
    }

    /**
     * Applies the effect with this value to the selected range: true or a colour sets it, false
     * or null removes it. Without a selected range nothing changes.
     */
    public <T> void applyEffect(Effect<T> effect, T value) {
        effect.applyToSelection(this, value);
        notifySelectionListener(getSelectionStart(), getSelectionEnd());
    }

    /**
     * Removes the effect from the selected range when all of it carries the effect, else applies
     * it to all of the range.
     */
    public void toggleEffect(Effect<Boolean> effect) {
        applyEffect(effect, !effect.existsInSelection(this));
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        notifySelectionListener(selStart, selEnd);
    }

    private void notifySelectionListener(int selStart, int selEnd) {
        // Also reached from the TextView constructor, before the listener can be set.
        if (selectionListener == null) {
            return;
        }
        List<Effect<?>> present = new ArrayList<Effect<?>>();
        for (Effect<?> effect : EFFECTS) {
            if (effect.existsInSelection(this)) {
                present.add(effect);
            }
        }
        selectionListener.onSelectionChanged(selStart, selEnd, present);
    }
}
