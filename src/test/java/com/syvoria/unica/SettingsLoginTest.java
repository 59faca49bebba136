/*
 * Tests language change in Settings, the PIN screen and fingerprint unlock. Settings are opened
 * through the options menu, and preferences are changed by calling setValue, setChecked or the
 * change listener directly, without touching the UI. A PIN or fingerprint choice made in one
 * MainActivity stays for a LoginActivity built later in the same test. That is how the login tests
 * first configure and then check.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import com.syvoria.mymes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsLoginTest {

    /**
     * Idles before the click so the menu exists, and after it so the fragment transaction has been
     * committed and can be found by its tag.
     */
    static SetupFragment openSettings(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        return (SetupFragment) activity.getSupportFragmentManager().findFragmentByTag("setupFrag");
    }

    /** Another language chosen in Settings: MainActivity is built again in it (returned), and Back leads to the list. */
    static MainActivity newLanguage(MainActivity activity) {
        ((ListPreference) openSettings(activity).findPreference(activity.getString(R.string.keyLanguage))).setValue("it");
        // The language change rebuilds MainActivity, so the shown instance is read from
        // AppState.connection.host.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity shown = AppState.connection.host;
        // Back leaves Settings for the installation list.
        shown.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    private static String emptyListText(MainActivity activity) {
        return ((TextView) activity.findViewById(android.R.id.empty)).getText().toString();
    }

    @Test
    public void languageChangesAtOnceAndBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The English text is recorded, not hard-coded, so that switching back can be compared
        // with it.
        String english = emptyListText(controller.get());
        SetupFragment setup = openSettings(controller.get());
        ((ListPreference) setup.findPreference(controller.get().getString(R.string.keyLanguage))).setValue("it");
        shadowOf(Looper.getMainLooper()).idle();
        // The list text is already Italian after one idle, with no restart of the app.
        assertEquals("Nessun dispositivo. Tocca qui per aggiungerne uno.", emptyListText(controller.get()));

        // Fetched again from the fragment manager before reading its summary, which shows the
        // chosen language's name.
        setup = (SetupFragment) controller.get().getSupportFragmentManager().findFragmentByTag("setupFrag");
        assertEquals("Italiano", setup.findPreference(controller.get().getString(R.string.keyLanguage)).getSummary());
        ((ListPreference) setup.findPreference(controller.get().getString(R.string.keyLanguage))).setValue("en");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(english, emptyListText(controller.get()));
    }

    private static LoginActivity login() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Idles so that anything LoginActivity posts on start, such as opening the list, has run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    private static void assertOpensTheList(LoginActivity login) {
        // Returns the intent LoginActivity started, or null if it started none.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    private static void setPin(String pin) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SetupFragment setup = openSettings(controller.get());
        Preference pinPref = setup.findPreference(controller.get().getString(R.string.keyPin));
        // Calls the change listener directly with the new PIN. Its summary is then masked as four
        // stars.
        pinPref.getOnPreferenceChangeListener().onPreferenceChange(pinPref, pin);
        assertEquals("****", pinPref.getSummary());
        // Destroyed so that the next activity built starts on its own.
        controller.pause().stop().destroy();
    }

    @Test
    public void aPinIsAskedAfterARestart() {
        // With no PIN set, login opens the list straight away.
        assertOpensTheList(login());
        setPin("1234");

        LoginActivity login = login();
        // Once a PIN exists, nothing opens until it is entered.
        assertNull(shadowOf(login).getNextStartedActivity());
        EditText input = login.findViewById(R.id.pinInput);
        input.setText("9999");
        login.findViewById(R.id.bLogin).performClick();
        // A wrong PIN only shows a toast and opens nothing.
        assertEquals(login.getString(R.string.wrongPin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        input.setText("1234");
        login.findViewById(R.id.bLogin).performClick();
        assertOpensTheList(login);
    }

    @Test
    public void fingerprintUnlocks() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager fingers = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Without fingerprint hardware, Settings offers no fingerprint row at all.
        assertNull(openSettings(controller.get()).findPreference("key_fingerprint"));
        controller.pause().stop().destroy();

        // Hardware, the fingerprint permission and a PIN are all set up before the row is looked
        // for again.
        fingers.setIsHardwareDetected(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        setPin("1234");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Preference row = openSettings(controller.get()).findPreference("key_fingerprint");
        ((android.preference.CheckBoxPreference) row).setChecked(true);
        controller.pause().stop().destroy();

        LoginActivity login = login();
        // A failed scan shows a toast and leaves the login screen open.
        fingers.authenticationFails();
        assertEquals(login.getString(R.string.fingAuthFailed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A successful scan opens the list, just as the right PIN does.
        fingers.authenticationSucceeds();
        assertOpensTheList(login);
    }
}
