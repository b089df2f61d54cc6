/*
 * Draws a live wallpaper from one image that is scaled larger than the screen and shifted with
 * accelerometer tilt to give a parallax effect. Shared preferences set the image source, margin
 * strength, frame-rate cap and axis options; some changes only flag a reload, which the next
 * drawFrame carries out through loadBitmap. Accelerometer events are averaged over a ring buffer
 * into tiltX and tiltY, and drawFrame turns these into a bitmap offset. Frames are posted as
 * frameRunnable on the service handler, and visibility changes start or stop both sensor listening
 * and that posting.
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
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Random;

final class ParallaxEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener
{
	
	private boolean visible;
	private SensorManager sensorManager;
	/**
	 * Holds the averaged accelerometer reading; it stays null until the first event, so the first
	 * sample is used without averaging.
	 */
	float[] smoothedValues;

	private float offsetBias = 0;
	private Random random = new Random();
	public Display display;
	public WindowManager windowManager;
	final ParallaxWallpaperService service;

	public boolean enabled = false;
	private final Paint paint = new Paint();
	private float cachedWidth = -1;
	private float cachedHeight = -1;
	private int scrollWidth = 0;
	private int scrollHeight = 0;
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	private int frameCounter = 0;
	private int frameSkips = 0;
	private String lastError = "";
	private boolean dirty = false;
	private boolean loaded = false;
	private float pageOffset;
	private float lastXOffset;
	private float lastYOffset;
	private float lastXOffsetStep;
	private float lastYOffsetStep;
	private float xPixelOffset;
	private float yPixelOffset;
	private ArrayList imageList = null;
	int sampleDensity = 8;
	private String imageOrder = "random";
	private String layoutMode = "four";
	private volatile boolean surfaceReady = false;
	private ParallaxWallpaperService wallpaperService = null;
	public String imageFolder = "";
	private String noImagesMessage = "no images found";
	private boolean wrapImages = true;
	private boolean loadingImage = false;
	private String loadedPath = null;
	private int imageDensity = 0;
	private boolean loopStarted = false;
	private boolean interacting = false;
	private boolean resumed = false;
	private boolean needsReload = false;
	private boolean drawing = false;
	private boolean reloading = false;
	private boolean needsDraw = false;
	/**
	 * Elapsed-realtime deadline after which drawFrame reloads the image; zero means none is
	 * pending.
	 */
	private long reloadDeadline = 0;
	
	private long startTime = 0;
	private long frameTime = 0;
	private long pausedAt = 0;
	private long lastTime = 0;

	private int densityLevel = 0;

	private final Runnable frameRunnable = new EngineFrameRunnable(this);

	private boolean animating = true;

	private volatile Bitmap currentBitmap = null;

	private volatile Bitmap nextBitmap = null;

	private volatile boolean bitmapLoading = false;

	private boolean invertX = false;
	private boolean invertY = false;
	private boolean swapXY = false;

	private int effectStrength = 15;

	/**
	 * Frames per second; clamped to 15..60 in onSharedPreferenceChanged, so the frame delay is
	 * 16..66 ms.
	 */
	private int fpsLimit = 30;

	private String imageUri = "";

	private Bitmap placeholderBitmap = null;

	private Context context;
	private boolean ready = false;
	private long nextReloadTime = 0;
	private long frameDelay = 3L;
	private boolean sensorsActive = false;
	private int historySize = 15;
	
	/**
	 * Ring buffer of the last historySize accelerometer samples, created lazily in
	 * onSensorChanged; historyIndex is the next slot to overwrite.
	 */
	private EngineSensorSample[] sensorHistory = null;
	private int historyIndex = 0;
	boolean flipped;
	private boolean landscape;
	
	private long seedTime;
	private long settingsVersion;
	private SharedPreferences prefs;
	
	private float sensorX;
	
	
	private float sensorY;
	private float tiltX;
	private float tiltY;
	private boolean reversedAxes;
	

	ParallaxEngine(ParallaxWallpaperService service, ParallaxWallpaperService wallpaperService) {
		// Engine is an inner class of WallpaperService, so it has to be built on an enclosing
		// service instance.
		service.super();
		this.service = service;
		this.wallpaperService = wallpaperService;
		this.context = wallpaperService;
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		this.seedTime = SystemClock.elapsedRealtime();
		this.random.setSeed(this.seedTime);
		this.settingsVersion = 0;
		this.sensorsActive = false;
		this.prefs = service.getSharedPreferences("parallaxlwpsettings", Context.MODE_PRIVATE);
		this.prefs.registerOnSharedPreferenceChangeListener(this);
		// Calling the listener by hand with a null key loads every setting once, before any
		// surface exists.
		onSharedPreferenceChanged(this.prefs, null);
	}

	/*** Load the image, enlarged by the effect strength ***/

	private void loadBitmap() {
		// The bitmap is sized to the surface plus a margin of effectStrength percent of the larger
		// side; for 1080x1920 at strength 15 the margin is 288, giving 1368x2208.
		ParallaxImageLoader loader = new ParallaxImageLoader(context, imageList);
		loader.folderFilter = this.imageFolder;
		float effectNum;
		if(this.surfaceWidth > this.surfaceHeight) {
			effectNum = this.surfaceWidth;
		} else {
			effectNum = this.surfaceHeight;
		}
		float width = this.surfaceWidth + effectNum / 100 * this.effectStrength;
		float height = effectNum / 100 * this.effectStrength + this.surfaceHeight;
		
		// A set image URI is loaded as a filled bitmap; otherwise a cropped bitmap comes from the
		// folder-filtered list.
		if(!this.imageUri.isEmpty()) {
			loader.hasFolderFilter = true;
			loader.forceFallback = false;
			loader.imagePath = this.imageUri;
			loader.autoRotate = false;
			this.currentBitmap = loader.loadFilledBitmap((int)width, (int)height, "one");
		} else {
			loader.hasFolderFilter = false;
			loader.forceFallback = false;
			loader.imagePath = "";
			loader.autoRotate = false;
			this.currentBitmap = loader.loadCroppedBitmap((int)width, (int)height, "one");
		}
		// When the loader had to use its fallback, another load is tried about 6 seconds later via
		// reloadDeadline.
		if(loader.usingFallback)
			this.reloadDeadline = SystemClock.elapsedRealtime() + 6000;
	}


	private void scheduleNextFrame() {
		// Removing first keeps at most one pending frame before the short 3 ms post.
		service.handler.removeCallbacks(frameRunnable);
		if (visible) {
			service.handler.postDelayed(frameRunnable, 3L);
		}
	}
	
	// Draws one frame and schedules the next one while visible
	final void drawFrame() {
		long now = SystemClock.elapsedRealtime();
		
		// A passed reload deadline is turned into needsReload and cleared, so it fires only once.
		if(now > this.reloadDeadline && this.reloadDeadline > 0) {
			this.needsReload = true;
			this.reloadDeadline = 0;
		}
		if (this.needsReload) {
			
			loadBitmap();
			
			this.needsReload = false;
		}
		
		this.needsDraw = true;
		if (this.nextReloadTime != 0 && now > this.nextReloadTime) {
			// 1800000 ms pushes this time 30 minutes ahead once it has passed.
			this.nextReloadTime = now + 1800000;
		}
		
		if (this.isVisible() && this.needsDraw) {
			
			SurfaceHolder holder = this.getSurfaceHolder();
			Canvas canvas = null;
			boolean locked = false;
			try {
				// lockCanvas can return null when the surface is not available, in which case
				// nothing is drawn this frame.
				canvas = holder.lockCanvas();
				if (canvas != null) {
					locked = true;
					
					canvas.save();
					
					canvas.drawColor(Color.BLACK);
					
					paint.setColor(Color.RED);
					paint.setTextAlign(Paint.Align.LEFT);
					paint.setAntiAlias(true);
					paint.setTextSize(15);
					paint.setTypeface(Typeface.SERIF);
						paint.setFilterBitmap(true);				
					paint.setTextSize(10);
					
					// Draw image offset according to the tilt
					
					if(this.currentBitmap == null) {
						// A missing bitmap is loaded here, inside the locked canvas, so the frame
						// can still draw it.
						loadBitmap();
					}

					float xMax = this.surfaceWidth;
					float yMax = this.surfaceHeight;
					float effectNum = 0;
					if(xMax > yMax) {
						effectNum = xMax;
					} else {
						effectNum = yMax;
					}
					// Calculate effect strength based on the larger dimension
					float effectAmount = (effectNum/100)*this.effectStrength;
					// Base offset for centering the larger image
					float baseOffsetX = (-1 * effectAmount/2)*(this.tiltX/10) - ((effectNum/100) * this.effectStrength / 2);
					// With the 288 margin from the 1080x1920 example, tiltX 0 gives x = -144
					// (centred), tiltX 10 gives -288 and tiltX -10 gives 0, so a tilt of about
					// plus or minus 10 spans the whole margin; y uses the opposite sign.
					float baseOffsetY = (effectAmount/2)*(this.tiltY/10) - ((effectNum/100) * this.effectStrength / 2);
					if (this.currentBitmap != null) {
						canvas.drawBitmap(this.currentBitmap, baseOffsetX, baseOffsetY, paint);
					}

					canvas.restore();
				}
				
			} catch (Exception e) {
				// The message is kept in lastError and the loop goes on, so the next frame is
				// still scheduled below.
				this.lastError = e.getMessage();
				e.printStackTrace();
			} finally {
				// Always unlock if lockCanvas() succeeded
				if (locked && canvas != null) {
					// Unlocking only after a successful lock keeps posting tied to a canvas this
					// call actually holds.
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
		
		needsDraw = false;
		// Removing every pending frameRunnable here folds any duplicate posts back into one chain,
		// paced at 1000 / fpsLimit ms (25 ms at 40 fps).
		service.handler.removeCallbacks(frameRunnable);
		if (visible) {
			service.handler.postDelayed(frameRunnable, 1000 / fpsLimit);
		}
		
	}

	/**
		 * Engine lifecycle
		 */
	
	@Override
	public final void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		
		// Stops further frames and undoes the preference listener registered in the constructor.
		service.handler.removeCallbacks(frameRunnable);
		this.prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
		// Identical offsets are ignored, so repeated callbacks do not change any state.
		if (this.lastXOffset == xOffset && this.lastYOffset == yOffset) {
			return;
		}
		this.pageOffset = xOffset;
		this.lastXOffset = xOffset;
		this.lastYOffset = yOffset;
		this.lastXOffsetStep = xStep;
		this.lastYOffsetStep = yStep;
		this.xPixelOffset = xPixels;
		this.yPixelOffset = yPixels;
		this.needsDraw = true;
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		// sensorX and sensorY are reset to zero, so each tilt below is the negated averaged
		// reading.
		this.sensorX = 0;
		this.sensorY = 0;
		
		float[] values = event.values;
		// Average the sensor values over the recent samples
		float[] s = this.smoothedValues;
		if (s != null) {
			// Initialize history if needed
			if (this.sensorHistory == null) {
				this.sensorHistory = new EngineSensorSample[historySize];
			}
			
			// Store current sample
			if (this.sensorHistory[historyIndex] == null) {
				// A slot's sample object is created once and reused; each later pass only replaces
				// its value array, taken as a clone.
				this.sensorHistory[historyIndex] = new EngineSensorSample(this);
			}
			this.sensorHistory[historyIndex].values = values.clone();
			// With historySize 15 the index runs 0..14 and wraps back to 0.
			historyIndex = (historyIndex + 1) % historySize;
			
			// Calculate average of all samples
			int count = 0;
			for (int i = 0; i < s.length; i++) {
				s[i] = 0;
			}
			
			for (int i = 0; i < historySize; i++) {
				if (this.sensorHistory[i] != null && this.sensorHistory[i].values != null) {
					for (int j = 0; j < this.sensorHistory[i].values.length; j++) {
						s[j] += this.sensorHistory[i].values[j];
					}
					// count covers only filled slots, so early on the average is over fewer than
					// 15 samples; it is at least 1 because the current sample was just stored.
					count++;
				}
			}
			
			// Average the values
			for (int i = 0; i < s.length; i++) {
				s[i] /= count;
			}
			
			values = s;
		}
		this.smoothedValues = values;
		// Calculate tilt
		if(this.reversedAxes) {
			if(!this.landscape) {
				this.tiltY = this.sensorX - this.smoothedValues[0];
				this.tiltX = this.sensorY - this.smoothedValues[1];
			} else {
				this.tiltX = this.sensorX - this.smoothedValues[0];
				this.tiltY = this.sensorY - this.smoothedValues[1];
			}
		} else {
			if(this.landscape) {
				this.tiltY = this.sensorX - this.smoothedValues[0];
				this.tiltX = this.sensorY - this.smoothedValues[1];
			} else {
				this.tiltX = this.sensorX - this.smoothedValues[0];
				this.tiltY = this.sensorY - this.smoothedValues[1];
			}
		}
		// The swap runs before the inversions, so invertX and invertY act on the already swapped
		// axes.
		if(this.swapXY) {
			// Swap horizontal and vertical axes
			float temp = this.tiltX;
			this.tiltX = this.tiltY;
			this.tiltY = temp;
		}
		if(this.invertY) {
			this.tiltY *= -1;
		}
		if(this.invertX) {
			this.tiltX *= -1;
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor s, int acc) {
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		String imageFolder = prefs.getString("pref_Folders", "");
		// A changed folder only flags a reload for the next frame, while a changed URI below
		// reloads at once.
		if (!imageFolder.equals(this.imageFolder)) {
			this.imageFolder = imageFolder;
			this.needsReload = true;
		}
		String imageUri = prefs.getString("pref_imageURI", "");
		if (!imageUri.equals(this.imageUri)) {
			this.imageUri = imageUri;
			this.loadBitmap();
		}
		this.imageUri = imageUri;
		int fpsMax = prefs.getInt("pref_FpsLimit", 40);
		// Limits the cap to 15..60; with the default of 40 the frame delay is 25 ms.
		if (fpsMax < 15) {
			fpsMax = 15;
		}
		if (fpsMax > 60) {
			fpsMax = 60;
		}
		this.fpsLimit = fpsMax;
		int strength = prefs.getInt("pref_EffectStrength", 15);
		// Strength is clamped to 5..25 percent, and a change rebuilds the bitmap because its size
		// depends on it.
		if (strength < 5) {
			strength = 5;
		}
		if (strength > 25) {
			strength = 25;
		}
		if (strength != this.effectStrength) {
			this.effectStrength = strength;
			this.needsReload = true;
		}

		this.effectStrength = strength;

		this.invertX = prefs.getBoolean("pref_InvertX", false);
		this.invertY = prefs.getBoolean("pref_InvertY", false);
		this.swapXY = prefs.getBoolean("pref_SwapXY", false);
		this.settingsVersion = 0;
	}


	

	@Override
	public final void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		super.onSurfaceChanged(holder, format, width, height);
		this.windowManager = (WindowManager) this.service.getSystemService(Context.WINDOW_SERVICE);
		this.display = this.windowManager.getDefaultDisplay();
		
		// Use the RGBA_8888 surface format
		try {
			holder.setFormat(PixelFormat.RGBA_8888);
		} catch (Exception e) {
			// Format setting failed, continue anyway
			e.printStackTrace();
		}
		
		// Remembers whether the surface was ready before this call.
		boolean notReady = !this.surfaceReady;
		this.surfaceReady = true;

		boolean dimensionsChanged = this.surfaceWidth != width || this.surfaceHeight != height;
		if (dimensionsChanged) {
			this.surfaceWidth = width;
			this.surfaceHeight = height;
			this.scrollWidth = width;
			this.scrollHeight = height;
			// scrollWidth ends up twice the surface width; the plain width assigned just above is
			// overwritten.
			this.scrollWidth = this.surfaceWidth * 2;
			
			DisplayMetrics metrics = new DisplayMetrics();
			final WindowManager manager = (WindowManager) this.service.getSystemService(Context.WINDOW_SERVICE);
			final Display currentDisplay = manager.getDefaultDisplay();
			currentDisplay.getMetrics(metrics);
			// Density buckets map to imageDensity and densityLevel; other densities get
			// imageDensity 25 and keep the previous densityLevel.
			switch (metrics.densityDpi) {
				case DisplayMetrics.DENSITY_LOW: {
					this.imageDensity = 19;
					this.densityLevel = 0;
					break;
				}
				case DisplayMetrics.DENSITY_MEDIUM: {
					this.imageDensity = 25;
					this.densityLevel = 1;
					break;
				}
				case DisplayMetrics.DENSITY_HIGH: {
					this.imageDensity = 38;
					this.densityLevel = 2;
					break;
				}
				default: {
					this.imageDensity = 25;
					break;
				}
			}

			// On API levels 11 to 13 imageDensity is set to 0 whatever the screen density.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
				this.imageDensity = 0;
			}

			if (notReady) {
				this.surfaceReady = false;
			}
			// New dimensions change the bitmap size, so a reload is flagged for the next frame.
			this.needsReload = true;

			int rotation = this.display.getRotation();
			// Rotation 90 or 270 counts as landscape, which onSensorChanged uses to pick the axes.
			boolean isLandscape = rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180;
			if (isLandscape) {
				if (!this.landscape) {
					this.landscape = true;
				}
				this.flipped = false;
			} else {
				if (this.landscape) {
					this.landscape = false;
				}
				this.flipped = false;
			}
			scheduleNextFrame();
		}
	}

	@Override
	public final void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
		
		// Use the RGBA_8888 surface format
		try {
			// Requests a 32-bit surface; a failure is only logged and drawing goes ahead with the
			// default format.
			holder.setFormat(PixelFormat.RGBA_8888);
		} catch (Exception e) {
			// Format setting failed, continue anyway
			e.printStackTrace();
		}
	}
	
	@Override
	public final void onSurfaceDestroyed(SurfaceHolder holder) {
		super.onSurfaceDestroyed(holder);
		// Stopping the frame chain here stops drawing into a surface that is being destroyed.
		this.visible = false;
		service.handler.removeCallbacks(frameRunnable);
	}

	@Override
	public final void onVisibilityChanged(boolean visible) {
		this.visible = visible;
		if (visible) {
			this.resumed = false;
			if (this.sensorManager == null && this.context != null) {
				this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
			}
			// The accelerometer is registered at game rate only while visible and unregistered
			// when hidden.
			this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		} else {
			if (this.sensorManager != null) {
				this.sensorManager.unregisterListener(this);
			}
		}
		try {
			if (visible) {
				scheduleNextFrame();
			} else {
				service.handler.removeCallbacks(frameRunnable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Post a frame shortly after the visibility change
		service.handler.postDelayed(frameRunnable, 40);
	}
}
