/*
 * Decodes AS box frames into process-wide static fields that other code reads directly. reset
 * clears them before a connection. Each parse call first clears publishEvent, then checks the
 * header and SUM. Only status codes 02 and 03 overwrite the fields and lastUpdateTime.
 * publishEvent compares the new values with the stored ones before they are replaced, so it flags
 * changes in ignition, inputs and RFID only, never in outputs, rpm, analog input or temperature.
 */
package com.syrevel.gtracegoiot;

import java.nio.charset.StandardCharsets;

/**
 * Last state reported by the AS I/O box (Bluetooth device with protocol AS), held in static
 * fields. Inputs and outputs are 1 when on.
 *
 * Every frame, both ways, is 41 53 01 CODE [DATA] SUM, where SUM is the low 8 bits of the sum of
 * all the bytes before it. Requests: 07 asks for the status (41 53 01 07 9C); 06 sets the outputs
 * from one data byte laid out as port 3 below. Replies, by CODE:
 *
 *   02  status, the reply to 07; 03  status the box sends by itself when something changed.
 *       Data, 9 bytes and then the RFID code:
 *         IGN      0 off, 1 on
 *         PORT2    inputs 1, 2, 3, 4 on bits 4, 5, 6, 3
 *         PORT3    outputs 1, 2, 3, 4 on bits 4, 5, 6, 7
 *         RPM_HI RPM_LO      rev/min
 *         AN_HI AN_LO        analog input 1 in mV
 *         TEMP     temperature 1 in degrees C, signed
 *         RFID_EV  0 no reading, 1..6 as the XIOBX RFID events (1 registered / start, 2 registered
 *                  / end, 3 registered, 4 unregistered / start, 5 unregistered / end, 6 unregistered)
 *         RFID     the tag code in ASCII, 0 or more bytes up to SUM
 *       e.g. ignition on, input 1 and output 2 on, 1500 rpm, 12.5 V, 31 C, no tag:
 *         41 53 01 02 01 10 20 05 DC 30 D4 1F 00 CC
 *   other  a command reply without data: the command's code (06) when done, 00 when refused.
 */
public class DeviceStatus {
    public static boolean active = false;
    /** Set by parse when an input, the ignition or the RFID reading changed. */
    public static boolean publishEvent = false;
    public static long lastUpdateTime = 0L;
    /**
     * Code of the last frame that passed the checks: 2 or 3 for a status, 6 for a done output
     * command, 0 for a refused one.
     */
    public static int responseCode = 0;
    public static int ignition = 0;
    public static byte input1 = 0;
    public static byte input2 = 0;
    public static byte input3 = 0;
    public static byte input4 = 0;
    public static byte output1 = 0;
    public static byte output2 = 0;
    public static byte output3 = 0;
    public static byte output4 = 0;
    public static double rpm = 0;
    public static double analogInput1 = 0;
    public static double temperature1 = 0;
    public static String rfidCode = "";
    public static int rfidEvent = 0;

    // Forgets the last frame; the connect path calls it before marking the box active
    public static void reset() {
        active = false;
        publishEvent = false;
        lastUpdateTime = 0L;
        responseCode = 0;
        ignition = 0;
        input1 = input2 = input3 = input4 = 0;
        output1 = output2 = output3 = output4 = 0;
        rpm = 0;
        analogInput1 = 0;
        temperature1 = 0;
        rfidCode = "";
        rfidEvent = 0;
    }

    /**
     * Bit n of a port byte as 0 or 1; port 0x10 gives 1 for bit 4 and 0 for bit 3.
     */
    private static byte bit(int port, int bit) {
        return (byte) ((port >> bit) & 1);
    }

    /**
     * Returns true for a frame of the layout above with a right SUM. A rejected frame, or a
     * command reply, leaves the status fields as they were.
     */
    public static boolean parse(byte[] frame) {
        // Cleared first, so a rejected or command frame never leaves a true from an earlier call.
        publishEvent = false;
        if (frame == null || frame.length < 5 || frame[0] != 0x41 || frame[1] != 0x53 || frame[2] != 0x01)
            return false;
        // The sum is held in a byte, so Java's byte overflow keeps only its low 8 bits, as SUM
        // does; in the class example the bytes up to 00 wrap to CC.
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++)
            sum += frame[i];
        if (sum != frame[frame.length - 1])
            return false;
        int code = frame[3] & 0xff;
        if (code == 2 || code == 3) {
            // Nine data bytes plus header, code and SUM make 14; a shorter status frame is
            // rejected before any field changes.
            if (frame.length < 14)
                return false;
            int port2 = frame[5] & 0xff;
            int port3 = frame[6] & 0xff;
            // The tag runs from index 13 up to, but not including, SUM, which is length - 14
            // bytes; the 14-byte example gives 0 bytes and an empty tag.
            String tag = new String(frame, 13, frame.length - 14, StandardCharsets.US_ASCII);
            // Must come before the assignments below, because it compares the incoming bits with
            // the stored ones; frame[4] and frame[12] are compared as signed bytes, the same form
            // they are stored in.
            publishEvent = ignition != frame[4] || input1 != bit(port2, 4) || input2 != bit(port2, 5)
                    || input3 != bit(port2, 6) || input4 != bit(port2, 3)
                    || rfidEvent != frame[12] || !rfidCode.equals(tag);
            ignition = frame[4];
            input1 = bit(port2, 4);
            input2 = bit(port2, 5);
            input3 = bit(port2, 6);
            input4 = bit(port2, 3);
            output1 = bit(port3, 4);
            output2 = bit(port3, 5);
            output3 = bit(port3, 6);
            output4 = bit(port3, 7);
            // Big-endian 16 bits, masked so that bytes above 0x7F stay positive: 05 DC gives
            // 5*256+220 = 1500.
            rpm = (frame[7] & 0xff) * 256 + (frame[8] & 0xff);
            // 30 D4 gives 12500 mV, stored as 12.5.
            analogInput1 = ((frame[9] & 0xff) * 256 + (frame[10] & 0xff)) / 1000.0;
            // Left signed: F6 reads as -10 degrees.
            temperature1 = frame[11];
            rfidEvent = frame[12];
            rfidCode = tag;
            lastUpdateTime = System.currentTimeMillis();
        }
        // Set for every accepted frame, so after a command reply it holds 6 or 0 while the status
        // fields keep the last status.
        responseCode = code;
        return true;
    }
}
