/*
 * Lists entries of kind OUT from AppState and turns a tap into a command on AppState.connection:
 * ReqOrder gets the entry index, ReqValue the value, then changeOutput, changeMotore, changeSmoke
 * or changeEvProg is called. handleItemClick and OutputAdapter are static so EvProgListFragment
 * reuses them for its own entries; the host must be a MainActivity implementing
 * OnOutputListListener. Taps are handled only while the listener reports isConnected.
 * refreshLampIcon redraws one visible row's lamp icon without rebuilding the list. Motor rows
 * expand in place to show close, open and partial-open buttons, with their collapsed flag kept as
 * a tag on the row's text view.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.mymes.R;

import java.util.ArrayList;

// Gestisce la lista di uscite e le interazioni con l'utente per inviare un comando a tal riguardo.
// Contiene anche le funzionalità per cambiare l'icona in base allo stato ricevuto alle uscite
public class OutputListFragment extends ListFragment {

    private OnOutputListListener listener;

    public interface OnOutputListListener {
        ConnectionState getConnectionStatus();
    }

    /**
     * Walks only the row views currently on screen, so an output scrolled out of view is not
     * touched here.
     */
    public void refreshLampIcon(int currentOut)
    {
        for (int k = 0; k < getListView().getChildCount(); k++)
        {
            View v = getListView().getChildAt(k);
            ImageView imgView = (ImageView) v.findViewById(R.id.out_image_view);
            TextView txtView = (TextView) v.findViewById(R.id.out_text_view);

            // The null check skips rows that lack out_text_view.
            if (txtView!= null) {
                // The tag is the DeviceEntry bound by getView, so rows are matched by kind and
                // index rather than by list position.
                DeviceStore.DeviceEntry entry = (DeviceStore.DeviceEntry)txtView.getTag();
                if(entry.kind == DeviceStore.DeviceKind.OUT && entry.index==currentOut ) {
                    // The new state is read from deviceStore, not from the row's tag: OUT_OFF
                    // shows the off lamp, any other state the lit one.
                    DeviceStore.DeviceEntry nuovaUscita = AppState.deviceStore.getEntry(currentOut, DeviceStore.DeviceKind.OUT);
                    imgView.setImageResource( nuovaUscita.state ==
                            DeviceStore.OutputState.OUT_OFF ? R.drawable.ic_lampa_spenta : R.drawable.ic_lampa_accesa);
                    // Output indexes are taken as unique among OUT rows, so the first match ends
                    // the scan.
                    break;
                }
            }
        }
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity a=(Activity) context;
            try {
                listener = (OnOutputListListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString()
                        + " must implement OnOutputListListener");
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OutputAdapter adapter = new OutputAdapter(getActivity(),
                R.layout.output_list_item, AppState.getEntriesOfType(DeviceStore.DeviceKind.OUT));

        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
        TextView title = (TextView) v.findViewById(R.id.infoTitleInt);
        title.setText(R.string.cmdOutputs);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentScreen = Screen.OUTPUTS_LIST;
    }

    /**
     * Asks for confirmation before a smoke command; only the positive button sets ReqOrder to the
     * index and ReqValue to empty, calls changeSmoke and then asks the activity for the same
     * reload as the other command paths.
     */
    static void showSmokeConfirm(final MainActivity activity, final int index, final String label)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        AppState.connection.ReqOrder = Integer.toString(index);
                        AppState.connection.ReqValue = "";
                        AppState.connection.changeSmoke();
                        activity.reloadList("", 0, false, 4, 0);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // nothing
                    }
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The title puts the entry label on its own line above the confirmation title.
        builder.setTitle(label + "\n" + activity.getString(R.string.titleSmokeConfirm));
        builder.setMessage(activity.getString(R.string.confirm_action_simple)).setPositiveButton(activity.getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(activity.getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * entries must be the list the adapter shows, because position indexes it directly; section
     * rows do nothing.
     */
    public static void handleItemClick(final MainActivity activity, View v, int position, ListView l, ArrayList<DeviceStore.DeviceEntry> entries) {
        TextView tv = (TextView) v.findViewById(R.id.out_text_view);
        ImageView icon = (ImageView) v.findViewById(R.id.command_expand);

        LinearLayout motorButtons =
                (LinearLayout) v.findViewById(R.id.motor_buttons_ll);

        final DeviceStore.DeviceEntry entry = entries.get(position);
        if(!entry.isSection) {
            switch (entry.kind) {
                case OUT: {
                    // Toggle: OUT_OFF sends ReqValue 1 and OUT_ON sends 0; any other state sends
                    // nothing, and this path asks for no reload.
                    switch (entry.state) {
                        case OUT_OFF:
                            AppState.connection.ReqOrder = Integer.toString(entry.index);
                            AppState.connection.ReqValue = String.valueOf(1);
                            AppState.connection.changeOutput();
                            break;
                        case OUT_ON:
                            AppState.connection.ReqOrder = Integer.toString(entry.index);
                            AppState.connection.ReqValue = String.valueOf(0);
                            AppState.connection.changeOutput();
                            break;
                    }
                    break;
                }

                case MOTOR: {
                    // getView set this tag to true when the row was drawn, so the row must come
                    // from OutputAdapter or the unboxing fails.
                    boolean isCollapsed = (Boolean) tv.getTag(R.string.motor_item_collapsed);
                    if (isCollapsed) {
                        icon.setImageResource(R.drawable.ic_expand_arrow_top);
                        tv.setTag(R.string.motor_item_collapsed, false);

                        motorButtons.setVisibility(View.VISIBLE);
                        // Both branches apply the same size params; requestLayout makes the row
                        // remeasure after the button bar's visibility changes.
                        ListView.LayoutParams params = new ListView.LayoutParams(
                                ListView.LayoutParams.MATCH_PARENT,
                                ListView.LayoutParams.WRAP_CONTENT
                        );
                        v.setLayoutParams(params);
                        v.requestLayout();
                        ImageView buttClose = (ImageView) v.findViewById(R.id.mot_butt_close);
                        buttClose.setOnClickListener(new View.OnClickListener()
                                                     {
                                                         @Override
                                                         public void onClick(View v) {
                                                             // The three buttons differ only in ReqValue: close
                                                             // sends 0, open 1 and partial open 2; each listener
                                                             // captures this entry and is attached again at every
                                                             // expansion.
                                                             AppState.connection.ReqOrder = Integer.toString(entry.index);
                                                             AppState.connection.ReqValue = "0";
                                                             AppState.connection.changeMotore();
                                                             activity.reloadList("", 0, false, 4, 0);
                                                         }
                                                     }

                        );

                        ImageView buttOpen = (ImageView) v.findViewById(R.id.mot_butt_open);
                        buttOpen.setOnClickListener(new View.OnClickListener()
                                                     {
                                                         @Override
                                                         public void onClick(View v) {
                                                             AppState.connection.ReqOrder = Integer.toString(entry.index);
                                                             AppState.connection.ReqValue = "1";
                                                             AppState.connection.changeMotore();
                                                             activity.reloadList("", 0, false, 4, 0);
                                                         }
                                                     }
                        );

                        ImageView buttOpenPartial = (ImageView) v.findViewById(R.id.mot_butt_open_partial);
                        buttOpenPartial.setOnClickListener(new View.OnClickListener()
                                                     {
                                                         @Override
                                                         public void onClick(View v) {
                                                             AppState.connection.ReqOrder = Integer.toString(entry.index);
                                                             AppState.connection.ReqValue = "2";
                                                             AppState.connection.changeMotore();
                                                             activity.reloadList("", 0, false, 4, 0);
                                                         }
                                                     }
                        );

                        // Brings the expanded row into view so its new buttons are visible.
                        l.setSelection(position);

                    } else {
                        icon.setImageResource(R.drawable.ic_expand_arrow);
                        tv.setTag(R.string.motor_item_collapsed, true);

                        motorButtons.setVisibility(View.GONE);
                        ListView.LayoutParams params;
                        params = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT);

                        v.setLayoutParams(params);
                        v.requestLayout();
                    }
                    break;
                }

                // Smoke generators go through a confirmation dialog before anything is sent.
                case SMOKEGEN:
                    showSmokeConfirm(activity, entry.index, entry.label);
                    break;
                // Programmable entries send at once with an empty value and no confirmation.
                case EVPROG:
                    AppState.connection.ReqOrder = Integer.toString(entry.index);
                    AppState.connection.ReqValue = "";
                    AppState.connection.changeEvProg();
                    activity.reloadList("", 0, false, 4, 0);

                    break;

                default:
                    break;
            }
        }

    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if(listener.getConnectionStatus()==ConnectionState.isConnected) {
            handleItemClick((MainActivity)getActivity(), v, position, l, AppState.getEntriesOfType(DeviceStore.DeviceKind.OUT));
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * an ArrayAdapter where each row has a text and an image
     */
    public static class OutputAdapter extends ArrayAdapter<DeviceStore.DeviceEntry>{

        int layoutResId;
        Context context;
        ArrayList<DeviceStore.DeviceEntry> items;
        /**
         * items is the same list passed to super, and getCount reads it, so the row count follows
         * changes made to that list.
         */
        OutputAdapter(Context context, int layoutResourceId, ArrayList<DeviceStore.DeviceEntry> entry) {
            super(context, layoutResourceId, entry);
            layoutResId=layoutResourceId;
            this.context=context;
            this.items = entry;
        }
        @Override
        public int getCount() {
            return this.items.size();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call without reusing convertView, so each row starts
            // with no tags and a motor row that is redrawn starts collapsed again.
            View row = null;
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            if(items.get(position).isSection) {

                row = inflater.inflate(R.layout.layout_section, parent, false);
                TextView text=(TextView)row.findViewById(R.id.tvSectionTitle);

                text.setText(items.get(position).label);
            } else {
                row = inflater.inflate(layoutResId, parent, false);
                ImageView imgView = (ImageView) row.findViewById(R.id.out_image_view);
                TextView txtView = (TextView) row.findViewById(R.id.out_text_view);
                ImageView expandIcon = (ImageView) row.findViewById(R.id.command_expand);
                LinearLayout motorButtons =
                        (LinearLayout) row.findViewById(R.id.motor_buttons_ll);

                // The entry tag is what refreshLampIcon reads to match rows.
                txtView.setTag(items.get(position));
                txtView.setText(items.get(position).label);
                switch (items.get(position).kind) {
                    case OUT:

                        // nascondo l'immagine di ingrandimento e il layout nascosto
                        motorButtons.setVisibility(View.GONE);
                        expandIcon.setVisibility(View.GONE);
                        // States other than OUT_OFF and OUT_ON keep the image the layout declares.
                        switch (items.get(position).state) {
                            case OUT_OFF:
                                imgView.setImageResource(R.drawable.ic_lampa_spenta);
                                break;
                            case OUT_ON:
                                imgView.setImageResource(R.drawable.ic_lampa_accesa);
                                break;
                            default:
                                break;
                        }
                        break;

                    // Motor rows show the expand arrow instead of an image; the collapsed flag is
                    // set only when the tag is still absent.
                    case MOTOR:
                        imgView.setVisibility(View.GONE);
                        expandIcon.setVisibility(View.VISIBLE);  // the layout's other rows have none
                        if (txtView.getTag(R.string.motor_item_collapsed) == null)
                            txtView.setTag(R.string.motor_item_collapsed, true);
                        break;
                    // Smoke and programmable rows show only their label.
                    case SMOKEGEN:
                    case EVPROG:
                        motorButtons.setVisibility(View.GONE);
                        expandIcon.setVisibility(View.GONE);
                        imgView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
            return row;
        }

    }

}
