/*
 * Stand-in display for the Robolectric host, which gives a SurfaceView no canvas: this shadow
 * replaces Robolectric's own and hands out a Screen, a holder that draws into a Bitmap.
 */
package com.dornenor.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class StandInSurfaceView extends ShadowSurfaceView {
    public final Screen screen = new Screen();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return this.screen;
    }

    /** A surface whose frames land in a Bitmap once the display has a size. */
    public static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
        public Bitmap bitmap;

        /** Gives the surface its size, as the window does on a phone, and tells the callbacks. */
        public void show(int width, int height) {
            this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }

        @Override
        public Canvas lockCanvas() {
            // Every lock wraps the same Bitmap, so undrawn pixels keep the last frame; Android
            // keeps no surface content between locks.
            return this.bitmap == null ? null : new Canvas(this.bitmap);
        }
    }
}
