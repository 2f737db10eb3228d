// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call.
package org.webrtc;

/**
 * Constraints for an offer or answer. None is set, so it holds none.
 */
public class MediaConstraints {
}
