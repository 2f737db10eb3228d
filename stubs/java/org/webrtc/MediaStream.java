// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled group of tracks, local or received from the peer.
 */
public class MediaStream {

    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public String getId() {
        return id;
    }

    /**
     * Drops the stream's tracks.
     */
    public void dispose() {
        videoTracks.clear();
    }
}
