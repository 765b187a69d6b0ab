package com.quavidex.cchipamaota.manager;

/**
 * Device control command
 */
public class DeviceCommand {

    public static byte[] shakeHands() {
        byte[] data = {0x22, 0x11, 0x01};
        return data;
    }

    public static byte[] get3266DeviceVersion() {
        return "APP_GET_VER".getBytes();
    }

    public static byte[] get3268DeviceVersion() {
        byte[] data = {0x22, 0x13, 0x01};
        return data;
    }

    public static byte[] start3268OTA() {
        byte[] data = {0x22, 0x15,0x5a};
        return data;
    }
}
