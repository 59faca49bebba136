/*
 * Builds an editable list of the channel names of one device, read from AppState.cloudStore by the
 * serial passed in the "sn" argument. onCreate copies the channel names into the list that backs
 * the adapter. Each row's editor filters typed text through DeviceNameWatcher, and when it loses
 * focus with changed text it sends a rename through DeviceApi, with this fragment as the
 * RequestCallback. The callbacks show toasts through the hosting activity, which must implement
 * OnNewEditDeviceListener, and a rename callback sets dirty, so onDetach reloads the devices once
 * before the fragment goes away.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.video.openapi.ConfigManager;
import com.syvoria.video.openapi.DeviceApi;
import com.syvoria.video.openapi.RequestCallback;

import com.mm.android.deviceaddmodule.helper.DeviceAddHelper;
import com.mm.android.deviceaddmodule.mobilecommon.widget.ClearEditText;
import com.syvoria.mymes.R;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.openapi.entity.DeviceModifyNameData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lista dei nomi dei canali di un dispositivo video, modificabili dall'utente.
 */
public class ChannelNameFragment extends ListFragment implements RequestCallback {
    /**
     * Set in onAttach from the hosting activity; both request callbacks call it, so they rely on
     * the fragment being attached when a response arrives.
     */
    private ChannelNameFragment.OnNewEditDeviceListener listener;
    /**
     * Raised by any rename callback and read by onDetach, which then asks the cloud store for one
     * reload of the devices and clears the flag.
     */
    private boolean dirty;
    private ChannelNameAdapter adapter;
    private static Handler handler;

    private DeviceApi presenter;
    /**
     * Serial from the "sn" argument; it stays null when the fragment has no arguments, and that
     * null is then passed to the cloud store lookups.
     */
    private String deviceSn;
    private List<String> channelNames;
    private List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> channels;
    private DeviceDetailListData.ResponseData.DeviceListBean device;

    public ChannelNameFragment() {
    }

    @Override
    public void onRequestError(Throwable e) {
        // The throwable's message is shown as a short toast through the activity listener.
        this.listener.showToast(e.getMessage(), Toast.LENGTH_SHORT);
    }

