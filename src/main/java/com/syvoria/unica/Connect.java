/*
 * Runs a panel link on two threads. intMain takes queued Runnables one at a time, so requests,
 * connects and disconnects never overlap, and each connect starts a reader thread for its socket.
 * The reader parses each line and posts state, history, refused arming and photo messages to the
 * main handler, where applyState writes them into AppState.deviceStore and the host refreshes. If
 * a logged-in link drops, reconnectRunnable retries it up to MAX_RECONNECT times. Photos arrive as
 * base64 chunks, which are written to FilePathImage.
 */
package com.syvoria.unica;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvoria.mymes.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The link to one alarm panel over TCP: one JSON object per line each way. The client sends
 * {"cmd":...}; the panel answers {"type":"login","result":"ok"|"denied"} and sends
 * {"type":"state",...} (fields named as DeviceStore's) after login and after every command; the
 * state that answers enableInput(Rf) names the zone's slot in "zone".
 * A request of a screen sends {"cmd": its method's name, "order": ReqOrder, "value": ReqValue}; the
 * panel may answer it with {"type":"history","from":slot,"events":{...}} (a page of the history) or
 * {"type":"armRefused","area":index,"timeout":seconds,...anomalies} instead of its state.
 * Requests run on the thread that runs intMain; a second thread reads what the panel sends.
 */
public class Connect {
    /**
     * Used when Ip has no ":port" part.
     */
    static final int DEFAULT_PORT = 5500;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int MAX_RECONNECT = 5;
    private static final int RECONNECT_DELAY_MS = 3000;

    String Ip = "", User = "", Passwd = "", Pin = "";  // Ip is "host" or "host:port"
    int Code;
    byte[] UserBB, PasswdBB;
    /**
     * Set by the caller just before a request method; request() copies ReqOrder and ReqValue at
     * once.
     */
    String ReqOrder, ReqValue, pendingOrder, pendingValue;
    /**
     * Set back to 0 whenever an image ends, cannot start or is dropped.
     */
    int requestedPhoto;
    String FilePathImage;

    volatile boolean running;  // while intMain serves requests
    /**
     * Raised by reconnectRunnable and reset on login or when retrying stops; failed and retryLater
     * read it to choose between a retry and a toast.
     */
    int reconnectAttempt;  // 0 unless a dropped link is being reconnected
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by retryLater; it counts the attempt before connecting, so the first retry runs with
     * reconnectAttempt at 1.
     */
    final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            reconnectAttempt++;
            host.appState.connectDevice(false);
        }
    };

    private final Context context;
    volatile MainActivity host;  // the activity shown: one built again (a new language) takes over
    private final Gson gson = new Gson();
    /**
     * An unbounded FIFO drained only by intMain, so adding never blocks the caller.
     */
    private final LinkedBlockingQueue<Runnable> requests = new LinkedBlockingQueue<>();
    /**
     * A sentinel compared by identity: intMain ends when it takes this exact Runnable, after
     * everything queued before it.
     */
    private final Runnable stop = () -> { };
    // null when there is no link; a socket closed on purpose is taken out first, so its reader
    // ends quietly
    private volatile Socket socket;
    /**
     * Written by the reader thread on login and read on the connection thread, hence volatile.
     */
    private volatile boolean loggedIn;
    /**
     * The autoflushing writer of the current socket, used only on the connection thread.
     */
    private PrintWriter out;

    public Connect(Context context, MainActivity host) {
        this.context = context;
        this.host = host;
    }

    // a credential as the bytes of a C string
    byte[] jstrToC(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // "ab" becomes the three bytes a, b and 0, so the text ends as a C string does.
        return Arrays.copyOf(b, b.length + 1);
    }

    /**
     * The connection thread: serves the queued requests until stopThread.
     */
    public void intMain() {
        // Read once, so the end of the loop reports to this same AppState even if host is replaced
        // meanwhile.
        AppState state = host.appState;
        running = true;
        state.setThreadReady(true);
        try {
            // take() blocks until a request comes; an interrupt ends the loop as stop does, but
            // skips whatever is still queued.
            for (Runnable r = requests.take(); r != stop; r = requests.take())
                r.run();
        } catch (InterruptedException ignored) {
        }
        // Closing clears socket first, so the reader thread ends without reporting a lost link.
        close();
        running = false;
        state.setConnected(false);
    }

    public void stopThread() {
        // Queued behind earlier requests, so they still run before the thread ends.
        requests.add(stop);
    }

    // ---- the requests of the panel's screens: each sends ReqOrder and ReqValue as its caller set them ----

    // area ReqOrder (1..15) to ReqValue: "0" disarmed, "1" perimeter, "2" total
    public void armArea() {
        request("armArea");
    }

    // ReqOrder "C" (complete), "S" (system) or an area number (1..15); ReqValue the events of a page
    public void historyRequest() {
        request("historyRequest");
    }

    // the next ReqOrder events of the history asked for last
    public void historyRequestNext() {
        request("historyRequestNext");
    }

    // wired zone ReqOrder (1..104): ReqValue "1" enables it, "0" disables it
    public void enableInput() {
        request("enableInput");
    }

    // radio zone ReqOrder (1..), as enableInput
    public void enableInputRf() {
        request("enableInputRf");
    }

    // ---- commands, users and utility ----

    // the command lists: ReqOrder the entry's number; output ReqValue "1" on, "0" off; scenario "0"
    // starts it, "1" stops it; motor "0" closes, "1" opens, "2" opens partly; the others ""
    public void changeOutput() { request("changeOutput"); }
    public void changeScenari() { request("changeScenari"); }
    public void changeEvProg() { request("changeEvProg"); }
    public void changeMotore() { request("changeMotore"); }
    public void changeSmoke() { request("changeSmoke"); }

    // the utility page, for the user logged in: ReqOrder ""; ReqValue the new name or password,
    // "1"/"0" to switch a test or setting (the tag: assign or remove) on or off, else ""
    public void setUserNameInDevice() { request("setUserNameInDevice"); }
    public void setUserPwInDevice() { request("setUserPwInDevice"); }
    public void setTestManut() { request("setTestManut"); }
    public void setTestSensorWalk() { request("setTestSensorWalk"); }
    public void setTestSiren() { request("setTestSiren"); }
    public void setLocUsrTastDefault() { request("setLocUsrTastDefault"); }
    public void setLocUsrTastDelete() { request("setLocUsrTastDelete"); }
    public void setLocUsrRadiocomSet() { request("setLocUsrRadiocomSet"); }
    public void setLocUsrOnDemandSet() { request("setLocUsrOnDemandSet"); }
    public void setLocUsrTagSet() { request("setLocUsrTagSet"); }

    // a user's detail: ReqOrder the user's key; ReqValue "1"/"0" to register or delete the tag and
    // to enable or disable the radio remote and the user, else ""
    public void setUsrTastDefault() { request("setUsrTastDefault"); }
    public void setUsrTastDelete() { request("setUsrTastDelete"); }
    public void setUsrRemAccDefault() { request("setUsrRemAccDefault"); }
    public void setUsrRemAccDelete() { request("setUsrRemAccDelete"); }
    public void setUsrTag() { request("setUsrTag"); }
    public void setUsrRadiocomSet() { request("setUsrRadiocomSet"); }
    public void usrAbilSet() { request("usrAbilSet"); }

    // clears the alarm memory of area ReqOrder (1..15), "0" the 24-hour area's
    public void cancMemArea() {
        request("cancMemArea");
    }

    // ---- photos: the panel answers with an image (see imageStart) ----

    // the first photo of history event ReqOrder
    public void historyRequestImage() {
        request("historyRequestImage");
    }

    // photo ReqOrder (1..) of the event that historyRequestImage asked for
    public void historyRequestImageIndex() {
        request("historyRequestImageIndex");
    }

    // a picture now from the camera of radio zone ReqOrder (1..)
    public void requestImmImage2() {
        request("requestImmImage2");
    }

    private void request(String name) {
        final JsonObject cmd = command(name);
        // Read now on the caller's thread, so the caller may set ReqOrder and ReqValue for the
        // next request straight away.
        cmd.addProperty("order", ReqOrder);
        cmd.addProperty("value", ReqValue);
        // With no link, the command is dropped rather than kept for later.
        requests.add(() -> {
            if (socket != null)
                send(cmd);
        });
    }

    // connect and log in with Code, User and Passwd
    public void reqConn() {
        // Runs on the connection thread, so a connect waits for earlier requests.
        requests.add(this::connect);
    }

    public void reqDisconn() {
        requests.add(() -> {
            // Logout goes out before the socket closes; since close clears socket first, the
            // reader thread does not treat this as a drop.
            if (socket != null)
                send(command("logout"));
            close();
            loggedIn = false;
            setStatus(ConnectionState.isNotConnected);
            host.cloudCloseTunnel(AppState.idCurrDevice);
        });
    }

    // drops the link at once, from any thread
    public void jDisconnect() {
        // Leaves the status and the queue as they are; the reader thread sees a socket that is no
        // longer current and returns quietly.
        close();
        loggedIn = false;
    }

    private void connect() {
        // Any earlier link is closed first, so its reader thread ends quietly.
        close();
        loggedIn = false;
        final Socket s = new Socket();
        // Published before the blocking connect, so close() from another thread can abort it and
        // the reader can check that its socket is still current.
        socket = s;
        try {
            // "host:6000" connects to port 6000, and "host" to DEFAULT_PORT; a port that is not a
            // number throws NumberFormatException, caught below as unreachable.
            String[] hostPort = Ip.split(":");
            int port = hostPort.length == 2 ? Integer.parseInt(hostPort[1]) : DEFAULT_PORT;
            s.connect(new InetSocketAddress(hostPort[0], port), CONNECT_TIMEOUT_MS);
            // Autoflush with println sends each message as soon as it is written.
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            // One reader thread per socket, given that socket so it can tell when the socket has
            // been replaced.
            new Thread(() -> readLoop(s)).start();
            JsonObject login = command("login");
            login.addProperty("code", Code);
            login.addProperty("user", User);
            login.addProperty("password", Passwd);
            send(login);
        } catch (IOException | RuntimeException e) {
            // Reports only if this socket is still current; a connect aborted by close() elsewhere
            // stays silent.
            if (s == socket) {
                close();
                failed(R.string.errConnUnreachable);
            }
        }
    }

    private void readLoop(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // The loop stops as soon as this socket is no longer current, and later lines are
            // dropped.
            for (String line = in.readLine(); line != null && s == socket; line = in.readLine())
                received(JsonParser.parseString(line).getAsJsonObject());
        } catch (IOException | RuntimeException ignored) {
            // a broken link or a message that is not JSON ends the link
        }
        // A socket that was replaced or closed on purpose ends here with no report.
        if (s != socket)
            return;
        close();
        handler.post(host::photoLinkLost);
        // A loss before login is reported as unreachable, which is retried only during a
        // reconnect.
        if (!loggedIn) {
            failed(R.string.errConnUnreachable);
            return;
        }
        loggedIn = false;
        // Read before setStatus overwrites the status; a disconnect the app asked for is not
        // retried, and any other loss is.
        boolean dropped = host.appState.getConnectionStatus() != ConnectionState.isDisconnecting;
        setStatus(ConnectionState.isNotConnected);
        if (dropped) {
            host.refreshFragments();
            retryLater();
        }
    }

    private void received(final JsonObject msg) {
        // Unknown types are ignored; a message without "type" throws, and readLoop then ends the
        // link.
        switch (msg.get("type").getAsString()) {
            case "login":
                // Unlike the other cases, login is handled on the reader thread itself.
                if (msg.get("result").getAsString().equals("ok")) {
                    loggedIn = true;
                    reconnectAttempt = 0;
                    setStatus(ConnectionState.isConnected);
                    host.hideProgress();
                } else {
                    // A denied login closes the link first, so the reader ends quietly; failed
                    // then shows a toast and never retries.
                    close();
                    failed(R.string.errConnDenied);
                }
                break;
            case "state":
                // applied on the UI thread, which reads the store
                handler.post(() -> {
                    // zone is taken out before applyState so it is not copied into the store; -1
                    // tells refreshScreen that no zone was named.
                    JsonElement zone = msg.remove("zone");
                    applyState(msg);
                    host.refreshFragments();
                    host.refreshScreen(zone == null ? -1 : zone.getAsInt());
                });
                break;
            case "history":
                handler.post(() -> {
                    // "from" 0 is the first page, which clears the history shown before it is
                    // filled again.
                    boolean first = msg.get("from").getAsInt() == 0;
                    if (first)
                        host.clearHistory();
                    applyState(msg);
                    host.showHistory(first);
                });
                break;
            case "armRefused":
                handler.post(() -> {
                    // area and timeout are taken out first; the remaining fields, such as the
                    // anomaly lists, go through applyState.
                    int area = msg.remove("area").getAsInt();
                    AppState.forceTimeout = msg.remove("timeout").getAsLong();
                    applyState(msg);
                    host.showForceIns(area);
                });
                break;
            case "image":
                // Posted on the same queue as the chunks, so imageStart runs before the chunks
                // that follow it.
                handler.post(() -> imageStart(msg.get("size").getAsInt()));
                break;
            case "imageData":
                handler.post(() -> imageData(msg.get("data").getAsString()));
                break;
        }
    }

    /**
     * Copies a state message into AppState.deviceStore. The lists that screens hold are refilled
     * in place; zones and events come keyed by slot, and the slots not sent are emptied (a page of
     * the history keeps the events before its "from").
     */
    private void applyState(JsonObject msg) {
        final DeviceStore store = AppState.deviceStore;
        // Zones always start from slot 0, so a state that sends zones replaces all of them.
        putSlots(store.zones, msg.remove("zones"), DeviceStore.Zone.class, 0);
        JsonElement events = msg.remove("events"), from = msg.remove("from");
        if (events != null) {
            // "from" 20 with events keyed "20" to "29" keeps slots 0 to 19 and sets index to 30.
            store.index = putSlots(store.events, events, DeviceStore.HistoryEvent.class, from == null ? 0 : from.getAsInt());
            store.historyReceived = true;
            store.loading = false;
        }
        if (refill(store.entries, msg.remove("entries"), DeviceStore.DeviceEntry.class))
            host.appState.sortDeviceEntries();
        // A copy of the old items, made before refill clears the list, so keepScenarios can find
        // them.
        ArrayList<DeviceStore.ScenarioItem> scenarios = new ArrayList<>(store.scenarios);
        if (refill(store.scenarios, msg.remove("scenarios"), DeviceStore.ScenarioItem.class))
            keepScenarios(scenarios);
        refill(store.anomalies, msg.remove("anomalies"), String.class);
        refill(store.allAnomalies, msg.remove("allAnomalies"), String.class);
        refill(store.filteredAnomalies, msg.remove("filteredAnomalies"), String.class);
        refill(store.alarmedZones, msg.remove("alarmedZones"), String.class);
        // the other fields sent (areas, users, flags, icons) are written over the store's own
        new GsonBuilder().registerTypeAdapter(DeviceStore.class, (InstanceCreator<DeviceStore>) type -> store)
                .create().fromJson(msg, DeviceStore.class);
    }

    // empties the slots from `from` on and puts the ones sent; returns the slot after the last one
    // sent, `from` when none was sent
    private <T> int putSlots(ArrayList<T> slots, JsonElement items, Class<T> type, int from) {
        if (items == null)
            return 0;
        // Trims to "from", then pads with empty items up to SLOTS, so every slot exists and those
        // from "from" on start empty.
        while (slots.size() > from)
            slots.remove(slots.size() - 1);
        while (slots.size() < DeviceStore.SLOTS)
            slots.add(gson.fromJson("{}", type));
        int end = from;
        for (Map.Entry<String, JsonElement> item : items.getAsJsonObject().entrySet()) {
            // Keys are decimal slot numbers; a key that is not a number throws
            // NumberFormatException.
            int slot = Integer.parseInt(item.getKey());
            slots.set(slot, gson.fromJson(item.getValue(), type));
            // Keys "3" and "7" with "from" 0 give 8.
            end = Math.max(end, slot + 1);
        }
        return end;
    }

    // The scenarios list tags its rows with the items: an item of the same id stays, updated.
    private void keepScenarios(ArrayList<DeviceStore.ScenarioItem> old) {
        ArrayList<DeviceStore.ScenarioItem> now = AppState.deviceStore.scenarios;
        // When a new item has an old one with the same id, the old object goes back into the list
        // and takes the new name, state, start time and duration; its other fields keep their old
        // values.
        for (int i = 0; i < now.size(); i++)
            for (DeviceStore.ScenarioItem item : old)
                if (item.id == now.get(i).id) {
                    DeviceStore.ScenarioItem sent = now.set(i, item);
                    item.name = sent.name;
                    item.state = sent.state;
                    item.startTime = sent.startTime;
                    item.duration = sent.duration;
                }
    }

    private <T> boolean refill(ArrayList<T> list, JsonElement items, Class<T> type) {
        if (items == null)
            return false;
        // An empty array empties the list; a missing one leaves the list as it was.
        list.clear();
        for (JsonElement item : items.getAsJsonArray())
            list.add(gson.fromJson(item, type));
        return true;
    }

    // ---- photos: an image comes as {"type":"image","size":n} (n characters of base64 text, 0 when
    // the panel has none) and then its text in {"type":"imageData","data":...} chunks, which are
    // written to FilePathImage; the host shows the progress. On the UI thread. ----

    private Writer image;  // the file of the image coming, null when none is
    private int imageSize, imageWritten;

    private void imageStart(int size) {
        // An earlier image that did not finish is closed and its partial file is kept.
        closeImage();
        imageSize = size;
        imageWritten = 0;
        try {
            if (size > 0)
                image = new OutputStreamWriter(new FileOutputStream(FilePathImage), StandardCharsets.US_ASCII);
        } catch (IOException e) {
            size = 0;  // a file that cannot be written shows as no image
        }
        if (size == 0)
            requestedPhoto = 0;
        // A size of 0 tells the host there is nothing to download.
        host.startDownload(size);
    }

    private void imageData(String chunk) {
        // Chunks that come with no file open, after a size of 0 or a failure, are ignored.
        if (image == null)
            return;
        try {
            image.write(chunk);
        } catch (IOException e) {
            dropImage();
            host.showDecodeError();
            return;
        }
        imageWritten += chunk.length();
        host.updateDownloadProgress(chunk.length());
        // Done by character count: a size of 100 sent as chunks of 60 and 40 closes after the
        // second chunk.
        if (imageWritten >= imageSize) {
            closeImage();
            requestedPhoto = 0;
            host.refreshPhoto();
        }
    }

    private void closeImage() {
        if (image != null)
            try {
                image.close();
            } catch (IOException ignored) {
                // the file is short: it shows as an image that does not decode
            }
        image = null;
    }

    // the image coming is given up: its partial file is deleted
    void dropImage() {
        if (image != null) {
            closeImage();
            // The file is deleted only while one is open; a finished file is kept.
            new File(FilePathImage).delete();
        }
        requestedPhoto = 0;
    }

    private void failed(int message) {
        setStatus(ConnectionState.isNotConnected);
        // Only an unreachable panel during a reconnect is retried; a denial or a failed first
        // connect shows a toast and resets the count.
        if (reconnectAttempt > 0 && message == R.string.errConnUnreachable) {
            retryLater();
        } else {
            reconnectAttempt = 0;
            host.showToast(context.getString(message), Toast.LENGTH_LONG);
        }
    }

    // another attempt after a delay, until MAX_RECONNECT attempts have failed
    private void retryLater() {
        // With MAX_RECONNECT 5, attempts 1 to 5 run; when the fifth fails, the count is 5, so the
        // lost link toast shows and the count goes back to 0.
        if (reconnectAttempt < MAX_RECONNECT) {
            host.hideProgress();
            handler.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS);
        } else {
            reconnectAttempt = 0;
            host.showToast(context.getString(R.string.errConnLost), Toast.LENGTH_LONG);
        }
    }

    private void setStatus(ConnectionState state) {
        host.appState.setConnectionStatus(state);
    }

    private JsonObject command(String name) {
        JsonObject cmd = new JsonObject();
        cmd.addProperty("cmd", name);
        return cmd;
    }

    private void send(JsonObject msg) {
        // A JsonObject prints as compact JSON with no line breaks, and println adds the newline
        // that ends the message.
        out.println(msg);
    }

    private void close() {
        // Reading and clearing the field before closing lets a second close() find null and do
        // nothing.
        Socket s = socket;
        socket = null;
        if (s != null)
            try {
                s.close();
            } catch (IOException ignored) {
            }
    }
}
