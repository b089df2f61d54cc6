/*
 * Runs a wallpaper engine over one red picture with a test accelerometer. It checks the tilt
 * shift, the effect strength, inverted X and the switch to a picked picture. It also checks that a
 * hidden engine stops drawing. Settings are written straight to the wallpaper's preferences file,
 * and each pixel check follows an idle call.
 */
package com.dornenor.parallaxlite;

import static com.dornenor.parallaxlite.Pictures.idle;
import static com.dornenor.parallaxlite.Pictures.solid;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Environment;

import com.dornenor.standin.PhoneStart;
import com.dornenor.standin.StandInWallpaperEngine;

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
@Config(shadows = StandInWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParallaxWallpaperServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theEngineDrawsTheShiftedPictureFollowsItsSettingsAndStopsWhenHidden() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhoneStart.addPicture(app.getContentResolver(), "Camera", "red.png", solid(Color.RED, 40, 40));
        Sensor accelerometer = PhoneStart.accelerometer(app);
        // The engine is read through its Robolectric shadow, which provides show and the screen
        // bitmap.
        StandInWallpaperEngine wallpaper = Shadow.extract(Robolectric.setupService(ParallaxWallpaperService.class).onCreateEngine());
        wallpaper.show(100, 200);
        // A 30 px margin, moved 45 px to the left by the tilt: black from x = 85.
        PhoneStart.tilt(app, accelerometer, -20, 0);
        idle();
        Bitmap frame = wallpaper.screen.bitmap;
        assertEquals(Color.RED, frame.getPixel(80, 100));
        assertEquals(Color.BLACK, frame.getPixel(90, 100));

        // At strength 25 the margin is 50 px and the shift 75 px: black from x = 75.
        app.getSharedPreferences("parallaxlwpsettings", 0).edit().putInt("pref_EffectStrength", 25).commit();
        idle();
        assertEquals(Color.RED, frame.getPixel(70, 100));
        assertEquals(Color.BLACK, frame.getPixel(80, 100));
        // Inverted, the picture moves 25 px to the right instead.
        app.getSharedPreferences("parallaxlwpsettings", 0).edit().putBoolean("pref_InvertX", true).commit();
        // The tilt is sent again so that the new inversion is applied to a fresh reading.
        PhoneStart.tilt(app, accelerometer, -20, 0);
        idle();
        assertEquals(Color.BLACK, frame.getPixel(20, 100));
        // Pixels 20 and 30 sit on either side of the x = 25 edge.
        assertEquals(Color.RED, frame.getPixel(30, 100));
        // A picked picture takes the place of the random one.
        Uri picked = PhoneStart.addPicture(app.getContentResolver(), "Camera", "green.png", solid(Color.GREEN, 40, 40));
        app.getSharedPreferences("parallaxlwpsettings", 0).edit().putString("pref_imageURI", picked.toString()).commit();
        idle();
        // The picked picture shows at x = 30, inside the shifted picture.
        assertEquals(Color.GREEN, frame.getPixel(30, 100));

        wallpaper.setVisible(false);
        frame.eraseColor(Color.BLUE);
        idle();
        // The frame is painted blue after hiding; it stays blue, so no frame was drawn.
        assertEquals(Color.BLUE, frame.getPixel(70, 100));
    }
}
