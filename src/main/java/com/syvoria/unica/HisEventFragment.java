/*
 * Shows the device's stored history events as a paged list, with a title that names the selected
 * data folder, and opens an event's photo when its row is clicked. The events live in
 * AppState.deviceStore.events, which this fragment hands to its adapter. Scrolling to the end
 * sends historyRequestNext, but only when the last page was a full ten events. oldCount keeps the
 * store index from the last request, so index minus oldCount tells whether a full page came back.
 * refreshList clears loadingMore, which lets a later scroll ask for the next page. The adapter
 * leaves out events with id -1 and draws id -2 as a progress row.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.mymes.R;

import java.util.ArrayList;

public class HisEventFragment extends androidx.fragment.app.ListFragment {

    /**
     * Host activity, cast in onAttach; it reports the connection state and switches to the photo
     * screen.
     */
    private OnHisEventEventListener listener;
    /**
     * First visible row, saved in onPause, restored in onResume and kept across recreation through
     * the saved state.
     */
    private int position;
    /**
     * Value of deviceStore.index when the last page was requested; it is 0 before any request.
     */
    private int oldCount;
    private Handler handler;
    /**
     * Stops repeated page requests: set by onCreateView and by each new request, cleared by
     * onResume and refreshList.
     */
    private boolean loadingMore;


    /**
     * Redraws after the store's events change and turns end-of-list paging back on by clearing
     * loadingMore.
     */
    public void refreshList() {
        updateTitle();

        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();

        loadingMore = false;
    }

    /**
     * Empties the list through the adapter and redraws; loadingMore and oldCount are left
     * unchanged.
     */
    public void clearAndReload() {
        ((ArrayAdapter) getListAdapter()).clear();

        updateTitle();

        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();

    }


    /**
     * Sets the title from AppState.dataFolder. When a full page has arrived, it also turns the
     * event at deviceStore.index into a progress placeholder.
     */
    private void updateTitle()
    {
        TextView title;

        // The title is left alone while the store is still loading.
        if (!AppState.deviceStore.loading) {
            title = getActivity().findViewById(R.id.hisEventTitle);
            String titleStr;
            // "C" and "S" pick fixed suffixes; any other value is read as a 1-based area number,
            // so "3" shows areas[2].name.
            switch (AppState.dataFolder) {
                case "C":
                    titleStr = getString(R.string.hisEventTitle) + " - " + getString(R.string.history_complete);
                    break;
                case "S":
                    titleStr = getString(R.string.hisEventTitle) + " - " + getString(R.string.history_system);
                    break;
                default:
                    try {
                        titleStr = getString(R.string.hisEventTitle) + " - " + AppState.deviceStore.areas[Integer.parseInt(AppState.dataFolder) - 1].name;
                    } catch (NumberFormatException e) {
                        // A folder value that is not a number gives a fixed fallback title plus a
                        // toast.
                        titleStr = "Area ?";
                        Toast.makeText(getActivity().getApplicationContext(), "Error, area id is not a number", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            title.setText(titleStr);
        }

        // Example: with oldCount 10, index 20 and an event present at index 20, that event gets
        // eventId -2 and the adapter shows a progress row in its place; this happens only while
        // connected.
        if (AppState.deviceStore.index < AppState.deviceStore.events.size() && (AppState.deviceStore.index - oldCount) == 10)
            if( listener.getConnectionStatus() == ConnectionState.isConnected )
                AppState.deviceStore.events.get(AppState.deviceStore.index).eventId = -2;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an Activity context is cast; a failed cast is rethrown with a message naming the
        // required interface.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (HisEventFragment.OnHisEventEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnHisEventEventListener");
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the scroll position and paging baseline after recreation; a fresh start begins
        // at the top with no page requested.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("positionlv", 0);
            oldCount = savedInstanceState.getInt("oldcountlv", 0);
        } else {
            position = 0;
            oldCount = 0;
        }
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.his_event_list_fragment, container, false);
        // Blocks paging in onScroll until onResume clears the flag, so no page can be requested
        // before the fragment resumes.
        loadingMore = true;
        return view;
    }

    @Override
    public void onDetach() {
        // The shared store's detached flag is set on each detach and is not cleared anywhere in
        // this fragment.
        AppState.deviceStore.detached = true;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read while the list view still exists; onSaveInstanceState later stores this value.
        position = getListView().getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns to the row saved in onPause; loadingMore is cleared so paging can run again.
        getListView().setSelection(position);
        loadingMore = false;
        AppState.currentScreen = Screen.HIS_EVENT;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("positionlv", position);
        outState.putInt("oldcountlv", oldCount);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        updateTitle();

        // A new adapter over the shared events list is set on every start, so the rows are rebuilt
        // from the store each time the fragment starts.
        setListAdapter(new HisEventAdapter(getActivity(), R.layout.his_event_list_item, AppState.deviceStore.events));

        getListView().setDividerHeight(1);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                /* Do nothing */
            }

            // A request needs all of: the last row on screen, a non-empty list, exactly ten new
            // events since oldCount, no request pending, and index below DeviceStore.SLOTS. Index
            // 10 with oldCount 0 qualifies; index 17 with oldCount 10 means the last page was
            // short, so paging stops.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When user reaches the end of the list we ask for more elements.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && (AppState.deviceStore.index - oldCount) == 10 && !loadingMore && AppState.deviceStore.index < DeviceStore.SLOTS)
                {
                    if( listener.getConnectionStatus() == ConnectionState.isConnected )
                    {
                        // The flags are set before the request so later scroll callbacks cannot
                        // send it again; oldCount moves to the current index as the baseline for
                        // the next full-page check.
                        loadingMore = true;
                        oldCount    = AppState.deviceStore.index;
                        AppState.deviceStore.loading = true;
                        // The request parameters are written into the shared connection object
                        // before historyRequestNext is called.
                        AppState.connection.ReqOrder = AppState.timeoutText;
                        AppState.connection.ReqValue = "";
                        AppState.connection.historyRequestNext();
                    }
                    else
                        Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter tags the photo view with the event id when the event has photos and with -1
        // otherwise, progress rows included; only a non-negative tag opens a photo.
        ImageView photo       = v.findViewById(R.id.his_foto);
        TextView recipientMsg = v.findViewById(R.id.his_zone_event_item);
        int tag        = (int) photo.getTag();

        if (tag >= 0) {
            if (listener.getConnectionStatus() == ConnectionState.isConnected) {
                // This must run before FilePathImage is built, because that path includes
                // AppState.photoEventId.
                AppState.selectPhoto(tag, -1, 1, recipientMsg.getText().toString());

                // The photo screen is shown before the image request is sent.
                listener.showPage(Screen.PHOTO, null);

                AppState.connection.ReqOrder = Integer.toString(tag);
                AppState.connection.ReqValue = "";

                //  Imposto il download con file path e base64
                AppState.connection.FilePathImage = AppState.filesPath + "1_" + AppState.photoEventId + "_base64.bin";
                AppState.connection.historyRequestImage();
                AppState.connection.requestedPhoto = 1;
            } else {
                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Callbacks the host activity must implement; onAttach enforces this with a cast.
     */
    public interface OnHisEventEventListener {
        ConnectionState getConnectionStatus();
        void showPage(Screen id, Bundle data);
    }

    //  HISTORY ELEMENT ADAPTER
    // ============================================================================================

    /**
     * Adapter for history elements
     */
    private class HisEventAdapter extends ArrayAdapter<DeviceStore.HistoryEvent> {

        Context context;
        int resourceId;
        /**
         * One holder shared by the whole adapter; each getView call reassigns it, either from a
         * new row or from a reused row's tag.
         */
        ViewHolder holder;
        ArrayList<DeviceStore.HistoryEvent> items;

        private HisEventAdapter(Context context, int resource, ArrayList<DeviceStore.HistoryEvent> objects) {
            super(context, resource, objects);
            resourceId = resource;
            this.context = context;
            items = objects;
        }

        /**
         * Counts events with eventId -1, which the list does not show.
         */
        private int countHidden() {
            int c = 0;
            for (int i = 0; i < items.size(); ++i)
                if (items.get(i).eventId == -1)
                    c++;

            return c;
        }

        /**
         * Counts hidden events among raw indexes 0 through pos, inclusive.
         */
        private int countHiddenUpTo(int pos) {
            int c = 0;
            for (int i = 0; i <= pos; ++i)
                if (items.get(i).eventId == -1)
                    c++;

            return c;
        }

        // Skips forward past as many visible items as there are hidden ones up to pos.
        private int toRawPosition(int pos) {
            int hidden = countHiddenUpTo(pos);
            int offset = 0;
            // Example with eventIds [5, -1, -1, 6, 7] and visible position 1: one event is hidden
            // up to raw 1, so offset starts at 1. Raw 2 is also hidden, and i-- makes the loop run
            // once more. Offset reaches 2, and raw 3 (id 6) is returned.
            for (int i = 0; i < hidden; ++i) {
                offset++;
                if (items.get(pos + offset).eventId == -1)
                    i--;
            }
            return pos + offset;
        }

        @Override
        public int getCount() {
            // Hidden events are left out, so the list can be shorter than the store; getView maps
            // each position back with toRawPosition.
            return items.size() - countHidden();
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent)
        {
            int position = toRawPosition(pos);
            View row = view;

            // Rows are recycled: a new row has its views looked up once and kept in its tag, and a
            // reused row gets them back from that tag.
            if( row == null ) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(resourceId, parent, false);
                holder = new ViewHolder();
                holder.timeView       = row.findViewById(R.id.his_time_event_item);
                holder.nameView       = row.findViewById(R.id.his_name_event_item);
                holder.areaView       = row.findViewById(R.id.his_area_event_item);
                holder.zoneView       = row.findViewById(R.id.his_zone_event_item);
                holder.photoView      = row.findViewById(R.id.his_foto);
                holder.progressLayout = row.findViewById(R.id.llHeaderProgress);
                holder.eventLayout    = row.findViewById(R.id.llEvent);
                row.setTag(holder);
            }else
                holder = (ViewHolder) row.getTag();

            // eventId -2 is the placeholder set by updateTitle; the row shows only the progress
            // layout and tags the photo -1 so a click on it does nothing.
            if (items.get(position).eventId == -2) {
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.eventLayout.setVisibility(View.GONE);
                holder.photoView.setVisibility(View.GONE);
                holder.photoView.setTag(-1);
            }
            else
            {
                holder.progressLayout.setVisibility(View.GONE);
                holder.eventLayout.setVisibility(View.VISIBLE);

                holder.timeView.setText(items.get(position).time);
                holder.nameView.setText(items.get(position).name);
                holder.areaView.setText(items.get(position).area);
                holder.zoneView.setText(items.get(position).zone);

                // The tag carries the event id to onListItemClick; INVISIBLE rather than GONE
                // keeps the icon's space in the row when there is no photo.
                if (items.get(position).photoCount > 0) {
                    holder.photoView.setVisibility(View.VISIBLE);
                    holder.photoView.setTag(items.get(position).eventId);
                }
                else
                {
                    holder.photoView.setVisibility(View.INVISIBLE);
                    holder.photoView.setTag(-1);
                }
            }
            return row;
        }

        // Save a reference to the views for fast access.
        private class ViewHolder {
            TextView timeView;
            TextView nameView;
            TextView zoneView;
            TextView areaView;
            ImageView photoView;
            LinearLayout progressLayout;
            LinearLayout eventLayout;
        }
    }
}
