/*
 * Shows the phones registered on the cloud account, leaving out the owner, and lets the user
 * approve pending phones or remove them. onCreate tells the activity through reloadList and asks
 * KeymasterClient for the client list when a network is available; replies come back through
 * onResponse on the UI thread. A clientauth reply with a result triggers a fresh list request, and
 * an OK clientlist reply refills phoneList in place. The adapter holds that same list object, so
 * notifyDataSetChanged redraws the rows. The host activity must implement OnPhoneListListener.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import app.device.api.SyncResponse;

import com.syvoria.common.CommonUtils;
import com.syvoria.mymes.R;

import java.util.ArrayList;

public class PhoneListFragment extends ListFragment implements KeymasterClient.ResponseListener {
    private OnPhoneListListener listener;
    private PhoneAdapter adapter;
    private KeymasterClient presenter;
    /**
     * Shared with the adapter and only cleared and refilled, never reassigned, so the adapter
     * always sees current contents.
     */
    private ArrayList<SyncResponse.ClientEntry> phoneList=new ArrayList<>();

    public interface OnPhoneListListener {
        void reloadList(String msg,int timeout, boolean catchResponse, int what, int index);
        void saveState();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity activity=(Activity) context;
            try {
                listener = (OnPhoneListListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnPhoneListListener");
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client reports every reply back to this fragment's onResponse.
        presenter = new KeymasterClient(this);

        if(CommonUtils.isNetworkAvailable(getActivity())) {
            // The activity is told through reloadList before each request goes out.
            listener.reloadList("", 0, false, 0, 0);

            presenter.requestClientList(AppState.cloudStore.account.communication);
        } else
        {
            Toast.makeText(getActivity(), R.string.noInternetConnection,
                    Toast.LENGTH_LONG).show();
        }

        // The adapter is set up whether or not the request was sent, so with no network the list
        // stays empty.
        adapter = new PhoneAdapter(getActivity(), R.layout.phone_list_item,
                phoneList);

        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.phone_list_fragment,
                container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentScreen = Screen.PHONE_LIST;

    }

    /**
     * Row taps do nothing; the actions sit on each row's switch and delete button.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    }

    private class PhoneAdapter extends ArrayAdapter<SyncResponse.ClientEntry> {

        int layoutResId;
        Context context;
        ArrayList<SyncResponse.ClientEntry> phones;

        public PhoneAdapter(Context context, int layoutResourceId, ArrayList<SyncResponse.ClientEntry> phones) {
            super(context, layoutResourceId, phones);
            layoutResId = layoutResourceId;
            this.context = context;
            this.phones = phones;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
            // a row is first inflated.
            ViewHolder holder = null;

            if (view == null) {
                LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
                view = inflater.inflate(layoutResId, parent, false);
                holder = new ViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.phoneName);
                holder.deleteButton = (ImageButton) view.findViewById(R.id.deletePhone);
                holder.enableSwitch = (Switch) view.findViewById(R.id.switchPhone);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Listeners are reattached on every bind and read phones at click time, so they act on
            // whatever entry sits at this position when tapped.
            holder.enableSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SyncResponse.ClientEntry entry = phones.get(position);
                    // Only a pending entry can be approved, by sending true; the delete button
                    // sends false for the same entry id.
                    if(entry.status.equals("pending"))
                    {
                        if(CommonUtils.isNetworkAvailable(getActivity())) {
                            listener.reloadList("", 0, false, 0, 0);
                            presenter.sendClientAuth(AppState.cloudStore.account.communication, entry.id, true);
                        } else
                        {
                            Toast.makeText(getActivity(), R.string.noInternetConnection,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Delete is shown for both pending and allowed phones and sends the same call
                    // with false.
                    SyncResponse.ClientEntry entry = phones.get(position);
                    if(CommonUtils.isNetworkAvailable(getActivity())) {
                    listener.reloadList("", 0, false, 0, 0);
                    presenter.sendClientAuth(AppState.cloudStore.account.communication,entry.id,false );
                    } else {
                        Toast.makeText(getActivity(), R.string.noInternetConnection,
                                Toast.LENGTH_LONG).show();
                    }

                }
            });

            SyncResponse.ClientEntry entry = phones.get(position);
            holder.nameText.setText(entry.descr);

            // pending shows an unchecked switch and delete, allow shows delete only, and any other
            // status shows neither.
            if(entry.status.equals("pending")) {
                holder.enableSwitch.setVisibility(View.VISIBLE);
                holder.enableSwitch.setChecked(false);
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else if (entry.status.equals("allow")){
                holder.enableSwitch.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                holder.enableSwitch.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
            }



            return view;
        }

        class ViewHolder {
            TextView nameText;
            Switch enableSwitch;
            ImageButton deleteButton;
        }

    }


    @Override
    public void onResponse(final String result, final String operation, String error) {
        // Responses can arrive off the main thread, and the list and adapter must change on the UI
        // thread. A screen left before its response came (or was handled) has no activity, and
        // drops it.
        final Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;

                SyncResponse syncResponse = result == null ? null : SyncResponse.fromJson(result);

                // A failed request (no reply), or one that fails to parse or has no result, is ignored.
                if(syncResponse!=null && syncResponse.result!=null) {
                    // Any parsed clientauth reply with a result, OK or not, triggers a fresh list
                    // request.
                    if(operation.equals("clientauth")) {
                        // aggiorno la lista
                        if(CommonUtils.isNetworkAvailable(getActivity())) {
                            presenter.requestClientList(AppState.cloudStore.account.communication);
                        } else
                        {
                            Toast.makeText(getActivity(), R.string.noInternetConnection,
                                    Toast.LENGTH_LONG).show();
                        }
                    }


                    // Only an OK clientlist reply replaces the list; saveState is called before
                    // the old entries are cleared.
                    if (operation.equals("clientlist") && syncResponse.result.equals("OK")) {
                        if (syncResponse.clientlist != null) {
                            listener.saveState();
                            phoneList.clear();

                            for (SyncResponse.ClientEntry client : syncResponse.clientlist) {

                                  // The owner entry is left out, so the account cannot approve or
                                  // delete itself.
                                  if(!client.status.equals("owner"))
                                        phoneList.add(client);
                            }
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }
}
