// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call.
package org.webrtc;

public class RendererCommon {

    /**
     * Events of a renderer. The stand-in renderer draws nothing, so it reports none.
     */
    public interface RendererEvents {
    }

    public enum ScalingType {
        SCALE_ASPECT_FILL
    }
}
