// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    /**
     * Camera events. The stand-in cameras report none.
     */
    interface CameraEventsHandler {
    }

    /**
     * The result of switchCamera. The stand-in cameras switch at once and report nothing.
     */
    interface CameraSwitchHandler {
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
