/*
 * Stand-in display for a live wallpaper on the Robolectric host, where an engine has no surface
 * and never sees itself visible: this shadow gives the engine a Screen (a holder that draws into a
 * Bitmap) and does the wallpaper picker's part of showing and hiding it.
 */
package com.dornenor.standin;

import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(WallpaperService.Engine.class)
public class StandInWallpaperEngine {
    @RealObject
    private WallpaperService.Engine engine;
    public final StandInSurfaceView.Screen screen = new StandInSurfaceView.Screen();
    private boolean visible;

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return this.screen;
    }

    @Implementation
    protected boolean isVisible() {
        return this.visible;
    }

    /** A surface of this size for the engine, then the engine shown, as on the home screen. */
    public void show(int width, int height) {
        this.screen.show(width, height);
        this.engine.onSurfaceCreated(this.screen);
        this.engine.onSurfaceChanged(this.screen, PixelFormat.RGBA_8888, width, height);
        setVisible(true);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        // onVisibilityChanged fires on every call, even with no change, whereas the real engine
        // reports only a change of visibility.
        this.engine.onVisibilityChanged(visible);
    }
}
