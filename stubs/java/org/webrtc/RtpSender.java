// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call.
package org.webrtc;

/**
 * What PeerConnection.addTrack returns: the sending side of a track.
 */
public class RtpSender {

    RtpSender() {
    }
}
