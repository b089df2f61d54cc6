package com.dornenor.parallaxlite;

import android.preference.Preference;
import android.widget.Toast;

final class PrefsActionClickListener implements Preference.OnPreferenceClickListener {
    final MyPreferencesActivity activity;

    PrefsActionClickListener(final MyPreferencesActivity activity) {
        this.activity = activity;
    }

    /**
     * Forwards the click to the activity's openFolderChooser. An exception's message appears as a
     * long toast. Always returns true, so the click counts as handled.
     */
    public final boolean onPreferenceClick(Preference preference) {
        try {
            this.activity.openFolderChooser();
        } catch (Exception e) {
            Toast.makeText(this.activity.getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
