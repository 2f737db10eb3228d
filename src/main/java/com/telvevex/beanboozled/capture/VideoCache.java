/*
 * Keeps a rolling buffer of the most recent camera frames received from WebRTC and turns it into a
 * still PNG or an animated GIF on request. onFrame stores at most one frame per 1/15 s in a
 * 90-slot ring (15 fps × 6 s), tracks the oldest and newest slots, and marks the cache ready once
 * the ring is full or spans more than six seconds. captureFrame and captureVideo start AsyncTasks
 * that read the ring under the shared frameLock, write into a subdirectory of the public Pictures
 * folder and register the file with MediaStore. Video capture stops caching first; when the task
 * ends, the ring is reset and caching restarts. The listener is told when each capture starts and
 * when it completes.
 */
package com.telvevex.beanboozled.capture;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.telvevex.beanboozled.R;
import com.telvevex.beanboozled.VersionDefinition;
import com.telvevex.beanboozled.util.Log;
import com.waynejo.androidndkgif.GifEncoder;

import valrarix._engine30.AppContext;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Acts as a WebRTC VideoSink, so every delivered frame goes through onFrame, which may copy it
 * into frameCache.
 */
public class VideoCache implements VideoSink {

    /**
     * Turns on the state and timing logs; the timing messages are written at warning level.
     */
    private static final boolean VERBOSE = true;
    private static final int MAX_VIDEO_DURATION_S = 6;
    /**
     * Six seconds in nanoseconds (6,000,000,000), compared against System.nanoTime differences in
     * onFrame.
     */
    private static final long MAX_VIDEO_DURATION_NS = TimeUnit.NANOSECONDS.convert(MAX_VIDEO_DURATION_S, TimeUnit.SECONDS);
    private static final int MAX_VIDEO_FRAME_RATE_FPS = 15;
    /**
     * Minimum gap between stored frames: 1e9 × (1/15) is about 66,666,666 ns after the cast drops
     * the fraction, so frames that arrive faster than 15 fps are skipped.
     */
    private static final long MIN_FRAME_INTERVAL_NS = (long) (TimeUnit.NANOSECONDS.convert(1, TimeUnit.SECONDS) * (1.0 / MAX_VIDEO_FRAME_RATE_FPS));
    /**
     * Ring capacity of 15 × 6 = 90 slots, enough for six seconds at the highest stored rate.
     */
    private static final int MAX_FRAME_COUNT = MAX_VIDEO_FRAME_RATE_FPS * MAX_VIDEO_DURATION_S;
    /**
     * Upper bound, in pixels, for the side of the square GIF frames.
     */
    private static final int MAX_FRAME_DIMENSION = 320;
    /**
     * Static, so every VideoCache instance synchronizes on the same monitor; it guards the ring
     * indices, the slot contents and the in-progress flags.
     */
    private static final Object frameLock = new Object();

    /**
     * Thread count handed to the GIF encoder; the constructor sets it to one less than the core
     * count, and never below 1.
     */
    private int availableCores = 1;

    /**
     * Ring slot of the oldest frame that a video capture will include.
     */
    private volatile int firstFrameIndex;
    /**
     * Ring slot of the newest stored frame, which is the slot a still capture reads.
     */
    private volatile int currentFrameIndex;
    /**
     * System.nanoTime values of the oldest and newest stored frames; their difference decides when
     * the cache is ready.
     */
    private volatile long firstTimestamp;
    private volatile long currentTimestamp;

    /**
     * Ring of frames; a slot is allocated on its first write and then refilled in place by
     * cacheFrame.
     */
    private YuvFrame[] frameCache = new YuvFrame[MAX_FRAME_COUNT];

    /**
     * Raw resource id of the watermark image; a negative value, including the default -1, skips
     * the watermark.
     */
    private int watermarkResID = -1;

    /**
     * True until the first frame after a reset is stored; onFrame then starts writing again at
     * slot 0.
     */
    private volatile boolean isFirstFrame = true;

