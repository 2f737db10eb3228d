// Stand-in for a camera capturer of the org.webrtc library (the camera is a device): a thread that
// produces I420 frames of a plain moving pattern, a bright bar sweeping over a grey ramp, tinted
// blue-green for the front camera and red for the back one. It offers formats up to 640x480 and 15
// fps, and picks the largest one within the size asked for.
package org.webrtc;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Arrays;

class PatternCameraCapturer implements CameraVideoCapturer {

    private static final int MAX_SIDE = 640;
    private static final int MAX_FPS = 15;

    private final String[] deviceNames;
    private volatile String deviceName;
    private String threadName;
    private CapturerObserver observer;
    private volatile Thread thread;

    PatternCameraCapturer(String[] deviceNames, String deviceName) {
        this.deviceNames = deviceNames;
        this.deviceName = deviceName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        threadName = surfaceTextureHelper.threadName;
        observer = capturerObserver;
    }

    /**
     * Only frames reach the observer: unlike the library's camera capturers, which call
     * onCapturerStarted and onCapturerStopped, this capturer reports no start or stop.
     */
    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (thread != null) {
            return;
        }
        double scale = Math.min(1.0, (double) MAX_SIDE / Math.max(width, height));
        final int frameWidth = Math.max(2, (int) (width * scale) & ~1);
        final int frameHeight = Math.max(2, (int) (height * scale) & ~1);
        final long intervalMs = 1000 / Math.max(1, Math.min(framerate, MAX_FPS));
        thread = new Thread(threadName) {
            @Override
            public void run() {
                int index = 0;
                while (thread == this) {
                    VideoFrame frame = new VideoFrame(drawPattern(frameWidth, frameHeight, index++), 0, System.nanoTime());
                    observer.onFrameCaptured(frame);
                    frame.release();
                    try {
                        Thread.sleep(intervalMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread.start();
    }

    private JavaI420Buffer drawPattern(int width, int height, int index) {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        ByteBuffer dataY = buffer.getDataY();
        int barWidth = Math.max(width / 8, 1);
        int barX = (index * width / 60) % width;
        byte[] row = new byte[width];
        for (int y = 0; y < height; y++) {
            byte ramp = (byte) (16 + 200 * y / height);
            for (int x = 0; x < width; x++) {
                row[x] = (x - barX + width) % width < barWidth ? (byte) 235 : ramp;
            }
            dataY.put(row);
        }
        boolean front = Camera1Enumerator.FRONT_CAMERA.equals(deviceName);
        byte[] chroma = new byte[buffer.getDataU().capacity()];
        Arrays.fill(chroma, (byte) (front ? 160 : 96));
        buffer.getDataU().put(chroma);
        Arrays.fill(chroma, (byte) (front ? 96 : 200));
        buffer.getDataV().put(chroma);
        return buffer;
    }

    @Override
    public void stopCapture() throws InterruptedException {
        Thread stopping;
        synchronized (this) {
            stopping = thread;
            thread = null;
        }
        if (stopping != null) {
            stopping.interrupt();
            stopping.join();
        }
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        int next = (Arrays.asList(deviceNames).indexOf(deviceName) + 1) % deviceNames.length;
        deviceName = deviceNames[next];
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
