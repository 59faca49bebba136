/*
 * Holds the app's shared connection and device state in a retained fragment, and exposes most of
 * it as static fields that other screens read and write. onCreate normalises stored device models,
 * creates the files directory, the stores, the Connect object and the cloud error map, and copies
 * cloud credentials from the arguments into that connection. startConnectThread runs the
 * connection loop on a background thread. connectDevice and disconnectDevice send requests on the
 * same Connect object and wait on connectionStatus, which other code updates through
 * setConnectionStatus. The hosting activity must implement TaskCallbacks, which supplies the files
 * directory, the main activity and list reloads.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.device.api.CommandRequest;

import com.syvoria.common.CommonUtils;
import com.syvoria.mymes.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppState extends Fragment {
    private TaskCallbacks callbacks;
    public MqttConnection mqttConnection;
    static Connect connection;
    static int photoZone;
    static int selectedEntryIndex;
    public static int idCurrDevice;
    public static int registeringSlot;
    private Thread connectThread;
    /**
     * Both flags are volatile because the start and stop loops poll them while other threads set
     * them through setConnected and setThreadReady.
     */
    private volatile boolean connected;  // attualmente connesso a device
    private volatile boolean threadReady;
    /**
     * For pendingArea and activeArea, -1 means no area; onCreate and connectDevice reset both to
     * -1.
     */
    static int photoCount, pendingArea, activeArea;  // photoCount: photos of the selected event
    static ThreeStringHolder photoButton;
    static StringHolder outSmsButton;
    static DeviceDraft deviceDraft;
    /**
     * The hosting activity must implement this, or onAttach throws ClassCastException; the
     * reference is cleared again in onDetach.
     */
    public interface TaskCallbacks {  // callback interface
        void reloadList(String msg, int timeout, boolean catchResponse, int what, int index);
        MainActivity getMainActivity();
        File getFilesDir();
    }
    private ConnectionState connectionStatus;
    static DeviceStore deviceStore;
    static SmsSettingsHolder settingsStore;
    public static String deviceModel;
    static boolean loggingEnabled;
    static int downloadTotal, selectedIndex, photoEventId;

    static HomeSmsButton homeSmsSettings;
    static String timeoutText;
    static String selectedName, currentName;
    static ArrayList<String> deviceUsers;
    static ArrayList<String> devicePasswords;
    static int downloadReceived;
    static long forceTimeout;
    static String filesPath, dataFolder;  // path to any files
    static boolean isBusy;
    public static Screen currentScreen;
    public static VideoDeviceManager cloudStore;
    public static CommandRequest.VideoConfig videoMappingConfig;
    /**
     * Replaces the shared video config with one that has an empty zone mapping list and an empty
     * master account, so callers can add mappings straight away.
     */
    public static void initVideoMapping() {
        videoMappingConfig = new CommandRequest.VideoConfig();
        videoMappingConfig.zone_video_mapping_array = new ArrayList<>();
        videoMappingConfig.master_video_account = "";
    }
    static SparseIntArray errorMessages; // cloud error code to message string resource



    /**
     * photoCount falls back to 1 when eventId is negative or no history event has the id. Until a match is
     * found, the scan reads events 0..199, so events must hold at least 200 items.
     */
    static void selectPhoto(int eventId, int zone, int photoIndex, String name) {
        photoCount = 1;
        photoZone = zone;
        selectedIndex = photoIndex;
        photoEventId = eventId;
        selectedName = name;
        // A negative id keeps photoCount at 1 and skips the scan, but the zone, index, id and name
        // are still recorded.
        if (eventId < 0) return;

        // The first event whose eventId matches wins; for example, id 7 found in slot 3 with
        // photoCount 4 sets photoCount to 4.
        for (int i = 0; i < DeviceStore.SLOTS; ++i)
            if (photoEventId == deviceStore.events.get(i).eventId) {
                photoCount = deviceStore.events.get(i).photoCount;
                break;
            }
    }

    // all devices of given device kind
    public static ArrayList<DeviceStore.DeviceEntry> getEntriesOfType(DeviceStore.DeviceKind kind) {
        // Returns a new list in store order, empty when no entry matches; the store list itself is
        // not changed.
        ArrayList<DeviceStore.DeviceEntry> out = new ArrayList<>();
        for (int i = 0; i < deviceStore.entries.size(); i++)
            if (deviceStore.entries.get(i).kind == kind)
                out.add(deviceStore.entries.get(i));
        return out;
    }
    /**
     * Rebuilds deviceStore.entries in place: enabled OUT entries first, then EVPROG, MOTOR and
     * SMOKEGEN, each group in ascending sortOrder. OUT entries whose enableState is not
     * OUT_ENABLE_YES, and entries of any other kind, are dropped from the store. Collections.sort
     * is stable, so equal sortOrder values keep their relative order. Example: OUT(2), MOTOR(1),
     * OUT(1) becomes OUT(1), OUT(2), MOTOR(1).
     */
    public void sortDeviceEntries() {
        final ArrayList<DeviceStore.DeviceEntry> outputs = new ArrayList<>();
        final ArrayList<DeviceStore.DeviceEntry> evprog = new ArrayList<>();
        final ArrayList<DeviceStore.DeviceEntry> motor = new ArrayList<>();
        final ArrayList<DeviceStore.DeviceEntry> smoke = new ArrayList<>();

        for (int i = 0; i < deviceStore.entries.size(); i++)
            switch (deviceStore.entries.get(i).kind) {

                case OUT:
                    if (deviceStore.entries.get(i).enableState == DeviceStore.EnableState.OUT_ENABLE_YES)
                        outputs.add(deviceStore.entries.get(i));
                    break;
                case EVPROG:
                    evprog.add(deviceStore.entries.get(i));
                    break;
                case MOTOR:
                    motor.add(deviceStore.entries.get(i));
                    break;
                case SMOKEGEN:
                    smoke.add(deviceStore.entries.get(i));
                    break;
            }
              // Clearing has to come after the grouping pass, which reads the entries; the group
              // lists still hold the same entry objects.
              deviceStore.entries.clear();
        Collections.sort(outputs, new Comparator<DeviceStore.DeviceEntry>() {
            @Override
            public int compare(DeviceStore.DeviceEntry entry1, DeviceStore.DeviceEntry entry2) {
                return entry1.sortOrder - entry2.sortOrder;
            }
        });

        Collections.sort(evprog, new Comparator<DeviceStore.DeviceEntry>() {
                    @Override
                    public int compare(DeviceStore.DeviceEntry entry1, DeviceStore.DeviceEntry entry2) {
                        return entry1.sortOrder - entry2.sortOrder;
                    }
                });

        Collections.sort(smoke,new Comparator<DeviceStore.DeviceEntry>() {
            @Override
            public int compare(DeviceStore.DeviceEntry entry1, DeviceStore.DeviceEntry entry2) {
                return entry1.sortOrder - entry2.sortOrder;
            }
        });

        Collections.sort(motor, new Comparator<DeviceStore.DeviceEntry>() {
            @Override
            public int compare(DeviceStore.DeviceEntry entry1, DeviceStore.DeviceEntry entry2) {
                return entry1.sortOrder - entry2.sortOrder;
            }
        });

        deviceStore.entries.addAll(outputs);
        deviceStore.entries.addAll(evprog);
        deviceStore.entries.addAll(motor);
        deviceStore.entries.addAll(smoke);
    }

    public void setConnectionStatus(ConnectionState connStatus) {
        connectionStatus = connStatus;
    }
    public void setThreadReady(boolean val) { threadReady = val; }
    public void setConnected(boolean val) { connected = val; }
    public void startConnectThread() {
        try { // Create the connect thread
            // threadReady is cleared first, so the wait below ends only when setThreadReady(true)
            // is called after this start.
            threadReady = false;
            Runnable runConnect = new Runnable() {
                @Override
                public void run() {
                    connection.intMain();
                }
            };
            connectThread = new Thread(runConnect);
            connectThread.start();
            //Wait for connect thread creation
            int count = 0;
            // Polls every 50 ms and checks count after each sleep, throwing once it reaches 20, so
            // about 21 sleeps (roughly 1.05 s) pass before giving up.
            while (!threadReady) {  //max 1 second --> 20*50 ms
                Thread.sleep(50);
                if (count++ >= 20)
                    throw new Exception("Thread creation timeout");
            }
            connected = true;
        } catch (Exception e) {
            // Any failure, including the timeout, shows the generic error toast with the suffix "
            // 1" and finishes the activity.
            Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.sms_generic_fail) + " 1", Toast.LENGTH_SHORT).show();
            threadReady = false;
            getActivity().finish();
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity leaves callbacks unchanged.
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                callbacks = (TaskCallbacks) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement TaskCallbacks");
            }
        }
    }
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String MODEL_UNICA = "Unica", MODEL_ONE = "One";


        // Scans the preference files device_data_0 to device_data_49, and rewrites to "Unica" any
        // non-empty one whose stored model is not one of the listed names. commit writes
        // synchronously before the loop moves on.
        for (int i = 0; i < 50; i++) {
            SharedPreferences preferences = getActivity().getSharedPreferences("device_data_" + i, Context.MODE_PRIVATE);
                    if (!preferences.getAll().isEmpty()) {
                        String model = preferences.getString(getString(R.string.keyModel), "");
                        if (!CommonUtils.isEqual(model, MODEL_UNICA) &&
                                !CommonUtils.isEqual(model, MODEL_ONE) &&
                                !CommonUtils.isEqual(model, "SELENE") &&
                                !CommonUtils.isEqual(model, "VEGA/HUB") &&
                                !CommonUtils.isEqual(model, "Dogma") &&
                                !CommonUtils.isEqual(model, "Icon") &&
                                !CommonUtils.isEqual(model, "Unknown")) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(getString(R.string.keyModel), MODEL_UNICA);
                            editor.commit();
                        }
                    }
        }
                // Keeps this fragment instance, with its thread and connection fields, across
                // activity recreation, so onCreate does not run again then.
                setRetainInstance(true);
        pendingArea = -1;
        activeArea = -1;
        timeoutText = Integer.toString(10);
        isBusy = false;


        // filesPath ends with a separator, so callers can append file names to it directly.
        filesPath = callbacks.getFilesDir().getAbsolutePath() + File.separator;
        File path = new File(filesPath);
        // If the directory is missing and cannot be created, the activity finishes, and onCreate
        // returns before the stores, connection and error map are created.
        if (!path.exists())
            if (!path.mkdir()) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.noDir, Toast.LENGTH_LONG).show();
                getActivity().finish();
                return;
            }
        connected = false;
        connectionStatus = ConnectionState.isNotConnected;
        deviceStore = new DeviceStore();
        settingsStore = new SmsSettingsHolder();
        deviceDraft = new DeviceDraft();
        photoButton = new ThreeStringHolder();
        connection = new Connect(getActivity().getApplicationContext(), callbacks.getMainActivity());
        cloudStore = new VideoDeviceManager(callbacks.getMainActivity());
        initVideoMapping();
        deviceUsers = new ArrayList<>();
        devicePasswords = new ArrayList<>();

        // When arguments exist, they override the connection's code (0 if absent), address, user
        // and password; getString gives null for missing keys.
        Bundle cloudArgs = getArguments();
        if (cloudArgs != null) {
            connection.Code = cloudArgs.getInt("code", 0);
            connection.Ip = cloudArgs.getString("ip");
            connection.User = cloudArgs.getString("user");
            connection.Passwd = cloudArgs.getString("password");
        }

        // A lookup with get on a code not listed here, for example 404, returns 0 rather than a
        // string resource.
        errorMessages = new SparseIntArray();
        errorMessages.put(400, R.string.err_cloud_json);
        errorMessages.put(401, R.string.err_cloud_missing_field);
        errorMessages.put(402, R.string.err_cloud_not_valid_value);
        errorMessages.put(403, R.string.err_cloud_null_field);
        errorMessages.put(420, R.string.err_cloud_unknown_panel);
        errorMessages.put(421, R.string.err_cloud_unknown_app);
        errorMessages.put(422, R.string.err_cloud_unknown_object);
        errorMessages.put(423, R.string.err_cloud_not_found_item);
        errorMessages.put(430, R.string.err_cloud_unknown_user);
        errorMessages.put(431, R.string.err_cloud_wrong_password);
        errorMessages.put(432, R.string.err_cloud_unauthorized_user);
        errorMessages.put(433, R.string.err_cloud_expired_otp);
        errorMessages.put(434, R.string.err_cloud_invalid_otp);
        errorMessages.put(435, R.string.err_cloud_unauthorized_device);
        errorMessages.put(440, R.string.err_cloud_incorrect_sequence);
        errorMessages.put(441, R.string.err_cloud_allocated_resource);
        errorMessages.put(452, R.string.err_cloud_fcc_area_query);
        errorMessages.put(500, R.string.err_cloud_internal_server_error);
        errorMessages.put(501, R.string.err_cloud_not_enough_resource);
        errorMessages.put(502, R.string.err_cloud_unavailable_service);
    }
    @Override public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * Does nothing unless connected. After asking the connection to stop, it polls every 500 ms
     * for connected to turn false through setConnected. After 21 sleeps without that (about 10.5
     * s), it interrupts the connect thread and clears connected itself.
     */
    public void stopConnectThread() {
        if (connected) {
            connection.stopThread();
            int count = 0;
            while (connected)
                try {
                    Thread.sleep(500);
                    if (count++ < 20) continue;
                    connectThread.interrupt();
                    connected = false;
                } catch (InterruptedException ignored) {
                }
        }
    }
    // connect request
    public void connectDevice(boolean isSilent) {
        // A user name or password longer than 31 characters is refused with a toast before any
        // state changes.
        if (connection.User.length() > 31) {
            Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.errDisconnFailed), Toast.LENGTH_SHORT).show();
            return;
        }
        if (connection.Passwd.length() > 31) {
            Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.errDisconnFailed), Toast.LENGTH_SHORT).show();
            return;
        }

        // Reset the areas and show the waiting message
        String waitingMsg = connection.reconnectAttempt > 0 ? getString(R.string.waitingReConnection) + " " + connection.reconnectAttempt + "/5" : getString(R.string.waitingConnection);

        // The areas are reset before the request, so no earlier area stays selected while connecting.
        activeArea = -1;
        pendingArea = -1;
        connectionStatus = ConnectionState.isConnecting;
        // Silent connects skip the list reload. Otherwise the waiting message is shown; with
        // reconnectAttempt at 2 it is the reconnection text followed by " 2/5".
        if (!isSilent)
            callbacks.reloadList(waitingMsg, 0, false, 3, 0);
        // The byte forms are rebuilt from the current User and Passwd on every request, so
        // credential changes since the last connect take effect.
        connection.UserBB = connection.jstrToC(connection.User);
        connection.PasswdBB = connection.jstrToC(connection.Passwd);

        // reqConn only sends the request; connectionStatus stays isConnecting until other code
        // calls setConnectionStatus.
        connection.reqConn();
    }
    public void disconnectDevice(final int idDev) {
        // Any pending reconnect is cancelled and the attempt counter reset first, so no reconnect
        // starts during or after this disconnect.
        connection.handler.removeCallbacks(connection.reconnectRunnable);
        connection.reconnectAttempt = 0;

        // When the device is neither connected nor connecting, only the cloud tunnel for idDev is
        // closed.
        if (connectionStatus != ConnectionState.isConnected
                && connectionStatus != ConnectionState.isConnecting) {
            if (callbacks != null)
                callbacks.getMainActivity().cloudCloseTunnel(idDev);
        } else {
            connectionStatus = ConnectionState.isDisconnecting;
            connection.reqDisconn();
            int countWait = 0;
            // Waits in 100 ms steps for setConnectionStatus to change the status. After 21 sleeps
            // (about 2.1 s) it forces jDisconnect, marks the state not connected, closes the
            // tunnel and returns, which skips the handler cleanup below.
            while (connectionStatus == ConnectionState.isDisconnecting) {
                try {
                    Thread.sleep(100);
                    if (countWait < 20) {
                        countWait++;
                        continue;
                    }
                    connection.jDisconnect();
                    connectionStatus =  ConnectionState.isNotConnected;
                    if (callbacks != null)
                        callbacks.getMainActivity().cloudCloseTunnel(idDev);
                    return;
                } catch (InterruptedException ignored) {
                }
            }
        }
        // Removes every pending callback and message on the connection's handler; this runs after
        // a normal disconnect or when there was nothing to disconnect.
        connection.handler.removeCallbacksAndMessages(null);
    }

    public ConnectionState getConnectionStatus() {
        return connectionStatus;
    }
}
