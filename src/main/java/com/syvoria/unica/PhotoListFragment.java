/*
 * Lists the zones in AppState.deviceStore.zones that have a camera with ZONE_ACCESS_SI access. A
 * tap while connected selects that zone, opens the photo screen and requests an immediate image
 * for it. The adapter keeps the full shared list and translates each visible position to a list
 * index by skipping the other zones, so getCount, isEnabled and getView all go through that
 * mapping. Zones that are not enabled are still listed, but greyed out, and they ignore taps.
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
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.mymes.R;

import java.util.ArrayList;

public class PhotoListFragment extends ListFragment {

	private OnPhotoListListener listener;
	private PhotoListAdapter adapter;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Activity a;
		if (context instanceof Activity){
			a = (Activity) context;
			try {
				listener = (OnPhotoListListener) a;
			} catch (ClassCastException e) {
				throw new ClassCastException(a.toString() + " must implement OnPhotoListListener");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built in onCreate over the shared zones list, so it exists before
		// onCreateView checks its count.
		adapter = new PhotoListAdapter(getActivity(),R.layout.photo_list_item, AppState.deviceStore.zones);
		setListAdapter(adapter);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_list_fragment, container, false);
		TextView textView = (TextView) view.findViewById(R.id.lvEmptyPhoto);
		// The empty text shows when no zone passes the camera and access test.
		if (adapter.getCount() > 0) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		AppState.currentScreen = Screen.PHOTO_LIST;
	}

	private class PhotoListAdapter extends ArrayAdapter<DeviceStore.Zone> {
		int itemLayout;
		Context context;
		ArrayList<DeviceStore.Zone> items = null;
		PhotoListAdapter(Context context, int itemLayout, ArrayList<DeviceStore.Zone> items) {
			super(context, itemLayout, items);
			this.itemLayout = itemLayout;
			this.context = context;
			this.items = items;
		}
		class ViewHolder{
			TextView nameView;
		}

		/**
		 * Counts hidden entries among indices 0 to at, inclusive.
		 */
		private int countHiddenUpTo(int at){
			int count = 0;
			for (int i = 0; i<= at; i++){
				if (!(items.get(i).camera == DeviceStore.CameraFlag.CAMERA_YES && items.get(i).access == DeviceStore.ZoneAccess.ZONE_ACCESS_SI))
					++count;
			}
			return count;
		}
		private int countHiddenItems(){
			int count = 0;
			for (int i = 0; i< items.size(); i++){
				if (!(items.get(i).camera == DeviceStore.CameraFlag.CAMERA_YES && items.get(i).access == DeviceStore.ZoneAccess.ZONE_ACCESS_SI))
					++count;
			}
			return count;
		}
		// Maps an adapter position to an index in items, skipping entries without an accessible camera.
		private int toItemIndex(int at){
			// Starts from the hidden count up to at and steps forward from at, and each hidden
			// entry met on the way adds one more step. For example, with visible, hidden, hidden,
			// visible, position 1 has one hidden entry up to it, so the walk skips index 2 and
			// lands on 3.
			int count = countHiddenUpTo(at);
			int pos = 0;
			for (int i = 0; i< count; i++){
				pos++;
				// Stepping i back means only visible entries count toward the steps taken.
				if (!(items.get(at + pos).camera == DeviceStore.CameraFlag.CAMERA_YES && items.get(at + pos).access == DeviceStore.ZoneAccess.ZONE_ACCESS_SI))
					--i;
			}
			return at + pos;
		}

		@Override
		public int getCount() {
			// For example, 5 zones with 2 hidden give 3 rows.
			return items.size() - countHiddenItems();
		}

		@Override
		public boolean isEnabled(int position) {
			// The position is mapped to the full list before the enable check.
			position = toItemIndex(position);
			return items.get(position).enable == DeviceStore.ZoneEnable.ZONE_ENABLE_YES;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View row = convertView;
			position = toItemIndex(position);
			if(row == null) {
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(itemLayout, parent, false);
				holder = new ViewHolder();
				holder.nameView = (TextView)row.findViewById(R.id.zonePhotoName);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			holder.nameView.setText(items.get(position).name);
			// The tag holds the 0-based index into the full list, which onListItemClick reads
			// back.
			holder.nameView.setTag(position);
			if (items.get(position).enable == DeviceStore.ZoneEnable.ZONE_ENABLE_YES)
				holder.nameView.setEnabled(true);
			else
				holder.nameView.setEnabled(false);
			return row;
		}
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		int index;
		TextView nameView;

		if (listener.getConnectionStatus() == ConnectionState.isConnected) {
			nameView = (TextView)v.findViewById(R.id.zonePhotoName);
			// A greyed-out row ignores the tap.
			if (!nameView.isEnabled())
				return;
			// Gives a 1-based zone index: list index 4 gives 5.
			index = (Integer)nameView.getTag() + 1;
			AppState.selectPhoto(-1, index, 1, nameView.getText().toString());
			listener.showPage(Screen.PHOTO, null);

			// ReqOrder is index minus 104; for example, index 5 gives "-99".
			AppState.connection.ReqOrder = Integer.toString(index - 104);
			AppState.connection.ReqValue = "";
			// requestedPhoto 1 matches the single page tag in PhotoFragment, so that page shows
			// the loading state instead of any older file.
			AppState.connection.requestedPhoto = 1;
			// This is the same name that updateImagePath builds from photoZone for zone photos.
			AppState.connection.FilePathImage = AppState.filesPath + AppState.photoZone + "_base64.bin";
			AppState.connection.requestImmImage2();
		} else {
			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
		}
	}
	public interface OnPhotoListListener{
		public ConnectionState getConnectionStatus();
		public void showPage(Screen screenType, Bundle args);
	}
}
