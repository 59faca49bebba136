/*
 * Runs the video account flows end to end against a keymaster server and a video cloud server that
 * each test starts on free ports. The flows are registration with a mailed code, unregistering,
 * the phone list, the installer's maintenance and hand-over work, and the video rows of the
 * installation list. startStandIns points the app at both servers through the keymaster.url and
 * openapi.url system properties, and stopStandIns stops the servers and clears those properties.
 * catchCrashes collects exceptions thrown on other threads, so a test can assert that none
 * happened. The static helpers (startWithSession, rows, texts, dialog, press, answer, find) are
 * reused by VideoDevicesTest, which also calls startStandIns with its own cloud data. Several
 * tests hold the keymaster's monitor to delay its replies, then check that an answer reaching a
 * screen already left does no harm.
 */
package com.syvoria.unica;

import static com.syvoria.unica.PanelLinkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.mm.android.deviceaddmodule.LCDeviceEngine;
import com.google.gson.JsonObject;
import com.syvoria.mymes.R;
import com.syvoria.stubs.keymaster.KeymasterServer;
import com.syvoria.stubs.videocloud.VideoCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/** The video account, its phones, the installer's work and the video rows of the installation list. */
@RunWith(RobolectricTestRunner.class)
public class VideoAccountTest {
    /**
     * Package-visible so that VideoDevicesTest can stop the cloud in the middle of a test and
     * leave it out of reach.
     */
    VideoCloudServer cloud;
    private KeymasterServer keymaster;

    @Before
    public void startStandIns() throws Exception {
        // loadData(null) gives the server's default accounts and devices. VideoDevicesTest passes
        // edited data through the overload instead.
        startStandIns(VideoCloudServer.loadData(null));
    }

    /** The keymaster and the video cloud (with that data) on free ports, the app's settings on them. */
    void startStandIns(JsonObject videoCloudData) throws Exception {
        // Port 0 lets each server take a free port, so tests never clash on a fixed one. The
        // keymaster is built around this cloud instance, so the two serve one set of devices.
        cloud = new VideoCloudServer(0, videoCloudData);
        keymaster = new KeymasterServer(0, KeymasterServer.loadData(null), cloud);
        cloud.start();
        keymaster.start();
        // Both URLs use the ports actually taken. They are set before any test starts the
        // activity, which reads the server addresses from these properties.
        System.setProperty("keymaster.url", "http://127.0.0.1:" + keymaster.getPort());
        System.setProperty("openapi.url", "http://127.0.0.1:" + cloud.getPort());
    }

