/*
 * Builds a screen of shortcut links and hands each tap to the host activity through
 * OnManageListener, which onAttach takes from an Activity context. The history link acts only
 * while connected: it shows a waiting list, clears the history progress in AppState.deviceStore,
 * fills the request fields of AppState.connection and then calls historyRequest. The photo and
 * smoke generator links are hidden with their dividers when there is nothing to manage, and that
 * check runs only when the view is created. Every click handler uses listener, so attach must have
 * set it first.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvoria.mymes.R;

public class ManageFragment extends Fragment {

    private OnManageListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity a;
        if (context instanceof Activity) {
            a = (Activity) context;
            try {
                // A host that lacks the interface fails here at attach, with a message naming the
                // activity, rather than on a later tap.
                listener = (OnManageListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement OnManageListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.quick_action_fragment, container, false);

        TextView link = (TextView) view.findViewById(R.id.man_history_redirect);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.getConnectionStatus() == ConnectionState.isConnected) {
                    String loadText = getString(R.string.waitData);
                    listener.reloadList(loadText, 0, true, 0, 0);
                    // The history flags and index are cleared before the request goes out, so
                    // state from an earlier history load is not carried into this one.
                    AppState.deviceStore.historyComplete = false;
                    AppState.deviceStore.historyReceived = false;
                    AppState.deviceStore.index = 0;
                    // All request fields and dataFolder are set before historyRequest, which is
                    // the handler's last call.
                    AppState.connection.ReqOrder = "C";
                    AppState.connection.ReqValue = AppState.timeoutText;
                    AppState.dataFolder = "C";
                    AppState.connection.historyRequest();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                }
            }
        });

        link = (TextView) view.findViewById(R.id.man_video_redirect);
        // This is decided once per view creation, so a count that grows later shows the link only
        // after the view is rebuilt.
        if (listener.getManageableCount() > 0) {
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.showPage(Screen.PHOTO_LIST, null);
                }
            });
        } else {
            link.setVisibility(View.GONE);
            view.findViewById(R.id.man_div_photo).setVisibility(View.GONE);
        }
        link = (TextView) view.findViewById(R.id.man_smoke_redirect);
        // The link is shown only when at least one SMOKEGEN entry exists.
        if (AppState.getEntriesOfType(DeviceStore.DeviceKind.SMOKEGEN).size() > 0) {
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.showPage(Screen.SMOKE_GEN_LIST, null);
                }
            });
        } else {
            link.setVisibility(View.GONE);
            view.findViewById(R.id.man_div_smoke).setVisibility(View.GONE);
        }
        link = (TextView) view.findViewById(R.id.man_sec_company_id);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before openSection, so it is already in place when section 5
                // opens.
                AppState.deviceStore.secCompanyRequested = true;
                listener.openSection(5);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume marks this screen as current in shared state.
        AppState.currentScreen = Screen.MANAGE;
    }

    public interface OnManageListener {
        public ConnectionState getConnectionStatus();

        public void reloadList(String msg, int timeout, boolean catchResponse, int what, int index);

        public void showPage(Screen screenType, Bundle args);
        public int getManageableCount();
        public void openSection(int section);
    }
}