    /**
     * False from captureVideo until its task finishes, which makes onFrame drop incoming frames so
     * the ring stays fixed while it is encoded.
     */
    private AtomicBoolean isCaching = new AtomicBoolean(false);
    /**
     * Set once slot 89 has been written or the stored span passes six seconds; cleared only by
     * reset.
     */
    private AtomicBoolean isCacheReady = new AtomicBoolean(false);

    private CaptureListener captureListener = null;
    /**
     * Both flags are read and written under frameLock; each is set when a capture is requested and
     * cleared in that task's onPostExecute.
     */
    private boolean frameCaptureInProgress = false;
    private boolean videoCaptureInProgress = false;

    /**
     * Clears the ring state and turns caching on at once, so frames are accepted as soon as the
     * sink is attached.
     */
    public VideoCache() {
        reset();
        startCache();
        // Leaves one core for the rest of the app: 4 cores give 3 encoder threads, and 1 core
        // still gives 1.
        availableCores = Math.max(getNumberOfCores() - 1, 1);
    }

    /**
     * Returns true whenever caching is stopped, which only happens during a video capture;
     * otherwise it reports whether either capture task is still running.
     */
    public boolean isCaptureInProgress() {
        if (!isCaching.get()) {
            return true;
        }
        synchronized(frameLock) {
            return frameCaptureInProgress || videoCaptureInProgress;
        }
    }

    public void setWatermarkResID(int resID) {
        watermarkResID = resID;
    }

    /**
     * Rewinds the ring to empty but keeps the slot objects, which cacheFrame refills on the next
     * writes.
     */
    private void reset() {
        synchronized(frameLock) {
            firstFrameIndex = 0;
            currentFrameIndex = 0;
            firstTimestamp = 0;
            currentTimestamp = 0;
            isFirstFrame = true;
            isCacheReady.set(false);
        }
    }

    private void stopCache() {
        if (VERBOSE) { Log.v(VersionDefinition.TAG, "VideoCache.stopCache()"); }
        isCaching.set(false);
    }

    /**
     * Called from the constructor and again at the end of every video capture.
     */
    private void startCache() {
        if (VERBOSE) { Log.v(VersionDefinition.TAG, "VideoCache.startCache()"); }
        if (VERBOSE) { Log.v(VersionDefinition.TAG, "VideoCache.startCache: isCaching = " + isCaching.get()); }
        isCaching.set(true);
        if (VERBOSE) { Log.v(VersionDefinition.TAG, "VideoCache.startCache: isCaching = " + isCaching.get()); }
    }

    public void setCaptureListener(CaptureListener listener) {
        captureListener = listener;
    }

    /**
     * True once at least one frame has been stored since the last reset.
     */
    public boolean canCaptureFrame() {
        return !isFirstFrame;
    }

    /**
     * A video capture is offered only once the ring holds 90 frames or spans more than six
     * seconds.
     */
    public boolean canCaptureVideo() {
        return isCacheReady.get();
    }

