/*
 * Shows and edits the settings of one video device, chosen by the "sn" argument. For a device
 * whose catalog contains "IPC", onCreate sends seven queries through the DeviceApi with this
 * fragment as the callback, and onCreateView wires cells whose taps send change requests the same
 * way. Other devices get only renaming, the model image and a link to the channel list. Replies
 * land in the callback methods, which store state in fields and redraw the matching cells. Several
 * of them check getContext() first, because a reply can come before the view exists or after the
 * screen is gone. The hosting activity must implement OnNewEditDeviceListener, which receives
 * toasts, page changes and the reloadList call made before several of the requests.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.syvoria.video.openapi.AlarmParamCallback;
import com.syvoria.video.openapi.ConfigManager;
import com.syvoria.video.openapi.DeviceApi;
import com.syvoria.video.openapi.DeviceNameCallback;
import com.syvoria.video.openapi.ErrorCallback;
import com.syvoria.video.openapi.FormatCallback;
import com.syvoria.video.openapi.FrameReverseCallback;
import com.syvoria.video.openapi.LightStatusCallback;
import com.syvoria.video.openapi.LocalRecordCallback;
import com.syvoria.video.openapi.RecordPlanCallback;
import com.syvoria.video.openapi.RequestCallback;
import com.syvoria.video.openapi.RestartCallback;
import com.syvoria.video.openapi.SdStatusCallback;
import com.syvoria.video.openapi.SensitivityCallback;
import com.syvoria.video.openapi.ToggleCallback;
import com.syvoria.video.openapi.VersionListCallback;

import com.google.android.material.slider.Slider;
import com.mm.android.deviceaddmodule.mobilecommon.widget.ClearEditText;
import com.syvoria.video.openapi.entity.BreathingLightStatusData;
import com.syvoria.video.openapi.entity.FrameReverseStatusData;
import com.syvoria.video.openapi.entity.ModifyBreathingLightStatusData;
import com.syvoria.video.openapi.entity.ModifyFrameReverseStatusData;
import com.syvoria.video.openapi.entity.SetDeviceAlarmSensitivityData;
import com.syvoria.video.openapi.entity.SetLocalRecordPlanData;
import com.syvoria.mymes.R;
import com.syvoria.video.openapi.entity.DeviceAlarmParamData;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.openapi.entity.DeviceModifyNameData;
import com.syvoria.video.openapi.entity.DeviceStorageData;
import com.syvoria.video.openapi.entity.DeviceVersionListData;
import com.syvoria.video.openapi.entity.FormatSDCardData;
import com.syvoria.video.openapi.entity.LocalRecordPlanData;
import com.syvoria.video.openapi.entity.RestartDeviceData;
import com.syvoria.video.openapi.entity.SdStatusData;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Passed as the callback to every DeviceApi call made here, so the replies come back to the
 * overridden methods below.
 */
