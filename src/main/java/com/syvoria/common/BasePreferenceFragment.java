/*
 * Hosts a framework PreferenceScreen inside an androidx Fragment, using its own PreferenceManager
 * and ListView. Subclasses inflate XML in onCreate. addPreferencesFromResource binds the screen at
 * once if the list exists, and onCreateView binds it otherwise, so the two may run in either
 * order. The list is dropped with the view, so an inflation made after that waits for the next
 * view.
 */
package com.syvoria.common;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * An androidx Fragment that shows an android.preference screen in a ListView.
 */
public class BasePreferenceFragment extends Fragment {
    /**
     * Passed to the manager as its first request code.
     */
    private static final int FIRST_REQUEST_CODE = 100;
    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView list;

    /**
     * Created on first use, so subclasses can name the preference file in onCreate before
     * inflating their screen.
     */
    public PreferenceManager getPreferenceManager() {
        if (preferenceManager == null)
            preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
        return preferenceManager;
    }

    /**
     * Inflates the preferences into the current screen; the first call creates the screen.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // The existing screen is passed in, so a second call adds to it rather than replacing it.
        preferenceScreen = getPreferenceManager().inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
        if (list != null)
            preferenceScreen.bind(list);
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    /**
     * Looks in the current screen only, so a preference removed from it is not found.
     */
    public Preference findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    /**
     * Whether the back key may leave this screen.
     */
    public boolean allowsBack() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setId(android.R.id.list);
        if (preferenceScreen != null)
            preferenceScreen.bind(list);
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Forgetting the list keeps addPreferencesFromResource from binding to a view that is
        // gone.
        list = null;
    }
}
