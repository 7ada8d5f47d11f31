// Stand-in for the strikethrough effect of CWAC-RichEdit (not served by any Maven registry).
package com.commonsware.cwac.richedit;

import android.text.style.StrikethroughSpan;

/**
 * Struck-through text, carried by StrikethroughSpans.
 */
class StrikethroughEffect extends Effect<Boolean> {

    @Override
    boolean isSpan(Object span) {
        return span instanceof StrikethroughSpan;
    }

    @Override
    Object newSpan(Boolean value) {
        return new StrikethroughSpan();
    }

    @Override
    Object copySpan(Object span) {
        return new StrikethroughSpan();
    }

    @Override
    boolean isOn(Boolean value) {
        return Boolean.TRUE.equals(value);
    }
}
