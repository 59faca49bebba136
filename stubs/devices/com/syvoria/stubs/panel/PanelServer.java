// Stands in for an alarm panel reached over TCP: one JSON object per line each way.
package com.syvoria.stubs.panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * One panel. Its data is {"login": {"code", "user", "password"}, "state": {...}, "history": [...]};
 * the state's fields are the ones the app's DeviceStore holds, zones keyed by slot (0..103 wired,
 * 104 and up radio), and the history's events are DeviceStore.HistoryEvent's. A client sends {"cmd": ...}; the panel answers a login with
 * {"type":"login","result":"ok"|"denied"} (and closes on "denied"), a command it does not know
 * with {"type":"error","cmd":...}, and sends {"type":"state",...} after login and after every
 * command it applies. "logout" closes the link.
 *
 * The screens' commands carry "order" and "value" (Connect.request): armArea arms or disarms an
 * area, and refuses an arming while the area has open zones, with {"type":"armRefused"} (its
 * anomalies and the seconds left to force it, by asking the same arming again); historyRequest and
 * historyRequestNext answer with {"type":"history","from":slot,"events":{...}}, pages of the
 * data's "history" (newest first, filtered by kind); enableInput(Rf) and cancMemArea change the
 * zones and the alarm memory, and the status icons that follow them (the state that answers
 * enableInput names the zone's slot in "zone").
 *
 * Photos: requestImmImage2 asks radio zone "order"'s camera for a picture, historyRequestImage the
 * first photo of history event "order", historyRequestImageIndex photo "order" (1..) of the event
 * asked for last. The panel answers {"type":"image","size":n} (n characters of base64 text; 0 when
 * there is no such picture) and then the text in {"type":"imageData","data":...} chunks. The
 * pictures are PNGs it makes from its data, once, and keeps in the data's "pictures" (keys
 * "zone<slot>" and "event<id>/<photo>"), where one may also be given.
 */
public class PanelServer {
    public static final int DEFAULT_PORT = 5500;
    static final int FORCE_TIMEOUT_S = 30;
    static final int RADIO_SLOT = 104;  // zone slot of the first radio zone
    static final int SLOTS = 200;
    static final String DEFAULT_DATA = "stubs/devices/com/syvoria/stubs/panel/panel.json";

    private final int port;
    private final JsonObject data;
    private final List<Socket> clients = new ArrayList<>();
    private ServerSocket server;
    private Thread acceptor;

    // port 0 takes a free port
    public PanelServer(int port, JsonObject data) {
        this.port = port;
        this.data = data;
    }

