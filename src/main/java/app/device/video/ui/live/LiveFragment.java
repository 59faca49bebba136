/*
 * Shows live video from a device's channels in an Android fragment, either as one window filling
 * the view or as a two-by-two grid, and pages through longer channel lists four at a time.
 * onCreate reads the launch arguments. onCreateView picks the channel list and starting layout
 * from the entry path, builds four reusable play windows and lays them out. onResume starts the
 * streams and onPause stops them. SDK events arrive in PlayerListener and TalkListener and are
 * moved onto the UI thread, where they update the shared selectedChannel, currentPage, layoutMode
 * and per-channel liveInfo state that onClick also reads. Audio, two-way talk, recording,
 * snapshots and pan-tilt commands sent through DeviceControlApi all work on the selected channel.
 */
package app.device.video.ui.live;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.device.api.LiveInfoHolder;
import com.syvoria.video.openapi.ConfigManager;
import com.syvoria.video.openapi.DeviceControlApi;
import app.device.video.util.media.MediaStorage;

import com.lechange.opensdk.listener.LCOpenSDK_EventListener;
import com.lechange.opensdk.listener.LCOpenSDK_TalkerListener;
import com.lechange.opensdk.media.LCOpenSDK_ParamReal;
import com.lechange.opensdk.media.LCOpenSDK_ParamTalk;
import com.lechange.opensdk.media.LCOpenSDK_PlayWindow;
import com.lechange.opensdk.media.LCOpenSDK_Talk;
import com.mm.android.deviceaddmodule.LCDeviceEngine;
import com.mm.android.deviceaddmodule.mobilecommon.utils.LogUtil;
import com.syvoria.mymes.R;
import com.syvoria.unica.AppState;
import com.syvoria.unica.Screen;
import com.syvoria.video.openapi.entity.ControlMovePTZData;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.view.LcCloudRudderView;
import com.syvoria.video.view.SlideDirection;

import java.util.ArrayList;
import java.util.List;

public class LiveFragment extends BaseRecordFragment implements View.OnClickListener
{
    /**
     * The four reusable cells, one per play window; updateGridLayout adds them to the grid again
     * on every layout or orientation change, so their streams survive the rebuild.
     */
    protected ArrayList<FrameLayout> frameLayouts = new ArrayList<>();

    /**
     * Channels the fragment can show; selectedChannel and every computed channel index point into
     * this list, and pages are cut from it four at a time.
     */
    private List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> channels = new ArrayList<>();

    /**
     * One small spinner per window, made visible by playSingleWindow and hidden again by
     * onPlayBegan or stopSingleWindow.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<>();

    /**
     * Per-window selection borders laid over each frame; selectGridView switches them on and off.
     */
    private ArrayList<ImageView> selectViews = new ArrayList<>();

    private ImageView portraitPauseButton;
    private ImageView portraitModeButton;
    private ImageView portraitSoundButton;
    private ImageView portraitLayoutButton;
    private ImageView portraitScaleButton;
    private ImageView mainSnapshotButton;
    private ImageView mainTalkButton;
    private ImageView mainRecordButton;
    private ImageView mainPtzButton;
    private ImageView ptzCloseButton;
    private ImageView ptzEnlargeButton;
    private ImageView ptzNarrowButton;
    private ImageView landPauseButton;
    private ImageView landModeButton;
    private ImageView landSoundButton;
    private ImageView landLayoutButton;
    private ImageView landSnapshotButton;
    private ImageView landTalkButton;
    private ImageView landRecordButton;
    private ImageView landPtzButton;
    private ImageView landScaleButton;
    private ImageView landPtzEnlargeButton;
    private ImageView landPtzNarrowButton;
    private LinearLayout previewRoot;
    private LinearLayout mainLayout;
    private RelativeLayout mainPtzLayout;
    private LcCloudRudderView ptzPad;
    private LinearLayout landMenu;
    private RelativeLayout landPtzLayout;
    private LcCloudRudderView landPtzPad;
    private LinearLayout portraitMenu;
    private TextView quadNumText;


    /**
     * Per-channel state (bit rate mode, sound, playing, recording), built with sixteen entries in
     * initPlayWindows and indexed by channel number, not by window number.
     */
    private LiveInfoHolder liveInfo;

    /**
     * Sent as the resolution of every stream request in playSingleWindow, whatever resolution
     * argument the caller passes.
     */
    private static final int LIVE_DEFAULT_RESOLUTION = -1;

    /**
     * Absolute index into channels; its window is selectedChannel % 4 and it lies on page
     * selectedChannel / 4 + 1, so channel 6 is shown in window 2 of page 2.
     */
    private int selectedChannel;
    /**
     * One-based page number: page p covers channels (p - 1) * 4 up to (p - 1) * 4 + 3. It is 0
     * only when a notification entry finds an empty channel list.
     */
    private int currentPage;
    /**
     * 1 shows a single window and 2 shows the two-by-two grid; getGridCount and the layout buttons
     * only ever produce these two values.
     */
    private int layoutMode;
    /**
     * Number of grid columns, set from layoutMode by updateGridLayout and used to divide the
     * screen into cells.
     */
    private int gridDivisor;

    private View rootView;

    /**
     * talk_opening covers the time between asking the SDK for a talk and onTalkPlayReady; stopTalk
     * returns the state to talk_close.
     */
    private enum TalkState
    {
        talk_close, talk_opening, talk_open
    }

    private TalkState talkState = TalkState.talk_close;
    /**
     * Channel that last started a talk; it stays -1 until startTalk runs, and while it is negative
     * stopTalk skips its teardown.
     */
    private int talkChannel = -1;

    /**
     * Layout to return to when a double-click leaves the single view; 0 means there is none, so
     * the single view stays.
     */
    private int previousLayoutMode;

    /**
     * True while a PTZ panel is shown; PlayerListener reads it to block zoom and pan, and
     * onWindowDBClick reads it to close the panel before switching layout.
     */
    private boolean ptzOpen = false;

    /**
     * Filled from the arguments in onCreate; comingFrom has to equal one of the COMING_FROM
     * constants for onCreateView to load any channels.
     */
    private int channelIdArg = -1;
    private String deviceSn;
    private String comingFrom;
    long playbackTime = -1;
    private DeviceControlApi deviceService;
    private DeviceDetailListData.ResponseData.DeviceListBean deviceDetail;

    /**
     * Path of the most recently started recording; stopRecordWindow hands it to the gallery when
     * recording ends.
     */
    private String recordPath = null;

    /**
     * Direction of the long PTZ move in progress, or null while the pad is at rest.
     */
    private SlideDirection lastDirection = null;

    /**
     * Number of cells updateGridLayout draws: 1 in the single layout and 4 in quad.
     */
    private int itemsPerPage = 1;

    /**
     * Registered with the SDK by startTalk and removed again by stopTalk.
     */
    private TalkListener talkerListener = new TalkListener();
    private final MediaActionSound shutterSound = new MediaActionSound();
    /**
     * Runs the delayed hide tasks for the landscape menu and the page label on the main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    String pendingText = null;
    Runnable hideMenuTask;
    Runnable hideTextTask;

    /**
     * The control API is fetched once, when the fragment is constructed, and then used for every
     * PTZ command.
     */
    public LiveFragment() {
        deviceService = ConfigManager.getInstance().getDeviceControlApi();
    }

    Bundle launchArgs;

