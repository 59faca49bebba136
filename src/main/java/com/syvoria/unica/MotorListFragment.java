/*
 * Lists the motor entries from AppState, reusing the adapter, row layout and click handling of
 * OutputListFragment. The host activity must implement OnMotorListListener so that a click can
 * check the connection state first. A click is passed on only while connected; otherwise a short
 * toast is shown. onResume records MOTORS_LIST as the current screen.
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

public class MotorListFragment extends ListFragment
{
	private OnMotorListListener activityListener;
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// This makes sure that the container activity has implemented the callback
		// interface. If not, it throws an exception
		if (context instanceof Activity){
			Activity a = (Activity) context;
			try {
				activityListener = (OnMotorListListener) a;
			}
			catch (ClassCastException e) {
				throw new ClassCastException(a.toString() + " must implement OnMotorListListener");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The adapter is built once, from the MOTOR entries as they are at creation.
		OutputListFragment.OutputAdapter relaysAdapter = new OutputListFragment.OutputAdapter(getActivity(), R.layout.output_list_item, AppState.getEntriesOfType(DeviceStore.DeviceKind.MOTOR));
		
		setListAdapter(relaysAdapter);
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // The alarmed-zones layout is reused, and only its title is changed to the motor command
        // text.
        View view = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);

        TextView title = (TextView ) view.findViewById(R.id.infoTitleInt);
        title.setText(R.string.cmdMotor);

        return(view);
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();

		//Evento Ciclo di Vita
		AppState.currentScreen = Screen.MOTORS_LIST;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		ConnectionState status = activityListener.getConnectionStatus();
		
		// Only isConnected counts; the connecting states are treated as not connected.
		boolean connected = status == ConnectionState.isConnected;
		
		if (connected){
			// The position is looked up in a list fetched again here, so it has to be in the same
			// order as the adapter's entries; the cast needs the host to be a MainActivity.
			OutputListFragment.handleItemClick((MainActivity) getActivity(), v, position, l, AppState.getEntriesOfType(DeviceStore.DeviceKind.MOTOR));
		}
		else{
			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Implemented by the host activity to report the current connection state.
	 */
	public static interface OnMotorListListener
	{
		public ConnectionState getConnectionStatus();
	}
}
