// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Feeds the frames of a capturer to the tracks made from it.
 */
public class VideoSource {

    final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    private final CapturerObserver capturerObserver = frame -> {
        for (VideoTrack track : tracks) {
            track.deliver(frame);
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /**
     * Stops feeding the tracks made from this source.
     */
    public void dispose() {
        tracks.clear();
    }
}
