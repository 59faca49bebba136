/*
 * Builds the device utility page and keeps it in step with the flags held in AppState.deviceStore.
 * setupViews first makes every optional row visible, hides the rows whose flag is off, sets the
 * toggle icons and labels, and attaches a click handler to each row. Most handlers ask the host,
 * through OnUtilityListener, whether the connection is up, and show a short toast if not.
 * Otherwise they clear ReqOrder, put a value in ReqValue on AppState.connection, and then call one
 * of its command methods. Some commands first pass through a confirmation dialog. Setting the
 * password takes two chained dialogs that share the pass field.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvoria.mymes.R;

/**
 * Utility page for the device: shows one row per device command, hides the rows the current device
 * state does not support, and sends each command through the shared AppState.connection
 * object.
 */
public class UtilityFragment extends Fragment {

    /**
     * Host activity, set in onAttach; every handler except the user-list one calls
     * getConnectionStatus on it before sending anything.
     */
    private OnUtilityListener listener;
    /**
     * Holds the first password entry between the two password dialogs; the confirm dialog's OK
     * handler reads it after the first dialog has closed.
     */
    private String pass;

    /**
     * Inflates with attachToRoot false, as onCreateView must, because the fragment manager adds
     * the returned view to the container itself. It then passes that root to setupViews, so the
     * lookups search this view rather than the window.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.fragment_utility, container, false);

        TextView title = (TextView) v.findViewById(R.id.infoTitleInt);
        title.setText(R.string.barUtility);

        setupViews(v);
        
        return v;
    }
    
    
    // The host activity must implement OnUtilityListener
    @Override
    public void onAttach(Context context) {
        // The cast runs only when the context is an Activity. A non-Activity context leaves
        // listener unchanged, and an Activity that lacks the interface gets a ClassCastException
        // naming it.
        super.onAttach(context);
        if (context instanceof Activity)
            try {
                listener = (OnUtilityListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement OnUtilityListener");
            }
    }
    
    //Modifying UI components
    public void setupViews(View vi) {

        // A non-null argument is searched directly. For null, the activity window's decor view is
        // searched instead, which lets the page be refreshed after creation by calling
        // setupViews(null). If the fragment has no activity, the method returns with nothing
        // changed.
        View v = null;
        if (vi == null) {
            if (getActivity() == null)
                return;
            Window w = getActivity().getWindow();
            v = w.getDecorView();
        }
        else
            v = vi;

        // Each optional row has its own separator view, and every rule below hides the two
        // together so a hidden row leaves no divider behind.
        final LinearLayout utilSetUser = (LinearLayout) v
                .findViewById(R.id.llUtilSetUser);
        final LinearLayout utilSetPw = (LinearLayout) v
                .findViewById(R.id.llUtilSetPw);
        final LinearLayout utilManageUsers = (LinearLayout) v
                .findViewById(R.id.llManageUsers);
        final LinearLayout utilManut = (LinearLayout) v
                .findViewById(R.id.llManut);
        final LinearLayout utilTestSensor = (LinearLayout) v
                .findViewById(R.id.llTestSensor);
        final LinearLayout utilTestSiren = (LinearLayout) v
                .findViewById(R.id.llTestSiren);
        final LinearLayout utilLocUsrTastDeafult = (LinearLayout) v
                .findViewById(R.id.llLocUsrTastDeafult);
        final LinearLayout utilLocUsrTastDelete = (LinearLayout) v
                .findViewById(R.id.llLocUsrTastDelete);
        final LinearLayout utilRadioCom = (LinearLayout) v
                .findViewById(R.id.llRadioCom);
        // The tag row has no separator and appears in neither the reset list nor any rule, so
        // setupViews never changes its visibility; only its label and icon follow tagAssigned.
        final LinearLayout utilTag = (LinearLayout) v.findViewById(R.id.llTag);
        final LinearLayout utilOnDemand = (LinearLayout) v
                .findViewById(R.id.llOnDemand);
        final TextView utilTagTV = (TextView) v.findViewById(R.id.utilTagTv);
        final TextView utilRadioComTv = (TextView) v
                .findViewById(R.id.utilRadioComTv);

        final View utilSetUserSep = v.findViewById(R.id.llUtilSetUserSep);
        final View utilSetPwSep = v.findViewById(R.id.llUtilSetPwSep);
        final View utilManageUsersSep = v.findViewById(R.id.llManageUsersSep);
        final View utilLocUsrTastDefaultSep = v
                .findViewById(R.id.llUtilTastDefaultSep);
        final View utilLocUsrTastDeleteSep = v
                .findViewById(R.id.llUtilTastDeleteSep);
        final View utilManutSep = v.findViewById(R.id.llManutSep);
        final View utilTestSensorSep = v.findViewById(R.id.llTestSensorSep);
        final View utilTestSirenSep = v.findViewById(R.id.llTestSirenSep);
        final View utilRadioComSep = v.findViewById(R.id.llRadioComSep);
        final View utilOnDemandSep = v.findViewById(R.id.llOnDemandSep);

        final ImageView utilManutImg = (ImageView) v
                .findViewById(R.id.utilManutImg);
        final ImageView utilTestSensorImg = (ImageView) v
                .findViewById(R.id.utilTestSensorImg);
        final ImageView utilTagImg = (ImageView) v
                .findViewById(R.id.utilTagImg);

        final ImageView utilRadioComImg = (ImageView) v
                .findViewById(R.id.utilRadioComImg);

        final ImageView utilOnDemandImg = (ImageView) v
                .findViewById(R.id.utilOnDemandImg);

        // Each row is shown again first, so a refresh hides only the rows the current flags leave
        // out and shows one whose flag has since turned true.
        for (View row : new View[] {utilManageUsers, utilManageUsersSep, utilSetUser, utilSetPw, utilSetUserSep,
                utilSetPwSep, utilLocUsrTastDeafult, utilLocUsrTastDelete, utilLocUsrTastDefaultSep,
                utilLocUsrTastDeleteSep, utilRadioCom, utilRadioComSep, utilManut, utilManutSep, utilTestSensor,
                utilTestSensorSep, utilTestSiren, utilTestSirenSep, utilOnDemand, utilOnDemandSep})
            row.setVisibility(View.VISIBLE);
        // An empty users collection hides the entry to the user list, since that page would have
        // nothing to show.
        if (AppState.deviceStore.users.isEmpty())
        {
            utilManageUsers.setVisibility(View.GONE);
            utilManageUsersSep.setVisibility(View.GONE);
        }

        // One flag controls both the set-user and set-password rows, so they are always shown or
        // hidden as a pair.
        if (AppState.deviceStore.userSetupEnabled == false) {
            utilSetUser.setVisibility(View.GONE);
            utilSetPw.setVisibility(View.GONE);
            utilSetUserSep.setVisibility(View.GONE);
            utilSetPwSep.setVisibility(View.GONE);
        }

        // The default and delete rows are likewise tied to a single flag and hidden together with
        // both separators.
        if (AppState.deviceStore.tastSetupEnabled == false) {
            utilLocUsrTastDeafult.setVisibility(View.GONE);
            utilLocUsrTastDelete.setVisibility(View.GONE);
            utilLocUsrTastDefaultSep.setVisibility(View.GONE);
            utilLocUsrTastDeleteSep.setVisibility(View.GONE);
        }

        if (AppState.deviceStore.radioComAvailable == false) {
            utilRadioCom.setVisibility(View.GONE);
            utilRadioComSep.setVisibility(View.GONE);
        }

        if (AppState.deviceStore.manutAvailable == false) {
            utilManut.setVisibility(View.GONE);
            utilManutSep.setVisibility(View.GONE);
        }

        if (AppState.deviceStore.testSensorAvailable == false) {
            utilTestSensor.setVisibility(View.GONE);
            utilTestSensorSep.setVisibility(View.GONE);
        }

        if (AppState.deviceStore.testSirenAvailable == false) {
            utilTestSiren.setVisibility(View.GONE);
            utilTestSirenSep.setVisibility(View.GONE);
        }

        if (AppState.deviceStore.onDemandAvailable == false) {
            utilOnDemand.setVisibility(View.GONE);
            utilOnDemandSep.setVisibility(View.GONE);
        }

        // SET USER
        utilSetUser.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // check connection
                if (listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            R.string.comConnAbsent,
                            Toast.LENGTH_SHORT).show();
                } else {

                    // The dialog is built on the activity, not the application context, because an
                    // AlertDialog needs an activity window. The text box is created inside the
                    // handler, so each click starts from an empty field.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());

                    builder.setTitle(R.string.util_set_user);
                    final EditText input = new EditText(getActivity());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);

                    builder.setView(input);

                    builder.setPositiveButton(R.string.new_config_ok_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The command methods take no arguments, so the request fields
                                    // are written first. ReqOrder is cleared and ReqValue gets the
                                    // typed name exactly as entered, including an empty string
                                    // when nothing was typed.
                                    AppState.connection.ReqOrder = "";
                                    AppState.connection.ReqValue = input
                                            .getText().toString();
                                    AppState.connection.setUserNameInDevice();

                                }
                            });

                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });

                    builder.show();
                }
            }
        });

        utilSetPw.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // check connection
                if (listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            R.string.comConnAbsent,
                            Toast.LENGTH_SHORT).show();
                } else {

                    // Setting a password needs two dialogs. The first collects the password and
                    // its OK button opens the second. Only the second dialog's OK button can send
                    // a command.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());

                    builder.setTitle(R.string.util_set_pw);
                    final EditText input = new EditText(getActivity());
                    // The password transformation only masks the characters on screen; getText
                    // still returns the plain text that is compared and sent.
                    input.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    builder.setView(input);

                    builder.setPositiveButton(R.string.new_config_ok_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // The first entry goes into the field instead of a local
                                    // variable, and the confirm dialog's listener compares against
                                    // it later.
                                    pass = input.getText().toString();
                                    // richiedo di confermare la password
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            getActivity());

                                    builder.setTitle(R.string.util_reset_pw);
                                    // This input and the builder above shadow the outer ones with
                                    // the same names. The handlers nested below therefore read the
                                    // confirmation box, not the first entry.
                                    final EditText input = new EditText(
                                            getActivity());
                                    input.setTransformationMethod(PasswordTransformationMethod
                                            .getInstance());
                                    builder.setView(input);

                                    builder.setPositiveButton(
                                            R.string.new_config_ok_ok,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {

                                                    String secondPass = input
                                                            .getText()
                                                            .toString();

                                                    // Only an exact, case-sensitive match sends the
                                                    // password, and the confirmation text is what gets
                                                    // sent. For example, "abc" then "abc" sends "abc";
                                                    // "abc" then "abd" only shows the mismatch toast.
                                                    // Two empty entries also match and send an empty
                                                    // value.
                                                    if (secondPass
                                                            .equals(pass)) {
                                                        AppState.connection.ReqOrder = "";
                                                        AppState.connection.ReqValue = secondPass;
                                                        AppState.connection.setUserPwInDevice();

                                                    } else
                                                        Toast.makeText(
                                                                getActivity(),
                                                                R.string.util_not_match_pw,
                                                                Toast.LENGTH_LONG)
                                                                .show();

                                                }
                                            });

                                    // Cancel on the confirm dialog closes only that dialog. The
                                    // first dialog has already closed after its OK button, so
                                    // nothing is sent.
                                    builder.setNegativeButton(
                                            R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    dialog.cancel();
                                                }
                                            });

                                    builder.show();

                                }
                            });

                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });

                    builder.show();

                }

            }
        });

        // Opening the user list only navigates through the host and sends no command, so it skips
        // the connection check.
        utilManageUsers.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showPage(Screen.USERS_LIST, null);
            }
        });

        utilManut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // check connection
                if (listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            R.string.comConnAbsent,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // ReqValue is the opposite of the current flag, so each click requests a
                    // toggle. For example, with manutActive true it sends "0", and with it false
                    // it sends "1". The flag itself is not changed here.
                    AppState.connection.ReqOrder = "";
                    if (AppState.deviceStore.manutActive)
                        AppState.connection.ReqValue = String.valueOf(0);
                    else
                        AppState.connection.ReqValue = String.valueOf(1);

                    AppState.connection.setTestManut();
                }
            }
        });

        utilTestSensor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // check connection
                if (listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            R.string.comConnAbsent,
                            Toast.LENGTH_SHORT).show();
                } else {
                    AppState.connection.ReqOrder = "";
                    // Same toggle rule as maintenance: testSensorActive true sends "0", false
                    // sends "1".
                    if (AppState.deviceStore.testSensorActive)
                        AppState.connection.ReqValue = String.valueOf(0);
                    else
                        AppState.connection.ReqValue = String.valueOf(1);

                    AppState.connection.setTestSensorWalk();
                }
            }
        });

        utilTestSiren.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // check connection
                if (listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            R.string.comConnAbsent,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The siren test is not a toggle, and no flag is read here, so both request
                    // fields are left empty.
                    AppState.connection.ReqOrder = "";
                    AppState.connection.ReqValue = "";

                    AppState.connection.setTestSiren();
                }
            }
        });

        utilLocUsrTastDeafult.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // check connection
                if (listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            R.string.comConnAbsent,
                            Toast.LENGTH_SHORT).show();
                } else {//richiedo conferma
                    // No command is sent from this click; it only opens the confirmation dialog,
                    // which sends the command on Yes.
                    confirmDefaultTask();
                }
            }
        });

        utilLocUsrTastDelete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // check connection
                if (listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            R.string.comConnAbsent,
                            Toast.LENGTH_SHORT).show();
                } else {//richiedo conferma
                    confirmDeleteTask ();

                }
            }
        });

        utilRadioCom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // check connection
                if (listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            R.string.comConnAbsent,
                            Toast.LENGTH_SHORT).show();
                } else {
                    AppState.connection.ReqOrder = "";
                    // Toggle rule again: with radioComActive true the row asks to switch off with
                    // "0", otherwise it asks to switch on with "1". This matches the disable or
                    // enable label set at the end of setupViews.
                    AppState.connection.ReqValue = AppState.deviceStore.radioComActive ? "0"
                            : "1";

                    AppState.connection.setLocUsrRadiocomSet();
                }
            }
        });

        utilOnDemand.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // check connection
                if (listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            R.string.comConnAbsent,
                            Toast.LENGTH_SHORT).show();
                } else {
                    AppState.connection.ReqOrder = "";
                    // Same toggle, driven by onDemandActive: "0" when it is active, "1" when it is
                    // not.
                    AppState.connection.ReqValue = AppState.deviceStore.onDemandActive ? "0"
                            : "1";

                    AppState.connection.setLocUsrOnDemandSet();
                }
            }
        });

        utilTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // check connection
                if (listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            R.string.comConnAbsent,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // With a tag assigned, the click goes to a confirmation dialog that sends "0".
                    // Without one, the click sends "1" at once and needs no confirmation.
                    if (AppState.deviceStore.tagAssigned) {// rimuovo il box assegnato
                        // confirm
                        confirmTagDelete();
                    } else// mostra la postazione box
                    {
                        AppState.connection.ReqOrder = "";
                        AppState.connection.ReqValue = "1";

                        // The host's reloadList is called with this message, timeout 0,
                        // catchResponse false, what 1 and index 0. This call comes before the tag
                        // command is sent.
                        listener.reloadList(getString(R.string.util_tag_add_box),0,false,1,0);

                        AppState.connection.setLocUsrTagSet();
                    }
                }
            }
        });

        // The icons follow the flags: an active flag shows the closed-state icon and an inactive
        // one the open-state icon. Because setupViews sets them on each call, a refresh redraws
        // them from the current flags.
        if (AppState.deviceStore.manutActive)
            utilManutImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
        else
            utilManutImg.setImageResource(R.drawable.ic_stato_zona_aperto);

        if (AppState.deviceStore.testSensorActive)
            utilTestSensorImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
        else
            utilTestSensorImg
                    .setImageResource(R.drawable.ic_stato_zona_aperto);

        if (AppState.deviceStore.onDemandActive)
            utilOnDemandImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
        else
            utilOnDemandImg.setImageResource(R.drawable.ic_stato_zona_aperto);

        // The label names the action the next click will perform: delete when a tag is assigned,
        // add when none is.
        if (AppState.deviceStore.tagAssigned) {
            utilTagTV.setText(R.string.util_tag_del);
            utilTagImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
        } else {
            utilTagTV.setText(R.string.util_tag_add);
            utilTagImg.setImageResource(R.drawable.ic_stato_zona_aperto);
        }

        // The radio label likewise offers the opposite of the current state, a disable label when
        // radioComActive is true and an enable label when it is false.
        if (AppState.deviceStore.radioComActive) {
            utilRadioComTv.setText(R.string.util_radiocom_disabil);
            utilRadioComImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
        } else {
            utilRadioComTv.setText(R.string.util_radiocom_abil);
            utilRadioComImg.setImageResource(R.drawable.ic_stato_zona_aperto);
        }
    }
    
    /**
     * Asks for confirmation before restoring the default. One listener serves both buttons and
     * switches on which. Only BUTTON_POSITIVE sends the command with empty request fields.
     * BUTTON_NEGATIVE does nothing, and the AlertDialog closes itself after either button.
     */
    private void confirmDefaultTask() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AppState.connection.ReqOrder = "";
                        AppState.connection.ReqValue = "";