    /**
     * Stores the incoming frame if enough time has passed since the last stored one, advancing the
     * ring and dropping the oldest frame when the ring is full.
     */
    @Override
    public void onFrame(VideoFrame videoFrame) {
        if (!isCaching.get()) {
            return;
        }

        synchronized(frameLock) {

            // Frames are timed by when they arrive, on the monotonic clock, not by the frame's own
            // timestamp.
            long timestampNs = System.nanoTime();

            // After a reset, caching starts over at slot 0 wherever the previous recording ended.
            if (isFirstFrame) {
                firstFrameIndex = 0;
                currentFrameIndex = firstFrameIndex;
                firstTimestamp = timestampNs;
                currentTimestamp = timestampNs;
                cacheFrame(currentFrameIndex, videoFrame, timestampNs);
                isFirstFrame = false;
            } else {
                final YuvFrame lastFrame = frameCache[currentFrameIndex];
                // Timestamp of the newest stored frame, or 0 if that slot was never filled, in
                // which case the throttle always passes.
                final long currentFrame = lastFrame != null ? lastFrame.timestamp : 0;
                // With the 66,666,666 ns limit, a frame 50 ms after the last stored one is dropped
                // and one 70 ms after it is kept.
                if (timestampNs - currentFrame > MIN_FRAME_INTERVAL_NS) {
                    final int nextFrameIndex = (currentFrameIndex + 1) % MAX_FRAME_COUNT;
                    // The ring is full, so the next write overwrites the oldest frame and the
                    // start moves one slot on. Example: slots 0..89 filled, current 89 and first 0
                    // give next 0, and first becomes 1.
                    if (nextFrameIndex == firstFrameIndex) {
                        int newFirstFrameIndex = (firstFrameIndex + 1) % MAX_FRAME_COUNT;
                        YuvFrame newFirstFrame = frameCache[newFirstFrameIndex];
                        if (newFirstFrame != null) {
                            firstFrameIndex = newFirstFrameIndex;
                            firstTimestamp = newFirstFrame.timestamp;
                        }
                    }
                    // The slot and both indices change inside the same frameLock block, so capture
                    // tasks, which read under that lock, see them change together.
                    cacheFrame(nextFrameIndex, videoFrame, timestampNs);
                    currentFrameIndex = nextFrameIndex;
                    currentTimestamp = timestampNs;
                    // Ready once slot 89 is the newest (90 frames stored since the reset) or the
                    // span passes six seconds; once set, it stays set until reset.
                    if (currentFrameIndex == MAX_FRAME_COUNT - 1 || currentTimestamp - firstTimestamp > MAX_VIDEO_DURATION_NS) {
                        isCacheReady.set(true);
                    }
                }
            }
        }
    }

    /**
     * Allocates a YuvFrame for an empty slot and otherwise refills the existing one through
     * fromVideoFrame. The lock is re-entrant, so taking it again inside onFrame is harmless.
     */
    private void cacheFrame(int index, VideoFrame frame, long timestamp) {
        synchronized(frameLock) {
            if (frameCache[index] == null) {
                frameCache[index] = new YuvFrame(frame, 1, timestamp);
            } else {
                frameCache[index].fromVideoFrame(frame, 1, timestamp);
            }
        }
    }

    /**
     * Marks a still capture as in progress and tells the listener, then saves the newest frame in
     * the background under a name taken from the current epoch milliseconds.
     */
    public void captureFrame(Context context) {
        synchronized(frameLock) {
            frameCaptureInProgress = true;
        }
        if (captureListener != null) {
            captureListener.onFrameCaptureStart();
        }
        CaptureFrameTask task = new CaptureFrameTask(context,Long.toString(System.currentTimeMillis()));
        task.execute();
    }

    /**
     * Caching stops before the task starts, so the ring cannot change while it is encoded;
     * CaptureVideoTask.onPostExecute turns caching back on.
     */
    public void captureVideo(Context context) {
        synchronized(frameLock) {
            videoCaptureInProgress = true;
        }
        if (captureListener != null) {
            captureListener.onVideoCaptureStart();
        }
        stopCache();
        CaptureVideoTask task = new CaptureVideoTask(context,Long.toString(System.currentTimeMillis()));
        task.execute();
    }

    /**
     * Turns the newest cached frame into a PNG under Pictures/<image_directory> and registers it
     * with MediaStore; the result codes 0 to 3 are passed to onPostExecute.
     */
    private class CaptureFrameTask extends AsyncTask<Void,Integer,Integer> {

        private final Integer RESULT_OK = 0;
        private final Integer RESULT_ERROR = 1;
        private final Integer RESULT_ERROR_DIRECTORY_NOT_FOUND = 2;
        private final Integer RESULT_ERROR_WRITE_FAILURE = 3;

