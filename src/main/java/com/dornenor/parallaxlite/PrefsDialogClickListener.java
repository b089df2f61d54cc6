/*
 * Handles a preference click by calling AppRater.shareApp with the settings activity. Any
 * exception's message is shown as a long toast, and returning true marks the click as always
 * handled.
 */
package com.dornenor.parallaxlite;

import android.preference.Preference;
import android.widget.Toast;

final class PrefsDialogClickListener implements Preference.OnPreferenceClickListener {
    final MyPreferencesActivity activity;

    PrefsDialogClickListener(final MyPreferencesActivity activity) {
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
