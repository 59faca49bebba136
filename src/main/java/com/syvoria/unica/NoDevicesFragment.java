package com.syvoria.unica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.mymes.R;

// Schermata di default: invita a selezionare un dispositivo se ce ne sono
public class NoDevicesFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentScreen = Screen.EMPTY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.empty_fragment, container, false);

        return v;
    }

    @Override
    public void onStart() {

        super.onStart();
        // Runs in onStart because the text view is found through the activity, so the fragment
        // view must already be attached.
        updateEmptyMessage();
    }

    public void updateEmptyMessage()
    {
        TextView tv = (TextView) getActivity().findViewById(R.id.idNoDevices);

        // With no devices the text is cleared rather than left unchanged.
        if(AppState.deviceUsers.size()>0) {
            tv.setText(R.string.selectDevice);
        } else {
            tv.setText("");
        }
    }

}
