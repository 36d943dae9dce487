/*
 * Stand-in for the offerwall's backend, an ad and rewards service that can't be had here: a small
 * HTTPS server on 127.0.0.1:443 for the names in stubs/hosts (key store stubs/backend.p12). It
 * answers what the SDK posts, at the live and the staging paths alike:
 * - sdk_notice: the credential of the App-Key request header, or success false without a key;
 * - task op=get_page: the next page of its list for the session (cookie sid, set when missing);
 * - task op=watched: checks that hsh is the SDK's MCrypt encryption of "tid,ts" for the page it
 *   gave, then answers the next page; success false when the hash is wrong or no page is left.
 * Without view=json it answers the web page of the same data, and task without an App-Key answers
 * the sign-in page. Run from the project's folder: java stubs/Backend.java. It prints a ready line
 * once listening and exits when its standard input closes.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    /** The pages to watch, in order: url and min_watch_time in seconds. */
    private static final String[][] PAGES = {
            {"https://www.media-share.example/watch/1", "1"},
            {"https://www.media-share.example/watch/2", "0"},
            {"https://www.media-share.example/watch/3", "0"}};

    /** Per session id: the index of the page to watch and the ts it was given with. */
    private static final Map<String, int[]> sSessions = new HashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/backend.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backend::handle);
        server.start();
        System.out.println("Backend ready on https://127.0.0.1:443");
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        String appKey = exchange.getRequestHeaders().getFirst("App-Key");
        boolean task = path.endsWith("/task/");
        String json;
        if (task && (appKey == null || appKey.isEmpty())) {
            send(exchange, 200, "text/html", "<html><title>Sign in</title><body>Sign in to continue</body></html>");
            return;
        } else if (task) {
            json = task(exchange, params);
        } else if (path.endsWith("/sdk_notice/")) {
            json = notice(appKey);
        } else {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        if ("json".equals(params.get("view"))) {
            send(exchange, 200, "application/json", json);
        } else {
            send(exchange, 200, "text/html", "<html><body><pre>" + json.replace("<", "&lt;") + "</pre></body></html>");
        }
    }

    private static String notice(String appKey) {
        if (appKey == null || appKey.isEmpty()) {
            return "{\"credential\":{\"success\":false,\"msg\":\"App-Key header missing\"}}";
        }
        return "{\"credential\":{\"success\":true,\"app_key\":\"" + appKey.replace("\\", "\\\\").replace("\"", "\\\"") + "\"},"
                + "\"force_notification_screenshot\":[]}";
    }

    private static String task(HttpExchange exchange, Map<String, String> params) {
        String sid = null;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            if (cookie.trim().startsWith("sid=")) {
                sid = cookie.trim().substring(4);
            }
        }
        if (sid == null) {
            sid = UUID.randomUUID().toString();
            exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        }
        int[] session = sSessions.computeIfAbsent(sid, k -> new int[2]);
        String op = params.get("op");
        if ("watched".equals(op)) {
            String tid = gid(session[0]);
            if (session[0] >= PAGES.length || !tid.equals(params.get("tid"))
                    || !encryptToHex(tid + "," + session[1]).equals(params.get("hsh"))) {
                return "{\"success\":false,\"msg\":\"Not verified\"}";
            }
            session[0]++;
        } else if (!"get_page".equals(op)) {
            return "{\"success\":false,\"msg\":\"Unknown op\"}";
        }
        if (session[0] >= PAGES.length) {
            return "{\"success\":false,\"msg\":\"No page left\"}";
        }
        session[1] = (int) (System.currentTimeMillis() / 1000);
        String[] page = PAGES[session[0]];
        return "{\"success\":true,\"gid\":\"" + gid(session[0]) + "\",\"ts\":" + session[1]
                + ",\"page_info\":{\"url\":\"" + page[0] + "\",\"min_watch_time\":" + page[1] + "}}";
    }

    private static String gid(int index) {
        return "page" + (index + 1);
    }

    /** The SDK's MCrypt: AES/CBC/NoPadding, the text padded with zeros to a block further, hex. */
    private static String encryptToHex(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_KEY_16BYTES".getBytes(), "AES"),
                    new IvParameterSpec("YOUR_IV_16_BYTES".getBytes()));
            byte[] padded = new byte[(text.length() / 16 + 1) * 16];
            System.arraycopy(text.getBytes(), 0, padded, 0, text.length());
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal(padded)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
