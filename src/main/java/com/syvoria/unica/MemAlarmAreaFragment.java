/*
 * Shows the alarm memory entries of one area from AppState.deviceStore, or of area24 when the
 * index is negative, and offers a button that cancels that area's memory. currentArea survives
 * recreation through the "currarea" key. onStart fills areaItems through showArea and wraps that
 * same list in an AreaAdapter, and setArea later refills it in place and notifies the adapter. The
 * cancel request goes through AppState.connection only while the host, which must implement
 * OnMemAlarmAreaEventListener, reports a connection.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.mymes.R;

import java.util.ArrayList;
import java.util.Arrays;

public class MemAlarmAreaFragment extends ListFragment {
    private OnMemAlarmAreaEventListener listener;
    /**
     * -1 selects area24; a value of 0 or more indexes deviceStore.areas.
     */
    private int currentArea = -1;
    /**
     * Backs the adapter directly, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<String> areaItems = new ArrayList<>();

    private void showArea(int which) {
        TextView titleView = getActivity().findViewById(R.id.memAlarmAreaTitle);
        TextView cancelButton = getActivity().findViewById(R.id.cancMemAl);
        String title = "";
        int areaNumber = 0;
        areaItems.clear();

        if (which >= 0) {
            title = getString(R.string.memAlarmTitle)+" - "+
                    AppState.deviceStore.areas[which].name;
            // Only the first memAlarmCount entries are shown: an array of 8 with a count of 3
            // gives 3 rows. A count larger than the array makes subList throw.
            areaItems.addAll(Arrays.asList(AppState.deviceStore.areas[which].memAlarms).subList(0, AppState.deviceStore.areas[which].memAlarmCount));
            // The cancel tag is 1-based and uses 0 for area24, so which = 2 sends ReqOrder "3".
            areaNumber = which + 1;
        } else {
            title = getString(R.string.memAlarmTitle)+" - "+getString(R.string.memAlarm24);
            areaItems.addAll(Arrays.asList(AppState.deviceStore.area24.memAlarms).subList(0, AppState.deviceStore.area24.memAlarmCount));
        }
        // The tag carries the area number into the click handler, which sends it as the request
        // order.
        cancelButton.setTag(areaNumber);

        titleView.setText(title);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection, only a toast is shown and no request is sent.
                if( listener.getConnectionStatus() == ConnectionState.isConnected ) {
                    // The request fields are set first because cancMemArea takes no arguments.
                    AppState.connection.ReqOrder = Integer.toString((int)v.getTag());
                    AppState.connection.ReqValue = "";
                    AppState.connection.cancMemArea();
                }
                else{
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void setArea(int which) {
        currentArea = which;
        ((ArrayAdapter<String>) getListAdapter()).clear();
        showArea(which);
        ((ArrayAdapter<String>) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnMemAlarmAreaEventListener; otherwise attaching fails
        // with a ClassCastException that names the activity.
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            try {
                listener = (OnMemAlarmAreaEventListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement OnMemAlarmAreaEventListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle instate) {
        super.onCreate(instate);
        // Saved state takes priority over the arguments. A bundle without the key gives area 0,
        // and no bundle at all keeps -1.
        Bundle args = instate != null ? instate : getArguments();
        if (args == null) {
            return;
        }
        currentArea = args.getInt("currarea", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instate) {
        return inflater.inflate(R.layout.mem_alarm_area_list_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentScreen = Screen.MEM_ALARM_AREA;
    }

    @Override
    public void onSaveInstanceState(Bundle save) {
        save.putInt("currarea", currentArea);
        super.onSaveInstanceState(save);
    }

    @Override
    public void onStart() {
        super.onStart();
        // areaItems is filled before the new adapter wraps it, and a fresh adapter is set on every
        // start.
        showArea(currentArea);
        setListAdapter(new AreaAdapter(getActivity(), R.layout.mem_alarm_area_list_item, areaItems));
    }

    private class AreaAdapter extends ArrayAdapter<String> {
        Context context;
        int layoutId;
        ArrayList<String> items;
        /**
         * One holder field is shared by all rows, so it only holds the row that was bound last.
         */
        AreaViewHolder holder;

        AreaAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
            super(context, textViewResourceId, items);
            this.layoutId = textViewResourceId;
            this.context = context;
            this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // New rows are inflated and given a holder; recycled rows reuse the holder stored in
            // their tag.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutId, parent, false);
                holder = new AreaViewHolder();
                holder.textView = row.findViewById(R.id.mem_al_area_item);
                row.setTag(holder);
            } else {
                holder = (AreaViewHolder) row.getTag();
            }

            holder.textView.setText(items.get(position));

            return row;
        }

        class AreaViewHolder {
            TextView textView;
        }
    }

    public interface OnMemAlarmAreaEventListener {
        public ConnectionState getConnectionStatus();
    }
}
