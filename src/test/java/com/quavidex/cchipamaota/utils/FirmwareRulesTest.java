/*
 * Plain JUnit checks, without Robolectric, of OTAUtils' name parsing, Conversion's byte joining
 * and splitting, and OTAcrcCalcul writing into the image.
 */
package com.quavidex.cchipamaota.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules that the update screens rest on: the naming scheme, unsigned block indexes and the
 * image CRC.
 */
public class FirmwareRulesTest {

    @Test
    public void namesGiveModelRomAndVersionOrNothing() {
        assertEquals("WCP032", OTAUtils.getDeviceModel("WCP032-13_MCU_V3.bin"));
        assertEquals("13", OTAUtils.get3268RomVersion("WCP032-13_MCU_V3.bin"));
        assertEquals("13", OTAUtils.get3266RomVersion("WCP032-13_MCU_V3.bin"));
        assertEquals("12", OTAUtils.get3266RomVersion("S3266-12_us.bin"));
        assertEquals("3", OTAUtils.get3268DeviceVersion("WCP032-13_MCU_V3.bin"));
        // A name without the _V part gives an empty version, and an empty name gives an empty rom,
        // rather than null.
        assertEquals("", OTAUtils.get3268DeviceVersion("S3266-12"));
        assertEquals("", OTAUtils.get3268RomVersion(""));
    }

    @Test
    public void uint16IsUnsignedBothWays() {
        // 0x80FF stays positive (32895), so the high byte's sign bit is not spread into the
        // result.
        assertEquals(0x80FF, Conversion.buildUint16((byte) 0x80, (byte) 0xFF));
        assertEquals((byte) 0x34, Conversion.loUint16(0x1234));
        assertEquals((byte) 0x12, Conversion.hiUint16(0x1234));
    }

    @Test
    public void crcIsCcittOfTheImageAfterItsFieldAndWrittenLowFirst() {
        byte[] image = ("--123456789").getBytes();
        // The two leading dashes are overwritten with the CRC of "123456789", 0x29B1, low byte
        // first, which reads as B1 29.
        new OTAcrcCalcul(image, true, image.length);
        assertArrayEquals(new byte[]{(byte) 0xB1, 0x29}, new byte[]{image[0], image[1]});
    }
}
