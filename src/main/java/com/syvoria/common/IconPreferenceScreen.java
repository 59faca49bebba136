/*
 * A framework Preference with an extra text widget, filled from detailText each time the row is
 * bound.
 */
package com.syvoria.common;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.syvoria.mymes.R;

/**
 * A preference row with an icon, and a detail text beside its title and summary.
 */
public class IconPreferenceScreen extends Preference {
    private CharSequence detailText = "";

    public IconPreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The widget layout must hold a TextView with id detailText; onBindView looks it up.
        setWidgetLayoutResource(R.layout.icon_preference_detail);
    }

    public void setDetailText(CharSequence text) {
        detailText = text;
        // notifyChanged makes the list rebind the row, so the new text shows.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ((TextView) view.findViewById(R.id.detailText)).setText(detailText);
    }
}
