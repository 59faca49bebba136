/*
 * Tests the SMS home of a panel. Buttons are added through preference editors on its pager pages
 * and saved in the panel's shared preferences. When tapped, each button starts a messaging intent
 * whose body is the command text. openSmsPanel saves panel 0 with its model, communication type
 * and phone, starts the app and taps the panel; every later helper works on the HomeSmsFragment in
 * the fragment container. Screen changes are checked through AppState.currentScreen, and each
 * click is followed by idling the main looper so posted fragment transactions run before the next
 * lookup.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.Menu;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.common.BasePreferenceFragment;
import com.syvoria.mymes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class HomeSmsTest {
    /**
     * Every sent intent must carry this number as its sms: address.
     */
    private static final String PHONE = "3331234567";

    /** Saves an SMS panel (user admin, password 1234), starts the app and taps the panel. */
    private static MainActivity openSmsPanel(String model) {
        InstallationListTest.savePanel(0, "Villa", "", "", "admin", "1234");
        Context context = RuntimeEnvironment.getApplication();
        // Model "One" gets an empty communication value and any other model gets "SMS". commit,
        // rather than apply, writes the values before the app starts and reads them.
        context.getSharedPreferences("device_data_0", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.keyModel), model)
                .putString(context.getString(R.string.keyCommunication), model.equals("One") ? "" : "SMS")
                .putString(context.getString(R.string.keyPhoneNumber), PHONE).commit();
        return tapPanel(InstallationListTest.start());
    }

    private static MainActivity tapPanel(MainActivity activity) {
        ListView list = InstallationListTest.list(activity);
        // A null convertView builds the row, and the click reaches the list's item click listener.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        // The SMS home opens only with the values openSmsPanel wrote for this panel.
        assertEquals(Screen.HOME_SMS, AppState.currentScreen);
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HomeSmsFragment sms(MainActivity activity) {
        return (HomeSmsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View page(MainActivity activity, int index) {
        // Passing false turns off smooth scrolling, so the page is current at once.
        sms(activity).viewPager.setCurrentItem(index, false);
        idle();
        // The current page's view is the root in which each page's list and empty view are found.
        return ((HomeSmsFragment.SmsPagerAdapter) sms(activity).viewPager.getAdapter()).getCurrentView();
    }

    private static BasePreferenceFragment editor(MainActivity activity) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The cast fails if the shown fragment is not a preference editor, for instance when a
        // save has already returned to the home.
        return (BasePreferenceFragment) shown;
    }

    static void menu(MainActivity activity, int item) {
        // clickMenuItem routes the item to the activity's options handler, as a toolbar tap would.
        shadowOf(activity).clickMenuItem(item);
        idle();
    }

    private static void fill(MainActivity activity, int nameKey, String name, int typeKey, String type, int numbersKey, String... numbers) {
        BasePreferenceFragment edit = editor(activity);
        ((EditTextPreference) edit.findPreference(activity.getString(nameKey))).setText(name);
        ((ListPreference) edit.findPreference(activity.getString(typeKey))).setValue(type);
        // With no numbers the key is never looked up, so callers whose editor lacks that
        // preference pass 0 as its key.
        if (numbers.length > 0)
            ((MultiSelectListPreference) edit.findPreference(activity.getString(numbersKey))).setValues(new HashSet<>(Arrays.asList(numbers)));
    }

    private static void addHomeButton(MainActivity activity, String name, String type, String... areas) {
        menu(activity, R.id.action_add);
        assertEquals(Screen.ADD_HOME_SMS_BUTTON, AppState.currentScreen);
        fill(activity, R.string.keyHomeSmsButtonName, name, R.string.keyHomeSmsButtonType, type, R.string.keyHomeSmsButtonAreas, areas);
        menu(activity, R.id.action_save);
        assertEquals(Screen.HOME_SMS, AppState.currentScreen);
    }

    private static ListView list(View page, int id) {
        ListView list = page.findViewById(id);
        // populateItems lays out the rows so getChildAt returns them.
        shadowOf(list).populateItems();
        return list;
    }

    /** Taps a row and returns the text handed to the messaging app, checking where it goes. */
    private static String send(MainActivity activity, View page, int listId, int position) {
        ListView list = list(page, listId);
        list.performItemClick(list.getChildAt(position), position, 0);
        return sentText(activity);
    }

    private static String sentText(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity returns null if nothing was started, which makes these checks
        // throw.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("sms:" + PHONE, intent.getDataString());
        // The command text travels in the sms_body extra.
        return intent.getStringExtra("sms_body");
    }

    static boolean itemShown(MainActivity activity, int item) {
        // Builds a fresh menu and runs create and prepare as the toolbar would, so the visibility
        // read reflects the current screen and page.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(item).isVisible();
    }

    private static void longPress(View page, int listId, int position, int dialogButton) {
        ListView list = list(page, listId);
        // Calls the long-click listener directly. In the tests that follow, its dialog's positive
        // button opens the editor and its negative button asks for a deletion.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(dialogButton).performClick();
        idle();
    }

    @Test
    public void addAHomeButtonAndSendIt() {
        MainActivity activity = openSmsPanel("Unica");
        // The model "Unica" gets four pages.
        assertEquals(4, sms(activity).viewPager.getAdapter().getCount());
        View home = page(activity, 0);
        // An empty list shows its empty view, and tapping it opens the same editor as the add menu
        // item.
        assertEquals(View.VISIBLE, home.findViewById(android.R.id.empty).getVisibility());
        home.findViewById(android.R.id.empty).performClick();
        idle();
        assertEquals(Screen.ADD_HOME_SMS_BUTTON, AppState.currentScreen);
        fill(activity, R.string.keyHomeSmsButtonName, "Arm all", R.string.keyHomeSmsButtonType, "arm_all", R.string.keyHomeSmsButtonAreas, "1", "2");
        menu(activity, R.id.action_save);

        home = page(activity, 0);
        assertEquals(View.GONE, home.findViewById(android.R.id.empty).getVisibility());
        assertEquals("Arm all", ((TextView) list(home, R.id.listViewHomeSms).getChildAt(0).findViewById(R.id.out_text_view)).getText().toString());
        // The body is user:password, then the command word and the areas: admin:1234, arm_all as
        // "tot", and areas "1 2".
        assertEquals("admin:1234 tot 1 2", send(activity, home, R.id.listViewHomeSms, 0));
    }

    @Test
    public void editAndDeleteSurviveARestart() {
        MainActivity activity = openSmsPanel("Unica");
        addHomeButton(activity, "Arm all", "arm_all", "1", "2");
        addHomeButton(activity, "Perimeter", "arm_perim", "1");

        longPress(page(activity, 0), R.id.listViewHomeSms, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Screen.ADD_HOME_SMS_BUTTON, AppState.currentScreen);
        MultiSelectListPreference areas = (MultiSelectListPreference) editor(activity).findPreference(activity.getString(R.string.keyHomeSmsButtonAreas));
        // The editor opens holding the saved button's areas.
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), areas.getValues());
        fill(activity, R.string.keyHomeSmsButtonName, "Off", R.string.keyHomeSmsButtonType, "disarm", R.string.keyHomeSmsButtonAreas, "3");
        menu(activity, R.id.action_save);

        longPress(page(activity, 0), R.id.listViewHomeSms, 1, DialogInterface.BUTTON_NEGATIVE);
        // Accepts the delete confirmation, removing the second button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // A new activity reads the buttons back from shared preferences, showing that the edit and
        // the delete were stored.
        activity = tapPanel(InstallationListTest.start());
        View home = page(activity, 0);
        assertEquals(1, list(home, R.id.listViewHomeSms).getAdapter().getCount());
        assertEquals("admin:1234 dis 3", send(activity, home, R.id.listViewHomeSms, 0));
        String stored = activity.getSharedPreferences("device_data_0", Context.MODE_PRIVATE).getString("HomeSmsButtonArray", "");
        // The buttons are stored as a JSON array under HomeSmsButtonArray: the edited first button
        // remains, and the deleted second one is gone.
        assertEquals("[{\"buttonName\":\"Off\",\"buttonType\":\"disarm\",\"areas\":[\"3\"]}]", stored);
    }

    @Test
    public void outputButtonsSwitchAndQuery() {
        MainActivity activity = openSmsPanel("Unica");
        page(activity, 1).findViewById(android.R.id.empty).performClick();
        idle();
        assertEquals(Screen.ADD_OUT_SMS_BUTTON, AppState.currentScreen);
        // The numbers preference is absent until a switching type is chosen. fill sets the type
        // first, which must make it appear before its values are set.
        assertNull(editor(activity).findPreference(activity.getString(R.string.keyOutSmsButtonId)));
        fill(activity, R.string.keyOutSmsButtonName, "Lights", R.string.keyOutSmsButtonType, "out_on", R.string.keyOutSmsButtonId, "1", "2");
        menu(activity, R.id.action_save);

        page(activity, 1);
        menu(activity, R.id.action_add);
        assertEquals(Screen.ADD_OUT_SMS_BUTTON, AppState.currentScreen);
        // A query takes no numbers, so none are passed and the numbers key is 0.
        fill(activity, R.string.keyOutSmsButtonName, "State", R.string.keyOutSmsButtonType, "out_query", 0);
        assertNull(editor(activity).findPreference(activity.getString(R.string.keyOutSmsButtonId)));
        menu(activity, R.id.action_save);

        View outputs = page(activity, 1);
        assertEquals("admin:1234 on 1 2", send(activity, outputs, R.id.listViewOutputSms, 0));
        // A query button sends "out ?" with no output numbers.
        assertEquals("admin:1234 out ?", send(activity, outputs, R.id.listViewOutputSms, 1));

        longPress(outputs, R.id.listViewOutputSms, 0, DialogInterface.BUTTON_POSITIVE);  // edit Lights
        MultiSelectListPreference numbers = (MultiSelectListPreference) editor(activity).findPreference(activity.getString(R.string.keyOutSmsButtonId));
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), numbers.getValues());
    }

    @Test
    public void photoButtonNeedsAZoneNumber() {
        MainActivity activity = openSmsPanel("Unica");
        page(activity, 2).findViewById(android.R.id.empty).performClick();
        idle();
        BasePreferenceFragment edit = editor(activity);
        ListPreference mail = (ListPreference) edit.findPreference(activity.getString(R.string.keyButtonMailNumber));
        // The model "Unica" offers 8 mail choices, while the model "One" offers 4, as checked at
        // the end of this file.
        assertEquals(8, mail.getEntries().length);
        ((EditTextPreference) edit.findPreference(activity.getString(R.string.keyButtonName))).setText("Garden");
        mail.setValue("2");
        menu(activity, R.id.action_save);
        // Saving without a zone number shows a toast and stays in the editor.
        assertEquals(activity.getString(R.string.sumButtonZoneNumber), ShadowToast.getTextOfLatestToast());
        assertEquals(Screen.ADD_PHOTO_BUTTON, AppState.currentScreen);

        ((EditTextPreference) edit.findPreference(activity.getString(R.string.keyButtonZoneNumber))).setText("5");
        menu(activity, R.id.action_save);
        // The body joins the zone and mail numbers as "cam5 mail2".
        assertEquals("admin:1234 cam5 mail2", send(activity, page(activity, 2), R.id.listViewPhotoSms, 0));
    }

    @Test
    public void gsmPageAsksForTheSim() {
        MainActivity activity = openSmsPanel("Unica");
        assertTrue(itemShown(activity, R.id.action_add));
        // The tab layout's child 0 is the strip holding one view per tab; tab 3 is GSM.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs_sms)).getChildAt(0);
        assertEquals("GSM", ((TextView) tabs.getChildAt(3)).getText().toString());
        tabs.getChildAt(3).performClick();
        idle();
        View gsm = ((HomeSmsFragment.SmsPagerAdapter) sms(activity).viewPager.getAdapter()).getCurrentView();
        assertTrue(sms(activity).gsmPageSelected);
        // The add item is hidden while the GSM page is selected.
        assertFalse(itemShown(activity, R.id.action_add));
        gsm.findViewById(R.id.smsGsmQuery).performClick();
        // The SIM query is sent without the user and password prefix.
        assertEquals("INFO SIM", sentText(activity));
    }

    @Test
    public void modelOneHasTwoPagesAndSendsOnlyThePassword() {
        MainActivity activity = openSmsPanel("One");
        // The model "One" has two pages and an editor without the areas preference.
        assertEquals(2, sms(activity).viewPager.getAdapter().getCount());
        page(activity, 0).findViewById(android.R.id.empty).performClick();
        idle();
        assertNull(editor(activity).findPreference(activity.getString(R.string.keyHomeSmsButtonAreas)));
        fill(activity, R.string.keyHomeSmsButtonName, "All", R.string.keyHomeSmsButtonType, "arm_all", 0);
        menu(activity, R.id.action_save);
        // For this model the body carries only the password and the command word.
        assertEquals("1234 tot", send(activity, page(activity, 0), R.id.listViewHomeSms, 0));

        page(activity, 1).findViewById(android.R.id.empty).performClick();
        idle();
        assertEquals(4, ((ListPreference) editor(activity).findPreference(activity.getString(R.string.keyButtonMailNumber))).getEntries().length);
    }
}
