/*
 * Edits the live wallpaper's settings with the same layout the full-screen view uses, minus the
 * set-wallpaper row, and wires the remaining rows to their listeners. A gallery pick comes back
 * through onActivityResult and is saved as the picture URI. openFolderChooser and clearPickedImage
 * act on the wallpaper's own chooser and settings.
 */
package com.dornenor.parallaxlite;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings of the live wallpaper, kept in the file that ParallaxEngine reads. The wallpaper
 * picker's settings button opens it.
 */
public class MyPreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name is set before inflating, so the rows read and save in the wallpaper's file,
        // which the engine follows.
        getPreferenceManager().setSharedPreferencesName("parallaxlwpsettings");
        addPreferencesFromResource(R.xml.preferences);
        // Setting the wallpaper belongs to the full-screen view's settings only.
        getPreferenceScreen().removePreference(findPreference("setWallpaper"));
        findPreference("pickImage").setOnPreferenceClickListener(new PrefsPickImageClickListener(this));
        findPreference("chooseFolders").setOnPreferenceClickListener(new PrefsActionClickListener(this));
        findPreference("randomImages").setOnPreferenceClickListener(new PrefsOptionClickListener(this));
        findPreference("shareApp").setOnPreferenceClickListener(new PrefsDialogClickListener(this));
    }

    /** Request code 0 is the gallery pick; its picture is then the wallpaper's. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK)
            getPreferenceManager().getSharedPreferences().edit().putString("pref_imageURI", data.getData().toString()).commit();
    }

    final void openFolderChooser() {
        // The wallpaper's chooser writes to this same settings file.
        startActivity(new Intent(this, ChooseFolders.class));
    }

    /** Without a picked picture the engine takes random ones again. */
    final void clearPickedImage() {
        getPreferenceManager().getSharedPreferences().edit().remove("pref_imageURI").commit();
    }
}
