// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call. With no GL texture
// to capture into, it only names the thread that the capturer runs on.
package org.webrtc;

public class SurfaceTextureHelper {

    final String threadName;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    /**
     * Holds no texture or thread of its own, so there is nothing to free.
     */
    public void dispose() {
    }
}
