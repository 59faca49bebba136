/*
 * Adds nothing to EditTextPreference: its one constructor passes the context and attributes
 * through, which lets preference XML inflate it.
 */
package com.syvoria.unica;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * The PIN's EditTextPreference. The PIN is held in AppState.connection.Pin, not in the preference
 * file, so the dialog always opens empty.
 */
public class TokenEditTextPreference extends EditTextPreference {

    public TokenEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
