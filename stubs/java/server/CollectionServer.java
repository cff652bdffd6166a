package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.transsion.athena.data.DataStats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the collection server, which can't be had here: a small working replacement on
 * the JDK's HTTP server, on 127.0.0.1. It answers each app's tid settings (/config), the global
 * settings with its keys and upload address (/global), and takes uploads (/upload): it checks,
 * decrypts and prints each record with its tid. Its settings file holds "apps" (per app id, that
 * app's tid entries), "keys", "cv" (hours), "threshold" (KB) and "once".
 * Run: java server.CollectionServer PORT SETTINGS_FILE
 */
public class CollectionServer {

    private final HttpServer http;
    private final JSONObject settings;
    private final PrintStream out;

    public CollectionServer(int port, JSONObject settings, PrintStream out) throws IOException {
        this.settings = settings;
        this.out = out;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (JSONException e) {
                    answer(exchange, 400, "");
                }
            }
        });
        http.start();
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/config")) {
            String id = String.valueOf(new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).opt("id"));
            JSONObject apps = settings.getJSONObject("apps");
            out.println("config request for app " + id);
            answer(exchange, apps.has(id) ? 200 : 404, apps.has(id) ? apps.getJSONObject(id).toString() : "");
        } else if (path.equals("/global")) {
            readAll(exchange.getRequestBody());
            out.println("global config request");
            answer(exchange, 200, globalConfig().toString());
        } else if (path.equals("/upload")) {
            answer(exchange, 200, new JSONObject().put("code", upload(exchange)).toString());
        } else {
            answer(exchange, 404, "");
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private String uploadUrl() {
        return "http://127.0.0.1:" + getPort() + "/upload";
    }

    private JSONObject globalConfig() throws JSONException {
        JSONObject tids = new JSONObject();
        JSONObject apps = settings.getJSONObject("apps");
        for (Iterator<String> app = apps.keys(); app.hasNext(); ) {
            for (Iterator<String> tid = apps.getJSONObject(app.next()).keys(); tid.hasNext(); ) {
                tids.put(tid.next(), uploadUrl());
            }
        }
        return new JSONObject()
                .put("cv", settings.optInt("cv", 12))
                .put("threshold", settings.optInt("threshold", 150))
                .put("once", settings.optInt("once", 1))
                .put("networks", new JSONObject().put("url", uploadUrl()).put("tids", tids))
                .put("p", settings.optJSONArray("keys") == null ? new JSONArray() : settings.getJSONArray("keys"));
    }

    /**
     * The tid's encrypt level as this server hands it out; tids it does not list keep the
     * client's default, which encrypts.
     */
    private int encryptLevel(String tid) throws JSONException {
        JSONObject apps = settings.getJSONObject("apps");
        for (Iterator<String> app = apps.keys(); app.hasNext(); ) {
            JSONObject entries = apps.getJSONObject(app.next());
            if (entries.has(tid)) {
                return entries.getJSONObject(tid).optInt("el", 0);
            }
        }
        return 1;
    }

    /**
     * 0 when the upload is whole; 1 for a wrong md5, 2 when no key decrypts it, 3 for a wrong count.
     */
    private int upload(HttpExchange exchange) throws IOException, JSONException {
        String tid = exchange.getRequestHeaders().getFirst("record-id");
        InputStream in = exchange.getRequestBody();
        boolean zipped = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
        String body = new String(readAll(zipped ? new GZIPInputStream(in) : in), StandardCharsets.UTF_8);
        if (!md5(body).equals(exchange.getRequestHeaders().getFirst("md5"))) {
            out.println("tid " + tid + ": md5 mismatch");
            return 1;
        }
        String text = body;
        int index = Integer.parseInt(exchange.getRequestHeaders().getFirst("encrypt-index")) - 1;
        if (encryptLevel(tid) != 0) {
            text = decrypt(body, index);
            if (text == null) {
                out.println("tid " + tid + ": no key decrypts the upload");
                return 2;
            }
        }
        String[] records = text.split("\n");
        if (!String.valueOf(records.length).equals(exchange.getRequestHeaders().getFirst("count"))) {
            out.println("tid " + tid + ": count mismatch");
            return 3;
        }
        for (String record : records) {
            out.println("tid " + tid + (zipped ? " (gzip)" : "") + ": " + record);
        }
        return 0;
    }

    /**
     * Tries the key at the index among this server's keys, then among the client's default keys.
     */
    private String decrypt(String body, int index) throws JSONException {
        List<byte[]> candidates = new ArrayList<>();
        JSONArray own = settings.optJSONArray("keys");
        if (own != null && index >= 0 && index < own.length()) {
            candidates.add(own.getString(index).getBytes());
        }
        if (index >= 0 && index < DataStats.defaultKeys.size()) {
            candidates.add(DataStats.defaultKeys.get(index));
        }
        for (byte[] key : candidates) {
            try {
                byte[] raw = Base64.getDecoder().decode(body);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key), "AES"),
                        new IvParameterSpec(Arrays.copyOf(raw, 16)));
                String text = new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8);
                new JSONObject(text.split("\n")[0]);
                return text;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    public static void main(String[] args) throws Exception {
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        CollectionServer server = new CollectionServer(Integer.parseInt(args[0]), settings, System.out);
        System.out.println("collection server on http://127.0.0.1:" + server.getPort());
    }
}
