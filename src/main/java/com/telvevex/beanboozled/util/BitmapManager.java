/*
 * Runs bitmap file work on AsyncTasks: saving a PNG into a shared Pictures subfolder and
 * registering it with MediaStore, loading a scaled-down bitmap into an ImageView through a memory
 * cache, deleting an image file and its MediaStore row, and drawing a frame resource over an image
 * into a temp PNG. All state is static, with one lock per operation. Loads share one task per
 * image id and update whichever views were last attached. Deletes and composites return a UUID
 * whose result goes to its listener or is parked until one is set. createBitmapCache must run
 * before loadBitmap.
 */
package com.telvevex.beanboozled.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.LongSparseArray;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.telvevex.beanboozled.R;
import com.telvevex.beanboozled.VersionDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;

public class BitmapManager
{
	/**
	 * Each VERBOSE_ flag gates the Log.v tracing of one operation; since VERBOSE_ALL is true,
	 * every flag is on.
	 */
	private static final boolean VERBOSE_ALL = true;
	private static final boolean VERBOSE_SAVE = VERBOSE_ALL || true;
	private static final boolean VERBOSE_LOAD = VERBOSE_ALL || true;
	private static final boolean VERBOSE_DELETE = VERBOSE_ALL || true;
	private static final boolean VERBOSE_COMPOSITE = VERBOSE_ALL || true;

	/**
	 * Saved and composited images are always compressed as PNG, so this type and extension must
	 * stay in step with the CompressFormat calls.
	 */
	public static final String IMAGE_MIME_TYPE = "image/png";
	public static final String IMAGE_EXTENSION = ".png";

	////////////////////////////////////////////////////////////////////////////

	private static final int BITMAP_WIDTH_MIN = 120;
	/**
	 * The DEFAULT size is the decode target when no ImageView is given; the MAX size is the
	 * AT_MOST bound used to measure a given ImageView.
	 */
	private static final int BITMAP_WIDTH_DEFAULT = 320;
	private static final int BITMAP_WIDTH_MAX = 480;
	private static final int BITMAP_HEIGHT_MIN = 120;
	private static final int BITMAP_HEIGHT_DEFAULT = 320;
	private static final int BITMAP_HEIGHT_MAX = 480;

	////////////////////////////////////////////////////////////////////////////

	public static interface OnLoadCompleteListener
	{
		public void onBitmapLoadComplete(boolean success);
	}
	public static interface OnDeleteCompleteListener
	{
		/**
		 * success is also true when the file did not exist, since DeleteBitmapTask only fails on a
		 * failed delete or an exception.
		 */
		public void onBitmapDeleteComplete(boolean success);
	}
	public static interface OnCompositeCompleteListener
	{
		/**
		 * imagePath is the temp PNG's absolute path, or null when compositing or writing failed.
		 */
		public void onBitmapCompositeComplete(String imagePath);
	}

	////////////////////////////////////////////////////////////////////////////

	private final static Object saveLock = new Object();
	/**
	 * One shared slot, not one per task: whichever save finishes next runs it and clears it, so it
	 * fires at most once per setOnSaveCompleteAction call.
	 */
	private static Runnable onSaveComplete = null;

	private final static Object loadLock = new Object();
	/**
	 * Keyed by image id and sized in kilobytes; stays null until createBitmapCache runs.
	 */
	private static LruCache<Long, Bitmap> bitmapMemoryCache;
	/**
	 * Holds at most one in-flight task per image id, so repeated requests for an id share one
	 * decode; entries leave in onPostExecute.
	 */
	private final static LongSparseArray<LoadBitmapTask> loadingTasks = new LongSparseArray<LoadBitmapTask>();
	private final static LongSparseArray<OnLoadCompleteListener> loadListeners = new LongSparseArray<OnLoadCompleteListener>();

	private final static Object deleteLock = new Object();
	/**
	 * Results of delete tasks that finished while no listener was registered, held until
	 * setOnDeleteCompleteListener collects them.
	 */
	private final static HashMap<UUID, Boolean> deleteResults = new HashMap<UUID, Boolean>();
	private final static HashMap<UUID, OnDeleteCompleteListener> deleteListeners = new HashMap<UUID, OnDeleteCompleteListener>();

