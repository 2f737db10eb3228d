// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * An I420 buffer in Java heap memory. Its planes are garbage-collected, so retain() and release()
 * have nothing to count.
 */
public class JavaI420Buffer implements VideoFrame.I420Buffer {

    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        int chromaSize = ((width + 1) / 2) * ((height + 1) / 2);
        dataY = ByteBuffer.allocate(width * height);
        dataU = ByteBuffer.allocate(chromaSize);
        dataV = ByteBuffer.allocate(chromaSize);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return width;
    }

    @Override
    public int getStrideU() {
        return (width + 1) / 2;
    }

    @Override
    public int getStrideV() {
        return (width + 1) / 2;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        return this;
    }

    @Override
    public void retain() {
    }

    @Override
    public void release() {
    }
}
