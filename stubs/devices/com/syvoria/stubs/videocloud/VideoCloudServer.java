// Stands in for the video cloud that commands the cameras: an HTTP server for the JSON POSTs of the
// app's video cloud client (com.syvoria.video.openapi), one a request, to /openapi/<method>.
package com.syvoria.stubs.videocloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The video cloud. Its data is {"accounts": {account: [device, ...]}}, a device being {"deviceId",
 * "name", "deviceModel", "catalog", "version", "channels": [{"channelId", "channelName"}]}. A
 * request is {"token", "data"}; the token says whose devices it sees (Tokens: the keymaster
 * stand-in issues them), and an unknown or expired one gets HTTP 401. The answer is {"data": ...};
 * a refused request gets HTTP 400 with {"error": ...}, an unknown method 404. Each method is one
 * entry of the methods table, so that a new one is one more entry.
 */
public class VideoCloudServer {
    public static final int DEFAULT_PORT = 9044;
    static final String DEFAULT_DATA = "stubs/devices/com/syvoria/stubs/videocloud/videocloud.json";

    /** Whose devices a session token sees: null when the token is unknown or expired. */
    public interface Tokens {
        String accountOf(String token);
    }

    /** One cloud method: the account the token sees and the request's data in, the answer's data out. */
    protected interface Method {
        JsonElement call(String account, JsonObject data) throws Refused;
    }

    /** A request the cloud refuses; its message is the answer's error. */
    protected static class Refused extends Exception {
        public Refused(String message) {
            super(message);
        }
    }

    protected final Map<String, Method> methods = new HashMap<>();
    private final int port;
    private final JsonObject accounts;
    private final Map<String, Integer> revisions = new HashMap<>();
    private Tokens tokens;
    private HttpServer server;

    // port 0 takes a free port
    public VideoCloudServer(int port, JsonObject data) {
        this.port = port;
        accounts = data.getAsJsonObject("accounts");
        methods.put("deviceDetailList", this::deviceDetailList);
        methods.put("unBindDevice", this::unBindDevice);
    }

    /** Reads a data file; null reads videocloud.json, from the class path or else the project folder. */
    public static JsonObject loadData(String path) throws IOException {
        InputStream in = path == null ? VideoCloudServer.class.getResourceAsStream("videocloud.json") : null;
        if (in == null)
            in = new FileInputStream(path == null ? DEFAULT_DATA : path);
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public void setTokens(Tokens tokens) {
        this.tokens = tokens;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/openapi/", this::serve);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/openapi/".length());
        JsonObject answer = new JsonObject();
        int status = 200;
        try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject request = JsonParser.parseReader(body).getAsJsonObject();
            Method method = methods.get(name);
            // asked before the cloud's own lock: the keymaster may be asking the cloud at the same time
            String account = tokens == null ? null : tokens.accountOf(request.get("token").getAsString());
            if (method == null) {
                status = 404;
                answer.addProperty("error", "unknown method " + name);
            } else if (account == null) {
                status = 401;
                answer.addProperty("error", "token not valid");
            } else {
                synchronized (this) {
                    answer.add("data", method.call(account, request.getAsJsonObject("data")));
                }
            }
        } catch (Refused e) {
            status = 400;
            answer.addProperty("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer.addProperty("error", "bad request");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {"page", "pageSize"} in (pages count from 1), {"count": all devices, "deviceList": the page} out. */
    private JsonElement deviceDetailList(String account, JsonObject data) {
        JsonArray all = devices(account);
        int page = data.get("page").getAsInt(), size = data.get("pageSize").getAsInt();
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, (page - 1) * size); i < Math.min(all.size(), page * size); i++)
            list.add(all.get(i).deepCopy());
        JsonObject answer = new JsonObject();
        answer.addProperty("count", all.size());
        answer.add("deviceList", list);
        return answer;
    }

    /** {"deviceId"} in: the device leaves the account. */
    private JsonElement unBindDevice(String account, JsonObject data) throws Refused {
        devices(account).remove(device(account, data.get("deviceId").getAsString()));
        changed(account);
        return new JsonObject();
    }

    /** The account's devices; an account the cloud has not seen has none yet. */
    protected JsonArray devices(String account) {
        if (!accounts.has(account))
            accounts.add(account, new JsonArray());
        return accounts.getAsJsonArray(account);
    }

    protected JsonObject device(String account, String deviceId) throws Refused {
        for (JsonElement device : devices(account))
            if (device.getAsJsonObject().get("deviceId").getAsString().equals(deviceId))
                return device.getAsJsonObject();
        throw new Refused("device not found: " + deviceId);
    }

    /** Called after each change of an account's device list. */
    protected void changed(String account) {
        revisions.put(account, revision(account) + 1);
    }

    /** The revision of an account's device list (the keymaster's listrev); it grows at each change. */
    public synchronized int revision(String account) {
        return revisions.getOrDefault(account, 1);
    }

    /** Moves every device of one account to another; refused (false) when the other has some already. */
    public synchronized boolean moveDevices(String from, String to) {
        if (devices(to).size() > 0)
            return false;
        devices(to).addAll(devices(from));
        accounts.add(from, new JsonArray());
        changed(from);
        changed(to);
        return true;
    }
}
