// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call.
package org.webrtc;

/**
 * A track of a MediaStream. A disabled track delivers nothing.
 */
public abstract class MediaStreamTrack {

    private final String id;
    volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
