/*
 * Kinds of settings entries with integer codes; getFromInt maps 0 to 3 to the matching constant
 * and any other value to CHECKBOX.
 */
package com.vallavio.securemail.Enums;

public enum SettingTypeEnum {
    CHECKBOX(0),
    EDITTEXT(1),
    DELETE(2),
    RADIO(3);
    public int value;

    SettingTypeEnum(int i) {value = i;}

    public static SettingTypeEnum getFromInt(int value) {
        if (value == 0) return CHECKBOX;
        else if (value == 1) return EDITTEXT;
        else if (value == 2) return DELETE;
        else if (value == 3) return RADIO;
        else return CHECKBOX;
    }
}
