/*
 * Lists the zones in AppState.deviceStore.zones whose access is ZONE_ACCESS_SI, each row showing
 * enable, open and armed icons plus a button that enables or disables that zone. A button press
 * checks the connection through the host's ZonesListListener, stores a 1-based zone order and a
 * 0/1 value on AppState.connection, sets isRfZone, and opens a confirm dialog whose positive
 * answer calls reloadList and then enableInput or enableInputRf. Each row's zoneEnable icon
 * carries the zone's full-list index as its tag, which both the click handler and refreshZone read
 * back. The host activity must implement ZonesListListener, which onAttach checks.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.mymes.R;

import java.util.ArrayList;

/**
 * A fragment listing the alarm zones, with a button to enable or disable each one.
 * Activities that contain this fragment must implement the {@link ZonesListListener} interface.
 */
public class AlarmedZonesFragment extends ListFragment  {

    /**
     * Created in onCreate, so refresh() may only be called after onCreate.
     */
    private ZoneListAdapter zonesAdapter;
    /**
     * Set in onAttach only when the context is an Activity; otherwise it stays null and the click
     * handler and dialog would fail on it.
     */
    private ZonesListListener listener;
    /**
     * Written by the latest button press and read by the dialog's positive handler, so the dialog
     * acts on the last zone clicked.
     */
    private boolean isRfZone;

    public AlarmedZonesFragment() {
    }

