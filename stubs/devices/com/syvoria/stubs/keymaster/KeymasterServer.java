// Stands in for the video account and sign-in service (the keymaster): an HTTP server for
// KeymasterClient's JSON POSTs to /dahua/<endpoint>, keeping its accounts, phones, codes and tokens.
package com.syvoria.stubs.keymaster;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvoria.stubs.videocloud.VideoCloudServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The keymaster. Its data is {"tokenLifetime": seconds, "accounts": [{"email", "role": "owner" or
 * "installer", "suspended", "clients": [{"id", "accid", "status": "owner", "allow" or "pending",
 * "descr"}], "worklist": [{"vig", "nomevig", "cli", "nomecli"}]}]}. Each phone is a client of an
 * account, and its accid names it. An owner phone may add users and cameras, an allowed one
 * neither; a pending one waits for an owner's clientauth. The registration codes (OTP) it "mails"
 * are printed on the console, and otp(email) reads them. The session tokens of gettoken tell the
 * video cloud stand-in whose devices they see: the account's own, or during an installer's
 * maintenance the client's. Every answer is {"result", ...} in KeymasterClient's words.
 */
public class KeymasterServer implements VideoCloudServer.Tokens {
    public static final int DEFAULT_PORT = 9043;
    static final String DEFAULT_DATA = "stubs/devices/com/syvoria/stubs/keymaster/keymaster.json";

    private final int port;
    private final JsonObject data;
    private final VideoCloudServer cloud;
    // e-mail (lower case) -> {"otp", "role", "descr", "installer": the installer's e-mail for a tenant}
    private final Map<String, JsonObject> codes = new HashMap<>();
    // token -> {"accid", "expire"}
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    // port 0 takes a free port
    public KeymasterServer(int port, JsonObject data, VideoCloudServer cloud) {
        this.port = port;
        this.data = data;
        this.cloud = cloud;
        cloud.setTokens(this);
    }

