/*
 * Lists the AppState entries of kind SMOKEGEN with the adapter and click handling of
 * OutputListFragment. The host activity must implement OnSmokeGenListListener so that clicks can
 * check the connection state. A click is passed on only while connected, otherwise a short toast
 * is shown.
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

public class SmokeGenListFragment extends ListFragment
{
	/**
	 * The host reports the current connection state through this callback.
	 */
	public interface OnSmokeGenListListener
	{
	    ConnectionState getConnectionStatus();
	}


    private OnSmokeGenListListener listener;


    @Override
	public void onAttach(Context context)	{
		super.onAttach(context);
		// A host that doesn't implement the interface gets a ClassCastException; a non-Activity
		// context leaves listener null.
		if (context instanceof Activity){
			Activity activity = (Activity) context;
			try	{
				this.listener = (OnSmokeGenListListener) activity;
			} catch (ClassCastException e) {
		        throw new ClassCastException(activity.toString() + " must implement OnSmokeGenListListener");
			}
		}
	}


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The adapter receives the entry list once at creation; the click handler fetches the list
        // again on each click.
        OutputListFragment.OutputAdapter adapter = new OutputListFragment.OutputAdapter(getActivity(), R.layout.output_list_item, AppState.getEntriesOfType(DeviceStore.DeviceKind.SMOKEGEN));
        setListAdapter(adapter);
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // Reuses the alarmed zones layout and only swaps its title text.
        View rootView = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
        TextView txtTitle = (TextView) rootView.findViewById(R.id.infoTitleInt);
        txtTitle.setText(R.string.cmdSmoke);

        return rootView;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        AppState.currentScreen = Screen.SMOKE_GEN_LIST;
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Any state other than isConnected blocks the action.
        if ( listener.getConnectionStatus() == ConnectionState.isConnected ) {
            OutputListFragment.handleItemClick((MainActivity)getActivity(),v, position, l, AppState.getEntriesOfType(DeviceStore.DeviceKind.SMOKEGEN));
        }
        else
            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
    }

}
