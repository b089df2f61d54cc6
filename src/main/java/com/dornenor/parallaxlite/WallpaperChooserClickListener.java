package com.dornenor.parallaxlite;

import android.app.WallpaperManager;
import android.content.Intent;
import android.preference.Preference;
import android.widget.Toast;

final class WallpaperChooserClickListener implements Preference.OnPreferenceClickListener {
    final FullScreenPreferencesActivity activity;

    WallpaperChooserClickListener(final FullScreenPreferencesActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows a hint as a long toast, then opens the live wallpaper chooser with
     * request code 1. Any failure is shown as a toast instead.
     */
    public final boolean onPreferenceClick(Preference preference) {
        try {
            Toast.makeText(this.activity.getBaseContext(), R.string.str_FindWallpaper, Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            this.activity.startActivityForResult(intent, 1);
        } catch (Exception e) {
            Toast.makeText(this.activity.getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
