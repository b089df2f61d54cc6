/*
 * Builds PNG bytes for test pictures, either from a given bitmap or from an ARGB_8888 bitmap
 * filled with one colour, and advances Robolectric's main looper by 500 ms so that queued frames
 * and posted work run.
 */
package com.dornenor.parallaxlite;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** Test pictures and the passing of time on the main looper. */
final class Pictures {

    /** A PNG of one colour. */
    static byte[] solid(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return png(bitmap);
    }

    static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value of 100, so the decoded pixels match the
        // bitmap.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Half a second of frames. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
