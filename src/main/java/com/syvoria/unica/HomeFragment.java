/*
 * Builds a device home screen as a six-page pager and connects its controls to shared device
 * state, the device connection and the host activity. WebPagerAdapter inflates each page when the
 * pager asks for it and calls the matching setup method, which reads AppState.deviceStore and
 * AppState to decide what to show. Device commands fill AppState.connection.ReqOrder and ReqValue
 * and then call a connection method such as historyRequest or armArea. Screen changes go through
 * the host's showScreen. The public update methods repaint status icons and area controls, either
 * inside a given page view or, when passed null, through the activity's view tree. The lifecycle
 * sets things up in order: onAttach takes the listener, onCreate gets the telephony objects,
 * onCreateView makes the handler, and onViewCreated attaches the adapter.
 */
package com.syvoria.unica;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syvoria.common.ChildIdViewPager;
import com.syvoria.common.SlidingTabLayout;
import com.syvoria.common.CommonUtils;
import com.syvoria.mymes.R;

/**
 * Home screen made of a six-page pager. It reads and writes the shared static state in
 * AppState, and its host activity must implement HomeEventListener.
 */
public class HomeFragment extends Fragment {

    /**
     * Host activity cast in onAttach. Every click handler and updateAreaControls call it, so it
     * must be set before any page is instantiated.
     */
    private HomeEventListener listener;

    /**
     * Restored from and written back to the saved-state bundle under "pos_lv_comm". It defaults to
     * 0 when there is no saved state.
     */
    private int savedCommPosition;
    /**
     * First visible row of listView, refreshed by saveListPosition and saved under "pos_lv_photo".
     */
    private int savedPhotoPosition;
    /**
     * Created in onCreateView on the thread that runs it. setupAreaButtons uses it to delay the
     * area panel's expansion.
     */
    private Handler handler;
    /**
     * Obtained in onCreate. It registers callStateListener while a call started from the vigil
     * page is tracked, and unregisters it afterwards.
     */
    private TelephonyManager telephonyManager;
    /**
     * Single listener instance. It is registered with LISTEN_CALL_STATE before a call intent
     * starts, and removed by passing LISTEN_NONE on the same instance.
     */
    private CallStateListener callStateListener;
    /**
     * callRequested and callInProgress form a two-step call tracker. Starting a call sets
     * callRequested. An OFFHOOK report then moves it to callInProgress, and the following IDLE
     * report clears callInProgress and stops listening.
     */
    private boolean callRequested = false;
    private boolean callInProgress = false;
    /**
     * Number read from the device preferences whenever page 5 is instantiated. Both the phone-row
     * click and the permission result dial it, so it holds the value of the most recently built
     * vigil page.
     */
    private String vigilPhone;

    /**
     * Pager found in onViewCreated, which also gives it the id of the area button strip through
     * setChildId.
     */
    private ChildIdViewPager viewPager;
    /**
     * New adapter per created view. Pages are inflated by its instantiateItem.
     */
    private PagerAdapter pagerAdapter;
    /**
     * Button of the currently active area. The area click handler resets its background before
     * replacing it with the clicked button, so it must already point at a button when another area
     * is chosen.
     */
    private Button areaButton;
    /**
     * Status panel on page 0, assigned in instantiateItem before updateAreaControls uses it.
     * animateView slides it out and in on area changes.
     */
    private LinearLayout areaStatLayout;
    /**
     * saveListPosition reads it only when it is not null.
     */
    private ListView listView;

