/*
 * Calls ParallaxImageLoader directly to check centre cropping and EXIF rotation. It also checks
 * that undecodable or missing pictures give null and that the gray fallback fills in. Finally it
 * runs the full-screen view and the wallpaper over an empty gallery. The loader is built with a
 * null second argument, and its flags and fields are set by hand. Storage is marked mounted before
 * each test unless a test changes it.
 */
package com.dornenor.parallaxlite;

import static com.dornenor.parallaxlite.Pictures.idle;
import static com.dornenor.parallaxlite.Pictures.png;
import static com.dornenor.parallaxlite.Pictures.solid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import com.dornenor.standin.PhoneStart;
import com.dornenor.standin.StandInSurfaceView;
import com.dornenor.standin.StandInWallpaperEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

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
public class ParallaxImageLoaderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    // JUnit makes a new instance for every test method, so each test gets a fresh loader.
    private final ParallaxImageLoader loader = new ParallaxImageLoader(app, null);

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The load, on another thread, so that a load that never returns fails the test. */
    private static Bitmap within10s(Callable<Bitmap> load) throws Exception {
        // get with a time limit throws TimeoutException once ten seconds pass without a result.
        return Executors.newSingleThreadExecutor().submit(load).get(10, TimeUnit.SECONDS);
    }

    /** A red picture with a blue band from x = left to x = right. */
    private static Bitmap redWithBlue(int width, int height, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Canvas band = new Canvas(bitmap);
        // The clip limits drawColor to the columns from left up to right, leaving the rest red.
        band.clipRect(left, 0, right, height);
        band.drawColor(Color.BLUE);
        return bitmap;
    }

    @Test
    public void aRandomPictureIsCentreCroppedToTheAskedSize() throws Exception {
        // Red sides and a blue middle third: cropped to a square, only the blue is left.
        PhoneStart.addPicture(app.getContentResolver(), "Camera", "wide.png", png(redWithBlue(300, 100, 100, 200)));
        // Cropping 300x100 to a square keeps the middle 100x100, from x = 100 to 200, which is all
        // blue; that square is then scaled to 50x50.
        Bitmap cropped = within10s(() -> loader.loadCroppedBitmap(50, 50, "one"));
        assertEquals(50, cropped.getWidth());
        assertEquals(50, cropped.getHeight());
        assertEquals(Color.BLUE, cropped.getPixel(0, 0));
        assertEquals(Color.BLUE, cropped.getPixel(49, 49));
    }

    @Test
    public void anExifTurnIsAppliedWhenAutoRotateReadsIt() throws Exception {
        // Red left and blue right, tagged as turned by 180 degrees: shown upright, blue is left.
        File photo = new File(app.getFilesDir(), "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            redWithBlue(40, 20, 20, 40).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF orientation 3 means turned by 180 degrees.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "3");
        exif.saveAttributes();
        // selectedPaths is static, so it is cleared right after the load to keep the other tests
        // unaffected.
        ParallaxImageLoader.selectedPaths.add(photo.getPath());
        loader.useSelectedList = loader.autoRotate = loader.readExif = true;
        int left = within10s(() -> loader.loadCroppedBitmap(40, 20, "one")).getPixel(5, 10);
        ParallaxImageLoader.selectedPaths.clear();
        // JPEG is lossy, so the colour is checked by range, not by equality.
        assertTrue(Color.blue(left) > 200 && Color.red(left) < 50);
    }

    @Test
    public void withNothingThatDecodesEachLoadReturnsNull() throws Exception {
        // An empty gallery gives null rather than a fallback picture.
        assertNull(within10s(() -> loader.loadCroppedBitmap(50, 50, "one")));
        Uri broken = PhoneStart.addPicture(app.getContentResolver(), "Camera", "broken.png", new byte[] { 1, 2, 3 });
        // A new loader, with only the undecodable picture in the gallery, also returns null.
        assertNull(within10s(() -> new ParallaxImageLoader(app, null).loadCroppedBitmap(50, 50, "one")));
        // A picked picture that is gone.
        app.getContentResolver().delete(broken, null, null);
        // Once the picture is deleted, the picked URI points at nothing and the filled load
        // returns null.
        loader.imagePath = broken.toString();
        assertNull(within10s(() -> loader.loadFilledBitmap(50, 50, "one")));
    }

    @Test
    public void withoutAPickedPictureOrReadableStorageTheGrayFallbackFills() throws Exception {
        // With no picked picture and nothing in the gallery, loadFilledBitmap gives a gray picture
        // of the asked size instead of null.
        Bitmap gray = loader.loadFilledBitmap(60, 40, "one");
        assertEquals(60, gray.getWidth());
        assertEquals(40, gray.getHeight());
        assertEquals(Color.rgb(128, 128, 128), gray.getPixel(30, 20));

        // With storage removed, even a valid picked picture is not read, and usingFallback reports
        // that the gray picture is in use.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        loader.imagePath = PhoneStart.addPicture(app.getContentResolver(), "Camera", "red.png", solid(Color.RED, 40, 40)).toString();
        assertEquals(Color.rgb(128, 128, 128), loader.loadFilledBitmap(60, 40, "one").getPixel(30, 20));
        assertTrue(loader.usingFallback);
    }

    @Test
    public void withAnEmptyGalleryTheViewAndTheWallpaperDrawBlackAndGoOn() {
        StandInSurfaceView.Screen view = PhoneStart.surfaceOf(Robolectric.setupActivity(MainActivity.class)).screen;
        view.show(100, 200);
        PhoneStart.accelerometer(app);
        StandInWallpaperEngine wallpaper = Shadow.extract(Robolectric.setupService(ParallaxWallpaperService.class).onCreateEngine());
        wallpaper.show(100, 200);
        // Two rounds show that drawing goes on: each time the blue paint is replaced by black.
        for (int round = 0; round < 2; round++) {
            view.bitmap.eraseColor(Color.BLUE);
            wallpaper.screen.bitmap.eraseColor(Color.BLUE);
            idle();
            assertEquals(Color.BLACK, view.bitmap.getPixel(50, 100));
            assertEquals(Color.BLACK, wallpaper.screen.bitmap.getPixel(50, 100));
        }
    }
}
