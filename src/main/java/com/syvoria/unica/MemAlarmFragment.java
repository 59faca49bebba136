/*
 * Shows the areas that hold stored alarm memory: a fixed area24 button and 15 numbered area rows,
 * each row shown or hidden by its access value. A button opens the MEM_ALARM_AREA screen through
 * the host activity only when its area has a positive memAlarmCount, passing the area under
 * "currarea". onAttach must bind the listener before any click, onCreateView builds and wires the
 * rows, and onResume records the screen in AppState.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.syvoria.common.CommonUtils;
import com.syvoria.mymes.R;

public class MemAlarmFragment extends Fragment {
	/**
	 * Set only in onAttach, and only when the context is an Activity; every click handler in
	 * setupAreaViews calls through it.
	 */
	private OnMemAlarmEventListener listener;

	public MemAlarmFragment(){ }

	/**
	 * Host callback that switches the visible page; the Bundle carries the selected area.
	 */
	public interface OnMemAlarmEventListener {
		void showPage(Screen event, Bundle params);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// This makes sure that the container activity has implemented the callback
		// interface. If not, it throws an exception
		if (context instanceof Activity) {
			Activity a = (Activity ) context;
			try {
				// An activity that does not implement the interface fails this cast, and the
				// exception is thrown again with a message naming the activity.
				listener = (OnMemAlarmEventListener ) a;
			} catch (ClassCastException e) {
				throw new ClassCastException(a.toString()
						+ " must implement OnMemAlarmEventListener");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.mem_alarm_fragment, container, false);
		setupAreaViews(view);
		return(view);
	}

	@Override
	public void onResume() {
		super.onResume();

		//Evento Ciclo di Vita
		AppState.currentScreen = Screen.MEM_ALARM;
	}

	private void setupAreaViews(View view) {
		ImageView camArea24 = view.findViewById(R.id.cam_area24);
		// Area24 gets a click listener and a camera icon only when it has memory entries;
		// otherwise the button stays without a listener and the icon is removed from the layout.
		if (AppState.deviceStore.area24.memAlarmCount > 0) {
			Button b = view.findViewById(R.id.area24);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					// -1 marks area24, keeping it apart from the numbered areas 0 to 14.
					bundle.putInt("currarea", -1);
					listener.showPage(Screen.MEM_ALARM_AREA, bundle);
				}
			});
			camArea24.setVisibility(View.VISIBLE);
		} else {
			camArea24.setVisibility(View.GONE);
		}
		// Area views are looked up by resource name: one row per area index
		for (int i = 0; i < 15; i++) {

			// Views are found by built names, e.g. for i = 3: "rl_mem_alarm_area3",
			// "mem_alarm_area3", "mem_alarm_area3d" and "cam_mem_alarm_area3";
			// AppState.deviceStore.areas needs at least 15 entries.
			String rowName = "rl_mem_alarm_area" + i;
			RelativeLayout rl = view.findViewById(CommonUtils.getResourceId(getActivity(), rowName, "id"));
			String strId = "mem_alarm_area" + i;
			Button b = view.findViewById(CommonUtils.getResourceId(getActivity(), strId, "id"));
			View bd = view.findViewById(CommonUtils.getResourceId(getActivity(), strId + "d", "id"));
			String camStr = "cam_mem_alarm_area" + i;
			ImageView camImage = view.findViewById(CommonUtils.getResourceId(getActivity(), camStr, "id"));
			// Access values other than YES and NO leave the row visibility as inflated and the
			// button text unchanged.
			switch (AppState.deviceStore.areas[i].access) {
				case AREA_ACCESS_YES:
					rl.setVisibility(View.VISIBLE);
					bd.setVisibility(View.VISIBLE);
					b.setText(AppState.deviceStore.areas[i].name);
					break;
				case AREA_ACCESS_NO:
					rl.setVisibility(View.GONE);
					bd.setVisibility(View.GONE);
					break;
				default:
					break;
			}
			// i is not effectively final, so the listener cannot capture it; the index travels in
			// the view tag and is read back in onClick.
			b.setTag(i);


			// As with area24, only areas with memory entries become clickable and show the camera
			// icon.
			if (AppState.deviceStore.areas[i].memAlarmCount > 0) {
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int selArea = (int) v.getTag();
						Bundle bundle = new Bundle();
						bundle.putInt("currarea", selArea);
						listener.showPage(Screen.MEM_ALARM_AREA, bundle);
					}
				});
				camImage.setVisibility(View.VISIBLE);
			} else {
				camImage.setVisibility(View.GONE);
			}
		}
	}
}
