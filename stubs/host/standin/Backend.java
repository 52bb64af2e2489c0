/*
 * Stand-in for the barrier cloud's mobile-device API (a server that commands the barriers, not
 * rebuilt here). An HTTPS server on port 443 of this machine over stubs/accounts.json, answering
 * the five paths of MobileDeviceApi. The app's host names reach it through stubs/hosts, and its
 * certificate (target/tls, made at build time) is trusted through javax.net.ssl.trustStore.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the accounts in stubs/accounts.json, which is read once on the first start; their
 * passwords, barrier lists and histories stay fixed, and no request changes them. No SMS is sent:
 * get/ only prints a random six-digit activation code to standard output, and a matching validate/
 * then replies with the account's stored password. Pending codes and push tokens are kept only in
 * memory, so they are lost when the JVM exits. A wrong or missing password on login/,
 * firebasetoken/ or history/ gives 401.
 */
public final class Backend {

    private static final String PREFIX = "/bcs/mobiledevice/";
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static JsonObject accounts;
    private static HttpsServer server;

    private Backend() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        try (FileReader reader = new FileReader("stubs/accounts.json")) {
            accounts = new Gson().fromJson(reader, JsonObject.class);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PREFIX, Backend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    /** The activation code last sent to gsmNumber by SMS, as the user reads it. */
    public static String code(String gsmNumber) {
        return codes.get(gsmNumber);
    }

    /** The push token the app last registered for gsmNumber. */
    public static String token(String gsmNumber) {
        return tokens.get(gsmNumber);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String gsmNumber = form.get("gsm_number");
        JsonObject account = gsmNumber == null || !accounts.has(gsmNumber) ? null : accounts.getAsJsonObject(gsmNumber);
        boolean loggedIn = account != null && account.get("password").getAsString().equals(form.get("password"));
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        switch (path) {
            case "get/":
                if (account == null) {
                    reply(exchange, 404, "");
                    return;
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(gsmNumber, code);
                System.out.println("SMS to +" + gsmNumber + ": your activation code is " + code);
                reply(exchange, 200, "");
                return;
            case "validate/":
                String sent = gsmNumber == null ? null : codes.get(gsmNumber);
                if (sent != null && sent.equals(form.get("authentication_code"))) {
                    codes.remove(gsmNumber);
                    reply(exchange, 200, account.get("password").getAsString());
                } else {
                    reply(exchange, 401, "");
                }
                return;
            case "login/":
                if (!loggedIn) break;
                JsonObject list = new JsonObject();
                list.add("barriers", account.get("barriers"));
                reply(exchange, 200, list.toString());
                return;
            case "firebasetoken/":
                if (!loggedIn) break;
                tokens.put(gsmNumber, form.get("fcmtoken"));
                reply(exchange, 200, "");
                return;
            case "history/":
                if (!loggedIn) break;
                reply(exchange, 200, new Gson().toJson(account.get("history")));
                return;
            default:
                reply(exchange, 404, "");
                return;
        }
        reply(exchange, 401, "");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
