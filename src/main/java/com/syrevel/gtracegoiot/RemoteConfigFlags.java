package com.syrevel.gtracegoiot;

/**
 * Last parsed remote configuration packet, held in static fields.
 */
public class RemoteConfigFlags {
    public static boolean enabled = false;
    public static boolean valid = false;
    public static byte cmd = 0;
    public static byte mode = 0;
    public static byte type = 0;
    public static byte value = 0;

    public static byte sensorA0 = 0;
    public static byte sensorA1 = 0;
    public static byte sensorA2 = 0;
    public static byte sensorA3 = 0;

    public static byte sensorB0 = 0;
    public static byte sensorB1 = 0;
    public static byte sensorB2 = 0;
    public static byte sensorB3 = 0;

    public static String deviceName = "";
    public static String payload = "";
    public static byte code2 = 0;
    public static String text = "";
    public static byte mode2 = 0;
    public static String label = "";
    public static Long sessionTimeout = 0L;
    public static int durationMinutes = 0;

    public RemoteConfigFlags() {
    }

    // Forgets the last packet; the connect path calls it before enabling the box
    public static void reset() {
        enabled = false;
        valid = false;
        cmd = 0;
        mode = 0;
        type = 0;
        value = 0;
        sensorA0 = 0;
        sensorA1 = 0;
        sensorA2 = 0;
        sensorA3 = 0;
        sensorB0 = 0;
        sensorB1 = 0;
        sensorB2 = 0;
        sensorB3 = 0;
        deviceName = "";
        sessionTimeout = 0L;
        durationMinutes = 0;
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
                sReceived = new String(message, "UTF-8");
            } catch (Exception e) {
                sReceived = "";
            }
        }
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
                    pCmd = (byte)Byte.valueOf(parts[1]);
                    pMode = (byte)Byte.valueOf(parts[2]);
                    pType = (byte)Byte.valueOf(parts[3]);
                    pValue = (byte)Byte.valueOf(parts[4]);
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
                deviceName = parts[7];
                // Fields after the ninth are ignored.
                if(parts.length > 8)
                    payload = parts[8];
                else
                    payload = "";
                sensorA0 = ia[0];
                sensorA1 = ia[1];
                sensorA2 = ia[2];
                sensorA3 = ia[3];
                sensorB0 = ib[0];
                sensorB1 = ib[1];
                sensorB2 = ib[2];
                sensorB3 = ib[3];
                code2 = 0;
                text = "";
                mode2 = 0;
                label = "";
                if(type==1) {
                    try {
                        Long sTime = Long.valueOf(payload);
                        // The payload is in milliseconds, e.g. 90000 → 1.5 → 2 minutes. A
                        // non-numeric payload leaves durationMinutes unchanged.
                        durationMinutes = (int)Math.round((double)sTime / 1000.0 / 60.0);
                    } catch(Exception e) {
                    }
                } else if(type==2) {
                    // Value 1 gives mode 0x02 and value 2 gives 0x05. Other nonzero values keep
                    // the label with mode 0. Value 0 sets neither.
                    if(value != 0) {
                        label = payload;
                        if (value == 1) {
                            mode2 = 0x02;
                        } else if(value == 2) {
                            mode2 = 0x05;
                        }
                    }
                } else if(type==3) {
                    code2 = value;
                    text = payload;
                } else if(type==4) {
                    mode2 = value;
                    label = payload;
                }
                if(type >= 2 && type <= 4) {
                    valid = true;
                } else {
                    valid = false;
                }
                sessionTimeout = System.currentTimeMillis();
                result = true;
            }
        }
        return result;
    }

    /**
     * Clears only the payload-derived fields. Header fields, sensors, deviceName and valid are
     * kept.
     */
    public static void clearPayload() {
        payload = "";
        code2 = 0;
        text = "";
        mode2 = 0;
        label = "";
    }
}
