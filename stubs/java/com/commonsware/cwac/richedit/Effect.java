// Stand-in for com.commonsware.cwac.richedit.Effect from CWAC-RichEdit (not served by any Maven
// registry). Written from the app's callers: only what RichEditText needs is here.
package com.commonsware.cwac.richedit;

import android.text.Spannable;
import android.text.Spanned;

/**
 * One kind of formatting carried by spans of the editor's text. Callers only hold effects and
 * compare them by identity; RichEditText applies them to the selection through the methods below.
 */
public abstract class Effect<T> {

    /** Whether the span carries this effect. */
    abstract boolean isSpan(Object span);

    /** A new span carrying the value; only called for values where isOn is true. */
    abstract Object newSpan(T value);

    /** A new span carrying the same value as the given one (used to keep the parts of a split span). */
    abstract Object copySpan(Object span);

    /** Whether the value switches the effect on (false or null removes it). */
    abstract boolean isOn(T value);

    /**
     * With a range selected: whether every character of it carries the effect. With only a caret:
     * whether the character before it does (the first character when the caret is at 0).
     */
    boolean existsInSelection(RichEditText editor) {
        Spannable text = editor.getText();
        int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
        int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
        if (start < 0) {
            return false;
        }
        if (start == end) {
            if (text.length() == 0) {
                return false;
            }
            if (start == 0) {
                end = 1;
            } else {
                start--;
            }
        }
        Object[] spans = text.getSpans(start, end, Object.class);
        int covered = start;
        boolean grew = true;
        while (covered < end && grew) {
            grew = false;
            for (Object span : spans) {
                if (isSpan(span) && !isComposing(text, span)
                        && text.getSpanStart(span) <= covered && text.getSpanEnd(span) > covered) {
                    covered = text.getSpanEnd(span);
                    grew = true;
                }
            }
        }
        return covered >= end;
    }

    /**
     * Removes the effect from the selected range (the parts of spans outside it stay) and, when
     * the value switches it on, covers the range with one new span. Nothing happens without a
     * selected range.
     */
    void applyToSelection(RichEditText editor, T value) {
        Spannable text = editor.getText();
        int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
        int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
        if (start < 0 || start == end) {
            return;
        }
        for (Object span : text.getSpans(start, end, Object.class)) {
            if (!isSpan(span) || isComposing(text, span)) {
                continue;
            }
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            if (spanEnd <= start || spanStart >= end) {
                continue;
            }
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            if (spanStart < start) {
                text.setSpan(copySpan(span), spanStart, start, flags);
            }
            if (spanEnd > end) {
                text.setSpan(copySpan(span), end, spanEnd, flags);
            }
        }
        if (isOn(value)) {
            text.setSpan(newSpan(value), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    // Spans an input method puts on the text being composed are not formatting.
    private static boolean isComposing(Spanned text, Object span) {
        return (text.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0;
    }
}