    // exceptions that reach no handler on another thread: each one stops the app
    private final List<Throwable> crashes = new ArrayList<>();
    /**
     * The default handler that was in place before this test, put back in releaseCrashes so the
     * recording lambda does not outlive the test.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void catchCrashes() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the process-wide default handler. An exception that reaches no handler on a
        // background thread is recorded in crashes instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void releaseCrashes() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @After
    public void stopStandIns() {
        // The servers stop in the reverse of their start order. The properties are cleared so a
        // later test cannot reach servers that are gone.
        keymaster.stop();
        cloud.stop();
        System.clearProperty("keymaster.url");
        System.clearProperty("openapi.url");
    }

    /** A video account saved by an earlier run. */
    private static void saveAccount(String accid, String email, String token, long tokenExpire) {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the same preferences file and keys the app reads for its account, so the next start
        // finds this one. tokenExpire is in seconds and cast to int. commit writes synchronously,
        // so the activity started next reads the values.
        context.getSharedPreferences("device_data_", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.keyEmailAccid), accid)
                .putString(context.getString(R.string.keyEmailValue), email)
                .putString(context.getString(R.string.keyEmailToken), token)
                .putInt(context.getString(R.string.keyEmailTokenExpire), (int) tokenExpire).commit();
    }

    /** Starts the app with a saved account and waits for its session: verified, token, device list. */
    static MainActivity startWithSession(String accid, String email, int devices) throws Exception {
        return startWithSession(accid, email, devices, InstallationListTest::start);
    }

    /** The same, with the app started by start. */
    static MainActivity startWithSession(String accid, String email, int devices, Supplier<MainActivity> start) throws Exception {
        // The token is empty and its expiry is 0, so the start has to obtain a fresh token before
        // the session opens.
        saveAccount(accid, email, "", 0);
        MainActivity activity = start.get();
        // Both parts of the session arrive asynchronously, so waitFor polls for them.
        // account.model holds the token (see anExpiredTokenIsRenewedBeforeTheSessionOpens) and the
        // device list must reach the expected size.
        waitFor(() -> !AppState.cloudStore.account.model.isEmpty() && AppState.cloudStore.getDeviceList().size() == devices);
        return activity;
    }

    /**
     * Each row is built with a null convertView, so the adapter inflates a fresh view holding its
     * current data rather than a recycled one.
     */
    static List<String> texts(ListAdapter adapter, ViewGroup parent, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            texts.add(InstallationListTest.text(adapter.getView(i, null, parent), id));
        return texts;
    }

    static List<String> rows(MainActivity activity) {
        // The first-line texts in the order the installation list shows them. An empty list gives
        // an empty result.
        ListView list = InstallationListTest.list(activity);
        return texts(list.getAdapter(), list, R.id.firstLine);
    }

    static Fragment shown(MainActivity activity) {
        // The fragment now in the main container, which the tests use to tell which screen is
        // open.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void click(Preference pref) {
        // Calls the listener directly, without a shown view. Idling the main looper then runs
        // posted work, such as showing the next dialog, before the test reads it.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // The latest alert dialog created, which may already be dismissed. Callers check isShowing
        // where that matters.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        // performClick runs the button's listener. Idling lets the dialog close and any follow-up
        // dialog or screen appear.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the dialog's text field and confirms it. */
    static void answer(AlertDialog dialog, String text) {
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        // Only the first EditText found in the window is filled. The positive button then confirms
        // the entry.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static View find(View view, Class<?> type) {
        // Searches depth first and returns the first view of that type, including the view itself.
        // It returns null when no such view exists.
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The video account row of the settings: its detail text (level and status). */
    private static String detail(MainActivity activity, Preference account) {
        // getView with no convertView builds the row, so its detail text can be read without
        // showing the settings list.
        return InstallationListTest.text(account.getView(null, new FrameLayout(activity)), R.id.detailText);
    }

    /** Settings, video account, role, e-mail: the registration is sent. */
    private static SetupFragment register(MainActivity activity, int roleButton, String email) {
        // The account preference first asks for a role, and roleButton picks the button that
        // answers it. The e-mail is asked for next, and confirming it sends the registration.
        SetupFragment setup = SettingsLoginTest.openSettings(activity);
        click(setup.findPreference("key_set_video_account"));
        press(dialog(), roleButton);
        answer(dialog(), email);
        return setup;
    }

    @Test
    public void registerANewAccountAsOwner() throws Exception {
        MainActivity activity = InstallationListTest.start();
        SetupFragment setup = register(activity, DialogInterface.BUTTON_POSITIVE, "new@example.com");
        Preference account = setup.findPreference("key_set_video_account");
        // The keymaster keeps the code it mailed, so the test reads it back. A showing dialog at
        // this point is the code prompt.
        waitFor(() -> keymaster.otp("new@example.com") != null && dialog().isShowing());
        assertEquals(activity.getString(R.string.otpMail), shadowOf(dialog()).getMessage());
        answer(dialog(), keymaster.otp("new@example.com"));
        // A filled account.model marks the session as open.
        waitFor(() -> !AppState.cloudStore.account.model.isEmpty());

        assertEquals("OK", AppState.cloudStore.account.user);
        assertEquals("new@example.com", account.getSummary());
        // A new owner account is shown at the admin level.
        assertEquals(activity.getString(R.string.video_setup_level) + " " + activity.getString(R.string.video_setup_admin), detail(activity, account));
        // The phone list entry appears once an account is registered.
        assertNotNull(setup.findPreference("key_phone_list"));
        // the account outlives the app: a new start loads it
        assertEquals(AppState.cloudStore.account.communication, activity.getSharedPreferences("device_data_", Context.MODE_PRIVATE)
                .getString(activity.getString(R.string.keyEmailAccid), ""));
    }

    @Test
    public void aWrongCodeAsksOnceMoreThenDropsTheAccountAndAnUnknownEmailIsRefused() throws Exception {
        MainActivity activity = InstallationListTest.start();
        register(activity, DialogInterface.BUTTON_POSITIVE, "new@example.com");
        waitFor(() -> keymaster.otp("new@example.com") != null && dialog().isShowing());
        // Picks a code that is sure to differ from the real one, whatever digits the keymaster
        // chose.
        String wrong = keymaster.otp("new@example.com").equals("000000") ? "111111" : "000000";
        AlertDialog first = dialog();
        answer(first, wrong);
        // After the first wrong code, a new prompt replaces the old one and the fail2 toast shows.
        waitFor(() -> dialog() != first && dialog().isShowing());
        assertEquals(activity.getString(R.string.otp_verification_fail2), ShadowToast.getTextOfLatestToast());
        // A second wrong code ends the attempt with otp_verification_fail, and the account is
        // dropped, leaving deviceName empty.
        answer(dialog(), wrong);
        waitFor(() -> activity.getString(R.string.otp_verification_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", AppState.cloudStore.account.deviceName);

        // Registering through the negative role button with an e-mail the keymaster does not know
        // is refused with titMailNotFound. No account is set, and the summary keeps its default
        // text.
        Preference account = register(activity, DialogInterface.BUTTON_NEGATIVE, "nobody@example.com").findPreference("key_set_video_account");
        waitFor(() -> activity.getString(R.string.titMailNotFound).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", AppState.cloudStore.account.deviceName);
        assertEquals(activity.getString(R.string.sum_account_video), account.getSummary());
    }

    @Test
    public void unregisterRemovesTheVideoRows() throws Exception {
        // The owner has three cloud devices. With no panel saved, the list holds only those
        // devices, in name order.
        MainActivity activity = startWithSession("ACC-OWNER", "owner@example.com", 3);
        assertEquals(Arrays.asList("Door", "Garden", "Recorder"), rows(activity));
        Preference account = SettingsLoginTest.openSettings(activity).findPreference("key_set_video_account");
        // Once an account is set, the same preference asks to delete it instead of registering a
        // new one.
        click(account);
        assertEquals(activity.getString(R.string.errDeleteEmailConfirm), shadowOf(dialog()).getMessage());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // account.communication holds the accid (see registerANewAccountAsOwner), so an empty
        // value means the account is gone.
        waitFor(() -> AppState.cloudStore.account.communication.isEmpty());
        assertEquals(0, rows(activity).size());
        assertEquals(activity.getString(R.string.sum_account_video), account.getSummary());
    }

    @Test
    public void videoDevicesShowUnderTheirPanelAndOneIsDeleted() throws Exception {
        // The panel saved at index 0 keeps its data in the device_data_0 preferences file.
        InstallationListTest.savePanel(0, "Villa", "10.0.0.9", "1", "u", "p");
        // The panel's cached remote configuration links its zone 1 to the device with that serial,
        // and this places the device under the panel.
        RuntimeEnvironment.getApplication().getSharedPreferences("device_data_0", Context.MODE_PRIVATE).edit()
                .putString("remote_config_cache", "{\"cfg_file\":{\"zone_video_mapping_array\":[{\"zone_id\":1,\"video_device_sn\":\"8N2C3D4E5F\"}]}}").commit();
        MainActivity activity = startWithSession("ACC-OWNER", "owner@example.com", 3);
        // The panel row comes first, then its linked device, then the unlinked cameras in name
        // order.
        assertEquals(Arrays.asList("Villa", "Recorder", "Door", "Garden"), rows(activity));
        ListView list = InstallationListTest.list(activity);
        View recorder = list.getAdapter().getView(1, null, list);
        // The linked device is indented by 50 of left padding, and an unlinked camera has none.
        assertEquals(50, recorder.findViewById(R.id.imageLabel).getPaddingLeft());
        assertEquals("EV-N104", InstallationListTest.text(recorder, R.id.secondLine));

        View door = list.getAdapter().getView(2, null, list);
        assertEquals(0, door.findViewById(R.id.imageLabel).getPaddingLeft());
        // Delete asks for confirmation. After confirming, the list reloads when the cloud's answer
        // comes.
        door.findViewById(R.id.bDelete).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows(activity).equals(Arrays.asList("Villa", "Recorder", "Garden")));
    }

    @Test
    public void aCameraDeletedAfterANewLanguageLeavesTheList() throws Exception {
        // newLanguage returns the activity that follows a language change, and the delete must
        // update that activity's list.
        MainActivity activity = SettingsLoginTest.newLanguage(startWithSession("ACC-OWNER", "owner@example.com", 3));
        ListView list = InstallationListTest.list(activity);
        list.getAdapter().getView(rows(activity).indexOf("Door"), null, list).findViewById(R.id.bDelete).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The store shrinks first. Idling then lets the list rebuild from the store before it is
        // read.
        waitFor(() -> AppState.cloudStore.getDeviceList().size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows(activity).size());
        assertFalse(rows(activity).contains("Door"));
    }

    @Test
    public void approveAndRemovePhones() throws Exception {
        MainActivity activity = startWithSession("ACC-OWNER", "owner@example.com", 3);
        // the list is left before its answer comes (the keymaster holds it back), and opened again:
        // the first answer finds no screen
        Preference phoneList = SettingsLoginTest.openSettings(activity).findPreference("key_phone_list");
        synchronized (keymaster) {
            click(phoneList);
            activity.onBackPressed();
        }
        // The second open shows a new fragment, which gets its own answer.
        click(phoneList);
        ListFragment phones = (ListFragment) shown(activity);
        waitFor(() -> texts(phones.getListAdapter(), phones.getListView(), R.id.phoneName).equals(Arrays.asList("Anna's phone", "Marco's tablet")));
        // The first answer, handled after its screen was gone, must not have thrown on a
        // background thread.
        assertEquals(Collections.emptyList(), crashes);
        View anna = phones.getListAdapter().getView(0, null, phones.getListView());
        // The approve switch shows for a phone not yet approved. After the tap and the keymaster's
        // answer, it is hidden.
        assertEquals(View.VISIBLE, anna.findViewById(R.id.switchPhone).getVisibility());
        anna.findViewById(R.id.switchPhone).performClick();
        waitFor(() -> phones.getListAdapter().getView(0, null, phones.getListView()).findViewById(R.id.switchPhone).getVisibility() == View.GONE);

        // Deleting the second phone leaves only the first.
        phones.getListAdapter().getView(1, null, phones.getListView()).findViewById(R.id.deletePhone).performClick();
        waitFor(() -> texts(phones.getListAdapter(), phones.getListView(), R.id.phoneName).equals(Arrays.asList("Anna's phone")));

        // a request that gets no reply (nothing listens) leaves the list as it is; the next one works
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String url = System.getProperty("keymaster.url");
        System.setProperty("keymaster.url", "http://127.0.0.1:" + closed);
        phones.getListAdapter().getView(0, null, phones.getListView()).findViewById(R.id.deletePhone).performClick();
        // The property is restored right after the tap, so the next delete reaches the keymaster
        // again.
        System.setProperty("keymaster.url", url);
        phones.getListAdapter().getView(0, null, phones.getListView()).findViewById(R.id.deletePhone).performClick();
        // The failed delete left one phone in the list, and this second delete removes it.
        waitFor(() -> phones.getListAdapter().getCount() == 0);
    }

    @Test
    public void installerBeginsAMaintenanceAndEndsIt() throws Exception {
        MainActivity activity = startWithSession("ACC-INSTALLER", "installer@example.com", 1);
        // An installer's session registers three listeners on the cloud store. Ending the work
        // drops one of them.
        assertEquals(3, AppState.cloudStore.listeners.size());
        // the work list is left before the answer to a tap comes (the keymaster holds it back): the
        // answer finds no screen
        synchronized (keymaster) {
            ((TextView) activity.findViewById(R.id.tv_close_installation)).performClick();
            // Idling shows the work list that the link opened.
            shadowOf(Looper.getMainLooper()).idle();
            ListView left = ((ListFragment) shown(activity)).getListView();
            // The tap sends a request whose answer the keymaster holds back. The back press then
            // leaves the list before that answer comes.
            left.performItemClick(left.getAdapter().getView(0, null, left), 0, 0);
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView link = activity.findViewById(R.id.tv_close_installation);
        // Back on the installations list, the link reads titInstallationsList again.
        assertEquals(activity.getString(R.string.titInstallationsList), link.getText().toString());
        link.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListFragment works = (ListFragment) shown(activity);
        // The third work has no client name, so its row is empty.
        assertEquals(Arrays.asList("Bianchi", "Verdi", ""), texts(works.getListAdapter(), works.getListView(), R.id.clientName));
        assertEquals(activity.getString(R.string.video_maintenence),
                InstallationListTest.text(works.getListAdapter().getView(0, null, works.getListView()), R.id.descrOperation));
        // Opening the first work, a maintenance, loads its one device and switches to the
        // installer's video list.
        works.getListView().performItemClick(works.getListAdapter().getView(0, null, works.getListView()), 0, 0);
        waitFor(() -> shown(activity) instanceof DeviceListFragment && ((ListFragment) shown(activity)).getListAdapter().getCount() == 1);
        assertEquals(Collections.emptyList(), crashes);

        DeviceListFragment client = (DeviceListFragment) shown(activity);
        assertEquals(Screen.VIDEO_LIST_INST, AppState.currentScreen);
        assertEquals("Shop", InstallationListTest.text(client.getListAdapter().getView(0, null, client.getListView()), R.id.firstLine));
        assertEquals("Bianchi", ((TextView) client.getView().findViewById(R.id.clientName)).getText().toString());
        TextView done = client.getView().findViewById(R.id.tv_close_installation);
        assertEquals(activity.getString(R.string.add_device_done), done.getText().toString());
        done.performClick();
        // Done ends the maintenance. The app returns to the installations list with one listener
        // fewer and no selected device, and two works remain of the three.
        waitFor(() -> shown(activity) instanceof InstallationsListFragment && AppState.cloudStore.listeners.size() == 2);
        assertNull(AppState.cloudStore.selectedDevice);
        assertEquals(2, ((ListFragment) shown(activity)).getListAdapter().getCount());
    }

    @Test
    public void installerHandsANewInstallationToItsClientWithACode() throws Exception {
        MainActivity activity = startWithSession("ACC-INSTALLER", "installer@example.com", 1);
        ((TextView) activity.findViewById(R.id.tv_close_installation)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListFragment works = (ListFragment) shown(activity);
        // Row 2 is the work with no client, the new installation.
        works.getListView().performItemClick(works.getListAdapter().getView(2, null, works.getListView()), 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> ((ListFragment) shown(activity)).getListAdapter().getCount() == 1);

        ((DeviceListFragment) shown(activity)).getView().findViewById(R.id.tv_close_installation).performClick();
        // Done on a new installation asks for the client's e-mail instead of ending the work at
        // once.
        assertEquals(activity.getString(R.string.titAccountVideoClient), shadowOf(dialog()).getMessage());
        answer(dialog(), "rossi@example.com");
        waitFor(() -> keymaster.otp("rossi@example.com") != null && dialog().isShowing());
        answer(dialog(), keymaster.otp("rossi@example.com"));
        // Once the client's code is confirmed, the camera is handed over, and this account's
        // device list becomes empty.
        waitFor(() -> shown(activity) instanceof InstallationsListFragment && AppState.cloudStore.getDeviceList().isEmpty());
        assertEquals(activity.getString(R.string.titTransferCameraOK), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredTokenIsRenewedBeforeTheSessionOpens() throws Exception {
        // The token is saved with an expiry one minute in the past, in seconds.
        saveAccount("ACC-OWNER", "owner@example.com", "TOLD", System.currentTimeMillis() / 1000 - 60);
        MainActivity activity = InstallationListTest.start();
        waitFor(() -> AppState.cloudStore.getDeviceList().size() == 3);
        String token = AppState.cloudStore.account.model;
        assertNotEquals("TOLD", token);
        // The renewed token replaces the old one in the account, the device engine and the saved
        // preferences.
        assertEquals(token, LCDeviceEngine.newInstance().accessToken);
        assertEquals(token, activity.getSharedPreferences("device_data_", Context.MODE_PRIVATE)
                .getString(activity.getString(R.string.keyEmailToken), ""));
    }
}
