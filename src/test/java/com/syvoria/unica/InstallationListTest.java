/*
 * Robolectric tests of the installation list in MainActivity: how it looks with no panels and with
 * saved ones, adding a panel through DeviceEditFragment, editing and deleting from a row's
 * long-press buttons, and leaving an edit with back. savePanel seeds the storage an earlier run
 * would leave: one "device_data_<slot>" preferences file per panel, plus each panel's user and
 * password appended to the string arrays kept in "app_state". Every test reaches the activity
 * through start(), which drains the main looper so work the activity posts has run before the
 * first assertion. The results are read from the ListView, the static AppState fields and the
 * preferences files.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.syvoria.mymes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallationListTest {

    /**
     * setup() takes the activity through create, start and resume to visible. Calling start()
     * again builds a fresh activity, which rereads whatever savePanel wrote in the meantime.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The list uses the platform ids: android.R.id.list for the ListView and android.R.id.empty
     * for the view shown while it has no rows.
     */
    static ListView list(MainActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * The id must name a TextView inside the row; otherwise the cast throws.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A panel saved by an earlier run: its file and its user and password in the saved state. */
    static void savePanel(int slot, String name, String ip, String code, String user, String password) {
        // commit() writes synchronously, so an activity built right after this call sees the
        // panel.
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("device_data_" + slot, Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.keyDeviceName), name)
                .putString(context.getString(R.string.keyModel), "Unica")
                .putString(context.getString(R.string.keyCommunication), "Web")
                .putString(context.getString(R.string.keyIP), ip)
                .putString(context.getString(R.string.keyCode), code).commit();
        // pending_names holds the users and pending_ids the passwords, as bracketed arrays of
        // quoted strings, one entry per slot in slot order.
        SharedPreferences state = context.getSharedPreferences("app_state", Context.MODE_PRIVATE);
        String names = state.getString("pending_names", "[]"), ids = state.getString("pending_ids", "[]");
        // The entry is spliced in by replacing the closing bracket. For example, slot 0 with user
        // "u0" turns "[]" into ["u0"], and slot 1 with "u1" then gives ["u0","u1"]. Slot 0 adds no
        // comma, so slots must be saved from 0 upward, starting on an empty app_state.
        String sep = slot == 0 ? "" : ",";
        state.edit().putString("pending_names", names.replace("]", sep + "\"" + user + "\"]"))
                .putString("pending_ids", ids.replace("]", sep + "\"" + password + "\"]")).commit();
    }

    private static DeviceEditFragment editor(MainActivity activity) {
        // The cast assumes the editor is the fragment currently in fragment_container.
        return (DeviceEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void save(MainActivity activity) {
        // Save goes through the options menu. The looper is then idled so the save's posted work
        // and any toast happen before the test looks.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheListAndTheNoDevicesMessage() {
        MainActivity activity = start();
        assertEquals(0, list(activity).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        assertEquals("", ((TextView) activity.findViewById(R.id.idNoDevices)).getText().toString());

        // Only the second start() reads this panel, because the first activity had already filled
        // its list.
        savePanel(0, "Home", "10.0.0.9", "1", "u", "p");
        activity = start();
        assertEquals(1, list(activity).getCount());
        assertEquals(activity.getString(R.string.selectDevice), ((TextView) activity.findViewById(R.id.idNoDevices)).getText().toString());
    }

    @Test
    public void addAPanel() {
        MainActivity activity = start();
        // Tapping the empty view is how a first panel is added; it opens the new-device editor.
        activity.findViewById(android.R.id.empty).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DeviceEditFragment edit = editor(activity);
        assertEquals(Screen.NEW_EDIT_DEVICE, AppState.currentScreen);
        // A new Unica panel on the Web shows code, IP, user and password; SMS shows the phone instead.
        assertNotNull(edit.findPreference(activity.getString(R.string.keyIP)));
        ((ListPreference) edit.findPreference(activity.getString(R.string.keyCommunication))).setValue("SMS");
        // Switching to SMS removes the IP preference and adds the phone number preference.
        assertNull(edit.findPreference(activity.getString(R.string.keyIP)));
        assertNotNull(edit.findPreference(activity.getString(R.string.keyPhoneNumber)));
        ((ListPreference) edit.findPreference(activity.getString(R.string.keyCommunication))).setValue("Cloud");
        activity.recreate();  // as a rotation does: the screen is built again with Cloud chosen
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() replaces the activity, so the old reference is stale; the new one is taken
        // from AppState.connection.host and the editor is looked up again.
        activity = AppState.connection.host;
        edit = editor(activity);
        assertNotNull(edit.findPreference(activity.getString(R.string.keyCode)));
        ((ListPreference) edit.findPreference(activity.getString(R.string.keyCommunication))).setValue("Web");

        // The first save fails on the missing name, and its summary is the toast. After the name
        // is set, the next save fails on the missing code, so the name is checked before the code.
        save(activity);
        assertEquals(activity.getString(R.string.sumDeviceName), ShadowToast.getTextOfLatestToast());
        ((EditTextPreference) edit.findPreference(activity.getString(R.string.keyDeviceName))).setText("Villa");
        save(activity);
        assertEquals(activity.getString(R.string.sumCode), ShadowToast.getTextOfLatestToast());
        // IP gets an address and code, user and password all get "42", which is enough for the
        // save to succeed.
        for (int key : new int[] {R.string.keyCode, R.string.keyIP, R.string.keyUser, R.string.keyPassword})
            ((EditTextPreference) edit.findPreference(activity.getString(key))).setText(key == R.string.keyIP ? "10.0.0.2" : "42");
        save(activity);

        // A successful save returns to the list screen with the new row.
        assertEquals(Screen.EMPTY, AppState.currentScreen);
        ListView list = list(activity);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Villa", text(row, R.id.firstLine));
        assertTrue(text(row, R.id.secondLine).startsWith("Unica, Web, "));
        assertTrue(text(row, R.id.secondLine).contains("Ip: 10.0.0.2"));
        assertEquals(R.drawable.ic_unica, shadowOf(((android.widget.ImageView) row.findViewById(R.id.imageLabel)).getDrawable()).getCreatedFromResId());
        // The user typed into the editor becomes the first entry of AppState.deviceUsers.
        assertEquals("42", AppState.deviceUsers.get(0));
    }

    /**
     * populateItems lays out the rows so getChildAt works, and the long-click listener is called
     * directly to bring up the row's edit and delete buttons. The position is used both as the
     * child index and as the adapter position, which holds only while the list is not scrolled.
     */
    private static View openRow(MainActivity activity, int position) {
        ListView list = list(activity);
        shadowOf(list).populateItems();
        View row = list.getChildAt(position);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
        return row;
    }

    @Test
    public void editAndDeleteFromTheSwipeRow() {
        savePanel(0, "Home", "10.0.0.1", "1", "u0", "p0");
        savePanel(1, "Shop", "10.0.0.2", "2", "u1", "p1");
        MainActivity activity = start();

        View row = openRow(activity, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.bEdit).getVisibility());
        row.findViewById(R.id.bEdit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditTextPreference) editor(activity).findPreference(activity.getString(R.string.keyDeviceName))).setText("Store");
        save(activity);
        // The edit replaces row 1 in place, keeping its position.
        assertEquals("Store", text(list(activity).getAdapter().getView(1, null, list(activity)), R.id.firstLine));

        openRow(activity, 0).findViewById(R.id.bDelete).performClick();
        // The delete only happens once the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity).getCount());
        // After deleting slot 0, the remaining panel moves down into device_data_0, device_data_1
        // is emptied, and its user shifts to index 0 of deviceUsers.
        SharedPreferences first = activity.getSharedPreferences("device_data_0", Context.MODE_PRIVATE);
        assertEquals("Store", first.getString(activity.getString(R.string.keyDeviceName), ""));
        assertTrue(activity.getSharedPreferences("device_data_1", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("u1", AppState.deviceUsers.get(0));
    }

    @Test
    public void backFromAnEditPutsTheOldValuesBack() {
        savePanel(0, "Home", "10.0.0.1", "1", "u0", "p0");
        MainActivity activity = start();
        openRow(activity, 0).findViewById(R.id.bEdit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditTextPreference) editor(activity).findPreference(activity.getString(R.string.keyDeviceName))).setText("Changed");
        // Back discards the edited name, so the row still shows "Home".
        activity.onBackPressed();
        assertEquals("Home", text(list(activity).getAdapter().getView(0, null, list(activity)), R.id.firstLine));
        // savePanel put the password only in app_state; after the edit is opened and left with
        // back, it is in the panel's own file too.
        assertEquals("p0", activity.getSharedPreferences("device_data_0", Context.MODE_PRIVATE).getString(activity.getString(R.string.keyPassword), ""));
    }
}
