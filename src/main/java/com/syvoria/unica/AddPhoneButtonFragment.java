/*
 * Edits the name, mail number and zone number of one phone button on a preference screen. onCreate
 * offers mail numbers 1 to 4 or 1 to 8, depending on the stored model of the current device. It
 * then fills the three fields from AppState.photoButton or blanks them. From onResume to onPause,
 * each preference change is copied into AppState.photoButton and all summaries are redrawn.
 * refreshSummaries and validateInput call length() on the three photoButton strings, so those
 * strings must be non-null before the screen starts.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.syvoria.common.BasePreferenceFragment;
import com.syvoria.mymes.R;

/**
 * Preference screen for one phone button. Edits are mirrored into AppState.photoButton, and
 * the summaries and validateInput read from that store, not from the preferences.
 */
public class AddPhoneButtonFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Holds the host activity cast to AddPhoneButtonListener; it is set in onAttach and cleared in
	 * onDetach.
	 */
	private AddPhoneButtonListener listener;
	
	public interface AddPhoneButtonListener {
	
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only an Activity context is cast, and any other context leaves listener null; a host
		// that does not implement the interface makes attaching fail with a ClassCastException
		// naming the host.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				listener = (AddPhoneButtonListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(
						activity.toString()
								+ " must implement OnFragmentInteractionListener");
			}
		}
	}

	/**
	 * Load the preferences from a resource and fill the mail number choices
	 * according to the device model.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.fragment_add_phone_button);

		EditTextPreference nameButtonPref = (EditTextPreference)findPreference(getString(R.string.keyButtonName));
		ListPreference mailNumberPref = (ListPreference)findPreference(getString(R.string.keyButtonMailNumber));
		EditTextPreference zoneNumberPref = (EditTextPreference)findPreference(getString(R.string.keyButtonZoneNumber));

		CharSequence[] entries = null;
		CharSequence[] entryValues = null;
		// Device data is kept in one file per device, named "device_data_" followed by
		// AppState.idCurrDevice; a missing model key reads as "".
		SharedPreferences prefs = getActivity().getSharedPreferences("device_data_"+AppState.idCurrDevice,
				Context.MODE_PRIVATE);
		String deviceModel = prefs.getString(getString(R.string.keyModel), "");
		// Example: model "One" gives choices 1 to 4, while any other string, including "", gives 1
		// to 8; entries and values are equal, so the stored value is the digit shown.
		if (deviceModel.equals("One")) {
			entries = new CharSequence[] { "1", "2", "3", "4" };
			entryValues = new CharSequence[] { "1", "2", "3", "4" };
		} else {
			entries = new CharSequence[] { "1", "2", "3", "4","5","6","7","8" };
			entryValues = new CharSequence[] { "1", "2", "3", "4","5","6","7","8" };
		}
		mailNumberPref.setEntries(entries);
		mailNumberPref.setEntryValues(entryValues);
		
		// Any value other than -1 seeds the fields from AppState.photoButton; these writes happen
		// before onResume registers the listener, so they do not reach onSharedPreferenceChanged.
		if (AppState.selectedEntryIndex != -1) {
			nameButtonPref.setText(AppState.photoButton.buttonName);
			mailNumberPref.setValue(AppState.photoButton.mailNumber);
			zoneNumberPref.setText(AppState.photoButton.zoneNumber);
		}else{
			nameButtonPref.setText("");
			mailNumberPref.setValue("");
			zoneNumberPref.setText("");
		}
	}

	/**
	 * Get the view from the inherited implementation and set its background.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The inherited view can be null, and the background is set only when a view exists.
		if (view != null){
			view.setBackgroundResource(R.drawable.back_shape);
		}
		return view;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	} 

	/**
	 * Remove the shared preference listener.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so AppState.photoButton follows edits only
		// while this screen is in the foreground.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Register the shared preference listener from the onResume event.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Records the visible screen in shared app state for other code to read.
		AppState.currentScreen = Screen.ADD_PHOTO_BUTTON;
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Set the reference field and then update the summary.
	 * 
	 * @param sharedPreferences
	 *            The shared preferences.
	 * @param key
	 *            The key of the changed preference.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Each key is checked on its own and a missing value reads as ""; a key that matches none
		// of the three changes no field but still triggers a refresh.
		if (key.equals(getString(R.string.keyButtonName)))
			AppState.photoButton.buttonName = sharedPreferences.getString(key, "");
		if (key.equals(getString(R.string.keyButtonMailNumber)))
			AppState.photoButton.mailNumber = sharedPreferences.getString(key, "");
		if (key.equals(getString(R.string.keyButtonZoneNumber)))
			AppState.photoButton.zoneNumber = sharedPreferences.getString(key, "");
		// Refresh summary of entry.
		refreshSummaries();
	}

	/**
	 * Refresh the summary on initial display.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// onStart runs before onResume, so the first summaries show AppState.photoButton as it
		// stood before any listening began.
		refreshSummaries();
	}

	/**
	 * Refresh preference summaries.
	 */
	private void refreshSummaries() {
		// A non-empty value becomes the summary, and an empty one shows the hint text instead; for
		// example, buttonName "Gate" shows "Gate", while "" shows sumButtonName.
		if (AppState.photoButton.buttonName.length() > 0)
			findPreference(getString(R.string.keyButtonName)).setSummary(
					AppState.photoButton.buttonName);
		else
			findPreference(getString(R.string.keyButtonName)).setSummary(
					getString(R.string.sumButtonName));
		if (AppState.photoButton.mailNumber.length() > 0)
			findPreference(getString(R.string.keyButtonMailNumber)).setSummary(
					AppState.photoButton.mailNumber);
		else
			findPreference(getString(R.string.keyButtonMailNumber)).setSummary(
					getString(R.string.sumButtonMailNumber));
		if (AppState.photoButton.zoneNumber.length() > 0)
			findPreference(getString(R.string.keyButtonZoneNumber)).setSummary(
					AppState.photoButton.zoneNumber);
		else
			findPreference(getString(R.string.keyButtonZoneNumber)).setSummary(
					getString(R.string.sumButtonZoneNumber));
	}

	//Validate mail number and zone number
	public boolean validateInput() {
		// Both checks always run, so two empty fields raise two toasts, zone first and then mail;
		// the result is true only when both are non-empty, and the button name is not checked.
		boolean ok = true;
		if (AppState.photoButton.zoneNumber.length() == 0) {
			ok = false;
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.sumButtonZoneNumber),Toast.LENGTH_LONG).show();
		}
		if (AppState.photoButton.mailNumber.length() == 0) {
			ok = false;
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.sumButtonMailNumber),Toast.LENGTH_LONG).show();
		}
		return ok;
	}
}