    /** Reads a data file; null reads keymaster.json, from the class path or else the project folder. */
    public static JsonObject loadData(String path) throws IOException {
        InputStream in = path == null ? KeymasterServer.class.getResourceAsStream("keymaster.json") : null;
        if (in == null)
            in = new FileInputStream(path == null ? DEFAULT_DATA : path);
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/dahua/", this::serve);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code mailed to this e-mail and not yet used, or null. */
    public synchronized String otp(String email) {
        JsonObject code = codes.get(email.toLowerCase(Locale.ROOT));
        return code == null ? null : code.get("otp").getAsString();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/dahua/".length());
        JsonObject answer;
        try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            answer = handle(endpoint, JsonParser.parseReader(body).getAsJsonObject());
        } catch (RuntimeException e) {
            answer = result("bad_request");
        }
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject handle(String endpoint, JsonObject request) {
        switch (endpoint) {
            case "register":
                return register(request);
            case "checkotp":
                return checkOtp(request);
            case "verify":
                return verify(request);
            case "gettoken":
                return getToken(request);
            case "unregister":
                return unregister(request);
            case "clientlist":
                return clientList(request);
            case "clientauth":
                return clientAuth(request);
            case "maintenance/begin":
            case "maintenance/end":
            case "maintenance/dismiss":
                return maintenance(endpoint.substring("maintenance/".length()), request);
            default:
                return null;
        }
    }

    /**
     * owner: mails a code, and checkotp makes this phone the account's owner (a new account when
     * the e-mail has none). user: the phone joins the e-mail's account as pending. tenant: an
     * installer (accid) has a code mailed to its client's e-mail; checkotp moves the installer's
     * cameras to the client.
     */
    private JsonObject register(JsonObject request) {
        String email = text(request, "email");
        String role = text(request, "role");
        if (email == null || role == null)
            return result("bad_request");
        if (role.equals("user")) {
            JsonObject account = account(email);
            if (account == null)
                return result("email_not_found");
            JsonObject answer = result("pending");
            answer.addProperty("accid", addClient(account, "pending", text(request, "descr")).get("accid").getAsString());
            return answer;
        }
        JsonObject code = new JsonObject();
        if (role.equals("tenant")) {
            JsonObject installer = accountOfClient(text(request, "accid"));
            if (installer == null)
                return result("accid_not_found");
            if (!installer.get("role").getAsString().equals("installer"))
                return result("not_installer");
            code.addProperty("installer", installer.get("email").getAsString());
        } else if (!role.equals("owner")) {
            return result("role_invalid");
        }
        code.addProperty("otp", String.format(Locale.ROOT, "%06d", random.nextInt(1000000)));
        code.addProperty("role", role);
        code.addProperty("descr", text(request, "descr"));
        codes.put(email.toLowerCase(Locale.ROOT), code);
        System.out.println("Keymaster: OTP for " + email + ": " + code.get("otp").getAsString());
        return result("otpsent");
    }

    /** A wrong code may be tried again; a used one, or none, has expired. */
    private JsonObject checkOtp(JsonObject request) {
        String email = text(request, "email");
        JsonObject code = email == null ? null : codes.get(email.toLowerCase(Locale.ROOT));
        if (code == null)
            return result("otp_expired");
        if (!code.get("otp").getAsString().equals(text(request, "otp")))
            return result("otp_invalid");
        codes.remove(email.toLowerCase(Locale.ROOT));
        JsonObject account = account(email);
        if (account == null) {
            account = new JsonObject();
            account.addProperty("email", email);
            account.addProperty("role", "owner");
            account.add("clients", new JsonArray());
            data.getAsJsonArray("accounts").add(account);
        }
        if (code.has("installer"))
            return result(cloud.moveDevices(code.get("installer").getAsString(), email) ? "OK" : "destination_not_empty");
        JsonObject answer = result("OK");
        answer.addProperty("accid", addClient(account, "owner", text(code, "descr")).get("accid").getAsString());
        return answer;
    }

    private JsonObject verify(JsonObject request) {
        JsonObject client = client(text(request, "accid"));
        if (client == null)
            return result("accid_not_found");
        if (client.get("status").getAsString().equals("pending"))
            return result("pending");
        JsonObject account = accountOfClient(client.get("accid").getAsString());
        if (account.get("role").getAsString().equals("installer")) {
            JsonObject answer = result("support");
            answer.add("worklist", account.has("worklist") ? account.get("worklist").deepCopy() : new JsonArray());
            if (account.has("onsite"))
                answer.add("onsite", account.get("onsite").deepCopy());
            return answer;
        }
        boolean suspended = account.has("suspended") && account.get("suspended").getAsBoolean();
        boolean owner = client.get("status").getAsString().equals("owner");
        JsonObject answer = result(suspended ? "suspended" : "OK");
        answer.addProperty("listrev", cloud.revision(account.get("email").getAsString()));
        answer.addProperty("adduser", owner);
        answer.addProperty("addcam", owner);
        return answer;
    }

    private JsonObject getToken(JsonObject request) {
        JsonObject client = client(text(request, "accid"));
        if (client == null)
            return result("accid_not_found");
        if (client.get("status").getAsString().equals("pending"))
            return result("pending");
        String token = "T" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        long expire = System.currentTimeMillis() / 1000 + data.get("tokenLifetime").getAsLong();
        JsonObject entry = new JsonObject();
        entry.addProperty("accid", client.get("accid").getAsString());
        entry.addProperty("expire", expire);
        tokens.put(token, entry);
        JsonObject answer = result("OK");
        answer.addProperty("token", token);
        answer.addProperty("token_expire", expire);
        return answer;
    }

    private JsonObject unregister(JsonObject request) {
        JsonObject client = client(text(request, "accid"));
        if (client == null)
            return result("accid_not_found");
        accountOfClient(client.get("accid").getAsString()).getAsJsonArray("clients").remove(client);
        return result("OK");
    }

    private JsonObject clientList(JsonObject request) {
        JsonObject account = accountOfClient(text(request, "accid"));
        if (account == null)
            return result("accid_not_found");
        JsonArray list = new JsonArray();
        for (JsonElement c : account.getAsJsonArray("clients")) {
            JsonObject entry = new JsonObject();
            for (String key : new String[] {"id", "status", "descr"})
                entry.add(key, c.getAsJsonObject().get(key));
            list.add(entry);
        }
        JsonObject answer = result("OK");
        answer.add("clientlist", list);
        return answer;
    }

    /** An owner approves a phone of its account (authorized true) or removes it (false). */
    private JsonObject clientAuth(JsonObject request) {
        JsonObject caller = client(text(request, "accid"));
        if (caller == null)
            return result("accid_not_found");
        if (!caller.get("status").getAsString().equals("owner"))
            return result("not_owner");
        JsonArray clients = accountOfClient(caller.get("accid").getAsString()).getAsJsonArray("clients");
        for (JsonElement c : clients)
            if (c.getAsJsonObject().get("id").getAsString().equals(text(request, "clientid"))) {
                if (request.has("authorized") && request.get("authorized").getAsBoolean())
                    c.getAsJsonObject().addProperty("status", "allow");
                else
                    clients.remove(c);
                return result("OK");
            }
        return result("client_not_found");
    }

    /**
     * begin: the installer works at the client of a work-list entry (onsite), and its tokens see
     * the client's cameras. end and dismiss (the client has no cameras): the work is over and the
     * entry leaves the work list.
     */
    private JsonObject maintenance(String operation, JsonObject request) {
        JsonObject account = accountOfClient(text(request, "accid"));
        if (account == null)
            return result("accid_not_found");
        if (!account.get("role").getAsString().equals("installer"))
            return result("not_installer");
        String vig = text(request, "vig_email"), cli = text(request, "cli_email");
        JsonArray worklist = account.getAsJsonArray("worklist");
        for (JsonElement w : worklist) {
            JsonObject work = w.getAsJsonObject();
            if (!same(text(work, "vig"), vig) || !same(text(work, "cli"), cli))
                continue;
            if (operation.equals("begin")) {
                account.add("onsite", work);
            } else {
                if (!work.equals(account.get("onsite")))
                    return result("not_onsite");
                account.remove("onsite");
                worklist.remove(work);
            }
            return result("OK");
        }
        return result("work_not_found");
    }

    /** The e-mail of the account whose cameras the token sees, or null. */
    @Override
    public synchronized String accountOf(String token) {
        JsonObject entry = tokens.get(token);
        if (entry == null || entry.get("expire").getAsLong() <= System.currentTimeMillis() / 1000)
            return null;
        JsonObject account = accountOfClient(entry.get("accid").getAsString());
        if (account == null)
            return null;
        if (account.has("onsite") && account.getAsJsonObject("onsite").has("cli"))
            return account.getAsJsonObject("onsite").get("cli").getAsString();
        return account.get("email").getAsString();
    }

    private JsonObject addClient(JsonObject account, String status, String descr) {
        JsonObject client = new JsonObject();
        client.addProperty("id", "c" + Long.toHexString(random.nextLong() & Long.MAX_VALUE));
        client.addProperty("accid", "A" + Long.toHexString(random.nextLong() & Long.MAX_VALUE));
        client.addProperty("status", status);
        client.addProperty("descr", descr == null ? "" : descr);
        account.getAsJsonArray("clients").add(client);
        return client;
    }

    private JsonObject account(String email) {
        for (JsonElement a : data.getAsJsonArray("accounts"))
            if (a.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email))
                return a.getAsJsonObject();
        return null;
    }

