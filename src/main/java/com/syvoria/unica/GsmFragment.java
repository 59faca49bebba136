/*
 * Shows the panel's GSM state from DeviceStore.gsmState as a single line of text and records GSM
 * as the current screen on each resume.
 */
package com.syvoria.unica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.mymes.R;

/**
 * The panel's GSM module as the app holds it (DeviceStore.gsmState): absent, off, or its signal
 * level 1 to 5 (GSM_2 to GSM_6), as the home page's GSM icon shows it.
 */
public class GsmFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gsm_fragment, container, false);
        TextView state = view.findViewById(R.id.gsmState);
        switch (AppState.deviceStore.gsmState) {
            case GSM_NO_ICON:
                state.setText(R.string.gsmAbsent);
                break;
            case GSM_1:
                state.setText(R.string.gsmOff);
                break;
            default:
                // The ordinal minus one is the signal level: GSM_2 (ordinal 2) prints 1 and GSM_6
                // (ordinal 6) prints 5.
                state.setText(getString(R.string.gsmSignal, AppState.deviceStore.gsmState.ordinal() - 1));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so AppState.currentScreen is right again after a return from the
        // back stack.
        AppState.currentScreen = Screen.GSM;
    }
}