    /**
     * Slides the view vertically by its own height for 100 ms. "expand" moves from one height
     * above to its place; any other action moves from its place to one height above and then hides
     * it. For a 120 px view, expand starts at a y offset of -120 and collapse ends there.
     */
    private void animateView(final View view, String action) {
        TranslateAnimation animation;
        // Only the exact string "expand" expands. Any other value, including "collapse", takes the
        // collapse branch.
        if (action.equals("expand")) {
            animation = new TranslateAnimation(0, 0.0f, -view.getHeight(),0);
            // The view is made visible before the animation starts so that it is drawn while
            // sliding in.
            view.setVisibility(View.VISIBLE);
        } else {
            animation = new TranslateAnimation(0,0.0f,0,-view.getHeight());
            // A TranslateAnimation does not keep its end offset by default, so without this
            // listener the collapsed view would snap back into place. Setting GONE at the end
            // leaves it hidden.
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        // The delay posted in setupAreaButtons uses the same 100, so changing one value without
        // the other changes the timing between collapse and expand.
        animation.setDuration(100);
        // A factor of 0.5 makes the slide accelerate more gently than the default factor of 1.
        animation.setInterpolator(new AccelerateInterpolator(0.5f));
        view.startAnimation(animation);
    }

    /**
     * Contract the host activity must implement. onAttach casts the activity to it and throws
     * ClassCastException if the cast fails.
     */
    public interface HomeEventListener {
        /**
         * A value above zero, or any smoke generator entry, keeps the manage button usable in
         * updateAreaControls.
         */
        int getManageableCount();
        /**
         * Checked at click time before every device command. Anything other than isConnected shows
         * the comConnAbsent toast instead of sending.
         */
        ConnectionState getConnectionState();
        void reloadDevice(int deviceId);
        /**
         * The history requests here pass the waitData text, 0, true, 0 and 0.
         */
        void showWaitMessage(String message, int period, boolean canCancel, int nBackScreen, int command);
        /**
         * Called first in onSaveInstanceState, before this fragment writes its own values.
         */
        void onHomeSaveState();
        /**
         * Every navigation from this fragment passes a null bundle.
         */
        void showScreen(Screen screen, Bundle bundle);
    }

    /**
     * Follows one outgoing call from request to end. When the call finishes it unregisters itself
     * through the fragment's telephonyManager, so listening lasts only for that call.
     */
    class CallStateListener extends PhoneStateListener {

        Context context;

        CallStateListener (Context ctx) {
            context = ctx;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Calls the PhoneStateListener base implementation first, passing the same state and
            // number.
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // OFFHOOK counts only when this fragment started the call. OFFHOOK reports for
                    // other calls leave both flags as they are.
                    if (callRequested)
                    {
                        callRequested = false;
                        callInProgress = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // An IDLE report that arrives before OFFHOOK is ignored because callInProgress
                    // is still false. Listening therefore continues until the requested call has
                    // actually gone off-hook and ended.
                    if (callInProgress)
                    {
                        callInProgress = false;
                        // callStateListener is this same instance, so this removes the
                        // registration made before the call started.
                        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
                    }
                    break;
            }

        }
    }

    /**
     * Records the first visible row so that onSaveInstanceState can store it. It is also called on
     * every page change.
     */
    private void saveListPosition() {

        // When listView is null the previous savedPhotoPosition is kept unchanged.
        if (listView != null) {
            savedPhotoPosition = listView.getFirstVisiblePosition();
        }
    }

    /**
     * Sets up the images page. The photo row always opens PHOTO_LIST. The video row is clickable
     * and visible only when all of the cloud conditions hold; otherwise it is made invisible.
     */
    private void setupImagesPage(View v) {

        LinearLayout llPhoto = (LinearLayout) v.findViewById(R.id.ll_photo);
        llPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showScreen(Screen.PHOTO_LIST, null);
            }
        });
        LinearLayout llVideo = (LinearLayout) v.findViewById(R.id.ll_video);
        // The preferences file is per device. For example, idCurrDevice 3 gives "device_data_3".
        String prefsName = "device_data_" + AppState.idCurrDevice;
        SharedPreferences deviceSP = getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The default "" fails the "Cloud" test, so a device without a stored communication type
        // gets no video row.
        String typeComm = deviceSP.getString(getString(R.string.keyCommunication), "");
        // All five conditions must hold: the communication type is "Cloud", the user role is
        // ADMINISTRATOR, the cloud account user equals "OK", the cloud listener list is empty, and
        // no cloud device is selected. They are checked once, when the page is built.
        if(typeComm.equals("Cloud") && AppState.deviceStore.userRole == DeviceStore.UserRole.ADMINISTRATOR && AppState.cloudStore.account.user.equals("OK") && AppState.cloudStore.listeners.size() == 0 && AppState.cloudStore.selectedDevice == null) {
            llVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Checked at click time. When both account names are non-empty, the cloud user
                    // is "OK" and the names differ, a confirmation dialog is shown instead of the
                    // device list.
                    if (AppState.videoMappingConfig.master_video_account.length() > 0 && AppState.cloudStore.account.deviceName.length() > 0 && AppState.cloudStore.account.user.equals("OK") && !AppState.videoMappingConfig.master_video_account.equals(AppState.cloudStore.account.deviceName)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.video_account_differ);
                        builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The video mapping is reset before the current device is
                                // reloaded. Cancel closes the dialog and changes nothing.
                                AppState.initVideoMapping();
                                listener.reloadDevice(AppState.idCurrDevice);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // An empty cloud device list gives a long toast instead of opening
                        // DEVICE_VIDEO_LIST.
                        if (AppState.cloudStore.getDeviceList().size() == 0) {
                            Toast.makeText(getContext(), R.string.titNoVideoDevice, Toast.LENGTH_LONG).show();
                        } else {
                            listener.showScreen(Screen.DEVICE_VIDEO_LIST, null);
                        }
                    }
                }
            });
            llVideo.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the row's space in the layout, unlike GONE.
            llVideo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the history page, which has three kinds of request: complete, system and per area.
     * Each one checks the connection, shows a cancelable wait message, clears the history flags
     * and index, then sets ReqOrder, ReqValue and dataFolder before calling historyRequest.
     */
    private void setupHistoryPage(View v) {
        TextView tvComplete = (TextView) v.findViewById(R.id.history_complete);
        tvComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConnectionState connState = listener.getConnectionState();
                if (connState == ConnectionState.isConnected) {
                    String waitMsg = getString(R.string.waitData);
                    listener.showWaitMessage(waitMsg, 0, true, 0, 0);

                    // The received flags and the index are cleared before the request is sent, so
                    // the reply is handled from index 0 and not against state left from an earlier
                    // history.
                    AppState.deviceStore.historyComplete = false;
                    AppState.deviceStore.historyReceived = false;
                    AppState.deviceStore.index = 0;

                    //invio il comando
                    AppState.connection.ReqOrder = "C";
                    // Every history request sends AppState.timeoutText as ReqValue.
                    AppState.connection.ReqValue = AppState.timeoutText;
                    // dataFolder is kept equal to ReqOrder so the reply can be matched to the
                    // kind of history requested.
                    AppState.dataFolder = "C";
                    AppState.connection.historyRequest();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Same sequence as the complete history, with "S" as both ReqOrder and dataFolder.
        TextView tvSystem = (TextView) v.findViewById(R.id.history_system);
        tvSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConnectionState connState = listener.getConnectionState();
                if (connState == ConnectionState.isConnected) {
                    String waitMsg = getString(R.string.waitData);
                    listener.showWaitMessage(waitMsg, 0, true, 0, 0);

                    AppState.deviceStore.historyComplete = false;
                    AppState.deviceStore.historyReceived = false;
                    AppState.deviceStore.index = 0;

                    //invio il comando
                    AppState.connection.ReqOrder = "S";
                    AppState.connection.ReqValue = AppState.timeoutText;
                    AppState.dataFolder = "S";
                    AppState.connection.historyRequest();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Looks up rows named "history_area0" to "history_area14". The loop stops at the first id
        // that has no view, so a layout with fewer rows ends early. deviceStore.areas needs an
        // entry for every row that is found.
        for(int i = 0; i<15; i++) {
            String idStr = "history_area" + i;
            int id = CommonUtils.getResourceId(getActivity(), idStr, "id");
            TextView tvArea = (TextView) v.findViewById(id);
            if(tvArea == null) {
                break;
            }
            // The divider next to each row has the row's name plus "d". For example,
            // "history_area3" has "history_area3d".
            idStr = idStr + "d";
            id = CommonUtils.getResourceId(getActivity(), idStr, "id");
            View vArea = v.findViewById(id);

            // Access values other than AREA_ACCESS_NO and AREA_ACCESS_YES leave the row and
            // divider as the layout set them, and the row still gets its tag and click handler.
            switch (AppState.deviceStore.areas[i].access) {
                case AREA_ACCESS_NO:
                    tvArea.setVisibility(View.GONE);
                    vArea.setVisibility(View.GONE);
                    break;
                case AREA_ACCESS_YES:
                    tvArea.setVisibility(View.VISIBLE);
                    vArea.setVisibility(View.VISIBLE);
                    tvArea.setText(AppState.deviceStore.areas[i].name);
                    break;
                default:
                    break;
            }
            // The zero-based area index is stored in the tag and read back by the click handler.
            tvArea.setTag(i);
            tvArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConnectionState connState = listener.getConnectionState();
                    if (connState == ConnectionState.isConnected) {
                        String waitMsg = getString(R.string.waitData);
                        listener.showWaitMessage(waitMsg, 0, true, 0, 0);

                        AppState.deviceStore.historyComplete = false;
                        AppState.deviceStore.historyReceived = false;
                        AppState.deviceStore.index = 0;

                        //invio il comando
                        String cmd = Integer.toString((int) v.getTag() + 1);
                        AppState.connection.ReqOrder = cmd;
                        AppState.connection.ReqValue = AppState.timeoutText;

                        AppState.dataFolder = cmd;
                        AppState.connection.historyRequest();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Builds the area selector on page 0 from buttons "idArea0" to "idArea14" and their "d"
     * dividers. It hides inaccessible areas, labels and highlights the accessible ones, and picks
     * a default active area when none is set.
     */
    private void setupAreaButtons(View v) {

        for(int i = 0; i<15; i++) {
            String idStr = "idArea" + i;
            int id = CommonUtils.getResourceId(getActivity(), idStr, "id");
            Button b = (Button) v.findViewById(id);
            // A missing button ends the loop, in the same way as the history rows.
            if(b == null) {
                break;
            }
            idStr = idStr + "d";
            id = CommonUtils.getResourceId(getActivity(), idStr, "id");
            View vArea = v.findViewById(id);

            switch (AppState.deviceStore.areas[i].access) {
                case AREA_ACCESS_NO:
                    b.setVisibility(View.GONE);
                    vArea.setVisibility(View.GONE);
                    break;
                case AREA_ACCESS_YES:
                    // -1 means no active area yet, so the first accessible area becomes active.
                    // For example, with area 0 inaccessible and area 1 accessible, activeArea
                    // becomes 1. Areas after it do not override the choice.
                    if (AppState.activeArea == -1) {
                        AppState.activeArea = i;
                    }
                    b.setVisibility(View.VISIBLE);
                    // The name is padded with one space on each side.
                    b.setText(" " + AppState.deviceStore.areas[i].name + " ");
                    vArea.setVisibility(View.VISIBLE);
                    // The active area's button is transparent. Every other accessible button gets
                    // background_color, so the transparent button reads as selected.
                    if (i == AppState.activeArea) {
                        b.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        b.setBackgroundColor(getResources().getColor(R.color.background_color));
                    }
                    break;
                default:
                    break;
            }
            // The tag carries the zero-based index that the click handler compares with
            // activeArea.
            b.setTag(i);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button b = (Button) v;
                    int id = (int) v.getTag();
                    // Clicking the area that is already active does nothing, so no animation runs.
                    if (AppState.activeArea != id) {
                        // The collapse runs first. After 100 ms, the same length as the
                        // animateView duration, the active area changes, the controls are refilled
                        // and the layout expands. Until then activeArea still names the old
                        // area, so the collapsing panel shows the old data.
                        animateView(areaStatLayout, "collapse");
                        // The highlight moves at once: the clicked button turns transparent, the
                        // previous one gets background_color back, and areaButton then points at
                        // the new button for the next change.
                        b.setBackgroundColor(Color.TRANSPARENT);
                        areaButton.setBackgroundColor(getResources().getColor(R.color.background_color));
                        areaButton = b;
                        Runnable expand = new Runnable() {
                            @Override
                            public void run() {
                                // id is the clicked button's tag, captured for the delayed run.
                                AppState.activeArea = id;
                                updateAreaControls(null, id);
                                animateView(areaStatLayout, "expand");
                            }
                        };
                        handler.postDelayed(expand, 100);
                    }
                }
            });
        }
    }

    /**
     * Returns the adapter created in onViewCreated. It is null before the view exists.
     */
    public PagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * Returns the pager found in onViewCreated. It is null before the view exists.
     */
    public ChildIdViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one used by the vigil phone row for CALL_PHONE. Other codes are
        // ignored.
        switch (requestCode) {
            case 1: {
                // A denied or empty result does nothing, so no call is placed and no listener is
                // registered.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same steps as the phone-row click: start listening and set callRequested
                    // before starting the call, so the following OFFHOOK report is tracked.
                    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    callRequested = true;
                    // vigilPhone is read again here, after the permission dialog. It holds the
                    // number of the most recently built vigil page.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + vigilPhone));
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Builds the commands page from five rows: outputs, scenarios, event programs, motors and
     * smoke generators. Each row opens its own list screen, and each row and its divider are
     * hidden when AppState has no entries of that kind.
     */
    public void setupOutputsPage(View v) {

        TextView tvOutputs = (TextView) v.findViewById(R.id.cmd_outputs);
        tvOutputs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showScreen(Screen.OUTPUTS_LIST, null);
            }
        });
        // A click listener is set even on rows that are then hidden. Hiding uses GONE, so no space
        // is left behind.
        if (AppState.getEntriesOfType(DeviceStore.DeviceKind.OUT).size() == 0) {
            tvOutputs.setVisibility(View.GONE);
            View vDiv = v.findViewById(R.id.cmd_div_out);
            vDiv.setVisibility(View.GONE);
        }

        TextView tvScenari = (TextView) v.findViewById(R.id.cmd_scenarios);
        tvScenari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showScreen(Screen.SCENARIOS_LIST, null);
            }
        });
        // Scenarios are counted from deviceStore.scenarios directly, not through getEntriesOfType
        // like the other rows.
        if (AppState.deviceStore.scenarios.size() == 0) {
            tvScenari.setVisibility(View.GONE);
            View vDiv = v.findViewById(R.id.cmd_div_sce);
            vDiv.setVisibility(View.GONE);
        }

        TextView tvEventProg = (TextView) v.findViewById(R.id.cmd_eve_prog);
        tvEventProg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showScreen(Screen.EV_PROG_LIST, null);
            }
        });
        if (AppState.getEntriesOfType(DeviceStore.DeviceKind.EVPROG).size() == 0) {
            tvEventProg.setVisibility(View.GONE);
            View vDiv = v.findViewById(R.id.cmd_div_eve);
            vDiv.setVisibility(View.GONE);
        }

        TextView tvMotors = (TextView) v.findViewById(R.id.cmd_motors);
        tvMotors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showScreen(Screen.MOTORS_LIST, null);
            }
        });
        if (AppState.getEntriesOfType(DeviceStore.DeviceKind.MOTOR).size() == 0) {
            tvMotors.setVisibility(View.GONE);
            View vDiv = v.findViewById(R.id.cmd_div_motors);
            vDiv.setVisibility(View.GONE);
        }

        TextView tvSmoke = (TextView) v.findViewById(R.id.cmd_smoke);
        tvSmoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showScreen(Screen.SMOKE_GEN_LIST, null);
            }
        });
        if (AppState.getEntriesOfType(DeviceStore.DeviceKind.SMOKEGEN).size() == 0) {
            tvSmoke.setVisibility(View.GONE);
            View vDiv = v.findViewById(R.id.cmd_div_smoke);
            vDiv.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the system page. The GSM and zones rows always navigate. The utility row is hidden
     * with its divider when every listed feature flag is false and the user list is empty;
     * otherwise it opens UTILITY.
     */
    public void setupSystemPage(View v) {

        TextView tvGsm = (TextView) v.findViewById(R.id.sys_gsm);
        tvGsm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showScreen(Screen.GSM, null);
            }
        });

        TextView tvZone = (TextView) v.findViewById(R.id.sys_zone);
        tvZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showScreen(Screen.ZONES, null);
            }
        });

        TextView tvUtility = (TextView) v.findViewById(R.id.sys_utility);
        // A single true flag or any user keeps the utility row visible and clickable.
        if (AppState.deviceStore.userSetupEnabled == false &&
                AppState.deviceStore.users.isEmpty() &&
                AppState.deviceStore.tastSetupEnabled == false &&
                AppState.deviceStore.radioComAvailable == false &&
                AppState.deviceStore.manutAvailable == false &&
                AppState.deviceStore.testSensorAvailable == false &&
                AppState.deviceStore.testSirenAvailable == false &&
                AppState.deviceStore.onDemandAvailable == false &&
                AppState.deviceStore.onDemandAvailable == false) {
            tvUtility.setVisibility(View.GONE);
            View vDiv = v.findViewById(R.id.sys_div_utility);
            vDiv.setVisibility(View.GONE);
        } else {
            tvUtility.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.showScreen(Screen.UTILITY, null);
                }
            });
        }
    }

    /**
     * All the status-icon updaters follow this pattern. With a page view they search inside it;
     * with null they search the activity's view tree, so the page must already be attached. A
     * missing icon makes them return without change.
     */
    public void updateConnectionIcon(View view) {

        ImageView iv1;

        if (view == null) {
            iv1 = (ImageView) getActivity().findViewById(R.id.homeStatusConnection);
        } else {
            iv1 = (ImageView) view.findViewById(R.id.homeStatusConnection);
        }
        if (iv1 == null) {
            return;
        }
        // connectionIcon values other than the two listed leave the icon's visibility as it was.
        switch (AppState.deviceStore.connectionIcon) {
            case CONNECTION_NO_ICON:
                iv1.setVisibility(View.GONE);
                break;
            case CONNECTION_YES:
                iv1.setVisibility(View.VISIBLE);
                break;
            default:
                return;
        }
    }
    /**
     * Shows or hides the disabled-zones icon from disabledZonesState. Any other value leaves it
     * untouched.
     */
    public void updateDisabledZonesIcon(View view) {

        ImageView iv1;

        if (view == null) {
            iv1 = (ImageView) getActivity().findViewById(R.id.homeStatusDisabledZones);
        } else {
            iv1 = (ImageView) view.findViewById(R.id.homeStatusDisabledZones);
        }
        if (iv1 == null) {
            return;
        }
        switch (AppState.deviceStore.disabledZonesState) {
            case DISABLED_DEVICES_NO_ICON:
                iv1.setVisibility(View.GONE);
                break;
            case DISABLED_DEVICES_YES:
                iv1.setVisibility(View.VISIBLE);
                break;
            default:
                return;
        }
    }
    /**
     * The icon is made visible before the switch, so a batteryState without a case stays visible
     * with its previous image.
     */
    public void updateBatteryIcon(View view) {

        int res;
        ImageView iv1;

        if (view == null) {
            iv1 = (ImageView) getActivity().findViewById(R.id.homeStatusBattery);
        } else {
            iv1 = (ImageView) view.findViewById(R.id.homeStatusBattery);
        }
        if (iv1 == null) {
            return;
        }

        iv1.setVisibility(View.VISIBLE);
        // The five battery states each have their own drawable: absent, three levels, good and
        // dead.
        switch (AppState.deviceStore.batteryState) {
            case BATT_ABSENT:
                res = R.drawable.ic_batt_off;
                break;
            case BATT_LEV_1:
                res = R.drawable.ic_batt_l1;
                break;
            case BATT_LEV_2:
                res = R.drawable.ic_batt_l2;
                break;
            case BATT_LEV_3:
                res = R.drawable.ic_batt_l3;
                break;
            case BATT_GOOD:
                res = R.drawable.ic_batt_l4;
                break;
            case BATT_DEAD:
                res = R.drawable.ic_batt_guasta;
                break;
            default:
                return;
        }
        iv1.setImageResource(res);
    }
    /**
     * Shows or hides the maintenance icon from maintenanceState. Any other value leaves the icon
     * unchanged.
     */
    public void updateMaintenanceIcon(View view) {

        ImageView iv1;

        if (view == null) {
            iv1 = (ImageView) getActivity().findViewById(R.id.homeStatusMainitenance);
        } else {
            iv1 = (ImageView) view.findViewById(R.id.homeStatusMainitenance);
        }
        if (iv1 == null) {
            return;
        }
        switch (AppState.deviceStore.maintenanceState) {
            case MAINTENANCE_NO_ICON:
                iv1.setVisibility(View.GONE);
                break;
            case MAINTENANCE_YES:
                iv1.setVisibility(View.VISIBLE);
                break;
            default:
                return;
        }
    }

    /**
     * Shows or hides the alarm-memory icon from memAlState.
     */
    public void updateMemAlIcon(View view) {

        ImageView iv1;

        if (view == null) {
            iv1 = (ImageView) getActivity().findViewById(R.id.homeStatusMemAll);
        } else {
            iv1 = (ImageView) view.findViewById(R.id.homeStatusMemAll);
        }
        if (iv1 == null) {
            return;
        }
        switch (AppState.deviceStore.memAlState) {
            case MEM_AL_NO_ICON:
                iv1.setVisibility(View.GONE);
                break;
            case MEM_AL_YES:
                iv1.setVisibility(View.VISIBLE);
                break;
            default:
                return;
        }
    }

    /**
     * Shows or hides the message icon from messageState.
     */
    public void updateMessageIcon(View view) {

        ImageView iv1;

        if (view == null) {
            iv1 = (ImageView) getActivity().findViewById(R.id.homeStatusMessage);
        } else {
            iv1 = (ImageView) view.findViewById(R.id.homeStatusMessage);
        }
        if (iv1 == null) {
            return;
        }
        switch (AppState.deviceStore.messageState) {
            case MESSAGES_NO_ICON:
                iv1.setVisibility(View.GONE);
                break;
            case MESSAGES_YES:
                iv1.setVisibility(View.VISIBLE);
                break;
            default:
                return;
        }
    }

    /**
     * Like the battery icon: the icon is made visible first, and only OFF and ON change its image.
     */
    public void updatePowerIcon(View view) {

        int res;
        ImageView iv1;

        if (view == null) {
            iv1 = (ImageView) getActivity().findViewById(R.id.homeStatusPower);
        } else {
            iv1 = (ImageView) view.findViewById(R.id.homeStatusPower);
        }
        if (iv1 == null) {
            return;
        }

        iv1.setVisibility(View.VISIBLE);
        switch (AppState.deviceStore.powerState) {
            case OFF:
                res = R.drawable.ic_power_off;
                break;
            case ON:
                res = R.drawable.ic_power_on;
                break;
            default:
                return;
        }
        iv1.setImageResource(res);
    }

    /**
     * Shows or hides the assistance icon from assistanceState.
     */
    public void updateAssistanceIcon(View view) {

        ImageView iv1;

        if (view == null) {
            iv1 = (ImageView) getActivity().findViewById(R.id.homeStatusAssistance);

        } else {
            iv1 = (ImageView) view.findViewById(R.id.homeStatusAssistance);

        }
        if (iv1 == null) {
            return;
        }
        switch (AppState.deviceStore.assistanceState) {
            case ASSISTANCE_NO_ICON:
                iv1.setVisibility(View.GONE);
                break;
            case ASSISTANCE_YES:
                iv1.setVisibility(View.VISIBLE);
                break;
            default:
                return;
        }
    }

    /**
     * Only this updater checks for a missing activity on the null-view path, so it can be called
     * after the fragment has detached.
     */
    public void updateGsmIcon(View view) {

        int res;
        ImageView iv1;

        if (view == null) {
            if (getActivity() == null) {
                return;
            }
            iv1 = (ImageView) getActivity().findViewById(R.id.homeStatusGsm);
        } else {
            iv1 = (ImageView) view.findViewById(R.id.homeStatusGsm);
        }
        if (iv1 == null) {
            return;
        }
        // GSM_NO_ICON hides the icon and returns before any image is set. The other levels map one
        // step down, for example GSM_3 gives ic_gsm_l2 and GSM_1 gives ic_gsm_off.
        switch (AppState.deviceStore.gsmState) {
            case GSM_NO_ICON:
                iv1.setVisibility(View.GONE);
                return;
            case GSM_1:
                iv1.setVisibility(View.VISIBLE);
                res = R.drawable.ic_gsm_off;
                break;
            case GSM_2:
                iv1.setVisibility(View.VISIBLE);
                res = R.drawable.ic_gsm_l1;
                break;
            case GSM_3:
                iv1.setVisibility(View.VISIBLE);
                res = R.drawable.ic_gsm_l2;
                break;
            case GSM_4:
                iv1.setVisibility(View.VISIBLE);
                res = R.drawable.ic_gsm_l3;
                break;
            case GSM_5:
                iv1.setVisibility(View.VISIBLE);
                res = R.drawable.ic_gsm_l4;
                break;
            case GSM_6:
                iv1.setVisibility(View.VISIBLE);
                res = R.drawable.ic_gsm_l5;
                break;
            default:
                return;
        }
        iv1.setImageResource(res);
    }

    /**
     * Shows or hides the excluded-zones icon from excludedZonesState.
     */
    public void updateExcludedZonesIcon(View view) {

        ImageView iv1;

        if (view == null) {
            iv1 = (ImageView) getActivity().findViewById(R.id.homeStatusExcludedZones);
        } else {
            iv1 = (ImageView) view.findViewById(R.id.homeStatusExcludedZones);
        }
        if (iv1 == null) {
            return;
        }
        switch (AppState.deviceStore.excludedZonesState) {
            case EXCLUDED_ZONES_NO_ICON:
                iv1.setVisibility(View.GONE);
                break;
            case EXCLUDED_ZONES_YES:
                iv1.setVisibility(View.VISIBLE);
                break;
            default:
                return;
        }
    }


    /**
     * Refreshes the area status and command buttons, from the given page view or, when view is
     * null, from the activity. Returns without change if any control is missing. The arm buttons
     * are only updated when index equals activeArea; the anomaly, alarm memory and manage
     * buttons are always refreshed.
     */
    public void updateAreaControls(View view, int index) {

        // The method needs all ten controls. The arm controls follow the area state, while the
        // anomaly, alarm-memory and manage buttons follow device-wide counts.
        Button armStateButton, disarmButton, armPerimButton, armAllButton, zonesStateButton, anomaliesButton, alarmedZonesButton, bMemAl, btnManage;
        TextView emptyView;

        if (view == null) {
            armStateButton = (Button) getActivity().findViewById(R.id.homeArmed);
            disarmButton = (Button) getActivity().findViewById(R.id.homeDisarm);
            armPerimButton = (Button) getActivity().findViewById(R.id.homeArmPerim);
            armAllButton = (Button) getActivity().findViewById(R.id.homeArmAll);
            zonesStateButton = (Button) getActivity().findViewById(R.id.homeZoneOk);
            anomaliesButton = (Button) getActivity().findViewById(R.id.homeException);
            alarmedZonesButton = (Button) getActivity().findViewById(R.id.homeAlarmList);
            bMemAl = (Button) getActivity().findViewById(R.id.homeAreeMemAl);
            btnManage = (Button) getActivity().findViewById(R.id.homeManageId);
            emptyView = (TextView) getActivity().findViewById(R.id.emptyListAreaId);

        } else {
            armStateButton = (Button) view.findViewById(R.id.homeArmed);
            disarmButton = (Button) view.findViewById(R.id.homeDisarm);
            armPerimButton = (Button) view.findViewById(R.id.homeArmPerim);
            armAllButton = (Button) view.findViewById(R.id.homeArmAll);
            zonesStateButton = (Button) view.findViewById(R.id.homeZoneOk);
            anomaliesButton = (Button) view.findViewById(R.id.homeException);
            alarmedZonesButton = (Button) view.findViewById(R.id.homeAlarmList);
            bMemAl = (Button) view.findViewById(R.id.homeAreeMemAl);
            btnManage = (Button) view.findViewById(R.id.homeManageId);
            emptyView = (TextView) view.findViewById(R.id.emptyListAreaId);
        }
        // The checks stop at the first control that is missing. Nothing has been changed yet at
        // that point, so a partial layout is left untouched.
        if (armStateButton == null) {
            return;
        }
        if (disarmButton == null) {
            return;
        }
        if (armPerimButton == null) {
            return;
        }
        if (armAllButton == null) {
            return;
        }
        if (zonesStateButton == null) {
            return;
        }
        if (anomaliesButton == null) {
            return;
        }
        if (alarmedZonesButton == null) {
            return;
        }
        if (bMemAl == null) {
            return;
        }
        if (emptyView == null) {
            return;
        }
        if (btnManage == null) {
            return;
        }

        // setPadding takes pixels, so the padding is the same in pixels on every screen density.
        // armStateButton and zonesStateButton are not padded.
        armPerimButton.setPadding(4 ,13, 4, 10);
        armAllButton.setPadding(4 ,13, 4, 10);
        disarmButton.setPadding(4 ,13, 4, 10);
        anomaliesButton.setPadding(4 ,13, 4, 10);
        alarmedZonesButton.setPadding(4 ,13, 4, 10);
        bMemAl.setPadding(4 ,13, 4, 10);
        btnManage.setPadding(4 ,13, 4, 10);

        // A negative activeArea means no area is accessible. The status panel is hidden and
        // the empty-list text is shown.
        if (AppState.activeArea < 0) {
            areaStatLayout.setVisibility(View.GONE);
            emptyView.setText(R.string.emptyListArea);
        } else {
            areaStatLayout.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.noText);
            // The arm buttons are refreshed only for the active area. The click handlers read
            // activeArea again when clicked, not the index passed here.
            if (AppState.activeArea == index) {
                armStateButton.setVisibility(View.VISIBLE);
                disarmButton.setVisibility(View.VISIBLE);
                armPerimButton.setVisibility(View.VISIBLE);
                armAllButton.setVisibility(View.VISIBLE);
                zonesStateButton.setVisibility(View.VISIBLE);
                // Fully armed: only disarm is enabled, and it sends value 0 without recording a
                // pending request.
                if (AppState.deviceStore.areas[index].armState == DeviceStore.AreaArmState.AREA_ARMED) {
                    armStateButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_lucchetto_rosso_chiuso_big, 0, 0);
                    armStateButton.setText(R.string.homeArmedTot);
                    disarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_disins_ab, 0, 0);
                    disarmButton.setEnabled(true);
                    disarmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ConnectionState connState = listener.getConnectionState();
                            if (connState == ConnectionState.isConnected) {
                                // The order is the one-based area number read at click time, for
                                // example activeArea 2 gives "3".
                                AppState.connection.ReqOrder = Integer.toString(AppState.activeArea + 1);
                                AppState.connection.ReqValue = String.valueOf(0);
                                AppState.connection.armArea();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    armPerimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_perim_disab, 0, 0);
                    armPerimButton.setEnabled(false);
                    armAllButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_disab, 0, 0);
                    armAllButton.setEnabled(false);
                } else if (AppState.deviceStore.areas[index].armState == DeviceStore.AreaArmState.AREA_DISARMED) {
                    armStateButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_lucchetto_verde_aperto_big, 0, 0);
                    armStateButton.setText(R.string.homeDisarmed);
                    disarmButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_disins_disab, 0, 0);
                    disarmButton.setEnabled(false);
                    armPerimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_perim_ab, 0, 0);
                    armPerimButton.setEnabled(true);
                    armPerimButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ConnectionState connState = listener.getConnectionState();
                            if (connState == ConnectionState.isConnected) {
                                //abilito l'attesa aggiornamento
                                AppState.connection.ReqOrder = Integer.toString(AppState.activeArea + 1);
                                AppState.connection.ReqValue = String.valueOf(1);
                                // The pending copies are written before armArea is called, so they
                                // are already set if the call uses them.
                                AppState.pendingArea = AppState.activeArea;
                                AppState.connection.pendingOrder = AppState.connection.ReqOrder;
                                AppState.connection.pendingValue = AppState.connection.ReqValue;
                                AppState.connection.armArea();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    armAllButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_ab, 0, 0);
                    armAllButton.setEnabled(true);
                    armAllButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ConnectionState connState = listener.getConnectionState();
                            if (connState == ConnectionState.isConnected) {
                                //abilito l'attesa aggiornamento
                                AppState.connection.ReqOrder = Integer.toString(AppState.activeArea + 1);
                                AppState.connection.ReqValue = String.valueOf(2);
                                AppState.pendingArea = AppState.activeArea;
                                AppState.connection.pendingOrder = AppState.connection.ReqOrder;
                                AppState.connection.pendingValue = AppState.connection.ReqValue;
                                AppState.connection.armArea();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else if (AppState.deviceStore.areas[index].armState == DeviceStore.AreaArmState.AREA_PERIM) {
                    armStateButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_lucchetto_perim_big, 0, 0);
                    armStateButton.setText(R.string.homeArmedPer);
                    disarmButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_disins_ab, 0, 0);
                    disarmButton.setEnabled(true);
                    disarmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ConnectionState connState = listener.getConnectionState();
                            if (connState == ConnectionState.isConnected) {
                                AppState.connection.ReqOrder = Integer.toString(AppState.activeArea + 1);
                                AppState.connection.ReqValue = String.valueOf(0);
                                AppState.connection.armArea();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    armPerimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_perim_disab, 0, 0);
                    armPerimButton.setEnabled(false);
                    armAllButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_ab, 0, 0);
                    armAllButton.setEnabled(true);
                    armAllButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ConnectionState connState = listener.getConnectionState();
                            if (connState == ConnectionState.isConnected) {
                                AppState.connection.ReqOrder = Integer.toString(AppState.activeArea + 1);
                                AppState.connection.ReqValue = String.valueOf(2);
                                AppState.connection.pendingOrder = AppState.connection.ReqOrder;
                                AppState.connection.pendingValue = AppState.connection.ReqValue;
                                AppState.pendingArea = AppState.activeArea;
                                AppState.connection.armArea();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                // Zone states other than these two leave zonesStateButton unchanged.
                if (AppState.deviceStore.areas[index].zoneState == DeviceStore.ZoneArmState.AREA_ARMED_ZONES_YES) {
                    zonesStateButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_porta_aperta_big, 0, 0);
                    zonesStateButton.setText(R.string.homeZoneNok);
                } else if (AppState.deviceStore.areas[index].zoneState == DeviceStore.ZoneArmState.AREA_ARMED_ZONES_NO) {
                    zonesStateButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_porta_chiusa_big, 0, 0);
                    zonesStateButton.setText(R.string.homeZoneOk);
                }
            }
        }

        // Only the icon and the enabled state depend on anomalyCount. The click listener below is
        // set either way, and a disabled button does not deliver clicks.
        if (AppState.deviceStore.anomalyCount > 0) {
            anomaliesButton.setEnabled(true);
            anomaliesButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_exception, 0, 0);
        } else {
            anomaliesButton.setEnabled(false);
            anomaliesButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_exception_disab, 0, 0);
        }

        anomaliesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showScreen(Screen.ANOMALIES, null);
            }
        });

        // The alarmed-zones button is always enabled and always opens INFO_ALARMED_ZONE.
        alarmedZonesButton.setEnabled(true);
        alarmedZonesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showScreen(Screen.INFO_ALARMED_ZONE, null);
            }
        });

        boolean isZoneAl = false;
        // Checks the first 15 areas for a stored alarm count and stops at the first one found.
        // area24 is checked separately below.
        for (int i = 0; i < 15; i++) {
            if (AppState.deviceStore.areas[i].memAlarmCount > 0) {
                isZoneAl = true;
                break;
            }
        }
        // Either an area memory count or area24's count enables the bell. With none, the disabled
        // bell icon is shown.
        if (AppState.deviceStore.area24.memAlarmCount > 0 || isZoneAl) {
            bMemAl.setEnabled(true);
            bMemAl.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bell_big, 0, 0);
        } else {
            bMemAl.setEnabled(false);
            bMemAl.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bell_big_disab, 0, 0);
        }

        bMemAl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showScreen(Screen.MEM_ALARM, null);
            }
        });

        // The manage button opens MANAGE when there is any smoke generator entry or the host
        // reports a manageable count above zero. Otherwise it is set GONE, and this method never
        // sets it back to VISIBLE.
        if (AppState.getEntriesOfType(DeviceStore.DeviceKind.SMOKEGEN).size() > 0 ||
                listener.getManageableCount() > 0) {
            btnManage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.showScreen(Screen.MANAGE, null);
                }
            });
        } else {
            btnManage.setVisibility(View.GONE);
        }
    }

