/*
 * Shows a tabbed pager of SMS command buttons for the current device and, on a tap, builds the
 * matching command text and opens the messaging app with that text ready to send to the stored
 * phone number. The button lists live in AppState.settingsStore. onCreateView loads them from the
 * per-device SharedPreferences as JSON, and three list adapters display those same list objects,
 * so edits to the lists show up after notifyDataSetChanged. A long click records
 * AppState.selectedEntryIndex and offers Edit or Delete. Edit copies the entry into a shared
 * AppState slot and asks the host activity to open an editor screen; the host then calls one of
 * the save methods, which writes the slot back and persists the whole list. A tap on an empty
 * list's hint sets the index to -1, which the save methods treat as an append.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.syvoria.common.SlidingTabLayout;
import com.syvoria.mymes.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Requires a host activity that implements OnHomeSmsEventListener (checked in onAttach); the pager
 * is built in onViewCreated after onCreateView has loaded the lists and credentials.
 */
public class HomeSmsFragment extends Fragment {
    /**
     * Selects which text sendCommand builds: list-entry commands with the user/password header, a
     * fixed SIM query without a header, or a camera/mail photo request.
     */
    public enum SmsSendType {
        HOME_SEND,
        OUT_SEND,
        SIM,
        PHOTO_REQ
    }

    // OPERATIONS INTERFACE
    public interface OnHomeSmsEventListener {
        /**
         * Asks the host to switch to the given screen; every call in this class passes null data.
         */
        void showPage(Screen page, Bundle data);
    }

    /**
     * Set in onAttach from the host activity and used by every add and edit path to open the
     * editor screens.
     */
    private OnHomeSmsEventListener eventListener;
    public ViewPager viewPager;
    /**
     * Each list adapter below is created only when the pager instantiates its page, so each stays
     * null until then; the save methods check for null before refreshing.
     */
    private SmsPagerAdapter pagerAdapter;
    private PhotoAdapter photoAdapter;
    private OutAdapter outAdapter;
    private HomeAdapter homeAdapter;
    /**
     * Per-device store named "device_data_" plus the device id; set in onCreateView and set again
     * by each save method before writing.
     */
    private SharedPreferences preferences;

    /**
     * Set true by a list item click, then set false again at the start of sendCommand; the host
     * reads and clears it through the accessors below.
     */
    private boolean itemSelected;
    /**
     * Read once in onCreateView; an absent stored number leaves it "", so the SMS URI has no
     * recipient.
     */
    private String phoneNumber;
    private String password;
    /**
     * user and password come from AppState maps keyed by the current device id and are only used
     * to build the command header.
     */
    private String user;
    /**
     * Written only for the five header models listed in onPageSelected, and true there only while
     * page index 3 (the GSM page) is selected.
     */
    public boolean gsmPageSelected;

    // METHODS
    // on button delete confirm
    private void confirmDeleteButton(SmsType type) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Stays 0 when the type matches no case, so the empty hint is shown in that
                    // case.
                    int arrSize = 0;
                    SharedPreferences.Editor prefsEdit = preferences.edit();
                    Gson gson = new Gson();

                    switch (type) {

                        case PHOTO_SMS:
                            // AppState.selectedEntryIndex was set by the long click that opened the
                            // options dialog; it must still point into this list.
                            AppState.settingsStore.photoButtons.remove(AppState.selectedEntryIndex);
                            arrSize = AppState.settingsStore.photoButtons.size();

                            // save changes
                            prefsEdit.putString("PhotoButtonArray", gson.toJson(AppState.settingsStore.photoButtons));
                            photoAdapter.notifyDataSetChanged();
                            break;

                        case OUT_SMS:
                            AppState.settingsStore.outSmsButtons.remove(AppState.selectedEntryIndex);
                            arrSize = AppState.settingsStore.outSmsButtons.size();

                            // save changes
                            prefsEdit.putString("OutSmsButtonArray", gson.toJson(AppState.settingsStore.outSmsButtons));
                            outAdapter.notifyDataSetChanged();
                            break;

                        case HOME_SMS:
                            AppState.settingsStore.homeSmsButtons.remove(AppState.selectedEntryIndex);
                            arrSize = AppState.settingsStore.homeSmsButtons.size();

                            // save changes
                            prefsEdit.putString("HomeSmsButtonArray", gson.toJson(AppState.settingsStore.homeSmsButtons));
                            homeAdapter.notifyDataSetChanged();

                            break;

                        default:
                            break;
                    }

