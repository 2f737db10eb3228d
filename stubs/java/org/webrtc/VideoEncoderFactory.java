// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call.
package org.webrtc;

/**
 * Makes the video encoders of a PeerConnectionFactory. The stand-in sends raw I420 frames, so it
 * makes none.
 */
public interface VideoEncoderFactory {
}
