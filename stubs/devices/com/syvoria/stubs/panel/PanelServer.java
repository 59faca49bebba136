// Stands in for an alarm panel reached over TCP: one JSON object per line each way.
package com.syvoria.stubs.panel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One panel. Its data is {"login": {"code", "user", "password"}, "state": {...}}; the state's
 * fields are the ones the app's DeviceStore holds, zones and events keyed by slot (zones 0..103
 * wired, 104 and up radio). A client sends {"cmd": ...}; the panel answers a login with
 * {"type":"login","result":"ok"|"denied"} (and closes on "denied"), a command it does not know
 * with {"type":"error","cmd":...}, and sends {"type":"state",...} after login and after every
 * command it applies. "logout" closes the link.
 */
public class PanelServer {
    public static final int DEFAULT_PORT = 5500;
    static final String DEFAULT_DATA = "stubs/devices/com/syvoria/stubs/panel/panel.json";

    private final int port;
    private final JsonObject data;
    private final List<Socket> clients = new ArrayList<>();
    private ServerSocket server;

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
        new Thread(this::acceptLoop, "panel").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    // closes the server and every open link
    public void stop() throws IOException {
        server.close();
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
            for (String line = in.readLine(); line != null; line = in.readLine()) {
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
                    default:
                        out.println(error(name));
                        continue;
                }
                out.println(state());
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

    // args: [port [data file]]
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        PanelServer panel = new PanelServer(port, loadData(args.length > 1 ? args[1] : null));
        panel.start();
        System.out.println("Panel listening on port " + panel.getPort());
    }
}
