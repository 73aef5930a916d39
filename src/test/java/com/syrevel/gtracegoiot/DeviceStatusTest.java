/*
 * Feeds DeviceStatus.parse binary frames and checks what it leaves in DeviceStatus's static
 * fields: the box state, the tag fields, the publish flag and command replies.
 */
package com.syrevel.gtracegoiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceStatusTest {
    /**
     * Takes ints so bytes above 0x7F can be written as hex; the cast keeps the low eight bits.
     */
    private static byte[] frame(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) frame[i] = (byte) bytes[i];
        return frame;
    }

    @Test
    public void statusFrameSetsTheBoxStateAndACommandReplyOnlyItsCode() {
        // DeviceStatus state is static, so it is cleared first. In each frame the last byte is the
        // low byte of the sum of all bytes before it: 0x41 + 0x53 + ... + 0x1F + 0x00 comes to
        // 0xCC in the first one.
        DeviceStatus.reset();
        // Ignition on, input 1 and output 2 on, 1500 rpm, 12.5 V, 31 C, no tag (class comment).
        assertTrue(DeviceStatus.parse(frame(0x41, 0x53, 0x01, 0x02, 0x01, 0x10, 0x20, 0x05, 0xDC, 0x30, 0xD4, 0x1F, 0x00, 0xCC)));
        assertEquals(2, DeviceStatus.responseCode);
        assertEquals(1, DeviceStatus.ignition);
        assertEquals("1000", "" + DeviceStatus.input1 + DeviceStatus.input2 + DeviceStatus.input3 + DeviceStatus.input4);
        assertEquals("0100", "" + DeviceStatus.output1 + DeviceStatus.output2 + DeviceStatus.output3 + DeviceStatus.output4);
        assertEquals(1500, DeviceStatus.rpm, 0);
        assertEquals(12.5, DeviceStatus.analogInput1, 0);
        assertEquals(31, DeviceStatus.temperature1, 0);
        assertTrue(DeviceStatus.publishEvent);
        assertTrue(DeviceStatus.lastUpdateTime > 0);

        // Same status sent by the box with a tag read: 1 "registered / start", "AB".
        assertTrue(DeviceStatus.parse(frame(0x41, 0x53, 0x01, 0x03, 0x01, 0x10, 0x20, 0x05, 0xDC, 0x30, 0xD4, 0x1F, 0x01, 0x41, 0x42, 0x51)));
        assertEquals("AB", DeviceStatus.rfidCode);
        assertEquals(1, DeviceStatus.rfidEvent);
        assertTrue(DeviceStatus.publishEvent);
        // The identical frame again leaves publishEvent false, so an unchanged status is not
        // flagged for publishing twice.
        assertTrue(DeviceStatus.parse(frame(0x41, 0x53, 0x01, 0x03, 0x01, 0x10, 0x20, 0x05, 0xDC, 0x30, 0xD4, 0x1F, 0x01, 0x41, 0x42, 0x51)));
        assertFalse(DeviceStatus.publishEvent);

        // A wrong sum is refused; the reply to 06 (set outputs) changes only the code.
        assertFalse(DeviceStatus.parse(frame(0x41, 0x53, 0x01, 0x06, 0x9A)));
        // 0x41 + 0x53 + 0x01 + 0x06 is 0x9B, so this sum is right and the one above is off by one.
        assertTrue(DeviceStatus.parse(frame(0x41, 0x53, 0x01, 0x06, 0x9B)));
        assertEquals(6, DeviceStatus.responseCode);
        assertEquals(1, DeviceStatus.output2);
    }
}