    @Override
    public void onDeviceNameModified(boolean success) {
        listener.showToast("", Toast.LENGTH_SHORT);
        // The flag is raised whatever the value of success, so any rename response leads to a
        // device reload on detach.
        this.dirty = true;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is cast only when the context is an Activity; a host that lacks the
        // interface fails here with a ClassCastException naming the host, not later at the first
        // toast.
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                this.listener = (ChannelNameFragment.OnNewEditDeviceListener)activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnNewEditDeviceListener");
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        View view  = inflater.inflate(R.layout.device_channel_names_fragment, container, false);
        if(view!=null)
            view.setBackgroundResource(R.drawable.back_shape);

        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static handler is replaced by a new one on each onCreate.
        handler = new Handler();

        // Renames go through the DeviceApi held by the ConfigManager singleton.
        presenter = ConfigManager.getInstance().getDeviceApi();

        Bundle args = getArguments();
        if (args != null) {
            this.deviceSn = args.getString("sn");
        }

        this.dirty = false;

        // channelNames copies the names in the same order as channels, so one list position
        // indexes both lists; a rename is sent with that channel's id.
        this.device = AppState.cloudStore.getDeviceById(this.deviceSn);
        this.channels = AppState.cloudStore.getChannelsByDevice(this.deviceSn);
        this.channelNames = new ArrayList();
        Iterator it = this.channels.iterator();

        while(it.hasNext()) {
            DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean channel = (DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean)it.next();

            this.channelNames.add(channel.channelName);
        }

        // The adapter wraps the same channelNames instance, so the data.set calls in a row's focus
        // listener change this list directly.
        this.adapter = new ChannelNameAdapter(this.getActivity(),R.layout.channel_edit_name_list_item,this.channelNames);
        this.setListAdapter(adapter);

    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onDetach() {
        if (this.dirty) {
            // One reload covers any number of renames made while the screen was open.
            AppState.cloudStore.loadDevices();
            this.dirty = false;
        }
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // Set on every resume, so the app-wide current screen follows this fragment when it comes
        // back to the front.
        AppState.currentScreen = Screen.CHANNEL_LIST_NAME_VIDEO;
    }


    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets the editors inside the rows take focus; the rename is sent only when an editor
        // loses focus.
        getListView().setItemsCanFocus(true);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    private class ChannelNameAdapter extends ArrayAdapter<String> {
        int layoutResId;
        Context context;
        List<String> data;

        public ChannelNameAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            this.layoutResId = resource;
            this.context = context;
            this.data = objects;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each row view
            // gets its own watcher and focus listener exactly once.
            View row = ((Activity)this.context).getLayoutInflater().inflate(this.layoutResId, parent, false);
            ChannelNameViewHolder holder = new ChannelNameViewHolder();
            holder.titleView = (TextView)row.findViewById(R.id.titleChannelName);
            holder.nameEdit = (ClearEditText)row.findViewById(R.id.sumChannelName);
            // The position is stored as the tag, read back as pos and used as the editor's view
            // id, so each row's editor gets a different id within the list.
            holder.nameEdit.setTag(position);
            holder.nameEdit.setText(this.data.get(position));

            // Titles count from one: position 2 gives the channelName string followed by " 3".
            String title = getString(R.string.channelName) + " " + (position+1);
            holder.titleView.setText(title);


            final int pos = (Integer)holder.nameEdit.getTag();
            holder.nameEdit.setId(pos);
            DeviceNameWatcher nameWatcher = new DeviceNameWatcher(holder.nameEdit, this.getContext());
            holder.nameEdit.addTextChangedListener(nameWatcher);
            holder.nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View nameEdit, boolean hasFocus) {

                    ClearEditText edit = (ClearEditText)nameEdit;
                    // On focus loss, the text is compared with the row's name in data, the last one
                    // sent. Only a difference sends a rename of the row's channel, and is kept in
                    // data, so a row the list builds again shows it.
                    if (!hasFocus) {
                        String text = edit.getText().toString();
                        String old = data.get(position);
                        if (!text.equals(old)) {
                            data.set(position, text);
                            DeviceModifyNameData request = new DeviceModifyNameData();
                            request.data.deviceId = ChannelNameFragment.this.deviceSn;
                            // The channel id is taken at the same position as the name, so
                            // channels and data must stay in the same order and length.
                            request.data.channelId = ChannelNameFragment.this.channels.get(position).channelId;
                            request.data.name = edit.getText().toString();
                            ChannelNameFragment.this.presenter.modifyDeviceName(request, ChannelNameFragment.this);
                        }
                    } else {
                        // When the editor gains focus, the cursor moves to the end of the current
                        // text.
                        edit.setSelection(edit.getText().length());
                    }

                }
            });
            return row;
        }

        class ChannelNameViewHolder {
            TextView titleView;
            ClearEditText nameEdit;
        }
    }

    public interface OnNewEditDeviceListener {
        void showToast(String message, int duration);
    }

    /**
     * Keeps a device name within the characters that DeviceAddHelper.strDeviceNameFilter allows,
     * rewriting the editor while the user types.
     */
    public static class DeviceNameWatcher implements TextWatcher {
        private android.content.Context context;
        private ClearEditText editText;

        public DeviceNameWatcher(ClearEditText editText, android.content.Context context) {
            this.editText = editText;
            this.context = context;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String typed = s.toString().trim();

            if (!TextUtils.isEmpty(typed)) {
                // The watcher detaches itself before setText and reattaches afterwards; without
                // that, setText would call onTextChanged again from inside itself.
                this.editText.removeTextChangedListener(this);
                String filtered = DeviceAddHelper.strDeviceNameFilter(typed);
                // The text is replaced only when the filter changed it; the cursor then goes to
                // the end of the filtered text, for example position 5 for a five-character
                // result.
                if (!filtered.equals(typed)) {
                    this.editText.setText(filtered);
                    this.editText.setSelection(filtered.length());
                }

                this.editText.addTextChangedListener(this);
            } else {
                // Empty or blank text, such as after clearing the field, gives a toast on each
                // change and leaves the text as it is.
                Toast.makeText(this.context, "Please enter some value", Toast.LENGTH_SHORT).show();
            }

        }

        public void afterTextChanged(Editable s) {
        }
    }
}
