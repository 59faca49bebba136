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
 * 异常报告列表
 */
public class AnomaliesFragment extends ListFragment{

	private AnomaliesListener listener;

	//Adapter for the anomaly rows
	public static class AnomaliesAdapter extends ArrayAdapter<String>{

		/**
		 * The holder field is reassigned on every getView call and carries no state between rows.
		 */
		int resourceId;
		Context context;
		ArrayList<String> anomalies;
		AnomalyViewHolder holder;

		public AnomaliesAdapter(Context context, int resourceId,
				ArrayList<String> anomalies) {
			// Rows come from AppState.deviceStore.anomalies, passed in by onCreate and read in
			// place.
			super(context, resourceId, anomalies);
			this.resourceId = resourceId;
			this.context = context;
			this.anomalies = anomalies;
		}

		//Get a view used to display a data set for a particular position
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			// A row is inflated only when there is none to recycle. The context has to be an
			// Activity for its inflater.
			if (convertView == null) {
				// new view
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				convertView = inflater.inflate(resourceId, parent, false);

				// viewholder
				holder = new AnomalyViewHolder();
				holder.anomalyText = (TextView) convertView.findViewById(R.id.anom_tv);

				// The holder is stored in the tag so reuse skips findViewById.
				convertView.setTag(holder);

			} else
				// recycled view
				holder = (AnomalyViewHolder) convertView.getTag();

			// update fields
			holder.anomalyText.setText(anomalies.get(position));
			return convertView;
		}

		class AnomalyViewHolder {
			TextView anomalyText;
		}
	}

	//Get a reference to the Activity if it is a specific type and implements AnomaliesListener
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host Activity that does not implement AnomaliesListener makes attach fail with
		// ClassCastException.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				listener = (AnomaliesListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(
						activity.toString()
								+ " must implement OnAnomaliesEventListener");
			}
		}
	}

	//Called when the fragment is first created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//call Adapter class for custom rows
		AnomaliesAdapter adapter = new AnomaliesAdapter(getActivity(),
				R.layout.anomalies_list_item, AppState.deviceStore.anomalies);
		setListAdapter(adapter);
	}
	
	//Does the work for creating the fragment's view graph
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// As a ListFragment, this layout needs a ListView with the id android.R.id.list.
		View rootView = inflater.inflate(R.layout.anomalies_list_fragment,
				container, false);
		return rootView;
	}

	//Called when the fragment is visible to the user and actively running.
	@Override
	public void onResume() {
		super.onResume();
		AppState.currentScreen = Screen.ANOMALIES;
	}

	public interface AnomaliesListener{
	}

}
