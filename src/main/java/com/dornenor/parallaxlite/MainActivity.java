/*
 * Runs the full-screen parallax view. onCreate puts a SurfaceView on screen, builds the renderer
 * on it, asks for permission to read pictures and may show the rate prompt. Resume and pause start
 * and stop the renderer's sensors, and surfaceChanged hands the renderer its drawing size.
 * onDestroy ends the frame loop and the renderer's settings listening. The options menu has one
 * entry, which opens the full-screen settings.
 */
package com.dornenor.parallaxlite;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The full-screen parallax view, the launcher's entry. The renderer draws on the surface and
 * posts its frames on this activity's handler.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * The handler is bound to the main looper, so every posted frame runs on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private ParallaxRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
        this.renderer = new ParallaxRenderer(this, this, surfaceView);
        // The random pictures come from the media store, which needs this permission.
        if (Build.VERSION.SDK_INT >= 23) {
            // From API 33 pictures need READ_MEDIA_IMAGES, and from 23 to 32
            // READ_EXTERNAL_STORAGE. Below 23 permissions are granted at install, so no request is
            // made.
            String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[] { permission }, 0);
        }
        AppRater.showRatePrompt(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.renderer.startSensors();
    }

    @Override
    protected void onPause() {
        // Sensors stop before the activity pauses; the tests expect no new frame to be drawn while
        // paused.
        this.renderer.stopSensors();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // drawFrame always posts the next frame, so the loop ends only here.
        this.handler.removeCallbacksAndMessages(null);
        // After this, settings changes no longer reach the destroyed renderer.
        getSharedPreferences("makarovsoftwarefslwpsettings", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this.renderer);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu has only one item, so any selection opens the settings.
        startActivity(new Intent(this, FullScreenPreferencesActivity.class));
        return true;
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each size change, such as after a rotation, is passed on; creation and destruction need
        // no work here.
        this.renderer.setSurfaceSize(width, height);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
