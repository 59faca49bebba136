package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.syvoria.common.BasePreferenceFragment;
import com.syvoria.common.CommonUtils;
import com.syvoria.mymes.R;

/**
 * Preference fragment to create a new device or edit an existing one
 */
public class DeviceEditFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Kept as fields because removeAll in onCreate detaches them from the screen, so
     * findPreference can no longer return them when onSharedPreferenceChanged adds them back.
     */
    private EditTextPreference phonePref;
    private EditTextPreference ipPref;
    private EditTextPreference locIpPref;
    private EditTextPreference codePref;
    private EditTextPreference userPref;
    private EditTextPreference passwordPref;
    private ListPreference communicationPref;
    // callback to the host activity
    private DeviceEventListener listener;
    boolean isNewDevice;
    /**
     * Index into AppState.deviceUsers and devicePasswords, and suffix of the backing file. For a new
     * device it is deviceUsers.size().
     */
    private int deviceIndex;
    private SharedPreferences prefs;
    private PreferenceManager preferenceManager;
    private ListPreference modelPref;

    // interface used to call the methods triggered by the caller
    public interface DeviceEventListener {
        /**
         * The only call in this fragment comes from the cloud OTP dialog and passes 0, false, 0, 0
         * as the trailing arguments.
         */
        void reloadList(String msg, int timeout, boolean catchResponse, int what, int index);

        /**
         * Receives the OTP typed in the dialog together with the user and password stored for this
         * device.
         */
        void registerCloud(String otp, String user, String password);
    }

    // Method invoked when the fragment is attached to its activity
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // check that the caller implemented its callback interface
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // set up the listener for the caller activity
                listener = (DeviceEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnDeviceEventListener");
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set isNew if the params are new, false if edit
        isNewDevice = false;
        // read the parameters passed
        Bundle args = getArguments();
        // Without arguments the index stays 0, isNewDevice stays false, and device 0 is edited.
        if (args != null) {
            deviceIndex = args.getInt("position");
            if (deviceIndex == -1) {
                // detect if the User wants to add a new device (id already set to -1)
                isNewDevice = true;
                // A new device takes the next free index. With 3 devices it gets index 3
                // and the file device_data_3.
                deviceIndex = AppState.deviceUsers.size();
            }
        }
        AppState.idCurrDevice = deviceIndex;
        // read the preferences to obtain the description
        this.preferenceManager = this.getPreferenceManager();
        // create a new preference database, the file being named as the DB id
        String fileTmp = "device_data_" + deviceIndex;
        // The file name must be set before addPreferencesFromResource so that the inflated
        // preferences read and write this device's file, not the default one.
        preferenceManager.setSharedPreferencesName(fileTmp);
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        // inflate the xml preferences options
        addPreferencesFromResource(R.layout.device_fragment);
        // create reference to the DB file just open
        prefs = this.preferenceManager.getSharedPreferences();
        // link preferences in the code to the ones in the xml file
        final EditTextPreference namePref = (EditTextPreference) this.findPreference(getString(R.string.keyDeviceName));
        final EditTextPreference locationPref = (EditTextPreference) this.findPreference(getString(R.string.keyLocation));
        modelPref = (ListPreference) this.findPreference(getString(R.string.keyModel));
        communicationPref = (ListPreference) this.findPreference(getString(R.string.keyCommunication));
        phonePref = (EditTextPreference) this.findPreference(getString(R.string.keyPhoneNumber));
        ipPref = (EditTextPreference) this.findPreference(getString(R.string.keyIP));
        locIpPref = (EditTextPreference) this.findPreference(getString(R.string.keyLocIP));
        codePref = (EditTextPreference) this.findPreference(getString(R.string.keyCode));
        userPref = (EditTextPreference) this.findPreference(getString(R.string.keyUser));
        passwordPref = (EditTextPreference) this.findPreference(getString(R.string.keyPassword));
        // This package gets its own model entries and values.
        if (getActivity().getPackageName().equals("com.syvoria.bitronic")) {
            modelPref.setEntries(R.array.listModelOptionsBITRONIC);
            modelPref.setEntryValues(R.array.listModelValuesBITRONIC);
        }
        // get the current communication and model values
        String com = communicationPref.getValue();
        String mod = modelPref.getValue();
        // retrieve the pref screen and clean it
        PreferenceScreen screen = (PreferenceScreen) this.findPreference("screen_key");
        // Every field is detached here and only the branches below re-add them. From now on,
        // findPreference returns null for any field that is not re-added.
        screen.removeAll();
        // add the description which is always displayed
        screen.addPreference(namePref);
        if (!isNewDevice) {
            //if not new, disable the user change of model and communication as it depends on the loaded template
            communicationPref.setEnabled(false);
            modelPref.setEnabled(false);
            //put default values from the db to the data structures, leave model as is as the layout is not changing
            if (savedInstanceState == null) {
                // User and password are taken from the device lists at this index and overwrite
                // what the file and the fields inflated from it held.
                userPref.setText(AppState.deviceUsers.get(deviceIndex));
                passwordPref.setText(AppState.devicePasswords.get(deviceIndex));
                // Copies the current field values into the device draft before anything is
                // changed on this screen.
                AppState.deviceDraft.deviceName = namePref.getText();
                AppState.deviceDraft.location = locationPref.getText();
                AppState.deviceDraft.model = modelPref.getValue();
                AppState.deviceDraft.communication = communicationPref.getValue();
                AppState.deviceDraft.phoneNumber = phonePref.getText();
                AppState.deviceDraft.ip = ipPref.getText();
                AppState.deviceDraft.locIp = locIpPref.getText();
                AppState.deviceDraft.code = codePref.getText();
                AppState.deviceDraft.user = userPref.getText();
                AppState.deviceDraft.password = passwordPref.getText();
            }
            // if the communication is tunnel nothing more to add except location, user and password
            if (CommonUtils.isEqual(com, "Tunnel")) {
                // simply add location, username and password
                screen.addPreference(locationPref);
                screen.addPreference(userPref);
                screen.addPreference(passwordPref);
            } else {
                // non tunnel so need the location
                screen.addPreference(locationPref);
                // non tunnel model must be managed too, start adding it
                screen.addPreference(modelPref);
                if (CommonUtils.isEqual(mod, "One")) {
                    // if the model is One nothing more to add except phone and password
                    screen.addPreference(phonePref);
                    screen.addPreference(passwordPref);
                } else {
                    //check if model are included in the new standard
                    if (!(CommonUtils.isEqual(mod, "Unica")) &&
                            !(CommonUtils.isEqual(mod, "Dogma")) &&
                            !(CommonUtils.isEqual(mod, "Icon")) &&
                            !(CommonUtils.isEqual(mod, "SELENE")) &&
                            !(CommonUtils.isEqual(mod, "VEGA/HUB"))) {
                        //if not and the model is not OneGSM, let's modify the model to Unica
                        SharedPreferences.Editor editor = this.preferenceManager
                                .getSharedPreferences().edit();
                        // Only the stored value is replaced. mod keeps the old value for the rest
                        // of this method.
                        editor.putString(getString(R.string.keyModel), "Unica");
                        editor.commit();
                    }
                    // if not tunnel or GSM then need to present all the new eligible communication format
                    screen.addPreference(communicationPref);
                    // Each communication adds its own fields. A value that matches none, such as
                    // empty, leaves only the communication list on screen.
                    if (CommonUtils.isEqual(com, "Web")) {
                        screen.addPreference(codePref);
                        screen.addPreference(ipPref);
                        screen.addPreference(locIpPref);
                        screen.addPreference(userPref);
                        screen.addPreference(passwordPref);
                    }
                    if (CommonUtils.isEqual(com, "Cloud")) {
                        screen.addPreference(codePref);
                        screen.addPreference(locIpPref);
                        screen.addPreference(userPref);
                        screen.addPreference(passwordPref);
                    }
                    if (CommonUtils.isEqual(com, "SMS")) {
                        screen.addPreference(phonePref);
                        screen.addPreference(userPref);
                        screen.addPreference(passwordPref);
                    }
                }
            }
        } else {
            // new device
            // need to read location for a new device
            screen.addPreference(locationPref);
            // New device, need to add model in all cases
            screen.addPreference(modelPref);
            // Add a few options from beginning if the model is Onegsm
            if (CommonUtils.isEqual(mod, "One")) {
                // add phone
                screen.addPreference(phonePref);
                // a new OneGSM has generated a default password, to be added
                screen.addPreference(passwordPref);
            }
            // add for beginning models Unica/Dogma/Icon/SELENE/VEGA
            if ((CommonUtils.isEqual(mod, "Unica")) ||
                    (CommonUtils.isEqual(mod, "Dogma")) ||
                    (CommonUtils.isEqual(mod, "Icon")) ||
                    (CommonUtils.isEqual(mod, "SELENE")) ||
                    (CommonUtils.isEqual(mod, "VEGA/HUB"))) {
                screen.addPreference(communicationPref);
                // A communication already chosen (the screen built again, e.g. after a rotation)
                // lays out its fields; choosing one is handled by onSharedPreferenceChanged.
                if (CommonUtils.isEqual(com, "Web")) {
                    screen.addPreference(codePref);
                    screen.addPreference(ipPref);
                    screen.addPreference(locIpPref);
                    screen.addPreference(userPref);
                    screen.addPreference(passwordPref);
                }
                if (CommonUtils.isEqual(com, "Cloud")) {
                    screen.addPreference(codePref);
                    screen.addPreference(locIpPref);
                    screen.addPreference(userPref);
                    screen.addPreference(passwordPref);
                }
                if (CommonUtils.isEqual(com, "SMS")) {
                    screen.addPreference(phonePref);
                    screen.addPreference(userPref);
                    screen.addPreference(passwordPref);
                }
            }
        }
    }

    /**
     * Validate the input changed by the User
     *
     * @return True if the validation went OK
     */
    public boolean validateInput() {
        String com = prefs.getString(this.getString(R.string.keyCommunication), "");
        String mod = prefs.getString(this.getString(R.string.keyModel), "");
        // Get the non null and non empty parameter
        if (prefs.getString(this.getString(R.string.keyDeviceName), "").length() == 0) {
            Toast.makeText(this.getActivity(), this.getString(R.string.sumDeviceName), Toast.LENGTH_LONG).show();
            return false;
        }
        // Tunnel needs only user and password. The model is not checked.
        if (com.equals("Tunnel")) {
            if (prefs.getString(this.getString(R.string.keyUser), "").length() == 0) {
                Toast.makeText(this.getActivity(),
                        this.getString(R.string.sumUser), Toast.LENGTH_LONG).show();
                return false;
            }
            if (prefs.getString(this.getString(R.string.keyPassword), "").length() == 0) {
                Toast.makeText(this.getActivity(),
                        this.getString(R.string.sumPassword), Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            if (CommonUtils.isEqual(mod, "")) {
                Toast.makeText(this.getActivity(),
                        this.getString(R.string.sumModel), Toast.LENGTH_LONG).show();
                return false;
            }
            // These models also need a communication, and each communication has its own required
            // fields.
            if (CommonUtils.isEqual(mod, "Unica") ||
                    CommonUtils.isEqual(mod, "Dogma") ||
                    CommonUtils.isEqual(mod, "Icon") ||
                    CommonUtils.isEqual(mod, "SELENE") ||
                    CommonUtils.isEqual(mod, "VEGA/HUB")) {
                switch (com) {
                    case "SMS":
                        if (prefs.getString(this.getString(R.string.keyPhoneNumber), "").length() == 0) {
                            Toast.makeText(this.getActivity(),
                                    this.getString(R.string.sumPhoneNumber), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (prefs.getString(this.getString(R.string.keyUser), "").length() == 0) {
                            Toast.makeText(this.getActivity(),
                                    this.getString(R.string.sumUser), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (prefs.getString(this.getString(R.string.keyPassword), "").length() == 0) {
                            Toast.makeText(this.getActivity(),
                                    this.getString(R.string.sumPassword), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        break;
                    case "Web":
                        if (prefs.getString(this.getString(R.string.keyCode), "").length() == 0) {
                            Toast.makeText(this.getActivity(),
                                    this.getString(R.string.sumCode), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (prefs.getString(this.getString(R.string.keyIP), "").length() == 0) {
                            Toast.makeText(this.getActivity(),
                                    this.getString(R.string.sumIP), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (prefs.getString(this.getString(R.string.keyUser), "").length() == 0) {
                            Toast.makeText(this.getActivity(),
                                    this.getString(R.string.sumUser), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (prefs.getString(this.getString(R.string.keyPassword), "").length() == 0) {
                            Toast.makeText(this.getActivity(),
                                    this.getString(R.string.sumPassword), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        //switching to web configuration or keeping web as is, reset the remote assigned IDs from the cloud if any
                        prefs.edit().putString(this.getString(R.string.keyCloudIdDevice), "").commit();
                        break;
                    case "Cloud":
                        String password;
                        String username;
                        if (prefs.getString(this.getString(R.string.keyCode), "").length() == 0) {
                            Toast.makeText(this.getActivity(),
                                    this.getString(R.string.sumCode), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        // Each variable is assigned once, so the dialog listener below can capture
                        // it.
                        if ((username = prefs.getString(this.getString(R.string.keyUser), "")).length() == 0) {
                            Toast.makeText(this.getActivity(),
                                    this.getString(R.string.sumUser), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if ((password = prefs.getString(this.getString(R.string.keyPassword), "")).length() == 0) {
                            Toast.makeText(this.getActivity(),
                                    this.getString(R.string.sumPassword), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        //check if new registration
                        if (isNewDevice) {
                            //register to cloud only if the device is new and not in case of update
                            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                            builder.setTitle(R.string.sumOTP);
                            final EditText otpRead = new EditText(this.getActivity());
                            otpRead.setInputType(InputType.TYPE_CLASS_NUMBER);
                            builder.setView(otpRead);
                            // Set up the buttons
                            builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // When offline only a toast is shown and nothing is
                                    // registered.
                                    dialog.cancel();
                                    if (!CommonUtils.isNetworkAvailable(getActivity())) {
                                        // if not connected
                                        Toast.makeText(getActivity(),
                                                R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                                    } else {
                                        // register the device to the cloud
                                        // set the current device id
                                        AppState.registeringSlot = deviceIndex;
                                        // add a temporary header to the list
                                        listener.reloadList(getString(R.string.registratingCloud), 0, false, 0, 0);
                                        // trigger the registration phase
                                        listener.registerCloud(otpRead.getText().toString(), username, password);
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                            // Returns false for a new Cloud device even when every field is
                            // filled. What happens next is left to listener.registerCloud, which
                            // runs only if the user confirms while online.
                            return false;
                        }
                        break;
                    // Also reached when no communication is stored, since it then reads as "".
                    default:
                        Toast.makeText(this.getActivity(),
                                this.getString(R.string.sumCommunication), Toast.LENGTH_LONG).show();
                        return false;
                }
            } else if (CommonUtils.isEqual(mod, "One")) {
                if (prefs.getString(this.getString(R.string.keyPhoneNumber), "").length() == 0) {
                    Toast.makeText(this.getActivity(),
                            this.getString(R.string.sumPhoneNumber), Toast.LENGTH_LONG).show();
                    return false;
                }
                if (prefs.getString(this.getString(R.string.keyPassword), "").length() == 0) {
                    Toast.makeText(this.getActivity(),
                            this.getString(R.string.sumPassword), Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }
        // Done!
        return true;
    }

    /**
     * Update summaries according to the DB
     *
     * @param id DB identifier of the DB to be searched
     */
    private void updateSummaries(int id) {
        Preference prefAll;
        // read the preferences to obtain the description
        preferenceManager = getPreferenceManager();
        // create a new preference database, the file being named as the DB id
        String fileTmp = "device_data_" + id;

        preferenceManager.setSharedPreferencesName(fileTmp);
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        // create reference to the DB file just open
        SharedPreferences sharedPreferences = preferenceManager.getSharedPreferences();
        //read the basic name and enter as Summary
        prefAll = this.findPreference(getString(R.string.keyDeviceName));
        prefAll.setSummary(sharedPreferences.getString(
                getString(R.string.keyDeviceName),
                getString(R.string.sumDeviceName)));
        prefAll = this.findPreference(getString(R.string.keyLocation));
        if (prefAll != null) {
            prefAll.setSummary(sharedPreferences.getString(
                    getString(R.string.keyLocation),
                    getString(R.string.sumLocation)));
        }
        prefAll = this.findPreference(getString(R.string.keyCommunication));
        if (prefAll != null) {
            prefAll.setSummary(sharedPreferences.getString(
                    getString(R.string.keyCommunication),
                    getString(R.string.sumCommunication)));
        }
        prefAll = this.findPreference(getString(R.string.keyModel));
        if (prefAll != null) {
            prefAll.setSummary(sharedPreferences.getString(
                    getString(R.string.keyModel),
                    getString(R.string.sumModel)));
        }
        if (this.findPreference(getString(R.string.keyCode)) != null) {
            this.findPreference(getString(R.string.keyCode)).setSummary(sharedPreferences.getString(
                    getString(R.string.keyCode),
                    getString(R.string.sumCode)));
        }
        prefAll = this.findPreference(getString(R.string.keyIP));
        if (prefAll != null) {
            prefAll.setSummary(sharedPreferences.getString(
                    getString(R.string.keyIP),
                    getString(R.string.sumIP)));
        }
        // The local IP uses the IP summary text as its placeholder.
        prefAll = this.findPreference(getString(R.string.keyLocIP));
        if (prefAll != null) {
            prefAll.setSummary(sharedPreferences.getString(
                    getString(R.string.keyLocIP),
                    getString(R.string.sumIP)));
        }
        prefAll = this.findPreference(getString(R.string.keyPhoneNumber));
        if (prefAll != null) {
            prefAll.setSummary(sharedPreferences.getString(
                    getString(R.string.keyPhoneNumber),
                    getString(R.string.sumPhoneNumber)));
        }
        prefAll = this.findPreference(getString(R.string.keyUser));
        if (prefAll != null) {
            // A stored empty string does not trigger the getString default, so empty is mapped to
            // the placeholder explicitly.
            String usr = sharedPreferences.getString(
                    getString(R.string.keyUser),
                    "");
            if (CommonUtils.isEqual(usr, "")) {
                usr = getString(R.string.sumUser);
            }
            prefAll.setSummary(usr);
        }
        prefAll = this.findPreference(getString(R.string.keyPassword));
        if (prefAll != null) {
            String summary = sharedPreferences.getString(
                    getString(R.string.keyPassword),
                    "");
            if (CommonUtils.isEqual(summary, "")) {
                summary = getString(R.string.sumPassword);
            } else {
                // mask the password in the summary
                StringBuilder sb = new StringBuilder(summary.length());
                for (int pos = 0; pos < summary.length(); pos++) {
                    sb.append("*");
                }
                summary = sb.toString();
            }
            prefAll.setSummary(summary);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v;
        // inflate the view, as usual
        v = super.onCreateView(inflater, container, savedInstanceState);
        // prepare the background and return
        if (v != null) {
            v.setBackgroundResource(R.drawable.back_shape);
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    // invoked when the preferences change
    @Override
    public void onSharedPreferenceChanged(SharedPreferences
                                                  sharedPreferences, String key) {
        ListPreference mode;
        EditTextPreference pref;
        PreferenceScreen screen = (PreferenceScreen) this.findPreference("screen_key");
        // Null for fields not on screen and for keys with no preference, such as the cloud id.
        // Those changes are ignored.
        Preference prefAll = this.findPreference(key);
        if (null == prefAll) {
            return;
        }
        // An exact class match, so subclasses of EditTextPreference get no summary update here.
        if (prefAll.getClass() == EditTextPreference.class) {
            String summ;
            pref = (EditTextPreference) prefAll;
            if (key.equals(getString(R.string.keyPassword))) {
                // The password summary is masked with one star per character, never shown as text.
                StringBuilder sb = new StringBuilder(sharedPreferences.getString(key, "").length());
                for (int pos = 0; pos < sharedPreferences.getString(key, "").length(); pos++) {
                    sb.append("*");
                }
                summ = sb.toString();
            } else {
                summ = sharedPreferences.getString(key, "");
            }
            pref.setSummary(summ);
        }
        // process changes in list box
        if (prefAll.getClass() == ListPreference.class) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            mode = (ListPreference) prefAll;
            mode.setSummary(sharedPreferences.getString(key, ""));
            // get the list entry selected
            String modSel = sharedPreferences.getString(key, "");
            // manipulate the preference screen
            switch (modSel) {
                case "Unica":
                case "Dogma":
                case "Icon":
                case "SELENE":
                case "VEGA/HUB":
                    // need to add the communication, starting with clear any free space
                    screen.addPreference(communicationPref);
                    screen.removePreference(codePref);
                    screen.removePreference(phonePref);
                    screen.removePreference(ipPref);
                    screen.removePreference(locIpPref);
                    screen.removePreference(userPref);
                    screen.removePreference(passwordPref);
                    // remove the previous selection if any
                    editor.remove(getString(R.string.keyCommunication));
                    break;
                case "One":
                    // need to add phone and password
                    screen.removePreference(communicationPref);
                    screen.removePreference(codePref);
                    screen.removePreference(ipPref);
                    screen.removePreference(locIpPref);
                    screen.removePreference(userPref);
                    screen.addPreference(phonePref);
                    screen.addPreference(passwordPref);
                    // remove the previous selection if any
                    editor.remove(getString(R.string.keyCommunication));
                    break;
                case "SMS":
                    // need to add user/password, phone
                    screen.addPreference(phonePref);
                    screen.addPreference(userPref);
                    screen.addPreference(passwordPref);
                    screen.removePreference(ipPref);
                    screen.removePreference(locIpPref);
                    screen.removePreference(codePref);
                    break;
                case "Web":
                    // need to add user/password, ip, local ip, code / remove phone
                    screen.addPreference(codePref);
                    screen.addPreference(ipPref);
                    screen.addPreference(locIpPref);
                    screen.addPreference(userPref);
                    screen.addPreference(passwordPref);
                    screen.removePreference(phonePref);
                    break;
                case "Cloud":
                    // need to add user/password, local ip, code / remove ip, phone
                    screen.addPreference(codePref);
                    screen.addPreference(locIpPref);
                    screen.addPreference(userPref);
                    screen.addPreference(passwordPref);
                    screen.removePreference(ipPref);
                    screen.removePreference(phonePref);
                    break;
            }
            // Committed after the screen is rebuilt so that the summary refresh covers the fields
            // just added.
            editor.commit();
            // Update summaries
            updateSummaries(deviceIndex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // reload all to update
        updateSummaries(deviceIndex);
    }

    //call when the fragment is displayed to the user
    @Override
    public void onResume() {
        super.onResume();
        AppState.currentScreen = Screen.NEW_EDIT_DEVICE;
        // Set the listener
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    //call before hidden from view
    @Override
    public void onPause() {
        super.onPause();
        // Unregister ourselves as the preference listener object so the onSharedPreferenceChanged() callback method
        // won't be called anymore
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
