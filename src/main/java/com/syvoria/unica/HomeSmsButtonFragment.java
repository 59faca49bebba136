/*
 * Edits one home SMS button (its name, type and area set) on a preference screen whose values are
 * mirrored into AppState.homeSmsSettings. onCreate loads the layout and fills the preferences from
 * homeSmsSettings when AppState.selectedEntryIndex is not -1, or blanks them for a new button; for
 * the "One" model the area list is removed from the screen. Between onResume and onPause the
 * fragment listens for preference changes, copies each one into homeSmsSettings and refreshes the
 * summaries. homeSmsSettings must be set before onCreate runs.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvoria.common.BasePreferenceFragment;
import com.syvoria.mymes.R;

import java.util.HashSet;
import java.util.Set;

public class HomeSmsButtonFragment extends BasePreferenceFragment implements  SharedPreferences.OnSharedPreferenceChangeListener {


    private EditTextPreference namePreference;
    private ListPreference typePreference;
    private MultiSelectListPreference areasPreference;
    private OnFragmentInteractionListener callbacks;


    @Override public void onResume() {
        super.onResume();
        AppState.currentScreen = Screen.ADD_HOME_SMS_BUTTON;
        // Registering here and unregistering in onPause limits these updates to the time this
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    // When a preference changes, store it in homeSmsSettings
    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the three button keys are copied; any other key just refreshes the summaries. A
        // missing area set is read as a new empty set.
        if (key.equals(getString(R.string.keyHomeSmsButtonName)))
            AppState.homeSmsSettings.buttonName = sharedPreferences.getString(key, "");
        if (key.equals(getString(R.string.keyHomeSmsButtonType)))
            AppState.homeSmsSettings.buttonType = sharedPreferences.getString(key, "");
        if (key.equals(getString(R.string.keyHomeSmsButtonAreas)))
            AppState.homeSmsSettings.areas = sharedPreferences.getStringSet(key, new HashSet<>());
        updateSummaries();
    }

    @Override public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override public void onStart() {
        super.onStart();
        updateSummaries();
    }
    private void updateSummaries() {  // update preference summary
        if (AppState.homeSmsSettings.buttonName.length() > 0)
            namePreference.setSummary(AppState.homeSmsSettings.buttonName);
        else
            namePreference.setSummary(getString(R.string.sumButtonName));
        // The type summary shows the list's display entry for the current value, not the stored
        // value itself.
        if (AppState.homeSmsSettings.buttonType.length() > 0)
            typePreference.setSummary(typePreference.getEntry());
        else
            typePreference.setSummary(getString(R.string.sumHomeSmsButtonType));
        // Area values must be numeric strings. Each is parsed and followed by ", ", and the last
        // separator is cut, so {"1","3"} gives "1, 3" in the set's iteration order, and "03" shows
        // as "3".
        if (AppState.homeSmsSettings.areas.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (CharSequence s : AppState.homeSmsSettings.areas) sb.append(Integer.parseInt(s.toString())).append(", ");
            sb.setLength(sb.length() - 2);
            areasPreference.setSummary(sb.toString());
        } else
            areasPreference.setSummary(getString(R.string.textSelectArea));
    }
    public HomeSmsButtonFragment() {
        // Required empty public constructor
    }


    public boolean isSmsButtonEnabled() {
        return true;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                callbacks = (OnFragmentInteractionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.fragment_add_home_sms_button);
        namePreference = (EditTextPreference) findPreference(getString(R.string.keyHomeSmsButtonName));
        typePreference = (ListPreference) findPreference(getString(R.string.keyHomeSmsButtonType));
        areasPreference = (MultiSelectListPreference) findPreference(getString(R.string.keyHomeSmsButtonAreas));
        // areasPreference stays referenced after it is removed from the screen, so the value
        // setting below still runs on it.
        if (AppState.deviceModel != null && AppState.deviceModel.equals("One")) {
            PreferenceScreen screen = (PreferenceScreen) findPreference("screen_add_button_home_sms");
            screen.removePreference(areasPreference);
        }
        // A selectedEntryIndex of -1 means a new button, so the fields start empty instead of
        // coming from homeSmsSettings.
        if (AppState.selectedEntryIndex != -1) {
            namePreference.setText(AppState.homeSmsSettings.buttonName);
            typePreference.setValue(AppState.homeSmsSettings.buttonType);
            areasPreference.setValues(AppState.homeSmsSettings.areas);
        } else {
            namePreference.setText("");
            Set<String> areas = new HashSet<>();
            areasPreference.setValues(areas);
            typePreference.setValue("");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The background is applied only when the superclass returns a view.
        if (v != null)
            v.setBackgroundResource(R.drawable.back_shape);
        return v;
    }

    public interface OnFragmentInteractionListener {
    }
}