    /**
     * Reads a data file; null reads panel.json, from the class path or else from the project
     * folder.
     */
    public static JsonObject loadData(String path) throws IOException {
        InputStream in = path == null ? PanelServer.class.getResourceAsStream("panel.json") : null;
        if (in == null)
            in = new FileInputStream(path == null ? DEFAULT_DATA : path);
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public void start() throws IOException {
        server = new ServerSocket(port);
        acceptor = new Thread(this::acceptLoop, "panel");
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    // closes the server and every open link; the port is free again when it returns
    public void stop() throws IOException {
        server.close();
        try {
            acceptor.join();  // a socket closed while a thread waits in accept is released when that thread ends
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (clients) {
            for (Socket s : clients)
                s.close();
            clients.clear();
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                final Socket s = server.accept();
                synchronized (clients) {
                    clients.add(s);
                }
                new Thread(() -> serve(s), "panel-client").start();
            }
        } catch (IOException stopped) {
            // the server socket was closed
        }
    }

    private void serve(Socket s) {
        try (Socket link = s;
             BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(link.getOutputStream(), StandardCharsets.UTF_8), true)) {
            boolean loggedIn = false;
            Session session = new Session();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                int zone = -1;  // the slot of a zone the command changed
                JsonObject cmd = JsonParser.parseString(line).getAsJsonObject();
                String name = cmd.get("cmd").getAsString();
                if (!loggedIn && !name.equals("login")) {
                    out.println(error(name));
                    continue;
                }
                switch (name) {
                    case "login":
                        loggedIn = checkLogin(cmd);
                        JsonObject answer = message("login");
                        answer.addProperty("result", loggedIn ? "ok" : "denied");
                        out.println(answer);
                        if (!loggedIn)
                            return;
                        break;
                    case "logout":
                        return;
                    case "armArea":
                        if (!arm(session, order(cmd) - 1, cmd.get("value").getAsInt(), out))
                            continue;
                        break;
                    case "historyRequest":
                        session.historyKind = cmd.get("order").getAsString();
                        session.historySent = 0;
                        out.println(historyPage(session, cmd.get("value").getAsInt()));
                        continue;
                    case "historyRequestNext":
                        if (session.historyKind == null) {
                            out.println(error(name));
                            continue;
                        }
                        out.println(historyPage(session, order(cmd)));
                        continue;
                    case "enableInput":
                        zone = enableInput(order(cmd) - 1, cmd);
                        break;
                    case "enableInputRf":
                        zone = enableInput(RADIO_SLOT + order(cmd) - 1, cmd);
                        break;
                    // ---- commands, users and utility ----
                    case "changeOutput": case "changeScenari": case "changeEvProg": case "changeMotore":
                    case "changeSmoke": case "setUserNameInDevice": case "setUserPwInDevice": case "setTestManut":
                    case "setTestSensorWalk": case "setTestSiren": case "setLocUsrTastDefault":
                    case "setLocUsrTastDelete": case "setLocUsrRadiocomSet": case "setLocUsrOnDemandSet":
                    case "setLocUsrTagSet": case "setUsrTastDefault": case "setUsrTastDelete":
                    case "setUsrRemAccDefault": case "setUsrRemAccDelete": case "setUsrTag":
                    case "setUsrRadiocomSet": case "usrAbilSet":
                        if (apply(name, cmd.get("order").getAsString(), cmd.get("value").getAsString()))
                            break;
                        out.println(error(name));
                        continue;
                    case "cancMemArea":
                        cancMemArea(order(cmd));
                        break;
                    // ---- photos ----
                    case "requestImmImage2":
                        sendPicture(out, zonePicture(RADIO_SLOT + order(cmd) - 1));
                        continue;
                    case "historyRequestImage":
                        session.photoEvent = order(cmd);
                        sendPicture(out, eventPicture(session.photoEvent, 1));
                        continue;
                    case "historyRequestImageIndex":
                        sendPicture(out, eventPicture(session.photoEvent, order(cmd)));
                        continue;
                    default:
                        out.println(error(name));
                        continue;
                }
                JsonObject state = state();
                if (zone >= 0)
                    state.addProperty("zone", zone);
                out.println(state);
            }
        } catch (IOException | RuntimeException e) {
            // a dropped link or a line that is not a command ends the session
        } finally {
            synchronized (clients) {
                clients.remove(s);
            }
        }
    }

    private boolean checkLogin(JsonObject cmd) {
        JsonObject login = data.getAsJsonObject("login");
        return cmd.get("code").getAsInt() == login.get("code").getAsInt()
                && cmd.get("user").getAsString().equals(login.get("user").getAsString())
                && cmd.get("password").getAsString().equals(login.get("password").getAsString());
    }

    // what the panel keeps for one link between commands
    private static class Session {
        String refusedArming;  // "area/value" of the arming refused last, which a repeat forces
        String historyKind;    // "C", "S" or an area number, of the history asked for last
        int historySent;       // its events sent so far
        int photoEvent;        // the history event whose photos were asked for last
    }

    private static int order(JsonObject cmd) {
        return Integer.parseInt(cmd.get("order").getAsString());
    }

    private JsonObject area(int index) {
        return data.getAsJsonObject("state").getAsJsonArray("areas").get(index).getAsJsonObject();
    }

