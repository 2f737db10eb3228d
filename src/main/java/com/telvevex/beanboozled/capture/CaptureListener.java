/*
 * Notified when a still-frame or video capture starts and when it completes.
 */
package com.telvevex.beanboozled.capture;

public interface CaptureListener {
    void onFrameCaptureStart();
    void onFrameCaptureComplete(String fullFilename, String mimeType);
    void onVideoCaptureStart();
    void onVideoCaptureComplete();
}
