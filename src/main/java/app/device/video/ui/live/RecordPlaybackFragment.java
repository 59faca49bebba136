/*
 * Plays back recordings stored on a video device for one chosen channel, around a chosen time,
 * inside a fragment with portrait and landscape control bars. Choosing a channel or a date and
 * time sets a query window and asks the device control service for records; the result returns
 * through onRecordsLoaded or onError. locateRecordAtTime then picks the record to open and a seek
 * offset, and startPlayback opens an RTSP playback stream in the shared play window. Player
 * callbacks in PlayerEventListener update the play state, the shown time and the chained playback
 * of following records, and any failure routes back through resetPlayback.
 */
package app.device.video.ui.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.device.video.util.time.TimeUtil;
import com.syvoria.video.openapi.ConfigManager;
import com.syvoria.video.openapi.DeviceControlApi;
import com.syvoria.video.openapi.RecordsListener;

import com.lechange.opensdk.listener.LCOpenSDK_EventListener;
import com.lechange.opensdk.media.LCOpenSDK_ParamDeviceRecord;
import com.lechange.opensdk.media.LCOpenSDK_PlayWindow;
import com.mm.android.deviceaddmodule.LCDeviceEngine;
import com.mm.android.deviceaddmodule.mobilecommon.utils.LogUtil;
import com.syvoria.mymes.R;
import com.syvoria.unica.AppState;
import com.syvoria.unica.Screen;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.openapi.entity.LocalRecordsData;
import com.syvoria.video.openapi.entity.RecordsData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * Fragment that keeps the record list, the chosen record index and the player state shared by the
 * UI click handlers, the records callbacks and the player event listener.
 */
public class RecordPlaybackFragment extends BaseRecordFragment implements View.OnClickListener, RecordsListener {
    private final String logTag = "Acme MediaPlayBackFrag";

    private Queue<Long> pendingTimes;
    private View rootView;
    private LinearLayout bottomPortLayout, menuLandLayout;
    private LinearLayout menuPortLayout;
    Runnable hideMenuTask;

    /**
     * Most controls exist in a port and a land variant; every state change updates both so either
     * orientation shows the same state.
     */
    private ImageView soundPortButton, soundLandButton, changeSpeedLandButton, changeSpeedPortButton;
    private ImageView playPausePortButton, playPauseLandButton, scalePortButton, scaleLandButton;
    private TextView startTimePortView, startTimeLandView;
    private LinearLayout selectDateLayout, selectChannelLayout;
    private TextView selectDateView, selectChannelView;
    private ImageView plus1MinuteLandButton, plus1MinutePortButton, minus1MinuteLandButton, minus1MinutePortButton;

    private TimePicker timePicker;
    private DatePicker datePicker;

    private SimpleDateFormat displayFormat;
    private DateFormat queryFormat;
    private ProgressBar loadingBar;
    /**
     * Index in recordList of the record whose stream was last opened by startPlayback or
     * onPlayFinished; -1 means none, which forces the next startPlayback to open a stream instead
     * of just seeking.
     */
    private int openedRecordIndex;
    /**
     * Milliseconds of the last position the player reported; the plus and minus one minute buttons
     * step from this value.
     */
    private long currentPlayTime; // Current playTime - *1000 cause is got in seconds
    /**
     * Step of the speed cycle, from 1 to 5; steps 1 to 4 send a speed of 2 raised to the step
     * before it is advanced, and step 5 sends 1 and wraps back to 1.
     */
    int playSpeed;
    private Date currentTime;
    /**
     * Seconds to seek into the opened record, already incremented by one; 0 means no seek is
     * pending.
     */
    private int startSeekOffset;
    private int selectedChannelIndex;
    /**
     * Index in recordList of the record to play next, -1 for none; chosen by locateRecordAtTime
     * and stepped down by onPlayFinished.
     */
    private int recordIndex;
    /**
     * Query bounds formatted with queryFormat; set by setQueryRange and sent by queryRecords.
     */
    private String queryStartTime, queryEndTime;


    /**
     * Whether audio should play; defaults to true in onCreate and is applied again each time a
     * stream begins.
     */
    private boolean audioOn; // PlayerWindow audio state
    protected LCOpenSDK_PlayWindow playWindow; // Player renderer
    /**
     * Driven by the click handler, onPlayBegan and resetPlayback; decides what the play/pause
     * buttons do.
     */
    private PlayState playState = PlayState.play_close;


