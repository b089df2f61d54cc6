/*
 * Draws a chosen image on a SurfaceView and slides it against the device's tilt to make a parallax
 * wallpaper. The constructor reads settings from a private preferences file, listens for changes
 * to them, and posts the first frame after 300 ms. From then on drawFrame reposts itself every
 * 1000 / fpsLimit ms on the activity's handler. onSensorChanged averages recent accelerometer
 * readings into tiltX and tiltY, and drawFrame turns these into the bitmap offset. Settings and
 * size changes set needsRebuild, and the next frame calls rebuildBitmap for an image enlarged by
 * effectStrength percent of the longer side. Frames paint only after startSensors sets isRunning.
 */
package com.dornenor.parallaxlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Random;

final class ParallaxRenderer implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
    final MainActivity activity;
    private Context context;
    private SurfaceView surfaceView;
    private SensorManager sensorManager;
    private float offsetX;
    private float offsetY;
    private int canvasWidth;
    private int canvasHeight;
    private int scrollOffset;
    private String errorMessage;
    private final Paint paint;
    private boolean hasPreview;
    private boolean hasOutput;
    private String gridMode;
    public String selectedImagePath;
    int height;
    int width;
    private int textSize;
    private int densityBucket;
    private String noImagesMessage;
    private boolean filterEnabled;
    private boolean debugEnabled;
    private String lastImagePath;
    /**
     * Set by settings and size changes. drawFrame rebuilds on its next run and then clears the
     * flag, so several changes between frames cost one rebuild.
     */
    private boolean needsRebuild;
    private String effectMode;
    int effectCount;
    private long lastTime;
    private boolean isLoaded;
    private boolean isPreviewReady;
    private boolean isImageReady;
    private boolean isBusy;
    private boolean isUpdating;
    boolean frameReady;
    private long lastDrawTime;
    private final Runnable frameRunnable;
    private long lastChangeTime;
    /**
     * Written by onSensorChanged and read by drawFrame. tiltX moves the image vertically and tiltY
     * horizontally, and a value of ±10 uses the whole margin.
     */
    private float tiltX;
    private float tiltY;
    private float tiltZ;
    /**
     * Averaging buffer. It is null until the first sensor event, and that event's own values array
     * then becomes the buffer.
     */
    float[] smoothedValues;
    private boolean isEnabled;
    /**
     * Volatile because rebuildBitmap replaces it and drawing reads it. While it is null, drawFrame
     * retries the load on every frame.
     */
    private volatile Bitmap backgroundBitmap;
    private volatile Bitmap previewBitmap;
    private volatile boolean isSurfaceReady;
    private volatile boolean isSurfaceCreated;
    private SharedPreferences preferences;
    private boolean invertX;
    private boolean invertY;
    private boolean swapXY;
    /**
     * Margin as a percentage of the longer screen side, kept within 5 to 25 by loadPreferences.
     */
    private int effectStrength;
    /**
     * Frame rate cap, kept within 15 to 60; drawFrame waits 1000 / fpsLimit ms between frames.
     */
    private int fpsLimit;
    private String imageUri;
    private String imageFolder = "";
    /**
     * True between startSensors and stopSensors. It gates painting in drawFrame and posting in
     * scheduleFrame.
     */
    private boolean isRunning;
    private Bitmap cachedBitmap;
    private float rawX;
    private float rawY;
    private boolean isLandscape;
    boolean isMirrored;
    private boolean isReversed;
    private boolean isFirstFrame;
    private long startTime;
    private long lastUpdateTime;
    /**
     * A value of 0 leaves this timer off. Once it is nonzero, drawFrame moves it 30 minutes
     * (1,800,000 ms) ahead whenever that time has passed.
     */
    private long pauseUntil;
    private long wakeDelay;
    private boolean isStopped;
    private int sensorHistorySize;
    /**
     * Ring of the last sensorHistorySize (15) readings, allocated on the second sensor event.
     */
    private SensorSample[] sensorHistory;
    private int sensorHistoryIndex;
    private long startElapsedTime;
    private int densityScale;
    private Random random;
    private ArrayList imageList;
    public boolean paused;
    public WindowManager windowManager;
    public Display display;

    /**
     * Sets defaults, then loads preferences, so rebuildBitmap may already run here with the view's
     * current size. The frame loop then starts on the activity's handler.
     */
    ParallaxRenderer(final MainActivity activity, Context context, SurfaceView surfaceView) {
        this.activity = activity;
        this.random = new Random();
        this.paused = false;
        this.paint = new Paint();
        this.offsetX = -1.0F;
        this.offsetY = -1.0F;
        this.canvasWidth = 0;
        this.canvasHeight = 0;
        this.width = 0;
        this.height = 0;
        this.densityScale = 0;
        this.scrollOffset = 0;
        this.errorMessage = "";
        this.hasPreview = false;
        this.hasOutput = false;
        this.imageList = null;
        this.effectCount = 8;
        this.effectMode = "random";
        this.gridMode = "four";
        this.isSurfaceReady = false;
        this.selectedImagePath = "";
        this.noImagesMessage = "no images found";
        this.filterEnabled = true;
        this.debugEnabled = false;
        this.lastImagePath = null;
        this.textSize = 0;
        this.isLoaded = false;
        this.isPreviewReady = false;
        this.isImageReady = false;
        this.densityBucket = 0;
        this.needsRebuild = false;
        this.isBusy = false;
        this.isUpdating = false;
        this.frameReady = false;
        this.lastTime = 0L;
        this.startTime = 0L;
        this.lastUpdateTime = 0L;
        this.lastDrawTime = 0L;
        this.frameRunnable = new FrameRunnable(this);
        this.tiltZ = 0.0F;
        this.isEnabled = true;
        this.backgroundBitmap = null;
        this.previewBitmap = null;
        this.isSurfaceCreated = false;
        this.surfaceView = null;
        this.invertX = false;
        this.invertY = false;
        this.swapXY = false;
        this.effectStrength = 15;
        this.fpsLimit = 30;
        this.imageUri = "";
        this.cachedBitmap = null;
        this.isFirstFrame = false;
        this.pauseUntil = 0L;
        this.wakeDelay = 3L;
        this.isStopped = false;
        this.sensorHistorySize = 15;
        this.sensorHistory = null;
        this.sensorHistoryIndex = 0;
        this.surfaceView = surfaceView;
        // Sizes read here can be 0 if the view is not laid out yet; setSurfaceSize and every drawn
        // frame replace them.
        this.height = surfaceView.getHeight();
        this.width = surfaceView.getWidth();
        this.canvasWidth = this.width;
        this.canvasHeight = this.height;
        this.context = context;
        this.paint.setColor(Color.WHITE);
        this.paint.setAntiAlias(true);
        this.startElapsedTime = SystemClock.elapsedRealtime();
        // Seeding with the start time gives a different random sequence each time a renderer is
        // created.
        this.random.setSeed(this.startElapsedTime);
        this.lastChangeTime = 0L;
        this.isStopped = false;
        // Registering the listener makes later edits to these settings call
        // onSharedPreferenceChanged.
        this.preferences = activity.getSharedPreferences("makarovsoftwarefslwpsettings", Context.MODE_PRIVATE);
        this.preferences.registerOnSharedPreferenceChangeListener(this);
        // The null key makes the listener load every setting once. The direct load that follows
        // then finds them all unchanged and triggers no second rebuild.
        onSharedPreferenceChanged(this.preferences, null);
        loadPreferences(this.preferences);
        // The first frame is posted whether or not sensors are running, and drawFrame keeps
        // rescheduling itself after that.
        activity.handler.postDelayed(this.frameRunnable, 300L);
    }

    /**
     * Reads and clamps settings. Both clamps keep drawFrame's 1000 / fpsLimit free of division by
     * zero and keep the image margin bounded. A changed image URI rebuilds at once. A changed
     * strength or folder choice only sets needsRebuild, so the next frame rebuilds it.
     */
    private void loadPreferences(SharedPreferences preferences) {
        String folders = preferences.getString("pref_Folders", "");
        if (!folders.equals(this.imageFolder)) {
            this.imageFolder = folders;
            this.needsRebuild = true;
        }
        String uri = preferences.getString("pref_imageURI", "");
        if (!uri.equals(this.imageUri)) {
            this.imageUri = uri;
            rebuildBitmap();
        }
        this.imageUri = uri;
        int fps = preferences.getInt("pref_FpsLimit", 40);
        // For example, a saved 10 becomes 15 and 100 becomes 60. The default 40 stays as it is and
        // gives drawFrame a 25 ms delay.
        int clamped = fps < 15 ? 15 : fps;
        if (clamped > 60) {
            clamped = 60;
        }
        this.fpsLimit = clamped;
        clamped = preferences.getInt("pref_EffectStrength", 15);
        // A saved 30 becomes 25 and a saved 2 becomes 5. Only a value different from the current
        // one marks a rebuild.
        if (clamped < 5)
            clamped = 5;
        if (clamped > 25)
            clamped = 25;
        if (clamped != this.effectStrength) {
            this.effectStrength = clamped;
            this.needsRebuild = true;
        }
        this.effectStrength = clamped;
        // The axis flags take effect on the next sensor event and need no rebuild.
        this.invertX = preferences.getBoolean("pref_InvertX", false);
        this.invertY = preferences.getBoolean("pref_InvertY", false);
        this.swapXY = preferences.getBoolean("pref_SwapXY", false);
    }

    /**
     * Loads a bitmap that exceeds the surface in each dimension by effectStrength percent of the
     * longer side, so it can slide without exposing edges. For a 1080 x 1920 surface at strength
     * 15, the margin is 1920 / 100 * 15 = 288, which gives a 1368 x 2208 bitmap.
     */
    final void rebuildBitmap() {
        ParallaxImageLoader loader = new ParallaxImageLoader(this.context, this.imageList);
        float bitmapWidth = this.width;

        bitmapWidth = this.width > this.height ? bitmapWidth : this.height;
        bitmapWidth = bitmapWidth / 100.0F * this.effectStrength;

        bitmapWidth = this.width + bitmapWidth;
        float bitmapHeight = this.height;

        bitmapHeight = this.width > this.height ? this.width : bitmapHeight;
        bitmapHeight = bitmapHeight / 100.0F * this.effectStrength;
        bitmapHeight = bitmapHeight + this.height;
        // hasFolderFilter follows whether an image URI is set, and the same test below picks
        // loadFilledBitmap or loadCroppedBitmap. The float sizes are truncated to int.
        if (!this.imageUri.isEmpty())
            loader.hasFolderFilter = true;
        else {
            loader.hasFolderFilter = false;
        }

        loader.forceFallback = false;
        loader.folderFilter = this.imageFolder;
        loader.imagePath = this.imageUri;
        loader.autoRotate = false;

        // The result replaces backgroundBitmap at once. A null result makes drawFrame call this
        // method again on its next frame.
        if (!this.imageUri.isEmpty())
            this.backgroundBitmap = loader.loadFilledBitmap((int) bitmapWidth, (int) bitmapHeight, "one");
        else
            this.backgroundBitmap = loader.loadCroppedBitmap((int) bitmapWidth, (int) bitmapHeight, "one");
    }

    /**
     * Clearing isRunning stops painting and stops scheduleFrame from posting, but drawFrame still
     * reposts itself. The listener is removed only if startSensors has fetched the manager.
     */
    public final void stopSensors() {
        this.isRunning = false;
        if (this.sensorManager != null)
            this.sensorManager.unregisterListener(this);
    }

    public final void setSurfaceSize(int newWidth, int newHeight) {
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        // The prior flag is saved so that a size change on a surface not yet ready leaves the flag
        // false. Otherwise the flag ends up true.
        boolean wasSurfaceReady = this.isSurfaceReady;
        this.isSurfaceReady = true;

        // Repeated calls with the same size change nothing beyond the flag, so no rebuild or
        // redraw is scheduled.
        if (this.width != newWidth || this.height != newHeight) {
            this.width = newWidth;
            this.height = newHeight;
            this.canvasWidth = newWidth;
            this.canvasHeight = newHeight;
            // canvasWidth ends up as twice the width. drawFrame overwrites both canvas sizes from
            // the locked canvas.
            this.canvasWidth = this.width * 2;
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            int densityTextSize;
            // Low, medium and high densities give text sizes 19, 25 and 38 with buckets 0, 1 and
            // 2. Any other density gets 25 and keeps the previous bucket.
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    densityTextSize = 19;
                    this.densityBucket = 0;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    this.densityBucket = 1;
                    densityTextSize = 25;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    densityTextSize = 38;
                    this.densityBucket = 2;
                    break;
                default:
                    densityTextSize = 25;
                    break;
            }
            // On API levels 11 to 13 the text size is 0, and every other level uses the density
            // size.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) || (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2))
                this.textSize = densityTextSize;
            else {
                this.textSize = 0;
            }
            if (!wasSurfaceReady) {
                this.isSurfaceReady = false;
            }
            // The new size needs a new oversized bitmap, which is built on the next frame.
            this.needsRebuild = true;
            int rotation = display.getRotation();
            // Rotations of 90 or 270 degrees mark landscape, which onSensorChanged uses to pick
            // the accelerometer axis for each tilt. isMirrored is cleared in both cases.
            if ((rotation != Surface.ROTATION_0) && (rotation != Surface.ROTATION_180)) {
                if (!isLandscape) {
                    isLandscape = true;
                }
                isMirrored = false;
            } else {
                if (isLandscape) {
                    isLandscape = false;
                }
                isMirrored = false;
            }
            // Requests a prompt redraw, which is posted only while sensors are running.
            scheduleFrame();
        }
    }

    /**
     * Registers for the accelerometer at game rate. The sensor manager is fetched once and reused.
     */
    public final void startSensors() {
        // Set before registering, so frames draw as soon as readings arrive.
        this.isRunning = true;
        if ((this.sensorManager == null) && (this.context != null))
            this.sensorManager = ((SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE));
        this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Removing the pending callback first keeps at most one queued frame from this runnable, so
     * repeated calls do not multiply the frame rate. While stopped, the removal also cancels the
     * next frame until something posts it again.
     */
    final void scheduleFrame() {
        this.activity.handler.removeCallbacks(this.frameRunnable);
        if (this.isRunning)
            this.activity.handler.postDelayed(this.frameRunnable, 3L);
    }

    /**
     * Runs on the activity's handler: it rebuilds if needed, paints one frame while running, then
     * always reposts itself.
     */
    final void drawFrame() {
        long now = SystemClock.elapsedRealtime();
        SurfaceHolder holder = this.surfaceView.getHolder();
        holder.setFormat(PixelFormat.RGBA_8888);
        // Rebuilding before locking keeps the load outside the locked canvas. Clearing the flag
        // afterwards folds every change since the last frame into this one rebuild.
        if (this.needsRebuild) {
            rebuildBitmap();
            this.needsRebuild = false;
        }
        this.frameReady = true;
        if (this.pauseUntil != 0L) {
            if (now > this.pauseUntil) {
                this.pauseUntil = (now + 1800000L);
            }
        }
        if (isRunning) {
            Canvas canvas = null;
            try {
                // lockCanvas returns null when the surface is not available, and then nothing is
                // drawn this frame.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    // The live canvas size becomes the working size, so later rebuilds match the
                    // surface that is actually drawn.
                    canvasWidth = canvas.getWidth();
                    width = canvasWidth;
                    canvasHeight = canvas.getHeight();
                    height = canvasHeight;
                    if (canvas != null) {
                        canvas.save();
                        // Black fills any area that the shifted bitmap does not cover.
                        canvas.drawColor(Color.BLACK);
                        this.paint.setColor(Color.RED);
                        this.paint.setTextAlign(Paint.Align.LEFT);
                        this.paint.setAntiAlias(true);
                        this.paint.setTextSize(15.0F);
                        this.paint.setTypeface(Typeface.SERIF);
                        this.paint.setFilterBitmap(true);
                        this.paint.setTextSize(10.0F);
                        // A missing bitmap, for example after a failed load, is retried here on
                        // every frame.
                        if (backgroundBitmap == null) {
                            rebuildBitmap();
                        }
                        float longerSide;
                        if (this.width > this.height)
                            longerSide = this.width;
                        else
                            longerSide = this.height;
                        // shift the oversized image against the tilt, centred by half the margin
                        float left = -1.0f * (longerSide / 100.0f * effectStrength) / 2.0f * (tiltY / 10.0f) - longerSide / 100.0f * effectStrength / 2.0f;
                        // With margin m = longerSide / 100 * effectStrength, left =
                        // -(m/2)(tiltY/10) - m/2 and top = (m/2)(tiltX/10) - m/2. For m = 288,
                        // zero tilt gives -144, which centres the image. tiltY = 10 gives left =
                        // -288 and tiltY = -10 gives 0, the two edges. Tilts beyond ±10 expose the
                        // black background.
                        float top = longerSide / 100.0f * effectStrength / 2.0f * (tiltX / 10.0f) - longerSide / 100.0f * effectStrength / 2.0f;
                        if (this.backgroundBitmap != null) {
                            canvas.drawBitmap(this.backgroundBitmap, left, top, this.paint);
                        }
                        canvas.restore();
                    }
                }
            } catch (Exception e) {
                // A drawing failure is kept in errorMessage and logged, and the loop keeps
                // running.
                errorMessage = e.getMessage();
                e.printStackTrace();
            } finally {
                // Posting in finally releases the canvas even after an exception, so the surface
                // is not left locked.
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }
        }
        // Removing before posting leaves one pending frame. Integer division gives 1000 / 40 = 25
        // ms and 1000 / 60 = 16 ms.
        activity.handler.removeCallbacks(frameRunnable);
        activity.handler.postDelayed(frameRunnable, 1000 / fpsLimit);
    }

    public final void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Averages recent accelerometer readings and maps two axes into tiltX and tiltY for drawFrame.
     * The mapping follows orientation and the swap and invert settings.
     */
    public final void onSensorChanged(SensorEvent sensorEvent) {

        float count = 0.0F;
        // rawX and rawY are reset to 0 on each event, so each tilt below is the negated smoothed
        // reading.
        this.rawX = 0.0F;
        this.rawY = 0.0F;
        float[] values = sensorEvent.values;
        // On the first event the buffer is null, so the raw reading is used unsmoothed and its
        // array becomes the buffer.
        float[] averagedValues = this.smoothedValues;
        // average the recent samples to smooth the readings
        if (averagedValues != null) {
            if (sensorHistory == null) {
                // Created once, with room for sensorHistorySize (15) samples.
                sensorHistory = new SensorSample[sensorHistorySize];
            }
            if (sensorHistory[sensorHistoryIndex] == null) {
                sensorHistory[sensorHistoryIndex] = new SensorSample(this);
            }
            // Cloning stores a copy, so later events and the in-place averaging cannot alter a
            // stored sample.
            sensorHistory[sensorHistoryIndex].values = values.clone();
            sensorHistoryIndex += 1;
            // The index wraps to 0, so once 15 samples are stored, each new one overwrites the
            // oldest.
            if (sensorHistoryIndex >= sensorHistorySize) {
                sensorHistoryIndex = 0;
            }

            // The buffer is zeroed before summing because it still holds the previous average.
            for (int index = 0; index < averagedValues.length; index += 1) {
                averagedValues[index] = 0.0F;
            }
            for (int index = 0; index < sensorHistorySize; index += 1) {
                if (sensorHistory[index] != null) {
                    float[] sample = sensorHistory[index].values;
                    if (sample != null) {
                        for (int index1 = 0; index1 < sample.length; index1 += 1) {
                            averagedValues[index1] += sample[index1];
                        }
                        // Only filled slots are counted, and count is at least 1, because the
                        // current sample was just stored. After 3 events the average covers 2
                        // samples.
                        count += 1.0F;
                    }
                }
            }
            // Dividing by the count of filled slots gives the mean; for example, readings of 2 and
            // 4 on one axis give 3.
            for (int index = 0; index < averagedValues.length; index += 1) {
                averagedValues[index] = (averagedValues[index] / count);
            }
            values = averagedValues;
        }

        this.smoothedValues = values;

        // isReversed swaps the portrait and landscape mappings. Without it, landscape takes tiltX
        // from axis 0 and tiltY from axis 1, and portrait does the reverse. In portrait, an axis 0
        // average of 3 gives tiltY = -3. With a 288 margin, drawFrame's left then becomes -144 *
        // (-0.3) - 144 = -100.8.
        if (isReversed) {
            if (!isLandscape) {
                tiltX = (rawX - this.smoothedValues[0]);
                tiltY = (rawY - this.smoothedValues[1]);
            } else {
                tiltY = (rawX - this.smoothedValues[0]);
                tiltX = (rawY - this.smoothedValues[1]);
            }
        } else if (isLandscape) {
            tiltX = (rawX - this.smoothedValues[0]);
            tiltY = (rawY - this.smoothedValues[1]);
        } else {
            tiltY = (rawX - this.smoothedValues[0]);
            tiltX = (rawY - this.smoothedValues[1]);
        }

        // Swapping runs before inversion, so the invert flags apply to the swapped values.
        if (swapXY) {
            float swapped = tiltY;
            tiltY = tiltX;
            tiltX = swapped;
        }

        // invertY negates tiltX and invertX negates tiltY. tiltX sets drawFrame's vertical offset
        // and tiltY the horizontal one.
        if (invertY) {
            tiltX = tiltX * -1.0F;
        }
        if (invertX) {
            tiltY = tiltY * -1.0F;
        }
    }

    /**
     * Reloads every setting whatever key changed; the constructor calls this with a null key for
     * the initial load.
     */
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        loadPreferences(sharedPreferences);
        this.lastChangeTime = 0L;
    }
}
