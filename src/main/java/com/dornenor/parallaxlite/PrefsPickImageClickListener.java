/*
 * Handles a preference click by opening the system picker for images in external media storage,
 * started for a result from the settings activity. A failure shows its message as a long toast,
 * and the click always counts as handled.
 */
package com.dornenor.parallaxlite;

import android.content.Intent;
import android.preference.Preference;
import android.provider.MediaStore;
import android.widget.Toast;

final class PrefsPickImageClickListener implements Preference.OnPreferenceClickListener {
    final MyPreferencesActivity activity;

    PrefsPickImageClickListener(final MyPreferencesActivity activity) {
        this.activity = activity;
    }

    public final boolean onPreferenceClick(Preference preference) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Request code 0 identifies this image pick when the result comes back to the
            // activity.
            this.activity.startActivityForResult(intent, 0);
        } catch (Exception e) {
            Toast.makeText(this.activity.getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
