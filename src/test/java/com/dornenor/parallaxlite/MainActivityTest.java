/*
 * Runs MainActivity with one red picture and a test accelerometer. It checks the tilt shift, the
 * switch to a picked picture and the swapped axes. It also checks that pausing stops drawing and
 * resuming restarts it, and that the menu opens the full-screen settings. Settings are written
 * straight to the full-screen preferences file, and pixel checks are made after idle returns.
 */
package com.dornenor.parallaxlite;

import static com.dornenor.parallaxlite.Pictures.idle;
import static com.dornenor.parallaxlite.Pictures.solid;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Environment;

import com.dornenor.standin.PhoneStart;
import com.dornenor.standin.StandInSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void showsThePictureEnlargedAndShiftedAgainstTheTiltWhileRunning() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhoneStart.addPicture(app.getContentResolver(), "Camera", "red.png", solid(Color.RED, 40, 40));
        Sensor accelerometer = PhoneStart.accelerometer(app);
        // setup runs create, start and resume, so the sensors are already listening.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StandInSurfaceView.Screen screen = PhoneStart.surfaceOf(controller.get()).screen;
        // 15 % of the longer side gives a 30 px margin: a 130x230 picture. Held tilted by 20, it
        // moves 45 px to the left, so black shows from x = 85.
        screen.show(100, 200);
        PhoneStart.tilt(app, accelerometer, -20, 0);
        idle();
        Bitmap frame = screen.bitmap;
        // Pixels 80 and 90 sit on either side of the x = 85 edge.
        assertEquals(Color.RED, frame.getPixel(80, 100));
        assertEquals(Color.BLACK, frame.getPixel(90, 100));

        // A picked picture takes the place of the random one.
        Uri picked = PhoneStart.addPicture(app.getContentResolver(), "Camera", "green.png", solid(Color.GREEN, 40, 40));
        app.getSharedPreferences("makarovsoftwarefslwpsettings", 0).edit().putString("pref_imageURI", picked.toString()).commit();
        idle();
        assertEquals(Color.GREEN, frame.getPixel(80, 100));
        // With the axes swapped, the same tilt moves the picture 15 px down.
        app.getSharedPreferences("makarovsoftwarefslwpsettings", 0).edit().putBoolean("pref_SwapXY", true).commit();
        PhoneStart.tilt(app, accelerometer, -20, 0);
        idle();
        // With no sideways shift, the 130 px wide picture still covers x = 95, while the rows
        // above y = 15 are black.
        assertEquals(Color.BLACK, frame.getPixel(50, 10));
        assertEquals(Color.GREEN, frame.getPixel(95, 20));

        controller.pause();
        // The frame is painted blue while paused; if it stays blue after idle, no frame was drawn.
        frame.eraseColor(Color.BLUE);
        idle();
        assertEquals(Color.BLUE, frame.getPixel(80, 100));
        controller.resume();
        idle();
        // Resuming brings drawing back, with the picked green picture.
        assertEquals(Color.GREEN, frame.getPixel(80, 100));

        RoboMenu menu = new RoboMenu(app);
        controller.get().onCreateOptionsMenu(menu);
        controller.get().onOptionsItemSelected(menu.getItem(0));
        // The single menu item opens the full-screen settings, not the wallpaper's.
        assertEquals(FullScreenPreferencesActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
