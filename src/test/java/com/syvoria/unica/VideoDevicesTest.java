/*
 * Exercises each video device's settings screens against the local servers. These cover name,
 * flip, LED, record plan, motion sensitivity, restart, SD card, firmware upgrade, a recorder's
 * channel names, and time zone with daylight saving, as well as screens left before their answers
 * arrive and a cloud that has stopped. It borrows the server start and stop of a VideoAccountTest
 * instance, after editing the cloud data so the recorder has a name and one channel id changes.
 * Screens are reached through the Edit buttons of the installation list. Helpers tap rows and
 * dialogs and then idle the main looper, while waitFor polls for answers that come from the cloud
 * later. Many checks reopen a screen after leaving it, to show that values were sent to the device
 * and read back rather than kept by the screen.
 */
package com.syvoria.unica;

import static com.syvoria.unica.PanelLinkTest.waitFor;
import static com.syvoria.unica.VideoAccountTest.answer;
import static com.syvoria.unica.VideoAccountTest.dialog;
import static com.syvoria.unica.VideoAccountTest.press;
import static com.syvoria.unica.VideoAccountTest.shown;
import static com.syvoria.unica.VideoAccountTest.startWithSession;
import static com.syvoria.unica.VideoAccountTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.android.material.slider.Slider;
import com.google.gson.JsonObject;
import com.syvoria.mymes.R;
import com.syvoria.stubs.videocloud.VideoCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The video devices: zones linked to cameras and channels, and each camera's settings. */
@RunWith(RobolectricTestRunner.class)
public class VideoDevicesTest {
    private final VideoAccountTest standIns = new VideoAccountTest();

    @Before
    public void startStandIns() throws Exception {
        // The default data, edited below before any server starts.
        JsonObject data = VideoCloudServer.loadData(null);
        // the recorder sorts first: its channels, hidden at first, stand before the cameras
        JsonObject recorder = data.getAsJsonObject("accounts").getAsJsonArray("owner@example.com").get(2).getAsJsonObject();
        recorder.addProperty("name", "Attic recorder");
        // its second camera is on its third channel
        recorder.getAsJsonArray("channels").get(1).getAsJsonObject().addProperty("channelId", "2");
        // The servers start with the edited data through the shared helper, which also sets the
        // app's server properties.
        standIns.startStandIns(data);
    }

    @After
    public void stopStandIns() throws Exception {
        // Stops both servers and clears the properties set at start.
        standIns.stopStandIns();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(ListFragment list, int position) {
        ListView view = list.getListView();
        // Clicks a row built fresh by the adapter, then lets posted work such as a dialog or a
        // screen change run.
        view.performItemClick(list.getListAdapter().getView(position, null, view), position, 0);
        idle();
    }

    /** The installation list's video row of that name: its Edit opens the camera's settings. */
    private static NewEditVideoFragment edit(MainActivity activity, String name) {
        ListView list = InstallationListTest.list(activity);
        // Finds the row by its first-line name, so the test does not depend on the list's order.
        int row = texts(list.getAdapter(), list, R.id.firstLine).indexOf(name);
        list.getAdapter().getView(row, null, list).findViewById(R.id.bEdit).performClick();
        idle();
        // The settings screen replaces the list in the main container.
        return (NewEditVideoFragment) shown(activity);
    }

    private static void back(MainActivity activity) {
        activity.onBackPressed();
        idle();
    }

    /** Ticks the zones of those names in the zone dialog of the row tapped, then presses button. */
    static void linkZones(ListFragment videos, int row, int button, String... names) {
        // Tapping a video row opens the zone dialog. Each zone whose title is among the names has
        // its checkbox clicked once, which toggles it, so a zone already ticked would be unticked.
        tap(videos, row);
        AlertDialog zones = dialog();
        ListAdapter adapter = zones.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View zone = adapter.getView(i, null, zones.getListView());
            if (Arrays.asList(names).contains(text(zone, R.id.zoneTitle)))
                zone.findViewById(R.id.chkbox).performClick();
        }
        // The button decides whether the ticked zones are kept.
        press(zones, button);
    }

    static List<String> zoneLines(ListFragment videos) {
        // The third line of each video row lists its linked zones.
        return texts(videos.getListAdapter(), videos.getListView(), R.id.thirdLine);
    }

    static List<String> names(ListFragment videos) {
        return texts(videos.getListAdapter(), videos.getListView(), R.id.firstLine);
    }

    /** Taps the slider where the step of that value lies. */
    private static void slide(Slider slider, float value) {
        // Turns a value into an x position: the track's start plus the track width times the
        // value's share of the range. For a range of 0 to 4, value 3 lands three quarters of the
        // way along the track.
        float x = slider.getTrackSidePadding() + slider.getTrackWidth() * (value - slider.getValueFrom()) / (slider.getValueTo() - slider.getValueFrom());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap, halfway down the view's height.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, slider.getHeight() / 2f, 0));
        idle();
    }

