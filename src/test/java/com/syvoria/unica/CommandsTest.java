/*
 * Drives the command pages reached from a connected Web panel's home: outputs, scenarios,
 * programmable events, motors and the fog generator. It also covers the utility and users screens,
 * the Manage links and the security company's details, and checks both the views and the panel's
 * JSON data. Each test borrows a HomeTest instance as a helper, forwarding loadPanel and tearDown
 * to it. connect must run before any view lookup, because view, tap and page read the fragment
 * shown in that helper's activity. Commands answer asynchronously, so after a tap the tests poll
 * with PanelLinkTest.waitFor until the view or the newest history event shows the panel's answer.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syvoria.common.ReverseChronometer;
import com.syvoria.mymes.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The command lists, the utility page, the users, Manage and the security company's details,
 * from the home screen of a Web panel, against the panel stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * The helper owns the panel server, the activity controller and the panel data. Its fields are
     * read and replaced directly, for instance when the activity is rebuilt from a saved state.
     */
    private final HomeTest home = new HomeTest();

    /**
     * Only loads the panel data; nothing runs until a test calls connect, so a test may still
     * change the data first.
     */
    @Before
    public void loadPanel() throws Exception {
        home.loadPanel();
    }

    /**
     * Finishes the activity and stops the panel server, only if connect started them.
     */
    @After
    public void tearDown() throws Exception {
        home.tearDown();
    }

    // the panel's "login" or "state"
    private JsonObject panel(String key) {
        // The data may change while the panel runs, so every read here locks on the same object
        // the tests lock on when they write to it.
        synchronized (home.data) {
            return home.data.getAsJsonObject(key);
        }
    }

    private String panelText(String key, String field) {
        synchronized (home.data) {
            // panel() takes the same lock again inside this block, which Java monitors allow
            // because they are reentrant.
            return panel(key).get(field).getAsString();
        }
    }

    private JsonObject panelItem(String list, int index) {
        synchronized (home.data) {
            // Throws if the list or the index is absent, failing the test at once rather than
            // comparing against null.
            return home.data.getAsJsonObject("state").getAsJsonArray(list).get(index).getAsJsonObject();
        }
    }

    // the name of the newest event of the panel's history, with the zone it names
    private String newestEvent() {
        synchronized (home.data) {
            // Index 0 is taken as the newest event. An event with an empty zone gives a string
            // ending in the slash, which is why the tests expect values such as "Gate opened/".
            JsonObject event = home.data.getAsJsonArray("history").get(0).getAsJsonObject();
            return event.get("name").getAsString() + "/" + event.get("zone").getAsString();
        }
    }

    private void waitForEvent(String event) throws Exception {
        // Polls until the panel has logged that event; a command that logs nothing leaves this
        // waiting until waitFor gives up.
        PanelLinkTest.waitFor(() -> event.equals(newestEvent()));
    }

    // the list shown, once laid out
    private ListView list() {
        // Advancing the main looper 100 ms lets the list lay out its rows, so getChildAt returns
        // views; without it the child count can still be zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return home.view(android.R.id.list);
    }

    // the text of each row: an entry's name, or a section's title
    private List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Entry rows carry out_text_view and section rows do not, so a null lookup falls back
            // to tvSectionTitle. A row with neither view would throw a NullPointerException.
            TextView name = list.getChildAt(i).findViewById(R.id.out_text_view);
            labels.add(name != null ? name.getText().toString() : ((TextView) list.getChildAt(i).findViewById(R.id.tvSectionTitle)).getText().toString());
        }
        return labels;
    }

    private void tapRow(ListView list, int position) {
        // performItemClick goes through the list's item click listener as a real tap would; the id
        // argument 0 is not checked by these tests.
        list.performItemClick(list.getChildAt(position), position, 0);
        // Idling runs what the click posted to the main looper, such as a confirmation dialog,
        // before the caller looks for it.
        HomeTest.idle();
    }

    private static void confirm() {
        // The dialog must already be shown; with no AlertDialog shown, getLatestAlertDialog
        // returns null and this throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeTest.idle();
    }

    // types into the dialog shown and confirms it
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        confirm();
    }

    // taps a row that asks for a confirmation, confirms, and waits for the event the panel logs
    private void tapAndConfirm(int row, String event) throws Exception {
        // The order matters: the tap opens the confirmation, confirm sends the command, and the
        // wait blocks until the panel has logged the event.
        home.tap(row);
        confirm();
        waitForEvent(event);
    }

    private static boolean waiting() {
        // Any latest dialog still showing counts, so a progress dialog and a leftover confirmation
        // both read as waiting.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private String string(int id) {
        return home.activity.getString(id);
    }

    @Test
    public void anOutputIsSwitchedOnAndOff() throws Exception {
        home.connect();
        // Page 1 of the home's tabs holds the command entries that each test opens.
        home.page(1);
        home.tap(R.id.cmd_outputs);
        ListView list = list();
        // Row 0 is a section title, which puts the third label at row 2.
        assertEquals(Arrays.asList("Lights", "Porch light", "Garden lights"), labels(list));
        ImageView lamp = list.getChildAt(2).findViewById(R.id.out_image_view);
        // The lamp view is kept across taps, so the adapter must update the same row view in place
        // for the later waits to succeed.
        assertEquals(R.drawable.ic_lampa_spenta, HomeTest.icon(lamp));

        tapRow(list, 2);
        PanelLinkTest.waitFor(() -> HomeTest.icon(lamp) == R.drawable.ic_lampa_accesa);
        // The tapped row is entry 1 of the panel's entries array; its row index is 2 because the
        // section title takes row 0.
        assertEquals("OUT_ON", panelItem("entries", 1).get("state").getAsString());
        tapRow(list, 2);
        PanelLinkTest.waitFor(() -> HomeTest.icon(lamp) == R.drawable.ic_lampa_spenta);
        assertEquals("OUT_OFF", panelItem("entries", 1).get("state").getAsString());
    }

    private static int seconds(TextView countdown) {
        // Parses "mm:ss": "00:58" gives 0 * 60 + 58 = 58. Text without a colon throws an
        // ArrayIndexOutOfBoundsException.
        String[] time = countdown.getText().toString().split(":");
        return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    }

    @Test
    public void aScenarioRunsWithItsCountdownAndIsStopped() throws Exception {
        home.connect();
        home.page(1);
        home.tap(R.id.cmd_scenarios);
        ListView list = list();
        View row = list.getChildAt(0);
        ImageView image = row.findViewById(R.id.sce_play_image_view);
        ReverseChronometer countdown = row.findViewById(R.id.sce_count_text_view);
        assertEquals("Leave home", ((TextView) row.findViewById(R.id.sce_text_view)).getText().toString());
        assertEquals(View.INVISIBLE, countdown.getVisibility());

        tapRow(list, 0);
        PanelLinkTest.waitFor(() -> HomeTest.icon(image) == R.drawable.ic_stop_symb);
        assertEquals("SCENARIO_ESECUZIONE", panelItem("scenarios", 0).get("state").getAsString());
        assertEquals(View.VISIBLE, countdown.getVisibility());
        int left = seconds(countdown);
        // More than 50 leaves room for the time between the panel starting the scenario and this
        // read.
        assertTrue(left > 50 && left <= 60);  // of its 60 s
        // Uses 10.5 s of looper time rather than 10, so a tick landing on the boundary still
        // counts: a reading of 58 must then read 48.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals(left - 10, seconds(countdown));

        tapRow(list, 0);  // stopped only after the confirmation
        // Read right after the tap, while the confirmation dialog is open and unanswered.
        assertEquals("SCENARIO_ESECUZIONE", panelItem("scenarios", 0).get("state").getAsString());
        confirm();
        TextView result = row.findViewById(R.id.sce_result_view);
        PanelLinkTest.waitFor(() -> result.getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.msgCancelledScenario), result.getText().toString());
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals("SCENARIO_ANNULLATO", panelItem("scenarios", 0).get("state").getAsString());
        // The same row object must still sit at position 0, showing that the cancellation was
        // drawn into the existing view.
        assertEquals(row, list().getChildAt(0));  // the row shown
        // A null convertView makes the adapter build a fresh row. This shows that the result text
        // and the hidden play icon come from the adapter's data, not only from the view changed
        // earlier.
        View again = list.getAdapter().getView(0, null, list);  // built again, as when it scrolls back
        assertEquals("Leave home", ((TextView) again.findViewById(R.id.sce_text_view)).getText().toString());
        assertEquals(string(R.string.msgCancelledScenario), ((TextView) again.findViewById(R.id.sce_result_view)).getText().toString());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.sce_play_image_view).getVisibility());
    }

    @Test
    public void programmableEventMotorAndSmokeGenerator() throws Exception {
        home.connect();
        home.page(1);
        home.tap(R.id.cmd_eve_prog);
        ListView events = list();
        // Clicked directly rather than through tapRow, so the waiting dialog is checked before the
        // main looper is idled.
        events.performItemClick(events.getChildAt(0), 0, 0);
        assertTrue(waiting());
        PanelLinkTest.waitFor(() -> !waiting());  // the panel's answer closes the waiting dialog
        // A programmable event names no zone, hence the trailing slash.
        assertEquals("Night mode started/", newestEvent());
        home.back();

        home.tap(R.id.cmd_motors);
        ListView list = list();
        View gate = list.getChildAt(0);
        // The motor buttons stay hidden until the row is tapped; the tap expands the row and turns
        // the arrow to point up.
        assertEquals(View.GONE, gate.findViewById(R.id.motor_buttons_ll).getVisibility());
        tapRow(list, 0);
        assertEquals(View.VISIBLE, gate.findViewById(R.id.motor_buttons_ll).getVisibility());
        assertEquals(R.drawable.ic_expand_arrow_top, HomeTest.icon(gate.findViewById(R.id.command_expand)));
        // Each click is waited on before the next, so the newest history event matches each
        // command in turn.
        gate.findViewById(R.id.mot_butt_open).performClick();
        waitForEvent("Gate opened/");
        gate.findViewById(R.id.mot_butt_close).performClick();
        waitForEvent("Gate closed/");
        gate.findViewById(R.id.mot_butt_open_partial).performClick();
        waitForEvent("Gate partly opened/");
        home.back();

        home.tap(R.id.cmd_smoke);
        tapRow(list(), 0);
        assertEquals("Gate partly opened/", newestEvent());  // not before the confirmation
        confirm();
        // The fog generator's command is sent only once the confirmation is accepted.
        waitForEvent("Fog generator started/");
    }

    @Test
    public void aUsersTagCodesRemoteAndEnable() throws Exception {
        home.connect();
        // Page 4 holds the system entries, the utility entry among them.
        home.page(4);
        home.tap(R.id.sys_utility);
        home.tap(R.id.llManageUsers);
        ListView list = list();
        // Three users are laid out, so row 2 is the third.
        assertEquals(3, list.getChildCount());
        tapRow(list, 2);
        assertEquals("Carlo", home.text(R.id.idUsrDetailTitle));
        // Key "3" is this user's entry in the panel's users object. The object is read again after
        // each wait below, to check that the panel's data followed the command.
        JsonObject carlo = panel("state").getAsJsonObject("users").getAsJsonObject("3");

        assertEquals(string(R.string.util_tag_add), home.text(R.id.utilUsrTagTv));
        home.tap(R.id.llUsrTag);  // registered once the panel reads the tag
        PanelLinkTest.waitFor(() -> string(R.string.util_tag_del).equals(home.text(R.id.utilUsrTagTv)));
        // Registering a tag leaves no dialog open once the label has flipped.
        assertFalse(waiting());
        home.tap(R.id.llUsrTag);
        // Removing a tag asks for confirmation, unlike registering it.
        confirm();
        PanelLinkTest.waitFor(() -> string(R.string.util_tag_add).equals(home.text(R.id.utilUsrTagTv)));
        assertEquals("USER_TAG_REGISTERED_NO", carlo.get("tagRegistered").getAsString());

        // The event names carry the user's name where other events carry a zone.
        tapAndConfirm(R.id.llTastDeafult, "Keypad code reset/Carlo");
        tapAndConfirm(R.id.llTastDelete, "Keypad code deleted/Carlo");
        tapAndConfirm(R.id.llRemAccDeafult, "Remote access reset/Carlo");
        tapAndConfirm(R.id.llRemAccDelete, "Remote access deleted/Carlo");

        assertEquals(string(R.string.util_radiocom_abil), home.text(R.id.utilUsrRadiocomSetTv));
        // Enabling the radio command needs no confirmation and flips the label to the disabling
        // text.
        home.tap(R.id.llUsrRadiocomSet);
        PanelLinkTest.waitFor(() -> string(R.string.util_radiocom_disabil).equals(home.text(R.id.utilUsrRadiocomSetTv)));
        assertEquals("USER_RC_ENABLE_YES", carlo.get("radiocomEnabled").getAsString());

        // The closed-zone icon marks the user as enabled; after the tap the open icon shows and
        // the panel stores USER_ENABLE_NO.
        assertEquals(R.drawable.ic_stato_zona_chiuso, HomeTest.icon(home.view(R.id.imgUserAbil)));
        home.tap(R.id.llUserAbil);
        PanelLinkTest.waitFor(() -> HomeTest.icon(home.view(R.id.imgUserAbil)) == R.drawable.ic_stato_zona_aperto);
        assertEquals("USER_ENABLE_NO", carlo.get("enabled").getAsString());
        // User 1 is checked as well, to show that only the chosen user was disabled.
        assertEquals("USER_ENABLE_YES", panel("state").getAsJsonObject("users").getAsJsonObject("1").get("enabled").getAsString());

        home.back();  // the users list, restored after the system ended the app: no panel state yet
        Bundle saved = new Bundle();
        // Saves the state into the bundle as the system would, then tears the activity down
        // completely.
        home.controller.pause().saveInstanceState(saved).stop();
        home.activity.finish();
        home.controller.destroy();
        // setup(saved) recreates the activity from that bundle. Replacing the controller makes
        // tearDown finish the new activity, not the destroyed one.
        home.controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        home.activity = home.controller.get();
        // Restored without a fresh state from the panel, the users list has no rows.
        assertEquals(0, list().getChildCount());
    }

    @Test
    public void theUtilityPage() throws Exception {
        home.connect();
        home.page(4);
        home.tap(R.id.sys_utility);
        assertEquals(View.GONE, home.view(R.id.llOnDemand).getVisibility());  // not offered by the panel

        home.tap(R.id.llUtilSetUser);
        // The login user becomes "installer", which later events name.
        answer("installer");
        PanelLinkTest.waitFor(() -> panelText("login", "user").equals("installer"));

        home.tap(R.id.llUtilSetPw);
        // Two dialogs in turn ask for the password and its repeat; a mismatch only shows a toast
        // and sends nothing.
        answer("secret9");
        answer("secret8");
        assertEquals(string(R.string.util_not_match_pw), ShadowToast.getTextOfLatestToast());
        home.tap(R.id.llUtilSetPw);
        answer("secret9");
        answer("secret9");
        PanelLinkTest.waitFor(() -> panelText("login", "password").equals("secret9"));

        synchronized (home.data) {
            // Changed while the panel runs; the app sees the flag only in the next state the panel
            // sends, here the answer to the maintenance command.
            panel("state").addProperty("onDemandAvailable", true);
        }
        // The open icon means maintenance is off; after the tap the closed icon shows and the
        // panel stores MAINTENANCE_YES.
        assertEquals(R.drawable.ic_stato_zona_aperto, HomeTest.icon(home.view(R.id.utilManutImg)));
        home.tap(R.id.llManut);
        PanelLinkTest.waitFor(() -> HomeTest.icon(home.view(R.id.utilManutImg)) == R.drawable.ic_stato_zona_chiuso);
        assertEquals("MAINTENANCE_YES", panelText("state", "maintenanceState"));
        assertEquals(View.VISIBLE, home.view(R.id.llOnDemand).getVisibility());  // the page follows the state
        home.back();
        home.tap(R.id.sys_utility);  // on demand is offered now
        assertEquals(View.VISIBLE, home.view(R.id.llOnDemand).getVisibility());
        home.tap(R.id.llOnDemand);
        PanelLinkTest.waitFor(() -> HomeTest.icon(home.view(R.id.utilOnDemandImg)) == R.drawable.ic_stato_zona_chiuso);

        home.tap(R.id.llTestSensor);
        PanelLinkTest.waitFor(() -> HomeTest.icon(home.view(R.id.utilTestSensorImg)) == R.drawable.ic_stato_zona_chiuso);
        assertEquals(string(R.string.util_radiocom_disabil), home.text(R.id.utilRadioComTv));
        home.tap(R.id.llRadioCom);
        PanelLinkTest.waitFor(() -> string(R.string.util_radiocom_abil).equals(home.text(R.id.utilRadioComTv)));
        home.tap(R.id.llTag);
        PanelLinkTest.waitFor(() -> string(R.string.util_tag_del).equals(home.text(R.id.utilTagTv)));
        // As with a user's tag, registering the tag leaves no dialog open.
        assertFalse(waiting());

        home.tap(R.id.llTestSiren);
        waitForEvent("Siren test/");
        // These events name "installer", the login user set at the start of this test.
        tapAndConfirm(R.id.llLocUsrTastDeafult, "Keypad code reset/installer");
        tapAndConfirm(R.id.llLocUsrTastDelete, "Keypad code deleted/installer");
    }

    @Test
    public void theManageLinks() throws Exception {
        home.connect();
        home.tap(R.id.homeManageId);
        // The Manage screen is reached from the home's own button.
        assertTrue(home.shown() instanceof ManageFragment);
        // the photos link (Garden camera)
        assertEquals(View.VISIBLE, home.view(R.id.man_video_redirect).getVisibility());
        home.tap(R.id.man_video_redirect);
        assertTrue(home.shown() instanceof PhotoListFragment);
        home.back();

        home.tap(R.id.man_smoke_redirect);
        assertTrue(home.shown() instanceof SmokeGenListFragment);
        home.back();
        home.tap(R.id.man_history_redirect);
        // The history is fetched from the panel, so this waits instead of asserting at once.
        PanelLinkTest.waitFor(() -> home.shown() instanceof HisEventFragment);
        HomeTest.idle();
        // Opened from Manage, the history is the complete one.
        assertEquals(string(R.string.hisEventTitle) + " - " + string(R.string.history_complete), home.text(R.id.hisEventTitle));
        home.back();

        home.tap(R.id.man_sec_company_id);
        assertTrue(home.shown() instanceof HomeFragment);
        // The security company link returns to the home on page 5, where the edit item shows.
        assertEquals(5, ((HomeFragment) home.shown()).getViewPager().getCurrentItem());
        assertTrue(HomeSmsTest.itemShown(home.activity, R.id.action_edit_vigil));
    }

    @Test
    public void theSecurityCompanysNameAndPhoneAreEdited() throws Exception {
        home.connect();
        // The edit item shows only on page 5, so it is hidden on the home's first page.
        assertFalse(HomeSmsTest.itemShown(home.activity, R.id.action_edit_vigil));
        home.page(5);
        assertEquals("-", home.text(R.id.rem_center_subname));
        HomeSmsTest.menu(home.activity, R.id.action_edit_vigil);
        EditVigilFragment edit = (EditVigilFragment) home.shown();
        ((android.preference.EditTextPreference) edit.findPreference("vigil_name")).setText("Vigilanza Sud");
        ((android.preference.EditTextPreference) edit.findPreference("vigil_phone")).setText("+390298765");
        // Setting the preference's text also updates its summary.
        assertEquals("Vigilanza Sud", edit.findPreference("vigil_name").getSummary());
        home.back();
        // Back on the home, page 5 shows the edited name and phone.
        assertEquals("Vigilanza Sud", home.text(R.id.rem_center_subname));
        assertEquals("+390298765", home.text(R.id.rem_center_phone_sub));
        assertTrue(HomeSmsTest.itemShown(home.activity, R.id.action_edit_vigil));

        home.back();  // to the list; the panel's home opens again on its first page
        // Choosing panel 0 again opens its home on the first page, where the edit item is hidden
        // once more.
        PanelLinkTest.tap(home.activity, 0);
        PanelLinkTest.waitFor(() -> home.shown() instanceof HomeFragment);
        assertFalse(HomeSmsTest.itemShown(home.activity, R.id.action_edit_vigil));
    }
}
