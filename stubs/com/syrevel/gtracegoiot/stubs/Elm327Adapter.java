// Stand-in (not part of the app) for an ELM327 Bluetooth OBD-II adapter.
package com.syrevel.gtracegoiot.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for an ELM327 Bluetooth OBD-II adapter plugged into a car (bt_devN_proto OBD). It
 * reads the app's commands, each ending in CR, from one stream and writes each reply, ending in
 * the '>' prompt, to the other (under Robolectric: a ShadowBluetoothSocket's output sink and input
 * feeder). Replies are computed from the car state it holds: AT commands as the chip answers them
 * (echo until AT E0), mode 01 PIDs 01 / 05 / 0C / 0D / 2F / 52 / 5C / 5E and the support masks (01 00,
 * 01 20, 01 40, 01 60), 03 / 07 / 0A stored,
 * pending and permanent codes, 04 clears, 09 02 the VIN. One ECU on CAN, headers off, spaces on.
 */
public class Elm327Adapter extends Thread {
    public volatile int rpm = 1726;
    public volatile int speed = 50;
    public volatile int coolant = 83;
    public volatile double voltage = 13.9;
    public volatile int oilTemp = 93;
    /** Litres per hour. */
    public volatile int fuelRate = 6;
    /** Fuel level and ethanol, in percent. */
    public volatile int fuelLevel = 60;
    public volatile int ethanol = 27;
    public final List<String> stored = new CopyOnWriteArrayList<>(Arrays.asList("P0133", "U0100"));
    public final List<String> pending = new CopyOnWriteArrayList<>();
    public final List<String> permanent = new CopyOnWriteArrayList<>();
    public volatile String vin = "9BWZZZ377VT004251";
    /** Every command received, upper case without spaces, e.g. "010C". */
    public final List<String> received = new CopyOnWriteArrayList<>();

    /** 20 and 40 mark the next support mask. */
    private static final int[] PIDS = {0x01, 0x05, 0x0C, 0x0D, 0x20, 0x2F, 0x40, 0x52, 0x5C, 0x5E};
    private final InputStream fromApp;
    private final OutputStream toApp;
    private boolean echo = true;

    public Elm327Adapter(InputStream fromApp, OutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        setDaemon(true);
    }

    @Override
    public void run() {
        StringBuilder line = new StringBuilder();
        try {
            for (int c; (c = fromApp.read()) != -1; ) {
                if (c != '\r') {
                    line.append((char) c);
                    continue;
                }
                // A bare CR gives an empty command, which falls through to ? below. A real ELM327
                // repeats the last command when it gets an empty line.
                String command = line.toString().replace(" ", "").toUpperCase(Locale.US);
                String reply = (echo ? line + "\r" : "") + answer(command) + "\r\r>";
                line.setLength(0);
                received.add(command);
                toApp.write(reply.getBytes(StandardCharsets.US_ASCII));
                toApp.flush();
            }
        } catch (IOException closed) {
            // the app closed the socket
        }
    }

    private String answer(String command) {
        if (command.equals("ATZ")) {
            echo = true;
            return "\rELM327 v1.5";
        }
        if (command.equals("ATRV"))
            return String.format(Locale.US, "%.1fV", voltage);
        if (command.startsWith("ATE"))
            echo = command.equals("ATE1");
        // Every other AT command gets OK and, apart from ATE, changes nothing here. ATH1 or ATS0
        // leave headers off and spaces on, where a real ELM327 would add headers or drop spaces. A
        // real chip also answers ? to an AT command it does not know.
        if (command.startsWith("AT"))
            return "OK";
        if (command.matches("01[0-9A-F]{2}"))
            return pid(Integer.parseInt(command.substring(2), 16));
        switch (command) {
            case "03":
                return codes(0x43, stored);
            case "07":
                return codes(0x47, pending);
            case "0A":
                return codes(0x4A, permanent);
            case "04":
                stored.clear();
                pending.clear();
                return "44";
            case "0902":
                List<Integer> bytes = new ArrayList<>(Arrays.asList(0x49, 0x02, 0x01));
                for (char c : vin.toCharArray())
                    bytes.add((int) c);
                return frames(bytes);
        }
        return "?";
    }

    private String pid(int pid) {
        int[] data;
        switch (pid) {
            case 0x00:
            case 0x20:
            case 0x40:
            case 0x60:
                long mask = 0;
                for (int p : PIDS)
                    if (p > pid && p <= pid + 32)
                        mask |= 1L << (32 - (p - pid));
                data = new int[]{(int) (mask >> 24) & 0xff, (int) (mask >> 16) & 0xff, (int) (mask >> 8) & 0xff, (int) mask & 0xff};
                break;
            case 0x01:
                data = new int[]{(stored.isEmpty() ? 0 : 0x80) | stored.size(), 0, 0, 0};
                break;
            case 0x05:
                data = new int[]{coolant + 40};
                break;
            case 0x0C:
                data = new int[]{rpm * 4 >> 8, rpm * 4 & 0xff};
                break;
            case 0x0D:
                data = new int[]{speed};
                break;
            case 0x2F:
                data = new int[]{Math.round(fuelLevel * 2.55f)};
                break;
            case 0x52:
                data = new int[]{Math.round(ethanol * 2.55f)};
                break;
            case 0x5C:
                data = new int[]{oilTemp + 40};
                break;
            case 0x5E:
                data = new int[]{fuelRate * 20 >> 8, fuelRate * 20 & 0xff};
                break;
            default:
                return "NO DATA";
        }
        List<Integer> bytes = new ArrayList<>(Arrays.asList(0x41, pid));
        for (int b : data)
            bytes.add(b);
        return frames(bytes);
    }

    /** Mode byte, count, then two bytes per code: P/C/B/U in the top two bits, then 4 hex digits. */
    private String codes(int mode, List<String> list) {
        List<Integer> bytes = new ArrayList<>(Arrays.asList(mode, list.size()));
        for (String code : list) {
            int value = "PCBU".indexOf(code.charAt(0)) << 14 | Integer.parseInt(code.substring(1), 16);
            bytes.add(value >> 8);
            bytes.add(value & 0xff);
        }
        return frames(bytes);
    }

    /** One line for up to 7 bytes, else the CAN multi-frame form: length, then "n: " lines. */
    private static String frames(List<Integer> bytes) {
        if (bytes.size() <= 7)
            return hex(bytes);
        StringBuilder out = new StringBuilder(String.format("%03X", bytes.size()));
        for (int i = 0, n = 0; i < bytes.size(); n++) {
            int end = Math.min(bytes.size(), i + (n == 0 ? 6 : 7));
            out.append('\r').append(Integer.toHexString(n % 16).toUpperCase()).append(": ").append(hex(bytes.subList(i, end)));
            i = end;
        }
        return out.toString();
    }

    private static String hex(List<Integer> bytes) {
        StringBuilder out = new StringBuilder();
        for (int b : bytes)
            out.append(out.length() > 0 ? " " : "").append(String.format("%02X", b));
        return out.toString();
    }
}
