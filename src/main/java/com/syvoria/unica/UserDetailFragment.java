/*
 * Shows one user of AppState.deviceStore.users, chosen by userIndex, and sends that user's
 * commands through AppState.connection. onCreate reads the index from the saved state or, if there
 * is none, from the arguments under "curr_user". refreshViews then sets the name, hides rows
 * according to the user's view flags, picks labels and icons from the current state and wires
 * every click listener. Each action first checks the connection status given by the host activity,
 * then fills ReqOrder with the user index and ReqValue before calling a connection method. Reset
 * and delete actions go through a yes/no dialog that checks the connection again before sending.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvoria.mymes.R;

/**
 *
 * A fragment representing a single Scheduler (User) detail screen.
 */

public class UserDetailFragment extends Fragment {

    /**
     * Definizione dell'interfaccia OnUserDetailEventListener: resa pubblica.
     * Gli oggetti che implementeranno l'interfaccia potranno far eseguire un codice specifico
     * con questa interfaccia.
     */

    public interface OnUserDetailEventListener {
        /**
         * Ritorna lo stato della connessione.
         */
        ConnectionState getConnectionStatus();

        /**
         * Forces reloading list.
         * @param msg The msg to display in progress dialog.
         * @param timeout Timeout value.
         * @param catchResponse true if waiting for response, otherwise false.
         * @param what The kind of dialog or reload requested.
         * @param index The index of the Scheduler/User.
         */

        public void reloadList(String msg, int timeout, boolean catchResponse, int what, int index);
    }

    /**
     * Listener main Activity.
     */

    private OnUserDetailEventListener listener = null;

    /**
     * Index of the selected Scheduler/User.
     */

    private int userIndex = -1;

    /**
     * Called to do initial creation of a fragment.
     * When application is killed by system the saved instance state mecanism
     * recreates the fragment by passing the saved Bundle to onCreate().
     * @param savedInstanceState If the fragment is being re-created from a previous saved state,
     *                           this is the state. Otherwise it is null.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state takes precedence over the arguments; with neither one the method returns and
        // userIndex keeps -1, and a Bundle without the key gives 0.
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            savedInstanceState = this.getArguments();
            if (savedInstanceState == null)
                return;
        }
        userIndex = savedInstanceState.getInt("curr_user", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * Attach (connect) this fragment with the defined layout.
         * Inflate the layout for this fragment.
         * Returns the View for the fragment's UI, or null.
         */

