/*
 * Keeps the last accepted text packet from the XIOBX box in static fields that every caller
 * shares. parsePacket decodes a pipe-separated packet and checks all numbers and both sensor
 * fields first. Only then does it overwrite the header, input, output and payload fields, so a
 * rejected packet changes nothing. The packet type decides which payload fields get filled: uptime
 * for type 1, tag data for types 2 and 4, and a command reply for type 3. reset clears everything;
 * clearPayload clears only the payload-derived part.
 */
package com.syrevel.gtracegoiot;

/**
 * Last parsed packet of the XIOBX box, held in static fields.
 */
public class XiobxStatus {
    /**
     * No method here sets it to true; reset sets it to false.
     */
    public static boolean enabled = false;
    /**
     * True only after an accepted packet of type 2, 3 or 4; type 1 and any other type set it
     * false.
     */
    public static boolean valid = false;
    public static byte cmd = 0;
    public static byte mode = 0;
    public static byte type = 0;
    public static byte value = 0;

    public static byte input1 = 0;
    public static byte input2 = 0;
    public static byte input3 = 0;
    public static byte input4 = 0;

    public static byte output1 = 0;
    public static byte output2 = 0;
    public static byte output3 = 0;
    public static byte output4 = 0;

    /**
     * Holds the eighth field, the name, of the last accepted packet.
     */
    public static String additionalMessage = "";
    public static String payload = "";
    /**
     * Set from value only by a type 3 packet and zeroed by every other accepted packet.
     */
    public static byte responseCode = 0;
    public static String commandResponse = "";
    public static byte rfidEvent = 0;
    public static String rfidCode = "";
    /**
     * Wall-clock milliseconds of the last accepted packet; 0 means none since reset. Rejected
     * packets leave it unchanged.
     */
    public static Long lastUpdateTime = 0L;
    /**
     * Kept across packets of other types; only a type 1 packet with a numeric payload, or reset,
     * changes it.
     */
    public static int uptimeMinutes = 0;

    /**
     * All state is static, so instances add nothing of their own.
     */
    public XiobxStatus() {
    }

    // Forgets the last packet; the connect path calls it before enabling the box
    public static void reset() {
        enabled = false;
        valid = false;
        cmd = 0;
        mode = 0;
        type = 0;
        value = 0;
        input1 = 0;
        input2 = 0;
        input3 = 0;
        input4 = 0;
        output1 = 0;
        output2 = 0;
        output3 = 0;
        output4 = 0;
        additionalMessage = "";
        lastUpdateTime = 0L;
        uptimeMinutes = 0;
        // Clears payload, responseCode, commandResponse, rfidEvent and rfidCode, which the
        // assignments above don't cover.
        clearPayload();
    }

    /**
     * Expects "DSSP|cmd|mode|type|value|binA|binB|name[|payload]". Returns true if the packet
     * parsed. valid is set only for types 2 to 4.
     */
    public static boolean parsePacket(byte[] message) {
        String sReceived = "";
        boolean result = false;
        if (message != null) {
            try {
                // A null message skips decoding and leaves sReceived empty, so the method returns
                // false.
                sReceived = new String(message, "UTF-8");
            } catch (Exception e) {
                sReceived = "";
            }
        }
        // Only the prefix is checked, so a first field such as "DSSPX" is also accepted; parts[0]
        // is never read.
        if(sReceived.length() > 0 && sReceived.startsWith("DSSP")) {
            // Strips every CR and LF, not just trailing ones.
            sReceived = sReceived.replaceAll("\\n*|\\r*", ""); //Remove EOL's...
            // split drops trailing empty fields, so an empty trailing name leaves fewer than 8
            // parts and the packet is rejected.
            String parts[] = sReceived.split("\\|");
            if(parts.length >= 8) {
                byte pCmd, pMode, pType, pValue;
                byte ia[], ib[];
                String ina = parts[5];
                String inb = parts[6];
                try {
                    // Each number must fit a byte, -128 to 127, or the whole packet is rejected.
                    pCmd = Byte.valueOf(parts[1]);
                    pMode = Byte.valueOf(parts[2]);
                    pType = Byte.valueOf(parts[3]);
                    pValue = Byte.valueOf(parts[4]);
                    // As the codec test shows, each character becomes one byte holding its digit,
                    // so "1012" gives 1, 0, 1, 2.
                    ia = HexCodec.binaryStringToBytes(ina);
                    ib = HexCodec.binaryStringToBytes(inb);
                } catch(Exception e) {
                    return false;
                }
                // Only the first four bytes of each sensor field are used; shorter fields reject
                // the packet.
                if(ia == null || ia.length < 4 || ib == null || ib.length < 4)
                    return false;
                // Fields change only after everything above parsed, so a rejected packet leaves
                // the previous values untouched.
                cmd = pCmd;
                mode = pMode;
                type = pType;
                value = pValue;
                additionalMessage = parts[7];
                // Fields after the ninth are ignored.
                if(parts.length > 8)
                    payload = parts[8];
                else
                    payload = "";
                input1 = ia[0];
                input2 = ia[1];
                input3 = ia[2];
                input4 = ia[3];
                output1 = ib[0];
                output2 = ib[1];
                output3 = ib[2];
                output4 = ib[3];
                // The reply and tag fields are zeroed for every accepted packet so values from an
                // earlier packet of another type don't carry over; the branches below then fill
                // the ones their type uses.
                responseCode = 0;
                commandResponse = "";
                rfidEvent = 0;
                rfidCode = "";
                if(type==1) {
                    try {
                        Long sTime = Long.valueOf(payload);
                        // The payload is in milliseconds, e.g. 90000 → 1.5 → 2 minutes. A
                        // non-numeric payload leaves uptimeMinutes unchanged.
                        uptimeMinutes = (int)Math.round(sTime / 1000.0 / 60.0);
                    } catch(Exception e) {
                    }
                } else if(type==2) {
                    // Value 1 gives rfidEvent 0x02 and value 2 gives 0x05. Other nonzero values keep
                    // the rfidCode with rfidEvent 0. Value 0 sets neither.
                    if(value != 0) {
                        rfidCode = payload;
                        if (value == 1) {
                            rfidEvent = 0x02;
                        } else if(value == 2) {
                            rfidEvent = 0x05;
                        }
                    }
                } else if(type==3) {
                    responseCode = value;
                    commandResponse = payload;
                } else if(type==4) {
                    rfidEvent = value;
                    rfidCode = payload;
                }
                if(type >= 2 && type <= 4) {
                    valid = true;
                } else {
                    valid = false;
                }
                // Set only here, so it marks the last accepted packet, not the last one received.
                lastUpdateTime = System.currentTimeMillis();
                result = true;
            }
        }
        return result;
    }

    /**
     * Clears only the payload-derived fields. Header fields, inputs, outputs, additionalMessage
     * and valid are kept.
     */
    public static void clearPayload() {
        payload = "";
        responseCode = 0;
        commandResponse = "";
        rfidEvent = 0;
        rfidCode = "";
    }
}
