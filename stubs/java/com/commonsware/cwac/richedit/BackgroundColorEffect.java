// Stand-in for the background colour effect of CWAC-RichEdit (not served by any Maven registry).
package com.commonsware.cwac.richedit;

import android.text.style.BackgroundColorSpan;

/**
 * Background colour (an ARGB int), carried by BackgroundColorSpans; a null value removes it.
 */
class BackgroundColorEffect extends Effect<Integer> {

    @Override
    boolean isSpan(Object span) {
        return span instanceof BackgroundColorSpan;
    }

    @Override
    Object newSpan(Integer value) {
        return new BackgroundColorSpan(value);
    }

    @Override
    Object copySpan(Object span) {
        return new BackgroundColorSpan(((BackgroundColorSpan) span).getBackgroundColor());
    }

    @Override
    boolean isOn(Integer value) {
        return value != null;
    }
}
