/*
 * How a user signed in, as the integer NXToySession keeps in its type.
 */
package com.callalin.core.requestpostman.constants;

public enum NXToyLoginType {
    LoginTypeNotLogined(0),
    LoginTypeGuest(1),
    LoginTypeEmail(2);

    private final int value;

    NXToyLoginType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