    /**
     * Channels for selected Device
     */
    private List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> channelList;

    /**
     * Currently selected channel
     */
    private DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean selectedChannel;

    /**
     * List of records to play
     */
    private List<RecordsData> recordList;
    private DeviceControlApi recordQueryService;

    /**
     * Only non-view state is set up here; views, formats and the selected channel come later in
     * onCreate and onCreateView.
     */
    public RecordPlaybackFragment() {
        recordList = new ArrayList<>();
        recordQueryService = ConfigManager.getInstance().getDeviceControlApi();
        pendingTimes = new LinkedList<>();
        playSpeed = 1;
        playWindow = new LCOpenSDK_PlayWindow();
    }

    /**
     * Refills the shared recordList in place and returns that same list, so the caller's
     * assignment keeps the field pointing at the one instance. With null records the list stays
     * empty.
     */
    private List<RecordsData> buildRecordList(LocalRecordsData.Response response) {
        recordList.clear();
        List<LocalRecordsData.ResponseData.RecordsBean> records = response.data.records;
        if (records != null) {
            for (LocalRecordsData.ResponseData.RecordsBean bean : records) {
                RecordsData record = new RecordsData();
                // Every record built here is marked with recordType 1, whatever the response
                // contains.
                record.recordType = 1;
                record.recordId = bean.recordId;
                record.channelID = bean.channelID;
                record.beginTime = bean.beginTime;
                record.endTime = bean.endTime;
                record.fileLength = bean.fileLength;
                record.type = bean.type;
                recordList.add(record);
            }
            // Order is reversed after copying; onPlayFinished plays the records at lower indexes
            // of this reversed list one after another.
            Collections.reverse(recordList);

        }
        LogUtil.debugLog(logTag, "" + recordList.size());
        return recordList;
    }

    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Stops playback and clears the old list before querying so no stale record is opened while
     * the request is in flight. The spinner stays visible until onRecordsLoaded or onError hides
     * it. Needs selectedChannel to be non-null.
     */
    private void queryRecords(boolean selectDateTimeShown) {
        resetPlayback(-1); // stop any stream already running.
        // Without this, a new list whose chosen index equals the old opened index would only seek
        // instead of opening a stream.
        openedRecordIndex = -1; // close any already opened record
        loadingBar.setVisibility(View.VISIBLE); // show loading spinner
        recordList.clear();

        LocalRecordsData postBody = new LocalRecordsData();
        postBody.data.deviceId = selectedChannel.deviceId;
        postBody.data.channelId = selectedChannel.channelId;
        postBody.data.beginTime = queryStartTime;
        postBody.data.endTime = queryEndTime;
        postBody.data.type = "All";
        postBody.data.queryRange = "1-100";

        // The fragment is the RecordsListener, so the answer arrives in onRecordsLoaded or
        // onError.
        recordQueryService.requestRecords(postBody, this);
    }

    // call me just before open a record to find out which one we should open!
    private void locateRecordAtTime() {
        // With no records it warns and leaves recordIndex as it was before this call.
        if(recordList == null || recordList.size() == 0) {
            toast(getString(R.string.toast_playback_no_records));
            resetPlayback(-1);
            loadingBar.setVisibility(View.INVISIBLE);
            return;
        }

        boolean foundInside = false;
        RecordsData currentItem;
        long msSinceRecordBegins = -1;

        long requestedTime = currentTime.getTime();

        startSeekOffset = 0;
        recordIndex = -1; // none yet: startPlayback then tells there are no records
        long msLastDiff = -1; // track time difference with near record
        // Picks the record containing currentTime, or else the one starting soonest after it.
        // Example: records 10:20–10:30 and 10:40–10:50 with a request at 10:15 give differences of
        // 300000 and 1500000 ms, so the 10:20 record is chosen with no seek offset.
        for (int i = 0; i < recordList.size(); i++) {
            currentItem = recordList.get(i); // search starts from here, beginning on top of list

            // Begin is inclusive and end exclusive, so a request exactly at a record's end does
            // not count as inside it.
            if (requestedTime >= TimeUtil.parseTime(currentItem.beginTime)
                    && requestedTime < TimeUtil.parseTime(currentItem.endTime)) { // ...inside!
                recordIndex = i; // select this record! (open it up!)
                foundInside = true;
                msSinceRecordBegins = TimeUtil.parseTime(currentItem.beginTime);

                // Example: a request at 10:05:30 in a record from 10:00:00 gives 330000 ms, 330
                // seconds, and after the increment a seek to 331.
                msSinceRecordBegins = requestedTime - msSinceRecordBegins;
                startSeekOffset = (int) msSinceRecordBegins / 1000; // in seconds; via playWindow.seek(seconds)
                // Adding one keeps the offset above zero, so onPlayBegan seeks even when the
                // request equals the record's begin time.
                startSeekOffset++;

                break;
            } else {
                // time == record.end is in next record
                long msDiff = TimeUtil.parseTime(currentItem.beginTime) - requestedTime;
                // Only records starting after the requested time count. If none does, recordIndex
                // stays -1.
                if (msDiff > 0 && (msLastDiff < 0 || msDiff < msLastDiff)) {
                    msLastDiff = msDiff;
                    recordIndex = i; // so far, the record is closest to the time requested
                }
            }
        }


        // display start time
        long theTime;
        // Inside a record, or with none to play, the requested time is shown; otherwise the begin
        // time of the record about to be played.
        if (foundInside || recordIndex == -1) {
            theTime = currentTime.getTime();
        } else {
            theTime = TimeUtil.parseTime(recordList.get(recordIndex).beginTime);
        }

        String startTime = TimeUtil.formatTime(theTime);


        // Only the portrait label is set here; both labels are later updated from onPlayerTime.
        startTimePortView.setText(startTime);
    }

