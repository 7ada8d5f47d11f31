// Stand-in for the bold/italic effect of CWAC-RichEdit (not served by any Maven registry).
package com.commonsware.cwac.richedit;

import android.text.style.StyleSpan;

/**
 * A typeface style (Typeface.BOLD or Typeface.ITALIC) carried by StyleSpans of exactly that style.
 */
class StyleEffect extends Effect<Boolean> {
    private final int style;

    StyleEffect(int style) {
        this.style = style;
    }

    @Override
    boolean isSpan(Object span) {
        return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == style;
    }

    @Override
    Object newSpan(Boolean value) {
        return new StyleSpan(style);
    }

    @Override
    Object copySpan(Object span) {
        return new StyleSpan(style);
    }

    @Override
    boolean isOn(Boolean value) {
        return Boolean.TRUE.equals(value);
    }
}
