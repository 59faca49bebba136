/*
 * Edits vigil_name and vigil_phone in a preferences file chosen per current device, showing each
 * stored value, or default text, as the preference's summary. onCreate points the preference
 * manager at that file before loading the preference resource and keeps the SharedPreferences in
 * prefs. Summaries are filled in onStart and refreshed on every change while the listener is
 * registered between onResume and onPause.
 */
package com.syvoria.unica;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvoria.common.BasePreferenceFragment;
import com.syvoria.mymes.R;

public class EditVigilFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Each lookup is null-checked so a resource lacking one key is skipped; an unset key shows the
     * default summary text.
     */
    private void updateSummaries() {
        Preference name = findPreference("vigil_name");
        if (name != null) {
            name.setSummary(prefs.getString("vigil_name", EditVigilFragment.this.getString(R.string.sumButtonName)));
        }
        Preference phone = findPreference("vigil_phone");
        if (phone != null) {
            phone.setSummary(prefs.getString("vigil_phone", EditVigilFragment.this.getString(R.string.sumPhoneNumber)));
        }
    }

    /**
     * Assigned in onCreate; the lifecycle methods below depend on it being set first.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One file per device, e.g. device id 3 uses "device_data_3".
        String prefsName = "device_data_" + AppState.idCurrDevice;
        PreferenceManager manager = getPreferenceManager();
        // Name and mode are set before addPreferencesFromResource so the loaded preferences read
        // and write this device's file.
        manager.setSharedPreferencesName(prefsName);
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.layout.fragment_edit_vigil_pref);
        //noinspection deprecation
        prefs = manager.getSharedPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            v.setBackgroundResource(R.drawable.back_shape);
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume so no change callback reaches a paused
        // fragment.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentScreen = Screen.EDIT_VIGIL;
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change refreshes both summaries, whichever key changed.
        updateSummaries();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the stored values as soon as the screen starts, before any change arrives.
        updateSummaries();
    }
}
