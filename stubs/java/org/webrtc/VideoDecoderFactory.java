// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call.
package org.webrtc;

/**
 * Makes the video decoders of a PeerConnectionFactory. The stand-in receives raw I420 frames, so it
 * makes none.
 */
public interface VideoDecoderFactory {
}
