/*
 * Tests of the live view and of recordings playback, both opened from video rows of the
 * installation list. They run against a VideoCloudServer that VideoAccountTest starts and stops
 * around each test, and against player SDK classes whose play windows show a text naming the
 * stream they play. Before each test, the recorder's channel list is widened to six channels so
 * the four-cell grid has two pages. The helpers drive the main looper on virtual time, tap and
 * drag views with synthetic touch events, and read cell contents, button images and toasts. The
 * tests cover grid paging, pause, quality, full screen, the PTZ pad, snapshots and recording,
 * talk, and playback navigation.
 */
package com.syvoria.unica;

import static com.syvoria.unica.PanelLinkTest.waitFor;
import static com.syvoria.unica.VideoAccountTest.dialog;
import static com.syvoria.unica.VideoAccountTest.find;
import static com.syvoria.unica.VideoAccountTest.rows;
import static com.syvoria.unica.VideoAccountTest.shown;
import static com.syvoria.unica.VideoAccountTest.startWithSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lechange.opensdk.media.LCOpenSDK_Talk;
import com.syvoria.mymes.R;
import com.syvoria.stubs.videocloud.VideoCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The live view and the playback of recordings, opened from the installation list's video rows,
 * against the video cloud stand-in and the player SDK stand-in (whose windows name what they play).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveVideoTest {
    /**
     * The recorder's device id as it appears in play-window names, e.g. RECORDER + "/0 SD" for
     * channel 0 in SD.
     */
    private static final String RECORDER = "8N2C3D4E5F";
    /**
     * The instance is used for its start and stop methods and for its cloud field, whose ptzMoves
     * lists what the server received.
     */
    private final VideoAccountTest standIns = new VideoAccountTest();
    /**
     * Set only by startOwner; the playback test uses it to pause and stop the app and then bring
     * it back.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void startStandIns() throws Exception {
        JsonObject data = VideoCloudServer.loadData(null);
        // the recorder gets four channels more: six fill one page of four cells and part of a second
        JsonArray channels = data.getAsJsonObject("accounts").getAsJsonArray("owner@example.com").get(2).getAsJsonObject().getAsJsonArray("channels");
        // Each new id is channels.size() at the time of the add, so the numbering continues the
        // existing channels 0 and 1 with "2" to "5". The empty ability means these channels cannot
        // turn, and six channels leave two cells of the second page empty.
        for (String name : new String[] {"Gate", "Garage", "Porch", "Roof"})
            channels.add(JsonParser.parseString("{\"channelId\": \"" + channels.size() + "\", \"channelName\": \"" + name + "\", \"ability\": \"\"}"));
        standIns.startStandIns(data);
    }

    @After
    public void stopStandIns() {
        standIns.stopStandIns();
    }

    /** The app with the owner's session, under the controller that pauses it. */
    private MainActivity startOwner() throws Exception {
        // The lambda builds the activity itself so the controller is kept for later pause, stop,
        // start and resume calls.
        return startWithSession("ACC-OWNER", "owner@example.com", 3, () -> {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            return controller.get();
        });
    }

    /** The screen turned to that orientation: the activity handles the change itself. */
    private static void turn(MainActivity activity, int orientation) {
        // The copied configuration is applied to the resources first, so code reading
        // getConfiguration() during onConfigurationChanged already sees the new orientation. The
        // short idle lets the resulting layout run.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = orientation;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        activity.onConfigurationChanged(config);
        idleFor(Duration.ofMillis(100));
    }

    private static void idleFor(Duration time) {
        // Virtual time only: delayed tasks due within that span run immediately, so the ten
        // minutes of playback in the tests take no real time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Taps the installation list's video row of that name: its live view opens and plays. */
    private static View openLive(MainActivity activity, String name) {
        // indexOf gives -1 when no row has that name.
        PanelLinkTest.tap(activity, rows(activity).indexOf(name));
        idleFor(Duration.ofMillis(100));
        assertEquals(Screen.VIDEO_LIVE, AppState.currentScreen);
        return shown(activity).getView();
    }

    private static ViewGroup cell(View live, int index) {
        // Each cell's children, as the tests use them: 0 is the play window, 1 is the selection
        // frame (visible only on the selected cell), and 2 is the loading spinner.
        return (ViewGroup) ((ViewGroup) live.findViewById(R.id.GridLayout)).getChildAt(index);
    }

    /** What the play window of a cell plays: the stand-in names it ("device/channel SD"), or "". */
    private static String playing(View live, int index) {
        return ((TextView) cell(live, index).getChildAt(0)).getText().toString();
    }

    private static void press(View screen, int id) {
        screen.findViewById(id).performClick();
        idleFor(Duration.ofMillis(100));
    }

    /**
     * The first point is sent as DOWN, the last as UP and the rest as MOVE, 20 ms apart in event
     * time, so a two-point array is a tap. The 500 ms idle lets gesture handling and any delayed
     * follow-up finish.
     */
    private static void touch(View view, float[][] points) {
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, action, points[i][0], points[i][1], 0));
        }
        idleFor(Duration.ofMillis(500));
    }

    private static int imageOf(View screen, int id) {
        // This is the resource id the button's current drawable was created from, which shows
        // which state image is set.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The player SDK stand-in's talk is open. */
    private static boolean talking() throws Exception {
        // The private static field is read by reflection; a non-null value is taken as an open
        // talk.
        Field handler = LCOpenSDK_Talk.class.getDeclaredField("handler");
        handler.setAccessible(true);
        return handler.get(null) != null;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theRecorderPlaysFourCellsPagesPausesOneAndChangesItsQuality() throws Exception {
        MainActivity activity = startWithSession("ACC-OWNER", "owner@example.com", 3);
        View live = openLive(activity, "Recorder");
        // The first page plays channels 0 to 3 in SD, and the first cell starts selected.
        for (int i = 0; i < 4; i++) {
            assertEquals(RECORDER + "/" + i + " SD", playing(live, i));
            // the spinner went when the player told that the stream began
            assertEquals(View.INVISIBLE, cell(live, i).getChildAt(2).getVisibility());
        }
        assertEquals(View.VISIBLE, cell(live, 0).getChildAt(1).getVisibility());

        // a swipe to the left shows the next page: the two channels left
        touch(cell(live, 0).getChildAt(0), new float[][] {{200, 100}, {150, 100}, {100, 100}, {40, 100}});
        assertEquals(Arrays.asList(RECORDER + "/4 SD", RECORDER + "/5 SD", "", ""),
                Arrays.asList(playing(live, 0), playing(live, 1), playing(live, 2), playing(live, 3)));
        // The page indicator's text includes its spaces: page 2 of 2.
        assertEquals("  2/2  ", ((TextView) live.findViewById(R.id.live_quad_num)).getText().toString());

        // a tap selects the second cell; pause stops it alone, the quality button plays it in HD, then SD
        touch(cell(live, 1).getChildAt(0), new float[][] {{50, 50}, {50, 50}});
        assertEquals(View.VISIBLE, cell(live, 1).getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, cell(live, 0).getChildAt(1).getVisibility());
        // Pause applies only to the selected cell, and its button switches to the play image.
        press(live, R.id.live_pauseplay_portrait);
        assertEquals("", playing(live, 1));
        assertEquals(RECORDER + "/4 SD", playing(live, 0));
        assertEquals(R.drawable.ic_live_play_n, imageOf(live, R.id.live_pauseplay_portrait));
        // Each press toggles the selected channel's quality, reopening it with the new stream; two
        // presses land back on SD.
        press(live, R.id.live_mode_portrait);
        assertEquals(RECORDER + "/5 HD", playing(live, 1));
        press(live, R.id.live_mode_portrait);
        assertEquals(RECORDER + "/5 SD", playing(live, 1));
        assertEquals(R.drawable.ic_live_sd_n, imageOf(live, R.id.live_mode_portrait));

        // full screen: landscape without the action bar, until the way back
        press(live, R.id.live_scale_portrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(land);
        idleFor(Duration.ofMillis(100));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_menu_land).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.live_menu_portrait).getVisibility());
        press(live, R.id.live_scale_land);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.getSupportActionBar().isShowing());

        // PTZ on the second page shows its selected channel alone, though that one cannot turn
        press(live, R.id.live_main_ptz);
        assertEquals(activity.getString(R.string.video_no_ptz), toast());
        assertEquals(1, ((ViewGroup) live.findViewById(R.id.GridLayout)).getChildCount());
        assertEquals(RECORDER + "/5 SD", playing(live, 0));
    }

    @Test
    public void draggingThePtzPadUpMovesTheChannelUpAndReleasingStopsIt() throws Exception {
        MainActivity activity = startWithSession("ACC-OWNER", "owner@example.com", 3);
        View live = openLive(activity, "Recorder");
        // Here the selected channel is channel 0, which can turn, so the pad layout appears.
        press(live, R.id.live_main_ptz);
        // the selected channel (Yard, which can turn) shows alone, with the pad
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_main_layout_ptz).getVisibility());
        assertEquals(1, ((ViewGroup) live.findViewById(R.id.GridLayout)).getChildCount());
        View pad = live.findViewById(R.id.live_main_ptz_pad);
        // A nonzero width shows the pad has been laid out, so its centre can be computed from its
        // size.
        assertTrue(pad.getWidth() > 0);
        float x = pad.getWidth() / 2f, y = pad.getHeight() / 2f;
        // The drag starts at the pad centre and goes up to a fifth of its height, then lifts. The
        // moves are sent to the server off the main thread, so the test waits for both to arrive.
        touch(pad, new float[][] {{x, y}, {x, y * 0.6f}, {x + 2, y * 0.2f}, {x + 2, y * 0.2f}});
        waitFor(() -> standIns.cloud.ptzMoves(RECORDER).size() == 2);
        // The expected moves are compared as parsed JSON, so spacing and key order do not matter,
        // only the values and their order.
        assertEquals(JsonParser.parseString("[{\"channelId\": \"0\", \"operation\": \"0\", \"duration\": 30000},"
                + " {\"channelId\": \"0\", \"operation\": \"10\", \"duration\": 200}]"), standIns.cloud.ptzMoves(RECORDER));

        // full screen, the pad lies over the video: a drag on the video leaves PTZ open, so its button closes it
        turn(activity, Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_land_ptz).getVisibility());
        // A horizontal drag across the video while PTZ is open in landscape.
        touch(cell(live, 0).getChildAt(0), new float[][] {{100, 100}, {150, 100}, {200, 100}, {250, 100}});
        press(live, R.id.live_ptz_land);
        assertEquals(View.GONE, live.findViewById(R.id.live_land_ptz).getVisibility());
        turn(activity, Configuration.ORIENTATION_PORTRAIT);

        // back to the four cells; Drive cannot turn
        press(live, R.id.live_main_ptz_close);
        assertEquals(4, ((ViewGroup) live.findViewById(R.id.GridLayout)).getChildCount());
        touch(cell(live, 1).getChildAt(0), new float[][] {{50, 50}, {50, 50}});
        // With a channel that cannot turn, the pad stays hidden and only the toast appears.
        press(live, R.id.live_main_ptz);
        assertEquals(activity.getString(R.string.video_no_ptz), toast());
        assertEquals(View.GONE, live.findViewById(R.id.live_main_layout_ptz).getVisibility());
        // Drive shows alone, in its own window (the second), which pause stops
        assertEquals(RECORDER + "/1 SD", playing(live, 0));
        press(live, R.id.live_pauseplay_portrait);
        assertEquals("", playing(live, 0));
    }

    /** The one file of that kind the gallery was told of, which must lie in that public folder. */
    private static File saved(String folder, String extension) {
        // Files are taken from the paths the media scanner was given and filtered by extension.
        // Exactly one must match, it must sit in the "Unica" folder of that public directory, and
        // it must exist.
        File kept = new File(Environment.getExternalStoragePublicDirectory(folder), "Unica");
        List<File> files = new ArrayList<>();
        for (String path : ShadowMediaScannerConnection.getSavedPaths())
            if (path.endsWith(extension))
                files.add(new File(path));
        assertEquals(1, files.size());
        assertEquals(kept, files.get(0).getParentFile());
        assertTrue(files.get(0).isFile());
        return files.get(0);
    }

    @Test
    public void aSnapshotSavesAnImageAndRecordingSavesAVideo() throws Exception {
        MainActivity activity = startWithSession("ACC-OWNER", "owner@example.com", 3);
        View live = openLive(activity, "Garden");
        // Without the write permission, the snapshot is refused with a toast and no file is saved.
        press(live, R.id.live_main_snapshot);
        assertEquals(activity.getString(R.string.toast_permission_write_sd_forbidden), toast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        press(live, R.id.live_main_snapshot);
        assertEquals(activity.getString(R.string.video_monitor_image_capture_success), toast());
        File image = saved(Environment.DIRECTORY_PICTURES, ".jpg");
        assertTrue(image.getName().startsWith("Garden_"));
        byte[] jpeg = Files.readAllBytes(image.toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(picture);
        // The snapshot decodes as a bitmap 320 pixels wide.
        assertEquals(320, picture.getWidth());

        // The first press starts recording and sets the active image; the second, three virtual
        // seconds later, stops it and saves the file.
        press(live, R.id.live_main_record);
        assertEquals(R.drawable.ic_live_record_active, imageOf(live, R.id.live_main_record));
        idleFor(Duration.ofSeconds(3));
        press(live, R.id.live_main_record);
        assertEquals(activity.getString(R.string.video_monitor_video_record_success), toast());
        File video = saved(Environment.DIRECTORY_MOVIES, ".mp4");
        assertTrue(video.getName().startsWith("Garden_"));
        // The 60 bytes cover the file-type box (24 bytes, type at 4) and the start of "moov" at 24
        // with its type at 28. The movie header follows at 32, with its 4-byte duration at bytes
        // 56 to 59, read big-endian.
        try (DataInputStream in = new DataInputStream(new FileInputStream(video))) {
            byte[] head = new byte[60];
            in.readFully(head);
            assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
            assertEquals("moov", new String(head, 28, 4, "US-ASCII"));
            // the movie header's length, in ms, is the time recorded
            int length = ((head[56] & 0xff) << 24) | ((head[57] & 0xff) << 16) | ((head[58] & 0xff) << 8) | (head[59] & 0xff);
            assertTrue(length >= 3000 && length < 4000);
        }

        // a paused channel records nothing
        press(live, R.id.live_pauseplay_portrait);
        press(live, R.id.live_main_record);
        assertEquals(activity.getString(R.string.video_monitor_video_record_failed), toast());
    }

    @Test
    public void talkStartsAndStopsOnACameraThatCanTalk() throws Exception {
        MainActivity activity = startWithSession("ACC-OWNER", "owner@example.com", 3);
        // The audio permission is granted before the live view opens, so the first talk press is
        // not refused.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View live = openLive(activity, "Garden");
        press(live, R.id.live_main_talk);
        assertEquals(R.drawable.ic_live_talk_active, imageOf(live, R.id.live_main_talk));
        // live sound stays off while the talk is open
        assertFalse(live.findViewById(R.id.live_sound_portrait).isClickable());
        press(live, R.id.live_main_talk);
        assertEquals(activity.getString(R.string.video_monitor_media_talk_close), toast());
        assertEquals(R.drawable.ic_live_talk_n, imageOf(live, R.id.live_main_talk));
        assertTrue(live.findViewById(R.id.live_sound_portrait).isClickable());
        assertFalse(talking());

        // a talk still open when the live view is left is closed
        press(live, R.id.live_main_talk);
        assertTrue(talking());
        // Leaving with back closes the talk without a press.
        activity.onBackPressed();
        idleFor(Duration.ofMillis(100));
        assertFalse(talking());
        // Door cannot talk, so the press only shows the toast and the button keeps its idle image.
        View door = openLive(activity, "Door");
        press(door, R.id.live_main_talk);
        assertEquals(activity.getString(R.string.video_monitor_media_talk_impossible), toast());
        assertEquals(R.drawable.ic_live_talk_n, imageOf(door, R.id.live_main_talk));
    }

    /** Picks that day ("yyyy-MM-dd") and time in the playback's date dialog. */
    private static void choose(View playback, String day, int hour, int minute) {
        playback.findViewById(R.id.llSelectDateTime).performClick();
        idleFor(Duration.ofMillis(100));
        View picker = dialog().getWindow().getDecorView();
        // The month in the day string is 1-based and DatePicker's is 0-based, so a month of "06"
        // is passed as 5.
        String[] ymd = day.split("-");
        ((DatePicker) find(picker, DatePicker.class)).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        TimePicker time = (TimePicker) find(picker, TimePicker.class);
        time.setHour(hour);
        time.setMinute(minute);
        // The dialog's set button applies the chosen date and time to the playback screen.
        picker.findViewById(R.id.date_time_set).performClick();
    }

    @Test
    public void playbackListsTheDaysRecordingsPlaysTheFirstThenTheNextAndADayWithoutSaysSo() throws Exception {
        // startOwner, not startWithSession directly, so the controller can pause and resume the
        // app later.
        MainActivity activity = startOwner();
        openLive(activity, "Recorder");
        SimpleDateFormat days = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The day is taken before playback opens and again after, so the check passes even if
        // midnight passes between the two.
        String before = days.format(new Date());
        shadowOf(activity).clickMenuItem(R.id.action_playback);
        idleFor(Duration.ofMillis(100));
        assertEquals(Screen.VIDEO_PLAYBACK, AppState.currentScreen);
        View playback = shown(activity).getView();
        // Playback starts on the channel that was selected in the live view, channel 0.
        assertEquals("Yard", ((TextView) playback.findViewById(R.id.tvSelectChannel)).getText().toString());
        TextView window = (TextView) ((ViewGroup) playback.findViewById(R.id.record_window_content)).getChildAt(0);
        TextView time = playback.findViewById(R.id.record_startTime_port);

        // from today's midnight (the day the screen took, should midnight pass meanwhile): the
        // recording of 00:00 to 00:10 plays, then the one from 00:10
        String chosen = ((TextView) playback.findViewById(R.id.record_selectdate_port)).getText().toString();
        // The shown date, in "dd/MM/yyyy HH:mm", is parsed back into the "yyyy-MM-dd" form of
        // before.
        String today = days.format(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).parse(chosen));
        assertTrue(chosen.endsWith(" 00:00") && (today.equals(before) || today.equals(days.format(new Date()))));
        String day = today.replace("-", "");
        // The window's name is the device and channel followed by the recording's name, made of
        // device, channel, day without dashes and start time "HHmmss".
        waitFor(() -> window.getText().toString().equals(RECORDER + "/0 " + RECORDER + "_0_" + day + "000000"));
        idleFor(Duration.ofSeconds(5));
        assertEquals(today + " 00:00:06", time.getText().toString());
        // Ten virtual minutes carry playback past the end of the first recording, so the next one,
        // starting at 00:10, opens by itself.
        idleFor(Duration.ofMinutes(10));
        assertEquals(RECORDER + "/0 " + RECORDER + "_0_" + day + "001000", window.getText().toString());
        assertEquals(today + " 00:10:06", time.getText().toString());

        // a minute back lies in the first recording, which opens again
        press(playback, R.id.record_play_1minus_port);
        assertEquals(RECORDER + "/0 " + RECORDER + "_0_" + day + "000000", window.getText().toString());
        // the app left stops it; back in it, play opens it anew
        controller.pause().stop();
        assertEquals("", window.getText().toString());
        controller.start().resume();
        press(playback, R.id.record_play_pause_port);
        assertEquals(RECORDER + "/0 " + RECORDER + "_0_" + day + "000000", window.getText().toString());

        // the first of June 2023 is before the recordings begin
        choose(playback, "2023-06-01", 0, 0);
        waitFor(() -> activity.getString(R.string.toast_playback_no_records).equals(toast()));
        assertEquals("", window.getText().toString());
        // The screen keeps the chosen date even though nothing was found for it.
        assertEquals("01/06/2023 00:00", ((TextView) playback.findViewById(R.id.record_selectdate_port)).getText().toString());

        // at 12:45 the day's last recording has ended, and none follows
        int toasts = ShadowToast.shownToastCount();
        choose(playback, today, 12, 45);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(activity.getString(R.string.toast_playback_no_records), toast());
        assertEquals("", window.getText().toString());
        // The time display shows the chosen time with zero seconds even though nothing plays.
        assertEquals(today + " 12:45:00", time.getText().toString());
    }
}
