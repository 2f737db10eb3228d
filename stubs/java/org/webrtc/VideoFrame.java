// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * One video frame: a pixel buffer, the clockwise rotation that makes it upright, and a timestamp.
 */
public class VideoFrame {

    public interface Buffer {
        int getWidth();
        int getHeight();
        /**
         * The caller releases the returned buffer.
         */
        I420Buffer toI420();
        void retain();
        void release();
    }

    /**
     * Planar YUV 4:2:0: a full-size Y plane and U and V planes of half the width and height,
     * rounded up.
     */
    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();
        ByteBuffer getDataU();
        ByteBuffer getDataV();
        int getStrideY();
        int getStrideU();
        int getStrideV();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public void retain() {
        buffer.retain();
    }

    public void release() {
        buffer.release();
    }
}
