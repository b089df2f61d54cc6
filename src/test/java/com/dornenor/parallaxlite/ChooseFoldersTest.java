/*
 * Fills the media store with a one-picture folder and an eight-picture folder. For both the
 * full-screen view and the wallpaper, it then checks that each chooser lists the two folders and
 * saves a checked one. It also checks that the drawn picture comes from that folder only, that the
 * chooser reopens with it checked and that unchecking clears the setting. The frame bitmap is
 * taken before choosing, so the later pixel check sees what was drawn after the setting changed.
 */
package com.dornenor.parallaxlite;

import static com.dornenor.parallaxlite.Pictures.idle;
import static com.dornenor.parallaxlite.Pictures.solid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ListView;

import com.dornenor.standin.PhoneStart;
import com.dornenor.standin.StandInSurfaceView;
import com.dornenor.standin.StandInWallpaperEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { StandInSurfaceView.class, StandInWallpaperEngine.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseFoldersTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** One red picture in Holiday, many blue ones in Home. */
    @Before
    public void gallery() throws Exception {
        // Storage must read as mounted, or the loader falls back to a gray picture.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentResolver resolver = app.getContentResolver();
        PhoneStart.addPicture(resolver, "Holiday", "red.png", solid(Color.RED, 40, 40));
        // Eight blue pictures against one red make a red frame unlikely unless the folder filter
        // holds.
        for (int i = 0; i < 8; i++)
            PhoneStart.addPicture(resolver, "Home", i + ".png", solid(Color.BLUE, 40, 40));
    }

    @Test
    public void theFullScreenViewTakesRandomPicturesFromTheCheckedFolderOnly() {
        StandInSurfaceView view = PhoneStart.surfaceOf(Robolectric.setupActivity(MainActivity.class));
        view.screen.show(100, 200);
        checkHolidayThenNone(FSChooseFolders.class, view.screen.bitmap, "makarovsoftwarefslwpsettings");
    }

    @Test
    public void theWallpaperTakesRandomPicturesFromTheCheckedFolderOnly() {
        StandInWallpaperEngine wallpaper = Shadow.extract(Robolectric.setupService(ParallaxWallpaperService.class).onCreateEngine());
        PhoneStart.accelerometer(app);
        wallpaper.show(100, 200);
        checkHolidayThenNone(ChooseFolders.class, wallpaper.screen.bitmap, "parallaxlwpsettings");
    }

    private void checkHolidayThenNone(Class<? extends ListActivity> chooserClass, Bitmap frame, String settings) {
        SharedPreferences prefs = app.getSharedPreferences(settings, 0);
        ListView folders = Robolectric.setupActivity(chooserClass).getListView();
        // Nine pictures share two bucket ids, and galleryFolders keeps one entry per folder.
        assertEquals(2, folders.getCount());
        // Sorted by name, Holiday comes before Home.
        assertEquals("Holiday", folders.getItemAtPosition(0).toString());
        folders.performItemClick(null, 0, 0);
        // The expected bucket id for Holiday is the hash of its lower-cased name.
        assertEquals(String.valueOf("holiday".hashCode()), prefs.getString("pref_Folders", null));
        idle();
        assertEquals(Color.RED, frame.getPixel(50, 100));

        // Reopened, the chooser shows Holiday checked; unchecked, every folder is back.
        folders = Robolectric.setupActivity(chooserClass).getListView();
        assertTrue(folders.isItemChecked(0));
        folders.performItemClick(null, 0, 0);
        // When the only checked row is unchecked, the setting becomes empty rather than being
        // removed.
        assertEquals("", prefs.getString("pref_Folders", null));
    }
}
