package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.mymes.R;

import java.util.ArrayList;

/**
 * Read-only list of the zones held in AppState.deviceStore.alarmedZones.
 */
public class InfoAlarmedZonesFragment extends ListFragment {

	private InfoAlarmedZonesListener listener;
	
	public interface InfoAlarmedZonesListener{
		
	}

	//Adapter class
	private class InfoAlarmedZonesAdapter extends ArrayAdapter<String> {

		int resourceId;
		Context context;
		ArrayList<String> zones;
		ZoneViewHolder holder;

		InfoAlarmedZonesAdapter(Context context, int resourceId,
				ArrayList<String> zones) {
			// Rows are read from the list object handed in, the one held by deviceStore.
			super(context, resourceId, zones);
			this.resourceId = resourceId;
			this.context = context;
			this.zones = zones;
		}

		//Get a view used to display a data set for a particular position
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {

				// new view
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				// attachToRoot is false because the ListView adds the row itself.
				convertView = inflater.inflate(resourceId, parent, false);

				// viewholder
				holder = new ZoneViewHolder();
				holder.zoneText = (TextView) convertView
						.findViewById(R.id.info_tv);

				// The holder kept in the tag lets recycled rows skip findViewById.
				convertView.setTag(holder);

			} else
				// recycled view: continue using it
				holder = (ZoneViewHolder) convertView.getTag();

			// update fields
			holder.zoneText.setText(zones.get(position));

			return convertView;
		}

		//Viewholder
		private class ZoneViewHolder {
			TextView zoneText;

		}
	}
	
	//Get a reference to the Activity if it is a specific type and implements InfoAlarmedZonesListener
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host Activity that does not implement InfoAlarmedZonesListener makes attach fail with
		// ClassCastException.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				listener = (InfoAlarmedZonesListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(
						activity.toString()
								+ " must implement OnInfoAlEventListener");
			}
		}
	}

	//Called when the fragment is first created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// call Adapter class above
		InfoAlarmedZonesAdapter adapter = new InfoAlarmedZonesAdapter(
				getActivity(), R.layout.info_alarmed_zones_list_item,
				AppState.deviceStore.alarmedZones);
		setListAdapter(adapter);
	}
	
	//Does the work for creating the fragment's view graph
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// As a ListFragment, this layout needs a ListView with the id android.R.id.list.
		View rootView = inflater.inflate(
				R.layout.info_alarmed_zones_fragment, container, false);
		return rootView;
	}

	//Called when the fragment is visible to the user and actively running.
	@Override
	public void onResume() {
		super.onResume();
		AppState.currentScreen = Screen.INFO_ALARMED_ZONE;
	}
}
