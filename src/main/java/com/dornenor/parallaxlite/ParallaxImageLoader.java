/*
 * Produces a wallpaper bitmap for a screen size, either picked at random from the media store's
 * images (loadCroppedBitmap) or taken from imagePath or a bundled gray image (loadFilledBitmap).
 * Both decode through a downsampling step sized to the heap, then cut a centered region with the
 * target aspect ratio and scale it to the target size; the cropped path can rotate first.
 * Per-instance sets of failed and used cursor positions and used paths steer random picks away
 * from repeats, while the static path lists are shared by every instance. Callers set the public
 * option fields before calling a load method.
 */
package com.dornenor.parallaxlite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class ParallaxImageLoader {

	public static int instanceCount = 0;
	public static boolean sharedFlag = false;
	public static boolean sharedSecondFlag = false;

	private ArrayList folderList = null;
	private int mode = 0;
	private Bitmap cachedBitmap = null;
	//added for finding suitable image
	private int imageCount = 0;
	/**
	 * Cursor positions whose decode gave no bitmap; findFreeIndex skips them and their number ends
	 * the load loops.
	 */
	private HashSet failedIndices = new HashSet();
	/**
	 * Cursor positions already turned into a wallpaper, skipped by later random picks.
	 */
	private HashSet usedIndices = new HashSet();
	private int currentIndex = 0;
	private Bitmap currentBitmap = null;
	private String currentPath = "";
	private long startTime = 0;

	private Context context = null;
	private Random random = new Random();
	private boolean storageReadable = false;
	private boolean storageWritable = false;
	/**
	 * Set when storage is unreadable; loadFilledBitmap clears it whenever it tries imagePath.
	 */
	public boolean usingFallback = false;
	public boolean forceFallback = false;
	public String imagePath = "";
	public boolean hasFolderFilter = false;
	/**
	 * Media store bucket ids separated by ';'; cleared when a filtered query throws or finds no
	 * rows, so later queries cover all images.
	 */
	public String folderFilter = "";
	public boolean includeSubfolders = false;

	HashMap cache = new HashMap();
	private HashSet usedPaths = new HashSet();
	private String packageName = "";
	/**
	 * With useSelectedList on, false stops picking from the whole media store once the selected
	 * list is used up.
	 */
	public boolean allowRepeats = true;
	public boolean useSelectedList = false;
	/**
	 * Static lists created by the first constructor call and shared by all instances;
	 * selectedPaths feeds pickRandomImagePath.
	 */
	public static ArrayList imagePaths = null;
	public static ArrayList selectedPaths = null;
	public static HashSet loadedPaths = null;

	public String statusText = "";

	/**
	 * Pixels taken off the screen height before cropping in loadCroppedBitmap.
	 */
	public int topOffset = 0;

	public boolean autoRotate = false;
	public boolean readExif = false;

	HttpClient httpClient;

	/**
	 * Seeds the generator from the time since boot, so the pick sequence depends on when the
	 * loader is made; the static lists are created only while null, so their contents outlive
	 * single instances.
	 */
	public ParallaxImageLoader(Context context, ArrayList folderList) {
		this.context = context;
		this.folderList = folderList;
		this.mode = 1;
		this.startTime = SystemClock.elapsedRealtime();
		random.setSeed(this.startTime);
		
		if (ParallaxImageLoader.imagePaths == null) ParallaxImageLoader.imagePaths = new ArrayList();
		if (ParallaxImageLoader.selectedPaths == null) ParallaxImageLoader.selectedPaths = new ArrayList();
		if (ParallaxImageLoader.loadedPaths == null) ParallaxImageLoader.loadedPaths = new HashSet();
		BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("https",
        		SSLSocketFactory.getSocketFactory(), 443));
        ThreadSafeClientConnManager manager = 
        		new ThreadSafeClientConnManager(params, registry);
        httpClient = new DefaultHttpClient(manager, params);
	}

	/**
	 * Probes forward from startingIndex, wrapping at imageCount, for a position in neither
	 * failedIndices nor usedIndices, giving up with -1 after imageCount steps. Example: imageCount
	 * 5, start 3, used {3, 4}: 4 is taken, wrap to 0, which is free, so 0 is returned after 2
	 * steps. With imageCount 0 it returns -1 at once.
	 */
	private int findFreeIndex(int startingIndex) {
		int checkIndex = startingIndex;
		int attempts = 0;
		if (checkIndex == imageCount) {
			attempts = 0;
		}
		while ((failedIndices.contains(checkIndex) || usedIndices
				.contains(checkIndex)) && attempts < imageCount) {
			checkIndex++;
			if (checkIndex == imageCount)
				checkIndex = 0;
			attempts++;
		}
		if (attempts >= imageCount)
			checkIndex = -1;
		return checkIndex;
	}

	/**
	 * Decodes twice, first reading only the bounds and then with a power-of-two sample size, so
	 * full-size pixels are never held. The 1600 pixel limit shrinks with the heap: maxMemory of
	 * 30,000,000 bytes gives factor 0.6 and a 960 pixel limit, and free heap under 4,500,000 bytes
	 * caps the factor at 0.7. Returns null for an empty path, an undecodable stream or a missing
	 * file; other exceptions reach the caller.
	 */
	private Bitmap decodeScaledBitmap(ContentResolver cr, Uri imageUri) {
		Bitmap bitmap = null;
		float scale          = 1;
		float maxPixel       = 1600 * scale;
		Runtime rt = Runtime.getRuntime();
		long maxMemory     = rt.maxMemory();
		long availableHeap = rt.freeMemory();
		float maxSize = 1;
		if (maxMemory < 48000000) maxSize = 0.8f; // less than 48 MB 
		if (maxMemory < 32000000) maxSize = 0.6f; // less than 32 MB
		if (maxMemory < 24000000) maxSize = 0.5f; // less than 24 MB
		if (maxMemory < 16000000) maxSize = 0.4f; // less than 16 MB
		if (maxMemory < 8000000) maxSize = 0.3f; // less than 8 MB
		if (availableHeap < 4500000 && maxSize > 0.7f) maxSize = 0.7f;
		if (availableHeap < 1000000   && maxSize > 0.5f) maxSize = 0.5f;
		maxPixel = maxPixel * maxSize;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			String imagePath = imageUri.getPath();
			if (imagePath.length() == 0) return null;
			InputStream inputImageStream;
			// Paths containing the package name after their first character are read as plain
			// files, all others through the content resolver; the second pass opens a new stream
			// because the bounds pass consumed the first.
			if (imagePath.indexOf(getAppPackageName()) > 0) {
				inputImageStream = new FileInputStream(imagePath);
			} else {
				inputImageStream = cr.openInputStream(imageUri);
			}
			BitmapFactory.decodeStream(inputImageStream, null, o);
			if (inputImageStream != null) inputImageStream.close();
			// The new size we want to scale to
			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale_bmp = 1;
			if (width_tmp > maxPixel || height_tmp > maxPixel) {
				// Sample size is 2 to the power of round(log2(largest side / limit)). Example:
				// 4000 pixels with a 1600 limit gives log2 2.5 = 1.32, rounded to 1, so size 2 and
				// a 2000 pixel result; rounding can leave the result above the limit.
				scale_bmp = (int) Math.pow(2, (int) Math.round(Math.log(maxPixel
						/ (double) Math.max(width_tmp, height_tmp))
						/ Math.log(0.5)));
			} 
			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale_bmp;
			if (imagePath.indexOf(getAppPackageName()) > 0) {
				inputImageStream = new FileInputStream(imagePath);
			} else {
				inputImageStream = cr.openInputStream(imageUri);
			}
			bitmap = BitmapFactory
					.decodeStream(inputImageStream, null, o2);
			if (inputImageStream != null) inputImageStream.close();
		} catch (FileNotFoundException e) {
			// handle errors
			e.printStackTrace();
		} catch (IOException e) {
			// handle errors
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * The load methods check storageReadable after this to decide whether to set usingFallback.
	 */
	private void updateStorageState() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			storageReadable = true;
			storageWritable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			storageReadable = true;
			storageWritable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			storageReadable= false;
			storageWritable = false;
		}
}
	
	/**
	 * Decodes the bundled solid_gray raw resource once to learn its size, then again with the same
	 * sample size rule as decodeScaledBitmap under a fixed 1600 pixel limit; any exception yields
	 * null.
	 */
	private Bitmap decodeFallbackBitmap() {
		Bitmap bitmap = null;
		float maxPixel       = 1600;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.raw.solid_gray, o);
			// The new size we want to scale to
			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale_bmp = 1;
			if (width_tmp > maxPixel || height_tmp > maxPixel) {
				scale_bmp = (int) Math.pow(2, (int) Math.round(Math.log(maxPixel
						/ (double) Math.max(width_tmp, height_tmp))
						/ Math.log(0.5)));
			} 
			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale_bmp;
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.raw.solid_gray, o2);
		} catch (Exception e) {
			// handle errors
			e.printStackTrace();
		} 
		return bitmap;
	}

	/**
	 * Returns the next path to try: a random entry from selectedPaths when that list is in use,
	 * preferring ones this instance has not handed out, otherwise the content URI of a random free
	 * media store row; an empty string means nothing could be picked.
	 */
	private String pickRandomImagePath() {
		Cursor cursor = null;
		// advances the generator once before picking
		random.nextInt(100);
		int imageIndex = 0;
		String imageId = "";
		String filename = "";
		// A pick already in usedPaths is replaced by a random unused selected path; when none is
		// left, control falls through to the media store unless repeats are off.
		if (useSelectedList && !selectedPaths.isEmpty()) {
			int selectedIndex = random.nextInt(selectedPaths.size());
			filename = (String) selectedPaths.get(selectedIndex);
			if (!usedPaths.contains(filename)) {
				usedPaths.add(filename);
				return filename;
			} else { // find one that hasn't been used yet
				ArrayList unloadedPaths = new ArrayList();
				unloadedPaths.addAll(ParallaxImageLoader.selectedPaths);
				unloadedPaths.removeAll(usedPaths);
				if (unloadedPaths.size() > 0) {
					filename = (String) unloadedPaths.get(random
							.nextInt(unloadedPaths.size()));
					usedPaths.add(filename);
					return filename;
				}
			}
		}
		// Selected list on and repeats off with nothing left: no media store pick is made, and
		// loadCroppedBitmap's break condition then ends its loop.
		if (!allowRepeats && useSelectedList) {
			filename = "";
		} else {
			// get list of image files in choosen directory
			try {
				cursor = queryImageCursor();
				if (cursor == null) return ""; // no images are found
			} catch (Exception e) {
			    // A failing query drops the folder filter and runs once more so the next call
			    // starts unfiltered, but this call still returns an empty path.
			    try {
			    	folderFilter = "";
			    	cursor = queryImageCursor();
			    	if (cursor != null) cursor.close();
			    } catch (Exception e2) {
				        e2.printStackTrace();
				        return "";
			    }
				e.printStackTrace();
				return "";
			}
			int count  = cursor.getCount();
			// A filtered query with no rows is repeated without the filter, and that new cursor is
			// used below.
			if (count == 0) {
			    try {
			    	cursor.close();
			    	folderFilter = "";
			    	cursor = queryImageCursor();
			    } catch (Exception e2) {
				        e2.printStackTrace();
					    filename = "";
				        return "";
			    }
				
			}
			if (imageCount == 0) {
				this.imageCount = count;
			} 
		    try {
				if (cursor.getCount() == 0) {
					cursor.close();
					return "";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
			// A random row is moved to the next free one when already failed or used; -1 means
			// every row is taken.
			imageIndex = random.nextInt(cursor.getCount());
			if (failedIndices.contains(imageIndex)
					|| usedIndices.contains(imageIndex)) {
				imageIndex = findFreeIndex(imageIndex);
			}
			currentIndex = imageIndex;
			if (imageIndex == -1) {
				cursor.close();
				return "";
			}
			// Column 0 is _ID, the only projected column; appending it to the images content URI
			// gives that row's own URI.
			if (cursor.moveToPosition(imageIndex)) {
				imageId = cursor.getString(0);
				cursor.close();
			}
			filename = MediaStore.Images.Media.EXTERNAL_CONTENT_URI +
					"/" + imageId;
		}
		return filename;
	}
	
	/**
	 * Builds a selection matching any listed bucket, so folderFilter "12;34" gives "bucket_id = 12
	 * or bucket_id = 34"; returns null when there is no context.
	 */
	private Cursor queryImageCursor() {
		List folderIndexes = null;
		HashSet folderIndexHash = null;
		Cursor cursor = null;
		folderIndexes = Arrays.asList(folderFilter.split(";"));
		folderIndexHash = new HashSet(folderIndexes);
        Uri viewFolder = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] proj = new String[] { MediaStore.Images.Media._ID };
        String criteria = "";
        // folderFilter holds bucket ids separated by ';'
        if (folderFilter.length()>0) {
            String itemDelim = "";
            for (Object bucketId : folderIndexes) {
            	criteria += itemDelim + 
            					"bucket_id" + " = ";
            	criteria += bucketId;
            	itemDelim = " or ";
            }
        }
        if (context != null)
            cursor = context.getContentResolver().query(viewFolder, proj, criteria, null, null);
		return cursor;		
	}
	
	/**
	 * Caches the package name after the first lookup that has a context.
	 */
	private String getAppPackageName() {
		if (packageName.length() != 0)
			return packageName;
		if (context != null)
			packageName = context.getPackageName();
		return packageName;
	}

	/**
	 * Picks and decodes images until one succeeds, optionally rotates it, and returns a copy cut
	 * to the screen's aspect ratio and scaled to the screen, or null when nothing loaded. The
	 * chosen position joins usedIndices so later calls avoid it.
	 */
	public Bitmap loadCroppedBitmap(int width_main, int height_main, String scaling) {
		currentBitmap = null;
		try {
			updateStorageState();
			if (!storageReadable) {
				usingFallback = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Ends once failures outnumber imageCount, so with imageCount 0 (nothing found) after one
		// try.
		while (currentBitmap == null && failedIndices.size() <= imageCount) {
			try {
				currentPath = pickRandomImagePath();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				currentBitmap = decodeScaledBitmap(context.getContentResolver(),
						Uri.parse(currentPath));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (currentBitmap == null)
				failedIndices.add(currentIndex);
			// Stops once the selected list is used up with repeats off, since further picks would
			// only return an empty path.
			if (currentBitmap == null && 
			    useSelectedList && !allowRepeats && usedPaths.size() >= selectedPaths.size()) break;
		}
		if (currentBitmap != null && currentBitmap.getHeight() != 0
				&& currentBitmap.getWidth() != 0) {
			usedIndices.add(currentIndex);
			int deviceWidth = width_main;
			int deviceHeight = height_main - topOffset;
			int degreeexif = 0; 
			int degree = 0;
			if (autoRotate)	{
			    if (readExif) {
					try {
					    ExifInterface exif = new ExifInterface(currentPath);
					    int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); 
					    // EXIF orientations 3, 6 and 8 mean turns of 180, 90 and 270 degrees;
					    // mirrored and other values leave 0.
					    if (rotation==3) degreeexif=180; 
					    if (rotation==6) degreeexif=90; 
					    if (rotation==8) degreeexif=270; 
			    	} catch (IOException e1) {
				        e1.printStackTrace();
			    	} catch (Exception e1) {
				        e1.printStackTrace();
			    	}
			    }
				// portrait bitmaps are always turned by 270 degrees
				if (deviceWidth > deviceHeight) {
					if (currentBitmap.getWidth() > currentBitmap.getHeight()) {
						degree = 0;
					} else {
						degree = 270;
					}
				} else {
					if (currentBitmap.getWidth() > currentBitmap.getHeight()) {
						degree = 0;
					} else {
						degree = 270;
					}
				}
				// The EXIF turn comes first. A quarter turn swaps the sides, and with them the
				// portrait turn.
				if (degreeexif % 180 != 0) degree = 270 - degree;
				// Example: EXIF 90 on a bitmap stored wider than tall gives 270 - 0 = 270, then
				// (270 + 90) % 360 = 0, so no turn; on a taller bitmap it gives 0 + 90 = 90.
				degree = (degree + degreeexif) % 360;
			}
			if (degree != 0) {
				int source_height = currentBitmap.getHeight();
				int source_width = currentBitmap.getWidth();
				deviceWidth = width_main;
				deviceHeight = height_main - topOffset;
				Matrix rotationmatrix = new Matrix();
				rotationmatrix.postRotate(degree);
				// Produces a rotated copy; for 90 or 270 degrees width and height are swapped, and
				// the crop below works from the swapped sizes.
				currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0,
						source_width, source_height, rotationmatrix, true);
			}
			
			String status = "";
			if (status.length() == 0 && currentBitmap != null) {
				int actualHeight    = currentBitmap.getHeight();
				int actualWidth     = currentBitmap.getWidth();
                status = actualWidth + "x" + actualHeight + " to " + deviceWidth + "x" + deviceHeight; 
			}
			Bitmap newbitmap = null;

			int source_height     = currentBitmap.getHeight();
			double source_width      = currentBitmap.getWidth();
			double destinationWidth     = deviceWidth;
			double destinationHeight    = deviceHeight;

			// two halves the longer screen side and four halves both; a 1080x1920 screen with two
			// becomes 1080x960.
			if (scaling.equals("two")) {
				if (deviceWidth > deviceHeight) {
					destinationWidth = destinationWidth / 2;
				} else {
					destinationHeight = destinationHeight / 2;
				}
			}
			if (scaling.equals("four")) {
				destinationHeight = destinationHeight / 2;
				destinationWidth = destinationWidth / 2;
			}

			int working_width      = 0;
			int working_height     = 0;

			double destinationRatio        = 1;
			double actualRatio       = 1;
			if (destinationHeight != 0 && destinationWidth != 0) {
				destinationRatio   = (source_width / destinationWidth);
				actualRatio        = source_height
						/ destinationHeight;
				// The axis with the larger source-to-destination ratio is cut so the region keeps
				// the destination's aspect ratio. Example: 2000x1000 to 1080x960 gives ratios 1.85
				// and 1.04, so the height stays 1000 and the width becomes 1000 / 960 * 1080 =
				// 1125.
				if (destinationRatio > actualRatio) {
					working_height = source_height;
					working_width = (int) (source_height
							/ destinationHeight * destinationWidth);
				} else {
					working_height = (int) (source_width
							/ destinationWidth * destinationHeight);
					working_width = (int) source_width;
				}
			}

			// Centers the region: (2000 - 1125) / 2 = 437.5 in the example, cast to 437 when
			// cutting, with a top offset of 0.
			double offsetLeft = (source_width - working_width) / 2;
			double offsetTop = (source_height - working_height) / 2;
			
			status  = status + ", " +  working_width + "x" + working_height + " w" + destinationRatio + "h" + actualRatio;  //debug statement

			Matrix matrix = new Matrix();
			// Both factors match up to rounding, 1080 / 1125 = 0.96 and 960 / 1000 = 0.96 in the
			// example, giving a 1080x960 result.
			float scale_width = ((float) destinationWidth / working_width);
			float scale_height = ((float) destinationHeight / working_height);
			// RESIZE THE BIT MAP
			matrix.postScale(scale_width, scale_height);

			// A zero destination side leaves both working sizes at 0, so null is returned.
			if (working_width > 0 && working_height > 0)
				newbitmap = Bitmap.createBitmap(currentBitmap, (int) offsetLeft,
						(int) offsetTop, working_width, working_height, matrix,
						true);

			currentBitmap = null;
			return newbitmap;
		}
		return null;
	}

	/**
	 * Loads imagePath, or the bundled gray image when forced, when imagePath is empty or when
	 * storage is unreadable, then crops and scales it like loadCroppedBitmap but with no rotation
	 * and no topOffset.
	 */
	public Bitmap loadFilledBitmap(int width_main, int height_main, String scaling) {
		currentBitmap = null;
		// imageCount stays 0 here, so a path that does not decode is tried once.
		while (currentBitmap == null && failedIndices.size() <= imageCount) {
			try {
				updateStorageState();
				if (!storageReadable) {
					usingFallback = true;
				}
				if (forceFallback== true || imagePath.length()==0 || !storageReadable) {
					currentBitmap = decodeFallbackBitmap();
				} else {
					currentBitmap = decodeScaledBitmap(context.getContentResolver(),
							Uri.parse(imagePath));
					// Cleared as soon as the stored path is tried, even if its decode returned
					// null.
					usingFallback = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (currentBitmap == null)
				failedIndices.add(currentIndex);
		}
		if (currentBitmap != null && currentBitmap.getHeight() != 0
				&& currentBitmap.getWidth() != 0) {
			usedIndices.add(currentIndex);
			int deviceWidth = width_main;
			int deviceHeight = height_main;
			
			String status = "";
			if (status.length() == 0 && currentBitmap != null) {
				// full size bitmap
				int actualHeight    = currentBitmap.getHeight();
				int actualWidth     = currentBitmap.getWidth();
                status = actualWidth + "x" + actualHeight + " to " + deviceWidth + "x" + deviceHeight; 
			}
			Bitmap newbitmap = null;
			
			int source_height      = currentBitmap.getHeight();
			double source_width       = currentBitmap.getWidth();
			double destinationWidth      = deviceWidth;
			double destinationHeight     = deviceHeight;

			// Unlike loadCroppedBitmap, two always halves the height, whatever the screen
			// orientation.
			if (scaling.equals("two")) {
				destinationHeight = destinationHeight / 2;
			}
			if (scaling.equals("four")) {
				destinationWidth  = destinationWidth / 2;
				destinationHeight = destinationHeight / 2;
			}

			int working_width      = 0;
			int working_height     = 0;
			
			double destinationRatio        = 1;
			double actualRatio       = 1;
			if (destinationHeight != 0 && destinationWidth != 0) {
				destinationRatio   = (source_width / destinationWidth);
				actualRatio        = source_height
						/ destinationHeight;
				if (destinationRatio > actualRatio) {
					working_height = source_height;
					working_width = (int) (source_height
							/ destinationHeight * destinationWidth);
				} else {
					working_height = (int) (source_width
							/ destinationWidth * destinationHeight);
					working_width = (int) source_width;
				}
			}
			
			double offsetLeft = (source_width - working_width) / 2;
			double offsetTop = (source_height - working_height) / 2;
			
			status  = status + ", " +  working_width + "x" + working_height + " w" + destinationRatio + "h" + actualRatio;  //debug statement
			
			Matrix matrix = new Matrix();
			float scale_width = ((float) destinationWidth / working_width);
			float scale_height = ((float) destinationHeight / working_height);
			// RESIZE THE BIT MAP
			matrix.postScale(scale_width, scale_height);
			
			if (working_width > 0 && working_height > 0)
				newbitmap = Bitmap.createBitmap(currentBitmap, (int) offsetLeft,
						(int) offsetTop, working_width, working_height, matrix,
						true);

			currentBitmap = null;
			return newbitmap;
		}
		return null;
	}

}
