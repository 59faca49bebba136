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
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The video cloud. Its data is {"accounts": {account: [device, ...]}}, a device being {"deviceId",
 * "name", "deviceModel", "catalog", "version", "channels": [{"channelId", "channelName"}]}. Each
 * device keeps its own settings, which start as the data's "settings" and change with every request
 * that sets them; "firmware" gives each model's newest firmware {"version", "description"}. A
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
    private final JsonObject defaultSettings;
    private final JsonObject firmware;
    // deviceId -> its settings
    private final Map<String, JsonObject> settings = new HashMap<>();
    private Tokens tokens;
    private HttpServer server;

    // port 0 takes a free port
    public VideoCloudServer(int port, JsonObject data) {
        this.port = port;
        accounts = data.getAsJsonObject("accounts");
        methods.put("deviceDetailList", this::deviceDetailList);
        methods.put("unBindDevice", this::unBindDevice);
        defaultSettings = data.getAsJsonObject("settings");
        firmware = data.getAsJsonObject("firmware");
        methods.put("modifyDeviceName", this::modifyDeviceName);
        methods.put("deviceVersionList", this::deviceVersionList);
        methods.put("upgradeDevice", this::upgradeDevice);
        methods.put("restartDevice", (account, in) -> {
            settings(account, in);
            return answer("result", "restarting");
        });
        methods.put("formatSDCard", (account, in) -> {
            card(account, in).addProperty("usedBytes", 0);
            return answer("result", "formatting");
        });
        methods.put("deviceSdStatus", (account, in) -> answer("status", settings(account, in).get("sdStatus").getAsString()));
        methods.put("deviceStorage", (account, in) -> pick(card(account, in), "usedBytes", "totalBytes"));
        methods.put("frameReverseStatus", (account, in) -> pick(settings(account, in), "direction"));
        methods.put("modifyFrameReverseStatus", (account, in) -> set(account, in, "direction", "normal", "reverse"));
        methods.put("breathingLightStatus", (account, in) -> pick(settings(account, in), "status"));
        methods.put("modifyBreathingLightStatus", (account, in) -> set(account, in, "status", "on", "off"));
        methods.put("deviceAlarmParam", (account, in) -> pick(settings(account, in), "sensitive", "threshold"));
        methods.put("setDeviceAlarmSensitivity", this::setDeviceAlarmSensitivity);
        methods.put("localRecordPlan", this::localRecordPlan);
        methods.put("setLocalRecordPlan", this::setLocalRecordPlan);
        methods.put("queryTimeZoneByWeek", (account, in) -> pick(settings(account, in), "areaIndex", "timeZone", "beginSunTime", "endSunTime"));
        methods.put("configTimeZoneByWeek", this::configTimeZoneByWeek);
        methods.put("controlMovePTZ", this::controlMovePTZ);
        methods.put("requestRecords", this::requestRecords);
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

    /** {"deviceId", "channelId", "name"} in: an empty channelId renames the device, else that channel. */
    private JsonElement modifyDeviceName(String account, JsonObject data) throws Refused {
        JsonObject device = device(account, data.get("deviceId").getAsString());
        String channelId = data.get("channelId").getAsString(), name = data.get("name").getAsString();
        if (name.trim().isEmpty())
            throw new Refused("empty name");
        JsonObject named = channelId.isEmpty() ? device : null;
        for (JsonElement channel : device.getAsJsonArray("channels"))
            if (channel.getAsJsonObject().get("channelId").getAsString().equals(channelId))
                named = channel.getAsJsonObject();
        if (named == null)
            throw new Refused("channel not found: " + channelId);
        named.addProperty(named == device ? "name" : "channelName", name);
        changed(account);
        return new JsonObject();
    }

    /** {"deviceIds": "id,id"} in; each device's version, and the model's newer firmware as upgradeInfo. */
    private JsonElement deviceVersionList(String account, JsonObject data) throws Refused {
        JsonArray list = new JsonArray();
        for (String id : data.get("deviceIds").getAsString().split(",")) {
            JsonObject device = device(account, id.trim());
            JsonObject entry = new JsonObject();
            entry.addProperty("deviceId", id.trim());
            entry.add("version", device.get("version"));
            if (newerFirmware(device) != null)
                entry.add("upgradeInfo", newerFirmware(device).deepCopy());
            list.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("deviceVersionList", list);
        return answer;
    }

    private JsonObject newerFirmware(JsonObject device) {
        JsonObject newest = firmware.getAsJsonObject(device.get("deviceModel").getAsString());
        return newest == null || newest.get("version").equals(device.get("version")) ? null : newest;
    }

    /** {"deviceId"} in: the device takes its model's newer firmware; {"result": false} when there is none. */
    private JsonElement upgradeDevice(String account, JsonObject data) throws Refused {
        JsonObject device = device(account, data.get("deviceId").getAsString());
        JsonObject newest = newerFirmware(device);
        if (newest != null) {
            device.add("version", newest.get("version"));
            changed(account);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", newest != null);
        return answer;
    }

    /** {"sensitive": 0..100, "threshold"} in. */
    private JsonElement setDeviceAlarmSensitivity(String account, JsonObject data) throws Refused {
        int sensitive = data.get("sensitive").getAsInt();
        if (sensitive < 0 || sensitive > 100)
            throw new Refused("sensitivity out of range: " + sensitive);
        JsonObject settings = settings(account, data);
        settings.addProperty("sensitive", sensitive);
        settings.add("threshold", data.get("threshold"));
        return new JsonObject();
    }

    /** {"channelId"} in, {"channelId", "rules": [{"period": day, "beginTime", "endTime"}]} out. */
    private JsonElement localRecordPlan(String account, JsonObject data) throws Refused {
        JsonObject answer = pick(settings(account, data), "rules");
        answer.add("channelId", data.get("channelId"));
        return answer;
    }

    /** {"beginTime", "endTime", "period": "Monday, Tuesday..."} in: those days' rules become that span. */
    private JsonElement setLocalRecordPlan(String account, JsonObject data) throws Refused {
        JsonArray rules = settings(account, data).getAsJsonArray("rules");
        for (String day : data.get("period").getAsString().split(",")) {
            JsonObject rule = null;
            for (JsonElement r : rules)
                if (r.getAsJsonObject().get("period").getAsString().equals(day.trim()))
                    rule = r.getAsJsonObject();
            if (rule == null)
                throw new Refused("not a day: " + day.trim());
            rule.add("beginTime", data.get("beginTime"));
            rule.add("endTime", data.get("endTime"));
        }
        return new JsonObject();
    }

    /** {"areaIndex", "timeZone", "beginSunTime", "endSunTime"} in; begin and end are "MM-WW-DD hh:mm:ss", or both empty. */
    private JsonElement configTimeZoneByWeek(String account, JsonObject data) throws Refused {
        String begin = data.get("beginSunTime").getAsString(), end = data.get("endSunTime").getAsString();
        String rule = "\\d\\d-(0[1-4]|-1)-0[0-6] \\d\\d:\\d\\d:\\d\\d";
        if (!(begin.isEmpty() && end.isEmpty()) && !(begin.matches(rule) && end.matches(rule)))
            throw new Refused("bad daylight saving: " + begin + " / " + end);
        JsonObject settings = settings(account, data);
        for (String key : new String[] {"areaIndex", "timeZone", "beginSunTime", "endSunTime"})
            settings.add(key, data.get(key));
        return new JsonObject();
    }

    /** {"deviceId", "channelId", "operation", "duration"} in: the channel's PTZ head moves; the move is kept. */
    private JsonElement controlMovePTZ(String account, JsonObject data) throws Refused {
        JsonObject settings = settings(account, data);
        channel(account, data);
        if (!settings.has("ptzMoves"))
            settings.add("ptzMoves", new JsonArray());
        JsonObject move = new JsonObject();
        for (String key : new String[] {"channelId", "operation", "duration"})
            move.add(key, data.get(key));
        settings.getAsJsonArray("ptzMoves").add(move);
        return new JsonObject();
    }

    /**
     * {"deviceId", "channelId", "beginTime", "endTime" ("yyyy-MM-dd HH:mm:ss"), "queryRange": "1-100"} in;
     * {"records": [{"recordId", "channelID", "beginTime", "endTime", "fileLength", "type"}]} out, oldest
     * first: the recordings that overlap the span. The settings' "records" give each channel's spans
     * of a day ("HH:mm:ss"), recorded each day from "recordsSince" on.
     */
    private JsonElement requestRecords(String account, JsonObject data) throws Refused {
        JsonObject settings = settings(account, data);
        String channelId = channel(account, data).get("channelId").getAsString();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime from = LocalDateTime.parse(data.get("beginTime").getAsString(), format);
        LocalDateTime to = LocalDateTime.parse(data.get("endTime").getAsString(), format);
        String[] range = data.get("queryRange").getAsString().split("-");
        LocalDate since = LocalDate.parse(settings.get("recordsSince").getAsString());
        JsonArray spans = settings.getAsJsonObject("records").getAsJsonArray(channelId);
        JsonArray records = new JsonArray();
        int found = 0;
        for (LocalDate day = from.toLocalDate(); spans != null && !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
            if (day.isBefore(since))
                continue;
            for (JsonElement span : spans) {
                LocalDateTime begin = day.atTime(LocalTime.parse(span.getAsJsonArray().get(0).getAsString()));
                LocalDateTime end = day.atTime(LocalTime.parse(span.getAsJsonArray().get(1).getAsString()));
                if (!begin.isBefore(to) || !end.isAfter(from))
                    continue;
                // numbered from 1 in the order found; queryRange keeps "first-last" of them
                found++;
                if (found < Integer.parseInt(range[0]) || found > Integer.parseInt(range[1]))
                    continue;
                JsonObject record = new JsonObject();
                record.addProperty("recordId", data.get("deviceId").getAsString() + "_" + channelId + "_" + begin.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                record.addProperty("channelID", channelId);
                record.addProperty("beginTime", begin.format(format));
                record.addProperty("endTime", end.format(format));
                // a 512 kbit/s stream
                record.addProperty("fileLength", Duration.between(begin, end).getSeconds() * 64 * 1024);
                record.addProperty("type", "plan");
                records.add(record);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("records", records);
        return answer;
    }

    /** The PTZ moves a channel's head was given, oldest first: {"channelId", "operation", "duration"} each. */
    public synchronized JsonArray ptzMoves(String deviceId) {
        JsonObject settings = this.settings.get(deviceId);
        return settings == null || !settings.has("ptzMoves") ? new JsonArray() : settings.getAsJsonArray("ptzMoves").deepCopy();
    }

    /** The request's channel (its "channelId") of the request's device. */
    private JsonObject channel(String account, JsonObject data) throws Refused {
        String channelId = data.get("channelId").getAsString();
        for (JsonElement channel : device(account, data.get("deviceId").getAsString()).getAsJsonArray("channels"))
            if (channel.getAsJsonObject().get("channelId").getAsString().equals(channelId))
                return channel.getAsJsonObject();
        throw new Refused("channel not found: " + channelId);
    }

    /** The settings of the request's device (its "deviceId"), which must be the account's. */
    private JsonObject settings(String account, JsonObject data) throws Refused {
        String deviceId = data.get("deviceId").getAsString();
        device(account, deviceId);
        return settings.computeIfAbsent(deviceId, id -> defaultSettings.deepCopy());
    }

    /** The settings of the request's device, refused when it has no SD card (totalBytes 0). */
    private JsonObject card(String account, JsonObject data) throws Refused {
        JsonObject settings = settings(account, data);
        if (settings.get("totalBytes").getAsLong() == 0)
            throw new Refused("The device has no storage medium.");
        return settings;
    }

    /** Sets one setting of the request's device to the request's value, one of those allowed. */
    private JsonElement set(String account, JsonObject data, String key, String... allowed) throws Refused {
        String value = data.get(key).getAsString();
        if (!Arrays.asList(allowed).contains(value))
            throw new Refused("bad " + key + ": " + value);
        settings(account, data).addProperty(key, value);
        return new JsonObject();
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject answer = new JsonObject();
        for (String key : keys)
            answer.add(key, from.get(key).deepCopy());
        return answer;
    }

    private static JsonObject answer(String key, String value) {
        JsonObject answer = new JsonObject();
        answer.addProperty(key, value);
        return answer;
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
