/*
 * Edits one outgoing-SMS button as a preference screen: its name, a type chosen from a list, and a
 * set of numbered areas. The shared AppState.outSmsButton is the model. onCreate writes its
 * values, or blanks, into the preferences, and onStart fills the summaries. onResume registers the
 * change listener, which copies each edited preference back into outSmsButton and refreshes the
 * summaries. The listener is registered only between onResume and onPause, so the prefill writes
 * made in onCreate are not echoed back into outSmsButton. The areas preference is shown or removed
 * according to the button type.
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

/**
 * Preference screen for the button held in AppState.outSmsButton. Each preference change is copied
 * into outSmsButton by onSharedPreferenceChanged.
 */
public class AddOutSmsButtonFragment
extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Host activity cast in onAttach and cleared in onDetach.
     */
    private AddOutSmsButtonListener fragmentListener;
    /**
     * Set in onCreate from the preference resource; every later method assumes these three are
     * non-null.
     */
    private EditTextPreference namePref;
    private ListPreference typePref;
    private MultiSelectListPreference numbersPref;


    public AddOutSmsButtonFragment() {
        // Required empty public constructor
    }

    /**
     * Shows each field's current value from outSmsButton as its summary, or a hint string when the
     * value is empty.
     */
    private void updateSummaries() {
        if(AppState.outSmsButton.buttonName.length()>0)
            namePref.setSummary(AppState.outSmsButton.buttonName );
        else
            namePref.setSummary( getString(R.string.sumButtonName) );

        // getEntry gives the display label of the selected value rather than the stored value.
        if(AppState.outSmsButton.buttonType.length()>0)
            typePref.setSummary( typePref.getEntry() );
        else
            typePref.setSummary( getString(R.string.sumHomeSmsButtonType) );

        // Every area string must parse as an int, or NumberFormatException is thrown, and the
        // parsed form is what appears, so "07" is shown as 7.
        if(AppState.outSmsButton.areas.size()>0) {
            StringBuilder ids = new StringBuilder();
            for (CharSequence s : AppState.outSmsButton.areas) {
                ids.append(Integer.parseInt(s.toString()));
                ids.append(", ");
            }
            // The loop leaves a trailing ", ", which this trims; the size check above guarantees
            // at least one append. For areas {"3", "12"} the summary is "3, 12" or "12, 3", in the
            // set's iteration order.
            ids.setLength( ids.length() -2 );
            numbersPref.setSummary(ids.toString());
        } else {
            numbersPref.setSummary( getString(R.string.sumButtonNumbers));
        }
    }

    @Override
    public boolean allowsBack() { return true; }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an Activity context is cast; any other context leaves fragmentListener null. An
        // activity that does not implement AddOutSmsButtonListener fails here, at attach time.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                fragmentListener = (AddOutSmsButtonListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findPreference calls below, which look up the preferences this
        // resource declares.
        addPreferencesFromResource(R.layout.fragment_add_out_sms_button);

        namePref = (EditTextPreference) findPreference( getString(R.string.keyOutSmsButtonName) );
        typePref = (ListPreference) findPreference( getString(R.string.keyOutSmsButtonType) );
        numbersPref = (MultiSelectListPreference) findPreference( getString(R.string.keyOutSmsButtonId) );

        // When an entry is selected, the fields are prefilled from outSmsButton; otherwise they are
        // cleared.
        if (AppState.selectedEntryIndex != -1) {
            // These setters persist to SharedPreferences, but the change listener is not
            // registered until onResume, so outSmsButton is not rewritten here.
            namePref.setText(AppState.outSmsButton.buttonName);
            typePref.setValue(AppState.outSmsButton.buttonType);
            numbersPref.setValues(AppState.outSmsButton.areas);
        } else {
            // Clearing the preferences leaves outSmsButton itself unchanged; the visibility check
            // below still reads its buttonType.
            namePref.setText("");
            typePref.setValue("");
            HashSet<String> numbers = new HashSet<String>();
            numbersPref.setValues(numbers);
        }

        // The numbers are hidden when the type is "out_query" or empty, and shown for any other
        // type.
        PreferenceScreen screen = (PreferenceScreen) findPreference("screen_add_button_out_sms");
        if (AppState.outSmsButton.buttonType.equals("out_query") || AppState.outSmsButton.buttonType.equals("")) {
                screen.removePreference(numbersPref);
        } else {
                screen.addPreference(numbersPref);
            }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The background is applied only when the base class returned a view.
        View v = super.onCreateView(inflater, parent, savedInstanceState);
        if (v != null)
        v.setBackgroundResource(R.drawable.back_shape);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference set in onAttach.
        fragmentListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so edits are copied into outSmsButton only
        // while the screen is in the foreground.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentScreen = Screen.ADD_OUT_SMS_BUTTON;
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // Each branch copies exactly one key into outSmsButton; other keys only trigger the
        // summary refresh at the end.
        if (key.equals(getString(R.string.keyOutSmsButtonName))) {
            AppState.outSmsButton.buttonName = sharedPreferences.getString(key, "");
        }
        if (key.equals(getString(R.string.keyOutSmsButtonType))) {
            AppState.outSmsButton.buttonType = sharedPreferences.getString(key, "");
            PreferenceScreen screen = (PreferenceScreen) findPreference("screen_add_button_out_sms");
            // Here only "out_query" hides the numbers; any other type value adds them back to the
            // screen.
            if (AppState.outSmsButton.buttonType.equals("out_query")) {
                screen.removePreference(numbersPref);
            } else {
                screen.addPreference(numbersPref);
            }
        }
        if (key.equals(getString(R.string.keyOutSmsButtonId))) {
            // The stored set is the instance SharedPreferences returned, and Android forbids
            // modifying that instance, so areas must be replaced rather than edited in place.
            AppState.outSmsButton.areas = sharedPreferences.getStringSet(key, new HashSet<>());
        }
        updateSummaries();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs before onResume, so the summaries reflect outSmsButton before any change
        // can arrive.
        updateSummaries();
    }

    public interface AddOutSmsButtonListener {
    }
}
