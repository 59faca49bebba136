/*
 * Lists the device's scenarios and lets the user run an idle one, or stop a running one after a
 * confirmation dialog. Rows are redrawn as their state and countdown change. ScenarioAdapter draws
 * each row from AppState.deviceStore.scenarios and tags the name view with its ScenarioItem;
 * updateScenarioState and refreshCountdown find on-screen rows by that tag. Both actions write
 * ReqOrder and ReqValue on the shared connection before calling changeScenari: value 0 for an idle
 * scenario, 1 for a confirmed stop. Clicks are acted on only while the host reports a connection.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.common.ReverseChronometer;
import com.syvoria.mymes.R;

import java.util.ArrayList;
import java.util.Calendar;

public class ScenariosFragment extends androidx.fragment.app.ListFragment {

    /**
     * Host activity, cast in onAttach; it is asked for the connection state on each click.
     */
    private OnScenariosListListener listener;

    public interface OnScenariosListListener {
        ConnectionState getConnectionStatus();
    }

    /**
     * Redraws only rows currently on screen whose tagged item has the given id, using the state
     * held in deviceStore rather than the tag; off-screen rows are drawn by getView when they
     * scroll in.
     */
    public void updateScenarioState(int id) {
        int i;
        for(i = 0; i < getListView().getChildCount(); ++i) {
            DeviceStore.ScenarioItem sc = AppState.deviceStore.getScenario(id);
            View row = getListView().getChildAt(i);
            ImageView image = row.findViewById(R.id.sce_play_image_view);
            TextView text = row.findViewById(R.id.sce_text_view);
            ReverseChronometer timer = row.findViewById(R.id.sce_count_text_view);
            TextView result = row.findViewById(R.id.sce_result_view);
            // Rows without the name view are skipped; a row's tag is the item it was drawn from.
            if (text != null) {
                DeviceStore.ScenarioItem scTag = (DeviceStore.ScenarioItem) text.getTag();
                if (scTag.id == id) {
                    // Unlike getView, the running case keeps the row's current text, and the
                    // cancelled and executed cases leave the name as it is.
                    switch (sc.state) {
                        case SCENARIO_RIPOSO:
                            image.setImageResource(R.drawable.ic_play_symb);
                            image.setVisibility(View.VISIBLE);
                            text.setTextColor(Color.WHITE);
                            text.setText(scTag.name);
                            timer.setVisibility(View.INVISIBLE);
                            result.setVisibility(View.GONE);
                            break;
                        case SCENARIO_ANNULLATO:
                            image.setVisibility(View.INVISIBLE);
                            result.setTextColor(0xFFC90000);
                            result.setText(R.string.msgCancelledScenario);
                            timer.setVisibility(View.GONE);
                            result.setVisibility(View.VISIBLE);
                            break;
                        // The countdown is not restarted in this case; refreshCountdown does that.
                        case SCENARIO_ESECUZIONE:
                            image.setImageResource(R.drawable.ic_stop_symb);
                            image.setVisibility(View.VISIBLE);
                            text.setTextColor(Color.WHITE);
                            timer.setVisibility(View.VISIBLE);
                            result.setVisibility(View.GONE);
                            break;
                        case SCENARIO_ESEGUITO:
                            image.setVisibility(View.INVISIBLE);
                            result.setTextColor(0xFF04D811);
                            result.setText(R.string.msgExecutedScenario);
                            timer.setVisibility(View.GONE);
                            result.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts the timer with the time left. now is in seconds, so startTime and duration are
     * compared in seconds: a 60 s scenario started 20 s ago shows 40, and one started 90 s ago
     * shows 0 rather than a negative value.
     */
    private void setupCountdown(ReverseChronometer timer, DeviceStore.ScenarioItem sc) {
        long now     = Calendar.getInstance().getTimeInMillis() / 1000L;
        long elapsed = now - sc.startTime;
        long remaining = Math.max(0L, sc.duration - elapsed);

        timer.reset();
        timer.setOverallDuration(remaining);
        timer.setExtendedFormat(false);
        timer.setWarningDuration(0L);
        timer.setTextColor(Color.WHITE);
        timer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
        timer.run();
    }

    /**
     * Restarts the countdown of each on-screen row tagged with the given id, using the tagged
     * item's startTime and duration.
     */
    public void refreshCountdown(int id) {
        for (int i = 0; i < getListView().getChildCount(); ++i) {
            View row = getListView().getChildAt(i);
            TextView statusText = row.findViewById(R.id.sce_text_view);
            if (statusText == null) continue;

            DeviceStore.ScenarioItem sc = (DeviceStore.ScenarioItem) statusText.getTag();
            if (sc.id != id) continue;

            ReverseChronometer timer = row.findViewById(R.id.sce_count_text_view);
            setupCountdown(timer, sc);
        }
    }

    /**
     * Asks before stopping a running scenario. Yes sends its id with value 1 and then calls the
     * activity's reloadList; No only closes the dialog.
     */
    static void confirmStopScenario(MainActivity activity, int id, String title) {
        // One listener serves both buttons and tells them apart by which.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    AppState.connection.ReqOrder = Integer.toString(id);
                    AppState.connection.ReqValue = String.valueOf(1);
                    AppState.connection.changeScenari();

                    activity.reloadList("", 0, false, 4, 0);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(activity.getString(R.string.titleStopScenariConfirm))
                .setPositiveButton(activity.getString(R.string.confirm_action_yes), listener)
                .setNegativeButton(activity.getString(R.string.confirm_action_no), listener)
                .show();
    }

    /**
     * position indexes scenarios directly. This matches the list rows because ScenarioAdapter
     * hides no items. Only idle and running scenarios react to a click. Cancelled and executed
     * ones are ignored.
     */
    public static void handleScenarioClick(MainActivity activity, View listItemView, int position, ListView lv, ArrayList<DeviceStore.ScenarioItem> scenarios) {

        DeviceStore.ScenarioItem selectedItem = scenarios.get(position);

        // Access the state object
        DeviceStore.ScenarioState state = selectedItem.state;

        // An idle scenario is sent at once with value 0, with no confirmation.
        if (state == DeviceStore.ScenarioState.SCENARIO_RIPOSO)
        {
            AppState.connection.ReqOrder = Integer.toString(selectedItem.id);
            AppState.connection.ReqValue = String.valueOf(0);
            AppState.connection.changeScenari();
        }
        else if (state == DeviceStore.ScenarioState.SCENARIO_ESECUZIONE)
        {
            // A running scenario needs confirmation first; its name becomes the dialog title.
            confirmStopScenario(activity, selectedItem.id, selectedItem.name);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement OnScenariosListListener fails here with a
        // ClassCastException naming the interface.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (OnScenariosListListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnScenariosListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is set in onCreate, before the view exists, over the store's scenarios list.
        setListAdapter(new ScenarioAdapter(getActivity(), R.layout.scenario_list_item, AppState.deviceStore.scenarios));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the alarmed-zones info layout and replaces its title text with the scenarios
        // label.
        View view = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
        ((TextView) view.findViewById(R.id.infoTitleInt)).setText(R.string.cmdScenarios);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentScreen = Screen.SCENARIOS_LIST;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Without a connection the click only shows a toast.
        if (listener.getConnectionStatus() == ConnectionState.isConnected) {
            handleScenarioClick((MainActivity) getActivity(), v, position, l, AppState.deviceStore.scenarios);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
        }
    }

    //  SCENARIO ADAPTER
    // ============================================================================================

    /**
     * Adapter for scenario elements
     */
    public class ScenarioAdapter extends ArrayAdapter<DeviceStore.ScenarioItem> {

        Context context;
        int resourceId;
        ArrayList<DeviceStore.ScenarioItem> items;

        ScenarioAdapter(Context context, int resource, ArrayList<DeviceStore.ScenarioItem> objects) {
            super(context, resource, objects);
            resourceId = resource;
            this.context = context;
            items = objects;
        }

        /**
         * Every scenario gets a row.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated on each call and the passed-in view is not reused, so every
            // row gets its tag and countdown set from scratch.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View row = inflater.inflate(resourceId,parent,false);

            DeviceStore.ScenarioItem scenario = items.get(position);
            TextView text = row.findViewById(R.id.sce_text_view);
            ImageView image = row.findViewById(R.id.sce_play_image_view);
            ReverseChronometer timer = row.findViewById(R.id.sce_count_text_view);

            // A cancelled or executed scenario shows its name and, in place of the image and the
            // timer, its result, as updateScenarioState draws it.
            if (text != null) {
                // The tag links the row to its item for updateScenarioState and refreshCountdown.
                text.setTag(scenario);
                text.setTextColor(Color.WHITE);
                // Colour and image visibility are set first, so each state only changes what
                // differs.
                image.setVisibility(View.VISIBLE);
                switch (scenario.state) {
                    case SCENARIO_RIPOSO:
                        image.setImageResource(R.drawable.ic_play_symb);
                        text.setTextSize(18.0f);
                        text.setText(scenario.name);
                        timer.setVisibility(View.INVISIBLE);
                        break;

                    // A running scenario shows a running message at a larger size in place of its
                    // name and starts its countdown from the time left.
                    case SCENARIO_ESECUZIONE:
                        image.setImageResource(R.drawable.ic_stop_symb);
                        text.setTextSize(20.0f);
                        text.setText(R.string.msgRunningScenario);
                        timer.setVisibility(View.VISIBLE);
                        setupCountdown(timer, scenario);
                        break;

                    case SCENARIO_ANNULLATO:
                    case SCENARIO_ESEGUITO:
                        TextView result = row.findViewById(R.id.sce_result_view);
                        boolean cancelled = scenario.state == DeviceStore.ScenarioState.SCENARIO_ANNULLATO;
                        image.setVisibility(View.INVISIBLE);
                        text.setTextSize(18.0f);
                        text.setText(scenario.name);
                        // These result colours match the ones updateScenarioState uses for the
                        // same states.
                        result.setTextColor(cancelled ? 0xFFC90000 : 0xFF04D811);
                        result.setText(cancelled ? R.string.msgCancelledScenario : R.string.msgExecutedScenario);
                        timer.setVisibility(View.GONE);
                        result.setVisibility(View.VISIBLE);
                        break;
                }
            }
            return row;
        }
    }
}
