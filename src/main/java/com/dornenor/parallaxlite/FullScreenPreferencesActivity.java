/*
 * Edits the full-screen view's settings from the shared preference layout and hooks each action
 * row to its click listener. A gallery pick comes back through onActivityResult, which stores the
 * picture's URI. openFolderChooser and clearPickedImage are the package-visible actions the rows
 * can call.
 */
package com.dornenor.parallaxlite;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings of the full-screen view, kept in the file that ParallaxRenderer reads.
 */
public class FullScreenPreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name must be set before the layout is inflated, so that the rows load and save
        // their values in the full-screen file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("makarovsoftwarefslwpsettings");
        addPreferencesFromResource(R.xml.preferences);
        findPreference("pickImage").setOnPreferenceClickListener(new PickImageClickListener(this));
        findPreference("chooseFolders").setOnPreferenceClickListener(new FullScreenActionClickListener(this));
        findPreference("randomImages").setOnPreferenceClickListener(new FullScreenOptionClickListener(this));
        findPreference("shareApp").setOnPreferenceClickListener(new FullScreenDialogClickListener(this));
        findPreference("setWallpaper").setOnPreferenceClickListener(new WallpaperChooserClickListener(this));
    }

    /** Request code 0 is the gallery pick; its picture is then the one shown. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK)
            getPreferenceManager().getSharedPreferences().edit().putString("pref_imageURI", data.getData().toString()).commit();
    }

    final void openFolderChooser() {
        startActivity(new Intent(this, FSChooseFolders.class));
    }

    /** Without a picked picture the renderer takes random ones again. */
    final void clearPickedImage() {
        getPreferenceManager().getSharedPreferences().edit().remove("pref_imageURI").commit();
    }
}
