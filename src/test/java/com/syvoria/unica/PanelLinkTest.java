/*
 * Runs MainActivity against local PanelServer instances over loopback. Each test starts a server
 * whose first area carries a marker name, saves it as an installation row, taps that row and then
 * polls until the connection status and AppState.deviceStore match that server. The marker name
 * shows which server's state actually reached the store. waitFor pumps the main looper between
 * polls, so work posted back to the UI thread can run. tearDown finishes any live activity and
 * stops both servers, so a failing test still releases its ports.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syvoria.mymes.R;
import com.syvoria.stubs.panel.PanelServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PanelLinkTest {
    /**
     * Kept in fields, not locals, so tearDown can stop them even after a failed assertion; other
     * is only set by the two-panel test.
     */
    private PanelServer panel, other;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        // Null when a test has already destroyed the activity itself, so it is not destroyed
        // twice.
        if (controller != null) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        for (PanelServer p : new PanelServer[] {panel, other})
            if (p != null)
                p.stop();
    }

    /**
     * Port 0 is passed when any port will do, and the tests then read the real one back with
     * getPort. Renaming areas[0] gives connectedTo a value that differs between servers.
     */
    private static PanelServer startPanel(int port, String firstArea) throws Exception {
        JsonObject data = PanelServer.loadData(null);
        data.getAsJsonObject("state").getAsJsonArray("areas").get(0).getAsJsonObject().addProperty("name", firstArea);
        PanelServer p = new PanelServer(port, data);
        p.start();
        return p;
    }

    /**
     * A free port that the system never hands out to outgoing links (it lies outside the local port
     * range), so that a stand-in stopped on it can start on it again.
     */
    static int portToRestartOn() throws IOException {
        // Reads the system's outgoing port range from procfs, so the search below only fails over
        // to the thrown IOException on Linux-like hosts.
        int low, high;
        try (Scanner range = new Scanner(new File("/proc/sys/net/ipv4/ip_local_port_range"))) {
            low = range.nextInt();
            high = range.nextInt();
        }
        // Walks downward from just below the range and stays outside it. With a range of 32768 to
        // 60999 it tries 32767, 32766 and so on down to 1025. If low is 1024 or less, it starts at
        // 65535 and stops at high+1. If high is also 65535, the loop never runs.
        for (int port = low > 1024 ? low - 1 : 65535; port > 1024 && (port < low || port > high); port--) {
            // Binding proves the port is free at this moment. The socket is closed by
            // try-with-resources before the caller binds it again.
            try (ServerSocket free = new ServerSocket(port)) {
                return port;
            } catch (IOException taken) {
                // the next one
            }
        }
        throw new IOException("no free port outside " + low + "-" + high);
    }

    private MainActivity startApp() {
        // setup() takes the activity through create, start and resume. idle() then runs posted
        // work so the list is filled before a tap.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static void tap(MainActivity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        // Builds the row view from the adapter and clicks it, so the activity's own item-click
        // listener runs as for a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 750 polls 20 ms apart, about 15 s of sleeping. Each round idles the main looper so
        // callbacks posted by the connection can run.
        for (int i = 0; i < 750 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks again after the loop, so a timeout fails as an assertion rather than passing
        // silently.
        assertTrue(condition.call());
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean connectedTo(MainActivity activity, String firstArea) {
        // The status alone would already be connected while switching panels, so the area name
        // must match too.
        return activity.getConnectionStatus() == ConnectionState.isConnected
                && firstArea.equals(AppState.deviceStore.areas[0].name);
    }

    @Test
    public void connectLogsInAndFillsTheStore() throws Exception {
        panel = startPanel(0, "Home");
        InstallationListTest.savePanel(0, "Villa", "127.0.0.1:" + panel.getPort(), "1234", "admin", "admin1");
        final MainActivity activity = startApp();
        tap(activity, 0);
        // Checked straight after the tap, before any idling, while the connection is still
        // pending.
        assertEquals(activity.getString(R.string.waitingConnection), dialogText());
        waitFor(() -> connectedTo(activity, "Home"));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Front door", AppState.deviceStore.zones.get(0).name);
        assertEquals("Garden camera", AppState.deviceStore.zones.get(104).name);
        assertEquals(DeviceStore.DeviceKind.OUT, AppState.deviceStore.entries.get(0).kind);
        assertEquals(activity.getString(R.string.stateConnected), activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void theHomeOpensWhenTheAppComesBack() throws Exception {
        panel = startPanel(0, "Home");
        InstallationListTest.savePanel(0, "Villa", "127.0.0.1:" + panel.getPort(), "1234", "admin", "admin1");
        final MainActivity activity = startApp();
        tap(activity, 0);
        // The connect result has to arrive while the activity is stopped. The fragment check below
        // proves it is applied on return.
        controller.pause().stop();  // the user leaves the app while it connects
        waitFor(() -> connectedTo(activity, "Home"));
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        panel = startPanel(0, "Home");
        InstallationListTest.savePanel(0, "Villa", "127.0.0.1:" + panel.getPort(), "1234", "admin", "wrong");
        final MainActivity activity = startApp();
        tap(activity, 0);
        waitFor(() -> activity.getString(R.string.errConnDenied).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ConnectionState.isNotConnected, activity.getConnectionStatus());
    }

    @Test
    public void aDroppedLinkReconnects() throws Exception {
        // The saved address carries this port, so the restarted server must bind the same one.
        int port = portToRestartOn();
        panel = startPanel(port, "Home");
        InstallationListTest.savePanel(0, "Villa", "127.0.0.1:" + port, "1234", "admin", "admin1");
        final MainActivity activity = startApp();
        tap(activity, 0);
        waitFor(() -> connectedTo(activity, "Home"));

        panel.stop();
        // the reconnect is scheduled (3 s on the looper's clock) after the status changes
        waitFor(() -> activity.getConnectionStatus() == ConnectionState.isNotConnected
                && AppState.connection.handler.hasCallbacks(AppState.connection.reconnectRunnable));
        // A new marker name proves the data comes from the restarted server.
        panel = startPanel(port, "Home again");
        // Moves the looper clock 3 s so the queued reconnect runs. Its dialog then shows the first
        // of five attempts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(activity.getString(R.string.waitingReConnection) + " 1/5", dialogText());
        waitFor(() -> connectedTo(activity, "Home again"));
        assertEquals(0, AppState.connection.reconnectAttempt);
    }

    @Test
    public void anotherPanelOrLeavingDisconnects() throws Exception {
        panel = startPanel(0, "Home");
        other = startPanel(0, "Shop");
        InstallationListTest.savePanel(0, "Villa", "127.0.0.1:" + panel.getPort(), "1234", "admin", "admin1");
        InstallationListTest.savePanel(1, "Shop", "127.0.0.1:" + other.getPort(), "1234", "admin", "admin1");
        final MainActivity activity = startApp();
        tap(activity, 0);
        waitFor(() -> connectedTo(activity, "Home"));
        // Tapping the second row while connected to the first switches panels.
        tap(activity, 1);
        waitFor(() -> connectedTo(activity, "Shop"));
        assertEquals(1, AppState.idCurrDevice);

        activity.finish();
        controller.pause().stop().destroy();
        // Cleared so tearDown skips the finish and destroy already done here.
        controller = null;
        assertEquals(ConnectionState.isNotConnected, activity.getConnectionStatus());
        assertTrue(!AppState.connection.running);
    }
}
