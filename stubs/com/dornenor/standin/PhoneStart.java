/*
 * The start on the Robolectric host, which stands in for the phone. It does the phone's part and
 * no more: storage mounted, the pictures of a folder put into the media store as the media scanner
 * would, an accelerometer reading delivered, MainActivity launched as the launcher does and the
 * wallpaper engine shown as the wallpaper picker does; then what each surface shows is written
 * as a PNG under target/. Not part of the test run:
 *   mvn -q test -Dtest=PhoneStart -Dimages=DIR -Dtilt=X,Y
 */
package com.dornenor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.dornenor.parallaxlite.MainActivity;
import com.dornenor.parallaxlite.ParallaxWallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { StandInSurfaceView.class, StandInWallpaperEngine.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        scan(app.getContentResolver(), new File(System.getProperty("images", "images")));
        Sensor accelerometer = accelerometer(app);

        StandInSurfaceView view = surfaceOf(Robolectric.setupActivity(MainActivity.class));
        view.screen.show(480, 800);
        StandInWallpaperEngine wallpaper = Shadow.extract(Robolectric.setupService(ParallaxWallpaperService.class).onCreateEngine());
        wallpaper.show(480, 800);
        String[] xy = System.getProperty("tilt", "0,0").split(",");
        // Only one reading is sent, with z fixed at 9.81, whereas a phone's accelerometer keeps
        // delivering readings to a registered listener for as long as it stays registered.
        tilt(app, accelerometer, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        save(view.screen.bitmap, new File("target/parallax-view.png"));
        save(wallpaper.screen.bitmap, new File("target/parallax-wallpaper.png"));
    }

    /** The stand-in display behind MainActivity's SurfaceView, its content view. */
    public static StandInSurfaceView surfaceOf(MainActivity activity) {
        return Shadow.extract(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    /** Each picture file of the folder goes into its album, each subfolder's into its own. */
    public static void scan(ContentResolver resolver, File folder) throws Exception {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                scan(resolver, file);
            else if (URLConnection.guessContentTypeFromName(file.getName()) != null)
                addPicture(resolver, folder.getName(), file.getName(), Files.readAllBytes(file.toPath()));
        }
    }

    /** A media store row as the media scanner makes it, with the picture's bytes behind it. */
    public static Uri addPicture(ContentResolver resolver, String folder, String name, byte[] picture) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // The bucket id hashes only the lowercased folder name, whereas the media scanner hashes
        // the folder's full lowercased path, so here folders with the same name in different
        // places share one album id.
        values.put("bucket_id", folder.toLowerCase().hashCode());
        // Robolectric's media store names the album after the relative path's first folder.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder + "/");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(picture);
        }
        return uri;
    }

    public static Sensor accelerometer(Context context) {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        return accelerometer;
    }

    /** The phone held still at this tilt: one reading to each listener. */
    public static void tilt(Context context, Sensor accelerometer, float x, float y) {
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, y, 9.81f })
                        .setTimestamp(System.nanoTime()).build());
    }

    private static void save(Bitmap frame, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
