/*
 * Log categories with integer codes. getFromInt maps 0 to 2 to their constants and any other code
 * to none. getName gives display names for 0 to 2 and an empty string otherwise.
 */
package com.vallavio.securemail.Enums;

public enum  LogsEnum {
    server(0),
    exchange(1),
    application(2),
    none(3);
    public int value;

    LogsEnum(int i) {value = i;}

    public static LogsEnum getFromInt(int value) {
        if (value == 0) return server;
        if (value == 1) return exchange;
        if (value == 2) return application;
        return none;
    }

    public static int count() {
        return 3;
    }

    public static String getName(int id) {
        if (id == 0) return "Server";
        if (id == 1) return "Exchange";
        if (id == 2) return "Application";
        return "";
    }
}