    private JsonObject client(String accid) {
        JsonObject account = accountOfClient(accid);
        if (account != null)
            for (JsonElement c : account.getAsJsonArray("clients"))
                if (c.getAsJsonObject().get("accid").getAsString().equals(accid))
                    return c.getAsJsonObject();
        return null;
    }

    private JsonObject accountOfClient(String accid) {
        for (JsonElement a : data.getAsJsonArray("accounts"))
            for (JsonElement c : a.getAsJsonObject().getAsJsonArray("clients"))
                if (c.getAsJsonObject().get("accid").getAsString().equals(accid))
                    return a.getAsJsonObject();
        return null;
    }

    private static boolean same(String a, String b) {
        return a == null || a.isEmpty() ? b == null || b.isEmpty() : a.equalsIgnoreCase(b);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject result(String result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        return answer;
    }

    /**
     * Starts the video cloud and the keymaster on this machine. args: [keymaster port [cloud port
     * [keymaster data file [cloud data file]]]]
     */
    public static void main(String[] args) throws IOException {
        VideoCloudServer cloud = new VideoCloudServer(args.length > 1 ? Integer.parseInt(args[1]) : VideoCloudServer.DEFAULT_PORT,
                VideoCloudServer.loadData(args.length > 3 ? args[3] : null));
        KeymasterServer keymaster = new KeymasterServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                loadData(args.length > 2 ? args[2] : null), cloud);
        cloud.start();
        keymaster.start();
        System.out.println("Keymaster on http://127.0.0.1:" + keymaster.getPort() + " (-Dkeymaster.url), video cloud on http://127.0.0.1:"
                + cloud.getPort() + " (-Dopenapi.url); the codes it mails are printed here");
    }
}
