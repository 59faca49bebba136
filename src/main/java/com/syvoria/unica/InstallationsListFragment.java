/*
 * Shows the work entries in AppState.cloudStore.listeners and opens the installation video list
 * for the chosen one. Clicking an entry with a non-empty cli asks KeymasterClient to begin
 * maintenance. The reply comes back through onResponse, which on "OK" stores the entry as
 * cloudStore.selectedDevice and navigates with vig and client details. An entry without cli
 * navigates at once with only vig details. The host activity must implement
 * InstallationsListListener, which is used for progress, toasts and screen changes.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

import app.device.api.SyncResponse;

import com.syvoria.common.CommonUtils;
import com.syvoria.mymes.R;

import java.util.ArrayList;

/**
 * 安装列表 安装人员
 */
public class InstallationsListFragment extends ListFragment implements KeymasterClient.ResponseListener{
	
	/**
	 * The host cast in onAttach; every navigation and message from this screen goes through it.
	 */
	private InstallationsListListener listener;
	/**
	 * Backed by AppState.cloudStore.listeners itself, not a copy of it.
	 */
	private InstallationsAdapter adapter;
	private SharedPreferences preferences;
	/**
	 * Set on each click and read later by onResponse and openVideoList, so a reply always applies
	 * to the entry clicked most recently.
	 */
	private SyncResponse.WorkEntry selectedInstallation;
	/**
	 * Created in onCreate with this fragment as its response listener.
	 */
	private KeymasterClient presenter;

