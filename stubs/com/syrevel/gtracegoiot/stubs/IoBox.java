// Stand-in (not part of the app) for the AS and XIOBX Bluetooth I/O boxes.
package com.syrevel.gtracegoiot.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the two Bluetooth I/O boxes, each with four inputs and four outputs: the AS box
 * (bt_devN_proto AS; binary frames 41 53 01 CODE [DATA] SUM laid out as in DeviceStatus's class
 * comment) and the XIOBX box (proto XIOBX; it takes DSSP|1 and DSSP|2|<one of 0 1 2 per output>
 * and sends lines DSSP|cmd|mode|type|value|inputs|outputs|name|payload). The app's commands carry
 * no terminator, so a command is what arrives before 50 ms of silence. It reads them from one
 * stream and writes its frames to the other (under Robolectric: a ShadowBluetoothSocket's output
 * sink and input feeder). It answers the status request with a status frame built from its
 * state, switches its outputs on the set-outputs command and acknowledges it, refuses anything
 * else (AS code 00, XIOBX reply value 0), and reports an input change (setInput) or a tag read
 * (readTag) by itself.
 */
public class IoBox extends Thread {
    public final String proto;
    /** 1 = on, index 0 = input / output 1. */
    public final int[] inputs = new int[4];
    public final int[] outputs = new int[4];
    public volatile int ignition = 1;
    public volatile int rpm = 800;
    public volatile int analogMillivolts = 12500;
    public volatile int temperature = 25;
    public volatile String name = "IOBOX";
    /** Last tag read and its event, 1..6 as in DeviceStatus (0 none). */
    public volatile String tag = "";
    public volatile int tagEvent = 0;
    /** Every command received: AS as upper-case hex without spaces, XIOBX as text. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final long started = System.currentTimeMillis();
    private final InputStream fromApp;
    private final OutputStream toApp;

    public IoBox(String proto, InputStream fromApp, OutputStream toApp) {
        this.proto = proto;
        this.fromApp = fromApp;
        this.toApp = toApp;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            for (int c; (c = fromApp.read()) != -1; ) {
                ByteArrayOutputStream command = new ByteArrayOutputStream();
                command.write(c);
                for (int idle = 0; idle < 50; ) {
                    if (fromApp.available() > 0) {
                        command.write(fromApp.read());
                        idle = 0;
                    } else {
                        Thread.sleep(1);
                        idle++;
                    }
                }
                answer(command.toByteArray());
            }
        } catch (IOException | InterruptedException closed) {
            // the app closed the socket
        }
    }

    private synchronized void answer(byte[] command) throws IOException {
        if (proto.equals("AS")) {
            StringBuilder hex = new StringBuilder();
            for (byte b : command)
                hex.append(String.format("%02X", b));
            received.add(hex.toString());
            int n = command.length;
            byte sum = 0;
            for (int i = 0; i < n - 1; i++)
                sum += command[i];
            boolean framed = n >= 5 && command[0] == 0x41 && command[1] == 0x53 && command[2] == 0x01 && command[n - 1] == sum;
            if (framed && command[3] == 0x07 && n == 5) {
                send(asStatus(0x02));
            } else if (framed && command[3] == 0x06 && n == 6) {
                for (int i = 0; i < 4; i++)
                    outputs[i] = command[4] >> (4 + i) & 1;
                send(asFrame(0x06));
            } else {
                send(asFrame(0x00));
            }
        } else {
            String text = new String(command, StandardCharsets.US_ASCII);
            received.add(text);
            if (text.equals("DSSP|1")) {
                send(xiobx(1, 1, 0, String.valueOf(System.currentTimeMillis() - started)));
            } else if (text.matches("DSSP\\|2\\|[012]{4}")) {
                for (int i = 0; i < 4; i++) {
                    if (text.charAt(7 + i) != '2')
                        outputs[i] = text.charAt(7 + i) - '0';
                }
                send(xiobx(2, 3, 1, "OK"));
            } else {
                send(xiobx(0, 3, 0, "ERRO"));
            }
        }
    }

    /** Input number (1..4) goes on or off; the box reports it. */
    public synchronized void setInput(int input, int on) throws IOException {
        inputs[input - 1] = on;
        send(proto.equals("AS") ? asStatus(0x03) : xiobx(0, 2, 0, ""));
    }

    /** A tag is held to the reader; the box reports the reading. */
    public synchronized void readTag(int event, String code) throws IOException {
        tag = code;
        tagEvent = event;
        send(proto.equals("AS") ? asStatus(0x03) : xiobx(0, 4, event, code));
    }

    private void send(byte[] frame) throws IOException {
        toApp.write(frame);
        toApp.flush();
    }

    /** 41 53 01 CODE DATA SUM. */
    private static byte[] asFrame(int code, byte... data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = 0x41;
        frame[1] = 0x53;
        frame[2] = 0x01;
        frame[3] = (byte) code;
        System.arraycopy(data, 0, frame, 4, data.length);
        for (int i = 0; i < frame.length - 1; i++)
            frame[frame.length - 1] += frame[i];
        return frame;
    }

    private byte[] asStatus(int code) {
        byte[] code2 = tag.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[9 + code2.length];
        data[0] = (byte) ignition;
        data[1] = (byte) (inputs[0] << 4 | inputs[1] << 5 | inputs[2] << 6 | inputs[3] << 3);
        data[2] = (byte) (outputs[0] << 4 | outputs[1] << 5 | outputs[2] << 6 | outputs[3] << 7);
        data[3] = (byte) (rpm >> 8);
        data[4] = (byte) rpm;
        data[5] = (byte) (analogMillivolts >> 8);
        data[6] = (byte) analogMillivolts;
        data[7] = (byte) temperature;
        data[8] = (byte) tagEvent;
        System.arraycopy(code2, 0, data, 9, code2.length);
        return asFrame(code, data);
    }

    /** One line; type 1 status with the uptime in ms, 2 inputs changed, 3 command reply, 4 tag read. */
    private byte[] xiobx(int cmd, int type, int value, String payload) {
        StringBuilder in = new StringBuilder();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            in.append(inputs[i]);
            out.append(outputs[i]);
        }
        String line = "DSSP|" + cmd + "|0|" + type + "|" + value + "|" + in + "|" + out + "|" + name + "|" + payload + "\n";
        return line.getBytes(StandardCharsets.US_ASCII);
    }
}