                    // commit writes synchronously before the pager refresh; in the default case it
                    // commits an editor with no changes.
                    prefsEdit.commit();
                    // Because getItemPosition returns POSITION_NONE, this makes the pager rebuild
                    // its pages from the edited lists.
                    pagerAdapter.notifyDataSetChanged();

                    // getCurrentView returns the last view passed to setPrimaryItem, which is
                    // expected to be the page holding the list just edited.
                    TextView emptyView = pagerAdapter.getCurrentView().findViewById(android.R.id.empty);

                    // For example, deleting the only entry leaves arrSize 0, so the "empty" hint
                    // becomes visible again and can be tapped to add a new entry.
                    if (arrSize > 0)
                        emptyView.setVisibility(View.GONE);
                    else
                        emptyView.setVisibility(View.VISIBLE);
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setMessage(getString(R.string.confirm_action_simple))
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener)
                .show();
    }

    // on long click
    private void showButtonOptions(SmsType type) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Remains null only for an unmatched type, and that case returns before showPage
                // is reached.
                Screen screen = null;

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        switch (type) {

                            case PHOTO_SMS:
                                // Edit copies the selected entry into the shared AppState slot that
                                // the editor screen works on; the save methods later write it back
                                // at selectedEntryIndex.
                                AppState.photoButton = AppState.settingsStore.photoButtons.get(AppState.selectedEntryIndex);
                                screen = Screen.ADD_PHOTO_BUTTON;
                                break;


                            case OUT_SMS:
                                AppState.outSmsButton = AppState.settingsStore.outSmsButtons.get(AppState.selectedEntryIndex);
                                screen = Screen.ADD_OUT_SMS_BUTTON;
                                break;

                            case HOME_SMS:
                                AppState.homeSmsSettings = AppState.settingsStore.homeSmsButtons.get(AppState.selectedEntryIndex);
                                screen = Screen.ADD_HOME_SMS_BUTTON;
                                break;

                            default:
                                // Returning here keeps showPage from ever receiving a null screen.
                                return;
                        }


                        eventListener.showPage(screen, null);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        confirmDeleteButton(type);
                        break;

                    default:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setMessage(getString(R.string.deviceAction))
                .setPositiveButton(getString(R.string.deviceEdit), dialogClickListener)
                .setNegativeButton(getString(R.string.deviceDelete), dialogClickListener)
                .show();
    }

    // send sms
    private void sendCommand(SmsSendType type, int position) {
        // Cleared before the send, so a caller that sets it true on a click sees false once the
        // command has been built.
        itemSelected = false;
        // 144 is only the starting capacity; longer commands still grow the builder.
        StringBuilder cmd = new StringBuilder(144);
        StringBuilder headerBuilder;

        // HEADER
        if (AppState.deviceModel.equals("Unica") || AppState.deviceModel.equals("Dogma") || AppState.deviceModel.equals("Icon") || AppState.deviceModel.equals("SELENE") || AppState.deviceModel.equals("VEGA/HUB")) {
            headerBuilder = new StringBuilder();
            headerBuilder.append(user);
            headerBuilder.append(":");
        } else {
            headerBuilder = new StringBuilder();
        }
        // Both header forms end with one space, so the keyword that follows is separated from the
        // credentials, e.g. "1234 " for a model outside the list.
        String header = headerBuilder.append(password).append(" ").toString();

        // INSERTING PARTS (the SIM query is sent without header)
        switch (type) {
            case HOME_SEND:
                cmd.append(header);
                // position comes straight from the list click, and it matches the stored index
                // because the adapter displays this same list.
                HomeSmsButton homeButton = AppState.settingsStore.homeSmsButtons.get(position);
                // buttonType must not be null for the string switch; an unknown value adds no
                // keyword but its areas are still appended.
                switch (homeButton.buttonType) {
                    case "arm_perim":
                        cmd.append("per ");
                        break;
                    case "arm_all":
                        cmd.append("tot ");
                        break;
                    case "disarm":
                        cmd.append("dis ");
                        break;
                    case "area_query":
                        cmd.append("? ");
                        break;
                    default:
                        break;
                }
                if (homeButton.areas.size() > 0) {
                    for (CharSequence item : homeButton.areas) {
                        String itemText = item.toString();
                        // Each area must hold a decimal integer, or parseInt throws
                        // NumberFormatException; parsing drops leading zeros, so "03" is sent as
                        // 3.
                        int number = Integer.parseInt(itemText);
                        cmd.append(number);
                        cmd.append(" ");
                    }
                    // Cuts the space left after the last area; with no areas the keyword's own
                    // trailing space remains and is removed by the check after the switch.
                    cmd.setLength(cmd.length() - 1);
                }
                break;
            case OUT_SEND:
                cmd.append(header);
                StringHolder outButton = AppState.settingsStore.outSmsButtons.get(position);
                // buttonType must not be null; an unknown value adds no keyword but the areas are
                // still appended.
                switch (outButton.buttonType) {
                    case "out_off":
                        cmd.append("off ");
                        break;
                    case "out_on":
                        cmd.append("on ");
                        break;
                    case "out_query":
                        // The query form carries its own "?" and no trailing space, and the check
                        // below skips the areas for it.
                        cmd.append("out ?");
                        break;
                }
                // Example: password "1234" on a model outside the header list and an "out_on"
                // button with areas ["2"] give "1234 on 2".
                if (!outButton.buttonType.equals("out_query")) {
                    if (outButton.areas.size() > 0) {
                        for (CharSequence item : outButton.areas) {
                            String itemText = item.toString();
                            int number = Integer.parseInt(itemText);
                            cmd.append(number);
                            cmd.append(" ");
                        }
                        cmd.setLength(cmd.length() - 1);
                    }
                }
                break;
            // Sent bare, with no credentials; position is ignored.
            case SIM:
                cmd.append("INFO SIM");
                break;
            case PHOTO_REQ:
                // With zoneNumber "1" and mailNumber "2" this gives header + "cam1 mail2".
                cmd.append(header)
                        .append("cam")
                        .append(AppState.settingsStore.photoButtons.get(position).zoneNumber)
                        .append(" ")
                        .append("mail").append(AppState.settingsStore.photoButtons.get(position).mailNumber);
                break;
        }

        // The builder is never empty here, since every case appends at least the header or the SIM
        // text. Only one trailing slash or space is removed, e.g. a home "area_query" with no
        // areas turns "u1:1234 ? " into "u1:1234 ?".
        if (cmd.charAt(cmd.length() - 1) == '/' || cmd.charAt(cmd.length() - 1) == ' ') {
            cmd.deleteCharAt(cmd.length() - 1);
        }

        // launching intent to send SMS
        startSmsIntent(cmd.toString());
    }

    // page creating
    private View createHomePage(ViewGroup container, LayoutInflater inflater) {
        // page creating
        View homePage = inflater.inflate(R.layout.home_sms_pager, container, false);

        TextView emptyView = homePage.findViewById(android.R.id.empty);
        int arraySize = AppState.settingsStore.homeSmsButtons.size();
        if (arraySize > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go to add button panel
                AppState.homeSmsSettings = new HomeSmsButton();
                // -1 tells saveHomeButton to append rather than overwrite an existing index.
                AppState.selectedEntryIndex = -1;
                eventListener.showPage(Screen.ADD_HOME_SMS_BUTTON, null);
            }
        });

        // The adapter keeps the AppState list itself, so later changes to it show after
        // notifyDataSetChanged.
        homeAdapter = new HomeAdapter(getActivity(), R.layout.output_list_item, AppState.settingsStore.homeSmsButtons);
        // assign adapter on list
        ListView listView = homePage.findViewById(R.id.listViewHomeSms);
        listView.setAdapter(homeAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Immediately reset by sendCommand, which starts by clearing this flag.
                itemSelected = true;
                sendCommand(SmsSendType.HOME_SEND, position);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Shared with the options and delete dialogs; they read it later, so it must still
                // point into this list when they run.
                AppState.selectedEntryIndex = position;
                showButtonOptions(SmsType.HOME_SMS);
                // Returning true consumes the long press, so no ordinary item click (and no SMS)
                // follows it.
                return true;
            }
        });

        return homePage;
    }

    /**
     * Inflates the GSM page, which has just one clickable query; the 0 passed as position is not
     * used by the SIM case.
     */
    private View createGsmPage(ViewGroup container, LayoutInflater inflater) {
        // page creating
        View gsmPage = inflater.inflate(R.layout.gsm_sms_pager, container, false);

        TextView smsQuery = gsmPage.findViewById(R.id.smsGsmQuery);

        smsQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(SmsSendType.SIM, 0);
            }
        });

        return gsmPage;
    }

    /**
     * Same structure as createHomePage but over the outputs list, opening the output editor and
     * sending OUT_SEND commands.
     */
    private View createOutPage(ViewGroup container, LayoutInflater inflater) {
        // page creating
        View outputPage = inflater.inflate(R.layout.outputs_sms_pager, container, false);

        TextView emptyView = outputPage.findViewById(android.R.id.empty);
        int arraySize = AppState.settingsStore.outSmsButtons.size();

        if (arraySize > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go to add button panel
                AppState.outSmsButton = new StringHolder();
                AppState.selectedEntryIndex = -1;
                eventListener.showPage(Screen.ADD_OUT_SMS_BUTTON, null);
            }
        });

        outAdapter = new OutAdapter(getActivity(), R.layout.output_list_item, AppState.settingsStore.outSmsButtons);
        // assign adapter on list
        ListView listView = outputPage.findViewById(R.id.listViewOutputSms);
        listView.setAdapter(outAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemSelected = true;
                sendCommand(SmsSendType.OUT_SEND, position);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AppState.selectedEntryIndex = position;
                showButtonOptions(SmsType.OUT_SMS);
                return true;
            }
        });

        return outputPage;
    }

    /**
     * Same structure as createHomePage but over the photo list, opening the photo editor and
     * sending PHOTO_REQ commands.
     */
    private View createPhotoPage(ViewGroup container, LayoutInflater inflater) {
        // page creating
        View photoPage = inflater.inflate(R.layout.photo_sms_pager, container, false);

        TextView emptyView = photoPage.findViewById(android.R.id.empty);
        int arraySize = AppState.settingsStore.photoButtons.size();

        if (arraySize > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go to add button panel
                AppState.photoButton = new ThreeStringHolder();
                AppState.selectedEntryIndex = -1;
                eventListener.showPage(Screen.ADD_PHOTO_BUTTON, null);
            }
        });

        photoAdapter = new PhotoAdapter(getActivity(), R.layout.output_list_item, AppState.settingsStore.photoButtons);
        // assign adapter on list
        ListView listView = photoPage.findViewById(R.id.listViewPhotoSms);
        listView.setAdapter(photoAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemSelected = true;
                sendCommand(SmsSendType.PHOTO_REQ, position);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AppState.selectedEntryIndex = position;
                showButtonOptions(SmsType.PHOTO_SMS);
                return true;
            }
        });

        return photoPage;
    }


    /**
     * Opens the messaging app on an "sms:" URI with the text in the "sms_body" extra, so the
     * message is only prefilled and the user still sends it there. startActivity throws
     * ActivityNotFoundException when no app handles the intent.
     */
    private void startSmsIntent(String text) {
        Intent smsIntent = new Intent(
                android.content.Intent.ACTION_VIEW,
                Uri.parse("sms:" + phoneNumber)
        );
        smsIntent.putExtra("sms_body", text);
        startActivity(smsIntent);
    }

    /**
     * Reports whether a list item was clicked since the flag was last cleared; sendCommand clears
     * it during the same click.
     */
    public boolean isItemSelected() {
        return itemSelected;
    }

    public void setItemSelected(boolean itemSelected) {
        this.itemSelected = itemSelected;
    }

    /**
     * Writes AppState.homeSmsSettings back into the home list: appended when selectedEntryIndex is
     * -1, otherwise set at that index (an index of 2 replaces the third entry). The whole list is
     * then re-serialized under "HomeSmsButtonArray" for the current device. The fragment must be
     * attached, because getActivity() is dereferenced.
     */
    public void saveHomeButton() {
        if (AppState.selectedEntryIndex == -1)
            AppState.settingsStore.homeSmsButtons.add(AppState.homeSmsSettings);
        else
            AppState.settingsStore.homeSmsButtons.set(AppState.selectedEntryIndex, AppState.homeSmsSettings);

        String userDataStorage = new StringBuilder()
                .append("device_data_")
                .append(AppState.idCurrDevice)
                .toString();
        // Re-derived from the current device id instead of reusing the field, so the write goes to
        // the store of whichever device is current now.
        preferences = getActivity().getSharedPreferences(userDataStorage, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = preferences.edit();
        prefsEdit.putString("HomeSmsButtonArray", new Gson().toJson(AppState.settingsStore.homeSmsButtons));
        prefsEdit.commit();


        // Null when the home page has not been instantiated yet; the list is still saved and is
        // shown once the page is built.
        if (homeAdapter != null)
            homeAdapter.notifyDataSetChanged();
    }

    /**
     * Same add-or-replace and save steps as saveHomeButton, for AppState.outSmsButton and the
     * "OutSmsButtonArray" key.
     */
    public void saveOutButton() {
        if (AppState.selectedEntryIndex == -1)
            AppState.settingsStore.outSmsButtons.add(AppState.outSmsButton);
        else
            AppState.settingsStore.outSmsButtons.set(AppState.selectedEntryIndex, AppState.outSmsButton);

        String userDataStorage = new StringBuilder()
                .append("device_data_")
                .append(AppState.idCurrDevice)
                .toString();
        preferences = getActivity().getSharedPreferences(userDataStorage, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = preferences.edit();
        prefsEdit.putString("OutSmsButtonArray", new Gson().toJson(AppState.settingsStore.outSmsButtons));
        prefsEdit.commit();


        if (outAdapter != null)
            outAdapter.notifyDataSetChanged();
    }

    /**
     * Same add-or-replace and save steps as saveHomeButton, for AppState.photoButton and the
     * "PhotoButtonArray" key.
     */
    public void savePhotoButton() {
        if (AppState.selectedEntryIndex == -1)
            AppState.settingsStore.photoButtons.add(AppState.photoButton);
        else
            AppState.settingsStore.photoButtons.set(AppState.selectedEntryIndex, AppState.photoButton);

        String userDataStorage = new StringBuilder()
                .append("device_data_")
                .append(AppState.idCurrDevice)
                .toString();
        preferences = getActivity().getSharedPreferences(userDataStorage, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = preferences.edit();
        prefsEdit.putString("PhotoButtonArray", new Gson().toJson(AppState.settingsStore.photoButtons));
        prefsEdit.commit();


        if (photoAdapter != null)
            photoAdapter.notifyDataSetChanged();
    }

    // PAGE LISTENER
    private class PageListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
        }

    }

    // CUSTOM ADAPTERS
    // for outputs entry list
    private class OutAdapter extends ArrayAdapter<StringHolder> {

        Context context;
        int layoutRes;
        /**
         * Holds only the holder of the row most recently passed to getView.
         */
        ViewHolder holder;
        ArrayList<StringHolder> items;

        OutAdapter(Context context, int layoutRes, ArrayList<StringHolder> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
            this.context = context;
            this.items = items;
        }

        // Returns the number of items in the Data object
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // if there is a recyclable item, use it
            if (convertView == null) {
                // The context must be an Activity for this cast; it is created with getActivity().
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutRes, parent, false);

                // Get the item view elements, save in holder and tag the holder on the item
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.out_image_view);
                holder.label = convertView.findViewById(R.id.out_text_view);
                convertView.setTag(holder);
            } else {
                // Re-use the holder from tag to populate the views in the item again
                holder = (ViewHolder) convertView.getTag();
            }

            // An unmatched type sets no image, so the row keeps whatever icon its recycled view
            // had; a null buttonType throws.
            switch (items.get(position).buttonType) {
                case "out_on":
                    holder.icon.setImageResource(R.drawable.ic_lampa_accesa);
                    break;
                case "out_off":
                    holder.icon.setImageResource(R.drawable.ic_lampa_spenta);
                    break;
                case "out_query":
                    holder.icon.setImageResource(R.drawable.ic_lampa_unk);
                    break;
            }

            holder.label.setText(items.get(position).buttonName);
            // return the row item view
            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView label;
        }

    }

    // for home entry list
    private class HomeAdapter extends ArrayAdapter<HomeSmsButton> {

        Context context;
        int layoutRes;
        ViewHolder holder;
        ArrayList<HomeSmsButton> items;

        HomeAdapter(Context context, int layoutRes, ArrayList<HomeSmsButton> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
            this.context = context;
            this.items = items;
        }

        // Returns the number of items in the Data object
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // if there is a recyclable item, use it
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutRes, parent, false);

                // Get the item view elements, save in holder and tag the holder on the item
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.out_image_view);
                holder.label = convertView.findViewById(R.id.out_text_view);
                convertView.setTag(holder);
            } else {
                // Re-use the holder from tag to populate the views in the item again
                holder = (ViewHolder) convertView.getTag();
            }

            switch (items.get(position).buttonType) {
                case "arm_all":
                    holder.icon.setImageResource(R.drawable.ic_ins_ab);
                    break;
                case "disarm":
                    holder.icon.setImageResource(R.drawable.ic_disins_ab);
                    break;
                case "arm_perim":
                    holder.icon.setImageResource(R.drawable.ic_ins_perim_ab);
                    break;
                case "area_query":
                    holder.icon.setImageResource(R.drawable.ic_ins_unk);
                    break;
            }

            holder.label.setText(items.get(position).buttonName);
            // return the row item view
            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView label;
        }

    }

    // for photo entry list
    private class PhotoAdapter extends ArrayAdapter<ThreeStringHolder> {

        Context context;
        int layoutRes;
        ViewHolder holder;
        ArrayList<ThreeStringHolder> items;

        PhotoAdapter(Context context, int layoutRes, ArrayList<ThreeStringHolder> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
            this.context = context;
            this.items = items;
        }

        // Returns the number of items in the Data object
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // if there is a recyclable item, use it
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutRes, parent, false);

                // Get the item view elements, save in holder and tag the holder on the item
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.out_image_view);
                holder.label = convertView.findViewById(R.id.out_text_view);
                convertView.setTag(holder);
            } else {
                // Re-use the holder from tag to populate the views in the item again
                holder = (ViewHolder) convertView.getTag();
            }

            holder.icon.setImageResource(R.drawable.ic_foto);

            holder.label.setText(items.get(position).buttonName);
            // return the row item view
            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView label;
        }

    }

    // for pager adapter
    class SmsPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        /**
         * The page last reported by setPrimaryItem; null until the pager first sets one.
         */
        private View currentView;

        @Override
        public int getCount() {
            return (AppState.deviceModel.equals("One")) ? 2 : 4;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages, which
            // re-runs the empty-hint checks and adapter setup.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own root view, as instantiateItem returns the inflated view
            // itself.
            return object == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String pageTitle = "";

            if (AppState.deviceModel.equals("One")) {
                switch (position) {
                    case 0:
                        pageTitle = getString(R.string.barHome);
                        break;
                    case 1:
                        pageTitle = getString(R.string.barPhoto);
                        break;
                    default:
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        pageTitle = getString(R.string.barHome);
                        break;
                    case 1:
                        pageTitle = getString(R.string.barCommands);
                        break;
                    case 2:
                        pageTitle = getString(R.string.barPhoto);
                        break;
                    case 3:
                        pageTitle = getString(R.string.barGsm);
                        break;
                    default:
                        break;
                }
            }

            return pageTitle;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Activity activity = getActivity();
            if (activity == null) {
                // Returns null while the fragment is detached, so no page is added.
                return null;
            }

            LayoutInflater inflater = activity.getLayoutInflater();
            View currentPage = null;

            if (AppState.deviceModel.equals("One")) {
                switch (position) {
                    case 0:
                        currentPage = createHomePage(container, inflater);
                        break;
                    case 1:
                        currentPage = createPhotoPage(container, inflater);
                        break;
                    default:
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        currentPage = createHomePage(container, inflater);
                        break;
                    case 1:
                        currentPage = createOutPage(container, inflater);
                        break;
                    case 2:
                        currentPage = createPhotoPage(container, inflater);
                        break;
                    case 3:
                        currentPage = createGsmPage(container, inflater);
                        break;
                    default:
                        break;
                }
            }

            // A position outside the mapping yields null and nothing is added to the container.
            if (currentPage != null)
                container.addView(currentPage);

            return currentPage;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the current page so confirmDeleteButton can find its empty hint.
            currentView = (View) object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        View getCurrentView() {
            return currentView;
        }
    }

    // ACTIVITY AND FRAGMENT LIFECYCLE METHODS
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Check interface implementation
            try {
                eventListener = (OnHomeSmsEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnHomeSmsEventListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get user data storage
        String userDataStorage = new StringBuilder()
                .append("device_data_")
                .append(AppState.idCurrDevice)
                .toString();
        preferences = getActivity().getSharedPreferences(userDataStorage, Context.MODE_PRIVATE);
        // RELOAD SMS BUTTON ARRAYS if SAVED INSTANCE STATE ISN'T AVAILABLE
        if (savedInstanceState == null) {
            // Load Photo SMS button settings array
            if (preferences.contains("PhotoButtonArray")) {
                String savedPhotoArray = preferences.getString("PhotoButtonArray", null);
                // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList,
                // letting add and remove work later; a stored "[]" yields an empty list.
                List<ThreeStringHolder> savedPhotoList = Arrays.asList(new Gson().fromJson(savedPhotoArray, ThreeStringHolder[].class));
                AppState.settingsStore.photoButtons = new ArrayList<>(savedPhotoList);
            }
            // Load Out SMS button settings array
            if (preferences.contains("OutSmsButtonArray")) {
                String savedOutArray = preferences.getString("OutSmsButtonArray", null);
                List<StringHolder> savedOutList = Arrays.asList(new Gson().fromJson(savedOutArray, StringHolder[].class));
                AppState.settingsStore.outSmsButtons = new ArrayList<>(savedOutList);
            }
            // Load Home SMS button settings array
            if (preferences.contains("HomeSmsButtonArray")) {
                String savedHomeArray = preferences.getString("HomeSmsButtonArray", null);
                List<HomeSmsButton> savedHomeList = Arrays.asList(new Gson().fromJson(savedHomeArray, HomeSmsButton[].class));
                AppState.settingsStore.homeSmsButtons = new ArrayList<>(savedHomeList);
            }
        }

        // The preference key comes from a string resource and defaults to "" when unset.
        phoneNumber = preferences.getString(getActivity().getString(R.string.keyPhoneNumber), "");
        user = AppState.deviceUsers.get(AppState.idCurrDevice);
        password = AppState.devicePasswords.get(AppState.idCurrDevice);
        itemSelected = false;

        return inflater.inflate(R.layout.home_sms_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen as current in shared state each time it becomes visible.
        AppState.currentScreen = Screen.HOME_SMS;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // getting view elements
        // VIEW PAGER
        viewPager = view.findViewById(R.id.viewpager_sms);
        pagerAdapter = new SmsPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Always starts on the Home page, which is position 0 in both layouts.
        viewPager.setCurrentItem(0);

        // TAB STRIP
        SlidingTabLayout tabs = view.findViewById(R.id.sliding_tabs_sms);
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(new PageListener());

        // PAGER SCROLL LISTENER
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (AppState.deviceModel.equals("Unica") || AppState.deviceModel.equals("Dogma") || AppState.deviceModel.equals("Icon") || AppState.deviceModel.equals("SELENE") || AppState.deviceModel.equals("VEGA/HUB")) {
                    // Position 3 is the GSM page only in the four-page layout; for other models
                    // the flag keeps its last value.
                    gsmPageSelected = (position == 3);
                }
                // Runs after gsmPageSelected is updated, so the rebuilt options menu sees the new
                // value; the fragment must be attached, since getActivity() is dereferenced.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
