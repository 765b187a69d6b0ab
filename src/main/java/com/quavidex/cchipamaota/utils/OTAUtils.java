package com.quavidex.cchipamaota.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads firmware names of the form {@code <model>-<rom>_..._V<version>}, such as
 * "WCP032-12_MCU_V3.bin" (model WCP032, rom 12, version 3) or "S3266-12" (model S3266, rom 12).
 * A part that is missing comes back as "".
 */
public class OTAUtils {

    public static String byteArrayToString(byte[] value) {
        StringBuilder result = new StringBuilder();
        for (byte b : value) {
            result.append(Integer.toHexString(b & 0xFF)).append("  ");
        }
        return result.toString();
    }

    public static String getDeviceModel(String name) {
        int dash = name.indexOf('-');
        return dash < 0 ? name : name.substring(0, dash);
    }

    public static String get3268DeviceVersion(String name) {
        return find(name, "_V(\\d+)");
    }

    public static String get3268RomVersion(String name) {
        return find(name, "-(\\d+)_");
    }

    public static String get3266RomVersion(String name) {
        return get3268RomVersion(name);
    }

    private static String find(String name, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(name);
        return matcher.find() ? matcher.group(1) : "";
    }
}
