package com.quavidex.cchipamaota.utils;

/**
 * Unsigned 16-bit values as a high and a low byte.
 */
public class Conversion {

    public static long buildUint16(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    public static byte loUint16(long value) {
        return (byte) (value & 0xFF);
    }

    public static byte hiUint16(long value) {
        return (byte) ((value >> 8) & 0xFF);
    }
}
