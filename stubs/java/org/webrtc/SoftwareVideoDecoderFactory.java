// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
