/*
 * Constants naming the text styling operations of an editor.
 */
package com.vallavio.securemail.Enums;

public enum EditorEnum {
    BOLD,
    ITALIC,
    UNDERINE,
    STRIKE,
    FGTEXT,
    BGTEXT
}
