// Stand-in (not part of the app) for the registration and logon HTTPS servers.
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the registration server (POST /register.pl on www.registration.example) and the
 * logon server (POST /sys/logon.pl on tracking.example): one HTTPS server on 127.0.0.1:443, the
 * port of the app's fixed URLs. The host names reach it through stubs/hosts; its key is the one in
 * the JVM's trust store (javax.net.ssl.trustStore, made by keytool in the build).
 *
 * /register.pl keeps each registration's form fields and answers 200. /sys/logon.pl checks login /
 * passwd against the accounts it was started with and answers {"response": ..., "host": ...}: a
 * success text and the gateway host, or an error text.
 */
public class WebStandIn {
    /** The form fields of each registration received, in order. */
    public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, String> accounts;
    private final String gatewayHost;
    private final HttpsServer server;

    public WebStandIn(Map<String, String> accounts, String gatewayHost) throws Exception {
        this.accounts = accounts;
        this.gatewayHost = gatewayHost;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 10);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/register.pl", this::register);
        server.createContext("/sys/logon.pl", this::logon);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
            return;
        }
        registrations.add(form(exchange));
        answer(exchange, 200, "OK");
    }

    private void logon(HttpExchange exchange) throws IOException {
        Map<String, String> fields = form(exchange);
        String passwd = accounts.get(fields.get("login"));
        boolean ok = "LOGON".equals(fields.get("opcao")) && passwd != null && passwd.equals(fields.get("passwd"));
        String response = ok ? "Logon success" : "Usuário ou senha inválidos!";
        answer(exchange, 200, "{\"response\": \"" + response + "\", \"host\": \"" + (ok ? gatewayHost : "") + "\"}");
    }
}
