// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call.
package org.webrtc;

/**
 * The results of createOffer, createAnswer, setLocalDescription and setRemoteDescription.
 */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
