/*
 * Opens each settings screen under Robolectric and works it as a user would: click finds a key's
 * row in the root adapter and clicks that position, and started reads the launched intent from the
 * activity's shadow. Both screens run the shared checks against their own preferences file.
 */
package com.dornenor.parallaxlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SeekBarPreference;
import android.provider.MediaStore;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void theFullScreenSettingsKeepTheirFileAndReachEachAction() {
        FullScreenPreferencesActivity activity = Robolectric.setupActivity(FullScreenPreferencesActivity.class);
        // A missing file or key reads as the fallback 0, which fails the default checks instead of
        // passing them.
        SharedPreferences prefs = activity.getSharedPreferences("makarovsoftwarefslwpsettings", 0);
        checkSettingsAndPicking(activity, prefs);
        assertEquals(FSChooseFolders.class.getName(), started(activity, "chooseFolders").getComponent().getClassName());
        assertShares(started(activity, "shareApp"));

        assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", started(activity, "setWallpaper").getAction());
        assertEquals(activity.getString(R.string.str_FindWallpaper), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWallpaperSettingsKeepTheirOwnFile() {
        MyPreferencesActivity activity = Robolectric.setupActivity(MyPreferencesActivity.class);
        checkSettingsAndPicking(activity, activity.getSharedPreferences("parallaxlwpsettings", 0));
        assertEquals(ChooseFolders.class.getName(), started(activity, "chooseFolders").getComponent().getClassName());
        assertShares(started(activity, "shareApp"));
        assertNull(activity.findPreference("setWallpaper"));
    }

    /** Defaults written as ints, a moved slider stored, a picked picture saved and dropped again. */
    private static void checkSettingsAndPicking(PreferenceActivity activity, SharedPreferences prefs) {
        // getInt throws ClassCastException for a value stored as another type, so these lines also
        // prove that the defaults were written as ints.
        assertEquals(15, prefs.getInt("pref_EffectStrength", 0));
        assertEquals(40, prefs.getInt("pref_FpsLimit", 0));
        ((SeekBarPreference) activity.findPreference("pref_EffectStrength")).setProgress(20);
        // setProgress persists the value itself, so the stored 20 appears without any tap on the
        // list.
        assertEquals(20, prefs.getInt("pref_EffectStrength", 0));

        click(activity, "pickImage");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, pick.requestCode);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // receiveResult matches this intent to the earlier startActivityForResult and hands the
        // activity request code 0 with RESULT_OK and the picked URI.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("content://media/external/images/media/7", prefs.getString("pref_imageURI", ""));
        click(activity, "randomImages");
        // The fallback is also empty, so this holds whether the tap removed the key or stored an
        // empty string.
        assertEquals("", prefs.getString("pref_imageURI", ""));
    }

    /** The share chooser, whose text ends with the store link. */
    static void assertShares(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/details?id=com.dornenor.parallaxlite"));
    }

    private static Intent started(PreferenceActivity activity, String key) {
        click(activity, key);
        // The intent is taken off the shadow's record, so it is read only once; if no row had the
        // key, nothing started and this returns null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A tap on the entry of that key in the settings list. */
    private static void click(PreferenceActivity activity, String key) {
        ListAdapter entries = activity.getPreferenceScreen().getRootAdapter();
        // The cast holds because the rows, categories included, are Preferences. Every row with
        // the key is clicked, with pos as the id. PreferenceScreen's item listener finds the
        // preference by position, so a null view is enough.
        for (int pos = 0; pos < entries.getCount(); pos++)
            if (key.equals(((Preference) entries.getItem(pos)).getKey()))
                activity.getListView().performItemClick(null, pos, pos);
    }
}
