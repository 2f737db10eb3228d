// Stand-in for org.webrtc.Camera2Enumerator (the camera is a device; the real class is in an Android
// AAR with native code): the same two stand-in cameras as Camera1Enumerator.
package org.webrtc;

import android.content.Context;
import android.os.Build;

public class Camera2Enumerator extends Camera1Enumerator {

    public Camera2Enumerator(Context context) {
        super(true);
    }

    /**
     * The camera2 API exists from Android 5.0 (API 21).
     */
    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
