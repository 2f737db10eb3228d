/*
 * Copies a WebRTC frame's Y, U and V planes into tightly packed byte arrays, so the picture
 * outlives the frame, and turns them into an upright bitmap on demand. fromVideoFrame fills the
 * arrays and works out the rotated size. getBitmap reads the arrays back, converting each pixel
 * and placing it according to the rotation. dispose drops the arrays, after which hasData is false
 * and getBitmap returns null. The same object can be refilled by fromVideoFrame, which allocates
 * new arrays only when there are none or the plane size has changed.
 */
package com.telvevex.beanboozled.capture;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;

/**
 * A copy of a video frame's I420 planes, kept in a VideoCache slot after the frame itself is gone.
 * width and height are the upright size, with the frame's rotation applied.
 */
public class YuvFrame {

    /**
     * The time the frame was cached. It stays after dispose().
     */
    public long timestamp;
    public int width;
    public int height;

    /**
     * The stored size before rotation, unlike width and height; these are the row length and row
     * count of planeY.
     */
    private int planeWidth;
    private int planeHeight;
    /**
     * Degrees as the frame reports them; getBitmap handles 90, 180 and 270 and treats any other
     * value as 0.
     */
    private int rotation;
    /**
     * planeY holds planeWidth * planeHeight bytes with no row padding; planeU and planeV each hold
     * the half size, rounded up in both directions.
     */
    private byte[] planeY;
    private byte[] planeU;
    private byte[] planeV;

    public YuvFrame(VideoFrame videoFrame, int flags, long timestamp) {
        fromVideoFrame(videoFrame, flags, timestamp);
    }

    /**
     * Copies the frame's planes, reusing this object's arrays when the size is unchanged.
     */
    public void fromVideoFrame(VideoFrame videoFrame, int flags, long timestamp) {
        // The I420 buffer is released only after all three copies, so its ByteBuffers stay valid
        // while they are read.
        VideoFrame.I420Buffer i420 = videoFrame.getBuffer().toI420();
        // Chroma is subsampled by two and rounded up: a 641x481 frame has 321x241 chroma samples.
        int chromaWidth = (i420.getWidth() + 1) / 2;
        int chromaHeight = (i420.getHeight() + 1) / 2;
        // A null planeY means either the first call or a call after dispose; otherwise the
        // existing arrays are overwritten in place.
        if (planeY == null || planeWidth != i420.getWidth() || planeHeight != i420.getHeight()) {
            planeWidth = i420.getWidth();
            planeHeight = i420.getHeight();
            planeY = new byte[planeWidth * planeHeight];
            planeU = new byte[chromaWidth * chromaHeight];
            planeV = new byte[chromaWidth * chromaHeight];
        }
        copyPlane(i420.getDataY(), i420.getStrideY(), planeWidth, planeHeight, planeY);
        copyPlane(i420.getDataU(), i420.getStrideU(), chromaWidth, chromaHeight, planeU);
        copyPlane(i420.getDataV(), i420.getStrideV(), chromaWidth, chromaHeight, planeV);
        i420.release();
        rotation = videoFrame.getRotation();
        // A quarter turn swaps the sides: 640x480 planes at 90 degrees give width 480 and height
        // 640.
        boolean sideways = rotation % 180 != 0;
        width = sideways ? planeHeight : planeWidth;
        height = sideways ? planeWidth : planeHeight;
        this.timestamp = timestamp;
    }

    /**
     * Removes stride padding: row r starts at r * stride in the source, measured from index 0 of
     * the buffer, and lands at r * planeWidth in the destination.
     */
    private static void copyPlane(ByteBuffer plane, int stride, int planeWidth, int planeHeight, byte[] destination) {
        for (int row = 0; row < planeHeight; row++) {
            plane.position(row * stride);
            plane.get(destination, row * planeWidth, planeWidth);
        }
    }

    public boolean hasData() {
        return planeY != null;
    }

    /**
     * A new upright ARGB_8888 bitmap of the frame (BT.601 studio-swing YUV), or null after
     * dispose().
     */
    public Bitmap getBitmap() {
        if (!hasData()) {
            return null;
        }
        // The pixel count is the same before and after rotation, so every source pixel maps to
        // exactly one slot.
        int[] pixels = new int[width * height];
        int chromaWidth = (planeWidth + 1) / 2;
        for (int y = 0; y < planeHeight; y++) {
            for (int x = 0; x < planeWidth; x++) {
                // & 0xff turns the signed byte into 0..255. The coefficients are fixed point
                // scaled by 256, and the +128 rounds before the shift. For Y=235 and U=V=128:
                // c=219, and r = (298*219 + 128) >> 8 = 65390 >> 8 = 255, which is white.
                int c = (planeY[y * planeWidth + x] & 0xff) - 16;
                // Pixel (x, y) shares the chroma sample at (x/2, y/2); for example x=5, y=3 reads
                // index 1 * chromaWidth + 2.
                int d = (planeU[(y / 2) * chromaWidth + x / 2] & 0xff) - 128;
                int e = (planeV[(y / 2) * chromaWidth + x / 2] & 0xff) - 128;
                int r = clamp((298 * c + 409 * e + 128) >> 8);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((298 * c + 516 * d + 128) >> 8);
                int destination;
                // Clockwise quarter turn: source row y becomes destination column width-1-y, and
                // source column x becomes destination row x. In a 2x4 upright image, source (0,0)
                // goes to index 1, the top-right corner.
                if (rotation == 90) {
                    destination = x * width + (width - 1 - y);
                } else if (rotation == 180) {
                    destination = (height - 1 - y) * width + (width - 1 - x);
                } else if (rotation == 270) {
                    // A 270-degree turn sends source (x, y) to row height-1-x and column y, so the
                    // top-left pixel ends up bottom-left.
                    destination = (height - 1 - x) * width + y;
                } else {
                    destination = y * width + x;
                }
                pixels[destination] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The fixed-point sums can leave 0..255 for YUV values outside studio range.
     */
    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /**
     * Frees the planes; the timestamp stays.
     */
    public void dispose() {
        // width, height, timestamp and the plane sizes are kept; the next fromVideoFrame allocates
        // new arrays because planeY is null.
        planeY = null;
        planeU = null;
        planeV = null;
    }
}