	private final static Object compositeLock = new Object();
	/**
	 * Composite temp paths, possibly null, for tasks that finished with no listener, held until
	 * setOnCompositeCompleteListener collects them.
	 */
	private final static HashMap<UUID, String> compositeResults = new HashMap<UUID, String>();
	private final static HashMap<UUID, OnCompositeCompleteListener> compositeListeners = new HashMap<UUID, OnCompositeCompleteListener>();

	////////////////////////////////////////////////////////////////////////////

	private static class SaveBitmapTask extends AsyncTask<Void, Integer, Integer>
	{
		/**
		 * Result codes only reach the log in onPostExecute; callers learn nothing but that the
		 * save ended.
		 */
		private static final Integer RESULT_OK = 0;
		private static final Integer RESULT_ERROR = 1;
		private static final Integer RESULT_ERROR_DIRECTORY_NOT_FOUND = 2;
		private static final Integer RESULT_ERROR_WRITE_FAILURE = 3;

		private Context context;
		private Bitmap bitmap;
		private String filename;

		public SaveBitmapTask(Context context, Bitmap bitmap, String filename)
		{
			this.context = context;
			this.bitmap = bitmap;
			this.filename = filename;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				// Make sure that our directory is available.
				String imageDirectoryName = context.getString(R.string.image_directory);
				// Images go to a subfolder, named by a string resource, of the shared Pictures
				// directory.
				File imageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), imageDirectoryName);
				if (!imageDirectory.exists())
				{
					// Create the directory if it doesn't yet exist.
					imageDirectory.mkdirs();

					// Check for directory existence and return error if we
					// couldn't create it.
					imageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), imageDirectoryName);
					// The mkdirs result is ignored; a fresh File is checked instead, and a
					// still-missing folder ends the save with RESULT_ERROR_DIRECTORY_NOT_FOUND.
					if (!imageDirectory.exists())
					{
						Log.w(VersionDefinition.TAG, "BitmapManager.SaveBitmapTask.doInBackground: Image directory not found.");
						return RESULT_ERROR_DIRECTORY_NOT_FOUND;
					}
				}

				// Create the file to which we're writing.
				File file = new File(imageDirectory, filename + IMAGE_EXTENSION);

				// Write the bitmap to file.
				FileOutputStream stream = new FileOutputStream(file);
				try
				{
					// Quality 100 has no effect for lossless PNG; flush and close happen before
					// the MediaStore step so file.length() sees the full size.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					stream.flush();
					stream.close();
				}
				catch (Exception e)
				{
					Log.w(VersionDefinition.TAG, "BitmapManager.SaveBitmapTask.doInBackground: Error saving bitmap: " + e.getMessage());
					// Closes the stream before returning, so a write failure does not leave it
					// open.
					stream.close();
					return RESULT_ERROR_WRITE_FAILURE;
				}

				// Add the file to MediaStore.
				ContentValues v = new ContentValues(6);
				v.put(MediaStore.Images.Media.TITLE, context.getString(R.string.image_title));
				v.put(MediaStore.Images.Media.DISPLAY_NAME, context.getString(R.string.image_display_name));
				v.put(MediaStore.Images.Media.MIME_TYPE, IMAGE_MIME_TYPE);
				v.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
				v.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
				v.put(MediaStore.Images.ImageColumns.SIZE, file.length());
				context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
			}
			catch (Exception e)
			{
				Log.w(VersionDefinition.TAG, "BitmapManager.SaveBitmapTask.doInBackground: Error: " + e.getMessage());
				return RESULT_ERROR;
			}

			return RESULT_OK;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			Log.w(VersionDefinition.TAG, "BitmapManager.SaveBitmapTask.onPostExecute( result = " + result.toString() + " )");

			// Run the action to take on save completion, at most once.
			synchronized (saveLock)
			{
				// Runs for every result code, errors included, on the UI thread where
				// onPostExecute executes.
				if (onSaveComplete != null)
				{
					onSaveComplete.run();
					onSaveComplete = null;
				}
			}

			// Drops the context and bitmap so the finished task object holds neither.
			context = null;
			bitmap = null;
		}
	}

	////////////////////////////////////////////////////////////////////////////

	private static class LoadBitmapTask extends AsyncTask<Void, Integer, Boolean>
	{
		private long imageId;
		private String filename;
		private Bitmap bitmap;
		/**
		 * Weak references let a pending load outlive its views without keeping them alive; a
		 * collected view reads back as null and is skipped.
		 */
		private WeakReference<ImageView> imageViewRef;
		private WeakReference<View> loadingViewRef;
		private int desiredWidth;
		private int desiredHeight;

		public LoadBitmapTask(long imageId, String filename, ImageView imageView, View loadingView)
		{
			this.filename = filename;
			this.imageId = imageId;
			setViews(imageView, loadingView);
			// With an ImageView, its size measured under a 480 AT_MOST bound and floored at 120
			// sets the decode target, e.g. a view measuring 200x50 gives 200x120; without one,
			// 320x320 is used.
			if (imageView != null)
			{
				// Load the bitmap as large as allowed, smaller bitmaps will
				// appear fine whereas larger bitmaps will be smushed.
				imageView.measure
				(
					View.MeasureSpec.makeMeasureSpec(BITMAP_WIDTH_MAX, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(BITMAP_HEIGHT_MAX, View.MeasureSpec.AT_MOST)
				);

				// Set the minimum bitmap size to 120.
				int minimumWidth = 120;
				int minimumHeight = 120;
				desiredWidth = Math.max(imageView.getMeasuredWidth(), minimumWidth);
				desiredHeight = Math.max(imageView.getMeasuredHeight(), minimumHeight);
			}
			else
			{
				desiredWidth = BITMAP_WIDTH_DEFAULT;
				desiredHeight = BITMAP_HEIGHT_DEFAULT;
			}
			this.bitmap = null;
		}

		/**
		 * Called from the constructor, from loadBitmap to retarget an existing task, and with
		 * nulls from clearViewsForBitmapTask; the lock keeps onPostExecute from reading a
		 * half-swapped pair.
		 */
		public void setViews(ImageView imageView, View loadingView)
		{
			synchronized (loadLock)
			{
				imageViewRef = new WeakReference<ImageView>(imageView);
				loadingViewRef = new WeakReference<View>(loadingView);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			FileInputStream stream = null;
			try
			{
				// Read bitmap dimensions.
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				// The first pass reads only outWidth and outHeight without allocating pixels; the
				// stream is then closed and reopened because decoding consumed it.
				bitmapOptions.inJustDecodeBounds = true;

				stream = new FileInputStream(filename);
				try
				{
					BitmapFactory.decodeStream(stream, null, bitmapOptions);
				}
				catch (Exception e)
				{
				}
				try
				{
					stream.close();
				}
				catch (Exception e)
				{
				}

				// Set the bitmap to not just decode, then scale it as necessary
				// to get it close to our desired view dimensions.
				bitmapOptions.inJustDecodeBounds = false;
				// Zero dimensions mean the bounds pass failed; inSampleSize is then left unset and
				// the file decodes at full size.
				if
				(
					(bitmapOptions.outWidth != 0)
					&& (bitmapOptions.outHeight != 0)
				)
				{
					// Doubles scale until both sides fit the target, e.g. a 2000x1500 file for
					// 320x320: width goes 2000, 1000, 500, 250, giving scale 8, and height 1500/8
					// = 187 already fits, so it decodes at about 250x187.
					int scale = 1;
					while ((bitmapOptions.outWidth / scale) > desiredWidth)
						scale *= 2;
					while ((bitmapOptions.outHeight / scale) > desiredHeight)
						scale *= 2;
					bitmapOptions.inSampleSize = scale;
					if (VERBOSE_LOAD)
						Log.v
						(
							VersionDefinition.TAG,
							"BitmapManager.LoadBitmapTask.doInBackground( bitmap [" + filename + "] size [" + bitmapOptions.outWidth + ", " + bitmapOptions.outHeight + "] sampled to [" + scale + "] for desired dimensions [" + desiredWidth + ", " + desiredHeight + "] )"
						);
				}

				// Decode the bitmap.
				stream = new FileInputStream(filename);
				// The full decode reuses bitmapOptions with inSampleSize set; decodeStream can
				// return null for an undecodable file, which still counts as success.
				bitmap = BitmapFactory.decodeStream(stream, null, bitmapOptions);
				stream.close();
			}
			catch (Throwable e)
			{
				// Catching Throwable also turns an OutOfMemoryError or a missing file into a plain
				// failure; the finally block closes any open stream.
				return false;
			}
			finally
			{
				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (Exception e)
					{
					}
				}
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			if (VERBOSE_LOAD)
				Log.v(VersionDefinition.TAG, "BitmapManager.LoadBitmapTask.onPostExecute( success = " + success.toString() + " )");

			// On success the bitmap is cached and shown on the views attached at this moment,
			// which may differ from those given at creation.
			if (success)
			{
				synchronized (loadLock)
				{
					// Add the loaded bitmap to the cache and remove the task
					// from load waiting.
					addBitmapToCache(imageId, bitmap);
					// Removing the task lets the next loadBitmap for this id hit the cache or
					// start fresh.
					loadingTasks.remove(imageId);

					// Handle the views and bitmap display.
					ImageView imageView = imageViewRef.get();
					View loadingView = loadingViewRef.get();
					applyLoadedBitmap(bitmap, imageView, loadingView);
				}
			}
			else
			{
				// On failure only the task entry is dropped; the views keep showing the loading
				// view until another loadBitmap call.
				synchronized (loadLock)
				{
					loadingTasks.remove(imageId);
				}
			}
			// Releases the bitmap and view references; the cache now holds the bitmap if it was
			// non-null.
			bitmap = null;
			imageViewRef.clear();
			loadingViewRef.clear();
		}
	}

	////////////////////////////////////////////////////////////////////////////

	private static class DeleteBitmapTask extends AsyncTask<Void, Integer, Boolean>
	{
		private Context context;
		private String filename;
		private UUID taskId;

		public DeleteBitmapTask(Context context, String filename, UUID taskId)
		{
			this.context = context;
			this.filename = filename;
			this.taskId = taskId;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// Delete the picture file.
				File file = new File(filename);
				String filePath = file.getAbsolutePath();
				// A missing file counts as success and leaves any MediaStore row untouched; after
				// a delete, the row is removed by matching its DATA column to the absolute path.
				if (file.exists())
				{
					if (file.delete() == false) return false;

					// Delete the picture entry from the gallery.
					context.getContentResolver().delete
					(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.ImageColumns.DATA + "=?",
						new String[] { filePath }
					);
				}
			}
			catch (Exception e)
			{
				Log.w(VersionDefinition.TAG, "BitmapManager.DeleteBitmapTask.doInBackground: Error: " + e.getMessage());
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (VERBOSE_DELETE)
				Log.v(VersionDefinition.TAG, "BitmapManager.DeleteBitmapTask.onPostExecute( result = " + result.toString() + " )");

			synchronized (deleteLock)
			{
				// A registered listener gets the result once and is removed; otherwise the result
				// waits in deleteResults for setOnDeleteCompleteListener.
				if (deleteListeners.containsKey(taskId))
				{
					deleteListeners.get(taskId).onBitmapDeleteComplete(result);
					deleteListeners.remove(taskId);
				}
				else
					deleteResults.put(taskId, result);
			}
			context = null;
		}
	}

	////////////////////////////////////////////////////////////////////////////

	private static class CompositeBitmapTask extends AsyncTask<Void, Integer, Integer>
	{
		private static final Integer RESULT_OK = 0;
		private static final Integer RESULT_ERROR = 1;
		private static final Integer RESULT_ERROR_DIRECTORY_NOT_FOUND = 2;
		private static final Integer RESULT_ERROR_WRITE_FAILURE = 3;

		private Context context;
		private String filename;
		private int frameResId;
		private String tempImagePath = null;
		private UUID taskId;

		public CompositeBitmapTask(Context context, String filename, int frameResId, UUID taskId)
		{
			this.context = context;
			this.filename = filename;
			this.frameResId = frameResId;
			this.taskId = taskId;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				// Obtain our resource bitmap.
				Bitmap resourceBitmap = BitmapFactory.decodeResource(context.getResources(), frameResId);
				// Each image's size is its shorter side.
				int resourceBitmapSize = Math.min(resourceBitmap.getWidth(), resourceBitmap.getHeight());

				// Obtain the file bitmap.
				Bitmap fileBitmap;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decoded as mutable so that, when createScaledBitmap returns this same object,
				// the Canvas below can still draw on it.
				options.inMutable = true;
				FileInputStream stream = new FileInputStream(filename);
				fileBitmap = BitmapFactory.decodeStream(stream, null, options);
				stream.close();

				// Scale the file bitmap to a square of the smaller of both
				// bitmaps' sizes.
				int fileBitmapSize = Math.min(fileBitmap.getWidth(), fileBitmap.getHeight());
				// For example, a 600x600 frame and a 1024x768 photo give min(600, 768) = 600, so
				// the photo is stretched, not cropped, into a 600x600 square.
				int compositeSize = Math.min(resourceBitmapSize, fileBitmapSize);
				Bitmap compositeBitmap = Bitmap.createScaledBitmap(fileBitmap, compositeSize, compositeSize, false);
				// createScaledBitmap can return the source itself when no resize is needed, so the
				// source is recycled only when the square side differs from its shorter side.
				if (compositeSize != fileBitmapSize)
					fileBitmap.recycle();

				// Composite the bitmaps together.
				Canvas compositeCanvas = new Canvas(compositeBitmap);
				// The frame is scaled to fill the whole canvas and drawn on top of the photo, with
				// no Paint.
				compositeCanvas.drawBitmap(resourceBitmap, null, new RectF(0, 0, compositeCanvas.getWidth(), compositeCanvas.getHeight()), null);
				resourceBitmap.recycle();

				// Save the composite bitmap to a temp file.
				try
				{
					// Create the temp directory if it doesn't exist.
					File tempDirectory = new File(context.getCacheDir(), "temp");
					// Writes to a fixed temp path in the app cache, so each composite overwrites
					// the previous one's file.
					tempDirectory.mkdirs();

					// Save the bitmap.
					File tempFile = new File(tempDirectory, "tempimage" + IMAGE_EXTENSION);
					FileOutputStream outputStream = new FileOutputStream(tempFile);
					compositeBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					// tempImagePath is set only after compress returns; any failure resets it to
					// null, so listeners receive null.
					tempImagePath = tempFile.getAbsolutePath();
					outputStream.close();
				}
				catch (Exception e)
				{
					Log.w(VersionDefinition.TAG, "BitmapManager.CompositeBitmapTask.doInBackground: Error saving bitmap: " + e.getMessage());
					tempImagePath = null;
					return RESULT_ERROR_WRITE_FAILURE;
				}
				finally
				{
					// Recycles the composite on every path out of the save block, after its pixels
					// are written.
					compositeBitmap.recycle();
				}
			}
			catch (Throwable e)
			{
				Log.w(VersionDefinition.TAG, "BitmapManager.CompositeBitmapTask.doInBackground: Error: " + e.getMessage());
				return RESULT_ERROR;
			}
			return RESULT_OK;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			if (VERBOSE_COMPOSITE)
				Log.v(VersionDefinition.TAG, "BitmapManager.CompositeBitmapTask.onPostExecute( result = " + result.toString() + " )");

			synchronized (compositeLock)
			{
				// Same handoff as deletes: an attached listener gets the path once; otherwise it
				// waits in compositeResults.
				if (compositeListeners.containsKey(taskId))
				{
					compositeListeners.get(taskId).onBitmapCompositeComplete(tempImagePath);
					compositeListeners.remove(taskId);
				}
				else
					compositeResults.put(taskId, tempImagePath);
			}

			context = null;
		}
	}

	////////////////////////////////////////////////////////////////////////////


	public static void saveBitmap(Context context, Bitmap bitmap, String filename)
	{
		if (VERBOSE_SAVE)
			Log.v
			(
				VersionDefinition.TAG,
				"BitmapManager.saveBitmap( filename = " + filename + " )"
			);

		// Returns at once; the outcome is reported only through the action set by
		// setOnSaveCompleteAction.
		new SaveBitmapTask(context, bitmap, filename).execute();
	}
	/**
	 * Replaces any pending action; it runs when whichever save task finishes next.
	 */
	public static void setOnSaveCompleteAction(Runnable onSaveComplete)
	{
		synchronized (saveLock)
		{
			BitmapManager.onSaveComplete = onSaveComplete;
		}
	}

	/**
	 * Must run on the UI thread since it touches views directly. A cached bitmap is applied at
	 * once; otherwise the image view is hidden, the loading view shown, and both are attached to
	 * the id's running task or to a new one.
	 */
	public static void loadBitmap(long imageId, String filename, ImageView imageView, View loadingView)
	{
		if (VERBOSE_LOAD)
			Log.v
			(
				VersionDefinition.TAG,
				"BitmapManager.loadBitmap( imageId = " + imageId + "; absolutePath = " + filename + " )"
			);

		synchronized (loadLock)
		{
			// First check the cache.
			Bitmap cachedBitmap = getBitmapFromCache(imageId);
			if (cachedBitmap != null)
			{
				if (VERBOSE_LOAD)
					Log.v(VersionDefinition.TAG, "BitmapManager.loadBitmap[" + imageId + "]: Bitmap in cache, applying.");

				applyLoadedBitmap(cachedBitmap, imageView, loadingView);
			}
			else
			{
				if (VERBOSE_LOAD)
					Log.v(VersionDefinition.TAG, "BitmapManager.loadBitmap[" + imageId + "]: Bitmap not in cache, showing loading view.");

				// Show the loading view in place of the image view.
				if (imageView != null)
					imageView.setVisibility(View.INVISIBLE);
				if (loadingView != null)
					loadingView.setVisibility(View.VISIBLE);

				// A second request for the same id retargets the running task to these views; the
				// earlier views are no longer updated.
				LoadBitmapTask task = loadingTasks.get(imageId, null);
				if (task != null)
				{
					if (VERBOSE_LOAD)
						Log.v(VersionDefinition.TAG, "BitmapManager.loadBitmap[" + imageId + "]: Attaching to extant load task.");

					task.setViews(imageView, loadingView);
				}
				else
				{
					if (VERBOSE_LOAD)
						Log.v(VersionDefinition.TAG, "BitmapManager.loadBitmap[" + imageId + "]: Starting new load task.");

					task = new LoadBitmapTask(imageId, filename, imageView, loadingView);
					loadingTasks.put(imageId, task);
					task.execute();
				}
			}
		}
	}

	/**
	 * Detaches views from a pending load; the load still finishes and caches its bitmap, with
	 * nothing shown.
	 */
	public static void clearViewsForBitmapTask(long imageId)
	{
		if (VERBOSE_LOAD)
			Log.v
			(
				VersionDefinition.TAG,
				"BitmapManager.clearViewsForBitmapTask( imageId = " + imageId + " )"
			);

		synchronized (loadLock)
		{
			LoadBitmapTask task = loadingTasks.get(imageId, null);
			if (task != null)
			{
				if (VERBOSE_LOAD)
					Log.v(VersionDefinition.TAG, "BitmapManager.loadBitmap[" + imageId + "]: Clearing view references.");

				task.setViews(null, null);
			}
		}
	}

	/**
	 * Creates the cache once; later calls keep the existing one and its contents.
	 */
	public static void createBitmapCache()
	{
		synchronized (loadLock)
		{
			if (bitmapMemoryCache == null)
			{
				// Get memory class of this device calculate allowable binary
				// size for the bitmap memory cache.
				final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
				// maxMemory is in bytes, so memClass is in kilobytes and the cache gets a quarter
				// of the heap limit, e.g. 64 MB gives 65536 KB and a 16384 KB cache.
				final int allowableMemory = (memClass / 4);

				bitmapMemoryCache = new LruCache<Long, Bitmap>(allowableMemory)
				{
					// Counts each bitmap in whole kilobytes to match the cache limit, e.g. 250x187
					// at 4 bytes per pixel is 187000 bytes, counted as 182; a bitmap under 1 KB
					// counts as 0.
					@Override
					protected int sizeOf(Long key, Bitmap bitmap)
					{
						// The cache size will be measured in kilobytes rather
						// than number of items.
						if (bitmap != null)
							return (bitmap.getByteCount() / 1024);
						return 0;
					}
				};
			}
		}
	}

	private static Bitmap getBitmapFromCache(long imageId)
	{
		synchronized (loadLock)
		{
			// Requires createBitmapCache to have run; the field is null before that.
			return bitmapMemoryCache.get(imageId);
		}
	}

	private static void addBitmapToCache(long imageId, Bitmap bitmap)
	{
		// Do not cache null bitmaps.
		if (bitmap == null)
		{
			Log.d
			(
				VersionDefinition.TAG,
				"BitmapManager.addBitmapToCache [" + imageId + "]: Null bitmap!"
			);
			return;
		}

		// The first bitmap cached for an id wins; a later one for the same id is not stored.
		synchronized (loadLock)
		{
			// Add the bitmap to the cache only if it's not already there.
			if (getBitmapFromCache(imageId) == null)
				bitmapMemoryCache.put(imageId, bitmap);
		}
	}

	/**
	 * Shows the bitmap and hides the loading view with GONE; either view may be null and is then
	 * skipped.
	 */
	private static void applyLoadedBitmap(Bitmap bitmap, ImageView imageView, View loadingView)
	{
		if (imageView != null)
		{
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
		}
		if (loadingView != null)
			loadingView.setVisibility(View.GONE);
	}

	/**
	 * The listener is registered before the task starts, so a result can only be missed if
	 * removeOnDeleteCompleteListener is called; the returned UUID lets a caller reattach later.
	 */
	public static UUID deleteBitmap(Context context, String filename, OnDeleteCompleteListener listener)
	{
		if (VERBOSE_DELETE)
			Log.v
			(
				VersionDefinition.TAG,
				"BitmapManager.deleteBitmap( filename = " + filename + " )"
			);

		// Generate task UUID and attach the listener.
		UUID taskId = UUID.randomUUID();
		synchronized (deleteLock)
		{
			deleteListeners.put(taskId, listener);
		}
		new DeleteBitmapTask(context, filename, taskId).execute();
		return taskId;
	}
	public static void setOnDeleteCompleteListener(UUID taskId, OnDeleteCompleteListener listener)
	{
		// If the task has already performed, fire the results to the listener.
		// Otherwise, attach the listener to the task.
		synchronized (deleteLock)
		{
			// Delivers a parked result immediately on the calling thread and discards it, so each
			// result reaches at most one listener.
			if (deleteResults.containsKey(taskId))
			{
				// Fire the results.
				listener.onBitmapDeleteComplete(deleteResults.get(taskId));

				// Clear out the results.
				deleteResults.remove(taskId);
			}
			else
				deleteListeners.put(taskId, listener);
		}
	}
	/**
	 * After removal, the task's result is parked in deleteResults instead of being delivered.
	 */
	public static void removeOnDeleteCompleteListener(UUID taskId)
	{
		synchronized (deleteLock)
		{
			deleteListeners.remove(taskId);
		}
	}

	/**
	 * Same UUID handoff as deleteBitmap; resourceId names the frame drawable laid over the image
	 * at filename.
	 */
	public static UUID compositeBitmapFrame(Context context, String filename, int resourceId, OnCompositeCompleteListener listener)
	{
		if (VERBOSE_DELETE)
			Log.v
			(
				VersionDefinition.TAG,
				"BitmapManager.compositeBitmapFrame( filename = " + filename + " )"
			);

		// Generate task UUID and attach the listener.
		UUID taskId = UUID.randomUUID();
		synchronized (compositeLock)
		{
			compositeListeners.put(taskId, listener);
		}
		new CompositeBitmapTask(context, filename, resourceId, taskId).execute();
		return taskId;
	}
	/**
	 * Calls the listener at once with a parked path, possibly null, or attaches it to the
	 * still-running task.
	 */
	public static void setOnCompositeCompleteListener(UUID taskId, OnCompositeCompleteListener listener)
	{
		// If the task has already performed, fire the results to the listener.
		// Otherwise, attach the listener to the task.
		synchronized (compositeLock)
		{
			if (compositeResults.containsKey(taskId))
			{
				// Fire the results.
				listener.onBitmapCompositeComplete(compositeResults.get(taskId));

				// Clear out the results.
				compositeResults.remove(taskId);
			}
			else
				compositeListeners.put(taskId, listener);
		}
	}
	/**
	 * After removal, the path is parked in compositeResults for a later
	 * setOnCompositeCompleteListener.
	 */
	public static void removeOnCompositeCompleteListener(UUID taskId)
	{
		synchronized (compositeLock)
		{
			compositeListeners.remove(taskId);
		}
	}
}