    public Bundle getLaunchArgs() {
        return launchArgs;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Posted by scheduleHideMenu; hides the landscape menu together with its PTZ pad.
        hideMenuTask = new Runnable() {
            public void run() {
                landMenu.setVisibility(View.GONE);
                landPtzLayout.setVisibility(View.GONE);
            }
        };

        // Posted by showQuadText to hide the page label again.
        hideTextTask = new Runnable() {
            public void run() {
                quadNumText.setVisibility(View.GONE);
            }
        };
        // onCreateView calls comingFrom.equals, so the fragment needs arguments with coming_from
        // set before its view is created.
        launchArgs = getArguments();
        if (launchArgs != null) {
            channelIdArg = launchArgs.getInt("channell_id", -1);
            deviceSn = launchArgs.getString("video_device_sn", "");
            comingFrom = launchArgs.getString("coming_from", "");
            playbackTime = launchArgs.getLong("playback_time", 0);
        }
    }

    /**
     * Each call cancels any pending hide and starts a new 10 second timer, so the landscape menu
     * stays up for 10 seconds after the last interaction.
     */
    public void scheduleHideMenu() {
        mainHandler.removeCallbacks(hideMenuTask);
        mainHandler.postDelayed(hideMenuTask, 10000);
    }

    /**
     * Shows a page label such as "  2/3  " for 5 seconds; a new call replaces the text and
     * restarts the timer.
     */
    public void showQuadText(String t) {
        quadNumText.setText(t);
        quadNumText.setVisibility(View.VISIBLE);
        mainHandler.removeCallbacks(hideTextTask);
        mainHandler.postDelayed(hideTextTask, 5000);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Notification entry: all channels in the single layout, focused on the channel whose
        // device id and channel id match the arguments. If none matches, selectedChannel keeps its
        // value of 0.
        if (comingFrom.equals(COMING_FROM_NOTIFICATION)) {
            channels = AppState.cloudStore.getChannels();
            layoutMode = 1;
            for (int i = 0; i < channels.size(); i++) {
                DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean channelInfo = channels.get(i);
                if(channelInfo.deviceId.equals(deviceSn) && Integer.parseInt(channelInfo.channelId) ==channelIdArg)
                {
                    selectedChannel = i;
                    deviceDetail = AppState.cloudStore.getDeviceById(channels.get(i).deviceId);
                    break;
                }
            }
            if(channels.size()>0){
                // A double-click can later return to quad, or to single when there is just one
                // channel. The page is the one holding the selected channel: channel 5 gives 5 / 4
                // + 1 = page 2.
                previousLayoutMode = getGridCount(channels.size());
            currentPage = selectedChannel / 4 + 1;}
            else {
                // With an empty list there is no layout to return to and the page is 0.
                previousLayoutMode = 0;
                currentPage = 0;
            }

        }

        // Device entry: only that device's channels, starting on page 1 with the first channel
        // selected; zero or one channel gives the single layout, more give quad.
        if (comingFrom.equals(COMING_FROM_DEVICE)) {
            channels = AppState.cloudStore.getChannelsByDevice(deviceSn);
            layoutMode = getGridCount(channels.size());
            previousLayoutMode = 0;
            selectedChannel = 0;
            currentPage = 1;
            deviceDetail = AppState.cloudStore.getDeviceById(deviceSn);
        }
        // Alarm entry: all channels with the first one selected, so deviceDetail comes from the
        // first channel's device; the list must hold at least one channel here.
        if (comingFrom.equals(COMING_FROM_ALARM)) {
            channels = AppState.cloudStore.getChannels();
            layoutMode = getGridCount(channels.size());
            selectedChannel = 0;
            deviceDetail = AppState.cloudStore.getDeviceById(channels.get(0).deviceId);
            previousLayoutMode = 0;
            currentPage = 1;
        }

        setHasOptionsMenu(true);

        // Every view is looked up once here; the orientation, PTZ and click code all use these
        // fields without looking them up again.
        rootView = inflater.inflate(R.layout.fragment_media_live, container, false);
        portraitMenu = rootView.findViewById(R.id.live_menu_portrait);
        portraitPauseButton = rootView.findViewById(R.id.live_pauseplay_portrait);
        portraitModeButton = rootView.findViewById(R.id.live_mode_portrait);
        portraitSoundButton = rootView.findViewById(R.id.live_sound_portrait);
        portraitLayoutButton = rootView.findViewById(R.id.live_layout_portrait);
        portraitScaleButton = rootView.findViewById(R.id.live_scale_portrait);
        quadNumText = rootView.findViewById(R.id.live_quad_num);
        ptzEnlargeButton = rootView.findViewById(R.id.live_main_ptz_enlarge);
        ptzNarrowButton = rootView.findViewById(R.id.live_main_ptz_narrow);
        ptzCloseButton = rootView.findViewById(R.id.live_main_ptz_close);
        ptzPad = rootView.findViewById(R.id.live_main_ptz_pad);

        landMenu = rootView.findViewById(R.id.live_menu_land);
        landPauseButton = rootView.findViewById(R.id.live_pauseplay_land);
        landModeButton = rootView.findViewById(R.id.live_mode_land);
        landSoundButton = rootView.findViewById(R.id.live_sound_land);
        landLayoutButton = rootView.findViewById(R.id.live_layout_land);
        landSnapshotButton = rootView.findViewById(R.id.live_snapshot_land);
        landTalkButton = rootView.findViewById(R.id.live_talk_land);
        landRecordButton = rootView.findViewById(R.id.live_record_land);
        landPtzButton = rootView.findViewById(R.id.live_ptz_land);
        landScaleButton = rootView.findViewById(R.id.live_scale_land);
        landPtzLayout = rootView.findViewById(R.id.live_land_ptz);
        landPtzPad = rootView.findViewById(R.id.live_land_ptz_pad);
        landPtzEnlargeButton = rootView.findViewById(R.id.live_land_ptz_enlarge);
        landPtzNarrowButton = rootView.findViewById(R.id.live_land_ptz_narrow);

        mainLayout =  rootView.findViewById(R.id.live_main_layout);
        mainPtzLayout = rootView.findViewById(R.id.live_main_layout_ptz);
        previewRoot = rootView.findViewById(R.id.preview_root);

        mainSnapshotButton = rootView.findViewById(R.id.live_main_snapshot);
        // These touch listeners only swap the pressed and normal icons; returning false leaves the
        // event unconsumed, so onClick still fires for the same tap.
        mainSnapshotButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mainSnapshotButton.setImageResource(R.drawable.ic_live_snapshot_h);
                        break;

                    case MotionEvent.ACTION_UP:
                        mainSnapshotButton.setImageResource(R.drawable.ic_live_snapshot_n);
                        break;

                    default:
                        break;
                }
                return false;
            }
        });

        mainTalkButton = rootView.findViewById(R.id.live_main_talk);
        mainTalkButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {

                // The talk capability comes from the channel on an NVR and from the device on an
                // IPC; any other catalog keeps the literal "IPC", which contains neither AudioTalk
                // token, so the button is not highlighted.
                String ability = "IPC";
                if (deviceDetail.catalog.equals("NVR")) {
                    ability = channels.get(selectedChannel).ability;
                } else if (deviceDetail.catalog.equals("IPC")) {
                    ability = deviceDetail.ability;
                }
                // Without a talk capability the icon is left alone; the click still reaches
                // onClick, which shows the talk-impossible toast.
                if (!ability.contains("AudioTalkV1") && !ability.contains("AudioTalk"))
                    return false;
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mainTalkButton.setImageResource(R.drawable.ic_live_talk_h);
                        break;

                    case MotionEvent.ACTION_UP:
                        mainTalkButton.setImageResource(R.drawable.ic_live_talk_n);
                        break;

                    default:
                        break;
                }
                return false;
            }
        });

        mainRecordButton = rootView.findViewById(R.id.live_main_record);
        mainRecordButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mainRecordButton.setImageResource(R.drawable.ic_live_record_h);
                        break;

                    case MotionEvent.ACTION_UP:
                        mainRecordButton.setImageResource(R.drawable.ic_live_record_n);
                        break;

                    default:
                        break;
                }
                return false;
            }
        });

        mainPtzButton = rootView.findViewById(R.id.live_main_ptz);
        mainPtzButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mainPtzButton.setImageResource(R.drawable.ic_live_ptz_h);
                        break;

                    case MotionEvent.ACTION_UP:
                        mainPtzButton.setImageResource(R.drawable.ic_live_ptz_n);
                        break;

                    default:
                        break;
                }
                return false;
            }
        });

        // One listener serves both narrow buttons; it casts the touched view to ImageView, so it
        // may only be attached to image views.
        View.OnTouchListener oNarrow = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) v).setImageResource(R.drawable.ic_live_ptz_narrow_h);
                        break;

                    case MotionEvent.ACTION_UP:
                        ((ImageView) v).setImageResource(R.drawable.ic_live_ptz_narrow_n);
                        break;

                    default:
                        break;
                }
                return false;
            }
        };

        ptzNarrowButton.setOnTouchListener(oNarrow);
        landPtzNarrowButton.setOnTouchListener(oNarrow);

        // The same pressed-and-normal icon scheme, shared by both enlarge buttons.
        View.OnTouchListener oEnlarge = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) v).setImageResource(R.drawable.ic_live_ptz_enlarge_h);
                        break;

                    case MotionEvent.ACTION_UP:
                        ((ImageView) v).setImageResource(R.drawable.ic_live_ptz_enlarge_n);
                        break;

                    default:
                        break;
                }
                return false;
            }
        };


        ptzEnlargeButton.setOnTouchListener(oEnlarge);
        landPtzEnlargeButton.setOnTouchListener(oEnlarge);

        // Each click goes to onClick, which dispatches on the view id.
        portraitMenu.setOnClickListener(this);
        portraitPauseButton.setOnClickListener(this);
        portraitModeButton.setOnClickListener(this);
        portraitSoundButton.setOnClickListener(this);
        portraitLayoutButton.setOnClickListener(this);
        portraitScaleButton.setOnClickListener(this);

        landMenu.setOnClickListener(this);
        landPauseButton.setOnClickListener(this);
        landModeButton.setOnClickListener(this);
        landSoundButton.setOnClickListener(this);
        landLayoutButton.setOnClickListener(this);
        landSnapshotButton.setOnClickListener(this);
        landTalkButton.setOnClickListener(this);
        landRecordButton.setOnClickListener(this);
        landScaleButton.setOnClickListener(this);
        landPtzButton.setOnClickListener(this);

        mainSnapshotButton.setOnClickListener(this);
        mainTalkButton.setOnClickListener(this);
        mainRecordButton.setOnClickListener(this);
        mainPtzButton.setOnClickListener(this);

        ptzCloseButton.setOnClickListener(this);
        ptzEnlargeButton.setOnClickListener(this);
        ptzNarrowButton.setOnClickListener(this);
        landPtzEnlargeButton.setOnClickListener(this);
        landPtzNarrowButton.setOnClickListener(this);


        // Order matters: the play windows and their frames must exist before updateGridLayout puts
        // them into the grid, and the PTZ pads are wired last.
        initPlayWindows();

        updateGridLayout(getResources().getConfiguration().orientation);

        setupRudderListeners();

        return rootView;
    }

    /**
     * Rebuilds the grid for the current layoutMode and the given orientation. It picks the column
     * and cell counts and layout icons, sizes the video container and each cell from the screen
     * metrics, and then adds the reused frames again.
     */
    private void updateGridLayout(int orientation) {
        if (layoutMode == 1) {
            gridDivisor = 1;
            itemsPerPage = 1;
            portraitLayoutButton.setImageResource(R.drawable.ic_live_onesplit_n);
            landLayoutButton.setImageResource(R.drawable.ic_live_onesplit_n);
        } else if (layoutMode == 2) {
            gridDivisor = 2;
            itemsPerPage = 4;
            portraitLayoutButton.setImageResource(R.drawable.ic_live_foursplit_n);
            landLayoutButton.setImageResource(R.drawable.ic_live_foursplit_n);
        }

        // The container is as wide as the screen. In portrait its height is three quarters of the
        // width for a 4:3 picture, so 1080 pixels wide gives 810 high; in landscape it takes the
        // full screen height.
        windowContainer = rootView.findViewById(R.id.live_window);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) windowContainer.getLayoutParams();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int w = layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = (orientation == Configuration.ORIENTATION_PORTRAIT)? w * 3 / 4 : displayMetrics.heightPixels;
        layoutParams.setMargins(0, 0, 0,0);
        windowContainer.setLayoutParams(layoutParams);

        GridLayout gridLayout = rootView.findViewById(R.id.GridLayout);
        // The cells are reused, so the grid is emptied before they are added again with their new
        // sizes.
        gridLayout.removeAllViews();
        gridLayout.setColumnCount(gridDivisor);

        for (int i = 0; i < itemsPerPage; i++)
        {

            int src;

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.setMargins(1, 1, 1, 1);
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                 // Each cell gets an equal share of the width minus one pixel per column plus one
                 // more. For quad on a 1080-pixel screen that is (1080 - 2 - 1) / 2 = 538, and the
                 // portrait height is 1080 * 3 / 4 / 2 = 405.
                 params.width = (displayMetrics.widthPixels - gridDivisor - 1) / gridDivisor;
                 params.height = displayMetrics.widthPixels * 3 / 4 / gridDivisor;
            } else {
                 params.width = (displayMetrics.widthPixels - gridDivisor - 1) / gridDivisor;
                 params.height = (displayMetrics.heightPixels - gridDivisor - 1) / gridDivisor;
            }

            frameLayouts.get(i).setLayoutParams(params);
            // In the single layout the only cell shown is the selected channel's own frame, so its
            // stream stays on screen unchanged; in quad, cell i holds frame i.
            if (layoutMode == 1 && i == 0 ) {
                src = selectedChannel % 4;
            } else {
                src = i;
            }
            gridLayout.addView(frameLayouts.get(src), params);
        }

        // Tapping the grid toggles the landscape menu; in portrait toggleLandMenu does nothing.
        gridLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLandMenu();
            }
        });
    }

    /**
     * Wires one shared listener to both the portrait pad and the landscape pad, so either pad
     * drives the same PTZ commands on the selected channel.
     */
    private void setupRudderListeners() {
        LcCloudRudderView.RudderListener rudderListener = new LcCloudRudderView.RudderListener()
            {
                 @Override
                 public void onDownDirection(SlideDirection direction)
                {
                    // Pressing a direction sends a short 200 ms move.
                    sendPtzCommand(direction, 200L, false);
                }

                 @Override
                 public void onTap()
                 {
                 }

                 @Override
                 public void onInnerCircleDraging() {
                 }

                 @Override
                 public void onMovingDirection(SlideDirection direction) {
                     scheduleHideMenu();
                     // releasing the pad stops the last movement, a new direction starts a long movement
                     if(direction == null && lastDirection != null) {
                          sendPtzCommand(lastDirection, 200L, true);
                          lastDirection = null;
                      } else {
                          // Repeated reports of the same direction send nothing, so one drag
                          // issues a single 30-second move until the direction changes or the pad
                          // is released.
                          if(direction != lastDirection) {
                              lastDirection = direction;
                              sendPtzCommand(lastDirection, 30000L, false);
                          }
                     }
                 }
            };

        ptzPad.setRudderListener(rudderListener);
        landPtzPad.setRudderListener(rudderListener);
    }

    /**
     * Receives SDK events for all four windows. Each callback hops to the UI thread before
     * touching views or fields, and turns its window index into a channel with index +
     * (currentPage - 1) * 4; window 1 on page 3 is channel 9.
     */
    private class PlayerListener extends LCOpenSDK_EventListener
    {
        @Override
        public void onControlClick(final int index, float x, float y)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    toggleLandMenu();
                    // In the single layout a tap only toggles the menu. In quad it moves the
                    // selection border to the tapped window, unless that window has no channel,
                    // such as window 3 on page 2 of six channels.
                    int channel = index + (currentPage - 1) * 4;
                    if (layoutMode != 1 && channel < channels.size()) {
                        selectGridView(selectedChannel % 4, false);
                        selectGridView(channel % 4, true);
                        selectedChannel = channel;
                        deviceDetail = AppState.cloudStore.getDeviceById(channels.get(selectedChannel).deviceId);
                    }
                }
            });
        }


        @Override
        public void onPlayBegan(final int index)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    int channel = index + (currentPage - 1) * 4;
                    // This is the only place isPlaying becomes true, so the pause, PTZ, sound,
                    // talk and record checks follow the stream actually starting rather than the
                    // request.
                    liveInfo.liveInfoArrayList.get(channel).isPlaying = true;
                    // handler belongs to the base class; the spinner is hidden only while the
                    // fragment is still attached and has a view.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                if (isAdded() && getView() != null)
                                    progressBars.get(index).setVisibility(View.INVISIBLE);
                            }
                        });
                    }

                    // Draws the border again once the selected channel's stream starts.
                    if (channel == selectedChannel) {
                        selectGridView(selectedChannel % 4, true);
                    }
                }
            });
        }

        @Override
        public void onStreamCallback(int index, byte[] data, int length) {

        }

        @Override
        public void onPlayerResult(final int winIndex, final String code, final int source) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Decides from the result source and code whether this window's stream is
                    // stopped; sources not listed in the switch keep playing.
                    boolean stopWin = false;
                    switch (source) {
                        // Source 99 always stops the window.
                        case 99:
                            stopWin = true;
                            break;
                        // Source 5: code 1000005 stops; codes 1000, 0 and 4000 keep playing; any
                        // other code stops.
                        case 5:
                            if (code.equals("1000005")) {
                                stopWin = true;
                                break;
                            }
                            if (code.equals("1000") || code.equals("0") || code.equals("4000")) {
                                stopWin = false;
                                break;
                            }
                            stopWin = true;
                            break;
                        case 0:
                            // There is no break after this if: other source 0 codes fall into case
                            // 1 and keep playing.
                            if (code.equals("0") || code.equals("1") || code.equals("3") || code.equals("7")) {
                                stopWin = true;
                                break;
                            }
                        case 1:
                            stopWin = false;
                            break;
                    }

                    if (stopWin)
                    {
                        // The channel is worked out from the current page, so a result that
                        // arrives after a page change stops the channel now shown in that window.
                        stopSingleWindow(winIndex, (currentPage - 1) * 4 + winIndex, -1, false);
                    }
                }
            });
        }

        @Override
        public void onWindowLongPressBegin(int index, Direction direction, float x, float y) {

        }

        @Override
        public void onWindowLongPressEnd(int index) {

        }

        @Override
        public void onWindowDBClick(final int index, float x, float y) {
            getActivity().runOnUiThread(new Runnable()
            {
                public void run() {
                    // An open PTZ panel in the single layout is closed first, so the layout switch
                    // never leaves the panel over the grid.
                    if(ptzOpen && layoutMode == 1) {
                        togglePtz();
                    }
                    handleWindowDbClick(index);
                }
            });
        }


        @Override
        public boolean onSlipBegin(final int index, final LCOpenSDK_EventListener.Direction direction, float x, float y)
        {   
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Swiping pages only in quad. pages is the channel count divided by four,
                    // rounded up: 10 channels give 3 pages, and the last page shows channels 8 and
                    // 9 with two empty windows.
                    if (layoutMode == 2) {
                        final int pages = (channels.size() + 3) / 4;

                        // A rightward swipe goes back a page. It stops the four current streams,
                        // which also ends recording and sound, steps the page, selects the new
                        // page's first channel, rebuilds the grid and starts the four new streams.
                        if (direction == Direction.Right) {
                            if (currentPage == 1) return;

                            selectGridView(selectedChannel % 4, false);

                            for (int i = 0; i < 4; i++) {
                                stopSingleWindow(i, (currentPage - 1) * 4 + i, -1, false);
                            }

                            currentPage--;
                            showQuadText("  " + currentPage + "/" + pages + "  ");
                            selectedChannel = (currentPage - 1) * 4;
                            deviceDetail = AppState.cloudStore.getDeviceById(channels.get(selectedChannel).deviceId);
                            selectGridView(selectedChannel % 4, true);
                            updateGridLayout(getResources().getConfiguration().orientation);
                            for (int i = 0; i < 4; i++) {
                                playSingleWindow(i, (currentPage - 1) * 4 + i, -1);
                            }
                            return;
                        }

                        // A leftward swipe moves forward a page in the same order, and stops at
                        // the last page.
                        if (direction == Direction.Left) {
                            if (currentPage == pages)  return;

                            selectGridView(selectedChannel % 4, false);

                            for (int i = 0; i < 4; i++) {
                                stopSingleWindow(i, (currentPage - 1) * 4 + i, -1, false);
                            }

                            currentPage++;
                            showQuadText("  " + currentPage + "/" + pages + "  ");
                            selectedChannel = (currentPage - 1) * 4;
                            deviceDetail = AppState.cloudStore.getDeviceById(channels.get(selectedChannel).deviceId);
                            selectGridView(0, true);
                            updateGridLayout(getResources().getConfiguration().orientation);
                            for (int i = 0; i < 4; i++)
                            {
                                playSingleWindow(i, (currentPage - 1) * 4 + i, -1);
                            }
                            return;
                        }
                    }
                }
            });
            return false;
        }

        @Override
        public void onSlipping(final int index, LCOpenSDK_EventListener.Direction direction, float startX, float startY, final float x, final float y)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Panning is ignored while PTZ is open, as pinch zoom is.
                    if(ptzOpen)
                    {
                        return;
                    }

                    // Panning applies only to a window zoomed in beyond scale 1; index % 4 maps
                    // the reported index onto one of the four windows.
                    final int arrayIndex = index%4;
                    if(playWindows.get(arrayIndex).getScale() > 1)
                    {
                        playWindows.get(arrayIndex).doTranslate(x, y);
                    }
                }
            });

        }

        @Override
        public void onSlipEnd(int index, LCOpenSDK_EventListener.Direction direction, float x, float y)
        {
        }

        @Override
        public void onZooming(final int index, final float dscale)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // index is used directly here, while onSlipping reduces it with % 4.
                    if(!ptzOpen)
                    {
                        playWindows.get(index).doScale(dscale);
                    }
                }
            });
        }

        @Override
        public void onZoomEnd(final int index, LCOpenSDK_EventListener.ZoomType zoomType) {
        }

    }

    /**
     * Receives results of the two-way talk session; it only acts on the final result and on the
     * ready signal.
     */
    private class TalkListener extends LCOpenSDK_TalkerListener{

        @Override
        public void onTalkResult(final String code, final int resultSource)
        {
            super.onTalkResult(code, resultSource);
            // The talk is kept only when the source is not 99 and the code is "4"; every other
            // result, including any code not named here, ends the talk on the UI thread.
            final boolean keepTalk = resultSource != 99
                    && !code.equals("-1000")
                    && !code.equals("0")
                    && !code.equals("1")
                    && !code.equals("3")
                    && code.equals("4");
             getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (!keepTalk)
                    {
                        stopTalk();
                    }
                }
            });
        }

        @Override
        public void onDataLength(int length) {
            super.onDataLength(length);
        }

        @Override
        public void onAudioReceive(byte[] data, int length, int audioType, int sampleRate, int sampleDepth) {
            super.onAudioReceive(data, length, audioType, sampleRate, sampleDepth);
        }
        @Override
        public void onAudioRecord(byte[] data, int length, int audioType, int sampleRate, int sampleDepth) {
            super.onAudioRecord(data, length, audioType, sampleRate, sampleDepth);
        }

        @Override
        public void onTalkPlayReady() {
            super.onTalkPlayReady();
            // Moves talk from opening to open; after this the mode button no longer stops it.
            talkState = TalkState.talk_open;
        }
    }

    /**
     * Zero or one channel gives the single layout (1); two or more give quad (2).
     */
    private int getGridCount(int channelsCount) {
        if (channelsCount == 0 || channelsCount == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Runs on the UI thread, because SDK callbacks call it as well as click handlers.
     */
    private void selectGridView(final int indexWin, final boolean select) {

        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Single mode has no selection border.
                if (layoutMode == 1) {
                    return;
                } else {
                    selectViews.get(indexWin).setVisibility(select ? View.VISIBLE : View.INVISIBLE);
                }

            }
        });
    }

    /**
     * Landscape only. Showing the menu also shows the PTZ pad when PTZ is open, and hiding the
     * menu hides both. Either way the 10-second auto-hide starts again.
     */
    private void toggleLandMenu()
    {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landMenu.getVisibility() == View.VISIBLE) {
                landMenu.setVisibility(View.GONE);
                landPtzLayout.setVisibility(View.GONE);
            } else {
                if(ptzOpen) {
                    landPtzLayout.setVisibility(View.VISIBLE);
                }
                landMenu.setVisibility(View.VISIBLE);
            }
            scheduleHideMenu();
        }
    }

    @Override
    public void onClick(View view)
    {
        String ability= "IPC";
        int id = view.getId();
        // On API levels below 23 permissions are granted at install, so the check counts as passed
        // there.
        boolean writePermissionGranted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        switch(id) {
            case R.id.live_ptz_land:
            case R.id.live_main_ptz:
                scheduleHideMenu();
                // PTZ needs a live stream on the selected channel. In quad the selected window is
                // first expanded to the single view, and then the panel toggles.
                if(!liveInfo.liveInfoArrayList.get(selectedChannel).isPlaying)
                    return;
                if(layoutMode!=1)
                    handleWindowDbClick(selectedChannel % 4);
                togglePtz();
                return;

            case R.id.live_main_ptz_close:

                // In the single layout this returns to the earlier layout when there is one; the
                // rest resets the PTZ state and brings back the portrait button bar.
                handleWindowDbClick(selectedChannel % 4);

                ptzOpen = false;

                mainPtzButton.setImageResource(R.drawable.ic_live_ptz_n);

                landPtzButton.setImageResource(R.drawable.ic_live_ptz_n);
                mainLayout.setVisibility(View.VISIBLE);
                mainPtzLayout.setVisibility(View.GONE);
                return;

            case R.id.live_mode_land:
            case R.id.live_mode_portrait:

                // Only a talk that is still opening is stopped here; an open talk carries on.
                if(talkState == TalkState.talk_opening) {
                    stopTalk();
                }
                // bateMode flips between 0 and 1: 1 shows the SD icon and 0 the HD icon. The
                // selected window is then played again so the new mode takes effect. Any other
                // value leaves everything unchanged.
                int bitrate = liveInfo.liveInfoArrayList.get(selectedChannel).bateMode;
                if(bitrate == 0) {
                    liveInfo.liveInfoArrayList.get(selectedChannel).bateMode = 1;
                    portraitModeButton.setImageResource(R.drawable.ic_live_sd_n);
                    landModeButton.setImageResource(R.drawable.ic_live_sd_n);
                    if (this.layoutMode == 1) {
                        playSingleWindow(selectedChannel % 4, selectedChannel, -1);
                        return;
                    }
                } else if(bitrate == 1) {
                    liveInfo.liveInfoArrayList.get(selectedChannel).bateMode = 0;
                    portraitModeButton.setImageResource(R.drawable.ic_live_hd_n);
                    landModeButton.setImageResource(R.drawable.ic_live_hd_n);
                    if (this.layoutMode == 1) {
                        playSingleWindow(selectedChannel % 4, selectedChannel, -1);
                        return;
                    }
                } else
                    return;

                playSingleWindow(selectedChannel % 4, selectedChannel, -1);
                break;
            case R.id.live_sound_land:
            case R.id.live_sound_portrait:
                // Sound toggles only while no talk is active and the selected channel is playing;
                // the flag and icons change only when the SDK call returned 0.
                if(talkState == TalkState.talk_close && liveInfo.liveInfoArrayList.get(selectedChannel).isPlaying)
                {
                    if(liveInfo.liveInfoArrayList.get(selectedChannel).isOpenSound)
                    {
                        if(!closeAudio(selectedChannel % 4)) return;

                        portraitSoundButton.setImageResource(R.drawable.ic_live_audiooff_n);
                        landSoundButton.setImageResource(R.drawable.ic_live_audiooff_n);
                        toast(R.string.video_monitor_sound_close);
                        liveInfo.liveInfoArrayList.get(selectedChannel).isOpenSound = false;
                    }
                    else
                    {
                        if(!openAudio(selectedChannel % 4)) return;

                        portraitSoundButton.setImageResource(R.drawable.ic_live_audioon_n);
                        landSoundButton.setImageResource(R.drawable.ic_live_audioon_n);
                        toast(R.string.video_monitor_sound_open);
                        liveInfo.liveInfoArrayList.get(selectedChannel).isOpenSound = true;
                    }
                    return;
                }
                toast(R.string.video_monitor_load_talk_sound_error);
                return;

            case R.id.live_layout_land:
            case R.id.live_layout_portrait:
                // Single to quad needs more than one channel. The selected channel keeps its
                // stream and the other windows of the page start: page 2 with channel 5 selected
                // starts channels 4, 6 and 7. Slots past the end of the list are skipped by
                // playSingleWindow.
                if(this.layoutMode == 1) {
                    if(this.channels.size() > 1) {
                        this.layoutMode = 2;
                        updateGridLayout(getResources().getConfiguration().orientation);
                        for(int i = 0; i < 4; i++) {
                            int next = (currentPage - 1) * 4 + i;
                            if(next !=this.selectedChannel)
                                playSingleWindow(i, next, -1);
                        }
                        return;
                    }
                    return;
                }
                // Quad to single stops every stream on the page except the selected one.
                if(this.layoutMode == 2) {
                    this.layoutMode = 1;
                    updateGridLayout(getResources().getConfiguration().orientation);
                    for(int i = 0; i < 4; i++) {
                        int next = (currentPage - 1) * 4 + i;
                        if(next !=this.selectedChannel)
                            stopSingleWindow(i, next, -1, false);
                    }
                    return;
                }
                return;

            case R.id.live_pauseplay_land:
            case R.id.live_pauseplay_portrait:
                // isPlaying changes only in onPlayBegan and stopSingleWindow, so pressing play
                // switches the icon at once, while the state follows only when the stream starts.
                if(liveInfo.liveInfoArrayList.get(selectedChannel).isPlaying)
                {
                    stopSingleWindow(selectedChannel % 4, selectedChannel, -1, false);
                    portraitPauseButton.setImageResource(R.drawable.ic_live_play_n);
                    landPauseButton.setImageResource(R.drawable.ic_live_play_n);
                    return;
                }
                playSingleWindow(selectedChannel % 4, selectedChannel, -1);
                portraitPauseButton.setImageResource(R.drawable.ic_live_pause_n);
                landPauseButton.setImageResource(R.drawable.ic_live_pause_n);
                return;

            case R.id.live_snapshot_land:
            case R.id.live_main_snapshot:
                // Snapshots and recordings need write access on API 23 and above; without it only
                // a toast appears.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || writePermissionGranted) {
                    captureSnapshot((selectedChannel % 4));
                    return;
                }
                toast(getString(R.string.toast_permission_write_sd_forbidden));
                return;

            case R.id.live_record_land:
            case R.id.live_main_record:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || writePermissionGranted) {
                    if(!liveInfo.liveInfoArrayList.get(selectedChannel).isRecord)
                    {
                        // The landscape menu's auto-hide is cancelled when recording starts, so
                        // the menu stays until the next interaction schedules a hide again.
                        mainHandler.removeCallbacks(hideMenuTask);
                        if(startRecordWindow(selectedChannel % 4))
                        {
                            toastWithImg(getString(R.string.video_monitor_media_record), R.drawable.ic_live_record_h);
                            liveInfo.liveInfoArrayList.get(selectedChannel).isRecord = true;

                            mainRecordButton.setImageResource(R.drawable.ic_live_record_active);

                            landRecordButton.setImageResource(R.drawable.ic_live_record_h);
                        }
                    }
                    else
                    {
                        // A second press stops recording and adds the file to the gallery.
                        stopRecordWindow(selectedChannel%4, selectedChannel);
                    }
                    return;
                }
                toast(getString(R.string.toast_permission_write_sd_forbidden));
                return;

            case R.id.live_scale_land:
                // The landscape scale button forces portrait and the portrait one forces
                // landscape.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                onPortraitMode();
                return;

            case R.id.live_scale_portrait:
                onLandscapeMode();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return;

            case R.id.live_talk_land:
            case R.id.live_main_talk:
                // Uses the same capability rule as the talk button's touch listener; without an
                // AudioTalk capability the click only shows a toast.
                ability= "IPC";
                if (deviceDetail.catalog.equals("NVR")) {
                    ability = channels.get(selectedChannel).ability;
                } else if (deviceDetail.catalog.equals("IPC")) {
                    ability = deviceDetail.ability;
                }
                if (!ability.contains("AudioTalkV1") && !ability.contains("AudioTalk")) {
                        toast(R.string.video_monitor_media_talk_impossible);
                        return;
                }

                // An opening or open talk is stopped; a closed one starts after the microphone
                // permission check.
                switch(talkState) {
                    case talk_open:
                    case talk_opening:
                        stopTalk();
                        return;
                    case talk_close:
                        startTalkWithPermission();
                        return;
                }
        }
    }

    /**
     * Swaps the portrait and landscape controls and keeps the PTZ panel matching ptzOpen in the
     * new orientation. It then resizes the grid, because cell sizes depend on orientation.
     */
    @Override
    protected void onOrientationChanged(final Configuration newConfig)
    {
        super.onOrientationChanged(newConfig);
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    previewRoot.setBackgroundColor(getResources().getColor(R.color.lc_starting_bg_color));
                    portraitMenu.setVisibility(View.GONE);
                    landMenu.setVisibility(View.VISIBLE);
                    scheduleHideMenu();
                    mainPtzLayout.setVisibility(View.GONE);
                    if (ptzOpen) {
                        landPtzLayout.setVisibility(View.VISIBLE);
                    } else
                        landPtzLayout.setVisibility(View.GONE);
                }
                else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    previewRoot.setBackground(getResources().getDrawable(R.drawable.back_shape));
                    portraitMenu.setVisibility(View.VISIBLE);
                    landMenu.setVisibility(View.GONE);
                    landPtzLayout.setVisibility(View.GONE);
                    if (ptzOpen) {
                        mainPtzLayout.setVisibility(View.VISIBLE);
                        mainLayout.setVisibility(View.GONE);
                    } else {
                        mainPtzLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);
                    }
                }
                updateGridLayout(newConfig.orientation);
            }
        });
    }

    /**
     * Runs after onCreateView has built the four play windows, so each one gets the shared
     * PlayerListener and touch handling before initPlayback.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        windowListener = new PlayerListener();
        for (int i = 0; i < playWindows.size(); i++) {
            LCOpenSDK_PlayWindow playWindow = playWindows.get(i);
            playWindow.setWindowListener(this.windowListener);
            playWindow.openTouchListener();
        }

        initPlayback();
    }

    /**
     * Releases each play window and empties its frame, so that initPlayWindows can build all four
     * again for a new view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        int i = 0;
        while (i < this.playWindows.size()) {
            LCOpenSDK_PlayWindow playWindow = this.playWindows.get(i);
            playWindow.uninitPlayWindow();

            ViewGroup frameLayout = this.frameLayouts.get(i);
            frameLayout.removeAllViews();

            i++;
        }
        GridLayout gridLayout = this.rootView.findViewById(R.id.GridLayout);
        gridLayout.removeAllViews();

        progressBars.clear();
        selectViews.clear();
        channels.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the shutter sound, which lives as long as the fragment.
        shutterSound.release();
    }

    /**
     * Stops the four streams of the current page, which also ends recording and sound; only an
     * open talk is stopped here, not one that is still opening.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopAllPlay(-1);
        if (talkState == TalkState.talk_open)
            stopTalk();
    }

    /**
     * A notification entry plays just the selected channel again; device and alarm entries play
     * the whole current page again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.comingFrom.equals(COMING_FROM_NOTIFICATION)) {
            playSingleWindow(selectedChannel%4, selectedChannel, 0);
        }
        if (this.comingFrom.equals(COMING_FROM_DEVICE) || this.comingFrom.equals(COMING_FROM_ALARM)) {
            for (int i = 0; i < 4; i++)
                playSingleWindow(i, (currentPage - 1) * 4 + i, -1);
        }
        AppState.currentScreen = Screen.VIDEO_LIVE;
    }

    /** The channel whose menu and tools apply: the host opens its recordings. */
    public DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean getSelectedChannel() {
        // selectedChannel indexes the whole list, so this works on any page; it throws when the
        // list is empty.
        return channels.get(selectedChannel);
    }

    /**
     * Values of the coming_from argument; they decide how onCreateView fills channels and picks
     * the first layout.
     */
    public static final String COMING_FROM_NOTIFICATION = "notification";
    public static final String COMING_FROM_DEVICE = "video_device";
    public static final String COMING_FROM_ALARM = "alarm_device";

    /**
     * Builds a PTZ request for the selected channel: Left, Right, Up and Down map to "2", "3", "0"
     * and "1", and a null direction maps to "". isPeek replaces the operation with "10", which the
     * pad sends on release. duration is passed on unchanged (200 or 30000 from the pad).
     */
    private void sendPtzCommand(SlideDirection direction, long duration, boolean isPeek) {
        ControlMovePTZData ptzData = new ControlMovePTZData();
        String directionCmd = "";
        if (direction == SlideDirection.Left) {
            directionCmd = "2";
        } else if (direction == SlideDirection.Right) {
            directionCmd = "3";
        } else if (direction == SlideDirection.Up) {
            directionCmd = "0";
        } else if (direction == SlideDirection.Down) {
            directionCmd = "1";
        }
        String operation = isPeek ? "10" : directionCmd;
        ptzData.data.deviceId = channels.get(selectedChannel).deviceId;
        ptzData.data.channelId = channels.get(selectedChannel).channelId;
        ptzData.data.operation = operation;
        ptzData.data.duration = duration;
        this.deviceService.controlMovePTZ(ptzData);
    }

    /**
     * Creates sixteen idle channel-state entries with bateMode 1, and four frames, each holding an
     * SDK play window, a hidden selection border and a hidden spinner scaled to a fifth. The
     * window, frame and spinner lists are cleared first, so a view built again starts from four
     * fresh windows.
     */
    private void initPlayWindows() {

        liveInfo = new LiveInfoHolder();
        liveInfo.liveInfoArrayList = new ArrayList<LiveInfoHolder.LiveInfo>();
        windowContainer = rootView.findViewById(R.id.live_window);

        this.playWindows.clear();
        this.frameLayouts.clear();
        this.progressBars.clear();

        for (int i = 0; i < 16; i++) {
            LiveInfoHolder.LiveInfo info = new LiveInfoHolder.LiveInfo();
            info.bateMode = 1;
            info.isOpenSound = false;
            info.isPlaying = false;
            info.isRecord = false;
            liveInfo.liveInfoArrayList.add(info);
        }

        for (int j = 0; j < 4; j++) {
            FrameLayout frameLayout = new FrameLayout(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.setMargins(1, 1, 1, 1);
            frameLayout.setLayoutParams(layoutParams);
            frameLayout.setBackgroundColor(Color.BLACK);
            LCOpenSDK_PlayWindow playWin = new LCOpenSDK_PlayWindow();
            playWin.initPlayWindow(getActivity(), frameLayout, j, false);

            Drawable drawable = getResources().getDrawable(R.drawable.grid_item_border_sel);
            ImageView imageView = new ImageView(getContext());
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(View.INVISIBLE);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            frameLayout.addView(imageView);
            this.selectViews.add(imageView);


            ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
            progressBar.setScaleY(0.2f);
            progressBar.setScaleX(0.2f);
            progressBar.setVisibility(View.INVISIBLE);
            this.progressBars.add(progressBar);
            frameLayout.addView(progressBar);
            this.playWindows.add(playWin);
            this.frameLayouts.add(frameLayout);
        }
    }

    /**
     * Switches between the single view and the earlier layout. From single it returns to
     * previousLayoutMode when one is set and starts the page's other windows. From quad, the
     * clicked window's channel becomes selected, the layout is remembered, the other streams stop
     * and the single view shows. Clicks on empty slots are ignored.
     */
    private void handleWindowDbClick(final int indexWin) {

            final int nextChannel = indexWin + (currentPage - 1) * 4;
            if (nextChannel >= this.channels.size()) return;
            if (layoutMode == 1) {
                if (previousLayoutMode > 0) {
                    layoutMode = previousLayoutMode;
                    updateGridLayout(getResources().getConfiguration().orientation);
                    for (int i = 0; i < 4; i++) {
                        int next = (currentPage - 1) * 4 + i;
                        if (next != selectedChannel) {
                            selectGridView(i % 4, false);
                            playSingleWindow(i, next, -1);
                        }
                    }
                    selectGridView(selectedChannel % 4, true);
                }
            } else {
                selectedChannel = nextChannel;
                deviceDetail = AppState.cloudStore.getDeviceById(channels.get(nextChannel).deviceId);
                previousLayoutMode = layoutMode;
                for (int i = 0; i < 4; i++) {
                    int next = (currentPage - 1) * 4 + i;
                    if (next != selectedChannel) {
                        stopSingleWindow(i, next, -1, false);
                    }
                }
                layoutMode = 1;
                updateGridLayout(getResources().getConfiguration().orientation);
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                landMenu.setVisibility(View.VISIBLE);
                scheduleHideMenu();
            }
    }

    private void togglePtz() {
        String ability = "IPC";
        if (deviceDetail.catalog.equals("NVR")) {
            ability = channels.get(selectedChannel).ability;
        } else if (deviceDetail.catalog.equals("IPC")) {
            ability = deviceDetail.ability;
        }
        // Any ability containing "PT" opens the panel, which covers PTZ and PT1 too; for a catalog
        // other than NVR or IPC the literal "IPC" fails, and a toast says there is no PTZ.
        if (ability.contains("PTZ") || ability.contains("PT") || ability.contains("PT1")) {
            if (ptzOpen) {
                landPtzLayout.setVisibility(View.GONE);
                mainPtzLayout.setVisibility(View.GONE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    mainLayout.setVisibility(View.VISIBLE);
                ptzOpen = false;

                mainPtzButton.setImageResource(R.drawable.ic_live_ptz_n);
                landPtzButton.setImageResource(R.drawable.ic_live_ptz_n);
            } else {
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? landPtzLayout : mainPtzLayout).setVisibility(View.VISIBLE);
                // Landscape shows the pad inside the landscape menu; portrait swaps the main
                // button bar for the main PTZ pad.
                ptzOpen = true;

                mainPtzButton.setImageResource(R.drawable.ic_live_ptz_h);
                landPtzButton.setImageResource(R.drawable.ic_live_ptz_h);
                mainLayout.setVisibility(View.GONE);
            }
        } else {
            toast(R.string.video_no_ptz);
        }

    }

    /**
     * Refuses when the selected channel isn't playing. The file title is the channel name with
     * hyphens removed, and the SDK returns 0 on success. indexWin should be the selected channel's
     * window, because the checks and title use selectedChannel.
     */
    public boolean startRecordWindow(int indexWin) {
        if (!this.liveInfo.liveInfoArrayList.get(selectedChannel).isPlaying) {
            toast(this.getString(R.string.video_monitor_video_record_failed));
            return false;
        }
        String title = channels.get(selectedChannel).channelName.replace("-", "");

        recordPath = MediaStorage.getFilePath(MediaStorage.MediaType.DHVideo, title);
        LogUtil.debugLog("Syvoria_MediaPlayOnlineFg", "startRecord videopath:::----start" + recordPath);
        int res = this.playWindows.get(indexWin).startRecord(recordPath, 1, Integer.MAX_VALUE);
        if (res != 0) {
            toast(R.string.video_monitor_video_record_failed);
            return false;
        }
        return true;
    }

    /**
     * Plays the shutter sound, shows the pressed icons during the capture, saves the selected
     * channel's frame to the gallery and toasts whether it worked.
     */
    public void captureSnapshot(int indexWin) {
        shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        mainSnapshotButton.setImageResource(R.drawable.ic_live_snapshot_h);
        landSnapshotButton.setImageResource(R.drawable.ic_live_snapshot_h);
        String result = captureImage(true, indexWin, selectedChannel);
        if (result != null) {
            Toast.makeText(getContext(), getResources().getString(R.string.video_monitor_image_capture_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getResources().getString(R.string.video_monitor_image_capture_failed), Toast.LENGTH_SHORT).show();
        }
        mainSnapshotButton.setImageResource(R.drawable.ic_live_snapshot_n);
        landSnapshotButton.setImageResource(R.drawable.ic_live_snapshot_n);
    }

    /**
     * Ends the window's recording, clears the channel's flag, resets the icons and adds
     * recordPath, the most recently started file, to the gallery.
     */
    public void stopRecordWindow(int indexWin, int indexChan) {
        playWindows.get(indexWin).stopRecord();
        liveInfo.liveInfoArrayList.get(indexChan).isRecord = false;
        toast(getString(R.string.video_monitor_video_record_success));

        mainRecordButton.setImageResource(R.drawable.ic_live_record_n);
        landRecordButton.setImageResource(R.drawable.ic_live_record_n);
        MediaStorage.addVideoToGallery(recordPath);
    }

    /**
     * Starts or restarts a live stream in a window. Slots beyond the list return at once, leaving
     * empty cells on the last page. The spinner stays until onPlayBegan. Bit rate mode and sound
     * come from the channel's liveInfo. channelId must be numeric, or parseInt throws.
     */
    public void playSingleWindow(final int indexWin, final int indexChan, int resolution) {

        if (indexChan >= channels.size()) return;
        progressBars.get(indexWin).setVisibility(View.VISIBLE);
        DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean channelInfo = channels.get(indexChan);

        boolean opt = layoutMode == 1 || layoutMode == 2;
        LCOpenSDK_ParamReal paramReal = new LCOpenSDK_ParamReal(LCDeviceEngine.newInstance().accessToken, channelInfo.deviceId, Integer.parseInt(channelInfo.channelId), channelInfo.deviceId, null, liveInfo.liveInfoArrayList.get(indexChan).bateMode, opt, liveInfo.liveInfoArrayList.get(indexChan).isOpenSound, LIVE_DEFAULT_RESOLUTION);
        this.playWindows.get(indexWin).playRtspReal(paramReal);
    }

    /**
     * Ends recording (saving the file) and live sound for the channel before stopping the stream,
     * then marks the channel not playing. indexChan must be below sixteen, the size of liveInfo. A
     * positive res posts updateChannel(res) while the fragment is attached; every call in this
     * class passes -1.
     */
    public void stopSingleWindow(final int indexWin, final int indexChan, final int res, boolean release) {
        progressBars.get(indexWin).setVisibility(View.INVISIBLE);
        if (liveInfo.liveInfoArrayList.get(indexChan).isRecord) {

            stopRecordWindow(indexWin, indexChan);
        }
        if (liveInfo.liveInfoArrayList.get(indexChan).isOpenSound) {

            closeAudio(indexWin);
            liveInfo.liveInfoArrayList.get(indexChan).isOpenSound = false;
            portraitSoundButton.setImageResource(R.drawable.ic_live_audiooff_n);
            landSoundButton.setImageResource(R.drawable.ic_live_audiooff_n);
        }
        playWindows.get(indexWin).stopRtspReal(release);

        liveInfo.liveInfoArrayList.get(indexChan).isPlaying = false;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    if (isAdded() && res > 0) {
                        updateChannel(res);
                    }
                }
            });
        }
    }

    /**
     * Needs a playing channel. Marks talk as opening, turns off live sound on all four windows,
     * locks the sound buttons and registers the listener before asking the SDK for a talk. NVR
     * talks go to the channel number and other devices use channel -1; an NVR channel without an
     * id aborts through stopTalk.
     */
    public void startTalk() {

        if (!this.liveInfo.liveInfoArrayList.get(selectedChannel).isPlaying) {

            toast(R.string.video_monitor_talk_open_error);
            return;
        }
        talkChannel = selectedChannel;
        toastWithImg(getString(R.string.video_monitor_media_talk), R.drawable.ic_live_talk_h);

        mainTalkButton.setImageResource(R.drawable.ic_live_talk_active);

        landTalkButton.setImageResource(R.drawable.ic_live_talk_h);
        talkState = TalkState.talk_opening;
        if (this.liveInfo.liveInfoArrayList.get(selectedChannel).isOpenSound) {
            this.liveInfo.liveInfoArrayList.get(selectedChannel).isOpenSound = false;
            for (int i = 0; i < this.playWindows.size(); i++) {
                closeAudio(i);
            }
            landSoundButton.setImageResource(R.drawable.ic_live_audiooff_n);
            portraitSoundButton.setImageResource(R.drawable.ic_live_audiooff_n);
        }
        landSoundButton.setClickable(false);
        portraitSoundButton.setClickable(false);

        LCOpenSDK_Talk.setListener(talkerListener);
        int channel = -1;
        if (deviceDetail.catalog.equals("NVR")) {
            if (channels.get(selectedChannel).channelId == null || "".equals(channels.get(selectedChannel).channelId)) {
                stopTalk();
                return;
            }
            channel = Integer.parseInt(channels.get(selectedChannel).channelId);
        }
        LCOpenSDK_Talk.playTalk(new LCOpenSDK_ParamTalk(LCDeviceEngine.newInstance().accessToken, channels.get(selectedChannel).deviceId, channel, channels.get(selectedChannel).deviceId, null, true, "talk"));

    }

    /**
     * The closing toast shows on every call. Until startTalk has set talkChannel nothing else
     * happens; since talkChannel is never reset, every later call runs the teardown that stops the
     * SDK talk, removes the listener and unlocks the sound buttons.
     */
    public void stopTalk() {
        toast(R.string.video_monitor_media_talk_close);
        if (talkChannel < 0) {
            return;
        }
        mainTalkButton.setImageResource(R.drawable.ic_live_talk_n);

        landTalkButton.setImageResource(R.drawable.ic_live_talk_n);
        LCOpenSDK_Talk.stopTalk();
        LCOpenSDK_Talk.setListener(null);
        talkState = TalkState.talk_close;

        portraitSoundButton.setClickable(true);
        landSoundButton.setClickable(true);
    }

    /**
     * With toGallery the image is saved and added to the gallery. Without it, it goes to the
     * cache type and is not added. Returns null when the snapshot call fails.
     */
    public String captureImage(boolean toGallery, int indexWin, int indexChan) {
        // Hyphens are removed from the channel name to form the file title.
        String channelName = channels.get(indexChan).channelName.replace("-", "");
        String path = MediaStorage.getFilePath(toGallery ? MediaStorage.MediaType.DHImage : MediaStorage.MediaType.DHImageCache, channelName);

        int ret = playWindows.get(indexWin).snapShot(path);
        if (ret != 0)
            path = null;
        else if (toGallery) {
            MediaStorage.addImageToGallery(path, getActivity());
        }
        return path;
    }

    /**
     * Returns true only when playAudio returns 0; closeAudio below works the same way with
     * stopAudio.
     */
    public boolean openAudio(int indexWin) {
        return playWindows.get(indexWin).playAudio() == 0;
    }

    public boolean closeAudio(int indexWin) {
        return playWindows.get(indexWin).stopAudio() == 0;
    }

    /**
     * Stops the four windows of the current page, passing res on to each stopSingleWindow.
     */
    public void stopAllPlay(int res) {
        for (int i = 0; i < 4; i++) {
            stopSingleWindow(i, (currentPage - 1) * 4 + i, res, false);
        }
    }

    /**
     * Only checks RECORD_AUDIO: on API 23 and above without it, a toast is shown and no permission
     * request is made.
     */
    public void startTalkWithPermission() {
        final boolean audioPermissionGranted =
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                    (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        if (Build.VERSION.SDK_INT >= 23 && !audioPermissionGranted) {
            toast(getString(R.string.toast_permission_record_audio_forbidden));
            return;
        }
        startTalk();
    }

    }