    private static void pressSwitch(View view, int id) {
        // The view is marked pressed first, so isPressed is true during the click, as it is for a
        // real touch.
        view.findViewById(id).setPressed(true);
        view.findViewById(id).performClick();
    }

    @Test
    public void cameraSettingsAreSentAndReadBack() throws Exception {
        MainActivity activity = startWithSession("ACC-OWNER", "owner@example.com", 3);
        // Opening Door's settings sends one request for each setting.
        View settings = edit(activity, "Door").getView();
        assertEquals(Screen.NEW_EDIT_VIDEO_DEVICE, AppState.currentScreen);
        Slider slider = settings.findViewById(R.id.sliderMotion);
        // each setting has its own answer: the record plan's too ("-" until it comes)
        waitFor(() -> ((CheckBox) settings.findViewById(R.id.checkboxLedStatus)).isChecked() && slider.getValue() == 2
                && !text(settings, R.id.tv_sub_record).equals("-"));
        assertEquals(activity.getString(R.string.continuos_record), text(settings, R.id.tv_sub_record));
        // The sensitivity cell is hidden while the plan is continuous recording.
        assertEquals(View.GONE, settings.findViewById(R.id.cellMotionSens).getVisibility());

        // The name dialog confirms "Front door", which is sent to the camera.
        settings.findViewById(R.id.rlModifyName).performClick();
        answer(dialog(), "Front door");
        pressSwitch(settings, R.id.checkbox_reverse);
        pressSwitch(settings, R.id.checkboxLedStatus);
        settings.findViewById(R.id.cellRecordFrame).performClick();
        // The record plan dialog's second item selects motion recording, which shows the
        // sensitivity cell.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.cellMotionSens).getVisibility());
        slide(slider, 3);
        assertEquals(3f, slider.getValue(), 0);

        settings.findViewById(R.id.cellMaintenance).performClick();
        // The restart is confirmed in its dialog and ends with the titRestartDeviceOK toast.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.getString(R.string.titRestartDeviceOK).equals(ShadowToast.getTextOfLatestToast()));
        // the card's status and its storage are two answers
        waitFor(() -> text(settings, R.id.subSD).endsWith(activity.getString(R.string.formatSDCard))
                && text(settings, R.id.usedBytes).startsWith(activity.getString(R.string.titUsedStorage) + " 1.2 GB"));
        assertTrue(text(settings, R.id.usedBytes).startsWith(activity.getString(R.string.titUsedStorage) + " 1.2 GB"));
        // The used-storage line has been laid out with a height, not only filled with text.
        assertTrue(settings.findViewById(R.id.usedBytes).getHeight() > 0);
        settings.findViewById(R.id.cellSD).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Formatting is confirmed, and the cloud's reply text appears as the toast.
        waitFor(() -> "formatting".equals(ShadowToast.getTextOfLatestToast()));

        // leaving reloads the list with the new name; the settings open again with the camera's values
        back(activity);
        ListView list = InstallationListTest.list(activity);
        // Going back reloads the list, and the new name appears once the cloud answers.
        waitFor(() -> texts(list.getAdapter(), list, R.id.firstLine).contains("Front door"));
        View again = edit(activity, "Front door").getView();
        Slider sensitivity = again.findViewById(R.id.sliderMotion);
        // Values read back on reopening: flip on, sensitivity 3, storage at 0 B after the format,
        // and a record plan loaded.
        waitFor(() -> ((CheckBox) again.findViewById(R.id.checkbox_reverse)).isChecked() && sensitivity.getValue() == 3
                && text(again, R.id.usedBytes).startsWith(activity.getString(R.string.titUsedStorage) + " 0 B")
                && !text(again, R.id.tv_sub_record).equals("-"));
        // The LED started on and its switch was toggled once, so it reads back off.
        assertFalse(((CheckBox) again.findViewById(R.id.checkboxLedStatus)).isChecked());
        assertEquals(activity.getString(R.string.motion_record), text(again, R.id.tv_sub_record));
        assertEquals(View.VISIBLE, again.findViewById(R.id.cellMotionSens).getVisibility());
        assertEquals("Front door", text(again, R.id.subDeviceName));
    }

