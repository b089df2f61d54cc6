package com.dornenor.parallaxlite;

import android.preference.Preference;
import android.widget.Toast;

final class PrefsOptionClickListener implements Preference.OnPreferenceClickListener {
    final MyPreferencesActivity activity;

    PrefsOptionClickListener(final MyPreferencesActivity activity) {
        this.activity = activity;
    }

    /**
     * Forwards the click to the activity's clearPickedImage. An exception's message appears as a
     * long toast. Always returns true, marking the click handled.
     */
    public final boolean onPreferenceClick(Preference preference) {
        try {
            this.activity.clearPickedImage();
        } catch (Exception e) {
            Toast.makeText(this.activity.getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
