// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call. There is no EGL
// here: a context is only a token that the renderers and the capturer are handed.
package org.webrtc;

public interface EglBase {

    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {
        };
        return () -> context;
    }

    Context getEglBaseContext();

    /**
     * Frees the context; with no EGL here there is nothing to free.
     */
    default void release() {
    }
}