                        AppState.connection.setLocUsrTastDefault();

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        // The Yes and No labels are resolved to strings here, while the title and message are
        // passed as resource ids.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.op_confirm)
                .setTitle(R.string.util_tast_default)
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener)

                .show();
    }
    
    /**
     * Same confirmation pattern as confirmDefaultTask, with the delete title and the delete
     * command; a No answer sends nothing.
     */
    private void confirmDeleteTask () {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AppState.connection.ReqOrder = "";
                        AppState.connection.ReqValue = "";

                        AppState.connection.setLocUsrTastDelete();

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.op_confirm)
                .setTitle(R.string.util_tast_delete)
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener)

                .show();
    }
    
    /**
     * Confirms removal of the assigned tag. On Yes it sends the same tag command as the add path,
     * with ReqValue "0" instead of "1". Unlike the add path, it does not call reloadList.
     */
    private void confirmTagDelete() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AppState.connection.ReqOrder = "";
                        AppState.connection.ReqValue = "0";

                        AppState.connection.setLocUsrTagSet();

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.op_confirm)
                .setTitle(R.string.util_tag_del)
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener)

                .show();

    }


    /**
     * Callbacks the host activity provides. Navigation and a list reload are delegated to it, and
     * it reports the connection state that gates every device command here.
     */
    public interface OnUtilityListener {
        public void showPage(Screen page, Bundle data);

        /**
         * Used only by the tag-add path, which passes a message, a timeout of 0, catchResponse
         * false, what 1 and index 0.
         */
        public void reloadList(String msg,
                               int timeout,
                               boolean catchResponse,
                               int what,
                               int index);

        /**
         * Compared against ConnectionState.isConnected; any other value is treated as no
         * connection and brings up the comConnAbsent toast.
         */
        public ConnectionState getConnectionStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recorded on every resume so the shared AppState knows this page is the
        // one shown.
        AppState.currentScreen=Screen.UTILITY;
    }
}