public class NewEditVideoFragment extends Fragment implements ErrorCallback, SdStatusCallback, RequestCallback,
        AlarmParamCallback, RestartCallback, RecordPlanCallback, FrameReverseCallback, VersionListCallback,
        LightStatusCallback, FormatCallback, ToggleCallback, SensitivityCallback, LocalRecordCallback, DeviceNameCallback {
    /**
     * Set in onAttach from the hosting activity and used below without null checks.
     */
    private OnNewEditDeviceListener listener;
    /**
     * Looked up in onCreate from AppState.cloudStore by deviceSn; the rename dialog changes its
     * name in place.
     */
    private DeviceDetailListData.ResponseData.DeviceListBean device;
    /**
     * Taken from the "sn" argument; sent as the device id in every request and passed on to the
     * pages opened from here.
     */
    private String deviceSn;
    private TextView tvDeviceName;
    private TextView tvDeviceVersion;
    private TextView tvUpgradeTip;
    private TextView tvSerial;
    private TextView tvRestartDevice;
    private TextView tvRecordMode;
    private TextView tvSdStatus;
    private TextView tvUsedBytes;
    private ImageView ivArrow;
    private Slider sliderMotion;
    private CheckBox cbLedStatus;
    private CheckBox cbReverse;
    /**
     * String resource for the upgrade tip, kept so that onCreateView can restore both the tip text
     * and the arrow when onVersionList answered before the view was built.
     */
    private int versionTipRes;
    /**
     * Last SD status text, "-" until onSdStatus; only "normal" and "abnormal" show the storage
     * line and the format action.
     */
    private String sdStatus;
    private View motionSensDiv;
    private DeviceApi deviceApi;
    /**
     * Null until onAlarmParam; its threshold is sent back unchanged with each new sensitivity, and
     * the slider stays disabled while this is null.
     */
    private DeviceAlarmParamData.ResponseData alarmParam;
    /**
     * Created empty in onCreate so updateSdStatusView has an object to read before onStorageInfo
     * replaces it.
     */
    private DeviceStorageData.ResponseData storageInfo;
    /**
     * Set when the rename reply arrives; onDetach then reloads the device list once and clears it.
     */
    private boolean nameModified;
    private RelativeLayout cellLedStatus;
    private RelativeLayout cellUpgrade;
    private RelativeLayout cellSd;
    private RelativeLayout cellTimeSettings;
    private RelativeLayout rlReverseFrame;
    private RelativeLayout cellMaintenance;
    private RelativeLayout channelListRl;
    private RelativeLayout cellRecordFrame;
    private RelativeLayout rlModifyName;
    private RelativeLayout cellMotionSens;
    /**
     * -1 means not known yet, 0 continuous, 1 motion; it is also the checked index of the record
     * dialog, where -1 leaves no item checked.
     */
    int recordMode;
    /**
     * Static, and recreated in each onCreate on the thread that runs it; only used to post the
     * name label update.
     */
    private static Handler uiHandler;

    /**
     * Must be implemented by the hosting activity; onAttach enforces this.
     */
    public interface OnNewEditDeviceListener {
        void showToast(String message, int duration);

        void showPage(Screen screen, Bundle arguments);

        /**
         * Every call in this fragment passes the same arguments ("", 0, false, 0, 0).
         */
        void reloadList(String msg, int timeout, boolean catchResponse, int what, int index);
    }

    /**
     * Turns a byte count into text with one decimal and a binary unit letter, keeping the sign of
     * the input.
     */
    public static String formatBytes(long bytes) {
        // Math.abs(Long.MIN_VALUE) is still negative, so that one value is replaced by
        // Long.MAX_VALUE to keep absBytes positive.
        long absBytes = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        if (absBytes < 1024) {
            // Below 1024 the raw signed count is printed, e.g. 512 gives "512 B" and -512 gives
            // "-512 B".
            return bytes + " B";
        }
        long value = absBytes;
        // The iterator starts on K; each loop pass below moves it to the next unit letter.
        CharacterIterator ci = new StringCharacterIterator("KMGTPE");
        // The threshold is 1048524 at i = 40 and about 1024 times larger for each later pass, and
        // value drops by 1024 each pass. For 5,000,000: it exceeds 1048524, so value becomes 4882
        // and the letter M; the next threshold, 17179030323, is not exceeded, so the loop stops.
        // At most five passes run, so E is the largest letter.
        for (int i = 40; i >= 0 && absBytes > 0xfffccccccccccccL >> i; i -= 10) {
            value >>= 10;
            ci.next();
        }
        // The shifting worked on the magnitude; this puts the sign back.
        value *= Long.signum(bytes);
        // The last division by 1024 is done in floating point to keep one decimal: 4882 / 1024.0
        // gives "4.8 MB", and 1536 gives "1.5 KB". String.format uses the default locale, so the
        // decimal mark can be a comma.
        return String.format("%.1f %cB", value / 1024.0, ci.current());
    }

    /**
     * Maps recordMode to its label and shows the motion sensitivity cell only for motion
     * recording; any other value, such as the initial -1, leaves the label and the visibility
     * unchanged.
     */
    private void updateRecordModeView() {
        switch (recordMode) {
            case 0:
                tvRecordMode.setText(getString(R.string.continuos_record));
                cellMotionSens.setVisibility(View.GONE);
                motionSensDiv.setVisibility(View.GONE);
                break;
            case 1:
                tvRecordMode.setText(getString(R.string.motion_record));
                cellMotionSens.setVisibility(View.VISIBLE);
                motionSensDiv.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Rebuilds the SD cell from sdStatus and storageInfo. It runs after each of the two SD replies
     * and in onCreateView, so whichever runs last draws both values.
     */
    private void updateSdStatusView() {
        String titSDStatus = "";
        if (sdStatus.equals("abnormal") || sdStatus.equals("normal")) {
            Log.d("UVision", "setSDStatusCell sdStatus11="+sdStatus);
            // setHeight takes pixels; 80 shows the storage line, and the other branch hides it
            // with 0.
            tvUsedBytes.setHeight(80);
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.titUsedStorage));
            sb.append(" ");
            sb.append(formatBytes(storageInfo.usedBytes));
            sb.append(" / ");
            sb.append(formatBytes(storageInfo.totalBytes));
            tvUsedBytes.setText(sb.toString());
            titSDStatus = getString(R.string.video_setup_status) + " " + sdStatus + " - " + getString(R.string.formatSDCard);
            // The format dialog is offered only in these two states; the listener is replaced on
            // each redraw and removed in the other branch.
            cellSd.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.video_delete_account_tit);
                    builder.setMessage(R.string.video_delete_account_sum);
                    builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            FormatSDCardData sendData = new FormatSDCardData();
                            sendData.data.deviceId = deviceSn;
                            // The reply comes back in onFormatResult.
                            deviceApi.formatSDCard(sendData, NewEditVideoFragment.this);
                        }
                    });
                    builder.setNeutralButton(R.string.dialog_nagative, null);
                    builder.create().show();
                }
            });
        } else {
            Log.d("UVision", "setSDStatusCell sdStatus22="+sdStatus);
            titSDStatus = getString(R.string.video_setup_status) + " " + sdStatus;
            // Removes the format action, so tapping the cell does nothing in any other state.
            cellSd.setOnClickListener(null);
            tvUsedBytes.setHeight(0);
        }
        tvSdStatus.setText(titSDStatus);
    }

    @Override
    public void onRequestError(Throwable throwable) {
        Log.d("UVision", "neweditFragment onError restapi: " + throwable.getMessage());
        if (throwable.getMessage().equalsIgnoreCase("The device has no storage medium.")) return;
        listener.showToast(throwable.getMessage(), Toast.LENGTH_SHORT);
    }

    @Override
    public void onLocalRecordPlanResult(LocalRecordPlanData.Response params) {
        Log.d("UVision", "neweditFragment localRecordPlan result: " + params.data.channelId);
        // Starts as continuous, and any deviation found below switches it to motion.
        recordMode = 0;
        listener.showToast("", Toast.LENGTH_SHORT);
        Set<String> possiblePeriods = new HashSet<>(Arrays.asList("Monday",
                "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"));
        Set<String> periods = new HashSet<>();
        List<LocalRecordPlanData.RulesItem> rules = params.data.rules;
        // With null rules or a count other than seven, recordMode is left at 0 but the label is
        // not redrawn.
        if (rules != null && rules.size() == 7) {
            Log.d("UVision", "neweditFragment localRecordPlan result: " + params.data.channelId);
            for (int i = 0; i < params.data.rules.size(); i++) {
                LocalRecordPlanData.RulesItem item = params.data.rules.get(i);
                periods.add(item.period);
                // E.g. six full days plus a Sunday ending 12:00:00 gives mode 1. The dialog writes
                // 00:00:00 to 23:59:59 for continuous and 00:00:00 to 00:00:00 for motion, so a
                // seven-rule plan read back with those times maps to the same choice.
                if (!item.beginTime.equalsIgnoreCase("00:00:00") || !item.endTime.equalsIgnoreCase("23:59:59"))
                    recordMode = 1;
            }
            // A duplicate day also counts as a deviation: two Monday rules and no Sunday rule
            // leave the set without Sunday, giving 1.
            if(!possiblePeriods.equals(periods))
                recordMode = 1;
            // A screen left before its answers came has no context to show them in.
            if (getContext() == null) return;
            updateRecordModeView();
        }
    }

    @Override
    public void onRecordPlanSet(boolean result) {
        // The label and recordMode were already set in the dialog before sending, so this only
        // logs the result.
        listener.showToast("", Toast.LENGTH_SHORT);
        Log.d("UVision", "neweditFragment setRecordPlan result: " + result);
    }

    @Override
    public void onAlarmSensitivitySet(boolean result) {
        // The slider already shows the new value, so the result is only logged.
        listener.showToast("", Toast.LENGTH_SHORT);
        Log.d("UVision", "neweditFragment setDeviceAlarmSensitivity result: " + result);
    }

    @Override
    public void onBreathingLightStatus(BreathingLightStatusData.Response params) {
        listener.showToast("", Toast.LENGTH_SHORT);
        Log.d("UVision", "neweditFragment breathingLightStatus status: " + params.data.status);
        // Any status other than "on" unchecks the box. setChecked here sends no request, because
        // the change listener acts only on pressed buttons.
        if (params.data.status.equals("on")) {
            cbLedStatus.setChecked(true);
        } else {
            cbLedStatus.setChecked(false);
        }
    }

    @Override
    public void onAlarmParam(DeviceAlarmParamData.Response params) {
        Log.d("UVision", "neweditFragment deviceAlarmParam result sens: " + params.data.sensitive);
        this.alarmParam = params.data;
        // Integer division maps the device value to a slider step: 60 gives 3, 79 also gives 3,
        // and 100 gives 5.
        sliderMotion.setValue(params.data.sensitive / 20);
        // The threshold is known from now on, so the user may move the slider.
        sliderMotion.setEnabled(true);
    }

    @Override
    public void onSdStatus(SdStatusData.Response params) {
        Log.d("UVision", "neweditFragment deviceSDInfo response=" + params.data.status);
        // Stored before the context check, so that onCreateView can draw the value later.
        sdStatus = params.data.status;
        if (getContext() == null) return;
        updateSdStatusView();
    }

    @Override
    public void onDeviceNameModified(boolean result) {
        listener.showToast("", Toast.LENGTH_SHORT);
        // Set whatever the result is, so onDetach reloads the list after any rename reply.
        nameModified = true;
    }

    @Override
    public void onStorageInfo(DeviceStorageData.Response params) {
        Log.d("UVision", "neweditFragment deviceStorageInfo result: " + params);
        // Kept even without a context, so the next updateSdStatusView call uses it.
        storageInfo = params.data;
        if (getContext() == null) return;
        updateSdStatusView();
    }

    @Override
    public void onVersionList(DeviceVersionListData.Response params) {
        // After detaching, the views cannot be updated, so the reply is ignored.
        if (!isAdded()) {
            return;
        }
        if (params.data == null || params.data.deviceVersionList == null || params.data.deviceVersionList.size() == 0) {
            return;
        }
        // Only one id is sent in deviceIds, so only the first entry is read.
        final DeviceVersionListData.ResponseData.DeviceVersionListBean version = params.data.deviceVersionList.get(0);
        if (version == null) {
            return;
        }
        tvDeviceVersion.setText(version.version);


        String versionStr = "neweditFragment deviceModify " + "\nModel=" + device.deviceModel
                + "\nSerial Number=" + device.deviceId + "\nFirmware Version=" + version.version;
        Log.d("UVision", versionStr);
        // Without upgrade info the tip says the firmware is current, the arrow is hidden and the
        // cell is not clickable. With it, the arrow shows and a tap opens the upgrade page.
        if (version.getUpgradeInfo() == null) {
            ivArrow.setVisibility(View.GONE);
            versionTipRes = R.string.lc_demo_device_version_new_tip;
            tvUpgradeTip.setText(R.string.lc_demo_device_version_new_tip);
            cellUpgrade.setOnClickListener(null);
        } else {
            ivArrow.setVisibility(View.VISIBLE);
            versionTipRes = R.string.lc_demo_device_version_new_tip2;
            tvUpgradeTip.setText(R.string.lc_demo_device_version_new_tip2);
            cellUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("sn", deviceSn);
                    // The upgrade info is read again from the captured version when the cell is
                    // tapped.
                    args.putString("newVersion", version.getUpgradeInfo().getVersion());
                    args.putString("description", version.getUpgradeInfo().getDescription());
                    listener.showPage(Screen.UPGRADE_VIDEO_DEVICE, args);
                }
            });
        }
    }

    @Override
    public void onRestartResult(RestartDeviceData.Response params) {
        Log.d("UVision", "restartDeviceInfo result: " + params.data.result);
        if (getContext() == null) return;
        // The toast is shown whatever the result value is; the result is only logged.
        Toast.makeText(getContext(), R.string.titRestartDeviceOK,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFrameReverseStatus(FrameReverseStatusData.Response params) {
        Log.d("UVision", "FrameReverseStatusData result: " + params);
        listener.showToast("", Toast.LENGTH_SHORT);
        // Any direction other than "normal" counts as reversed.
        if (params.data.direction.equals("normal")) {
            cbReverse.setChecked(false);
        } else {
            cbReverse.setChecked(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the context is not an Activity, listener keeps its previous value.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (OnNewEditDeviceListener) activity;
            } catch (ClassCastException e) {
                // Rethrown with a message that names the required interface.
                throw new ClassCastException(activity.toString() + " must implement OnNewEditDeviceListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 makes updateRecordModeView leave the "-" placeholder, and the dialog opens with
        // nothing checked.
        this.recordMode = -1;
        // A Handler created this way uses the Looper of the current thread.
        uiHandler = new Handler();
        Log.d("UVision", "onCreate TaskFragment.idCurrDevice=" + AppState.idCurrDevice);
        deviceApi = ConfigManager.getInstance().getDeviceApi();
        storageInfo = new DeviceStorageData.ResponseData();
        Bundle args = getArguments();
        if (args != null) {
            deviceSn = args.getString("sn");
        }
        nameModified = false;
        // The fragment reads this record's fields throughout, so the device must already be in the
        // store.
        device = AppState.cloudStore.getDeviceById(deviceSn);
        // Only these devices get the settings queries and the full settings layout.
        if (device.catalog.contains("IPC")) {
            // Called once for the whole batch of queries below.
            listener.reloadList("", 0, false, 0, 0);
            //getInfo Section
            SdStatusData sdStatusQuery = new SdStatusData();
            sdStatusQuery.data.deviceId = deviceSn;
            deviceApi.deviceSdStatus(sdStatusQuery, this);

            DeviceStorageData storageQuery = new DeviceStorageData();
            storageQuery.data.deviceId = deviceSn;
            deviceApi.deviceStorage(storageQuery, this);

            DeviceVersionListData versionQuery = new DeviceVersionListData();
            versionQuery.data.deviceIds = deviceSn;
            deviceApi.deviceVersionList(versionQuery, this);

            FrameReverseStatusData reverseQuery = new FrameReverseStatusData();
            reverseQuery.data.deviceId = deviceSn;
            // Channel "0" is used for every channel-level query and change in this fragment.
            reverseQuery.data.channelId = "0";
            deviceApi.frameReverseStatus(reverseQuery, this);

            BreathingLightStatusData lightQuery = new BreathingLightStatusData();
            lightQuery.data.deviceId = deviceSn;
            deviceApi.breathingLightStatus(lightQuery, this);

            LocalRecordPlanData localRecord = new LocalRecordPlanData();
            localRecord.data.deviceId = deviceSn;
            localRecord.data.channelId = "0";
            deviceApi.localRecordPlan(localRecord, this);

            DeviceAlarmParamData alarmQuery = new DeviceAlarmParamData();
            alarmQuery.data.deviceId = deviceSn;
            alarmQuery.data.channelId = "0";
            deviceApi.deviceAlarmParam(alarmQuery, this);
        }
        // Initial tip shown by onCreateView until onVersionList picks another resource.
        versionTipRes = R.string.gsmDefaultRemainingCredit;
        sdStatus = "-";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.new_video_device_fragment, container, false);

        tvDeviceName = rootView.findViewById(R.id.subDeviceName);
        tvDeviceVersion = rootView.findViewById(R.id.tv_device_version);
        // Shows the stored version until onVersionList replaces it with the reported one.
        tvDeviceVersion.setText(device.version);
        tvUpgradeTip = rootView.findViewById(R.id.tv_device_version2);
        tvUpgradeTip.setText(versionTipRes);

        tvRestartDevice = rootView.findViewById(R.id.titleRestartDevice);
        tvRestartDevice.setText(R.string.titRestartDevice);

        tvRecordMode = rootView.findViewById(R.id.tv_sub_record);
        sliderMotion = rootView.findViewById(R.id.sliderMotion);
        motionSensDiv = rootView.findViewById(R.id.cellMotionSensDiv);
        tvSerial = rootView.findViewById(R.id.tv_sub_serial);
        tvSerial.setText(device.deviceId);
        ivArrow = rootView.findViewById(R.id.imageArrow);
        cbReverse = rootView.findViewById(R.id.checkbox_reverse);
        cbLedStatus = rootView.findViewById(R.id.checkboxLedStatus);
        tvSdStatus = rootView.findViewById(R.id.subSD);

        tvUsedBytes = rootView.findViewById(R.id.usedBytes);

        cellUpgrade = rootView.findViewById(R.id.cellUpgrade);
        cellSd = rootView.findViewById(R.id.cellSD);
        cellTimeSettings = rootView.findViewById(R.id.cellTimeSettings);
        rlReverseFrame = rootView.findViewById(R.id.cellReverseFrame);
        channelListRl = rootView.findViewById(R.id.channelListRL);
        rlModifyName = rootView.findViewById(R.id.rlModifyName);
        cellMaintenance = rootView.findViewById(R.id.cellMaintenance);
        cellRecordFrame = rootView.findViewById(R.id.cellRecordFrame);
        cellMotionSens = rootView.findViewById(R.id.cellMotionSens);
        cellLedStatus = rootView.findViewById(R.id.cellLedStatus);
        // Placeholder until the record plan reply sets the mode.
        tvRecordMode.setText("-");
        // The IPC branch hides the channel list and wires the camera settings; the else branch
        // does the reverse.
        if (device.catalog.contains("IPC")) {
            channelListRl.setVisibility(View.GONE);
            rootView.findViewById(R.id.titChannelListDiv).setVisibility(View.GONE);
            // Default step until onAlarmParam reports the device value. Until then the threshold
            // that a new sensitivity is sent with is not known, so the slider stays disabled.
            sliderMotion.setValue(3.0f);
            sliderMotion.setEnabled(alarmParam != null);
            sliderMotion.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {

                @Override
                public void onStartTrackingTouch(@NonNull Slider slider) {
                    Log.d("UVision", "addOnSliderTouchListene slider= " + slider.getValue());
                }

                @Override
                public void onStopTrackingTouch(@NonNull Slider slider) {
                    Log.d("UVision", "onStopTrackingTouch slider=" + slider.getValue());

                    // Called before the request; onAlarmSensitivitySet calls showToast("") when
                    // the reply arrives.
                    listener.reloadList("", 0, false, 0, 0);
                    SetDeviceAlarmSensitivityData sensitivityData = new SetDeviceAlarmSensitivityData();
                    sensitivityData.data.deviceId = deviceSn;
                    sensitivityData.data.channelId = "0";
                    // The cast applies to getValue before the multiplication: 3.0 becomes 3 and
                    // then 60, the inverse of the division by 20 in onAlarmParam.
                    sensitivityData.data.sensitive = (int) slider.getValue() * 20;
                    // alarmParam is set here, because the slider is enabled only after
                    // onAlarmParam stores it.
                    sensitivityData.data.threshold = alarmParam.threshold;
                    deviceApi.setDeviceAlarmSensitivity(sensitivityData, NewEditVideoFragment.this);


                }
            });
            cbReverse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed tells user taps apart from setChecked calls made by
                    // onFrameReverseStatus, so a status reply does not send a change back.
                    if (buttonView.isPressed()) {
                        String reverseData = "normal";
                        if (isChecked) {
                            reverseData = "reverse";
                        }
                        listener.reloadList("", 0, false, 0, 0);
                        ModifyFrameReverseStatusData sendData = new ModifyFrameReverseStatusData();
                        sendData.data.deviceId = deviceSn;
                        sendData.data.channelId = "0";
                        sendData.data.direction = reverseData;
                        deviceApi.modifyFrameReverseStatus(sendData, NewEditVideoFragment.this);
                    }
                }
            });
            cbLedStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same guard as for the reverse box, against setChecked in
                    // onBreathingLightStatus.
                    if (buttonView.isPressed()) {
                        String ledData = "off";
                        if (isChecked) {
                            ledData = "on";
                        }
                        listener.reloadList("", 0, false, 0, 0);
                        ModifyBreathingLightStatusData sendData = new ModifyBreathingLightStatusData();
                        sendData.data.deviceId = deviceSn;
                        sendData.data.status = ledData;
                        deviceApi.modifyBreathingLightStatus(sendData, NewEditVideoFragment.this);
                    }
                }
            });
            cellTimeSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("sn", deviceSn);
                    listener.showPage(Screen.VIDEO_TIME_SETTINGS, args);
                }
            });
            cellRecordFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String[] items = new String[]{getString(R.string.continuos_record), getString(R.string.motion_record)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.titRecordH24);
                    // recordMode checks the current choice; at -1 nothing is checked.
                    builder.setSingleChoiceItems(items, recordMode, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The mode, label and cells change at once, before the device answers.
                            recordMode = which;
                            dialog.dismiss();
                            tvRecordMode.setText(items[which]);
                            String endTime = "23:59:59";
                            if (which == 0) {
                                cellMotionSens.setVisibility(View.GONE);
                                motionSensDiv.setVisibility(View.GONE);
                            } else {
                                cellMotionSens.setVisibility(View.VISIBLE);
                                motionSensDiv.setVisibility(View.VISIBLE);
                                // Motion mode writes an empty 00:00:00 to 00:00:00 window, and
                                // continuous mode a full day; onLocalRecordPlanResult reads these
                                // patterns back.
                                endTime = "00:00:00";
                            }
                            listener.reloadList("", 0, false, 0, 0);
                            SetLocalRecordPlanData sendData = new SetLocalRecordPlanData();
                            sendData.data.deviceId = deviceSn;
                            sendData.data.channelId = "0";
                            sendData.data.beginTime = "00:00:00";
                            sendData.data.endTime = endTime;
                            // All days are sent as one comma-separated string in a single request.
                            sendData.data.period = "Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday";
                            deviceApi.setLocalRecordPlan(sendData, NewEditVideoFragment.this);
                        }
                    });
                    builder.create().show();
                }
            });
            // Redraws from replies that may have arrived before the view existed and were skipped
            // then.
            updateSdStatusView();
            updateRecordModeView();
            // Restores the arrow from versionTipRes, since onVersionList may have run before these
            // views were built.
            if (versionTipRes == R.string.lc_demo_device_version_new_tip2) {
                ivArrow.setVisibility(View.VISIBLE);
            } else {
                ivArrow.setVisibility(View.GONE);
            }
        } else {
            // Non-IPC devices lose every camera cell and its divider; only the channel list cell
            // opens another page.
            cellLedStatus.setVisibility(View.GONE);
            rlReverseFrame.setVisibility(View.GONE);
            cellTimeSettings.setVisibility(View.GONE);
            cellUpgrade.setVisibility(View.GONE);
            cellSd.setVisibility(View.GONE);
            cellMaintenance.setVisibility(View.GONE);
            cellRecordFrame.setVisibility(View.GONE);
            rootView.findViewById(R.id.cellLedStatusDiv).setVisibility(View.GONE);
            rootView.findViewById(R.id.cellUpgradeDiv).setVisibility(View.GONE);
            rootView.findViewById(R.id.cellSDDiv).setVisibility(View.GONE);
            rootView.findViewById(R.id.cellTimeSettingsDiv).setVisibility(View.GONE);
            rootView.findViewById(R.id.cellReverseFrameDiv).setVisibility(View.GONE);
            rootView.findViewById(R.id.cellRecordFrameDiv).setVisibility(View.GONE);
            rootView.findViewById(R.id.cellMaintenanceDiv).setVisibility(View.GONE);
            rootView.findViewById(R.id.cellMotionSensDiv).setVisibility(View.GONE);
            channelListRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("sn", deviceSn);
                    listener.showPage(Screen.CHANNEL_LIST_NAME_VIDEO, args);
                }
            });
        }

        Log.d("UVision", "NewEditVideoFragment onCreateView setting name: " + device.name);
        // Posted to run after the current message, so the name label is set after onCreateView has
        // returned.
        uiHandler.post(new Runnable() {
            public void run() {
                tvDeviceName.setText(device.name);
            }
        });

        // The picture is chosen from the device model.
        int resId = AppState.cloudStore.getModelImageResId(device.deviceModel);
        ImageView ivDeviceImage = rootView.findViewById(R.id.imageDevice);
        ivDeviceImage.setImageResource(resId);

        rlModifyName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ClearEditText etName = new ClearEditText(getActivity());
                ChannelNameFragment.DeviceNameWatcher inputWatcher = new ChannelNameFragment.DeviceNameWatcher(etName, getContext());
                etName.setText(device.name);
                etName.addTextChangedListener(inputWatcher);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.titName);
                builder.setView(etName);
                builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String deviceName = etName.getText().toString();
                        // The stored name and the label change right away, before the reply;
                        // onDeviceNameModified then marks the list for a reload.
                        device.name = deviceName;
                        tvDeviceName.setText(deviceName);
                        listener.reloadList("", 0, false, 0, 0);
                        DeviceModifyNameData sendData = new DeviceModifyNameData();
                        sendData.data.deviceId = deviceSn;
                        // An empty channel id is sent, while channel-level requests here use "0".
                        sendData.data.channelId = "";
                        sendData.data.name = deviceName;
                        deviceApi.modifyDeviceName(sendData, NewEditVideoFragment.this);
                    }
                });
                builder.setNeutralButton(R.string.cancel, null);
                builder.create().show();
            }
        });

        cellMaintenance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.titRestartDevice);
                builder.setMessage(R.string.confirm_action_simple)
                        .setPositiveButton(R.string.confirm_action_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                RestartDeviceData sendData = new RestartDeviceData();
                                sendData.data.deviceId = deviceSn;
                                // No reloadList call precedes this request; the reply is handled
                                // in onRestartResult.
                                deviceApi.restartDevice(sendData, NewEditVideoFragment.this);
                            }
                        })
                        .setNegativeButton(R.string.confirm_action_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // do nothing
                            }
                        });
                builder.create().show();
            }
        });


        rootView.setBackgroundResource(R.drawable.back_shape);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Reloads the devices once after a rename reply, so the store reflects the new name.
        if (nameModified) {
            AppState.cloudStore.loadDevices();
            nameModified = false;
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen as the current one each time it resumes.
        AppState.currentScreen = Screen.NEW_EDIT_VIDEO_DEVICE;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("UVision", "NewEditVideoFragment onStart TaskFragment.idCurrDevice=" + AppState.idCurrDevice);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onBreathingLightModified(boolean result) {
        // The box already shows the new state from the tap, so the result is only logged.
        listener.showToast("", Toast.LENGTH_SHORT);
        Log.d("UVision", "neweditFragment modifyBreathingLightStatus result: " + result);
    }

    @Override
    public void onFrameReverseModified(boolean result) {
        // Same as above for the reverse box.
        listener.showToast("", Toast.LENGTH_SHORT);
        Log.d("UVision", "neweditFragment modifyFrameReverseStatus result: " + result);
    }

    @Override
    public void onFormatResult(FormatSDCardData.Response params) {
        // Same context guard as the other replies.
        if (getContext() == null) return;
        // Shows the result text from the reply as it is.
        Toast.makeText(getActivity(), params.data.result, Toast.LENGTH_SHORT).show();
    }
}
