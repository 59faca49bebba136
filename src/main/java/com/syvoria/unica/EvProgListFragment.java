/*
 * Shows the entries of kind EVPROG from AppState, reusing OutputListFragment's row adapter and its
 * static click handling rather than its own. The host activity must implement
 * OnEvProgListListener. onAttach casts the host to that interface. A tap is passed to
 * OutputListFragment.handleItemClick only while the listener reports isConnected; otherwise a
 * short toast is shown.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.mymes.R;

// Gestisce la schermata dedicata alla lista delle programmabili. Gestita tramite OutputListFragment.
public class EvProgListFragment extends ListFragment {

    private OnEvProgListListener listener;
    @Override
    public void onResume() {
        super.onResume();
        // Marks this list as the current screen in the shared AppState each time it returns to the
        // front.
        AppState.currentScreen = Screen.EV_PROG_LIST;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity host is cast; a host lacking the interface fails here with a message
        // naming it.
        if (context instanceof Activity){
            Activity a=(Activity) context;
            try {
                listener = (OnEvProgListListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString()
                        + " must implement OnEvProgListListener");
            }

        }
    }

    public interface OnEvProgListListener {
       ConnectionState getConnectionStatus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rows use the outputs screen's adapter and layout; in that adapter EVPROG rows show only
        // their label, with no icon and no expand arrow.
        OutputListFragment.OutputAdapter adapter = new OutputListFragment.OutputAdapter(getActivity(),
                R.layout.output_list_item, AppState.getEntriesOfType(DeviceStore.DeviceKind.EVPROG));

        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is shared with the alarmed zones info screen; only its title text is
        // replaced.
        View v = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
        TextView title = (TextView) v.findViewById(R.id.infoTitleInt);
        title.setText(R.string.cmdEvProg);
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if(listener.getConnectionStatus()==ConnectionState.isConnected) {
            // handleItemClick looks the tapped entry up by position in this freshly fetched EVPROG
            // list.
            OutputListFragment.handleItemClick((MainActivity) getActivity(), v, position, l, AppState.getEntriesOfType(DeviceStore.DeviceKind.EVPROG));
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
        }
    }
}