    /**
     * Sends nothing itself: it relies on ReqOrder and ReqValue already set by the button handler,
     * and only the positive button triggers the request.
     */
    private void showConfirmDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // reloadList runs before the enable request is issued on the connection.
                        listener.reloadList("", 0, true, 0, 0);
                        if (isRfZone)
                            AppState.connection.enableInputRf();
                        else
                            AppState.connection.enableInput();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.titleZoneConfirm));
        builder.setMessage(getString(R.string.confirm_action))
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener)
                .show();
    }

    /**
     * Updates the icons of one on-screen row in place without rebinding the adapter; nZone is a
     * full-list index, not a list position. Only rows currently laid out as children are searched,
     * so a zone scrolled off screen is left alone and picked up by getView later.
     */
    public void refreshZone(int nZone ) {
        for (int i = 0; i < getListView().getChildCount(); i++) {
            View listItem = getListView().getChildAt(i);
            ImageView imgEnable = (ImageView) listItem.findViewById(R.id.zoneEnable);
            ImageView imgOpen = (ImageView) listItem.findViewById(R.id.zoneOpen);
            ImageView armedIcon = (ImageView) listItem.findViewById(R.id.zoneArmed);
            Button enableButton = (Button) listItem.findViewById(R.id.bEnableDisable);

            // The zoneEnable icon's tag holds the zone's index in the full zones list, set in
            // getView. Each index sits on at most one row, so the loop stops at the first match.
            if ( (int)imgEnable.getTag() == nZone ) {
                // An enabled zone shows door state from level and armed state from active, hiding
                // each icon when the value is neither known case.
                if (AppState.deviceStore.zones.get(nZone).enable == DeviceStore.ZoneEnable.ZONE_ENABLE_YES) {
                    enableButton.setText(R.string.strZoneDisable);
                    imgEnable.setImageResource(R.drawable.ic_stato_zona_chiuso);
                    if (AppState.deviceStore.zones.get(nZone).level == DeviceStore.ZoneLevel.ZONE_HIGH) {
                        imgOpen.setImageResource(R.drawable.ic_porta_aperta);
                        imgOpen.setVisibility(View.VISIBLE);
                    }
                    else if (AppState.deviceStore.zones.get(nZone).level == DeviceStore.ZoneLevel.ZONE_LOW) {
                        imgOpen.setImageResource(R.drawable.ic_porta_chiusa);
                        imgOpen.setVisibility(View.VISIBLE);
                    }
                    else {
                        imgOpen.setVisibility(View.INVISIBLE);
                    }
                    if (AppState.deviceStore.zones.get(nZone).active == DeviceStore.ZoneActive.ZONE_ACTIVE_YES) {
                        armedIcon.setImageResource(R.drawable.ic_lucchetto_rosso_chiuso);
                        armedIcon.setVisibility(View.VISIBLE);
                    }
                    else if (AppState.deviceStore.zones.get(nZone).active == DeviceStore.ZoneActive.ZONE_ACTIVE_NO) {
                        armedIcon.setImageResource(R.drawable.ic_lucchetto_verde_aperto);
                        armedIcon.setVisibility(View.VISIBLE);
                    }
                    else {
                        armedIcon.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    // A disabled zone shows the disabled icon in the open slot and hides the armed
                    // icon.
                    enableButton.setText(R.string.strZoneEnable);
                    imgEnable.setImageResource(R.drawable.ic_stato_zona_aperto);
                    imgOpen.setImageResource(R.drawable.ic_disabled_zones);
                    imgOpen.setVisibility(View.VISIBLE);
                    armedIcon.setVisibility(View.INVISIBLE);

                }
                break;
            }
        }
    }

    /**
     * Rebinds every visible row from the current contents of the shared zones list.
     */
    public void refresh() {
        zonesAdapter.notifyDataSetChanged();
    }

    /**
     * Throws ClassCastException with an explanatory message when the host Activity lacks
     * ZonesListListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
            try {
                listener = (ZonesListListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnZonesListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter wraps AppState.deviceStore.zones itself, so it must already be
        // set here. refresh() then redraws whatever that list holds now.
        zonesAdapter = new ZoneListAdapter(getActivity(), R.layout.zones_list_item, AppState.deviceStore.zones);
        setListAdapter(zonesAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.infoTitleInt);
        tvTitle.setText(R.string.barZones);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the zone list as the current screen each time it returns to the foreground.
        AppState.currentScreen = Screen.ZONES;
    }

    /**
     * getConnectionStatus is checked on every button press; reloadList is called when a change is
     * confirmed.
     */
    public interface ZonesListListener {
        void reloadList(String msg, int timeout, boolean catchResponse, int what, int index);
        ConnectionState getConnectionStatus();
    }

    /**
     * Shows only zones whose access is ZONE_ACCESS_SI. List positions count visible zones only,
     * while zones indices count every zone.
     */
    public class ZoneListAdapter extends ArrayAdapter<DeviceStore.Zone> {

        Context context;
        int itemLayout;
        /**
         * The same list passed to super, so counts and positions always read the live zone data.
         */
        ArrayList<DeviceStore.Zone> zones;


        ZoneListAdapter(Context context, int resource, ArrayList<DeviceStore.Zone> objects) {
            super(context, resource, objects);

            itemLayout = resource;
            this.context = context;
            zones = objects;
        }

        // Counts the zones that are not shown in the list
        private int countHidden() {
            int invisible = 0;

            for (int i=0; i < zones.size(); i++) {
                if (zones.get(i).access != DeviceStore.ZoneAccess.ZONE_ACCESS_SI) invisible += 1;
            }

            return invisible;
        }

        /**
         * Counts hidden zones among indices 0 to position inclusive; e.g. accesses [hidden, shown,
         * shown] with position 1 give 1.
         */
        private int countHiddenUpTo(int position) {
            int invisible = 0;

            for (int i=0; i <= position; i++) {
                if (zones.get(i).access != DeviceStore.ZoneAccess.ZONE_ACCESS_SI) invisible += 1;
            }

            return invisible;
        }

        // Maps a list position to the index of the zone in the full zone list
        private int positionToIndex(int position) {
            // Skips forward past one hidden zone for each hidden zone at or before position, and
            // when a step lands on another hidden zone the counter is stepped back so that hop is
            // not counted. Example: zones [A hidden, B shown, C hidden, D shown], position 1:
            // hidden = 1, offset 1 lands on C (hidden, repeat), offset 2 lands on D, result 3.
            int hidden = countHiddenUpTo(position);
            int offset = 0;

            for (int i=0; i < hidden; i++) {
                offset += 1;
                if (zones.get(position+offset).access != DeviceStore.ZoneAccess.ZONE_ACCESS_SI) i -= 1;
            }

            return (position + offset);
        }

        @Override
        public int getCount() {
            // E.g. 5 zones of which 2 are not ZONE_ACCESS_SI give 3 rows.
            return zones.size() - countHidden();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Full-list index used both to fetch the zone and as the icon tag.
            final int index = positionToIndex(position);
            ZoneViewHolder holder = null;

            // The click listener is attached once per inflated row; because rows are recycled for
            // other zones, it finds its zone at click time from the icon tag rather than capturing
            // index.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(itemLayout, parent, false);

                Button b = (Button) convertView.findViewById(R.id.bEnableDisable);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener.getConnectionStatus() == ConnectionState.isConnected) {
                            // Climbs from the button to its grandparent, the row layout, to reach
                            // that row's zoneEnable icon, so the button must stay two levels below
                            // the row in zones_list_item.
                            ViewGroup parentLay = (ViewGroup) view.getParent().getParent();
                            ImageView parentImg = (ImageView) parentLay.findViewById(R.id.zoneEnable);
                            int nZone = (int) parentImg.getTag();
                            // Tags from 104 up set isRfZone and are shifted down by 104; e.g. tag
                            // 106 gives ReqOrder "3" for the RF call, tag 5 gives ReqOrder "6".
                            if (nZone < 104) {
                                isRfZone = false;
                            }
                            else {
                                isRfZone = true;
                                nZone = nZone - 104;
                            }
                            // The enable state is looked up with the unshifted tag, because
                            // zones is indexed over all zones. A currently enabled zone asks
                            // for value 0, otherwise 1.
                            if (AppState.deviceStore.zones.get((int) parentImg.getTag()).enable == DeviceStore.ZoneEnable.ZONE_ENABLE_YES) {
                                AppState.connection.ReqOrder = Integer.toString(nZone + 1);
                                AppState.connection.ReqValue = String.valueOf(0);
                            }
                            else {
                                AppState.connection.ReqOrder =  Integer.toString(nZone + 1);
                                AppState.connection.ReqValue = String.valueOf(1);
                            }

                            showConfirmDialog();
                        }
                        else {
                            // Without a connection only a toast is shown; no request fields are
                            // written and no dialog opens.
                            Toast.makeText(AlarmedZonesFragment.this.getActivity().getApplicationContext(),
                                    R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // The holder is stored as the row's tag so recycled rows skip the findViewById
                // lookups.
                holder = new ZoneViewHolder();
                holder.openIcon = (ImageView) convertView.findViewById(R.id.zoneOpen);
                holder.armedIcon = (ImageView) convertView.findViewById(R.id.zoneArmed);
                holder.enableIcon = (ImageView) convertView.findViewById(R.id.zoneEnable);
                holder.nameText = (TextView) convertView.findViewById(R.id.zoneName);
                holder.actionButton = (Button) convertView.findViewById(R.id.bEnableDisable);
                convertView.setTag(holder);
            }
            else {
                holder = (ZoneViewHolder)convertView.getTag();
            }
            DeviceStore.Zone z = zones.get(index);

            holder.nameText.setText(z.name);
            // Every branch sets both image and visibility of each icon, so a recycled row keeps
            // nothing from the zone it showed before.
            if (z.enable == DeviceStore.ZoneEnable.ZONE_ENABLE_YES) {
                holder.actionButton.setText(R.string.strZoneDisable);
                if (z.level == DeviceStore.ZoneLevel.ZONE_HIGH) {
                    holder.openIcon.setImageResource(R.drawable.ic_porta_aperta);
                    holder.openIcon.setVisibility(View.VISIBLE);
                }
                else if (z.level == DeviceStore.ZoneLevel.ZONE_LOW) {
                    holder.openIcon.setImageResource(R.drawable.ic_porta_chiusa);
                    holder.openIcon.setVisibility(View.VISIBLE);
                }
                else {
                    holder.openIcon.setImageResource(R.drawable.ic_porta_chiusa);
                    holder.openIcon.setVisibility(View.INVISIBLE);
                }
                if (z.active == DeviceStore.ZoneActive.ZONE_ACTIVE_YES) {
                    holder.armedIcon.setImageResource(R.drawable.ic_lucchetto_rosso_chiuso);
                    holder.armedIcon.setVisibility(View.VISIBLE);
                }
                else if (z.active == DeviceStore.ZoneActive.ZONE_ACTIVE_NO) {
                    holder.armedIcon.setImageResource(R.drawable.ic_lucchetto_verde_aperto);
                    holder.armedIcon.setVisibility(View.VISIBLE);
                }
                else {
                    holder.armedIcon.setImageResource(R.drawable.ic_lucchetto_verde_aperto);
                    holder.armedIcon.setVisibility(View.INVISIBLE);
                }

                holder.enableIcon.setImageResource(R.drawable.ic_stato_zona_chiuso);
            }
            else {
                holder.actionButton.setText(R.string.strZoneEnable);
                holder.openIcon.setImageResource(R.drawable.ic_disabled_zones);
                holder.openIcon.setVisibility(View.VISIBLE);
                holder.armedIcon.setImageResource(R.drawable.ic_lucchetto_verde_aperto);
                holder.armedIcon.setVisibility(View.INVISIBLE);

                holder.enableIcon.setImageResource(R.drawable.ic_stato_zona_aperto);
            }

            // Set on every bind so the tag always matches the zone now shown in this row.
            holder.enableIcon.setTag(index);

            return convertView;
        }

        class ZoneViewHolder {
            ImageView openIcon;
            ImageView armedIcon;
            ImageView enableIcon;
            TextView nameText;
            Button actionButton;
        }
    }
}