    /**
     * value 0 disarms; 1 (perimeter) and 2 (total) arm, unless the area has open zones and this
     * arming was not just refused: then it is refused and false is returned (no state follows).
     */
    private boolean arm(Session session, int index, int value, PrintWriter out) {
        String arming = index + "/" + value;
        synchronized (data) {
            JsonObject area = area(index);
            boolean open = area.has("zoneState") && area.get("zoneState").getAsString().equals("AREA_ARMED_ZONES_YES");
            if (value != 0 && open && !arming.equals(session.refusedArming)) {
                session.refusedArming = arming;
                JsonObject state = data.getAsJsonObject("state");
                JsonObject refused = message("armRefused");
                refused.addProperty("area", index);
                refused.addProperty("timeout", FORCE_TIMEOUT_S);
                for (String key : new String[] {"allAnomalies", "filteredAnomalies", "useFilter"})
                    refused.add(key, state.get(key).deepCopy());
                out.println(refused);
                return false;
            }
            session.refusedArming = null;
            area.addProperty("armState", value == 0 ? "AREA_DISARMED" : value == 1 ? "AREA_PERIM" : "AREA_ARMED");
            return true;
        }
    }

    // the next `count` events of the session's history kind, in the slots after those already sent
    private JsonObject historyPage(Session session, int count) {
        JsonObject events = new JsonObject();
        int from = session.historySent, matched = 0;
        synchronized (data) {
            for (JsonElement e : data.getAsJsonArray("history")) {
                JsonObject event = e.getAsJsonObject();
                if (!ofKind(event, session.historyKind))
                    continue;
                if (matched >= from && matched < from + count && matched < SLOTS)
                    events.add(Integer.toString(matched), event.deepCopy());
                matched++;
            }
        }
        session.historySent = from + events.size();
        JsonObject page = message("history");
        page.addProperty("from", from);
        page.add("events", events);
        return page;
    }

    // "C" every event, "S" the system's (no area), else the events of area number kind
    private boolean ofKind(JsonObject event, String kind) {
        String area = event.get("area").getAsString();
        if (kind.equals("C"))
            return true;
        if (kind.equals("S"))
            return area.isEmpty();
        return area.equals(area(Integer.parseInt(kind) - 1).get("name").getAsString());
    }

    // value "1" enables the zone in that slot, "0" disables it; returns the slot, -1 for no zone
    private int enableInput(int slot, JsonObject cmd) {
        synchronized (data) {
            JsonObject state = data.getAsJsonObject("state");
            JsonObject zones = state.getAsJsonObject("zones");
            JsonObject zone = zones.getAsJsonObject(Integer.toString(slot));
            if (zone == null)
                return -1;
            zone.addProperty("enable", cmd.get("value").getAsString().equals("1") ? "ZONE_ENABLE_YES" : "ZONE_ENABLE_NO");
            boolean disabled = false;
            for (String key : zones.keySet())
                disabled |= zones.getAsJsonObject(key).get("enable").getAsString().equals("ZONE_ENABLE_NO");
            state.addProperty("disabledZonesState", disabled ? "DISABLED_DEVICES_YES" : "DISABLED_DEVICES_NO_ICON");
        }
        return slot;
    }

    // clears the alarm memory of area number `area`, 0 the 24-hour area's
    private void cancMemArea(int area) {
        synchronized (data) {
            JsonObject state = data.getAsJsonObject("state");
            JsonObject cleared = area == 0 ? state.getAsJsonObject("area24") : area(area - 1);
            cleared.addProperty("memAlarmCount", 0);
            cleared.add("memAlarms", new JsonArray());
            boolean memory = hasMemory(state.getAsJsonObject("area24"));
            for (JsonElement a : state.getAsJsonArray("areas"))
                memory |= hasMemory(a.getAsJsonObject());
            state.addProperty("memAlState", memory ? "MEM_AL_YES" : "MEM_AL_NO_ICON");
        }
    }

    private static boolean hasMemory(JsonObject area) {
        return area.has("memAlarmCount") && area.get("memAlarmCount").getAsInt() > 0;
    }

    // ---- photos ----
    static final int PICTURE_WIDTH = 160, PICTURE_HEIGHT = 120;
    static final int PICTURE_CHUNK = 512;  // characters of base64 text in one imageData message

