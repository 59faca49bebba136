package com.syvoria.unica;

import static com.syvoria.unica.PanelLinkTest.tap;
import static com.syvoria.unica.PanelLinkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvoria.mymes.R;
import com.syvoria.stubs.cloud.Broker;
import com.syvoria.stubs.cloud.CloudServer;
import com.syvoria.stubs.keymaster.KeymasterServer;
import com.syvoria.stubs.panel.PanelServer;
import com.syvoria.stubs.videocloud.VideoCloudServer;

import app.device.api.ApiResponse;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CloudPanelTest {
    private Broker broker;
    private CloudServer cloud;
    private PanelServer panel, other;
    /**
     * Kept so tearDown can finish and destroy whatever activity startApp created.
     */
    private ActivityController<MainActivity> controller;
    private ServiceController<MqttService> mqttService;

    @Before
    public void setUp() throws Exception {
        broker = Broker.start();
        cloud = new CloudServer();
        cloud.start("tcp://127.0.0.1:" + broker.plainPort);
        // Set before the service and the activity exist; anUnreachableBrokerClosesTheWaitingDialog
        // overrides it afterwards, before its own startApp.
        System.setProperty("mqtt.url", "ssl://127.0.0.1:" + broker.tlsPort);
        mqttService = useMqttService();
    }

    /**
     * Robolectric binds no service by itself: the app's bindService gets a real MqttService's
     * binder (the service is destroyed after use). The phone's id (the app's MQTT topic) is set.
     */
    static ServiceController<MqttService> useMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ServiceController<MqttService> service = Robolectric.buildService(MqttService.class).create();
        // From here on, every bindService to MqttService connects with this one binder, including
        // those made by activities started later.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), service.get().onBind(new Intent()));
        return service;
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Finished first so isFinishing is true while pause, stop and destroy run in that
            // order.
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        for (PanelServer p : new PanelServer[] {panel, other})
            if (p != null)
                p.stop();
        mqttService.destroy();
        cloud.stop();
        broker.stop();
        // Cleared so a URL set by one test, such as the closed port of the unreachable-broker
        // test, cannot reach the next.
        System.clearProperty("mqtt.url");
    }

    private MainActivity startApp() {
        // setup runs create, start and resume and makes the activity visible; idling the main
        // looper then runs what those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static boolean toastIs(Context context, int text) {
        // Compares with the latest toast only, so an earlier toast with the same text no longer
        // counts once another has followed; false when no toast has been shown, since equals(null)
        // is false.
        return context.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** A Cloud panel registered by an earlier run, known to the cloud as cloudId. */
    private static void saveCloudPanel(int slot, String cloudId) {
        // The panel's base settings go into the slot first, then device_data_<slot> is switched to
        // Cloud and given the cloud id.
        InstallationListTest.savePanel(slot, "Villa", "", "1234", "admin", "admin1");
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are in place before the app starts.
        context.getSharedPreferences("device_data_" + slot, Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.keyCommunication), "Cloud")
                .putString(context.getString(R.string.keyCloudIdDevice), cloudId).commit();
    }

    private static void enterOtp(MainActivity activity, String otp) {
        // The save action is expected to open the OTP dialog; getLatestAlertDialog would otherwise
        // return an older dialog or null and the cast below would fail.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(otp);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new panel whose communication is Cloud, in the edit screen opened from the empty list. */
    private static void newCloudPanel(MainActivity activity) {
        // The empty list's view opens the edit screen for a new panel; idling lets the fragment
        // transaction finish before the fragment is looked up.
        activity.findViewById(android.R.id.empty).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DeviceEditFragment edit = (DeviceEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((EditTextPreference) edit.findPreference(activity.getString(R.string.keyDeviceName))).setText("Villa");
        ((ListPreference) edit.findPreference(activity.getString(R.string.keyCommunication))).setValue("Cloud");
        for (int key : new int[] {R.string.keyCode, R.string.keyUser, R.string.keyPassword})
            ((EditTextPreference) edit.findPreference(activity.getString(key))).setText("42");
    }

    @Test
    public void addACloudPanelWithItsOtp() throws Exception {
        cloud.addPanel("P1", "123456", "127.0.0.1", 1);
        final MainActivity activity = startApp();
        newCloudPanel(activity);
        // A wrong OTP must give the invalid-OTP toast and leave the new-panel edit screen open.
        enterOtp(activity, "654321");
        waitFor(() -> toastIs(activity, R.string.err_cloud_invalid_otp));
        assertEquals(Screen.NEW_EDIT_DEVICE, AppState.currentScreen);

        enterOtp(activity, "123456");
        // With the right OTP the panel is saved and the list shows exactly one row.
        waitFor(() -> InstallationListTest.list(activity).getCount() == 1);
        SharedPreferences prefs = activity.getSharedPreferences("device_data_0", Context.MODE_PRIVATE);
        // The stored cloud id is the one the cloud registered under that OTP, P1.
        assertEquals("P1", prefs.getString(activity.getString(R.string.keyCloudIdDevice), ""));
        assertEquals("42", AppState.deviceUsers.get(0));
        ListView list = InstallationListTest.list(activity);
        // A Cloud panel's row shows the OTP button.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.bOTP).getVisibility());
    }

    @Test
    public void aCloudPanelAddedAndConnectedAfterANewLanguage() throws Exception {
        JsonObject data = PanelServer.loadData(null);
        data.add("login", JsonParser.parseString("{\"code\": 42, \"user\": \"42\", \"password\": \"42\"}"));
        panel = new PanelServer(0, data);
        panel.start();
        cloud.addPanel("P1", "123456", "127.0.0.1", panel.getPort());
        // The app goes through a language change before the panel is added; the asserts below
        // check that the add still leaves no dialog and no edit screen behind.
        final MainActivity activity = SettingsLoginTest.newLanguage(startApp());
        newCloudPanel(activity);
        enterOtp(activity, "123456");
        waitFor(() -> InstallationListTest.list(activity).getCount() == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DeviceEditFragment);
        ListView list = InstallationListTest.list(activity);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.bOTP).getVisibility());

        tap(activity, 0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
    }

    @Test
    public void theOtpButtonShowsANewOtpForThePanel() throws Exception {
        // P1 starts with no OTP; pressing the button must make the cloud issue one, and the dialog
        // must show that same code.
        cloud.addPanel("P1", null, "127.0.0.1", 1);
        saveCloudPanel(0, "P1");
        final MainActivity activity = startApp();
        ListView list = InstallationListTest.list(activity);
        list.getAdapter().getView(0, null, list).findViewById(R.id.bOTP).performClick();
        // otpOf is checked for null first, since the cloud has no code until the button's request
        // arrives.
        waitFor(() -> cloud.otpOf("P1") != null && cloud.otpOf("P1").equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
    }

    @Test
    public void connectThroughTheTunnelAndCloseIt() throws Exception {
        panel = new PanelServer(0, PanelServer.loadData(null));
        panel.start();
        // A second panel, reached by direct address, used to switch away from the Cloud one.
        other = new PanelServer(0, PanelServer.loadData(null));
        other.start();
        cloud.addPanel("P1", null, "127.0.0.1", panel.getPort());
        saveCloudPanel(0, "P1");
        // Slot 1 has a direct address, while slot 0 is reached only through the cloud.
        InstallationListTest.savePanel(1, "Shop", "127.0.0.1:" + other.getPort(), "1234", "admin", "admin1");
        final MainActivity activity = startApp();

        tap(activity, 0);
        // Right after the tap the state is isCloudConnecting, before any tunnel is up.
        assertEquals(ConnectionState.isCloudConnecting, activity.getConnectionStatus());
        // Waits for the first zone's name as well as the link, so the panel's data has arrived and
        // not just the connection.
        waitFor(() -> activity.getConnectionStatus() == ConnectionState.isConnected && AppState.deviceStore.zones.get(0).name != null);
        assertEquals("Front door", AppState.deviceStore.zones.get(0).name);
        assertTrue(cloud.tunnelOpen("P1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);

        tap(activity, 1);
        // Switching to the direct panel must close P1's tunnel and leave the app connected to slot
        // 1.
        waitFor(() -> !cloud.tunnelOpen("P1") && activity.getConnectionStatus() == ConnectionState.isConnected);
        assertEquals(1, AppState.idCurrDevice);
    }

    @Test
    public void aCloudLinkThatDroppedForGoodIsConnectedAgain() throws Exception {
        int port = PanelLinkTest.portToRestartOn();
        panel = new PanelServer(port, PanelServer.loadData(null));
        panel.start();
        cloud.addPanel("P1", null, "127.0.0.1", port);
        saveCloudPanel(0, "P1");
        final MainActivity activity = startApp();
        tap(activity, 0);
        waitFor(() -> activity.getConnectionStatus() == ConnectionState.isConnected);
        // the video account check finds nothing to do while the link stands
        activity.reconnectIfNeeded();
        assertEquals(ConnectionState.isConnected, activity.getConnectionStatus());

        panel.stop();
        // Five rounds: each waits until the drop is seen with a retry pending, then advances the
        // clock 3 s so that retry runs against the stopped panel.
        for (int attempt = 0; attempt < 5; attempt++) {
            // the link is down and its next attempt is due in 3 s (Connect schedules it after it reports the drop)
            waitFor(() -> activity.getConnectionStatus() == ConnectionState.isNotConnected
                    && AppState.connection.handler.hasCallbacks(AppState.connection.reconnectRunnable));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        // The lost-connection toast is expected once these retries have all failed.
        waitFor(() -> toastIs(activity, R.string.errConnLost));
        panel = new PanelServer(port, PanelServer.loadData(null));
        panel.start();
        // With the panel back, this call must start the cloud link again, as the state right after
        // shows.
        activity.reconnectIfNeeded();
        assertEquals(ConnectionState.isCloudConnecting, activity.getConnectionStatus());
        waitFor(() -> activity.getConnectionStatus() == ConnectionState.isConnected);
    }

    /**
     * From a Cloud panel's home, the video list: zones 1 and 3 to the camera Door and zone 2 to
     * the recorder's channel 2, then Clear on the channel. Leaving the list makes the account the
     * panel's master: the links go to the cloud, its answer is the panel's remote_config_cache, and
     * the camera moves under the panel in the installation list.
     */
    @Test
    public void linkZonesToCamerasAndTheLinksGoToTheCloud() throws Exception {
        VideoDevicesTest standIns = new VideoDevicesTest();
        standIns.startStandIns();
        try {
            panel = new PanelServer(0, PanelServer.loadData(null));
            panel.start();
            cloud.addPanel("P1", null, "127.0.0.1", panel.getPort());
            saveCloudPanel(0, "P1");
            final HomeTest home = new HomeTest();
            // started under this class's controller: the tear-down closes its cloud link
            final MainActivity activity = home.activity = VideoAccountTest.startWithSession("ACC-OWNER", "owner@example.com", 3, this::startApp);
            // Before any link, the panel and the account's video devices are separate rows of the
            // installation list.
            assertEquals(Arrays.asList("Villa", "Attic recorder", "Door", "Garden"), VideoAccountTest.rows(activity));
            tap(activity, 0);
            waitFor(() -> home.shown() instanceof HomeFragment);
            // The video list is reached from page 2 of the home screen.
            home.page(2);
            home.tap(R.id.ll_video);
            ListFragment videos = (ListFragment) home.shown();
            assertEquals(Arrays.asList("Attic recorder", "Door", "Garden"), VideoDevicesTest.names(videos));
            String none = activity.getString(R.string.noZones);
            // the camera Door's row follows the recorder's hidden channels
            VideoDevicesTest.linkZones(videos, 1, DialogInterface.BUTTON_POSITIVE, "Front door", "Garage door");
            // One zone line per row in list order: the recorder empty, Door with its two zones
            // joined by a comma, Garden with the noZones text.
            assertEquals(Arrays.asList("", "Front door,Garage door", none), VideoDevicesTest.zoneLines(videos));
            // the recorder opens on its channels; its channel 2 is not offered the camera's zones
            VideoDevicesTest.tap(videos, 0);
            // Opening the recorder inserts its channels Yard and Drive right after it.
            assertEquals(Arrays.asList("Attic recorder", "Yard", "Drive", "Door", "Garden"), VideoDevicesTest.names(videos));
            VideoDevicesTest.tap(videos, 2);
            assertEquals(Arrays.asList("Hall", "Garden camera", "Kitchen window"),
                    VideoAccountTest.texts(VideoAccountTest.dialog().getListView().getAdapter(), VideoAccountTest.dialog().getListView(), R.id.zoneTitle));
            // The first dialog only showed what was offered; it is dismissed, and linkZones opens
            // it again to tick Hall.
            VideoAccountTest.press(VideoAccountTest.dialog(), DialogInterface.BUTTON_NEGATIVE);
            VideoDevicesTest.linkZones(videos, 2, DialogInterface.BUTTON_POSITIVE, "Hall");
            assertEquals(Arrays.asList("", none, "Hall", "Front door,Garage door", none), VideoDevicesTest.zoneLines(videos));
            // the list opened again (once the cloud has the links) shows them on the same rows
            activity.onBackPressed();
            SharedPreferences links = activity.getSharedPreferences("device_data_0", Context.MODE_PRIVATE);
            // Leaving the list sends the links; a non-empty remote_config_cache marks the end of
            // that round trip.
            waitFor(() -> !links.getString("remote_config_cache", "").isEmpty());
            home.page(2);
            home.tap(R.id.ll_video);
            videos = (ListFragment) home.shown();
            VideoDevicesTest.tap(videos, 0);
            assertEquals(Arrays.asList("", none, "Hall", "Front door,Garage door", none), VideoDevicesTest.zoneLines(videos));
            // Clear unlinks every zone of the channel, ticked or not
            VideoDevicesTest.linkZones(videos, 2, DialogInterface.BUTTON_NEUTRAL);
            // Hall is gone from Drive, while Door keeps its two zones.
            assertEquals(Arrays.asList("", none, none, "Front door,Garage door", none), VideoDevicesTest.zoneLines(videos));

            activity.onBackPressed();
            // Door is expected to move up under Villa, and the cache to hold two mappings, Door's
            // two zones, since Hall was cleared.
            waitFor(() -> VideoAccountTest.rows(activity).equals(Arrays.asList("Villa", "Door", "Attic recorder", "Garden"))
                    && ApiResponse.fromJson(links.getString("remote_config_cache", "")).cfg_file.zone_video_mapping_array.size() == 2);
            JsonObject kept = cloud.linksOf("P1");
            assertEquals("owner@example.com", kept.get("master_video_account").getAsString());
            assertEquals(2, kept.getAsJsonArray("zone_video_mapping_array").size());
            String cache = activity.getSharedPreferences("device_data_0", Context.MODE_PRIVATE).getString("remote_config_cache", "");
            // The second mapping is zone 3, in line with zones 1 and 3 going to Door.
            assertEquals(Integer.valueOf(3), ApiResponse.fromJson(cache).cfg_file.zone_video_mapping_array.get(1).zone_id);
            activity.appState.disconnectDevice(0);
            activity.appState.stopConnectThread();
        } finally {
            standIns.stopStandIns();
        }
    }

    @Test
    public void anUnreachableBrokerClosesTheWaitingDialog() throws Exception {
        int closed;
        // Binding port 0 and closing the socket yields a port with nothing listening, so the TLS
        // connect fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Replaces setUp's broker URL before the app starts; tearDown clears it.
        System.setProperty("mqtt.url", "ssl://127.0.0.1:" + closed);
        saveCloudPanel(0, "P1");
        final MainActivity activity = startApp();
        tap(activity, 0);
        // The waiting dialog is up while the connect is tried.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The failure is expected as a toast starting with "Error: ", after which the dialog must
        // be closed and the state back to isNotConnected.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ConnectionState.isNotConnected, activity.getConnectionStatus());
    }
}
