/*
 * Single activity that hosts the installation list pane and one content container, routes every
 * screen through showScreen and serves as listener for all fragments. It keeps the retained
 * AppState fragment across recreation, persists per-slot users, passwords and the PIN in
 * app_state, and reads each panel's settings from its device_data_<slot> file. A panel is reached
 * by a direct link, through a tunnel the cloud opens over MQTT (Cloud), or not at all (SMS panels
 * open their own screen). State coming from the connection is pushed into whichever screen is
 * resumed, and one waiting dialog with a timeout covers every request.
 */
package com.syvoria.unica;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import app.device.api.ApiResponse;
import app.device.api.CommandRequest;
import app.device.video.ui.live.LiveFragment;
import app.device.video.ui.live.RecordPlaybackFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvoria.common.BasePreferenceFragment;
import com.syvoria.common.CommonUtils;
import com.syvoria.mymes.R;
import com.syvoria.video.openapi.entity.DeviceDetailListData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The one host of every screen: the installation list stands beside fragment_container, which
 * shows the screen chosen by showScreen. It owns the retained AppState and the waiting dialog.
 */
public class MainActivity extends AppCompatActivity implements AppState.TaskCallbacks,
        DeviceListFragment.DeviceListListener, DeviceEditFragment.DeviceEventListener,
        HomeSmsFragment.OnHomeSmsEventListener, HomeSmsButtonFragment.OnFragmentInteractionListener,
        AddOutSmsButtonFragment.AddOutSmsButtonListener, AddPhoneButtonFragment.AddPhoneButtonListener,
        SetupFragment.SetupListener, MqttConnection.MqttListener,
        KeymasterClient.ResponseListener, PhoneListFragment.OnPhoneListListener, InstallationsListFragment.InstallationsListListener,
        HomeFragment.HomeEventListener, AlarmedZonesFragment.ZonesListListener,
        InfoAlarmedZonesFragment.InfoAlarmedZonesListener, AnomaliesFragment.AnomaliesListener,
        OutputListFragment.OnOutputListListener, ScenariosFragment.OnScenariosListListener,
        EvProgListFragment.OnEvProgListListener, MotorListFragment.OnMotorListListener,
        SmokeGenListFragment.OnSmokeGenListListener, UtilityFragment.OnUtilityListener,
        UsersListFragment.OnUsersListEventListener, UserDetailFragment.OnUserDetailEventListener,
        ManageFragment.OnManageListener,
        MemAlarmFragment.OnMemAlarmEventListener, MemAlarmAreaFragment.OnMemAlarmAreaEventListener,
        PhotoListFragment.OnPhotoListListener, PhotoFragment.OnPhotoListener,
        ForceInsFragment.OnForceInsEventListener, HisEventFragment.OnHisEventEventListener,
        VideoDeviceListFragment.OnDeviceVideoListListener, NewEditVideoFragment.OnNewEditDeviceListener,
        UpgradeVideoDeviceFragment.UpgradeVideoDeviceListener, ChannelNameFragment.OnNewEditDeviceListener,
        TimeSettingsFragment.TimeSettingsListener, TimezoneListFragment.TimezoneSelectListener {

    // Tag of the retained AppState fragment, looked up in onCreate to reuse it after recreation.
    private static final String TASK_TAG = "task";
    // Tag of the installation list in device_list; refreshDevices and refreshVideoScreens find it
    // by this tag.
    private static final String LIST_TAG = "deviceList";
    // Tag of the SMS home screen; onSmsMenuItem looks it up to save through it while an editor is
    // in front.
    private static final String SMS_TAG = "homeSms";
    // Seconds the waiting dialog waits before progressTimeout fires, when reloadList is given 0.
    private static final int DEFAULT_TIMEOUT_S = 20;
    AppState appState;
    private AlertDialog progressDialog;
    // The what code of the dialog now shown; progressTimeout acts on 3, the connecting wait.
    private int progressWhat;
    // Main-looper handler for the dialog timeout and for the recreate that languageListener posts.
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The language applied in onCreate; a saved value equal to it causes no recreate.
    private String language;
    private boolean homePending;  // the panel the user chose opens its home on its first state
    // A new language shows at once: the screens are built again in it.
    private final SharedPreferences.OnSharedPreferenceChangeListener languageListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Posted rather than run inline, so recreate runs after the preference callback has
            // returned.
            if (getString(R.string.keyLanguage).equals(key) && !language.equals(loadLocale(prefs, key)))
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        recreate();
                    }
                });
        }
    };
    // Fires when nothing cleared the dialog in time; hideProgress removes this callback, so any
    // reply that closes the dialog cancels the timeout.
    private final Runnable progressTimeout = new Runnable() {
        @Override
        public void run() {
            // A connection that never answered is dropped, so the list can be used again.
            if (progressWhat == 3) {
                AppState.connection.jDisconnect();
                appState.setConnectionStatus(ConnectionState.isNotConnected);
            }
            // showToast also closes the waiting dialog.
            showToast(getString(R.string.noAnswer), Toast.LENGTH_SHORT);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView, so inflated views use the saved
        // language.
        language = applySavedLocale(getBaseContext());
        // Registered once per activity instance and unregistered in onDestroy.
        getSharedPreferences("device_data_", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(languageListener);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FragmentManager fm = getSupportFragmentManager();
        // AppState is a retained fragment: after a configuration change it is found again, and
        // restoreState and startVideo do not run a second time, so the per-slot lists are not
        // appended twice.
        appState = (AppState) fm.findFragmentByTag(TASK_TAG);
        if (appState == null) {
            appState = new AppState();
            fm.beginTransaction().add(appState, TASK_TAG).commitNow();
            restoreState();
            startVideo();
        }
        AppState.connection.host = this;  // the panel's answers come to the activity shown
        AppState.cloudStore.activity = this;  // and the video list's and the cloud's too
        // Runs on every creation, so the MQTT client's context, listener and callback point at
        // this instance rather than a destroyed one.
        startCloud();
        // Only on a fresh start; after recreation the fragment manager restores the list and the
        // shown screen itself.
        if (savedInstanceState == null)
            fm.beginTransaction().add(R.id.device_list, new DeviceListFragment(), LIST_TAG)
                    .add(R.id.fragment_container, new NoDevicesFragment()).commit();
        // When the stack empties, the list pane shows again (a stacked screen may have hidden it),
        // and the menu is rebuilt for whatever is now in front.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    findViewById(R.id.device_list).setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persisted at every stop, because the process may be killed later without onDestroy.
        saveState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSharedPreferences("device_data_", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(languageListener);
        // The dialog is dismissed so it does not outlive its window.
        hideProgress();
        // Only when really finishing: a recreation keeps the connection, its thread and the MQTT
        // client alive in the retained AppState.
        if (isFinishing() && AppState.connection.running) {
            appState.disconnectDevice(AppState.idCurrDevice);
            appState.stopConnectThread();
        }
        if (isFinishing()) {
            appState.mqttConnection.disconnectClient();
            appState.mqttConnection.close();
        }
    }

    // ---- language ----

    public static String loadLocale(SharedPreferences prefs, String key) {
        // English when no language has been saved.
        return prefs.getString(key, "en");
    }

    public static void applyLocale(String lang, Context context) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        // Changes the given context's resources in place, so strings fetched from it afterwards
        // come in lang.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /** Applies the language chosen in the settings, and returns it. */
    static String applySavedLocale(Context context) {
        String lang = loadLocale(context.getSharedPreferences("device_data_", MODE_PRIVATE), context.getString(R.string.keyLanguage));
        applyLocale(lang, context);
        return lang;
    }

    // ---- navigation ----

    public void showScreen(Screen screen, Bundle args) {
        // A new fragment is built for the screen, given args and put into the container on the
        // back stack. A Screen not listed returns with nothing shown. Only the tagged screens
        // (setupFrag, SMS_TAG, TIME_SETTINGS_TAG) can be found again by tag.
        Fragment fragment;
        String tag = null;
        switch (screen) {
            case NEW_EDIT_DEVICE:
                fragment = new DeviceEditFragment();
                break;
            case SETTINGS:
                fragment = new SetupFragment();
                tag = "setupFrag";
                break;
            case EMPTY:
                fragment = new NoDevicesFragment();
                break;
            case HOME_SMS:
                fragment = new HomeSmsFragment();
                tag = SMS_TAG;
                break;
            case ADD_HOME_SMS_BUTTON:
                fragment = new HomeSmsButtonFragment();
                break;
            case ADD_OUT_SMS_BUTTON:
                fragment = new AddOutSmsButtonFragment();
                break;
            case ADD_PHOTO_BUTTON:
                fragment = new AddPhoneButtonFragment();
                break;
            case PHONE_LIST:
                fragment = new PhoneListFragment();
                break;
            case INSTALLATIONS_LIST:
                fragment = new InstallationsListFragment();
                break;
            case VIDEO_LIST_INST:
                fragment = new DeviceListFragment();
                // This screen also asks the cloud store to reload its devices as the list opens.
                AppState.cloudStore.loadDevices();
                break;
            case HOME:
                fragment = new HomeFragment();
                break;
            case ZONES:
                fragment = new AlarmedZonesFragment();
                break;
            case INFO_ALARMED_ZONE:
                fragment = new InfoAlarmedZonesFragment();
                break;
            case ANOMALIES:
                fragment = new AnomaliesFragment();
                break;
            case MEM_ALARM:
                fragment = new MemAlarmFragment();
                break;
            case MEM_ALARM_AREA:
                fragment = new MemAlarmAreaFragment();
                break;
            case FORCE_INS:
                fragment = new ForceInsFragment();
                break;
            case HIS_EVENT:
                fragment = new HisEventFragment();
                break;
            case OUTPUTS_LIST:
                fragment = new OutputListFragment();
                break;
            case SCENARIOS_LIST:
                fragment = new ScenariosFragment();
                break;
            case EV_PROG_LIST:
                fragment = new EvProgListFragment();
                break;
            case MOTORS_LIST:
                fragment = new MotorListFragment();
                break;
            case SMOKE_GEN_LIST:
                fragment = new SmokeGenListFragment();
                break;
            case UTILITY:
                fragment = new UtilityFragment();
                break;
            case USERS_LIST:
                fragment = new UsersListFragment();
                break;
            case USER_DETAIL:
                fragment = new UserDetailFragment();
                break;
            case MANAGE:
                fragment = new ManageFragment();
                break;
            case EDIT_VIGIL:
                fragment = new EditVigilFragment();
                break;
            case GSM:
                fragment = new GsmFragment();
                break;
            case PHOTO_LIST:
                fragment = new PhotoListFragment();
                break;
            case PHOTO:
                fragment = new PhotoFragment();
                break;
            case DEVICE_VIDEO_LIST:
                fragment = new VideoDeviceListFragment();
                break;
            case NEW_EDIT_VIDEO_DEVICE:
                fragment = new NewEditVideoFragment();
                break;
            case UPGRADE_VIDEO_DEVICE:
                fragment = new UpgradeVideoDeviceFragment();
                break;
            case CHANNEL_LIST_NAME_VIDEO:
                fragment = new ChannelNameFragment();
                break;
            case VIDEO_TIME_SETTINGS:
                fragment = new TimeSettingsFragment();
                tag = TIME_SETTINGS_TAG;
                break;
            case TIME_ZONE_LIST:
                fragment = new TimezoneListFragment();
                break;
            case VIDEO_LIVE:
                fragment = new LiveFragment();
                break;
            case VIDEO_PLAYBACK:
                fragment = new RecordPlaybackFragment();
                break;
            // Any other Screen value leaves the display and the back stack unchanged.
            default:
                return;
        }
        fragment.setArguments(args);
        // Only the edit, settings and empty screens keep the installation list visible beside
        // them; all others take the whole width.
        boolean besideList = screen == Screen.NEW_EDIT_DEVICE || screen == Screen.SETTINGS || screen == Screen.EMPTY;
        findViewById(R.id.device_list).setVisibility(besideList ? View.VISIBLE : View.GONE);
        // A panel's answer may open a screen while the app is away (stopped): it shows on return.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, tag)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void showPage(Screen screen, Bundle args) {
        showScreen(screen, args);
    }

    public void changeScreen(Screen screen, Bundle args) {
        showScreen(screen, args);
    }

    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A preference screen whose allowsBack is false makes back do nothing.
        if (shown instanceof BasePreferenceFragment && !((BasePreferenceFragment) shown).allowsBack())
            return;
        // With an empty stack, the default back behaviour leaves the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
            return;
        }
        // Leaving the edit screen by back undoes its edits; leaving the video list reselects the
        // master account first.
        if (shown instanceof DeviceEditFragment)
            restoreDraft();
        else if (shown instanceof VideoDeviceListFragment)
            ((VideoDeviceListFragment) shown).selectMasterAccount();
        // Popped immediately, so refreshDevices sees the screen that is now in front.
        getSupportFragmentManager().popBackStackImmediate();
        refreshDevices();
    }

    /**
     * Leaving the edit screen without saving puts back the values the device had before the edit;
     * a new device's file is emptied.
     */
    private void restoreDraft() {
        int slot = AppState.idCurrDevice;
        SharedPreferences.Editor editor = getSharedPreferences("device_data_" + slot, MODE_PRIVATE).edit();
        // A slot at or past deviceUsers.size() was never saved, so it is a new device: with 3
        // saved devices, slot 3 is new and its file is cleared, not restored.
        if (slot >= AppState.deviceUsers.size()) {
            // commit, not apply, so the list refreshed right after the pop reads the emptied file.
            editor.clear().commit();
            return;
        }
        DeviceDraft draft = AppState.deviceDraft;
        // Each draft value goes back under the key the edit screen writes, synchronously, before
        // onBackPressed pops and refreshes the list.
        editor.putString(getString(R.string.keyDeviceName), draft.deviceName)
                .putString(getString(R.string.keyLocation), draft.location)
                .putString(getString(R.string.keyModel), draft.model)
                .putString(getString(R.string.keyCommunication), draft.communication)
                .putString(getString(R.string.keyPhoneNumber), draft.phoneNumber)
                .putString(getString(R.string.keyIP), draft.ip)
                .putString(getString(R.string.keyLocIP), draft.locIp)
                .putString(getString(R.string.keyCode), draft.code)
                .putString(getString(R.string.keyUser), draft.user)
                .putString(getString(R.string.keyPassword), draft.password)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Save shows only on the edit screen and Add everywhere else; prepareSmsMenu, called
        // after, may override both for SMS screens.
        boolean editing = getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DeviceEditFragment;
        menu.findItem(R.id.action_save).setVisible(editing);
        menu.findItem(R.id.action_add).setVisible(!editing);
        prepareVigilMenu(menu);
        prepareSmsMenu(menu);
        prepareLiveMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Checked before the generic items; each helper returns true only when it used the item,
        // so later branches see only the rest.
        if (id == R.id.action_edit_vigil) {
            showScreen(Screen.EDIT_VIGIL, null);
            return true;
        }
        if (onSmsMenuItem(id))
            return true;
        if (onLiveMenuItem(id))
            return true;
        if (id == R.id.action_save) {
            // A save on an SMS editor was already taken by onSmsMenuItem, so Save reaching here
            // comes from the edit screen and the cast holds.
            saveDevice((DeviceEditFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        } else if (id == R.id.action_add) {
            // Add opens the edit screen for a new device.
            onNoDevicesAction();
        } else if (id == R.id.action_settings) {
            showScreen(Screen.SETTINGS, null);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The fields are already in the slot's file; a valid device gets its user and password into
     * the per-slot lists, and the list shows it.
     */
    private void saveDevice(DeviceEditFragment edit) {
        // Invalid input keeps the edit screen open.
        if (!edit.validateInput())
            return;
        keepDevice(AppState.idCurrDevice);
    }

    /** Also for a Cloud panel once the cloud has registered it. */
    private void keepDevice(int slot) {
        SharedPreferences prefs = getSharedPreferences("device_data_" + slot, MODE_PRIVATE);
        String user = prefs.getString(getString(R.string.keyUser), "");
        String password = prefs.getString(getString(R.string.keyPassword), "");
        // A slot below the list size replaces its pair, any other appends, so a new device lands
        // at its own index only when slot equals the size: with 2 devices, slot 2 is appended as
        // index 2.
        if (slot < AppState.deviceUsers.size()) {
            AppState.deviceUsers.set(slot, user);
            AppState.devicePasswords.set(slot, password);
        } else {
            AppState.deviceUsers.add(user);
            AppState.devicePasswords.add(password);
        }
        // saveState also closes any waiting dialog.
        saveState();
        // Closes the edit screen without restoreDraft, so the edits stay.
        getSupportFragmentManager().popBackStackImmediate();
        refreshDevices();
    }

    // ---- the waiting dialog ----

    /**
     * Shows the waiting dialog. what: 0 generic wait, 1 and 2 tag registration, 3 connecting,
     * 4 command sent. timeout is in seconds, 0 for the default.
     */
    @Override
    public void reloadList(final String msg, final int timeout, boolean catchResponse, final int what, int index) {
        // Callable from any thread: the dialog is built on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one dialog at a time: the earlier one and its pending timeout are dropped
                // before the new one appears.
                hideProgress();
                progressWhat = what;
                // Not cancelable, so it closes only through hideProgress, showToast or the
                // timeout's toast.
                progressDialog = new AlertDialog.Builder(MainActivity.this)
                        .setMessage(msg.isEmpty() ? getString(R.string.waiting) : msg)
                        .setCancelable(false)
                        .show();
                // A timeout of 5 posts the callback after 5000 ms; a timeout of 0 posts it after
                // 20000 ms.
                handler.postDelayed(progressTimeout, 1000L * (timeout > 0 ? timeout : DEFAULT_TIMEOUT_S));
            }
        });
    }

    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing the timeout here stops a no-answer toast after a reply has already
                // arrived.
                handler.removeCallbacks(progressTimeout);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    // Set to null so a second call does nothing.
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Closes the waiting dialog; a message that is not empty shows as a toast. Any thread.
     */
    @Override
    public void showToast(final String msg, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                // A null or empty message only closes the dialog.
                if (msg != null && msg.length() > 0)
                    Toast.makeText(MainActivity.this, msg, duration).show();
            }
        });
    }

    // ---- state kept across starts ----

    /**
     * Persists what no preference file holds: the per-slot users and passwords and the PIN. A reply
     * that saves the state has ended its wait, so the waiting dialog closes.
     */
    public void saveState() {
        hideProgress();
        Gson gson = new Gson();
        // The per-slot lists go out as JSON arrays under pending_names and pending_ids; apply
        // writes in the background.
        getSharedPreferences("app_state", MODE_PRIVATE).edit()
                .putString("pending_names", gson.toJson(AppState.deviceUsers))
                .putString("pending_ids", gson.toJson(AppState.devicePasswords))
                .putString("pin", AppState.connection.Pin)
                .apply();
    }

    private void restoreState() {
        SharedPreferences state = getSharedPreferences("app_state", MODE_PRIVATE);
        Gson gson = new Gson();
        // Missing keys default to "[]", which gives empty lists on a first start.
        List<String> names = gson.fromJson(state.getString("pending_names", "[]"), new TypeToken<ArrayList<String>>() {}.getType());
        List<String> ids = gson.fromJson(state.getString("pending_ids", "[]"), new TypeToken<ArrayList<String>>() {}.getType());
        // Appended rather than replaced; onCreate calls this only when it builds a new AppState.
        AppState.deviceUsers.addAll(names);
        AppState.devicePasswords.addAll(ids);
        AppState.connection.Pin = savedPin(this);
    }

    /** The PIN kept by saveState, "" when none is set. */
    static String savedPin(Context context) {
        return context.getSharedPreferences("app_state", MODE_PRIVATE).getString("pin", "");
    }

    // ---- the panels ----

    @Override
    public void connectToDevice(int pos) {
        // An open link is closed first, so only one panel is ever connected.
        if (appState.getConnectionStatus() == ConnectionState.isConnected)
            appState.disconnectDevice(AppState.idCurrDevice);
        // SMS panels stop here, because they take no link.
        if (openSmsPanel(pos))
            return;
        SharedPreferences prefs = getSharedPreferences("device_data_" + pos, MODE_PRIVATE);
        AppState.connection.Ip = prefs.getString(getString(R.string.keyIP), "");
        try {
            // A code that is not a number becomes 0, for example "12a".
            AppState.connection.Code = Integer.parseInt(prefs.getString(getString(R.string.keyCode), "0"));
        } catch (NumberFormatException e) {
            AppState.connection.Code = 0;
        }
        // pos indexes the per-slot lists that keepDevice and restoreState fill.
        AppState.connection.User = AppState.deviceUsers.get(pos);
        AppState.connection.Passwd = AppState.devicePasswords.get(pos);
        // idCurrDevice is set before the Cloud branch, so the tunnel answer and reconnectIfNeeded
        // can match this slot.
        AppState.idCurrDevice = pos;
        AppState.deviceModel = prefs.getString(getString(R.string.keyModel), "");
        if (connectThroughCloud(pos))
            return;
        // The connect thread is started once and reused for later panels.
        if (!AppState.connection.running)
            appState.startConnectThread();
        // Makes refreshScreen open this panel's home on its first connected state.
        homePending = true;
        appState.connectDevice(false);
    }

    @Override
    public void deleteAlarm(int pos) {
        // Deleting the connected panel closes its link; deleting any other needs nothing here.
        if (pos == AppState.idCurrDevice && appState.getConnectionStatus() == ConnectionState.isConnected)
            appState.disconnectDevice(pos);
    }

    @Override
    public void onNoDevicesAction() {
        Bundle args = new Bundle();
        // Position -1 tells the edit screen that this is a new device.
        args.putInt("position", -1);
        showScreen(Screen.NEW_EDIT_DEVICE, args);
    }

    @Override
    public ConnectionState getConnectionStatus() {
        return appState.getConnectionStatus();
    }

    /** Shows the connection state under the title and reloads the list. Any thread. */
    public void refreshFragments() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The subtitle shows only while connected and is cleared otherwise.
                if (getSupportActionBar() != null)
                    getSupportActionBar().setSubtitle(getConnectionStatus() == ConnectionState.isConnected ? getString(R.string.stateConnected) : null);
                refreshDevices();
            }
        });
    }

    public void refreshDevices() {
        // The list refreshes only once its view exists, so a call during recreation leaves it
        // alone.
        DeviceListFragment list = (DeviceListFragment) getSupportFragmentManager().findFragmentByTag(LIST_TAG);
        if (list != null && list.getView() != null)
            list.refreshList();
        refreshVideoScreens();
    }

    @Override
    public void refreshTask() {
        refreshFragments();
    }

    /** The video account changed: the list shows its devices and the installer's link. */
    public void refreshNavigationDrawer() {
        invalidateOptionsMenu();
        refreshDevices();
    }

    /** Asks the cloud to close the panel's tunnel, when it has one open. Any thread. */
    public void cloudCloseTunnel(int idDev) {
        // Only the slot whose tunnel is open is closed; tunnelSlot drops to -1 at once, so a
        // second call for it sends nothing.
        if (idDev != tunnelSlot)
            return;
        tunnelSlot = -1;
        // The status becomes isCloudTunnelClosing only from isNotConnected, so the close_tunnel
        // answer or a failure can bring it back; a link still up keeps its status.
        if (getConnectionStatus() == ConnectionState.isNotConnected)
            appState.setConnectionStatus(ConnectionState.isCloudTunnelClosing);
        sendToCloud(cloudRequest("close_tunnel", idDev));
    }

    /**
     * After the video account check: a Cloud panel whose link dropped for good while its tunnel
     * stayed open is connected again, through a new tunnel.
     */
    public void reconnectIfNeeded() {
        // All must hold: a tunnel is open, it belongs to the current panel, reconnectAttempt is 0,
        // and the link is down.
        if (tunnelSlot >= 0 && tunnelSlot == AppState.idCurrDevice && AppState.connection.reconnectAttempt == 0
                && getConnectionStatus() == ConnectionState.isNotConnected)
            connectToDevice(tunnelSlot);
    }

    /**
     * The list's OTP button: the cloud makes a new OTP with which that panel can be registered
     * (on another phone), and it is shown.
     */
    @Override
    public void requestOtp(int pos) {
        // Default wait text and a 20 s timeout, until the OTP answer closes the dialog.
        reloadList("", 0, false, 0, 0);
        sendToCloud(cloudRequest("otp", pos));
    }

    /** The edit screen's OTP dialog, for a new Cloud panel (slot AppState.registeringSlot). */
    @Override
    public void registerCloud(String otp, String user, String password) {
        // Slot -1 because the panel has no cloud id yet; the answer is matched through
        // AppState.registeringSlot instead.
        CommandRequest request = cloudRequest("register", -1);
        request.otp = otp;
        request.user_name = user;
        request.user_password = password;
        sendToCloud(request);
    }

    @Override
    public MainActivity getMainActivity() {
        return this;
    }

    @Override
    public InputStream openRawResource(int id) {
        return getResources().openRawResource(id);
    }

    @Override
    public void onConnectionFailed() {
        // Any cloud wait ends first, so the status does not stay connecting or closing.
        endCloudWait();
        showToast(getString(R.string.noAnswer), Toast.LENGTH_SHORT);
    }

    // ---- SMS panels ----

    /**
     * A panel driven by SMS (communication "SMS", or model "One") has no link: its screen opens
     * instead, and its commands go out as text messages from the messaging app.
     */
    private boolean openSmsPanel(int pos) {
        SharedPreferences prefs = getSharedPreferences("device_data_" + pos, MODE_PRIVATE);
        String model = prefs.getString(getString(R.string.keyModel), "");
        // Either condition is enough: communication "SMS", or model "One" whatever its
        // communication.
        if (!"SMS".equals(prefs.getString(getString(R.string.keyCommunication), "")) && !"One".equals(model))
            return false;
        AppState.idCurrDevice = pos;
        AppState.deviceModel = model;
        // Each panel has its own buttons: the screen loads them from the panel's file.
        AppState.settingsStore = new SmsSettingsHolder();
        showScreen(Screen.HOME_SMS, null);
        return true;
    }

    private static boolean isSmsEditor(Fragment shown) {
        return shown instanceof HomeSmsButtonFragment || shown instanceof AddOutSmsButtonFragment || shown instanceof AddPhoneButtonFragment;
    }

    /** An editor saves; the SMS screen adds a button to its page, the GSM page has none to add. */
    private void prepareSmsMenu(Menu menu) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (isSmsEditor(shown)) {
            menu.findItem(R.id.action_save).setVisible(true);
            menu.findItem(R.id.action_add).setVisible(false);
        } else if (shown instanceof HomeSmsFragment) {
            // On the SMS screen Add is renamed to add a button, and is hidden while the GSM page
            // is selected.
            menu.findItem(R.id.action_add).setTitle(R.string.menuAddButton)
                    .setVisible(!((HomeSmsFragment) shown).gsmPageSelected);
        }
    }

    private boolean onSmsMenuItem(int id) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        HomeSmsFragment sms = (HomeSmsFragment) getSupportFragmentManager().findFragmentByTag(SMS_TAG);
        if (id == R.id.action_add && shown instanceof HomeSmsFragment) {
            // The page's own way to a new button: the click of its empty-list text.
            View page = ((HomeSmsFragment.SmsPagerAdapter) sms.viewPager.getAdapter()).getCurrentView();
            View add = page.findViewById(android.R.id.empty);
            // A page without an empty view ignores Add, but the item still counts as handled.
            if (add != null)
                add.performClick();
            return true;
        }
        if (id != R.id.action_save || !isSmsEditor(shown))
            return false;
        // Each editor saves through the SMS screen behind it; only the photo editor validates, and
        // on invalid input it stays open, returning true without popping.
        if (shown instanceof HomeSmsButtonFragment)
            sms.saveHomeButton();
        else if (shown instanceof AddOutSmsButtonFragment)
            sms.saveOutButton();
        else if (((AddPhoneButtonFragment) shown).validateInput())
            sms.savePhotoButton();
        else
            return true;
        // The editor closes only after a save.
        getSupportFragmentManager().popBackStackImmediate();
        return true;
    }

    // ---- video account ----

    private final KeymasterClient keymaster = new KeymasterClient(this);

    /**
     * The video layer is ready (SetupFragment shows its rows); a saved account is verified, and
     * KeymasterClient's handling of the answer renews the token when needed and opens the session.
     */
    private void startVideo() {
        VideoDeviceManager.sInitialized = true;
        // With no saved account or no network, nothing is verified.
        if (!AppState.cloudStore.account.communication.isEmpty() && CommonUtils.isNetworkAvailable(this))
            keymaster.verify(AppState.cloudStore.account.communication);
    }

    @Override
    public void onResponse(String json, String operation, String error) {
        KeymasterClient.handleKeymasterResponse(keymaster, json, operation, this, "", error);
    }

    /** The installation list's page (installer link) and the video screens beside it. */
    private void refreshVideoScreens() {
        DeviceListFragment list = (DeviceListFragment) getSupportFragmentManager().findFragmentByTag(LIST_TAG);
        if (list != null && list.getView() != null)
            list.updatePage();
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The container may hold a second DeviceListFragment (VIDEO_LIST_INST) or the
        // installations list; whichever is shown with a view is reloaded.
        if (shown instanceof DeviceListFragment && shown.getView() != null)
            ((DeviceListFragment) shown).refreshList();
        else if (shown instanceof InstallationsListFragment && shown.getView() != null)
            ((InstallationsListFragment) shown).refreshList();
    }

    // ---- commands, users, utility ----

    /** After a state: the command list, user detail or utility page shown follows it. */
    private void refreshCommandScreens(Fragment shown) {
        if (shown instanceof OutputListFragment) {
            // Every non-section output's lamp is redrawn, not only the one that changed.
            for (DeviceStore.DeviceEntry output : AppState.getEntriesOfType(DeviceStore.DeviceKind.OUT))
                if (!output.isSection)
                    ((OutputListFragment) shown).refreshLampIcon(output.index);
        } else if (shown instanceof ScenariosFragment) {
            for (DeviceStore.ScenarioItem scenario : AppState.deviceStore.scenarios) {
                ((ScenariosFragment) shown).updateScenarioState(scenario.id);
                // Only running scenarios (SCENARIO_ESECUZIONE) get refreshCountdown; every
                // scenario gets its state updated.
                if (scenario.state == DeviceStore.ScenarioState.SCENARIO_ESECUZIONE)
                    ((ScenariosFragment) shown).refreshCountdown(scenario.id);
            }
        } else if (shown instanceof UserDetailFragment) {
            ((UserDetailFragment) shown).refreshViews(null);
        } else if (shown instanceof UtilityFragment) {
            ((UtilityFragment) shown).setupViews(null);
        }
    }

    /** Manage's link to a page of the home screen it was opened from (5: the security company). */
    @Override
    public void openSection(int section) {
        // Manage is popped first, so the fragment found next is the screen under it; the page
        // changes only when that is the home screen.
        getSupportFragmentManager().popBackStackImmediate();
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (shown instanceof HomeFragment)
            ((HomeFragment) shown).getViewPager().setCurrentItem(section);
    }

    /** The home screen's security-company page offers to edit the company's name and phone. */
    private void prepareVigilMenu(Menu menu) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Shown only on the home screen while the store says the security-company page is
        // selected.
        menu.findItem(R.id.action_edit_vigil).setVisible(shown instanceof HomeFragment && AppState.deviceStore.vigilPageSelected);
    }

    // ---- home ----

    @Override
    public ConnectionState getConnectionState() {
        return getConnectionStatus();
    }

    @Override
    public void showWaitMessage(String message, int period, boolean canCancel, int nBackScreen, int command) {
        // Always a generic wait (what 0), so its timeout never disconnects.
        reloadList(message, period, canCancel, 0, 0);
    }

    @Override
    public void onHomeSaveState() {
        saveState();
    }

    /** The panel's zones with a camera that the user may see. */
    @Override
    public int getManageableCount() {
        int count = 0;
        // All SLOTS zones are scanned; slots never filled have null camera and access, so they
        // never count.
        for (DeviceStore.Zone zone : AppState.deviceStore.zones)
            if (zone.camera == DeviceStore.CameraFlag.CAMERA_YES && zone.access == DeviceStore.ZoneAccess.ZONE_ACCESS_SI)
                count++;
        return count;
    }

    private Fragment shownScreen() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A screen that is not resumed counts as absent, so updates from the connection skip it.
        return shown != null && shown.isResumed() ? shown : null;
    }

    /**
     * Connect, on the UI thread, after a state: the panel chosen in the list opens its home (a Web
     * or Cloud panel), the screen shown follows the state (zone: the slot of a zone the state answers a
     * change of, or -1), and a forced arming that the panel accepted closes FORCE_INS.
     */
    void refreshScreen(int zone) {
        // Any state ends the current wait.
        hideProgress();
        // The first connected state after connectToDevice or a tunnel only opens home, and only
        // for Web or Cloud panels; later states update the shown screen.
        if (homePending && getConnectionStatus() == ConnectionState.isConnected) {
            homePending = false;
            SharedPreferences prefs = getSharedPreferences("device_data_" + AppState.idCurrDevice, MODE_PRIVATE);
            String communication = prefs.getString(getString(R.string.keyCommunication), "");
            if (communication.equals("Web") || communication.equals("Cloud"))
                showScreen(Screen.HOME, null);
            // For any other communication value homePending is still cleared and no screen opens.
            return;
        }
        Fragment shown = shownScreen();
        // Command screens follow every state; the chain below handles the other screens.
        refreshCommandScreens(shown);
        if (shown instanceof HomeFragment) {
            HomeFragment home = (HomeFragment) shown;
            home.updateBatteryIcon(null);
            home.updatePowerIcon(null);
            home.updateGsmIcon(null);
            home.updateConnectionIcon(null);
            home.updateMaintenanceIcon(null);
            home.updateMemAlIcon(null);
            home.updateAssistanceIcon(null);
            home.updateDisabledZonesIcon(null);
            home.updateExcludedZonesIcon(null);
            home.updateMessageIcon(null);
            // Every home icon is redrawn from the store, then the controls of AppState.activeArea.
            home.updateAreaControls(null, AppState.activeArea);
        } else if (shown instanceof AlarmedZonesFragment && zone >= 0) {
            ((AlarmedZonesFragment) shown).refreshZone(zone);
        } else if (shown instanceof AlarmedZonesFragment) {
            ((AlarmedZonesFragment) shown).refresh();
        } else if (shown instanceof AnomaliesFragment || shown instanceof InfoAlarmedZonesFragment) {
            // their lists are the store's, refilled in place
            ((ArrayAdapter<?>) ((ListFragment) shown).getListAdapter()).notifyDataSetChanged();
        } else if (shown instanceof MemAlarmAreaFragment) {
            ((MemAlarmAreaFragment) shown).setArea(shown.getArguments().getInt("currarea"));
        } else if (shown instanceof ForceInsFragment) {
            // popBackStack is asynchronous, so FORCE_INS closes after this method returns.
            getSupportFragmentManager().popBackStack();
        }
    }

    /** Connect, before a new history is put in the store: the one shown is emptied. */
    void clearHistory() {
        Fragment shown = shownScreen();
        if (shown instanceof HisEventFragment)
            ((HisEventFragment) shown).clearAndReload();
    }

    /** Connect, after a page of the history: its first page opens HIS_EVENT, the next ones join it. */
    void showHistory(boolean first) {
        hideProgress();
        Fragment shown = shownScreen();
        // A history already shown takes each page; otherwise only the first page opens HIS_EVENT,
        // so later pages of a history the user has left do not reopen it.
        if (shown instanceof HisEventFragment)
            ((HisEventFragment) shown).refreshList();
        else if (first)
            showScreen(Screen.HIS_EVENT, null);
    }

    /** Connect, when the panel refuses to arm an area: its anomalies and the forced arming. */
    void showForceIns(int area) {
        hideProgress();
        Bundle args = new Bundle();
        // The area goes under the key "area" for the forced-arming screen.
        args.putInt("area", area);
        showScreen(Screen.FORCE_INS, args);
    }

    // ---- cloud panels ----

    // the slot of the Cloud panel whose tunnel is open, -1 when none is
    private volatile int tunnelSlot = -1;

    /** The cloud client (broker: the mqtt.url setting), kept across a new language; each answer comes to onCloudAnswer. */
    private void startCloud() {
        // Created once and kept in the retained AppState; after recreation only its context,
        // listener and callback are bound again.
        if (appState.mqttConnection == null)
            appState.mqttConnection = new MqttConnection(this, "");
        appState.mqttConnection.context = this;
        appState.mqttConnection.listener = this;
        appState.mqttConnection.setCallback(new MqttCallbackExtended() {
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // The payload is decoded as UTF-8 and handed to the UI thread, since the MQTT
                // client calls back on its own thread.
                final String json = new String(message.getPayload(), StandardCharsets.UTF_8);
                runOnUiThread(() -> onCloudAnswer(json));
            }

            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
            }
        });
    }

    // a tunnel that the cloud will not open or close is given up
    private void endCloudWait() {
        if (getConnectionStatus() == ConnectionState.isCloudConnecting || getConnectionStatus() == ConnectionState.isCloudTunnelClosing)
            appState.setConnectionStatus(ConnectionState.isNotConnected);
    }

    /** A request about the panel in slot (none when slot is -1). */
    private CommandRequest cloudRequest(String command, int slot) {
        CommandRequest request = new CommandRequest();
        request.command = command;
        // A slot of -1 leaves device unset, as register needs.
        if (slot >= 0)
            request.device = cloudId(slot);
        return request;
    }

    // This app's topic is its device id: it sends to cloud/<id>, the answers come on dev/<id>/...
    private void sendToCloud(final CommandRequest request) {
        // Sent from the UI thread whatever thread asks; the topic is this phone's device id.
        runOnUiThread(() -> appState.mqttConnection.sendMessage(request.toJson(), CommonUtils.getDeviceId(this)));
    }

    private String cloudId(int slot) {
        return getSharedPreferences("device_data_" + slot, MODE_PRIVATE).getString(getString(R.string.keyCloudIdDevice), "");
    }

    /** A Cloud panel is reached through a tunnel that the cloud opens; Connect logs in there. */
    private boolean connectThroughCloud(int pos) {
        SharedPreferences prefs = getSharedPreferences("device_data_" + pos, MODE_PRIVATE);
        if (!"Cloud".equals(prefs.getString(getString(R.string.keyCommunication), "")))
            return false;
        // Status and homePending are set before the request, so the open_tunnel answer passes its
        // isCloudConnecting check and the first state then opens home.
        appState.setConnectionStatus(ConnectionState.isCloudConnecting);
        homePending = true;
        // What 3: if no tunnel comes, progressTimeout disconnects and resets the status.
        reloadList(getString(R.string.waitingConnection), 0, false, 3, 0);
        sendToCloud(cloudRequest("open_tunnel", pos));
        return true;
    }

    /** The home screen, after the camera links were reset: the panel's links go to the cloud. */
    @Override
    public void reloadDevice(int deviceId) {
        switchDeviceData(deviceId);
    }

    /**
     * The video list changed the camera links (AppState.videoMappingConfig) of the panel in the
     * slot: they go to the cloud, and its answer becomes the panel's remote_config_cache.
     */
    @Override
    public void switchDeviceData(int slot) {
        CommandRequest request = cloudRequest("set_config", slot);
        request.cfg_file = AppState.videoMappingConfig;
        // The dialog waits for the set_config answer, which closes it in the default branch.
        reloadList("", 0, false, 0, 0);
        sendToCloud(request);
    }

    /**
     * An answer of the cloud (UI thread). One that carries the camera links is kept as the panel's
     * remote_config_cache, and they become the links of the current panel.
     */
    private void onCloudAnswer(String json) {
        ApiResponse answer = ApiResponse.fromJson(json);
        // An error ends any tunnel wait; the toast uses the string errorMessages maps the code to
        // when that is non-zero, otherwise the cloud's own message.
        if (answer.error_code != null) {
            endCloudWait();
            int text = AppState.errorMessages.get(Integer.parseInt(answer.error_code));
            showToast(text != 0 ? getString(text) : answer.error_message, Toast.LENGTH_LONG);
            return;
        }
        // A register answer goes to the slot being registered; any other is matched by comparing
        // its device with each slot's stored cloud id, and the first match wins.
        int slot = "register".equals(answer.command) ? AppState.registeringSlot : -1;
        for (int i = 0; slot < 0 && i < AppState.deviceUsers.size(); i++)
            if (cloudId(i).equals(answer.device))
                slot = i;
        // An answer that matches no slot is ignored.
        if (slot < 0)
            return;
        SharedPreferences prefs = getSharedPreferences("device_data_" + slot, MODE_PRIVATE);
        if (answer.cfg_file != null) {
            // The whole answer JSON is cached, not only cfg_file, and committed before the command
            // is handled.
            prefs.edit().putString("remote_config_cache", json).commit();
            // Only the current panel's links are replaced in memory; other slots keep just the
            // cache.
            if (slot == AppState.idCurrDevice)
                AppState.videoMappingConfig = answer.cfg_file;
        }
        switch (answer.command) {
            case "register":
                // The cloud id is stored before keepDevice, so later answers can match this slot.
                prefs.edit().putString(getString(R.string.keyCloudIdDevice), answer.device).commit();
                hideProgress();
                keepDevice(slot);
                break;
            case "otp":
                hideProgress();
                new AlertDialog.Builder(this).setTitle(R.string.otp).setMessage(answer.otp)
                        .setPositiveButton(R.string.new_config_ok_ok, null).show();
                break;
            case "open_tunnel":
                // An answer that comes after the wait ended (by timeout or error) is ignored, so
                // no late connection starts.
                if (getConnectionStatus() != ConnectionState.isCloudConnecting)
                    break;
                tunnelSlot = slot;
                // The tunnel's end becomes the address, ip_address and port joined as host:port.
                AppState.connection.Ip = answer.ip_address + ":" + answer.port;
                if (!AppState.connection.running)
                    appState.startConnectThread();
                appState.connectDevice(false);
                break;
            case "close_tunnel":
                if (getConnectionStatus() == ConnectionState.isCloudTunnelClosing)
                    appState.setConnectionStatus(ConnectionState.isNotConnected);
                break;
            default:  // set_config: the list places the linked cameras under the panel
                hideProgress();
                refreshDevices();
        }
    }

    // ---- photos ----

    private PhotoFragment shownPhoto() {
        Fragment shown = shownScreen();
        return shown instanceof PhotoFragment ? (PhotoFragment) shown : null;
    }

    /** Connect, as an image starts coming: total is the length of its text, 0 when there is none. */
    void startDownload(int total) {
        PhotoFragment photo = shownPhoto();
        // the page of the photo asked for shows the progress; before it is laid out, none shows
        if (photo != null && photo.getViewPager().findViewWithTag(AppState.selectedIndex) != null)
            photo.startDownload(total);
        else
            AppState.downloadTotal = 0;
    }

    /** Connect, after each chunk of the image. */
    void updateDownloadProgress(int chunk) {
        PhotoFragment photo = shownPhoto();
        if (photo != null)
            photo.updateDownloadProgress(chunk);
    }

    /** Connect, once the image is in its file: the page shows it (or its decode error). */
    void refreshPhoto() {
        PhotoFragment photo = shownPhoto();
        if (photo != null)
            photo.refreshCurrentPage();
    }

    /** Connect, when the image could not be written. */
    void showDecodeError() {
        PhotoFragment photo = shownPhoto();
        if (photo != null)
            photo.showDecodeError(null);
    }

    /** Connect, when the link ends: an image still coming will not come. */
    void photoLinkLost() {
        PhotoFragment photo = shownPhoto();
        // With the photo screen shown and an image requested, that screen clears its image; in
        // every other case the wait is dropped through resetPhotoView.
        if (photo != null && AppState.connection.requestedPhoto != 0)
            photo.clearImage();
        else
            resetPhotoView();
    }

    /** The photo screen gives up the image it waits for. */
    @Override
    public void resetPhotoView() {
        AppState.connection.dropImage();
    }

    // ---- video devices ----

    private static final String TIME_SETTINGS_TAG = "timeSettings";

    /** The empty video list leads back. */
    @Override
    public void onEmptyClick() {
        // Goes through onBackPressed, so the video list's master account is reselected on the way
        // out.
        onBackPressed();
    }

    /** The zone picked in the list goes to the time settings, which show again. */
    @Override
    public void onTimezoneSelected(String areaIndex) {
        ((TimeSettingsFragment) getSupportFragmentManager().findFragmentByTag(TIME_SETTINGS_TAG)).setAreaIndex(areaIndex);
        onBackPressed();
    }

    // ---- live video ----

    /** Recordings: on the live view, the selected channel's. */
    private void prepareLiveMenu(Menu menu) {
        // Playback shows only while the live view is in front, which the cast in onLiveMenuItem
        // depends on.
        menu.findItem(R.id.action_playback).setVisible(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LiveFragment);
    }

    private boolean onLiveMenuItem(int id) {
        if (id != R.id.action_playback)
            return false;
        LiveFragment live = (LiveFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean channel = live.getSelectedChannel();
        Bundle args = new Bundle();
        args.putString("video_device_sn", channel.deviceId);
        // channelId arrives as text and is parsed to an int for the channell_id argument.
        args.putInt("channell_id", Integer.parseInt(channel.channelId));
        args.putString("coming_from", LiveFragment.COMING_FROM_DEVICE);
        showScreen(Screen.VIDEO_PLAYBACK, args);
        return true;
    }
}
