/*
 * Covers HexCodec's binary, hex and checksum helpers by building a set-outputs frame, and its CPF
 * check-digit test.
 */
package com.syrevel.gtracegoiot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HexCodecTest {

    @Test
    public void buildsTheAsSetOutputsFrame() {
        // As ActivityOutputsControl.sendCommand builds it: outputs 1..4 on, off, on, keep (now on)
        byte[] flags = HexCodec.binaryStringToBytes("1012");
        assertArrayEquals(new byte[] {1, 0, 1, 2}, flags);
        // Bits from high to low are 1, flags[2], flags[1], flags[0] and four zeros, so "1101 0000"
        // gives 0xD0.
        byte outputs = HexCodec.binaryStringToByte(String.valueOf(1) + flags[2] + flags[1] + flags[0] + " 0000");
        byte[] content = HexCodec.hexStringToBytes("41 53 01 06" + String.format(" %02X", outputs));
        // The checksum is the byte sum of the frame: 0x41 + 0x53 + 0x01 + 0x06 + 0xD0 is 0x16B,
        // kept as 0x6B.
        byte crc = 0;
        for (byte b : content) {
            crc += (byte) (b & 0xFF);
        }
        byte[] packet = HexCodec.hexStringToBytes(HexCodec.bytesToHex(content) + String.format("%02X", crc));

        assertEquals("41530106D06B", HexCodec.bytesToHexUpper(packet));
        // A hex string with an odd digit left over gives null.
        assertEquals(null, HexCodec.hexStringToBytes("41 5"));
    }

    @Test
    public void checksCpfDigits() {
        assertTrue(HexCodec.isValidCpf("529.982.247-25"));
        assertFalse(HexCodec.isValidCpf("529.982.247-26"));
        // All-equal digits are refused even though their check digits would add up.
        assertFalse(HexCodec.isValidCpf("111.111.111-11"));
    }
}
