/*
 * Gates the app behind the saved PIN. With no PIN saved it goes straight to MainActivity.
 * Otherwise it waits for a typed PIN that matches, or for a fingerprint when the fingerprint
 * preference is on and a sensor is present. Either success starts MainActivity and finishes this
 * activity, so back does not return here.
 */
package com.syvoria.unica;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syvoria.mymes.R;

/**
 * The start: with a PIN set it asks for it (or a fingerprint, when that unlock is on and the
 * phone has a sensor) before the installation list opens; without one it opens the list at once.
 */
public class LoginActivity extends AppCompatActivity {
    private String pin;
    private FingerprintAuthCallback fingerprint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before super.onCreate, so this screen's resources load in the
        // chosen language.
        MainActivity.applySavedLocale(getBaseContext());
        super.onCreate(savedInstanceState);
        pin = MainActivity.savedPin(this);
        // With no PIN the layout is never set; openInstallations finishes this activity at once.
        if (pin.isEmpty()) {
            openInstallations();
            return;
        }
        setContentView(R.layout.login_activity);
        final EditText input = findViewById(R.id.pinInput);
        findViewById(R.id.bLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input.getText().toString().equals(pin)) {
                    openInstallations();
                } else {
                    // A wrong PIN empties the field for another try.
                    input.setText("");
                    Toast.makeText(LoginActivity.this, R.string.wrongPin, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        FingerprintManager manager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        boolean fingerprintOn = getSharedPreferences("device_data_", MODE_PRIVATE).getBoolean("key_fingerprint", false);
        // Listening starts only with a PIN, the preference on, the service available and hardware
        // detected; it starts here and stops in onPause, so the sensor is held only while this
        // screen is in front.
        if (!pin.isEmpty() && fingerprintOn && manager != null && manager.isHardwareDetected()) {
            fingerprint = new FingerprintAuthCallback(this);
            fingerprint.startListening(manager, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // fingerprint is null when listening was never started.
        if (fingerprint != null)
            fingerprint.stopListening();
    }

    /**
     * Same outcome as a correct PIN: the installation list opens.
     */
    public void onFingerprintSuccess() {
        openInstallations();
    }

    private void openInstallations() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
