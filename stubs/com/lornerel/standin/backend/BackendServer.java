// Stand-in for the app's backend (not rebuilt): serves the forms the app posts, computing each
// answer from the request and the data file backend.json beside this class.
package com.lornerel.standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class BackendServer {
    private final HttpServer server;
    private final JsonObject data;

    private BackendServer(int port, JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the data file backend.json on 127.0.0.1; port 0 takes a free port. */
    public static BackendServer start(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("backend.json")) {
            if (in == null) throw new IOException("backend.json is not on the class path");
            return start(port, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Serves the given data (the layout of backend.json). */
    public static BackendServer start(int port, String json) throws IOException {
        return new BackendServer(port, JsonParser.parseString(json).getAsJsonObject());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the setting simpledlna.api.baseUrl. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] body = null;
        String type = "application/json; charset=utf-8";
        if ("POST".equals(ex.getRequestMethod()) && path.startsWith("api/")) {
            JsonObject answer = answer(path, form(ex));
            if (answer != null) body = answer.toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("files/") && files().has(path.substring(6))) {
            JsonObject file = files().getAsJsonObject(path.substring(6));
            if (file.has("png")) {
                JsonObject png = file.getAsJsonObject("png");
                body = png(png.get("width").getAsInt(), png.get("height").getAsInt(),
                        Integer.parseInt(png.get("color").getAsString().substring(1), 16));
                type = "image/png";
            } else {
                body = file.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
                type = "application/octet-stream";
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private JsonObject answer(String path, Map<String, String> form) {
        if (path.equals("api/vip/queryVipCardConfig")) {
            JsonObject key = member(data.getAsJsonObject("keys"), form.get("key"));
            if (key == null) return error(404, "unknown key");
            JsonObject obj = new JsonObject();
            String card = key.get("cardImage").getAsString(); // empty: no card set up
            obj.addProperty("imageUrl", card.isEmpty() ? "" : getBaseUrl() + "files/" + card);
            return ok("obj", obj);
        }
        JsonObject app = member(data.getAsJsonObject("apps"), form.get("appid"));
        switch (path) {
            case "api/switch/getSwitchValueByParam":
                if (app == null) return error(400, "unknown appid");
                for (JsonElement e : app.getAsJsonArray("switches")) {
                    JsonObject values = e.getAsJsonObject().deepCopy();
                    JsonElement channel = values.remove("channel");
                    if (channel == null || channel.getAsString().equals(form.get("channel"))) return ok("data", values);
                }
                return error(404, "no switches for this channel");
            case "api/appIsRenew": {
                if (app == null) return error(400, "unknown appid");
                long have = Long.parseLong(form.getOrDefault("versionCode", "0"));
                JsonObject newest = null;
                int forced = 0;
                for (JsonElement e : app.getAsJsonArray("versions")) {
                    JsonObject v = e.getAsJsonObject();
                    if (v.get("versionCode").getAsLong() <= have) continue;
                    // a skipped forced version forces the update
                    forced |= v.get("isRenew").getAsInt();
                    if (newest == null || v.get("versionCode").getAsLong() > newest.get("versionCode").getAsLong()) newest = v;
                }
                if (newest == null) return error(201, "already the newest version");
                JsonObject obj = new JsonObject();
                obj.addProperty("isRenew", forced);
                obj.addProperty("apkUrl", getBaseUrl() + "files/" + newest.get("apk").getAsString());
                obj.add("versionName", newest.get("versionName"));
                obj.add("renewContent", newest.get("renewContent"));
                return ok("obj", obj);
            }
            case "api/userIsVip": {
                if (app == null) return error(400, "unknown appid");
                JsonElement vip = app.getAsJsonObject("users").get(String.valueOf(form.get("userId")));
                if (vip == null) return error(-1, "unknown user");
                JsonObject obj = new JsonObject();
                obj.add("isVip", vip);
                return ok("obj", obj);
            }
            case "api/vip/queryVipConfig":
                if (app == null) return error(400, "unknown appid");
                return ok("obj", app.getAsJsonArray("packages").deepCopy());
            default:
                return null;
        }
    }

    private JsonObject files() {
        return data.getAsJsonObject("files");
    }

    private static JsonObject member(JsonObject map, String name) {
        JsonElement e = name == null ? null : map.get(name);
        return e == null ? null : e.getAsJsonObject();
    }

    private static JsonObject ok(String name, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        answer.add(name, value);
        return answer;
    }

    private static JsonObject error(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A PNG of one colour (0xRRGGBB). */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) z.write(row);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
