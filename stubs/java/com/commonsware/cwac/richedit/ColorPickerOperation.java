// Stand-in for com.commonsware.cwac.richedit.ColorPickerOperation from CWAC-RichEdit (not served
// by any Maven registry).
package com.commonsware.cwac.richedit;

/**
 * The hook through which an editor could ask for a colour. The app only declares unused fields of
 * this type (EmailCreateFragment, PreviewEmailFragment, PreviewInboxEmailFragment) and picks
 * colours with ColorMixerDialog itself, so no member is needed.
 */
public interface ColorPickerOperation {
}
