// Stand-in for the underline effect of CWAC-RichEdit (not served by any Maven registry).
package com.commonsware.cwac.richedit;

import android.text.style.UnderlineSpan;

/**
 * Underlined text, carried by UnderlineSpans.
 */
class UnderlineEffect extends Effect<Boolean> {

    @Override
    boolean isSpan(Object span) {
        return span instanceof UnderlineSpan;
    }

    @Override
    Object newSpan(Boolean value) {
        return new UnderlineSpan();
    }

    @Override
    Object copySpan(Object span) {
        return new UnderlineSpan();
    }

    @Override
    boolean isOn(Boolean value) {
        return Boolean.TRUE.equals(value);
    }
}
