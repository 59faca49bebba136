/*
 * Runs one fingerprint scan for LoginActivity and reports its outcome. startListening makes a new
 * CancellationSignal and starts authenticate only when USE_FINGERPRINT is granted; stopListening
 * sets a flag and cancels that signal. Errors, failed matches and help hints appear as long
 * toasts, and success calls activity.onFingerprintSuccess. The cancelled flag keeps the error
 * raised by a deliberate cancel from being shown.
 */
package com.syvoria.unica;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.syvoria.mymes.R;

// Gestisce le operazioni di sblocco e autenticazione tramite impronta digitale
@TargetApi(23)
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
    private CancellationSignal cancellationSignal;
    private LoginActivity activity;
    private boolean cancelled;

    public FingerprintAuthCallback(LoginActivity activity) {
        this.activity = activity;
    }

    public void startListening(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        cancelled = false;
        // The signal is created before the permission check, so stopListening has one to cancel
        // even when no scan started.
        cancellationSignal = new CancellationSignal();

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Flags 0 and a null handler leave callback delivery to the framework's default looper.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void stopListening() {
        // Set before cancel, because cancelling makes the framework report an error that must not
        // reach the user as a toast.
        cancelled = true;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Errors that arrive after stopListening are dropped silently.
        if (!cancelled) {
            Toast.makeText(activity, activity.getString(R.string.fingAuthError) + " " + errString, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // Called for a finger that does not match; the scan keeps running, so nothing is reset
        // here.
        Toast.makeText(activity, activity.getString(R.string.fingAuthFailed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId,
                                     CharSequence helpString) {
        Toast.makeText(activity, activity.getString(R.string.fingAuthHelp) + helpString, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

        activity.onFingerprintSuccess();

    }
}
