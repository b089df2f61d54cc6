/*
 * Hands the system a new ParallaxEngine for each request; all engines post their frames to the one
 * main-looper handler this service holds.
 */
package com.dornenor.parallaxlite;

import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

/**
 * The live wallpaper. Each engine draws its frames on this service's handler.
 */
public class ParallaxWallpaperService extends WallpaperService {
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public Engine onCreateEngine() {
        return new ParallaxEngine(this, this);
    }
}