    // the picture of the zone in that slot, null unless it is a zone with a camera
    private String zonePicture(int slot) {
        String name;
        synchronized (data) {
            JsonObject zone = data.getAsJsonObject("state").getAsJsonObject("zones").getAsJsonObject(Integer.toString(slot));
            if (zone == null || !zone.get("camera").getAsString().equals("CAMERA_YES"))
                return null;
            name = zone.get("name").getAsString();
        }
        return picture("zone" + slot, name, 1);
    }

    // photo `index` (1..) of the history event of that id, null when it has no such photo
    private String eventPicture(int id, int index) {
        JsonObject event = null;
        synchronized (data) {
            for (JsonElement e : data.getAsJsonArray("history"))
                if (e.getAsJsonObject().get("eventId").getAsInt() == id)
                    event = e.getAsJsonObject();
        }
        if (event == null || index < 1 || index > event.get("photoCount").getAsInt())
            return null;
        return picture("event" + id + "/" + index, event.get("zone").getAsString() + event.get("time").getAsString() + index, index);
    }

    // the base64 text of the picture kept under key; the first time, it is made and kept
    private String picture(String key, String seed, int marks) {
        synchronized (data) {
            if (!data.has("pictures"))
                data.add("pictures", new JsonObject());
            JsonObject pictures = data.getAsJsonObject("pictures");
            if (!pictures.has(key))
                pictures.addProperty(key, makePicture(seed, marks));
            return pictures.get(key).getAsString();
        }
    }

    // a PNG in a colour that comes from seed (what the camera saw), with `marks` white dots
    private static String makePicture(String seed, int marks) {
        BufferedImage image = new BufferedImage(PICTURE_WIDTH, PICTURE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((seed.hashCode() & 0xffff) / 65536f, 0.6f, 0.8f));
        g.fillRect(0, 0, PICTURE_WIDTH, PICTURE_HEIGHT);
        g.setColor(Color.WHITE);
        for (int i = 0; i < marks; i++)
            g.fillOval(10 + 30 * i, 10, 20, 20);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    // {"type":"image","size":n}, then the text in chunks; size 0 for no picture
    private static void sendPicture(PrintWriter out, String picture) {
        String text = picture == null ? "" : picture;
        JsonObject start = message("image");
        start.addProperty("size", text.length());
        out.println(start);
        for (int i = 0; i < text.length(); i += PICTURE_CHUNK) {
            JsonObject chunk = message("imageData");
            chunk.addProperty("data", text.substring(i, Math.min(i + PICTURE_CHUNK, text.length())));
            out.println(chunk);
        }
    }

    private JsonObject state() {
        JsonObject msg;
        synchronized (data) {
            msg = data.getAsJsonObject("state").deepCopy();
        }
        msg.addProperty("type", "state");
        return msg;
    }

    private static JsonObject message(String type) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        return msg;
    }

    private static JsonObject error(String cmd) {
        JsonObject msg = message("error");
        msg.addProperty("cmd", cmd);
        return msg;
    }

    // ---- commands, users and utility ----