    @Test
    public void settingsLeftBeforeTheirAnswersCome() throws Exception {
        MainActivity activity = startWithSession("ACC-OWNER", "owner@example.com", 3);
        ListView list = InstallationListTest.list(activity);
        list.getAdapter().getView(texts(list.getAdapter(), list, R.id.firstLine).indexOf("Door"), null, list).findViewById(R.id.bEdit).performClick();
        // the screen opens and asks the cloud, and is left before any answer is handled
        activity.getSupportFragmentManager().executePendingTransactions();
        back(activity);
        // its answers come to a screen that is gone, before those of the screen opened next
        View settings = edit(activity, "Garden").getView();
        // Garden's own version must show, so Door's late answers must not overwrite this screen.
        waitFor(() -> text(settings, R.id.tv_device_version).equals("2.800.0.5") && !text(settings, R.id.tv_sub_record).equals("-"));

        // the time is saved and its screen left at once: the answer comes to a screen that is gone
        settings.findViewById(R.id.cellTimeSettings).performClick();
        idle();
        View time = shown(activity).getView();
        // The save needs the camera's time zone (see settingsWithTheCloudOutOfReach), so the test
        // waits until it has loaded.
        waitFor(() -> text(time, R.id.tv_sub_timezone).equals(activity.getString(R.string.tz14)));
        // tv_upgrade is the save button on this screen.
        time.findViewById(R.id.tv_upgrade).performClick();
        back(activity);
        ((NewEditVideoFragment) shown(activity)).getView().findViewById(R.id.cellTimeSettings).performClick();
        idle();
        View again = shown(activity).getView();
        // Reopened, the screen shows tz14 again, loaded from the camera.
        waitFor(() -> text(again, R.id.tv_sub_timezone).equals(activity.getString(R.string.tz14)));
    }

    @Test
    public void settingsWithTheCloudOutOfReach() throws Exception {
        MainActivity activity = startWithSession("ACC-OWNER", "owner@example.com", 3);
        // With the cloud stopped, every request of the screen opened next fails.
        standIns.cloud.stop();
        View settings = edit(activity, "Door").getView();
        // a sensitivity goes with the threshold the camera gave, which never came: the slider stays
        Slider slider = settings.findViewById(R.id.sliderMotion);
        slide(slider, 1);
        assertEquals(3f, slider.getValue(), 0);

        // the camera's time zone is not known either: nothing is saved until one is picked
        settings.findViewById(R.id.cellTimeSettings).performClick();
        idle();
        View time = shown(activity).getView();
        // Waits until the loading dialog has closed, once the request has failed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        time.findViewById(R.id.tv_upgrade).performClick();
        // Save opens no dialog, because no zone is known and nothing is sent.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void firmwareUpgradeShowsTheNewVersionAndStarts() throws Exception {
        MainActivity activity = startWithSession("ACC-OWNER", "owner@example.com", 3);
        View settings = edit(activity, "Garden").getView();
        // Once the cloud reports a newer firmware, the second version line shows the new-version
        // hint.
        waitFor(() -> text(settings, R.id.tv_device_version2).equals(activity.getString(R.string.lc_demo_device_version_new_tip2)));
        assertEquals("2.800.0.5", text(settings, R.id.tv_device_version));
        settings.findViewById(R.id.cellUpgrade).performClick();
        idle();

        View upgrade = shown(activity).getView();
        assertEquals(Screen.UPGRADE_VIDEO_DEVICE, AppState.currentScreen);
        // The upgrade screen shows the offered version and its notes.
        assertEquals("2.840.0.9", text(upgrade, R.id.tv_device_version));
        assertEquals("Sharper night images; motion alarms arrive sooner.", text(upgrade, R.id.tv_device_version2));
        upgrade.findViewById(R.id.tv_upgrade).performClick();
        assertEquals(activity.getString(R.string.lc_demo_device_update_msg), shadowOf(dialog()).getMessage());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.getString(R.string.lc_demo_device_update_success).equals(ShadowToast.getTextOfLatestToast()));

