/*
 * Sends account requests as JSON to a keymaster HTTP service and applies the replies to
 * AppState.cloudStore and the screen. Each request method fills an AccountInfo, serializes it and
 * starts a NetTask, which POSTs it on a background thread and hands the reply body, or the
 * IOException message, to the ResponseListener given to the constructor. handleKeymasterResponse
 * takes those same json, endpoint and error values and branches on the operation. Some branches
 * start the next request: "otpsent" opens showOtpDialog, which calls checkOtp; a checkotp "OK"
 * calls verify; and a verify with no token, or one about to expire, calls requestToken.
 * account.code is shared between sendRegisterEmail and the checkotp branch to allow one retry of a
 * wrong OTP.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import app.device.api.AccountInfo;
import app.device.api.SyncResponse;
import com.syvoria.common.CommonUtils;
import com.syvoria.mymes.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class KeymasterClient {
    /**
     * Passed to the NetTask of each request method, so replies reach the app only through it; when
     * it is null, NetTask skips the callback.
     */
    private ResponseListener listener;

    public KeymasterClient(ResponseListener listener){
        this.listener = listener;
    }

    /**
     * Applies one keymaster result to AppState.cloudStore and the UI. It does nothing
     * when activity is null and runs its work on the UI thread, because NetTask reports from a
     * background thread. error must be non-null, and an empty error means the request got a
     * response. A non-empty error wins over json. With an empty error, json is ignored when null
     * or unparsable, and when response.result is null.
     */
    public static void handleKeymasterResponse(
            final KeymasterClient client,
            final String json,
            final String operation,
            final MainActivity activity,
            final String url,
            final String error) {

        if(activity!=null) {
            activity.runOnUiThread(new Runnable() {
                 public void run() {
                     // A transport failure for any operation resets the account's access fields to
                     // their unverified values (-1, 0, 0, "?") and persists them through
                     // saveState. The session is reopened only when an accid is stored in
                     // communication.
                     if (error.length() > 0) {
                         AppState.cloudStore.listeners.clear();
                         AppState.cloudStore.selectedDevice = null;
                         AppState.cloudStore.account.password = -1;
                         AppState.cloudStore.account.locIp = 0;
                         AppState.cloudStore.account.phoneNumber = 0;
                         AppState.cloudStore.account.user = "?";
                         activity.saveState();
                         if( AppState.cloudStore.account.communication != null && AppState.cloudStore.account.communication.isEmpty() == false) {
                             AppState.cloudStore.closeSession();
                             AppState.cloudStore.openSession();
                         }
                         return;
                     }
                     // Looked up by tag and null when that fragment is not added, which is why
                     // each refresh below checks it first.
                     final SetupFragment setupFragment = (SetupFragment) activity.getSupportFragmentManager().findFragmentByTag("setupFrag");
                     if (json != null) {
                         SyncResponse response = SyncResponse.fromJson(json);
                         if (response != null) {
                             if (response.result != null) {
                                 // The operation blocks below are separate ifs rather than an
                                 // else-if chain, and a given operation string matches at most one
                                 // of them.
                                 if (operation == "register") {
                                     if (response.result.equals("otpsent")) {
                                         // The email saved in deviceName by sendRegisterEmail is
                                         // passed here with a null accid, so the later checkOtp
                                         // request identifies the account by email.
                                         showOtpDialog(client, activity, AppState.cloudStore.account.deviceName,null);
                                     }
                                     else if (response.result.equals("pending")) {
                                         // The accid arrives even while verification is pending
                                         // and is stored in communication, so a later verify can
                                         // use it. The dialog's OK handler is empty and only
                                         // dismisses it.
                                         AppState.cloudStore.account.user = "pending";
                                         AppState.cloudStore.account.communication = response.accid;
                                         AppState.cloudStore.account.phoneNumber = 0;
                                         AppState.cloudStore.account.locIp = 0;
                                         AppState.cloudStore.saveAccountToPrefs();
                                         if (setupFragment != null && setupFragment.isVisible()) {
                                             setupFragment.refreshVideoAccountPrefs();
                                         }
                                         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                         builder.setTitle(R.string.sn_verification_pending1);
                                         builder.setMessage(R.string.sn_verification_pending2);
                                         builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int id) {
                                              }
                                         });
                                         AlertDialog alert = builder.create();
                                         alert.show();
                                     }
                                     else if (response.result.equals("email_not_found")) {
                                         AppState.cloudStore.clearSession();
                                         activity.showToast(activity.getString(R.string.titMailNotFound), Toast.LENGTH_SHORT);
                                     } else {
                                         // Any result without its own branch is shown as the raw
                                         // server string.
                                         activity.showToast(response.result, Toast.LENGTH_SHORT);
                                     }
                                 }
                                 if(operation.equals("checkotp")){
                                     if (response.result.equals("OK")) {
                                         // Resetting code to 0 gives the next OTP round its one
                                         // retry again. The accid is saved before verify is sent,
                                         // and the success toast is shown even when no network is
                                         // found and verify is skipped.
                                         AppState.cloudStore.account.code = 0;
                                         AppState.cloudStore.account.communication = response.accid;
                                         AppState.cloudStore.saveAccountToPrefs();
                                         String error = CommonUtils.isNetworkAvailable(activity) ? "" : activity.getString(R.string.noInternetConnection);
                                         if(error.length()==0) {
                                             client.verify(response.accid);
                                         }
                                         else{
                                             Toast.makeText(activity,R.string.noInternetConnection,Toast.LENGTH_LONG).show();
                                         }
                                         Toast.makeText(activity, activity.getString(R.string.email_register_ok), Toast.LENGTH_SHORT).show();
                                     }
                                     else if(response.result.equals("otp_invalid")){
                                         // account.code counts failed OTPs. Starting from 0, a
                                         // first "otp_invalid" sets it to 1 and reopens the
                                         // dialog; a second one, with code already 1, clears the
                                         // session instead.
                                         if (AppState.cloudStore.account.code != 1) {
                                             AppState.cloudStore.account.code = 1;
                                             activity.showToast(activity.getString(R.string.otp_verification_fail2), Toast.LENGTH_SHORT);
                                             showOtpDialog(client, activity, AppState.cloudStore.account.deviceName,null);
                                         }
                                         else {
                                             AppState.cloudStore.clearSession();
                                             activity.showToast(activity.getString(R.string.otp_verification_fail), Toast.LENGTH_SHORT);
                                         }
                                     }
                                     else if(response.result.equals("otp_expired")){
                                         // An expired OTP does not reopen the dialog; the session
                                         // is cleared at once.
                                         AppState.cloudStore.clearSession();
                                         activity.showToast(activity.getString(R.string.otp_verification_expired), Toast.LENGTH_SHORT);
                                     }
                                     else{
                                         AppState.cloudStore.clearSession();
                                         activity.showToast(response.result, Toast.LENGTH_SHORT);
                                     }
                                 }
                                 if(operation.equals("gettoken")){
                                     // The token goes to account.model and its expiry to
                                     // account.ip, and both are persisted before the session
                                     // restarts, so openSession runs with the new token already
                                     // stored.
                                     if (response.result.equals("OK") && response.token.isEmpty() == false) {
                                         AppState.cloudStore.account.model = response.token;
                                         AppState.cloudStore.account.ip = response.token_expire;
                                         AppState.cloudStore.saveAccountToPrefs();
                                         AppState.cloudStore.closeSession();
                                         AppState.cloudStore.openSession();
                                     }
                                     else if (response.result.equals("accid_not_found")) {
                                         // An accid the server does not know is treated as logged
                                         // out: the session and device list are emptied, and the
                                         // drawer is redrawn to match.
                                         AppState.cloudStore.clearSession();
                                         AppState.cloudStore.getDeviceList().clear();
                                         activity.refreshNavigationDrawer();
                                         activity.showToast(activity.getString(R.string.accid_access_fail), Toast.LENGTH_SHORT);
                                     }
                                     else{
                                         activity.showToast(response.result, Toast.LENGTH_SHORT);
                                     }
                                 }
                                 if (operation.equals("verify")) {
                                     // Cleared up front for every verify result, so only the
                                     // "support" branch below leaves listeners and selectedDevice
                                     // filled.
                                     AppState.cloudStore.listeners.clear();
                                     AppState.cloudStore.selectedDevice = null;
                                     if (response.result.equals("accid_not_found")) {
                                         AppState.cloudStore.clearSession();
                                         AppState.cloudStore.getDeviceList().clear();
                                         activity.refreshNavigationDrawer();
                                         activity.showToast(activity.getString(R.string.accid_access_fail), Toast.LENGTH_SHORT);
                                     }
                                     else if (response.result.equals("pending")) {
                                         AppState.cloudStore.account.user = "pending";
                                         AppState.cloudStore.account.locIp = 0;
                                         AppState.cloudStore.account.phoneNumber = 0;
                                         // saveState is skipped while a local or cloud connection
                                         // is being set up.
                                         if((activity.getConnectionStatus() == ConnectionState.isCloudConnecting || activity.getConnectionStatus() == ConnectionState.isConnecting) == false) {
                                             activity.saveState();
                                         }
                                     }
                                     else if (response.result.equals("OK")) {
                                         AppState.cloudStore.listeners.clear();
                                         AppState.cloudStore.selectedDevice = null;
                                         // listrev is stored in account.password, and the adduser
                                         // and addcam booleans become 1 or 0 in locIp and
                                         // phoneNumber.
                                         AppState.cloudStore.account.password = response.listrev;
                                         AppState.cloudStore.account.locIp = (response.adduser == true ? 1 : 0);
                                         AppState.cloudStore.account.phoneNumber = (response.addcam == true ? 1 : 0);
                                         AppState.cloudStore.account.user = "OK";

                                     }
                                     else if (response.result.equals("suspended")) {
                                         AppState.cloudStore.account.locIp = (response.adduser == true ? 1 : 0);
                                         AppState.cloudStore.account.phoneNumber = (response.addcam == true ? 1 : 0);
                                         AppState.cloudStore.account.user = "suspended";

                                     }
                                     else if (response.result.equals("support")) {
                                         // When worklist is null, the listeners list stays empty
                                         // from the clear at the start of this block. The flags
                                         // are fixed to 0 and 1 here rather than read from the
                                         // response.
                                         if( response.worklist != null ) {
                                             AppState.cloudStore.listeners.clear();
                                             AppState.cloudStore.listeners.addAll(response.worklist);
                                         }
                                         AppState.cloudStore.selectedDevice = response.onsite;
                                         AppState.cloudStore.account.locIp = 0;
                                         AppState.cloudStore.account.phoneNumber = 1;
                                         AppState.cloudStore.account.user = "OK";
                                         activity.refreshNavigationDrawer();
                                     }
                                     if (setupFragment != null && setupFragment.isVisible())
                                         setupFragment.refreshVideoAccountPrefs();
                                     if (response.result.equals("OK") || response.result.equals("support") || response.result.equals("onsite") || response.result.equals("suspended")) {
                                         // refresh del token se in scadenza
                                         if (AppState.cloudStore.account.ip > 0) {
                                             // account.ip holds the token expiry in epoch seconds.
                                             // With ip = 1000300 and now = 1000000, timeToExpire
                                             // is 300, so the stored token is reused and only the
                                             // session reopens. At 299 or below, including tokens
                                             // that have already expired, a new token is
                                             // requested. An ip of 0 or less means no token is
                                             // stored and takes the else branch below.
                                             Long tsLong = System.currentTimeMillis() / 1000;
                                             Long timeToExpire = AppState.cloudStore.account.ip - tsLong;
                                             if (timeToExpire >= 300) {
                                                 AppState.cloudStore.closeSession();
                                                 AppState.cloudStore.openSession();
                                             } else {

                                                 if (CommonUtils.isNetworkAvailable(activity) == false) {
                                                     activity.showToast(activity.getString(R.string.noInternetConnection), Toast.LENGTH_SHORT);
                                                 } else {
                                                     // requestToken returns without sending anything when
                                                     // communication is empty.
                                                     client.requestToken(AppState.cloudStore.account.communication);
                                                 }
                                             }
                                         } else {
                                             if (CommonUtils.isNetworkAvailable(activity) == false) {
                                                 activity.showToast(activity.getString(R.string.noInternetConnection), Toast.LENGTH_SHORT);
                                             } else {
                                                 client.requestToken(AppState.cloudStore.account.communication);
                                             }
                                         }
                                     }
                                     // Runs for every verify result, after all the state changes
                                     // above, so the reconnect sees the updated account.
                                     activity.reconnectIfNeeded();
                                 }
                                 // getlic only reports the outcome and changes no stored state.
                                 // Two groups of error codes map to localized messages, and
                                 // anything else, including success, is shown as raw text.
                                 if(operation.equals("getlic")){
                                     Toast toast;
                                     if (response.result.equals("accid_not_found")) {
                                         toast = Toast.makeText(activity, R.string.sn_verification_fail2, Toast.LENGTH_LONG);
                                     }
                                     else if(response.result.equals("devicesn_invalid") || response.result.equals("devicesn_not_found")){
                                         toast = Toast.makeText(activity, R.string.sn_verification_fail, Toast.LENGTH_LONG);
                                     }
                                     else{
                                         toast = Toast.makeText(activity, response.result, Toast.LENGTH_LONG);

                                     }
                                     toast.show();
                                 }
                                 if (operation == "unregister") {
                                     // "accid_not_found" is handled like a successful unregister:
                                     // in both cases the local account and device list are
                                     // dropped.
                                     if( response.result.equals("OK") == true || response.result.equals("accid_not_found")==true ){
                                         AppState.cloudStore.clearSession();
                                         AppState.cloudStore.getDeviceList().clear();
                                         activity.refreshNavigationDrawer();
                                         if (setupFragment != null && setupFragment.isVisible())
                                             setupFragment.refreshVideoAccountPrefs();
                                     }
                                     else{
                                         Toast.makeText(activity, response.result, Toast.LENGTH_LONG).show();
                                     }
                                 }
                             }
                         }
                     }
                 }
             });
        }
    }

    public static void showOtpDialog(
            final KeymasterClient client,
            final Activity activity,
            final String email,
            final String accid) {
        // Builds the OTP prompt. Confirming sends checkOtp with the email and accid passed in, and
        // cancelling clears the session.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.otpMail);

        // Set an EditText view to get user input
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);


        builder.setPositiveButton(R.string.new_config_ok_ok,
                new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                         // conferma tapped
                         String otp = input.getText().toString().replaceAll("[^\\d]", "");

                         String error = CommonUtils.isNetworkAvailable(activity) ? "" : activity.getString(R.string.noInternetConnection);
                         if(error.isEmpty()) {
                             ((MainActivity)activity).refreshDevices();
                             client.checkOtp(otp,email,accid);
                         }
                         else{
                             Toast.makeText(activity,R.string.noInternetConnection,Toast.LENGTH_LONG).show();
                         }
                     }
                }
        );

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
                 // cancel tapped (rimuovi l'account)
                 AppState.cloudStore.clearSession();
             }
        });

        AlertDialog alert = builder.create();
        // A tap outside the dialog does not dismiss it, so the session is cleared only through the
        // cancel button.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Unlike the other accid requests, this one has no empty-accid guard and is sent as is.
     */
    public void sendClientAuth(String accid, String clientid, boolean authorized){
        AccountInfo request = new AccountInfo();
        request.accid = accid;
        request.clientid = clientid;
        request.authorized = authorized;
        String jsonsend = request.toJson();
        NetTask task = new NetTask(jsonsend,"clientauth", this.listener);
        task.execute((Void)null);
    }

    public void requestClientList(String accid){
        // With an empty accid no request is sent and the listener is never called.
        if(accid.isEmpty())
            return;
        AccountInfo request = new AccountInfo();

        request.accid = accid;
        String jsonsend = request.toJson();
        NetTask task = new NetTask(jsonsend,"clientlist", this.listener);
        task.execute((Void)null);
    }


    public void requestToken(String accid){
        if(accid.isEmpty())
            return;
        AccountInfo request = new AccountInfo();
        request.accid = accid;
        String jsonsend = request.toJson();
        NetTask task = new NetTask(jsonsend,"gettoken", this.listener);
        task.execute((Void)null);
    }

    public void sendMaintenance(
            String accid,
            String vigEmail,
            String cliEmail,
            String operation){
        AccountInfo request = new AccountInfo();
        request.accid = accid;
        request.vigEmail = vigEmail;
        request.cliEmail = cliEmail;
        String jsonsend = request.toJson();
        // The operation is appended to the path, so operation "start" posts to
        // "maintenance/start".
        NetTask task = new NetTask(jsonsend,"maintenance/"+operation, this.listener);
        task.execute((Void)null);
    }

    public void sendRegisterEmail(String email, String role){
        // Resets the OTP retry counter for a new registration and saves the email in deviceName,
        // which the "otpsent" branch passes to showOtpDialog.
        AppState.cloudStore.account.code = 0;
        AppState.cloudStore.account.deviceName = email;
        AccountInfo request = new AccountInfo();
        request.email = email;
        request.descr = CommonUtils.getDeviceDescription();
        request.role = role;
        String jsonsend = request.toJson();
        NetTask task = new NetTask(jsonsend,"register", this.listener);
        task.execute((Void)null);
    }

    public void sendRegisterEmailByInstaller(String vigEmail, String email, String role){
        AppState.cloudStore.account.code = 0;
        // The installer variant saves the email in account.location, sends the installer's own
        // accid from communication together with vigEmail, and sends no device description.
        AppState.cloudStore.account.location = email;
        AccountInfo request = new AccountInfo();
        request.accid = AppState.cloudStore.account.communication;
        request.email = email;
        request.vigEmail = vigEmail;
        request.role = role;
        String jsonsend = request.toJson();
        NetTask task = new NetTask(jsonsend,"register", this.listener);
        task.execute((Void)null);
    }

    /**
     * Either email or accid may be null; showOtpDialog passes a null accid when it is opened from
     * the register reply.
     */
    public void checkOtp(String otp, String email, String accid){
        AccountInfo request = new AccountInfo();
        request.otp = otp;
        request.email = email;
        request.accid = accid;
        String jsonsend = request.toJson();
        NetTask task = new NetTask(jsonsend,"checkotp", this.listener);
        task.execute((Void)null);
    }

    public void unregister(String accid){
        AccountInfo request = new AccountInfo();
        request.accid = accid;
        String jsonsend = request.toJson();
        NetTask task = new NetTask(jsonsend,"unregister", this.listener);
        task.execute((Void)null);
    }

    public void verify(String accid){
        // An empty accid sends nothing, so the verify branch of handleKeymasterResponse never
        // runs.
        if(accid.isEmpty())
            return;
        AccountInfo request = new AccountInfo();
        request.accid = accid;
        String jsonsend = request.toJson();
        NetTask task = new NetTask(jsonsend,"verify", this.listener);
        task.execute((Void)null);
    }

    /**
     * Called on the NetTask's background thread. result is the reply body and error is "" on
     * success; on an IOException, result is null and error is the exception's message.
     */
    interface ResponseListener{
        void onResponse(String result, String endpoint, String error);
    }

    /**
     * Each instance runs one POST. It is an inner class, so it can only be created through a
     * KeymasterClient instance.
     */
    public class NetTask extends AsyncTask<Void, Void, Boolean> {
        private final String url;
        private final String requestBody;
        private ResponseListener listener;
        private String endpoint;

        NetTask(String requestBody, String endpoint, ResponseListener listener) {
            this.endpoint = endpoint;
            // The base comes from the "keymaster.url" system property, with a built-in default
            // when it is unset; endpoint "verify" gives <base>/dahua/verify.
            url = System.getProperty("keymaster.url", "https://keymaster.example:9043") + "/dahua/"+endpoint;
            this.requestBody = requestBody;
            this.listener = listener;
        }

        /**
         * Reads one char at a time until read() returns -1, so the whole reply stays in memory as
         * a single string.
         */
        private String readAll(Reader rd) throws IOException {
            StringBuilder sb = new StringBuilder();
            int cp;
            while ((cp = rd.read()) != -1) {
                sb.append((char) cp);
            }
            return sb.toString();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String json = null;
            try {
                json = postJson(requestBody);
                if(listener!=null)
                    listener.onResponse(json,endpoint,"");
            } catch (IOException e) {
                if(listener!=null)
                    listener.onResponse(null,endpoint,e.getMessage());
            }

            // The return value is always TRUE and carries no status; success and failure reach the
            // caller only through the listener.
            return Boolean.TRUE;
        }

        /**
         * Only a connect timeout of 5000 ms is set, and no read timeout is set here. For an HTTP
         * error status, getInputStream throws IOException, so server errors reach the listener as
         * error text rather than as a body.
         */
        public String postJson(String body) throws IOException {
            String jsonString = "";
            URL url = new URL(this.url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(5000);
            OutputStream out = conn.getOutputStream();
            // getBytes() uses the platform default charset.
            out.write(body.getBytes());
            out.close();
            InputStream in = conn.getInputStream();

            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                jsonString =readAll(rd);
            } catch (IOException e) {
            } finally {
                in.close();
            }
            return jsonString;
        }
    }
}
