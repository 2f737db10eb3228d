// Stand-in for org.webrtc.Camera1Enumerator (the camera is a device; the real class is in an Android
// AAR with native code): it lists a front and a back camera, whose capturers produce a moving test
// pattern (see PatternCameraCapturer).
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {

    static final String FRONT_CAMERA = "front";
    static final String BACK_CAMERA = "back";
    private static final String[] DEVICE_NAMES = {FRONT_CAMERA, BACK_CAMERA};

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return DEVICE_NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT_CAMERA.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new PatternCameraCapturer(DEVICE_NAMES, deviceName);
    }
}
