/*
 * Lists the users from AppState.deviceStore.users and opens the user detail page when a row is
 * tapped. onCreate copies the map's entries into a list, sorts it either by key or by each entry's
 * order field, and sets the adapter, so the order is fixed when the fragment is created. getView
 * tags each name view with the user's map key. The click listener reads that key and passes it to
 * showPage under "curr_user". The host activity must implement OnUsersListEventListener.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.mymes.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class UsersListFragment extends ListFragment {
	private OnUsersListEventListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement OnUsersListEventListener; otherwise attaching fails with a
		// ClassCastException that names the activity.
		if (context instanceof Activity) {
			Activity a = (Activity) context;
			try {
				listener = (OnUsersListEventListener) a;
			} catch (ClassCastException e) {
				throw new ClassCastException(a.toString() + " must implement OnUsersListEventListener");
			}
		}
	}

	public void onCreate(Bundle instate) {
		super.onCreate(instate);
		// Sort by key unless the first entry carries an explicit order
		DeviceStore.UserEntry firstUser = AppState.deviceStore.users.isEmpty() ? null : AppState.deviceStore.users.entrySet().iterator().next().getValue();
		ArrayList<Map.Entry<Integer, DeviceStore.UserEntry>> users = new ArrayList<>(AppState.deviceStore.users.entrySet());

		Collections.sort(users, firstUser == null || firstUser.order == 0 ? new Comparator<Map.Entry<Integer, DeviceStore.UserEntry>>()
			{
				public int compare(Map.Entry<Integer, DeviceStore.UserEntry> lhs, Map.Entry<Integer, DeviceStore.UserEntry> rhs) {
					return lhs.getKey().compareTo(rhs.getKey());
				}
		}
			: new Comparator<Map.Entry<Integer, DeviceStore.UserEntry>>()
			{
				public int compare(Map.Entry<Integer, DeviceStore.UserEntry> lhs, Map.Entry<Integer, DeviceStore.UserEntry> rhs) {
					// Orders 3 and 1 give 2, so the user with order 1 comes first. Equal orders
					// keep their current relative position, because Collections.sort is stable.
					return lhs.getValue().order - rhs.getValue().order;
				}
			}
		);

		setListAdapter(new UsersAdapter(getActivity(), R.layout.users_list_item, users));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instate) {
		return inflater.inflate(R.layout.users_list_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		AppState.currentScreen = Screen.USERS_LIST;
	}

	@Override
	public void onViewCreated(View view, Bundle instate) {
		// The key is read from the tag of the tapped row's name view.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TextView txt = (TextView) v.findViewById(R.id.user_name_tv);
				Bundle b = new Bundle();
				// "curr_user" carries the user's map key from the tag set in getView, not the row
				// index.
				b.putInt("curr_user", (int) txt.getTag());
				// The host activity opens the detail screen from these arguments.
				listener.showPage(Screen.USER_DETAIL, b);
			}
		});
	}

	public interface OnUsersListEventListener {
		void showPage(Screen screen, Bundle args);
	}

	public static class UsersAdapter extends ArrayAdapter<Map.Entry<Integer, DeviceStore.UserEntry>> {
		Context context;
		int layoutId;
		ArrayList<Map.Entry<Integer, DeviceStore.UserEntry>> items;
		UserViewHolder holder;

		public UsersAdapter(Context context, int textViewResourceId, ArrayList<Map.Entry<Integer, DeviceStore.UserEntry>> items) {
			super(context, textViewResourceId, items);
			this.layoutId = textViewResourceId;
			this.context = context;
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutId, parent, false);
				holder = new UserViewHolder();
				holder.nameView = row.findViewById(R.id.user_name_tv);
				row.setTag(holder);
			} else {
				holder = (UserViewHolder) row.getTag();
			}

			// The key is set on every bind, including recycled rows, so the tag always matches the
			// entry currently shown.
			holder.nameView.setTag(items.get(position).getKey());
			holder.nameView.setText(items.get(position).getValue().name);

			return row;
		}

		class UserViewHolder {
			TextView nameView;
		}
	}
}
