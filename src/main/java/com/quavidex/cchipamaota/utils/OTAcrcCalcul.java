package com.quavidex.cchipamaota.utils;

/**
 * CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) of an OTA image: bytes 2 up to the image length,
 * so the CRC field itself, bytes 0 (low) and 1 (high) of the header, is left out. Constructing it
 * with write set stores the CRC in that field.
 */
public class OTAcrcCalcul {

    public OTAcrcCalcul(byte[] image, boolean write, int length) {
        int crc = 0xFFFF;
        for (int i = 2; i < length; i++) {
            crc ^= (image[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        if (write) {
            image[0] = Conversion.loUint16(crc);
            image[1] = Conversion.hiUint16(crc);
        }
    }
}
