/*
 * Lists the time zone names held in string resources "tz0" through "tz99" and reports the one
 * picked. The list position doubles as the zone index: row i shows "tz" plus i, and a click passes
 * String.valueOf(position) to the host's TimezoneSelectListener. The index given in the
 * "areaIndex" argument is shown checked when the screen resumes.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.syvoria.common.CommonUtils;
import com.syvoria.mymes.R;

import java.util.ArrayList;
import java.util.List;

public  class TimezoneListFragment
    extends ListFragment {

    /**
     * Filled once in onCreate; the adapter also uses it as its backing list.
     */
    List<String> timezoneNames;

    private TimezoneSelectListener listener;
    private TimezoneAdapter adapter;
    /**
     * Index of the zone to show checked, taken from the "areaIndex" argument; "0" when that key is
     * absent or holds null.
     */
    private String areaIndex;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (TimezoneSelectListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement TimezoneSelectListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

         timezoneNames = new ArrayList<String>();
        Bundle args = getArguments();

        // Without arguments the list stays empty and areaIndex stays null, so the parseInt in
        // onResume throws; this screen must always get arguments.
        if (args != null) {
            this.areaIndex = args.getString("areaIndex", "0");

            for(int i = 0; i < 100; i++) {
                String resName = "tz"+i;
                // Each "tz" plus i must exist as a string resource for i from 0 to 99, since
                // getResourceId builds the name from the loop counter.
                String zoneName = getString(CommonUtils.getResourceId(resName, R.string.class));
                timezoneNames.add(zoneName);
            }
        }
        adapter = new TimezoneAdapter(getActivity(), R.layout.timezone_list_item, timezoneNames);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.timezone_list_fragment, container, false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentScreen = Screen.TIME_ZONE_LIST;
        // Single-choice mode is needed for setItemChecked to highlight a row. areaIndex must be a
        // decimal number: "12" checks the thirteenth row.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setItemChecked(Integer.parseInt(this.areaIndex), true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position equals the i used for "tz" plus i, so the reported index names the same zone
        // shown in that row.
        listener.onTimezoneSelected(String.valueOf(position));
    }

    public interface TimezoneSelectListener {
        public void onTimezoneSelected(String areaIndex);
    }

    /**
     * Binds each zone name to the firstLine text view and reuses row views through a ViewHolder
     * stored in each view's tag.
     */
    private class TimezoneAdapter extends ArrayAdapter<String> {

        Context context;
        int layoutResourceId;
        List<String> items;

        public TimezoneAdapter(Context context, int layoutResourceId, List<String> items) {
            super(context, layoutResourceId, items);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = items;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                // The context must be an Activity, because it is cast here; onCreate passes
                // getActivity().
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();

                convertView = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.firstLine);

                convertView.setTag(holder);
            } else {
                // A recycled row already carries its holder, so only the text is rebound below.
                holder = (ViewHolder)convertView.getTag();
            }
            String zoneName = items.get(position);
            holder.textView.setText(zoneName);
            holder.text = zoneName;

            return convertView;
        }

        class ViewHolder {
            TextView textView;
            String text;
        }
    }
}
