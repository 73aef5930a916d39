// Stand-in (not part of the app) for the tracking gateway.
package gateway;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the tracking gateway (the server TcpClientTask talks to; line formats in
 * TcpClientTask's class comment). Listens on 127.0.0.1, port 2808 or the one given (0 = any free
 * one), serves one client at a time, prints each line it receives, answers ACK to each event line
 * and to each media item once its bytes are in, and keeps those bytes. send() writes a command
 * line to the client; run by hand, each line typed on stdin is sent.
 *
 *   java -cp target/test-classes gateway.GatewayStandIn [port]
 */
public class GatewayStandIn implements Runnable {
    public final ServerSocket server;
    /** Every line received, events and media headers, in order. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    /** The bytes of each media item received. */
    public final List<byte[]> media = Collections.synchronizedList(new ArrayList<byte[]>());
    /** When false, nothing is acknowledged. */
    public volatile boolean ack = true;
    private volatile OutputStream out = null;

    public GatewayStandIn(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "GatewayStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Sends one command line to the connected client. */
    public synchronized void send(String line) throws IOException {
        if (out == null) throw new IOException("no client connected");
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private synchronized void reply(String line) throws IOException {
        if (ack) send(line);
    }

    /** Waits up to timeoutMs for the n-th line received; true when it came. */
    public boolean awaitLines(int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (lines.size() < n && System.currentTimeMillis() < end) Thread.sleep(20);
        return lines.size() >= n;
    }

    /** Waits up to timeoutMs for a client. */
    public boolean awaitClient(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (out == null && System.currentTimeMillis() < end) Thread.sleep(20);
        return out != null;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) return null;
            if (b != '\r') line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                InputStream in = new BufferedInputStream(client.getInputStream());
                out = client.getOutputStream();
                System.out.println("gateway: client " + client.getRemoteSocketAddress());
                String line;
                while ((line = readLine(in)) != null) {
                    System.out.println("gateway: " + line);
                    if (line.startsWith("MEDIA|")) {
                        // SIZE is the 7th field; exactly that many bytes follow the header.
                        byte[] data = new byte[Integer.parseInt(line.split("\\|", -1)[6])];
                        for (int n = 0, r; n < data.length; n += r) {
                            if ((r = in.read(data, n, data.length - n)) < 0) throw new IOException("media cut short");
                        }
                        media.add(data);
                    }
                    lines.add(line);
                    reply("ACK");
                }
            } catch (IOException e) {
                System.out.println("gateway: " + e.getMessage());
            }
            out = null;
        }
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        GatewayStandIn gateway = new GatewayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 2808);
        System.out.println("gateway: listening on 127.0.0.1:" + gateway.port());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            try {
                gateway.send(line);
            } catch (IOException e) {
                System.out.println("gateway: " + e.getMessage());
            }
        }
    }
}
