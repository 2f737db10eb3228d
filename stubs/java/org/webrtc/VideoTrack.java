// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each frame of its source (a local capturer or the remote peer) to its sinks while
 * enabled. A sink added twice gets each frame once; a null sink is ignored.
 */
public class VideoTrack extends MediaStreamTrack {

    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        if (sink != null) {
            sinks.addIfAbsent(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        if (enabled) {
            for (VideoSink sink : sinks) {
                sink.onFrame(frame);
            }
        }
    }
}
