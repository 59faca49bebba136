/*
 * Shows the settings screen, stored in the "device_data_" shared preferences file, and wires its
 * entries to actions. onCreate points the preference manager at that file and creates a
 * KeymasterClient that reports back to this fragment. It then inflates the preferences, masks the
 * PIN summary and drops the fingerprint entry when no hardware is found, then builds the video
 * account section through refreshVideoAccountPrefs. Registration, unregistration and verify
 * requests go through that controller, and its replies arrive in onResponse, which hands them to
 * KeymasterClient.handleKeymasterResponse. The host activity serves as SetupListener for page
 * changes and list reloads. Preference changes are only observed between onResume and onPause.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.syvoria.common.BasePreferenceFragment;
import com.syvoria.common.IconPreferenceScreen;
import com.syvoria.common.CommonUtils;
import com.syvoria.mymes.R;

public class SetupFragment extends BasePreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener,
            KeymasterClient.ResponseListener {

    private PreferenceManager preferenceManager;
    private SharedPreferences sharedPrefs;
    private Preference phoneListPref, reloadPref;
    private SetupListener listener;
    private KeymasterClient controller;



    /**
     * Maps a stored language code to its localized display name; "it", "fr", "es" and "de" have
     * their own strings, and any other code, including "" or "en", falls back to the English name,
     * e.g. "pt" gives R.string.langEng. Needs the fragment attached, since getString reads
     * resources.
     */
    private String languageName(String lang)
    {
        int ret;
        switch (lang)
        {
            case "it":
                ret = R.string.langIt;
                break;
            case "fr":
                ret = R.string.langFr;
                break;
            case "es":
                ret = R.string.langEs;
                break;
            case "de":
                ret = R.string.langDe;
                break;
            default:
                ret = R.string.langEng;
                break;
        }
        return getString(ret);
    }



    /**
     * Callbacks the host activity supplies; showPage is used here for Screen.PHONE_LIST with null
     * args, and reloadList is called by the reload entry with an empty message and zero values
     * before a verify request goes out.
     */
    public interface SetupListener {
        void showPage(Screen screenEvent, Bundle args);
        void reloadList(String msg, int timeout, boolean catchResponse, int what, int index);
    }


    /**
     * Null and "" are rejected by TextUtils.isEmpty before matching; otherwise the whole text must
     * match Android's EMAIL_ADDRESS pattern.
     */
    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    /**
     * Asks for an e-mail address and sends the registration request for the given role.
     */
    public static void showEmailInputDialog(final Context context, final KeymasterClient controller, int message, final String role, final String communication)
    {
        // The role picks the request: "tenant" calls sendRegisterEmailByInstaller with the
        // communication value, any other role calls sendRegisterEmail, which ignores
        // communication. A malformed address or missing network only shows a toast; the dialog
        // still closes, so the user must reopen it to retry.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(message);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        dialog.setView(input);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String enteredEmail = input.getText().toString().replace(" ", "");
                if (isValidEmail(enteredEmail)) {
                    if (CommonUtils.isNetworkAvailable(context)) {
                        // role must not be null, since equals is called on it.
                        if (role.equals("tenant"))
                            controller.sendRegisterEmailByInstaller(communication, enteredEmail, role);
                        else
                            controller.sendRegisterEmail(enteredEmail, role);
                    } else
                        Toast.makeText(context, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.wrongEmailFormat, Toast.LENGTH_LONG).show();
                }
            }
        });
        // A null listener means the cancel button just dismisses the dialog.
        dialog.setNeutralButton(R.string.cancel, null);
        AlertDialog d = dialog.create();
        // Only outside touches are blocked; the dialog stays cancelable, so the back key can still
        // close it.
        d.setCanceledOnTouchOutside(false);
        d.show();
    }



    /**
     * Lets the user choose between creating a new account and joining an existing one.
     */
    public static void showRoleDialog(final Context context, final KeymasterClient controller)
    {
        // Both buttons open the same e-mail prompt and differ only in role, "owner" for a new
        // account and "user" for an existing one; the empty communication string is never read for
        // these roles.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.titAccountSelectRole);

        dialog.setPositiveButton(R.string.titAccountSelectNew, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showEmailInputDialog(context, controller, R.string.titAccountVideoNew, "owner", "");
            }
        });
        dialog.setNegativeButton(R.string.titAccountSelectExisting, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showEmailInputDialog(context, controller, R.string.titAccountVideoNew, "user", "");
            }
        });
        dialog.setNeutralButton(R.string.cancel, null);
        AlertDialog d = dialog.create();
        d.setCanceledOnTouchOutside(false);
        d.show();
    }


    /**
     * Updates the video account preferences from the stored account state.
     */
    public void refreshVideoAccountPrefs()
    {
        // Depends on phoneListPref, reloadPref, controller and listener being set, so it can only
        // run after onCreate has found them; it is called at the end of onCreate and rebuilds the
        // whole video category from AppState.cloudStore.account each time.
        final IconPreferenceScreen accountPref = (IconPreferenceScreen) findPreference("key_set_video_account");
        PreferenceCategory videoCat = (PreferenceCategory) findPreference("video_category");

        String summary = "";
        String state = "";

        // Video features need API 26 or higher and VideoDeviceManager.sInitialized; otherwise the
        // else branch hides the phone list and reload entries and blanks the account entry.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && VideoDeviceManager.sInitialized) {
            // Returning false from the click handler leaves default preference handling in place
            // after the page is opened.
            phoneListPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    listener.showPage(Screen.PHONE_LIST, null);
                    return false;
                }
            });

            accountPref.setTitle(R.string.tit_account_video);

            // The reload entry is shown only when the account user field is non-empty.
            if (AppState.cloudStore.account.user.isEmpty()) {
                videoCat.removePreference(reloadPref);
            }
            else {
                videoCat.addPreference(reloadPref);
            }

            // Each branch below sets this, and it is installed once at the end, replacing the null
            // set in the unregistered case.
            Preference.OnPreferenceClickListener clickListener = null;

            // An empty communication value means no registration, so the entry shows placeholders,
            // hides the phone list, and a tap starts registration through the role dialog.
            if (AppState.cloudStore.account.communication.isEmpty()) {
                // A este punto no se ha registrado el dispositivo en la cuenta
                accountPref.setSummary(R.string.sum_account_video);
                accountPref.setDetailText("-");
                accountPref.setIcon(null);
                accountPref.setOnPreferenceClickListener(null);
                videoCat.removePreference(phoneListPref);
                clickListener = new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        SetupFragment.showRoleDialog(getActivity(), controller);
                        return false;
                    }
                };
            }
            else {
                // El dispositivo está registrado.
                accountPref.setSummary(AppState.cloudStore.account.deviceName);
                // A registered device gets a delete icon, and a tap asks for confirmation before
                // unregistering.
                accountPref.setIcon(R.drawable.ic_deleteg);

                // Nivel de autorización
                if (AppState.cloudStore.account.locIp == 1
                        && AppState.cloudStore.account.phoneNumber == 1) {
                    // The two flags choose one of four levels: locIp 1 and phoneNumber 1 is admin
                    // and shows the phone list, 1/0 is loan, 0/1 installer and 0/0 user. Any other
                    // pair leaves state empty, so the detail text ends up empty.
                    state = getString(R.string.video_setup_level) + ' ' + getString(R.string.video_setup_admin);
                    videoCat.addPreference(phoneListPref);
                }
                else if (AppState.cloudStore.account.locIp == 1
                        && AppState.cloudStore.account.phoneNumber == 0) {
                    // This branch leaves phone list membership as it was; status reads disabled
                    // only when user is exactly "suspended", enabled otherwise.
                    state = getString(R.string.video_setup_level) + ' ' + getString(R.string.video_setup_loan);

                    if (AppState.cloudStore.account.user.equals("suspended"))
                        state += " " + getString(R.string.video_setup_status) + " " + getString(R.string.video_setup_disabled);
                    else
                        state += " " + getString(R.string.video_setup_status) + " " + getString(R.string.video_setup_enabled);
                }
                else if (AppState.cloudStore.account.locIp == 0
                        && AppState.cloudStore.account.phoneNumber == 1) {
                    state = getString(R.string.video_setup_level) + ' ' + getString(R.string.video_setup_installer);
                    videoCat.removePreference(phoneListPref);
                }
                else if (AppState.cloudStore.account.locIp == 0
                        && AppState.cloudStore.account.phoneNumber == 0) {
                    // Status comes from the user field: "?" is shown literally, "pending" and
                    // "suspended" get their own strings, and anything else counts as enabled. E.g.
                    // user "pending" yields level, user text, status label and pending text,
                    // joined by spaces.
                    state = getString(R.string.video_setup_level) + ' ' + getString(R.string.video_setup_user);
                    videoCat.removePreference(phoneListPref);

                    if (AppState.cloudStore.account.user.equals("?"))
                        state += " " + getString(R.string.video_setup_status) + " ?";
                    else if (AppState.cloudStore.account.user.equals("pending"))
                        state += " " + getString(R.string.video_setup_status) + " " + getString(R.string.video_setup_pending);
                    else if (AppState.cloudStore.account.user.equals("suspended"))
                        state += " " + getString(R.string.video_setup_status) + " " + getString(R.string.video_setup_disabled);
                    else
                        state += " " + getString(R.string.video_setup_status) + " " + getString(R.string.video_setup_enabled);
                }
                // summary stays "" throughout, so the detail text is just the level and status
                // string.
                accountPref.setDetailText(summary + state);
                clickListener = new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Unregistration sends the stored communication value and only goes out
                        // when the network is available; cancel does nothing.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                        dialog.setMessage(R.string.errDeleteEmailConfirm);

                        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (CommonUtils.isNetworkAvailable(getContext())) {
                                    controller.unregister(AppState.cloudStore.account.communication);
                                } else {
                                    Toast.makeText(getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        dialog.setNeutralButton(R.string.cancel, null);
                        AlertDialog d = dialog.create();
                        d.setCanceledOnTouchOutside(false);
                        d.show();
                        return false;
                    }
                };
            }

            // Installed after the branches so the choice matches the current registration state.
            accountPref.setOnPreferenceClickListener(clickListener);
        } else {
            // Without video support every video entry is hidden or blanked and taps do nothing.
            videoCat.removePreference(phoneListPref);
            videoCat.removePreference(reloadPref);
            accountPref.setTitle("");
            accountPref.setSummary(R.string.sum_no_video_syvoria);
            accountPref.setDetailText("");
            accountPref.setIcon(null);
            accountPref.setOnPreferenceClickListener(null);
        }
    }


    /**
     * Called when the fragment is first attached to its context.
     * onCreate(Bundle) will be called after this.
     */
    @Override
    public void onAttach(Context context)
    {
        // The listener is only set when the context is an Activity; a non-Activity context leaves
        // it null. A host that doesn't implement SetupListener gets a ClassCastException with a
        // clearer message.
        super.onAttach(context);

        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                this.listener = (SetupListener) activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()  + " must implement OnSetupListener");
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// The file name and mode must be set before addPreferencesFromResource, so the inflated
		// preferences read and write "device_data_" instead of the default preferences file.
		preferenceManager = getPreferenceManager();
		preferenceManager.setSharedPreferencesName("device_data_");
		preferenceManager.setSharedPreferencesMode(Activity.MODE_PRIVATE);
		
        // Created before refreshVideoAccountPrefs because its click listeners capture controller;
        // replies come back through onResponse.
        controller = new KeymasterClient(this);

        addPreferencesFromResource(R.layout.setup_fragment);
        
        // Fetched after the name is set, so it is the same file the preferences use; the change
        // listener is attached to it in onResume.
        sharedPrefs = preferenceManager.getSharedPreferences();

        // Both entries are kept in fields because refreshVideoAccountPrefs adds and removes them
        // from the video category.
        phoneListPref = findPreference("key_phone_list");

        reloadPref = findPreference("key_reload_list");
        reloadPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Without network nothing is cleared or sent and only a toast appears.
                if (CommonUtils.isNetworkAvailable(getContext())) {
                    // The list is cleared first, and skipLocalCache is raised before verify is
                    // sent.
                    listener.reloadList("", 0, false, 0, 0);
                    // skipLocalCache is shared state on AppState.cloudStore, not a preference.
                    AppState.cloudStore.skipLocalCache = true;
                    controller.verify(AppState.cloudStore.account.communication);
                } else {
                    Toast.makeText(getContext(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });

        // handle pin change
        TokenEditTextPreference pinPref = ((TokenEditTextPreference)findPreference(getString(R.string.keyPin)));

        // The summary shows one asterisk per PIN character, e.g. "1234" becomes "****"; an empty
        // PIN gives an empty summary.
        StringBuilder sb = new StringBuilder(AppState.connection.Pin.length());
        for(int i = 0 ; i < AppState.connection.Pin.length() ; i ++){
            sb.append("*");
        }
        pinPref.setSummary(sb.toString());
        pinPref.setOnPreferenceChangeListener
                (
                new Preference.OnPreferenceChangeListener() {
                    // The new PIN goes into AppState.connection.Pin and the mask is rebuilt, but
                    // returning false tells the preference to reject the change, so the value
                    // itself is not written to the preferences file.
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        String newPin = newValue.toString();
                        AppState.connection.Pin = newPin;
                        StringBuilder sb = new StringBuilder(newPin.length());
                        for (int i = 0; i < newPin.length(); i++) {
                            sb.append("*");
                        }
                        pref.setSummary(sb.toString());
                        return false;
                    }
                }
                );

        boolean fpHwAvailable = false;
        // FingerprintManager exists only from API 23; on older devices, or when the service is
        // null or reports no hardware, the fingerprint entry is removed from the general category.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fpManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
            if (fpManager != null && fpManager.isHardwareDetected()) {
                fpHwAvailable = true;
            }
        }

        if (!fpHwAvailable) {
            Preference pref = findPreference("key_fingerprint");
            PreferenceCategory catGeneral = (PreferenceCategory) findPreference("general_category");
            catGeneral.removePreference(pref);
        }

        // Runs last, once controller, phoneListPref and reloadPref are all set.
        refreshVideoAccountPrefs();
    }

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The background is applied only if the superclass returned a view.
		setHasOptionsMenu(true);
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView != null) {
            rootView.setBackgroundResource(R.drawable.back_shape);
        }
        return rootView;
	}


    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with registration in onResume, so preference changes are only handled while the
        // screen is in front.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Records this screen as current in the shared AppState.
        AppState.currentScreen = Screen.SETTINGS;
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Any key whose preference is exactly a ListPreference (subclasses fail the getClass check) is
     * treated as the language setting: the locale is loaded, applied to the activity's base
     * context and named in the summary. Keys with no preference on this screen are ignored.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference languagePref = findPreference(key);
        if ( languagePref != null ) {
            if(languagePref.getClass() == ListPreference.class)
            {
                String lang = MainActivity.loadLocale(sharedPreferences, key);
                MainActivity.applyLocale(lang, getActivity().getBaseContext());
                languagePref.setSummary(languageName(sharedPreferences.getString(key, "")));
            }
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // Re-read on each start; with no stored language the default "en" shows the English name.
        sharedPrefs  = preferenceManager.getSharedPreferences();
        String lang = languageName(sharedPrefs.getString(getString(R.string.keyLanguage), "en"));
        Preference languagePref = findPreference(getString(R.string.keyLanguage));
        languagePref.setSummary(lang);
    }


    @Override
    public void onResponse(final String json, final String operation, final String error) {
        // The host must be a MainActivity for this cast; every reply, with operation and error, is
        // handed to the shared handler with an empty string argument.
        MainActivity activity = (MainActivity)getActivity();
        KeymasterClient.handleKeymasterResponse(controller, json, operation, activity,"", error);
    }
}
