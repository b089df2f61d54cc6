package com.dornenor.parallaxlite;

import android.preference.Preference;
import android.widget.Toast;

final class FullScreenActionClickListener implements Preference.OnPreferenceClickListener {
    final FullScreenPreferencesActivity activity;

    FullScreenActionClickListener(final FullScreenPreferencesActivity activity) {
        this.activity = activity;
    }

    /**
     * Forwards the click to the activity's openFolderChooser. An exception's message appears as a
     * long toast. Always returns true, so the click counts as handled.
     */
    public final boolean onPreferenceClick(Preference preference) {
        try {
            activity.openFolderChooser();
        } catch (Exception e) {
            Toast.makeText(this.activity.getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
