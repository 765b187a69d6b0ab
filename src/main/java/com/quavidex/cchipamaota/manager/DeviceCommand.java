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

    /**
     * Asks the 3268 speaker whether it takes an image of this many bytes: 22 15 01 and the length,
     * high byte first. It answers 22 15 02 01 (yes) or 00 (no).
     */
    public static byte[] request3268OTA(int length) {
        byte[] data = {0x22, 0x15, 0x01, (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length};
        return data;
    }

    /**
     * One block of the 3268 image, as the speaker asked for it with 22 17 02 and the index.
     */
    public static byte[] send3268Block(int index, byte[] block) {
        byte[] data = new byte[5 + block.length];
        data[0] = 0x22;
        data[1] = 0x17;
        data[2] = 0x01;
        data[3] = (byte) (index >> 8);
        data[4] = (byte) index;
        System.arraycopy(block, 0, data, 5, block.length);
        return data;
    }
}
