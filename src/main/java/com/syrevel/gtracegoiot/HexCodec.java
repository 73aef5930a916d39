/*
 * Static helpers called directly by the rest of the app; the private constructor stops instances
 * being made. Several of them return a fallback instead of throwing on common failures: false, 0
 * or an empty string for a missing context, network, battery intent or SIM permission, and null
 * for odd or non-hex text.
 */
package com.syrevel.gtracegoiot;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

/**
 * Static helpers: hex and binary text of the Bluetooth device frames, network and battery state,
 * the alert tones and the CPF check.
 */
public final class HexCodec {

    /** Connection types; 0 and below mean no connection. */
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    private static final int[] ALERT_TONES = {
            ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_BEEP2, ToneGenerator.TONE_PROP_ACK,
            ToneGenerator.TONE_PROP_NACK, ToneGenerator.TONE_PROP_PROMPT, ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,
            ToneGenerator.TONE_SUP_ERROR, ToneGenerator.TONE_SUP_RADIO_NOTAVAIL, ToneGenerator.TONE_CDMA_HIGH_L,
            ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK};

    private HexCodec() {
    }

    public static float dpToPx(float dp) {
        // Uses the system display density: at density 2.0, 8 dp gives 16 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    // True when a network is connected
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager also counts as not connected.
        return cm != null && getConnectionType(cm) > 0;
    }

    public static int getConnectionType(ConnectivityManager cm) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any connected type other than Wi-Fi, Ethernet for instance, is reported as TYPE_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }

    public static String getConnectionDescription(ConnectivityManager cm) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        // The type name and state, such as WIFI CONNECTED, or NONE when there is no active
        // network.
        return info == null ? "NONE" : info.getTypeName() + " " + info.getState();
    }

    // Battery level in percent and the charging state, as a log text
    public static String getBatteryInfo(Context context) {
        try {
            // With a null receiver this only reads the sticky battery intent and registers
            // nothing.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                return "";
            }
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // Scales to percent: a level of 45 on a scale of 50 gives 90%. A missing level is -1
            // and shows as -1% with the default scale. Any plugged power source adds " charging".
            return (scale > 0 ? level * 100 / scale : level) + "%" + (plugged != 0 ? " charging" : "");
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name only; Integer.MAX_VALUE asks for every service the call returns.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // One byte per digit: "1202" gives {1, 2, 0, 2}
    public static byte[] binaryStringToBytes(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            // A character that is not a digit becomes -1; digits above 1 are kept as well, so the
            // text need not be binary.
            bytes[i] = (byte) Character.digit(text.charAt(i), 10);
        }
        return bytes;
    }

    // "1101 0000" gives 0xD0; spaces are ignored
    public static byte binaryStringToByte(String text) {
        // Parsed in radix 2 after the spaces are removed. A value wider than 8 bits keeps only its
        // low 8, and any other character throws NumberFormatException.
        return (byte) Integer.parseInt(text.replace(" ", ""), 2);
    }

    // "41 53 01" or "415301" gives {0x41, 0x53, 0x01}; null when the text is not whole hex bytes
    public static byte[] hexStringToBytes(String text) {
        // All whitespace, tabs and line breaks included, is dropped before the length check, so
        // "41 5" has three digits and gives null.
        String hex = text.replaceAll("\\s", "");
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHexUpper(bytes).toLowerCase();
    }

    public static String bytesToHexUpper(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte isNetworkConnected : bytes) {
            // Masking with 0xFF keeps a negative byte to two digits, so (byte) 0xD0 prints D0; an
            // empty array gives an empty string.
            text.append(String.format("%02X", isNetworkConnected & 0xFF));
        }
        return text.toString();
    }

    // Alert index 1..10 to a ToneGenerator tone; other indexes give the first tone
    public static Integer getAlertTone(Integer index) {
        // Index 1 gives TONE_PROP_BEEP and 10 gives TONE_CDMA_EMERGENCY_RINGBACK; null, 0 and 11
        // all give TONE_PROP_BEEP.
        return ALERT_TONES[index != null && index >= 1 && index <= ALERT_TONES.length ? index - 1 : 0];
    }

    public static String getSimSerial(TelephonyManager telephonyManager) {
        try {
            String serial = telephonyManager.getSimSerialNumber();
            return serial == null ? "" : serial;
        } catch (SecurityException e) {
            return "";
        }
    }

    // Brazilian CPF: 11 digits, not all equal, whose last two are the mod-11 check digits of the others
    public static boolean isValidCpf(String cpf) {
        String digits = cpf.replaceAll("[^0-9]", "");
        // Dots, dashes and other formatting are stripped first. Equal digits are rejected up front
        // because 11111111111 would pass both check digits.
        if (digits.length() != 11 || digits.matches("(\\d)\\1{10}")) {
            return false;
        }
        for (int check = 9; check <= 10; check++) {
            int sum = 0;
            for (int i = 0; i < check; i++) {
                // The tenth digit (check 9) weighs the first nine digits 10 down to 2; the
                // eleventh weighs the first ten 11 down to 2.
                sum += (digits.charAt(i) - '0') * (check + 1 - i);
            }
            // Remainder of sum*10 by 11, with 10 folded to 0: a sum of 162 gives 1620 % 11 = 3, so
            // that check digit must be 3.
            int digit = sum * 10 % 11 % 10;
            if (digit != digits.charAt(check) - '0') {
                return false;
            }
        }
        return true;
    }
}