	@Override
	public void onResponse(final String responseString, final String endpoint, final String error) {	

		// A screen left before its reply came (or was handled) has no activity, and drops it.
		final Activity activity = getActivity();
		if (activity == null) return;
		// The listener calls and navigation touch the UI, so the handling is posted to the UI
		// thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The fragment can be detached between posting and running, so attachment is
				// checked again here.
				if (!isAdded()) return;
				// A null reply string, an unparsable reply or a missing result does nothing; only
				// the "maintenance/begin" endpoint is handled.
				SyncResponse syncResponse = responseString == null ? null : SyncResponse.fromJson(responseString);
				if(syncResponse!=null && syncResponse.result!=null){
					// start maintenance
					if(endpoint
							.equals("maintenance/begin")){
						// Example: result "OK" hides progress and opens the video list, while any
						// other result text is shown as a short toast.
						if(syncResponse.result.equals("OK")){
							listener.hideProgress();
							// Stored before openVideoList so that the next screen can find the
							// chosen entry in cloudStore.
							AppState.cloudStore.selectedDevice = selectedInstallation;
							openVideoList();
						}else{
							listener.showToast(syncResponse.result, Toast.LENGTH_SHORT);	
						}
					} 
				}			
			}
		});
	}

	public void openVideoList() {
		// The video list is emptied before the switch so that the next screen does not show videos
		// from an earlier entry.
		AppState.cloudStore.clearVideoList();
		Bundle bundle = new Bundle();
		// Unlike the no-client branch in onListItemClick, this bundle also carries cli_email and
		// cli_name.
		bundle.putString("vig_email", selectedInstallation.vig);
		bundle.putString("vig_name", selectedInstallation.nomevig);
		bundle.putString("cli_email", selectedInstallation.cli);
		bundle.putString("cli_name", selectedInstallation.nomecli);
		listener.changeScreen(Screen.VIDEO_LIST_INST, bundle);
	}

	/**
	 * Contract the host activity must implement; onAttach enforces it.
	 */
	public interface InstallationsListListener{
		public void reloadList(String msg,
                      int timeout, boolean catchResponse, int what, int index);
		public void changeScreen(Screen event, Bundle bundle);
		public void showToast(String text, int duration);
		public void hideProgress();
	}
	//Adapter for the installation rows
	private class InstallationsAdapter extends ArrayAdapter<SyncResponse.WorkEntry> {
		
		Context context;
        ArrayList<SyncResponse.WorkEntry> installations;
		int resourceId;
		
		public InstallationsAdapter(Context context, int resourceId, 
                                 ArrayList<SyncResponse.WorkEntry> installations) {
		    super(context, resourceId, installations);
		    this.resourceId = resourceId;
		    this.context = context;
		    this.installations = installations;
		}
		
		/**
		 * Uses the view-holder pattern: a new row caches its views in a holder stored as the row's
		 * tag, and a recycled row reuses that holder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			InstallationViewHolder holder;
			
			if (convertView == null) {
				// new view
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				convertView = inflater.inflate(resourceId, parent, false);

				// viewholder
				holder = new InstallationViewHolder();
				holder.vigilNameText = (TextView) convertView.findViewById(R.id.vigilName);				
				holder.vigilEmailText = (TextView) convertView.findViewById(R.id.vigilEmail);
				holder.clientNameText = (TextView) convertView.findViewById(R.id.clientName);				
				holder.clientEmailText = (TextView) convertView.findViewById(R.id.clientEmail);
				holder.arrowImage = (ImageView) convertView.findViewById(R.id.id_arrow);				
				holder.descriptionText = (TextView) convertView.findViewById(R.id.descrOperation);				
				holder.clientLayout = (LinearLayout) convertView.findViewById(R.id.cliLL);
				convertView.setTag(holder);

			} else
				// recycled view: continue using it
				holder = (InstallationViewHolder) convertView.getTag();
			
			// update fields
			SyncResponse.WorkEntry inst = installations.get(position);
			holder.vigilNameText.setText(inst.nomevig); 
			holder.vigilEmailText.setText(" ("+inst.vig+")");
			// Only a null cli counts as having no client here; onListItemClick also treats an
			// empty cli that way.
			if(inst.cli == null){
				holder.descriptionText.setText(R.string.new_video_inst);
				holder.clientLayout.setVisibility(View.GONE);
			} else {
				holder.descriptionText.setText(R.string.video_maintenence);
				// A recycled row may come from either branch, so visibility is set explicitly in
				// both.
				holder.clientLayout.setVisibility(View.VISIBLE);				
				holder.clientEmailText.setText(" ("+inst.cli+")");
				holder.clientNameText.setText(inst.nomecli);
			}
		    return convertView;
		}
		
		class InstallationViewHolder {
			TextView descriptionText;
			TextView vigilNameText;
			TextView vigilEmailText;
			TextView clientNameText;
			TextView clientEmailText; 
			ImageView arrowImage;
			LinearLayout clientLayout;
	    }
	}

	//Get a reference to the Activity if it is a specific type and implements InstallationsListListener
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		if (context instanceof Activity) {		
			Activity activity = (Activity) context;	
			
			try {
				listener = (InstallationsListListener)activity;
			} 
			catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement InstallationsListListener");
			}			
		}
	}

	//Called when the fragment is first created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter = new KeymasterClient(this);	
		preferences = getActivity().getSharedPreferences("device_data_",
                Context.MODE_PRIVATE);
		// The adapter works on AppState.cloudStore.listeners itself, so after the store changes
		// only notifyDataSetChanged is needed.
		adapter = new InstallationsAdapter(getActivity(),R.layout.installations_list_item, AppState.cloudStore.listeners);
		setListAdapter(adapter);
	}
	
	//Does the work for creating the fragment's view graph
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.installations_list_fragment, container, false);			
		return rootView;
	}

	//Called when the fragment is visible to the user and actively running.
	@Override
	public void onResume() {
		super.onResume();
		AppState.currentScreen = Screen.INSTALLATIONS_LIST;
		// Redraws rows on every resume so that changes to the shared list made while away show up.
		adapter.notifyDataSetChanged();
	}
	
	//When an item is clicked, begins maintenance for an installation with a client, otherwise opens its video list
    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
		// The position indexes the same list the adapter displays.
		selectedInstallation = AppState.cloudStore.listeners.get(position);
		if (selectedInstallation.cli != null
                && selectedInstallation.cli.length() > 0) {
			// Without a network, only a long toast appears and no request is sent.
			if (CommonUtils.isNetworkAvailable(getActivity())) {
				// The host is notified through reloadList before the request goes out.
				listener.reloadList("", 0, false, 0, 0);				
				// Sends the account's communication value, vig, cli and "begin"; the reply returns
				// to onResponse under the endpoint "maintenance/begin".
				presenter.sendMaintenance(AppState.cloudStore.account.communication,
						selectedInstallation.vig,
						selectedInstallation.cli, "begin");		
				
	        }else{
				Toast.makeText(getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
			}
		} else {
			// With no client there is no server call and selectedDevice is not set; navigation
			// happens at once.
			Bundle bundle = new Bundle();
			bundle.putString("vig_email",
                    selectedInstallation.vig);
			bundle.putString("vig_name",
                    selectedInstallation.nomevig);
			listener.changeScreen(Screen.VIDEO_LIST_INST,
					bundle);
		}

		
    }

	/**
	 * For callers that have changed cloudStore.listeners while this screen is shown.
	 */
	public void refreshList() {
		// The adapter reads the shared list directly, so notifying it is enough.
		adapter.notifyDataSetChanged();
	}
}