        return inflater.inflate(R.layout.user_detail_fragment, container, false);
    }

    /**
     * Refreshes the views once the layout has been created.
     */

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Passing the newly inflated view makes the lookups run in this fragment's layout instead
        // of the activity's decor view.
        refreshViews(view);
    }

    /**
     * Called to ask the fragment to save its current dynamic state, so it can be later
     * reconstructed in a new instance of its process is restarted.
     * Saves the index of the current user.
     * @param outState Bundle in which to place your saved state.
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that onCreate reads, so a recreated fragment shows the same
        // user again.
        outState.putInt("curr_user", userIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * Called when the Fragment is visible to the user. This is generally tied to Activity.onStart of the containing
     * Activity's lifecycle.
     */

    @Override
    public void onResume() {
        super.onResume();
        // Marks the user detail screen as current in the shared app state each time the fragment
        // resumes.
        AppState.currentScreen = Screen.USER_DETAIL;
    }

    /**
     * Called when a fragment is first attached to its context.
     * @param context The device context.
     */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast; a host without OnUserDetailEventListener fails at
        // attach, and every click handler and dialog below calls that listener.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (OnUserDetailEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnUserDetailEventListener");
            }
        }
    }

    /**
     * Update view.
     * @param view The view handler.
     */

    public void refreshViews(View view) {
        // A null view falls back to the activity's decor view, so the method can refresh an
        // already shown screen; without an attached activity it does nothing.
        if (view == null) {
            if (getActivity() == null)
                return;
            view = getActivity().getWindow().getDecorView();
        }
        TextView textView = view.findViewById(R.id.idUsrDetailTitle);
        // Every check below reads the users entry at userIndex again, so the index must point
        // inside the list each time the views are refreshed.
        textView.setText(AppState.deviceStore.users.get(userIndex).name);
        ImageView imageView = view.findViewById(R.id.imgUserAbil);
        LinearLayout ll_tastDefault = view.findViewById(R.id.llTastDeafult);
        LinearLayout ll_tastDelete = view.findViewById(R.id.llTastDelete);
        View viewTastDelete = view.findViewById(R.id.llUtilTastDeleteSep);
        View viewTastDefault = view.findViewById(R.id.llUtilTastDefaultSep);
        LinearLayout ll_remAccDefault = view.findViewById(R.id.llRemAccDeafult);
        LinearLayout ll_remAccDelete = view.findViewById(R.id.llRemAccDelete);
        View viewUtilRemAccDefault = view.findViewById(R.id.llUtilRemAccDefaultSep);
        View viewUtilRemAccDelete = view.findViewById(R.id.llUtilRemAccDeleteSep);
        LinearLayout ll_tag = view.findViewById(R.id.llUsrTag);
        View viewUtilTag = view.findViewById(R.id.llUtilUsrTagSep);
        TextView tvUsrTag = view.findViewById(R.id.utilUsrTagTv);
        ImageView ivUsrTag = view.findViewById(R.id.utilUsrTagImg);
        LinearLayout ll_radiocom = view.findViewById(R.id.llUsrRadiocomSet);
        View viewUtilRadiocom = view.findViewById(R.id.llUtilUsrRadiocomSetSep);
        TextView tvUsrRadiocomSet = view.findViewById(R.id.utilUsrRadiocomSetTv);
        ImageView ivUsrRadiocomSet = view.findViewById(R.id.utilUsrRadiocomSetImg);

        // Bilanciata-UNICA: se non abilitato l'utente non deve vedere abilitazione radiocomando
        if (AppState.deviceStore.users.get(userIndex).radiocomView == DeviceStore.UserRadiocomView.USER_RADIOCOM_VIEW_NO) {
            // The radio-control row and its separator are shown or hidden according to the user's
            // radiocomView flag.
            ll_radiocom.setVisibility(View.GONE);
            viewUtilRadiocom.setVisibility(View.GONE);
        } else {
            ll_radiocom.setVisibility(View.VISIBLE);
            viewUtilRadiocom.setVisibility(View.VISIBLE);
        }

        // Tag rows are only ever hidden here; this method has no branch that makes them visible
        // again, so their visible state otherwise comes from the layout.
        if (AppState.deviceStore.users.get(userIndex).tagView == DeviceStore.UserTagView.USER_TAG_VIEW_NO) {
            ll_tag.setVisibility(View.GONE);
            viewUtilTag.setVisibility(View.GONE);
        }

        int iResourceText;
        // A registered tag gives the delete label and closed icon; otherwise the add label and
        // open icon, which match what a click on the row will do.
        if (AppState.deviceStore.users.get(userIndex).tagRegistered == DeviceStore.UserTagRegistered.USER_TAG_REGISTERED_YES) {
            iResourceText = R.string.util_tag_del;
            ivUsrTag.setImageResource(R.drawable.ic_stato_zona_chiuso);
        } else {
            iResourceText = R.string.util_tag_add;
            ivUsrTag.setImageResource(R.drawable.ic_stato_zona_aperto);
        }
        tvUsrTag.setText(iResourceText);

        // For an enabled remote the label offers to disable it, so the text always names the
        // opposite of the current state.
        if (AppState.deviceStore.users.get(userIndex).radiocomEnabled == DeviceStore.UserRcEnable.USER_RC_ENABLE_YES) {
            iResourceText = R.string.util_radiocom_disabil;
            ivUsrRadiocomSet.setImageResource(R.drawable.ic_stato_zona_chiuso);
        } else {
            iResourceText = R.string.util_radiocom_abil;
            ivUsrRadiocomSet.setImageResource(R.drawable.ic_stato_zona_aperto);
        }
        tvUsrRadiocomSet.setText(iResourceText);

        // Both keypad actions and their two separators are hidden together when the user's
        // tastView flag is NO.
        if (AppState.deviceStore.users.get(userIndex).tastView == DeviceStore.UserCodTastEnableView.USER_COD_TAST_ENABLE_VIEW_NO) {
            ll_tastDefault.setVisibility(View.GONE);
            ll_tastDelete.setVisibility(View.GONE);
            viewTastDelete.setVisibility(View.GONE);
            viewTastDefault.setVisibility(View.GONE);
        }

        // The remote access actions and their separators are hidden together in the same way,
        // according to remAccView.
        if(AppState.deviceStore.users.get(userIndex).remAccView == DeviceStore.UserAccRemView.USER_ACC_REM_VIEW_NO) {
            ll_remAccDefault.setVisibility(View.GONE);
            ll_remAccDelete.setVisibility(View.GONE);
            viewUtilRemAccDefault.setVisibility(View.GONE);
            viewUtilRemAccDelete.setVisibility(View.GONE);
        }

        // Prepare dialog setting.
        ll_tastDefault.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each action refuses to start unless the listener reports isConnected, and shows
                // the comConnAbsent toast instead.
                if(listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the confirmation dialog opens here; the request fields are filled after the
                // user answers yes.
                confirmTastDefault();
            }
        });

        // Prepare dialog setting.
        ll_tastDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }
                confirmTastDelete();
            }
        });

        // Prepare dialog setting.
        ll_remAccDefault.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }
                confirmRemAccDefault();
            }
        });

        // Prepare dialog setting.
        ll_remAccDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }
                confirmRemAccDelete();
            }
        });

        ll_tag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Prepare confirm setting.
                AppState.connection.ReqOrder = Integer.toString(userIndex);
                // ReqOrder is set before this branch because confirmTagDelete does not set it; it
                // sends whatever index this click left in the field.
                if ( AppState.deviceStore.users.get(userIndex).tagRegistered == DeviceStore.UserTagRegistered.USER_TAG_REGISTERED_YES ) {
                    confirmTagDelete();
                    return;
                }

                // Enable tag registration
                AppState.connection.ReqValue = Integer.toString(1);

                // Display progress dialog box until tag registration.
                int iTimeout = 0;
                // The progress dialog is shown through the host with the add-tag message, timeout
                // 0, catchResponse false, what 2 and this user's index, before the request is
                // sent.
                listener.reloadList(getString(R.string.util_tag_add_box), iTimeout, false, 2, userIndex);

                // Acceso bus
                AppState.connection.setUsrTag();
            }
        });

        ll_radiocom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                AppState.connection.ReqOrder = Integer.toString(userIndex);
                // The value sent is the opposite of the current state: an enabled remote sends
                // "0", otherwise "1".
                if (AppState.deviceStore.users.get(userIndex).radiocomEnabled == DeviceStore.UserRcEnable.USER_RC_ENABLE_YES)
                    AppState.connection.ReqValue = String.valueOf(0);
                else
                    AppState.connection.ReqValue = String.valueOf(1);

                // Unlike the delete actions, this toggle is sent right away with no confirmation
                // dialog.
                AppState.connection.setUsrRadiocomSet();
            }
        });

        // Imposta messaggio visivo per abilitazione utente.
        LinearLayout ll = view.findViewById(R.id.llUserAbil);
        ll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(listener.getConnectionStatus() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                AppState.connection.ReqOrder = Integer.toString(userIndex);
                // The same toggle rule for enabling the user: USER_ENABLE_YES sends "0", any other
                // state sends "1".
                if (AppState.deviceStore.users.get(userIndex).enabled == DeviceStore.UserEnable.USER_ENABLE_YES)
                    AppState.connection.ReqValue = String.valueOf(0);
                else
                    AppState.connection.ReqValue = String.valueOf(1);

                // The request goes out with no confirmation dialog.
                AppState.connection.usrAbilSet();
            }
        });

        // The icon shows the enabled state as it is in the store when refreshViews runs; a click
        // does not change it until the view is refreshed again.
        if (AppState.deviceStore.users.get(userIndex).enabled == DeviceStore.UserEnable.USER_ENABLE_YES)
            imageView.setImageResource(R.drawable.ic_stato_zona_chiuso);
        else
            imageView.setImageResource(R.drawable.ic_stato_zona_aperto);
    }

    /**
     * Asks for confirmation before restoring the user's keypad default; the answer decides whether
     * setUsrTastDefault is called.
     */
    private void confirmTastDefault() {
        // Prepare dialog BOX
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // The connection is checked again on yes, since it may drop while the
                        // dialog is open.
                        if(listener.getConnectionStatus() != ConnectionState.isConnected) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Acceso bus
                        AppState.connection.ReqOrder = Integer.toString(userIndex);
                        // This request carries no value, only the user index in ReqOrder.
                        AppState.connection.ReqValue = "";
                        AppState.connection.setUsrTastDefault();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No does nothing and closes the dialog.
                        break;

                }
            }
        };

        // The dialog uses the activity as its context; the same listener handles both buttons and
        // switches on which one was pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.op_confirm)
                .setTitle(R.string.util_tast_default)
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Confirms removal of the user's registered tag; yes sends setUsrTag with value "0", the
     * opposite of the "1" the add path sends.
     */
    private void confirmTagDelete() {
        // Prepare dialog BOX
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        if(listener.getConnectionStatus() != ConnectionState.isConnected) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Only ReqValue is written here; ReqOrder keeps the index that the tag row
                        // click stored before it opened this dialog.
                        AppState.connection.ReqValue = "0";
                        AppState.connection.setUsrTag();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.op_confirm)
                .setTitle(R.string.util_tag_del)
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Confirms deleting the user's keypad code; yes fills ReqOrder and an empty ReqValue, then
     * calls setUsrTastDelete.
     */
    private void confirmTastDelete() {
        // Prepare dialog BOX
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // The connection is checked again when yes is pressed, because it can
                        // change while the dialog waits.
                        if(listener.getConnectionStatus() != ConnectionState.isConnected) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Acceso bus
                        AppState.connection.ReqOrder = Integer.toString(userIndex);
                        AppState.connection.ReqValue = "";
                        AppState.connection.setUsrTastDelete();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;

                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.op_confirm)
                .setTitle(R.string.util_tast_delete)
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Confirms restoring the user's remote access default; yes sends setUsrRemAccDefault for this
     * index with an empty value.
     */
    private void confirmRemAccDefault() {
        // Prepare dialog BOX
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // The repeated check keeps a request from being sent after the link has
                        // dropped while the dialog was open.
                        if(listener.getConnectionStatus() != ConnectionState.isConnected) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Acceso bus
                        AppState.connection.ReqOrder = Integer.toString(userIndex);
                        AppState.connection.ReqValue = "";
                        AppState.connection.setUsrRemAccDefault();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;

                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.op_confirm)
                .setTitle(R.string.util_rem_acc_default)
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Confirms deleting the user's remote access; yes sends setUsrRemAccDelete for this index with
     * an empty value.
     */
    private void confirmRemAccDelete() {
        // Prepare dialog BOX
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // The same check is repeated when yes is pressed, before any request field
                        // is written.
                        if(listener.getConnectionStatus() != ConnectionState.isConnected) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Acceso bus
                        AppState.connection.ReqOrder = Integer.toString(userIndex);
                        AppState.connection.ReqValue = "";
                        AppState.connection.setUsrRemAccDelete();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;

                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The title comes from the util_rem_acc_delete string and the yes and no labels are
        // fetched with getString when the dialog is built.
        builder.setMessage(R.string.op_confirm)
                .setTitle(R.string.util_rem_acc_delete)
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }
}
