/*
 * Both methods return their argument unchanged; b only forwards to decode.
 */
package com.dorbefen.tslocationmanager;

/**
 * Hands back the library's hidden strings as they are given: nothing is decoded here.
 */
public class Application {
    public static String decode(String value) {
        return value;
    }

    public static String b(String value) {
        return decode(value);
    }
}
