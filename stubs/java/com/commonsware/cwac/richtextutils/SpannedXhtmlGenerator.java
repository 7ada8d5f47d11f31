// Stand-in for com.commonsware.cwac.richtextutils.SpannedXhtmlGenerator from CWAC-RichTextUtils
// (not served by any Maven registry). The conversion itself is android.text.Html's.
package com.commonsware.cwac.richtextutils;

import android.text.Html;
import android.text.Spanned;

/**
 * Turns styled text (bold, italic, underline, strikethrough, text and background colours, line
 * breaks) into the markup that is sent as the mail body, and that Html.fromHtml reads back.
 */
public class SpannedXhtmlGenerator {

    public SpannedXhtmlGenerator() {
    }

    /**
     * Empty text gives "". Html writes line breaks as "<br>"; they are closed so that the result
     * is well-formed XHTML.
     */
    public String toXhtml(Spanned text) {
        return Html.toHtml(text).replace("<br>", "<br/>");
    }
}
