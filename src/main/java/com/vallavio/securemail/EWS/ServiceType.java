/*
 * Exchange service kinds with integer codes; getType returns noType for any value other than 1 or
 * 2.
 */
package com.vallavio.securemail.EWS;

public enum ServiceType {
    noType(0),
    Office365(1),
    onPremise(2);
    public int value;

    ServiceType(int value) {this.value = value;}
    public static ServiceType getType(int value) {
        if (value == 1) return Office365;
        if (value == 2) return onPremise;
        return noType;
    }
}
