/*
 * Shows and edits a video device's time zone and daylight-saving rule. onCreate reads the device
 * serial from the "sn" argument and asks the device API for the current setting. onTimeZoneQueried
 * parses the answer into begin and end month, week and day fields and a zone index, then fills the
 * views built in onCreateView, so those views must exist before the answer arrives. One set of
 * pickers serves both DST rows and writes into the begin or end fields according to editingBegin,
 * which the row clicks set. The save button encodes those fields, the zone index and its offset
 * from timezoneOffsets into a config request, and onTimeZoneConfigured reports success.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvoria.common.CommonUtils;
import com.syvoria.mymes.R;
import com.syvoria.video.openapi.ConfigManager;
import com.syvoria.video.openapi.DeviceApi;
import com.syvoria.video.openapi.TimeZoneConfigListener;
import com.syvoria.video.openapi.TimeZoneQueryListener;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.openapi.entity.TimeZoneConfigByWeekData;
import com.syvoria.video.openapi.entity.TimeZoneQueryByWeekData;

import java.util.Locale;

public class TimeSettingsFragment
        extends Fragment implements TimeZoneQueryListener, TimeZoneConfigListener {

    // timezone offset sent to the device, indexed by areaIndex
    int[] timezoneOffsets = {32, 31, 30, 29, 28, 28, 27, 27, 27, 26, 26, 26, 26, 25, 25, 25, 24, 24, 24, 24, 24, 24, 23,
            22, 22, 22, 22, 22, 22, 21, 21, 20, 20, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 2,
            2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 5, 5, 5, 5, 5, 3, 6, 7, 7, 8, 8, 9, 10, 10, 10,
            11, 12, 12, 13, 13, 13, 13, 13, 13, 14, 14, 14, 15, 15, 16, 16, 16, 16, 16, 17, 17, 17,
            18, 18, 18, 19, 19};
    /**
     * Device serial from the "sn" argument; null when no arguments were given.
     */
    private String deviceSn;
    private DeviceDetailListData.ResponseData.DeviceListBean device;
    private RelativeLayout timezoneCell;
    private TextView timezoneValueView;
    private TextView beginValueView;
    private TextView endValueView;
    private CheckBox dstCheckBox;
    private RelativeLayout dstBeginCell;
    private RelativeLayout dstEndCell;
    private RelativeLayout dstDoneCell;

    private LinearLayout dstDateTimeArea;
    /**
     * Mirrors the checkbox. It decides whether save sends begin and end strings or empty ones, and
     * whether onResume hides the DST rows.
     */
    private boolean dstEnabled;
    /**
     * Decimal string used both as the "tz" resource suffix and as the index into timezoneOffsets;
     * null until a query answer or setAreaIndex provides one.
     */
    private String areaIndex;
    private TimeSettingsListener listener;
    private DeviceApi deviceApi;
    /**
     * Raw begin and end strings from the last query answer, read at fixed character positions in
     * onTimeZoneQueried.
     */
    private String beginSunTime;
    private String endSunTime;
    private NumberPicker weekPicker;
    private NumberPicker dayPicker;
    private NumberPicker monthPicker;
    /**
     * Selects which fields the shared pickers write: true for the begin row, false for the end
     * row.
     */
    private boolean editingBegin;
    /**
     * Week runs 1 to 5, where 5 stands for the device's -1; day runs 0 to 6; month runs 1 to 12,
     * matching the picker ranges set in onCreateView. These defaults hold until a query answer
     * replaces them.
     */
    int beginMonth = 3;
    int beginWeek = 5;
    int beginDay = 0;
    int endMonth = 10;
    int endWeek = 5;
    int endDay = 0;
    /**
     * Loaded in onCreate; weekNames and monthNames are indexed by value minus one, dayNames by
     * value directly.
     */
    String[] weekNames;
    String[] monthNames;
    String[] dayNames;


    /**
     * Puts the screen into the DST-off state; the views it touches exist only after onCreateView.
     */
    private void resetDst(){
        dstEnabled = false;
        dstBeginCell.setVisibility(View.GONE);
        dstEndCell.setVisibility(View.GONE);
        dstCheckBox.setChecked(false);
    }

    /**
     * With the defaults of week 5, day 0 and month 3, the begin text is weekNames[4], dayNames[0]
     * and monthNames[2], joined by spaces.
     */
    public void updateDstText(){
        beginValueView.setText(weekNames[beginWeek-1] + " " + dayNames[beginDay] + " " + monthNames[beginMonth-1]);
        endValueView.setText(weekNames[endWeek-1] + " " + dayNames[endDay] + " " + monthNames[endMonth-1]);
    }

    /**
     * Callbacks the host activity must provide: toasts, the call made before each device request,
     * and navigation to another screen.
     */
    public interface TimeSettingsListener {
        void showToast(String message, int length);

        void reloadList(String msg, int timeout, boolean catchResponse, int what, int index);

        void showPage(Screen event, Bundle arg);
    }

    public TimeSettingsFragment() {
    }

        /**
         * A failed request resets the DST controls to off; areaIndex and the begin and end fields
         * keep their values.
         */
        @Override
        public void onFailure(Throwable e) {
            this.listener.showToast("", Toast.LENGTH_SHORT);
            resetDst();
        }

        /**
         * Runs as the query callback and writes into views from onCreateView and into the name
         * arrays loaded in onCreate.
         */
        @Override
        public void onTimeZoneQueried(TimeZoneQueryByWeekData.Response response) {
                this.listener.showToast("", Toast.LENGTH_SHORT);

                TimeZoneQueryByWeekData.ResponseData data = response.data;
                beginSunTime = data.beginSunTime;
                endSunTime = data.endSunTime;
                    if(beginSunTime.length()==0) {
                        // dst disabled
                        resetDst();
                    } else {
                        dstEnabled = true;
                        dstBeginCell.setVisibility(View.VISIBLE);
                        dstEndCell.setVisibility(View.VISIBLE);
                        // setChecked fires the checkbox listener when the state changes, and that
                        // listener sets the same flag and visibility again.
                        dstCheckBox.setChecked(true);
                        // Month, week and day are read at positions 0–2, 3–5 and 6–8, so both
                        // strings need at least eight characters when begin is non-empty. For
                        // "03--1-00 02:00:00" the parts are "03", "-1" and "00", giving month 3,
                        // week -1 and day 0.
                        beginMonth =   Integer.valueOf(beginSunTime.substring(0, 2));
                        beginWeek =    Integer.valueOf(beginSunTime.substring(3, 5));
                        // -1 is mapped back to 5 so the week fits the picker's 1 to 5 range and
                        // weekNames[week-1]; save reverses this mapping.
                        if(beginWeek == -1)
                            beginWeek = 5;
                        beginDay =     Integer.valueOf(beginSunTime.substring(6, 8));

                        endMonth =     Integer.valueOf(endSunTime.substring(0, 2));
                        endWeek = Integer.valueOf(endSunTime.substring(3, 5));
                        if(endWeek == -1)
                            endWeek = 5;
                        endDay =       Integer.valueOf(endSunTime.substring(6, 8));


                        updateDstText();
                    }
                    // The shown zone stays as it was when the answer carries no index; otherwise
                    // its name comes from the string resource "tz" plus the index, for example
                    // "tz12" for "12".
                    if(response.data.areaIndex !=  null && response.data.areaIndex.length()>0) {
                        this.areaIndex = response.data.areaIndex;
                        int resId = CommonUtils.getResourceId("tz" + this.areaIndex, R.string.class);
                        timezoneValueView.setText(resId);
                    }

        }

        @Override
    public void onTimeZoneConfigured(TimeZoneConfigByWeekData.Response response) {
        // A screen left before its answer came has no context to show it in.
        if (getContext() == null) return;
        this.listener.showToast(getString(R.string.timezone_successfully), Toast.LENGTH_SHORT);
    }

    /**
     * The new index is shown at the next onResume and sent by the next save.
     */
    public void setAreaIndex(String areaIndex){
        this.areaIndex = areaIndex;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an Activity context is cast; any other context leaves listener null, and onCreate
        // then fails on its first call.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (TimeSettingsListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement TimeSettingsListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without arguments, deviceSn stays null and both the lookup and the query below use null.
        Bundle extras = getArguments();

        if (extras != null)
            deviceSn = extras.getString("sn");

        device = AppState.cloudStore.getDeviceById(deviceSn);

        // listener must already be set by onAttach, which runs before onCreate.
        listener.reloadList("", 0, false, 0, 0);
        TimeZoneQueryByWeekData query = new TimeZoneQueryByWeekData();
        query.data.deviceId = deviceSn;

        deviceApi = ConfigManager.getInstance().getDeviceApi();
        // The answer comes back to this fragment through onTimeZoneQueried or onFailure.
        deviceApi.queryTimeZoneByWeek(query, this );

        Resources res = getResources();
        // Loaded here because onCreateView needs them for updateDstText and the pickers.
        weekNames  = res.getStringArray(R.array.week_arr);
        dayNames   = res.getStringArray(R.array.day_arr);
        monthNames = res.getStringArray(R.array.month_arr);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.time_settings_video_device_fragment, container, false);
        timezoneValueView = (TextView) v.findViewById(R.id.tv_sub_timezone);
        dstCheckBox = (CheckBox) v.findViewById(R.id.checkbox_dst);
        beginValueView = (TextView) v.findViewById(R.id.tv_timezone_begin_value);
        endValueView = (TextView) v.findViewById(R.id.tv_timezone_end_value);
        // Shows the begin and end rows from the current fields before any picker is set up.
        updateDstText();



        weekPicker = (NumberPicker) v.findViewById(R.id.numberPickerWeek);
        // The range 1 to 5 follows the week fields, with 5 standing for the last week.
        weekPicker.setMaxValue(5);
        weekPicker.setMinValue(1);

        // NumberPicker shows displayedValues[value - min], so week 1 shows weekNames[0], which
        // matches updateDstText. The week array needs at least five entries, the day array seven
        // and the month array twelve.
        weekPicker.setDisplayedValues(weekNames);
        weekPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // Writes into the row chosen by editingBegin; the row's text changes only when
                // Done is clicked.
                int currentNumber = weekPicker.getValue();
                if(editingBegin)
                    beginWeek = currentNumber;
                else
                    endWeek = currentNumber;
            }
        });

        dayPicker = (NumberPicker) v.findViewById(R.id.numberPickerDay);
        dayPicker.setMaxValue(6);
        dayPicker.setMinValue(0);

        dayPicker.setDisplayedValues(dayNames);
        dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                int currentNumber = dayPicker.getValue();
                if(editingBegin)
                    beginDay = currentNumber;
                else
                    endDay = currentNumber;

            }
        });

        monthPicker = (NumberPicker) v.findViewById(R.id.numberPickerMonth);
        monthPicker.setMaxValue(12);
        monthPicker.setMinValue(1);

        monthPicker.setDisplayedValues(monthNames);
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                int currentNumber = monthPicker.getValue();
                if(editingBegin)
                    beginMonth = currentNumber;
                else
                    endMonth = currentNumber;

            }
        });

        dstDoneCell = (RelativeLayout)
                v.findViewById(R.id.cellDSTDone);

        // Hides the pickers and refreshes the text of only the row being edited.
        dstDoneCell.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dstDateTimeArea.setVisibility(View.GONE);
                        if(editingBegin)
                            beginValueView.setText(weekNames[beginWeek-1] + " " + dayNames[beginDay] + " " + monthNames[beginMonth-1]);
                        else
                            endValueView.setText(weekNames[endWeek-1] + " " + dayNames[endDay] + " " + monthNames[endMonth-1]);

                    }
                }
        );

        dstBeginCell = (RelativeLayout)
                v.findViewById(R.id.cellDSTBegin);

        dstBeginCell.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editingBegin = true;
                        // Loads the begin fields into the pickers before showing them. setValue
                        // does not fire the change listeners, so the end fields stay untouched.
                        dayPicker.setValue(beginDay);
                        weekPicker.setValue(beginWeek);
                        monthPicker.setValue(beginMonth);

                        dstDateTimeArea.setVisibility(View.VISIBLE);


                    }
                }
        );

        dstEndCell = (RelativeLayout)
                v.findViewById(R.id.cellDSTEnd);

        dstEndCell.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editingBegin = false;
                        // Same as the begin row, but the pickers now edit the end fields.
                        dayPicker.setValue(endDay);
                        weekPicker.setValue(endWeek);
                        monthPicker.setValue(endMonth);

                        dstDateTimeArea.setVisibility(View.VISIBLE);


                    }
                }
        );

        // The click handlers above read this field only when clicked, after this assignment; the
        // picker area starts hidden.
        dstDateTimeArea = (LinearLayout) v.findViewById(R.id.editDSTDateTimeArea);
        dstDateTimeArea.setVisibility(View.GONE);

        timezoneCell = (RelativeLayout)
                v.findViewById(R.id.cellTimeZone);

        timezoneCell.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle arg = new Bundle();
                        // The index may still be null here if no zone is known yet.
                        arg.putString("areaIndex", TimeSettingsFragment.this.areaIndex);
                        listener.showPage(Screen.TIME_ZONE_LIST, arg);
                    }
                }
        );

        dstCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton,
                                                 boolean checked) {
                        // Unchecking only hides the rows; the begin and end fields keep their
                        // values, so checking the box again restores them.
                        dstEnabled = checked;
                        dstBeginCell.setVisibility(checked ? View.VISIBLE : View.GONE);
                        dstEndCell.setVisibility(checked ? View.VISIBLE : View.GONE);
                    }
                }
        );

        TextView saveButton = (TextView)
                v.findViewById(R.id.tv_upgrade);

        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No zone is known when the query failed or gave none: nothing is saved
                        // until one is picked from the list.
                        if (TimeSettingsFragment.this.areaIndex == null) return;
                        listener.reloadList("", 0, false, 0, 0);

                        TimeZoneConfigByWeekData config = new TimeZoneConfigByWeekData();
                        config.data.deviceId = deviceSn;

                        String beginString, endString;
                            if(dstEnabled) {
                                // the device encodes the last week of the month as -1
                                int bWeek = beginWeek == 5 ? -1 : beginWeek;
                                int eWeek = endWeek == 5 ? -1 : endWeek;

                                // With begin month 3, week 5 and day 0, beginString is "03--1-00
                                // 02:00:00": %02d pads 3 to "03" but leaves -1 as "-1".
                                // Locale.ENGLISH keeps the digits ASCII whatever the device
                                // locale.
                                beginString = String.format(Locale.ENGLISH, "%02d", beginMonth) + "-" +
                                        String.format(Locale.ENGLISH, "%02d", bWeek) + "-" +
                                        String.format(Locale.ENGLISH, "%02d", beginDay) +
                                        " 02:00:00";
                                endString =  String.format(Locale.ENGLISH, "%02d", endMonth) + "-" +
                                        String.format(Locale.ENGLISH, "%02d", eWeek) + "-" +
                                        String.format(Locale.ENGLISH, "%02d", endDay) +
                                        " 02:00:00";
                            } else {
                                // onTimeZoneQueried treats an empty begin string as DST off, the
                                // same encoding used here.
                                beginString = "";
                                endString = "";
                           }
                        config.data.beginSunTime = beginString;
                        config.data.endSunTime = endString;
                        // The request carries both the index and the table value at that index;
                        // for "0" the timeZone below is "32".
                        config.data.areaIndex = TimeSettingsFragment.this.areaIndex ;
                        // areaIndex must be a numeric index within timezoneOffsets. A
                        // non-numeric value throws NumberFormatException, and an out-of-range one
                        // throws ArrayIndexOutOfBoundsException.
                        config.data.timeZone = String.valueOf(timezoneOffsets[Integer.parseInt(TimeSettingsFragment.this.areaIndex)]);
                        // The answer comes back to this fragment as the TimeZoneConfigListener.
                        deviceApi = ConfigManager.getInstance().getDeviceApi();
                        deviceApi.configTimeZoneByWeek(config, TimeSettingsFragment.this  );


                    }
                }
        );
        v.setBackgroundResource(R.drawable.back_shape);
        return v;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentScreen = Screen.VIDEO_TIME_SETTINGS;
        // Refreshes the zone name, which setAreaIndex may have changed while another screen was
        // shown.
        if(areaIndex != null) {
            int resId = CommonUtils.getResourceId("tz" + this.areaIndex, R.string.class);
            timezoneValueView.setText(resId);
        }
        // Keeps the DST rows hidden while DST is off, including on the first resume before the
        // query answer arrives.
        if(!dstEnabled) {
            dstBeginCell.setVisibility(View.GONE);
            dstEndCell.setVisibility(View.GONE);
            dstCheckBox.setChecked(false);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onStart() {
        super.onStart();

    }

}
