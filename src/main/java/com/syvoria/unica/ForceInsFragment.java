/*
 * Shows the anomaly list, all or filtered according to deviceStore.useFilter, for one area and
 * lets the user confirm a forced insertion within a time limit. onCreate reads the area index and
 * the seconds left from saved state, or from its arguments plus AppState.forceTimeout, and posts a
 * task that shows a toast and presses back when time runs out. The force button, while connected,
 * removes that task, sets AppState.pendingArea, fills the request fields from the pending pair and
 * calls armArea. onSaveInstanceState stores the time still left, so a recreated fragment continues
 * the countdown instead of restarting it.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.mymes.R;

import java.util.Calendar;

// Gestisce la sezione che interagisce con l'utente in fase di inserimento forzato
public class ForceInsFragment extends ListFragment {

    /**
     * Seconds until the screen closes itself; with neither saved state nor arguments it stays 0,
     * and the task then runs without delay.
     */
    private long timeOutSec=0;

    /**
     * Wall-clock second at which the countdown was posted, used to work out the time left on save.
     */
    private long startTimeSec;
    /**
     * Index into deviceStore.areas; it picks the title and becomes AppState.pendingArea on
     * confirm.
     */
    private int areaIndex=0;
    public interface OnForceInsEventListener {
        ConnectionState getConnectionStatus();
    }
    private OnForceInsEventListener listener;
    private Handler handler;
    private Runnable timeoutTask;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity a=(Activity) context;
            try {
                listener = (OnForceInsEventListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString()
                        + " must implement OnForceInsEventListener");
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        Bundle args;
        if(savedInstanceState != null)
        {
         // This is the remaining time saved earlier, not the full timeout length.
         timeOutSec = savedInstanceState.getLong("time_out",0);
          areaIndex = savedInstanceState.getInt("area",0);
        } else if((args = getArguments())!=null ) {
            areaIndex = args.getInt("area", 0);
            // On a fresh start the timeout length comes from AppState.forceTimeout, read as
            // seconds.
            timeOutSec = AppState.forceTimeout;
        }
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                // The delay can end after the fragment has left its activity; the task then does
                // nothing.
                if (getActivity() == null)
                    return;
                Toast.makeText(getActivity().getApplicationContext(), R.string.forceTimeOut, Toast.LENGTH_SHORT).show();
                // rimando la richiesta al padre
                if(getActivity() != null)
                getActivity().onBackPressed();

            }
        };
        startTimeSec = Calendar.getInstance().getTimeInMillis()/1000;
        // A delay of zero or less runs the task at the next chance, so a screen restored after its
        // time ran out closes at once.
        handler.postDelayed(timeoutTask, timeOutSec*1000);

        ListAdapter adapter;

        if(!AppState.deviceStore.useFilter) {
            adapter = new AnomaliesFragment.AnomaliesAdapter(getActivity(), R.layout.anomalies_list_item,
                    AppState.deviceStore.allAnomalies);
        } else {
            adapter = new AnomaliesFragment.AnomaliesAdapter(getActivity(), R.layout.anomalies_list_item,
                    AppState.deviceStore.filteredAnomalies);
        }

        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.force_fragment, container, false);
        TextView areaTitle = (TextView)v.findViewById(R.id.forceInsAreaTitle);
        // areaIndex must be a valid index into deviceStore.areas, or building the view throws.
        areaTitle.setText(AppState.deviceStore.areas[areaIndex].name);

        TextView buttonForce = (TextView)v.findViewById(R.id.forceInsButt);
        buttonForce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // conferma forzatura
                if(listener.getConnectionStatus()==ConnectionState.isConnected) {
                    // Removed first so a confirmed request is not followed by the automatic back
                    // press.
                    handler.removeCallbacks(timeoutTask);
                    AppState.pendingArea = areaIndex;
                    // The request fields must hold the pending order and value before armArea is
                    // called.
                    AppState.connection.ReqOrder = AppState.connection.pendingOrder;
                    AppState.connection.ReqValue = AppState.connection.pendingValue;
                    AppState.connection.armArea();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                }
            }
        });



        return v;
    }



    @Override
    public void onPause() {
        // Stops the countdown while the screen is paused, so the toast and back press cannot fire
        // on a screen that is not in front.
        handler.removeCallbacks(timeoutTask);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentScreen = Screen.FORCE_INS;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        long elapsedTime = Calendar.getInstance().getTimeInMillis()/1000 - startTimeSec;
        // Example: with a 30 s timeout and a save 12 s after posting, 18 is stored and the
        // recreated fragment waits 18 s; a save after 35 s stores -5.
        outState.putLong("time_out", timeOutSec-elapsedTime);
        outState.putInt("area",areaIndex);
        super.onSaveInstanceState(outState);
    }
}