    // query range: 30 minutes before to 2 hours after the selected time
    private void setQueryRange(Calendar currentDate) {
        long basetimeMilliseconds = currentDate.getTimeInMillis();
        long thirtyMinutesBefore = basetimeMilliseconds - 1000 * 60 * 30;
        long twoHoursAfter = basetimeMilliseconds + 1000 * 60 * 120;
        queryStartTime = queryFormat.format(new Date(thirtyMinutesBefore));
        queryEndTime = queryFormat.format(new Date(twoHoursAfter));
    }

    /**
     * Lists channel names in channelList order, so the item index chosen matches the channelList
     * index stored as selectedChannelIndex.
     */
    private void showChannelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder ( getActivity() );
        builder.setTitle ( R.string.video_select_channel );
        List<String> area = new ArrayList<> ();

        for(DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean channel : channelList) {
           area.add(channel.channelName);
        }

        CharSequence[] items = area.toArray(new CharSequence[area.size()]);
        builder.setSingleChoiceItems ( items, selectedChannelIndex,
                new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        selectedChannelIndex = which;
                        selectedChannel = channelList.get(selectedChannelIndex);
                        selectChannelView.setText(selectedChannel.channelName);
                        dialog.dismiss ();

                        // Choosing a channel always re-queries records, which also stops the
                        // current stream.
                        queryRecords(false);
                    }
                } );
        AlertDialog dialog = builder.create ();
        // Touching outside does not close the dialog; it closes only through the choice handler.
        dialog.setCanceledOnTouchOutside ( false );
        dialog.show ();
    }

    /**
     * Fills the pickers from currentTime and, on confirm, replaces currentTime with the picked
     * minute, seconds set to zero, then re-queries.
     */
    private void showDateTimeDialog() {
        View dateTimeLayout = View.inflate(getActivity(), R.layout.date_time_picker, null);
        timePicker = dateTimeLayout.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);
        datePicker = dateTimeLayout.findViewById(R.id.date_picker);

        // The deprecated Date getters read the hour and minute in the default time zone, which
        // matches the Calendar used for the date.
        timePicker.setCurrentHour(currentTime.getHours());
        timePicker.setCurrentMinute(currentTime.getMinutes());

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        datePicker.updateDate(year, month, day);

        final AlertDialog dateTimeDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .create();
        final View dateTimeSetButton = dateTimeLayout.findViewById(R.id.date_time_set);
        dateTimeSetButton.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                Integer currentHour, currentMinute;
                // getHour and getMinute exist only from API level 23; older devices use the
                // deprecated getters.
                if (Build.VERSION.SDK_INT >= 23) {
                    currentHour = timePicker.getHour();
                    currentMinute = timePicker.getMinute();
                } else {
                    currentHour = timePicker.getCurrentHour();
                    currentMinute = timePicker.getCurrentMinute();
                }

                Calendar theTime = new GregorianCalendar(
                        datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth(),
                        currentHour,
                        currentMinute);

                currentTime = theTime.getTime();

                // The query window is rebuilt around the new time before the request is sent.
                setQueryRange(theTime);
                String mTime = displayFormat.format(currentTime);
                selectDateView.setText(mTime);

                dateTimeDialog.dismiss();
                queryRecords(false);
            }
        } );
        dateTimeDialog.setView ( dateTimeLayout );
        dateTimeDialog.show ();
    }

    /**
     * Portrait keeps a 4:3 box across the screen width, for example 1080 px wide giving 1078 by
     * 810; landscape fills the whole display.
     */
    private void adjustVideoLayout(int orientation) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) windowContainer.getLayoutParams();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Two pixels are taken off to make room for the one-pixel left and right margins set
            // below.
            layoutParams.width = dm.widthPixels - 2;
            layoutParams.height = dm.widthPixels * 3 / 4;
        } else {
            layoutParams.width = dm.widthPixels;
            layoutParams.height = dm.heightPixels;
        }

        layoutParams.setMargins(1, 1, 1, 1);
        windowContainer.setLayoutParams(layoutParams);
    }

    // Detects orientation change
    @Override
    protected void onOrientationChanged(Configuration newConfig) {
        super.onOrientationChanged ( newConfig );

        // Landscape hides the portrait bar, shows the overlay menu and arranges for it to hide
        // after 5 seconds.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottomPortLayout.setVisibility(View.GONE);
            menuLandLayout.setVisibility(View.VISIBLE);

            // Removing the pending hide first keeps only one delayed hide queued, counted from
            // this change.
            uiHandler.removeCallbacks(hideMenuTask);
            uiHandler.postDelayed(hideMenuTask, 5000);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomPortLayout.setVisibility(View.VISIBLE);
            menuLandLayout.setVisibility(View.GONE);
        }
        adjustVideoLayout(newConfig.orientation);
    }

    @Override
    public void onError(Throwable e) {
        // The callback may arrive after the fragment has left its activity; then views and context
        // are not used.
        if (!this.isAdded()) {
            return;
        }
        LogUtil.errorLog(logTag, "error", e);
        resetPlayback(-1);
        loadingBar.setVisibility(View.INVISIBLE);
        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        recordList.clear();
    }

    /**
     * True only when the player returns 0.
     */
    public boolean stopAudio() {
        int result = playWindow.stopAudio();
        return result == 0;
    }

    public boolean playAudio() {
        int result = playWindow.playAudio();
        return result == 0;
    }

    /**
     * The button shows the play icon, so the next tap takes the play_pause branch and resumes.
     */
    public void pausePlayback() {
        playWindow.pause();
        playState = PlayState.play_pause;
        playPausePortButton.setImageResource ( R.drawable.ic_live_play_n );
        playPauseLandButton.setImageResource(R.drawable.ic_live_play_n);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated ( savedInstanceState );

        // The listener is kept in the inherited windowListener field as well as installed on the
        // play window.
        PlayerEventListener playerEventListener = new PlayerEventListener();
        windowListener = playerEventListener;
        playWindow.setWindowListener(playerEventListener);
        playWindow.openTouchListener();
        initPlayback();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId ()) {
            case R.id.llSelectChannel:
                showChannelDialog();
                break;
            case R.id.llSelectDateTime:
                showDateTimeDialog();
                break;
            case R.id.record_play_pause_port:
            case R.id.record_play_pause_land:

                // Acts on the current state: a closed player reopens the record at currentTime, an
                // opening one is cancelled, a paused one resumes and a playing one pauses.
                switch (playState) {
                    case play_close:
                        // The stream was closed, so the same record must be opened again rather
                        // than only seeked.
                        openedRecordIndex = -1; // no stream is open, so the record is opened again
                        locateRecordAtTime();
                        startPlayback();
                        break;
                    case play_opening:
                        resetPlayback(-1);
                        break;
                    case play_pause:
                        resumePlayback();
                        break;
                    case play_open:
                        pausePlayback();
                        break;
                }

            break;

            case R.id.record_scale_port:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            case R.id.record_scale_land:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case R.id.record_play_sound_port:
            case R.id.record_play_sound_land:
                int soundResId;
                if (audioOn) {
                    audioOn = false;
                    stopAudio();
                    soundResId = R.drawable.ic_live_audiooff_n;
                } else {
                    audioOn = true;
                    playAudio();
                    soundResId = R.drawable.ic_live_audioon_n;
                }
                soundPortButton.setImageResource(soundResId);
                soundLandButton.setImageResource(soundResId);
                break;

            case R.id.record_play_1plus_land:
            case R.id.record_play_1plus_port:
                // Steps are ignored unless a stream is playing, because currentPlayTime is only
                // current then. Inside the same record this ends in a seek; otherwise a new stream
                // opens.
                if(playState == PlayState.play_open) {
                    currentTime = new Date(currentPlayTime + 1000*60);

                    locateRecordAtTime();
                    startPlayback();
                }
                break;

            case R.id.record_play_1minus_land:
            case R.id.record_play_1minus_port:
                if (playState == PlayState.play_open) {
                    currentTime = new Date(currentPlayTime - 1000*60);

                    locateRecordAtTime();
                    startPlayback();
                }
                break;

            case R.id.change_speed_land:
            case R.id.change_speed_port:

                // Example: from step 1 a tap sends speed 2 and moves to step 2; from step 4 it
                // sends 16; from step 5 it sends 1 and goes back to step 1.
                int speed = 1;
                switch (playSpeed) {
                    case 1:
                        //speed normal
                        speed = (int) Math.pow(2, playSpeed);
                        int speed_id = R.drawable.ic_playback_2x;

                        changeSpeedPortButton.setImageResource(speed_id);
                        changeSpeedLandButton.setImageResource(speed_id);
                        playSpeed++;
                        break;
                    case 2:
                        //speed 2x
                        speed = (int) Math.pow(2, playSpeed);
                        speed_id = R.drawable.ic_playback_4x;

                        changeSpeedPortButton.setImageResource(speed_id);
                        changeSpeedLandButton.setImageResource(speed_id);
                        playSpeed++;
                        break;
                    case 3:
                        speed = (int) Math.pow(2, playSpeed);
                        // speed 4x
                        speed_id = R.drawable.ic_playback_8x;

                        changeSpeedPortButton.setImageResource(speed_id);
                        changeSpeedLandButton.setImageResource(speed_id);
                        playSpeed++;
                        break;
                    case 4:
                        //speed 8x
                        speed = (int) Math.pow(2, playSpeed);
                        speed_id = R.drawable.ic_playback_16x;

                        changeSpeedPortButton.setImageResource(speed_id);
                        changeSpeedLandButton.setImageResource(speed_id);
                        playSpeed++;
                        break;
                    case 5:
                        //speed normal
                        speed = 1;
                        playSpeed = 1;
                        speed_id = R.drawable.ic_playback_1x;

                        changeSpeedPortButton.setImageResource(speed_id);
                        changeSpeedLandButton.setImageResource(speed_id);
                        break;
                    default:
                        speed = 1;
                        break;
                }
                playWindow.setPlaySpeed(speed);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Audio starts on by default, and onPlayBegan applies it to each stream.
        audioOn = true;

        // Hides the landscape overlay; posted with a delay from onOrientationChanged and
        // onControlClick.
        hideMenuTask = new Runnable() {
            @Override
            public void run() {
                menuLandLayout.setVisibility ( View.GONE );
            }
        };

        displayFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        queryFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // No record open yet, so the first startPlayback opens a stream.
        openedRecordIndex = -1;

        selectedChannelIndex = 0;
        // Without arguments matching a case below, playback starts at midnight today.
        Calendar baseDate = Calendar.getInstance();
        baseDate.set(Calendar.HOUR_OF_DAY, 0);
        baseDate.set(Calendar.MINUTE, 0);
        baseDate.set(Calendar.SECOND, 0);
        baseDate.set(Calendar.MILLISECOND, 0);
        Bundle argumentBundle = getArguments ();

        if (argumentBundle != null) {

            // The argument keys must match the caller's spelling exactly, including "channell_id".
            int channelId = argumentBundle.getInt ( "channell_id", -1 );
            String deviceId = argumentBundle.getString ( "video_device_sn", "" );
            long timeFromNotification = argumentBundle.getLong ( "playback_time", 0 );
            String comingFrom = argumentBundle.getString ( "coming_from", "" );

            if (comingFrom.equals ( "notification" )) {
                //make the device selection from the notification in case the activity comes from an alarm
                channelList = AppState.cloudStore.getZoneChannels();

                // The device, channel and time are all required; otherwise the first zone channel
                // and midnight are kept.
                if (channelId>=0 && deviceId.length ()>0 && timeFromNotification>0) {
                    for (int i = 0; i < channelList.size (); i++) {
                        DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean item = channelList.get(i);
                        // Channel ids are stored as strings here, so each is parsed to compare; a
                        // non-numeric id would throw.
                        if (item.deviceId.equals ( deviceId ) && Integer.parseInt( item.channelId ) == channelId) {
                            selectedChannelIndex = i;
                            break;
                        }
                    }
                    baseDate = Calendar.getInstance();

                    // Playback starts one minute before the notification time.
                    baseDate.setTimeInMillis( timeFromNotification - 1000 * 60 );// 60s before the notification time
                }
            } else if (comingFrom.equals ( "video_device" )) {
                //make the device seleciont from the button in the device menu
                channelList = AppState.cloudStore.getChannels();
                for (int i = 0; i < channelList.size(); i++) {
                    // From the device menu, the device's channel given (channel 0 when none is); if none matches,
                    // index 0 of the list stays selected.
                    if (channelList.get ( i ).deviceId.equals ( deviceId ) && Integer.parseInt ( channelList.get ( i ).channelId ) == Math.max ( channelId, 0 )) {
                        selectedChannelIndex = i;
                        break;
                    }
                }
            } else if (comingFrom.equals ( "alarm_device" )) {
                //make the channel list in case the activity comes from a button in the alarm device menu
                channelList = AppState.cloudStore.getZoneChannels();
            }
        }

        currentTime = baseDate.getTime();

        // When the list is too short, selectedChannel stays null and onCreateView sends no query.
        if (channelList.size() > selectedChannelIndex)
            selectedChannel = channelList.get(selectedChannelIndex);

        // The query window is centred on the start time chosen above.
        setQueryRange(baseDate);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate ( R.layout.fragment_media_record, container, false );
        windowContainer = rootView.findViewById ( R.id.record_window );


        int orientation = getResources().getConfiguration().orientation;
        adjustVideoLayout(orientation);

        // The player renders into record_window_content, inside the container sized by
        // adjustVideoLayout.
        playWindow.initPlayWindow(getActivity(), (ViewGroup) rootView.findViewById(R.id.record_window_content), 0, false);

        //Initializing layout elements
        playMessageView = rootView.findViewById ( R.id.record_play_msg );

        bottomPortLayout = rootView.findViewById(R.id.record_bottom_port);
        menuPortLayout = rootView.findViewById(R.id.record_menu_port);

        menuLandLayout = rootView.findViewById(R.id.record_menu_land);

        playPausePortButton = rootView.findViewById(R.id.record_play_pause_port);
        playPauseLandButton = rootView.findViewById(R.id.record_play_pause_land);
        startTimePortView = rootView.findViewById ( R.id.record_startTime_port );
        startTimeLandView = rootView.findViewById(R.id.record_startTime_land);
        scalePortButton = rootView.findViewById(R.id.record_scale_port);
        scaleLandButton = rootView.findViewById(R.id.record_scale_land);

        selectDateView = rootView.findViewById(R.id.record_selectdate_port);
        selectDateLayout = rootView.findViewById(R.id.llSelectDateTime);
        selectChannelView = rootView.findViewById(R.id.tvSelectChannel);
        selectChannelLayout = rootView.findViewById(R.id.llSelectChannel);

        soundLandButton = rootView.findViewById(R.id.record_play_sound_land);
        soundPortButton = rootView.findViewById(R.id.record_play_sound_port);

        loadingBar = rootView.findViewById(R.id.record_play_progress);
        changeSpeedLandButton = rootView.findViewById(R.id.change_speed_land);
        changeSpeedPortButton = rootView.findViewById(R.id.change_speed_port);
        // The speed controls are hidden, so the speed cycle in onClick only runs if they are shown
        // again.
        changeSpeedLandButton.setVisibility(View.GONE);
        changeSpeedPortButton.setVisibility(View.GONE);

        plus1MinuteLandButton = rootView.findViewById(R.id.record_play_1plus_land);
        plus1MinutePortButton = rootView.findViewById(R.id.record_play_1plus_port);
        minus1MinuteLandButton = rootView.findViewById(R.id.record_play_1minus_land);
        minus1MinutePortButton = rootView.findViewById(R.id.record_play_1minus_port);

        //Setting listeners to interactive elements
        playMessageView.setOnClickListener(this);
        playPausePortButton.setOnClickListener(this);
        playPauseLandButton.setOnClickListener(this);
        scalePortButton.setOnClickListener(this);
        scaleLandButton.setOnClickListener(this);
        selectDateLayout.setOnClickListener(this);
        selectChannelLayout.setOnClickListener(this);
        changeSpeedLandButton.setOnClickListener(this);
        changeSpeedPortButton.setOnClickListener(this);
        soundPortButton.setOnClickListener(this);
        soundLandButton.setOnClickListener(this);

        plus1MinuteLandButton.setOnClickListener(this);
        plus1MinutePortButton.setOnClickListener(this);
        minus1MinuteLandButton.setOnClickListener(this);
        minus1MinutePortButton.setOnClickListener(this);

        //Calling Requests
        if(selectedChannel != null) {
            selectChannelView.setText(selectedChannel.channelName);
            queryRecords(false);
        }
        String mTime = displayFormat.format(currentTime);
        selectDateView.setText( mTime );


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView ();
        // Pairs with initPlayWindow in onCreateView, so each view lifetime gets one initialised
        // window.
        playWindow.uninitPlayWindow();
    }

    @Override
    public void onPause() {
        super.onPause ();
        // Leaving the screen closes the stream; afterwards the play button reopens it through the
        // play_close branch.
        resetPlayback(-1);
    }

    @Override
    public void onResume() {
        super.onResume ();
        // Marks the app's current screen as video playback for the rest of the app.
        AppState.currentScreen = Screen.VIDEO_PLAYBACK;
    }

    /**
     * Has three outcomes: no usable record stops playback, the already open record is only seeked,
     * and any other record gets a fresh stream. Needs recordIndex and startSeekOffset set by
     * locateRecordAtTime first.
     */
    public void startPlayback() {
        if (recordList == null || recordIndex == -1 || recordList.size() == 0) {
            Toast.makeText(getContext(), R.string.toast_playback_no_records, Toast.LENGTH_SHORT).show();
            loadingBar.setVisibility(View.INVISIBLE);
            resetPlayback(-1);
        } else if (recordIndex == openedRecordIndex) {// is already the same record as already opened
            playWindow.seek(startSeekOffset);
        } else { // is a different record
            // Set before resetPlayback, which does not touch openedRecordIndex, so the new index
            // survives the reset.
            openedRecordIndex = recordIndex;

            resetPlayback(-1); // stop any stream already running.
            loadingBar.setVisibility(View.VISIBLE);

            prepareStream();

            // Stays play_opening until onPlayBegan switches it to play_open; a tap meanwhile
            // cancels through resetPlayback.
            playState = PlayState.play_opening;
            playPausePortButton.setImageResource(R.drawable.ic_live_pause_n);
            playPauseLandButton.setImageResource(R.drawable.ic_live_pause_n);
            playWindow.setStreamCallback(1);

            // Describes the chosen record by id and by begin and end times in milliseconds for the
            // selected device and channel.
            LCOpenSDK_ParamDeviceRecord param = new LCOpenSDK_ParamDeviceRecord(LCDeviceEngine.newInstance().accessToken,
                    selectedChannel.deviceId, Integer.parseInt(selectedChannel.channelId), selectedChannel.deviceId, "",
                    recordList.get(recordIndex).recordId, TimeUtil.parseTime(recordList.get(recordIndex).beginTime),
                    TimeUtil.parseTime(recordList.get(recordIndex).endTime), 0, 0, true);

            // The seek to startSeekOffset happens later, in onPlayBegan, once the stream has
            // started.
            playWindow.playRtspPlayback(param);
        }
    }

    public void resumePlayback() {
        playWindow.resume();
        playState = PlayState.play_open;
        playPausePortButton.setImageResource( R.drawable.ic_live_pause_n );
        playPauseLandButton.setImageResource(R.drawable.ic_live_pause_n);
    }

    @Override
    public void onRecordsLoaded(LocalRecordsData.Response response) {
        // Ignores results that arrive after the fragment has left its activity.
        if (!this.isAdded()) {
            return;
        }
        recordList = buildRecordList(response);
        if (recordList != null && recordList.size() > 0) {
            locateRecordAtTime();
            startPlayback();
        } else {
            resetPlayback(-1);
            loadingBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), R.string.toast_playback_no_records, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the fragment to the closed state: spinner hidden, stream and audio stopped, play
     * icons shown. A positive resource id also shows that error message, posted to the inherited
     * handler and only while still added; -1 shows nothing.
     */
    public void resetPlayback(int errorResourceId) {
        loadingBar.setVisibility(View.INVISIBLE);
        stopRtspStream();
        playState = PlayState.play_close;
        playPausePortButton.setImageResource(R.drawable.ic_live_play_n);
        playPauseLandButton.setImageResource(R.drawable.ic_live_play_n);

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded())
                        if(errorResourceId > 0) {
                            updateChannel(errorResourceId);
                        }
                }
            });
        }
    }

    /**
     * Audio is stopped before the RTSP playback itself.
     */
    public void stopRtspStream() {
        stopAudio();
        playWindow.stopRtspPlayback(true);
    }

    //Listener for the video player
    class PlayerEventListener extends LCOpenSDK_EventListener {

        @Override
        public void onPlayerResult(int index, String code, int resultSource) {
            // A true value resets playback with the error message. Unlisted resultSource values
            // never reset.
            boolean shouldReset = false;
            //judge failover type
            if (resultSource == 99) {
                shouldReset = true;
            } else if (resultSource == 1) {
                if (code.equals("0") || code.equals("4") || code.equals("7") || code.equals("11")) {
                    shouldReset = true;
                }
            } else if (resultSource == 0) {
                if (code.equals("0") || code.equals("1") || code.equals("3") || code.equals("7")) {
                    shouldReset = true;
                }
            }else if (resultSource == 5) {
                if (!(code.equals("1000") || code.equals("0") || code.equals("2000") || code.equals("4000")) ) {
                    shouldReset = true;
                }
            }

            if(shouldReset){
                resetPlayback(R.string.video_monitor_play_error);
            }
        }

        @Override
        public void onWindowDBClick(int index, float x, float y) {
            // A double tap toggles the portrait menu between visible and gone; any other
            // visibility is left as it is.
            switch(menuPortLayout.getVisibility()) {
                case View.VISIBLE:
                    menuPortLayout.setVisibility(View.GONE);
                    break;
                case View.GONE:
                    menuPortLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void onPlayerTime(int index, long time) {
            if (handler != null) {
                // The UI update is posted to the handler; when there is none, time updates
                // are dropped.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            // While a seek offset is pending, the first report is skipped and the
                            // offset cleared, so later reports update currentPlayTime and both
                            // labels.
                            if(startSeekOffset == 0) {
                                currentPlayTime = time * 1000;
                                startTimePortView.setText(TimeUtil.formatTime(currentPlayTime));
                                startTimeLandView.setText(TimeUtil.formatTime(currentPlayTime));
                            } else {
                                startSeekOffset = 0;
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onStreamCallback(int index, byte[] data, int length) {
        }

        @Override
        public void onControlClick(int index, float x, float y) {

            // Taps only act in landscape, toggling the overlay and restarting its 5-second hide
            // timer.
            int orientation = getResources().getConfiguration().orientation;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (menuLandLayout.getVisibility() == View.VISIBLE) {
                    menuLandLayout.setVisibility(View.GONE);
                } else {
                    menuLandLayout.setVisibility(View.VISIBLE);
                }
                uiHandler.removeCallbacks(hideMenuTask);
                uiHandler.postDelayed(hideMenuTask, 5000);
            }
        }

        @Override
        public void onPlayFinished(int index) {
            if(recordIndex > 0) {
                recordIndex--;
                // Kept equal to recordIndex so a later startPlayback for this record seeks instead
                // of reopening.
                openedRecordIndex = recordIndex;
                LCOpenSDK_ParamDeviceRecord param = new LCOpenSDK_ParamDeviceRecord(LCDeviceEngine.newInstance().accessToken,
                        selectedChannel.deviceId, Integer.parseInt(selectedChannel.channelId), selectedChannel.deviceId, "",
                        recordList.get(recordIndex).recordId, TimeUtil.parseTime(recordList.get(recordIndex).beginTime),
                        TimeUtil.parseTime(recordList.get(recordIndex).endTime), 0, 0, true);

                playWindow.playRtspPlayback(param);
            }
        }

        @Override
        public void onPlayBegan(int index) {
            playState = PlayState.play_open;
            if(audioOn) {
                playAudio();
            }

            // seek to the requested start time
            if(startSeekOffset > 0) {
                playWindow.seek(startSeekOffset);
            }

            loadingBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Player states used by the play/pause handler; play_opening lasts from startPlayback until
     * onPlayBegan.
     */
    private enum PlayState {
        play_close,
        play_open,
        play_opening,
        play_pause
    }
}