    /**
     * Applies a command of the command lists ("order": the entry's index or the scenario's id), of
     * the utility page (for the user logged in) or of a user's detail ("order": the user's key), as
     * Connect's request methods describe them. The ones that change nothing the state shows
     * (programmable events, motors, smoke generators, the siren test, keypad codes and remote
     * access) leave an event in the history, which names the user. False for an unknown entry or
     * user: nothing changes.
     */
    private boolean apply(String name, String order, String value) {
        boolean on = value.equals("1");
        synchronized (data) {
            JsonObject state = data.getAsJsonObject("state");
            JsonObject user = name.startsWith("setUsr") || name.equals("usrAbilSet") ? state.getAsJsonObject("users").getAsJsonObject(order) : null;
            switch (name) {
                case "changeOutput":
                    return set(entry("OUT", order), "state", on ? "OUT_ON" : "OUT_OFF");
                case "changeScenari":
                    JsonObject scenario = find(state.getAsJsonArray("scenarios"), "id", order);
                    if (scenario != null)
                        scenario.addProperty("startTime", Instant.now().getEpochSecond());
                    return set(scenario, "state", value.equals("0") ? "SCENARIO_ESECUZIONE" : "SCENARIO_ANNULLATO");
                case "changeEvProg":
                    return log(entry("EVPROG", order), "started");
                case "changeMotore":
                    return log(entry("MOTOR", order), value.equals("0") ? "closed" : value.equals("1") ? "opened" : "partly opened");
                case "changeSmoke":
                    return log(entry("SMOKEGEN", order), "started");
                case "setUserNameInDevice":
                    return set(data.getAsJsonObject("login"), "user", value);
                case "setUserPwInDevice":
                    return set(data.getAsJsonObject("login"), "password", value);
                case "setTestManut":
                    state.addProperty("manutActive", on);
                    return set(state, "maintenanceState", on ? "MAINTENANCE_YES" : "MAINTENANCE_NO_ICON");
                case "setTestSensorWalk":
                    state.addProperty("testSensorActive", on);
                    return true;
                case "setLocUsrRadiocomSet":
                    state.addProperty("radioComActive", on);
                    return true;
                case "setLocUsrOnDemandSet":
                    state.addProperty("onDemandActive", on);
                    return true;
                case "setLocUsrTagSet":
                    state.addProperty("tagAssigned", on);
                    return true;
                case "setTestSiren":
                    return log("Siren test", "");
                case "setLocUsrTastDefault":
                case "setLocUsrTastDelete":
                    return log(name.endsWith("Default") ? "Keypad code reset" : "Keypad code deleted", data.getAsJsonObject("login").get("user").getAsString());
                case "setUsrTag":
                    return set(user, "tagRegistered", on ? "USER_TAG_REGISTERED_YES" : "USER_TAG_REGISTERED_NO");
                case "setUsrRadiocomSet":
                    return set(user, "radiocomEnabled", on ? "USER_RC_ENABLE_YES" : "USER_RC_ENABLE_NO");
                case "usrAbilSet":
                    return set(user, "enabled", on ? "USER_ENABLE_YES" : "USER_ENABLE_NO");
                default:  // a user's keypad code or remote access
                    return user != null && log((name.contains("Tast") ? "Keypad code" : "Remote access")
                            + (name.endsWith("Default") ? " reset" : " deleted"), user.get("name").getAsString());
            }
        }
    }

    // sets a field of item; false when there is no item
    private static boolean set(JsonObject item, String key, String value) {
        if (item != null)
            item.addProperty(key, value);
        return item != null;
    }

    // the item of the array whose key has that value, null when none has
    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement item : items)
            if (item.getAsJsonObject().get(key).getAsString().equals(value))
                return item.getAsJsonObject();
        return null;
    }

    // the section-less entry of that kind and index
    private JsonObject entry(String kind, String index) {
        for (JsonElement e : data.getAsJsonObject("state").getAsJsonArray("entries")) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.get("kind").getAsString().equals(kind) && entry.get("index").getAsString().equals(index)
                    && !(entry.has("isSection") && entry.get("isSection").getAsBoolean()))
                return entry;
        }
        return null;
    }

    // "<entry's label> <what>" in the history; false when there is no entry
    private boolean log(JsonObject entry, String what) {
        return entry != null && log(entry.get("label").getAsString() + " " + what, "");
    }

    // a new system event (no area), the newest of the history; zone names who or what it was
    private boolean log(String name, String zone) {
        JsonArray history = data.getAsJsonArray("history");
        JsonObject event = new JsonObject();
        event.addProperty("eventId", history.size() == 0 ? 1 : history.get(0).getAsJsonObject().get("eventId").getAsInt() + 1);
        event.addProperty("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        event.addProperty("name", name);
        event.addProperty("area", "");
        event.addProperty("zone", zone);
        event.addProperty("photoCount", 0);
        JsonArray newest = new JsonArray();
        newest.add(event);
        newest.addAll(history);
        data.add("history", newest);
        return true;
    }

    // args: [port [data file]]
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        PanelServer panel = new PanelServer(port, loadData(args.length > 1 ? args[1] : null));
        panel.start();
        System.out.println("Panel listening on port " + panel.getPort());
    }
}
