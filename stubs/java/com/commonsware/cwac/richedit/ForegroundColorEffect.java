// Stand-in for the text colour effect of CWAC-RichEdit (not served by any Maven registry).
package com.commonsware.cwac.richedit;

import android.text.style.ForegroundColorSpan;

/**
 * Text colour (an ARGB int), carried by ForegroundColorSpans; a null value removes it.
 */
class ForegroundColorEffect extends Effect<Integer> {

    @Override
    boolean isSpan(Object span) {
        return span instanceof ForegroundColorSpan;
    }

    @Override
    Object newSpan(Integer value) {
        return new ForegroundColorSpan(value);
    }

    @Override
    Object copySpan(Object span) {
        return new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor());
    }

    @Override
    boolean isOn(Integer value) {
        return value != null;
    }
}