//*********************************************************************************
//  Override functions
//**********************************************************************************

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity leaves listener null.
        if (context instanceof Activity){
            Activity a = (Activity) context;
            try {
                listener = (HomeEventListener) a;
            } catch (ClassCastException e) {
                // The cast error is thrown again with the activity's name and the expected
                // interface added to the message.
                throw new ClassCastException(a.toString()
                        + " must implement OnHomeEventListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One CallStateListener per fragment instance, reused for every call.
        callStateListener = new CallStateListener(getContext());
        // getActivity is available here because onAttach has already run.
        telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // If saved instance state is not null, restore saved values
        if (savedInstanceState != null) {
            // Both positions default to 0 when their keys are absent from the bundle.
            savedCommPosition = savedInstanceState.getInt("pos_lv_comm", 0);
            savedPhotoPosition = savedInstanceState.getInt("pos_lv_photo", 0);
        } else {
            savedCommPosition = 0;
            savedPhotoPosition = 0;
        }
        // The no-argument Handler is bound to the looper of the thread running onCreateView, so
        // the delayed expansion runs on that thread.
        handler = new Handler();
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.home_web_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks HOME as the current screen every time the fragment resumes.
        AppState.currentScreen = Screen.HOME;
    }

    @Override
    public void onDestroy() {
        // Unregisters call tracking when the fragment goes away, whatever state the two call flags
        // are in.
        super.onDestroy();
        // A call that never went off-hook, or is still going, is no longer tracked.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The host saves its state first. saveListPosition then refreshes savedPhotoPosition
        // before both positions are written under the same keys that onCreateView reads.
        listener.onHomeSaveState();
        saveListPosition();
        outState.putInt("pos_lv_comm", savedCommPosition);
        outState.putInt("pos_lv_photo", savedPhotoPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        viewPager = view.findViewById(R.id.viewpager2);
        // The id passed is the area button strip on page 0. What the pager does with it is handled
        // inside ChildIdViewPager.
        viewPager.setChildId(R.id.homeAreaButtHSV);
        // A new adapter is created each time the view is created, so pages are rebuilt from the
        // current AppState.
        pagerAdapter = new WebPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        final SlidingTabLayout slidingTabLayout = view.findViewById(R.id.sliding_tabs2);
        // a new pager shows page 0, whose menu has no vigil edit; a restored one selects its page again
        AppState.deviceStore.vigilPageSelected = false;
        // The tab strip is bound to the pager before its page-change listener is set.
        slidingTabLayout.setViewPager(viewPager);
        // Page changes update the page flags, the options menu and the saved list position through
        // PageChangeListener.
        slidingTabLayout.setOnPageChangeListener(new PageChangeListener());
    }

//*********************************************************************************
//  Custom class definitions
//*********************************************************************************

    private class WebPagerAdapter extends PagerAdapter {

        /**
         * Fixed at six pages. The positions 0 to 5 match the cases in instantiateItem and
         * getPageTitle.
         */
        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each page is inflated fresh and filled from AppState at that moment. Its setup code
            // runs only when the pager creates that page.
            View v = null;
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflate a new layout from our resources
            switch (position) {
                case 0:
                    v = inflater.inflate(R.layout.home_web_pager,
                            container, false);
                    // Must be assigned before updateAreaControls, which sets the panel's
                    // visibility directly.
                    areaStatLayout = (LinearLayout) v.findViewById(R.id.layout_area_stat);
                    setupAreaButtons(v);
                    // areaButton is found from the active area's button id. When activeArea is
                    // still negative after setupAreaButtons, it keeps its previous value.
                    if (AppState.activeArea >= 0) {
                        String idStr = "idArea" + AppState.activeArea;
                        int id = CommonUtils.getResourceId(getActivity(), idStr, "id");

                        areaButton = (Button) v.findViewById(id);
                    }
                    // Passing activeArea as the index makes the arm buttons refresh for the
                    // active area.
                    updateAreaControls(v, AppState.activeArea);
                    // Each icon is updated within the new page view v, because the page is not yet
                    // attached to the activity here.
                    updateBatteryIcon(v);
                    updatePowerIcon(v);
                    updateGsmIcon(v);
                    updateConnectionIcon(v);
                    updateMaintenanceIcon(v);
                    updateMemAlIcon(v);
                    updateAssistanceIcon(v);
                    updateDisabledZonesIcon(v);
                    updateExcludedZonesIcon(v);
                    updateMessageIcon(v);

                    break;
                case 1:
                    v = inflater.inflate(R.layout.outputs_web_pager,
                            container, false);
                    setupOutputsPage(v);
                    break;
                case 2:
                    v = inflater.inflate(R.layout.images_web_pager, container, false);
                    setupImagesPage(v);
                    break;
                case 3:
                    v = inflater.inflate(R.layout.history_web_pager, container, false);
                    setupHistoryPage(v);
                    break;
                case 4:
                    v = inflater.inflate(R.layout.system_web_pager, container, false);
                    setupSystemPage(v);
                    break;
                case 5:
                    v = inflater.inflate(R.layout.vigil_web_pager, container, false);
                    // The vigil page always hides the cancel text, the on-demand row and its
                    // divider.
                    TextView tvCancel = (TextView) v.findViewById(R.id.rem_center_cancel_id);
                    LinearLayout llOnDemand = (LinearLayout) v.findViewById(R.id.rem_center_ondemand_ll);
                    tvCancel.setVisibility(View.GONE);
                    View divOnDemand = v.findViewById(R.id.rem_center_ondemand_div);
                    divOnDemand.setVisibility(View.GONE);
                    llOnDemand.setVisibility(View.GONE);
                    String prefsName = "device_data_" + AppState.idCurrDevice;
                    SharedPreferences deviceSP = getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    TextView tvSubName = (TextView) v.findViewById(R.id.rem_center_subname);
                    // "-" is shown when no vigil_name is stored.
                    tvSubName.setText(deviceSP.getString("vigil_name", "-"));

                    TextView tvPhone = (TextView) v.findViewById(R.id.rem_center_phone_sub);
                    // Defaults to "" when no vigil_phone is stored. The field is overwritten each
                    // time this page is instantiated.
                    vigilPhone = deviceSP.getString("vigil_phone", "");
                    if (vigilPhone.length() == 0) {
                        tvPhone.setText("-");
                    } else {
                        tvPhone.setText(vigilPhone);
                    }
                    LinearLayout llPhone = (LinearLayout) v.findViewById(R.id.rem_center_phone_ll);
                    llPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // An empty number gives a long toast and no call or permission
                            // request.
                            if (vigilPhone.length() > 0) {
                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    // Code 1 sends the result to the matching case in
                                    // onRequestPermissionsResult, which places the call if
                                    // permission is granted.
                                    requestPermissions(new String[] {Manifest.permission.CALL_PHONE}, 1);
                                } else {
                                    // The listener is registered and callRequested is set before
                                    // the call intent starts, so the OFFHOOK report that follows
                                    // is tracked.
                                    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                                    callRequested = true;
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + vigilPhone));
                                    startActivity(intent);
                                }
                            } else {
                                Toast.makeText(getContext(), R.string.sumPhoneNumber, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    break;
            }
            // Add the newly created View to the ViewPager
            if (v != null) {
                // Each page's tag is its position minus 100. For example, page 0 gets -100 and
                // page 5 gets -95.
                v.setTag(position-100);
                container.addView(v);
            }
            // Return the View
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added. The view is the page's key object.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so a page matches only when the
            // objects are identical.
            return object == view;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so they
            // read AppState again.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles follow the same position order as instantiateItem. The last two are
            // upper-cased here, and positions outside 0 to 5 get "".
            switch (position) {
                case 0:
                    return getString(R.string.barHome);
                case 1:
                    return getString(R.string.barCommands);
                case 2:
                    return getString(R.string.barImages);
                case 3:
                    return getString(R.string.barHistory);
                case 4:
                    return getString(R.string.history_system).toUpperCase();
                case 5:
                    return getString(R.string.security_company).toUpperCase();
            }
            return "";
        }
    }

    /**
     * Updates which page is selected in the shared device state, then has the activity rebuild its
     * options menu from those flags.
     */
    class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            //controllo pagina
            AppState.deviceStore.vigilPageSelected = (position == 5);
            // Exactly one of the two flags can be true, or neither of them when another page is
            // selected.
            AppState.deviceStore.imagesPageSelected = (position == 2);
            // Rebuilds the options menu after the flags change, so it reflects the new page.
            getActivity().invalidateOptionsMenu();
            saveListPosition();

        }
    }
}