        // the camera has that firmware now: a second upgrade does not start
        upgrade.findViewById(R.id.tv_upgrade).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.getString(R.string.lc_demo_device_update_fail).equals(ShadowToast.getTextOfLatestToast()));
        // Two back presses leave the upgrade screen and then the settings, which returns to the
        // list.
        back(activity);
        back(activity);
        View again = edit(activity, "Garden").getView();
        waitFor(() -> text(again, R.id.tv_device_version).equals("2.840.0.9"));
        // Reopened, the version is the installed one, and the hint changes to the other string.
        assertEquals(activity.getString(R.string.lc_demo_device_version_new_tip), text(again, R.id.tv_device_version2));
    }

    @Test
    public void renameAChannelOfTheRecorder() throws Exception {
        MainActivity activity = startWithSession("ACC-OWNER", "owner@example.com", 3);
        View settings = edit(activity, "Attic recorder").getView();
        // A recorder has no LED setting, so that cell is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.cellLedStatus).getVisibility());
        settings.findViewById(R.id.channelListRL).performClick();
        idle();

        ListView channels = ((ListFragment) shown(activity)).getListView();
        assertEquals(Screen.CHANNEL_LIST_NAME_VIDEO, AppState.currentScreen);
        // The second row laid out in the channel list.
        View second = channels.getChildAt(1);
        assertEquals(activity.getString(R.string.channelName) + " 2", text(second, R.id.titleChannelName));
        // each name field takes its row's position as its id
        EditText name = (EditText) VideoAccountTest.find(second, EditText.class);
        assertEquals("Drive", name.getText().toString());
        // The name field must take focus so that leaving it later counts as an edit.
        assertTrue(name.requestFocus());
        // a character a name can't hold is dropped as it is typed
        name.setText("Drive#way");
        assertEquals("Driveway", name.getText().toString());
        // Moving focus to the first row's field ends the edit of the second and sends the rename.
        VideoAccountTest.find(channels.getChildAt(0), EditText.class).requestFocus();
        // the row built again shows the new name
        assertEquals("Driveway", ((EditText) VideoAccountTest.find(channels.getAdapter().getView(1, null, channels), EditText.class)).getText().toString());
        // the rename's answer, which comes later, has the list reloaded on leaving
        Field answered = ChannelNameFragment.class.getDeclaredField("dirty");
        answered.setAccessible(true);
        Fragment names = shown(activity);
        waitFor(() -> answered.getBoolean(names));
        back(activity);
        // After leaving, the store holds the new name for the second channel, and the first keeps
        // its own.
        waitFor(() -> AppState.cloudStore.getChannelsByDevice("8N2C3D4E5F").get(1).channelName.equals("Driveway"));
        assertEquals("Yard", AppState.cloudStore.getChannelsByDevice("8N2C3D4E5F").get(0).channelName);
    }

    private static void pick(View time, int cell, int week, int day, int month) {
        // Opens the begin or end cell of daylight saving and sets its week, day and month pickers.
        // Each picker's change listener is called by hand, because setValue does not fire it. Done
        // then applies the choice.
        time.findViewById(cell).performClick();
        int[] pickers = {R.id.numberPickerWeek, R.id.numberPickerDay, R.id.numberPickerMonth};
        int[] values = {week, day, month};
        for (int i = 0; i < 3; i++) {
            NumberPicker picker = time.findViewById(pickers[i]);
            int old = picker.getValue();
            picker.setValue(values[i]);
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, values[i]);
        }
        time.findViewById(R.id.cellDSTDone).performClick();
    }

    @Test
    public void timeZoneAndDaylightSavingAreSavedAndReadBack() throws Exception {
        MainActivity activity = startWithSession("ACC-OWNER", "owner@example.com", 3);
        edit(activity, "Door").getView().findViewById(R.id.cellTimeSettings).performClick();
        idle();
        Fragment timeSettings = shown(activity);
        View time = timeSettings.getView();
        waitFor(() -> text(time, R.id.tv_sub_timezone).equals(activity.getString(R.string.tz14)));
        assertEquals("Second Sunday March", text(time, R.id.tv_timezone_begin_value));
        assertEquals("First Sunday November", text(time, R.id.tv_timezone_end_value));

        time.findViewById(R.id.cellTimeZone).performClick();
        idle();
        ListFragment zones = (ListFragment) shown(activity);
        assertEquals(Screen.TIME_ZONE_LIST, AppState.currentScreen);
        // The list checks the camera's current zone, at position 14.
        assertEquals(14, zones.getListView().getCheckedItemPosition());
        tap(zones, 37);
        // Tapping zone 37 returns to the same time settings fragment, now showing the new zone.
        assertEquals(timeSettings, shown(activity));
        View back = timeSettings.getView();
        assertEquals(activity.getString(R.string.tz37), text(back, R.id.tv_sub_timezone));
        assertTrue(((CheckBox) back.findViewById(R.id.checkbox_dst)).isChecked());

        // Week 5 reads as Last, day 0 as Sunday, and months count from 1. So (5, 0, 3) is the last
        // Sunday of March, and (5, 0, 10) the last Sunday of October.
        pick(back, R.id.cellDSTBegin, 5, 0, 3);
        pick(back, R.id.cellDSTEnd, 5, 0, 10);
        assertEquals("Last Sunday October", text(back, R.id.tv_timezone_end_value));
        // Saves both the zone and the daylight-saving rules to the camera.
        back.findViewById(R.id.tv_upgrade).performClick();
        waitFor(() -> activity.getString(R.string.timezone_successfully).equals(ShadowToast.getTextOfLatestToast()));

        back(activity);
        ((NewEditVideoFragment) shown(activity)).getView().findViewById(R.id.cellTimeSettings).performClick();
        idle();
        View again = shown(activity).getView();
        // Reopened, the screen reads the zone and both rules back from the camera.
        waitFor(() -> text(again, R.id.tv_sub_timezone).equals(activity.getString(R.string.tz37)));
        assertEquals("Last Sunday March", text(again, R.id.tv_timezone_begin_value));
        assertEquals("Last Sunday October", text(again, R.id.tv_timezone_end_value));
    }
}
