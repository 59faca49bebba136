/*
 * Connects the app to a PanelServer on a local port and drives a Web panel's home, covering each
 * of its areas through its own tests. It covers arming and forced arming, the status icons,
 * anomalies and alarm memory, zones, history pages, the security company call and the GSM screen.
 * The class also serves as the helper CommandsTest builds directly. loadPanel must run before
 * connect, which starts the server with that data, saves panel 0 at the server's address, starts
 * MainActivity and taps the panel until HomeFragment shows. The data is shared with the server
 * while it runs, so reads and writes lock on it. Commands are checked by polling with
 * PanelLinkTest.waitFor.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.syvoria.mymes.R;
import com.syvoria.stubs.panel.PanelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen of a Web panel and the screens it opens, against the panel stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    JsonObject data;  // the panel's data: a test may change it before or while the panel runs
    PanelServer panel;
    /**
     * Replaced when a test rebuilds the activity; tearDown closes whichever controller was set
     * last.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void loadPanel() throws Exception {
        // Loaded before each test so a test can edit it before connect, as
        // anEmptyNextPageEndsTheHistory does.
        data = PanelServer.loadData(null);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Finishing first makes the lifecycle steps below end the activity as finishing, not
            // as a configuration change.
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        if (panel != null)
            panel.stop();
    }

    /** Starts the panel and the app, and chooses the panel in the list: its home shows. */
    void connect() throws Exception {
        panel = new PanelServer(0, data);
        panel.start();
        // The saved address uses the port the server reports, so the app connects to this server.
        InstallationListTest.savePanel(0, "Villa", "127.0.0.1:" + panel.getPort(), "1234", "admin", "admin1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // Idling before the tap lets the panel list lay out its row.
        PanelLinkTest.tap(activity, 0);
        // The home appears only after the panel answers, so the fragment is polled.
        PanelLinkTest.waitFor(() -> shown() instanceof HomeFragment);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    <T extends View> T view(int id) {
        // Looks only inside the shown fragment's view; a fragment without a view throws a
        // NullPointerException.
        return shown().getView().findViewById(id);
    }

    void tap(int id) {
        view(id).performClick();
        idle();
    }

    /** Taps the home's tab of that page. */
    void page(int position) {
        // The tab layout's child 0 is the strip of tab views, and position picks the tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) view(R.id.sliding_tabs2)).getChildAt(0);
        strip.getChildAt(position).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    JsonObject panelArea(int index) {
        synchronized (data) {
            // Areas are addressed by their index in the panel's areas array.
            return data.getAsJsonObject("state").getAsJsonArray("areas").get(index).getAsJsonObject();
        }
    }

    @Test
    public void armAndDisarmAreas() throws Exception {
        connect();
        assertEquals(View.VISIBLE, view(R.id.idArea0).getVisibility());
        // The area names are shown padded with a space on each side.
        assertEquals(" Home ", text(R.id.idArea0));
        // A button shows only for the panel's areas, so the fourth stays hidden.
        assertEquals(View.GONE, view(R.id.idArea3).getVisibility());
        assertEquals(activity.getString(R.string.homeDisarmed), text(R.id.homeArmed));

        tap(R.id.homeArmAll);
        // The label changes only when the panel's answer arrives.
        PanelLinkTest.waitFor(() -> activity.getString(R.string.homeArmedTot).equals(text(R.id.homeArmed)));
        assertEquals("AREA_ARMED", panelArea(0).get("armState").getAsString());
        assertTrue(view(R.id.homeDisarm).isEnabled());
        // With every area armed, disarming is enabled and perimeter arming is not.
        assertTrue(!view(R.id.homeArmPerim).isEnabled());

        tap(R.id.homeDisarm);
        PanelLinkTest.waitFor(() -> activity.getString(R.string.homeDisarmed).equals(text(R.id.homeArmed)));
        assertEquals("AREA_DISARMED", panelArea(0).get("armState").getAsString());

        // area 2 is armed: it is disarmed, then armed in perimeter
        tap(R.id.idArea1);
        // 100 ms of looper time lets the selection show the chosen area's state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(activity.getString(R.string.homeArmedTot), text(R.id.homeArmed));
        tap(R.id.homeDisarm);
        PanelLinkTest.waitFor(() -> activity.getString(R.string.homeDisarmed).equals(text(R.id.homeArmed)));
        tap(R.id.homeArmPerim);
        PanelLinkTest.waitFor(() -> activity.getString(R.string.homeArmedPer).equals(text(R.id.homeArmed)));
        assertEquals("AREA_PERIM", panelArea(1).get("armState").getAsString());
        assertEquals("AREA_DISARMED", panelArea(0).get("armState").getAsString());
    }

    @Test
    public void aRefusedArmingIsForced() throws Exception {
        connect();
        tap(R.id.idArea2);  // Garden: armed in perimeter, with a zone open
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(R.id.homeArmAll);
        // The panel refuses to arm an area with a zone open, and the app moves to the forcing
        // screen.
        PanelLinkTest.waitFor(() -> shown() instanceof ForceInsFragment);
        idle();
        assertEquals("Garden", text(R.id.forceInsAreaTitle));
        assertEquals(Arrays.asList("Radio zone 2: low battery", "Hall open"), rows(R.id.anom_tv));
        // The area stays in perimeter until forcing is confirmed.
        assertEquals("AREA_PERIM", panelArea(2).get("armState").getAsString());

        tap(R.id.forceInsButt);
        PanelLinkTest.waitFor(() -> shown() instanceof HomeFragment);
        assertEquals("AREA_ARMED", panelArea(2).get("armState").getAsString());
        // The app's DeviceStore follows the panel's answer too.
        assertEquals(DeviceStore.AreaArmState.AREA_ARMED, AppState.deviceStore.areas[2].armState);
    }

    @Test
    public void theForcedArmingEndsWithItsTimeout() throws Exception {
        connect();
        tap(R.id.idArea2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(R.id.homeArmAll);
        PanelLinkTest.waitFor(() -> shown() instanceof ForceInsFragment);
        // 30 s of looper time passes the forcing screen's timeout: a toast shows, the home
        // returns, and the area is unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(activity.getString(R.string.forceTimeOut), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof HomeFragment);
        assertEquals("AREA_PERIM", panelArea(2).get("armState").getAsString());
    }

    @Test
    public void theHomeFollowsThePanelAfterANewLanguage() throws Exception {
        connect();
        controller.recreate();  // as a new language does: the link stays
        activity = controller.get();
        idle();
        tap(R.id.homeArmAll);
        // The recreated activity must still receive the panel's answers for the label to change.
        PanelLinkTest.waitFor(() -> activity.getString(R.string.homeArmedTot).equals(text(R.id.homeArmed)));
    }

    static int icon(ImageView view) {
        // getCreatedFromResId gives the drawable's resource id, so icons compare directly with
        // R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theStatusIconsFollowThePanel() throws Exception {
        connect();
        assertEquals(R.drawable.ic_batt_l4, icon(view(R.id.homeStatusBattery)));
        assertEquals(R.drawable.ic_power_on, icon(view(R.id.homeStatusPower)));
        assertEquals(R.drawable.ic_gsm_l3, icon(view(R.id.homeStatusGsm)));
        int[] shown = {R.id.homeStatusConnection, R.id.homeStatusDisabledZones, R.id.homeStatusMemAll, R.id.homeStatusGsm};
        int[] hidden = {R.id.homeStatusMainitenance, R.id.homeStatusMessage, R.id.homeStatusAssistance, R.id.homeStatusExcludedZones};
        for (int id : shown)
            assertEquals(View.VISIBLE, view(id).getVisibility());
        for (int id : hidden)
            assertEquals(View.GONE, view(id).getVisibility());

        // the panel's state changes; the state that answers the next command carries it
        synchronized (data) {
            // Written under the lock while the server runs; the app sees these values only in the
            // state that answers its next command.
            JsonObject state = data.getAsJsonObject("state");
            state.addProperty("batteryState", "BATT_LEV_1");
            state.addProperty("powerState", "OFF");
            state.addProperty("gsmState", "GSM_NO_ICON");
            state.addProperty("connectionIcon", "CONNECTION_NO_ICON");
            state.addProperty("disabledZonesState", "DISABLED_DEVICES_NO_ICON");
            state.addProperty("memAlState", "MEM_AL_NO_ICON");
            state.addProperty("maintenanceState", "MAINTENANCE_YES");
            state.addProperty("messageState", "MESSAGES_YES");
            state.addProperty("assistanceState", "ASSISTANCE_YES");
            state.addProperty("excludedZonesState", "EXCLUDED_ZONES_YES");
        }
        // The perimeter command is tapped only so that its answer carries the new state.
        tap(R.id.homeArmPerim);
        // The GSM icon serves as the sign that the new state arrived; the other icons are checked
        // after it.
        PanelLinkTest.waitFor(() -> view(R.id.homeStatusGsm).getVisibility() == View.GONE);
        assertEquals(R.drawable.ic_batt_l1, icon(view(R.id.homeStatusBattery)));
        assertEquals(R.drawable.ic_power_off, icon(view(R.id.homeStatusPower)));
        for (int id : shown)
            assertEquals(View.GONE, view(id).getVisibility());
        for (int id : hidden)
            assertEquals(View.VISIBLE, view(id).getVisibility());
    }

    /** The texts of the rows of the list shown, read from the view of that id in each row. */
    List<String> rows(int id) {
        // Rows are built through the adapter with a null convertView, so rows off screen are
        // counted as well.
        ListView list = view(android.R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return texts;
    }

    void back() {
        // Idling runs the fragment pop that the back press posted.
        activity.onBackPressed();
        idle();
    }

    @Test
    public void anomaliesAndAlarmedZones() throws Exception {
        connect();
        tap(R.id.homeException);
        assertTrue(shown() instanceof AnomaliesFragment);
        assertEquals(Arrays.asList("Radio zone 2: low battery"), rows(R.id.anom_tv));
        back();
        tap(R.id.homeAlarmList);
        assertTrue(shown() instanceof InfoAlarmedZonesFragment);
        assertEquals(Arrays.asList("Garden camera"), rows(R.id.info_tv));
    }

    @Test
    public void alarmMemoryByAreaAndClearingIt() throws Exception {
        connect();
        assertTrue(view(R.id.homeAreeMemAl).isEnabled());
        tap(R.id.homeAreeMemAl);
        assertTrue(shown() instanceof MemAlarmFragment);
        // Memory entries show only for areas that hold alarm memory.
        assertEquals(View.VISIBLE, view(R.id.cam_area24).getVisibility());
        assertEquals(View.GONE, view(R.id.cam_mem_alarm_area0).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.cam_mem_alarm_area1).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_mem_alarm_area3).getVisibility());

        tap(R.id.mem_alarm_area1);
        assertEquals(activity.getString(R.string.memAlarmTitle) + " - Garage", text(R.id.memAlarmAreaTitle));
        assertEquals(Arrays.asList("Garage door"), rows(R.id.mem_al_area_item));
        tap(R.id.cancMemAl);
        // The clearing is sent to the panel, so the test waits until the list empties before
        // checking the panel's count.
        PanelLinkTest.waitFor(() -> rows(R.id.mem_al_area_item).isEmpty());
        assertEquals(0, panelArea(1).get("memAlarmCount").getAsInt());
        back();
        assertEquals(View.GONE, view(R.id.cam_mem_alarm_area1).getVisibility());

        tap(R.id.area24);
        assertEquals(Arrays.asList("Tamper, siren"), rows(R.id.mem_al_area_item));
        tap(R.id.cancMemAl);
        PanelLinkTest.waitFor(() -> rows(R.id.mem_al_area_item).isEmpty());
        back();
        back();
        // Once every area's memory is cleared, the home's memory button is disabled and its status
        // icon hidden.
        assertTrue(!view(R.id.homeAreeMemAl).isEnabled());
        assertEquals(View.GONE, view(R.id.homeStatusMemAll).getVisibility());
    }

    /** The row of the zone of that name in the list shown. */
    View zoneRow(String name) {
        ListView list = view(android.R.id.list);
        // populateItems lays out the rows so they can be searched by name.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.zoneName)).getText().toString().equals(name))
                return list.getChildAt(i);
        // A missing zone fails the test with the zone's name as its message.
        throw new AssertionError(name);
    }

    String zoneButton(String name) {
        // The button names the action it would take, so a disabled zone shows the enabling text.
        return ((Button) zoneRow(name).findViewById(R.id.bEnableDisable)).getText().toString();
    }

    void toggleZone(String name) {
        zoneRow(name).findViewById(R.id.bEnableDisable).performClick();
        // Toggling needs the confirmation, accepted here before idling.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    String panelZone(int slot) {
        synchronized (data) {
            // Zones are keyed by their slot number written as a string.
            return data.getAsJsonObject("state").getAsJsonObject("zones").getAsJsonObject(Integer.toString(slot)).get("enable").getAsString();
        }
    }

    @Test
    public void disableAndEnableZones() throws Exception {
        connect();
        page(4);
        tap(R.id.sys_zone);
        assertTrue(shown() instanceof AlarmedZonesFragment);
        assertEquals(Arrays.asList("Front door", "Hall", "Garage door", "Garden camera", "Kitchen window"), rows(R.id.zoneName));
        String enable = activity.getString(R.string.strZoneEnable), disable = activity.getString(R.string.strZoneDisable);
        // This zone starts disabled, so its button offers to enable it.
        assertEquals(enable, zoneButton("Garage door"));

        toggleZone("Hall");  // wired, slot 1
        PanelLinkTest.waitFor(() -> enable.equals(zoneButton("Hall")));
        assertEquals("ZONE_ENABLE_NO", panelZone(1));
        // A disabled zone shows the disabled-zones icon in its open-state view.
        ImageView open = zoneRow("Hall").findViewById(R.id.zoneOpen);
        assertEquals(R.drawable.ic_disabled_zones, icon(open));
        assertEquals(View.VISIBLE, open.getVisibility());
        toggleZone("Kitchen window");  // radio zone 2, slot 105
        PanelLinkTest.waitFor(() -> enable.equals(zoneButton("Kitchen window")));
        assertEquals("ZONE_ENABLE_NO", panelZone(105));

        toggleZone("Hall");
        PanelLinkTest.waitFor(() -> disable.equals(zoneButton("Hall")));
        toggleZone("Kitchen window");
        PanelLinkTest.waitFor(() -> disable.equals(zoneButton("Kitchen window")));
        assertEquals("ZONE_ENABLE_YES", panelZone(1));
        assertEquals("ZONE_ENABLE_YES", panelZone(105));
    }

    /** Asks for a history from the home's history page, and waits for its first page. */
    void history(int id) throws Exception {
        // Page 3 is the home's history page.
        page(3);
        tap(id);
        PanelLinkTest.waitFor(() -> shown() instanceof HisEventFragment);
        idle();
    }

    @Test
    public void historyPages() throws Exception {
        connect();
        history(R.id.history_complete);
        assertEquals(activity.getString(R.string.hisEventTitle) + " - " + activity.getString(R.string.history_complete), text(R.id.hisEventTitle));
        ListView list = view(android.R.id.list);
        assertEquals(11, list.getAdapter().getCount());  // 10 events and the progress row
        assertEquals("2024-05-02 08:15", rows(R.id.his_time_event_item).get(0));
        // The last row is the progress row that asks for the next page.
        assertEquals(View.VISIBLE, list.getAdapter().getView(10, null, list).findViewById(R.id.llHeaderProgress).getVisibility());

        // Selecting the last row and laying the list out triggers the request for the next page.
        list.setSelection(10);  // the end of the list
        shadowOf(list).populateItems();
        // index counts the slots read so far: 20 after the second page of 10.
        PanelLinkTest.waitFor(() -> AppState.deviceStore.index == 20);
        idle();
        // 20 events plus the progress row give 21.
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("2024-04-29 09:00", rows(R.id.his_time_event_item).get(16));

        back();
        history(R.id.history_system);
        assertEquals(activity.getString(R.string.hisEventTitle) + " - " + activity.getString(R.string.history_system), text(R.id.hisEventTitle));
        assertEquals(Arrays.asList("Mains restored", "Mains failure", "Periodic test", "Radio low battery", "Periodic test", "Tamper"),
                rows(R.id.his_name_event_item));

        back();
        history(R.id.history_area2);
        assertEquals(activity.getString(R.string.hisEventTitle) + " - Garden", text(R.id.hisEventTitle));
        // Only the chosen area's events are listed.
        assertEquals(Arrays.asList("Garden", "Garden", "Garden", "Garden"), rows(R.id.his_area_event_item));
    }

    @Test
    public void anEmptyNextPageEndsTheHistory() throws Exception {
        // Changed before connect, so the server starts with the empty slot in place.
        data.getAsJsonArray("history").get(5).getAsJsonObject().addProperty("eventId", -1);  // an empty slot
        connect();
        history(R.id.history_area0);  // Home: exactly 10 slots, 9 events
        ListView list = view(android.R.id.list);
        // 9 events and the progress row.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getAdapter().getView(9, null, list).findViewById(R.id.llHeaderProgress).getVisibility());
        list.setSelection(9);
        shadowOf(list).populateItems();
        // The next page brings no events, so the progress row is removed and the count drops to 9.
        PanelLinkTest.waitFor(() -> list.getAdapter().getCount() == 9);
        // The empty page adds nothing to index, which stays at 10.
        assertEquals(10, AppState.deviceStore.index);
    }

    @Test
    public void theSecurityCompanyPageCallsIt() throws Exception {
        // The company's name and phone come from panel 0's preferences, written before the app
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("device_data_0", Context.MODE_PRIVATE).edit()
                .putString("vigil_name", "Vigilanza Nord").putString("vigil_phone", "+390212345").commit();
        connect();
        page(5);
        assertEquals("Vigilanza Nord", text(R.id.rem_center_subname));
        assertEquals("+390212345", text(R.id.rem_center_phone_sub));

        tap(R.id.rem_center_phone_ll);
        // The first tap only asks for CALL_PHONE, because it has not been granted yet.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(asked.requestedPermissions));
        assertTrue(!Intent.ACTION_CALL.equals(shadowOf(activity).getNextStartedActivity().getAction()));  // no call yet
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // A granted answer places the call the tap asked for.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+390212345", call.getDataString());

        tap(R.id.rem_center_phone_ll);  // granted now: the call is placed at once
        assertEquals("tel:+390212345", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theGsmEntryOpensTheGsmScreen() throws Exception {
        connect();
        page(4);
        tap(R.id.sys_gsm);
        assertTrue(shown() instanceof GsmFragment);
        // The signal text is formatted with level 3, the same level as the GSM icon on the home.
        assertEquals(activity.getString(R.string.gsmSignal, 3), text(R.id.gsmState));
    }
}
