// Stand-in for the org.webrtc library (served only as an Android AAR with native code): a pure-Java
// replacement with the members that the app and fr.welralin.webrtcclient call.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * A message channel of a PeerConnection. Its observer is called on the connection's signalling
 * thread.
 */
public class DataChannel {

    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSED
    }

    final String label;
    private final PeerConnection connection;
    volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(String label, PeerConnection connection) {
        this.label = label;
        this.connection = connection;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * Frees the channel: its observer is called no more.
     */
    public void dispose() {
        observer = null;
    }

    public State state() {
        return state;
    }

    /**
     * Queues the message and returns at once; false if the channel is not open.
     */
    public boolean send(Buffer buffer) {
        return state == State.OPEN && connection.sendData(label, buffer);
    }

    void stateChanged() {
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }

    void deliver(Buffer buffer) {
        Observer current = observer;
        if (current != null) {
            current.onMessage(buffer);
        }
    }
}