        private Context context;
        private String filename;
        /**
         * Stays empty until the PNG is written, and the listener receives it only on success.
         */
        private String fullFilename = "";
        private String mimeType = "";

        public CaptureFrameTask(Context context, String filename) {
            this.context = context;
            this.filename = filename;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Bitmap bmp = null;
            synchronized(frameLock) {
                // Reads the newest slot; onFrame only writes slots while holding the same lock.
                YuvFrame lastFrame = frameCache[currentFrameIndex];
                if (lastFrame != null) {
                    bmp = lastFrame.getBitmap();
                }
            }
            // No frame has been stored yet, for example when a capture is requested before the
            // first frame arrives.
            if (bmp == null) {
                Log.w(VersionDefinition.TAG, "VideoCache.CaptureFrameTask.doInBackground: Error: last frame is null!");
                return RESULT_ERROR;
            }
            // Only the bitmap is taken under the lock; the file work below runs outside it, so
            // onFrame is not held up while the PNG is compressed.
            try {
                String bitmapDir = context.getString(R.string.image_directory);
                File directory = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), bitmapDir);
                // mkdirs can fail without throwing, so the directory is checked again, and the
                // task gives up with code 2 if it is still missing.
                if (!directory.exists()) {
                    directory.mkdirs();
                    directory = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), bitmapDir);
                    if (!directory.exists()) {
                        Log.w(VersionDefinition.TAG, "BitmapManager.SaveBitmapTask.doInBackground: Image directory not found.");
                        return RESULT_ERROR_DIRECTORY_NOT_FOUND;
                    }
                }

                File destFile = new File(directory, filename + ".png");
                FileOutputStream out = new FileOutputStream(destFile);

                try {
                    // PNG is lossless, so the quality value 100 does not change the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    Log.w(VersionDefinition.TAG, "VideoCache.CaptureFrameTask.doInBackground: Error saving bitmap: " + e.getMessage());
                    // The stream is closed on this path as well before a write failure (code 3) is
                    // reported.
                    out.close();
                    return RESULT_ERROR_WRITE_FAILURE;
                }

                fullFilename = destFile.getAbsolutePath();
                mimeType = "image/png";

                // Registers the saved file with the media provider; an exception here returns
                // RESULT_ERROR even though the PNG is already on disk.
                ContentValues values = new ContentValues(6);
                values.put(MediaStore.Images.Media.TITLE, context.getString(R.string.image_title));
                values.put(MediaStore.Images.Media.DISPLAY_NAME, context.getString(R.string.image_display_name));
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                values.put(MediaStore.Images.Media.ORIENTATION, 0);
                values.put(MediaStore.Images.ImageColumns.DATA, fullFilename);
                values.put(MediaStore.Images.ImageColumns.SIZE, destFile.length());
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                Log.w(VersionDefinition.TAG, "VideoCache.CaptureFrameTask.doInBackground: Error: " + e.getMessage());
                return RESULT_ERROR;
            }
            return RESULT_OK;
        }

        /**
         * Runs on the UI thread. It clears the in-progress flag, then reports the saved path and
         * MIME type, or two empty strings for any failure, and then drops the Context.
         */
        @Override
        protected void onPostExecute(Integer result) {
            Log.w(VersionDefinition.TAG, "VideoCache.CaptureFrameTask.onPostExecute( result = " + result.toString() + " )");
            synchronized(frameLock) {
                frameCaptureInProgress = false;
            }
            if (captureListener != null) {
                if (result == RESULT_OK) {
                    captureListener.onFrameCaptureComplete(fullFilename, mimeType);
                } else {
                    captureListener.onFrameCaptureComplete("", "");
                }
            }
            context = null;
        }
    }

    /**
     * Encodes every cached frame, oldest to newest, into a square GIF under
     * Pictures/<image_directory>, with an optional watermark, and registers the GIF with
     * MediaStore.
     */
    private class CaptureVideoTask extends AsyncTask<Void,Integer,Integer> {

        private final Integer RESULT_OK = 0;
        private final Integer RESULT_ERROR = 1;
        private final Integer RESULT_ERROR_DIRECTORY_NOT_FOUND = 2;
        private final Integer RESULT_ERROR_WRITE_FAILURE = 3;
        private final Integer RESULT_ERROR_FRAME_MISSING = 4;
        private final Integer RESULT_ERROR_COULDNT_CREATE_FILE = 5;

        /**
         * startTime is taken when the task is created and feeds the total-time log in
         * onPostExecute; the other two time single frames for the logs.
         */
        private long startTime;
        private long bitmapTime;
        private long gifTime;

        private Context context;
        private String filename;

        public CaptureVideoTask(Context context, String filename) {
            this.context = context;
            this.filename = filename;
            startTime = System.nanoTime();
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // Sets this thread's nice value to -9; lower values get more CPU time, so the encoding
            // thread is favoured over default-priority work.
            android.os.Process.setThreadPriority(-9);

            // The whole encode holds frameLock; caching was stopped, so onFrame returns before it
            // reaches the lock and isCaptureInProgress answers without it.
            synchronized(frameLock) {

                String bitmapDir = context.getString(R.string.image_directory);
                File directory = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), bitmapDir);
                if (!directory.exists()) {
                    directory.mkdirs();
                    directory = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), bitmapDir);
                    // Unlike the still capture, a missing directory is only logged here, and
                    // encoding goes on.
                    if (!directory.exists()) {
                        Log.w(VersionDefinition.TAG, "VideoCache.CaptureFrameTask.doInBackground: Image directory not found.");
                    }
                }

                final GifEncoder encoder = new GifEncoder();
                encoder.setThreadCount(availableCores);
                Log.w(VersionDefinition.TAG, "VideoCache.CaptureVideoTask.doInBackground: starting encoder with " + availableCores + " threads");
                // Unwraps the ring into a rising range so one loop can walk it. Example: first 10
                // and current 9 give 99, so i runs 10..99 and i % 90 visits slots 10..89 and then
                // 0..9; first 0 and current 40 give 40.
                int lastFrameIndexToAdd = firstFrameIndex <= currentFrameIndex ? currentFrameIndex : firstFrameIndex + MAX_FRAME_COUNT - 1;

                // The first pass checks that every slot in the range has data and finds the
                // largest shorter side; for example, 640×480 and 480×360 frames give 480.
                int max = 0;
                for (int i=firstFrameIndex; i<=lastFrameIndexToAdd; i++) {
                    int index = i % MAX_FRAME_COUNT;
                    final YuvFrame frame = frameCache[index];
                    if (frame != null && frame.hasData()) {
                        if (frame.width > frame.height) {
                            max = frame.height > max ? frame.height : max;
                        } else {
                            max = frame.width > max ? frame.width : max;
                        }
                    } else {
                        // An empty slot ends the task before any GIF file is opened.
                        return RESULT_ERROR_FRAME_MISSING;
                    }
                }

                // Reached only if every frame in range reports a zero side.
                if (max == 0) {
                    return RESULT_ERROR;
                }

                // Caps the side at 320, so 480 becomes 320; every frame is later scaled to
                // max×max, which stretches a non-square frame into a square.
                if (max > MAX_FRAME_DIMENSION) {
                    max = MAX_FRAME_DIMENSION;
                }

                final File gifFile;
                try {
                    gifFile = new File(directory, filename + ".gif");
                } catch (Exception e) {
                    return RESULT_ERROR_COULDNT_CREATE_FILE;
                }

                if (VERBOSE) {
                    Log.w(VersionDefinition.TAG, "VideoCache.CaptureVideoTask.doInBackground: TIMING: Setup time: " + TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS) + " ms");
                }

                long watermarkStartTime = System.nanoTime();
                Bitmap bitmapWatermark = null;
                // A watermark is loaded only for an id of 0 or more. It is scaled to the same
                // max×max square so it can be drawn over each frame at 0,0.
                if (watermarkResID > -1) {
                    final InputStream inputStream = AppContext.openResourceRaw(watermarkResID);
                    try {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        bitmapWatermark = BitmapFactory.decodeStream(inputStream, null, opts);
                        if (bitmapWatermark.getWidth() != max || bitmapWatermark.getHeight() != max) {
                            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmapWatermark, max, max, true);
                            bitmapWatermark.recycle();
                            bitmapWatermark = newBitmap;
                        }
                    } finally {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
                if (VERBOSE) {

                    Log.w(VersionDefinition.TAG, "VideoCache.CaptureVideoTask.doInBackground: TIMING: Watermark load time: " + TimeUnit.MILLISECONDS.convert(System.nanoTime() - watermarkStartTime, TimeUnit.NANOSECONDS) + " ms");
                }

                Bitmap bitmap;
                Paint paint = null;
                // The encoder is opened inside the loop on its first pass; if needToInit is still
                // true afterwards, no file was started.
                boolean needToInit = true;

                for (int i=firstFrameIndex; i<=lastFrameIndexToAdd; i++) {

                    if (needToInit) {
                        try {
                            // Opens the output at the final square size in the encoder's fast
                            // mode; if this throws, the task ends with RESULT_ERROR.
                            encoder.init(max, max, gifFile.getPath(), GifEncoder.EncodingType.ENCODING_TYPE_FAST);
                        } catch (Exception e) {
                            return RESULT_ERROR;
                        }
                        needToInit = false;
                    }

                    bitmapTime = System.nanoTime();
                    int index = i % MAX_FRAME_COUNT;
                    final YuvFrame frame = frameCache[index];
                    if (frame != null && frame.hasData()) {
                        // The bitmap is taken before the slot is disposed, and the slot's
                        // timestamp is still read below to set this frame's delay.
                        bitmap = frame.getBitmap();
                        frame.dispose();
                        // Scales to the square found above; 640×480 with max 320 becomes 320×320.
                        if (bitmap.getWidth() != max || bitmap.getHeight() != max) {
                            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, max, max, true);
                            bitmap.recycle();
                            bitmap = newBitmap;
                        }

                        // Do we need to add the watermark?
                        if (bitmapWatermark != null) {
                            long watermarkTime = System.nanoTime();
                            if (paint == null) {
                                paint = new Paint();
                            }
                            // The frame and then the watermark are drawn onto a new ARGB_8888
                            // bitmap, so the watermark sits on top; the frame bitmap is recycled
                            // and the merged one takes its place.
                            Bitmap merged = Bitmap.createBitmap(max, max, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(merged);
                            canvas.drawBitmap(bitmap, 0, 0, paint);
                            canvas.drawBitmap(bitmapWatermark, 0, 0, paint);
                            bitmap.recycle();
                            if (VERBOSE) {

                                Log.w(VersionDefinition.TAG, "VideoCache.CaptureVideoTask.doInBackground: TIMING: Apply watermark [" + (i - firstFrameIndex) + "]: " + TimeUnit.MILLISECONDS.convert(System.nanoTime() - watermarkTime, TimeUnit.NANOSECONDS) + " ms");
                            }
                            bitmap = merged;
                        }

                        if (VERBOSE) {

                            Log.w(VersionDefinition.TAG, "VideoCache.CaptureVideoTask.doInBackground: TIMING: Bitmap[" + (i - firstFrameIndex) + "]: " + TimeUnit.MILLISECONDS.convert(System.nanoTime() - bitmapTime, TimeUnit.NANOSECONDS) + " ms");
                        }

                        gifTime = System.nanoTime();
                        // Each frame's delay is the real gap to the next stored frame in ms, so
                        // 70,000,000 ns gives 70; the next slot is read before it is disposed in
                        // the following iteration. The last frame gets the minimum interval, 66 ms
                        // after truncation.
                        if (i != lastFrameIndexToAdd) {
                            encoder.encodeFrame(bitmap, (int)TimeUnit.MILLISECONDS.convert(frameCache[(i + 1) % MAX_FRAME_COUNT].timestamp - frame.timestamp, TimeUnit.NANOSECONDS));
                        } else {
                            encoder.encodeFrame(bitmap, (int)TimeUnit.MILLISECONDS.convert(MIN_FRAME_INTERVAL_NS, TimeUnit.NANOSECONDS));
                        }
                        if (VERBOSE) {

                            Log.w(VersionDefinition.TAG, "VideoCache.CaptureVideoTask.doInBackground: TIMING: GIF[" + (i - firstFrameIndex) + "]: " + TimeUnit.MILLISECONDS.convert(System.nanoTime() - gifTime, TimeUnit.NANOSECONDS) + " ms");
                        }
                    } else {
                        // If a slot has no data at this point, the frames already encoded are
                        // closed off and registered as a GIF, and the task still reports code 4.
                        if (!needToInit) {
                            encoder.close();
                            ContentValues values = new ContentValues(6);
                            values.put(MediaStore.Images.Media.TITLE, context.getString(R.string.image_title));
                            values.put(MediaStore.Images.Media.DISPLAY_NAME, context.getString(R.string.image_display_name));
                            values.put(MediaStore.Images.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension("gif"));
                            values.put(MediaStore.Images.Media.ORIENTATION, 0);
                            values.put(MediaStore.Images.ImageColumns.DATA, gifFile.getAbsolutePath());
                            values.put(MediaStore.Images.ImageColumns.SIZE, gifFile.length());
                            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        return RESULT_ERROR_FRAME_MISSING;
                    }
                }

                // Finishes the GIF and registers it with MediaStore, taking the MIME type from the
                // platform map for the gif extension.
                if (!needToInit) {
                    encoder.close();
                    ContentValues values = new ContentValues(6);
                    values.put(MediaStore.Images.Media.TITLE, context.getString(R.string.image_title));
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, context.getString(R.string.image_display_name));
                    values.put(MediaStore.Images.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension("gif"));
                    values.put(MediaStore.Images.Media.ORIENTATION, 0);
                    values.put(MediaStore.Images.ImageColumns.DATA, gifFile.getAbsolutePath());
                    values.put(MediaStore.Images.ImageColumns.SIZE, gifFile.length());
                    context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }

                if (needToInit) {
                    return RESULT_ERROR;
                }

                return RESULT_OK;
            }
        }

        /**
         * Runs for every result. Resetting the ring and restarting caching happen under frameLock
         * before the flag clears, so callers only see the capture as finished once new frames can
         * be stored again.
         */
        @Override
        protected void onPostExecute(Integer result) {
            Log.w(VersionDefinition.TAG, "VideoCache.CaptureVideoTask.onPostExecute( result = " + result.toString() + " )");
            if (VERBOSE) {
                Log.w(VersionDefinition.TAG, "VideoCache.CaptureVideoTask.onPostExecute: TIMING: Total execution time: " + TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS) + " ms");
            }
            synchronized(frameLock) {
                reset();
                startCache();
                videoCaptureInProgress = false;
            }
            if (captureListener != null) {
                captureListener.onVideoCaptureComplete();
            }
            context = null;
        }
    }

    /**
     * Core count used to size the encoder's threads; API 17 and later take the runtime's processor
     * count.
     */
    private int getNumberOfCores() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            // Older releases: count the CPU entries in sysfs instead
            return getNumCoresOldPhones();
        }
    }
    /**
     * Counts the cpuN entries under /sys/devices/system/cpu; any exception, including one from a
     * null listing, yields 1.
     */
    private int getNumCoresOldPhones() {
        //Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by one or more digits
                if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            //Default to return 1 core
            return 1;
        }
    }

    public void destroy() {

    }
}
