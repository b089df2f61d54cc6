/*
 * Handles a preference click by calling AppRater.shareApp with the full-screen settings activity.
 * Any exception's message is shown as a long toast, and the method returns true so the click
 * always counts as handled.
 */
package com.dornenor.parallaxlite;

import android.preference.Preference;
import android.widget.Toast;

final class FullScreenDialogClickListener implements Preference.OnPreferenceClickListener {
    final FullScreenPreferencesActivity activity;

    FullScreenDialogClickListener(final FullScreenPreferencesActivity activity) {
        this.activity = activity;
    }

    public final boolean onPreferenceClick(Preference preference) {
        try {
            AppRater.shareApp(this.activity);
        } catch (Exception e) {
            Toast.makeText(this.activity.getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
