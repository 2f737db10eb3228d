// Stand-in for org.webrtc.PeerConnection (the real one is native code in an Android AAR): a peer
// connection between two processes on this machine, over loopback TCP. The offerer listens on a
// loopback port, which it hands out as a passive TCP host candidate; the answerer connects to it
// once both descriptions are set. The connection then carries, in frames: the opening of the data
// channels, their messages, and raw I420 frames of the local video track, which arrive as the
// remote track of the stream named in the other side's SDP (a=msid). Observer callbacks run on one
// signalling thread per connection; remote video frames are delivered on its network thread.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

public class PeerConnection {

    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    /**
     * The provisional-answer states of the library (HAVE_LOCAL_PRANSWER, HAVE_REMOTE_PRANSWER) do
     * not exist here, so a PRANSWER description is always rejected by the state checks below.
     */
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
    }

    public enum IceGatheringState {
        GATHERING, COMPLETE
    }

    /**
     * Only four of the library's ICE connection states exist here: there is no NEW, CHECKING or
     * COMPLETED, and the stub goes straight to CONNECTED once the loopback socket is open.
     */
    public enum IceConnectionState {
        CONNECTED, FAILED, DISCONNECTED, CLOSED
    }

    /**
     * A STUN or TURN server. Loopback needs none, so the stand-in only keeps them.
     */
    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static class Builder {
            private final List<String> urls;

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public IceServer createIceServer() {
                return new IceServer(urls);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    // Frame kinds on the loopback connection.
    private static final int CONNECTED = 0;
    private static final int CHANNEL_OPEN = 1;
    private static final int CHANNEL_MESSAGE = 2;
    private static final int VIDEO_FRAME = 3;

    private interface Frame {
        void writeTo(DataOutputStream out) throws IOException;
    }

    private final Observer observer;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(task -> daemon(task, "PeerConnection signaling"));
    private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> daemon(task, "PeerConnection writer"));
    private final long sessionId = ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
    private final List<VideoTrack> localVideoTracks = new ArrayList<>();
    private final List<String> localMsids = new ArrayList<>();
    private final Map<String, DataChannel> dataChannels = new ConcurrentHashMap<>();
    private final AtomicBoolean videoFramePending = new AtomicBoolean();
    private final VideoSink localVideoSink = this::sendVideoFrame;

    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private InetSocketAddress remoteCandidate;
    private ServerSocket listener;
    private Socket socket;
    private volatile DataOutputStream out;
    private volatile VideoTrack remoteVideoTrack;
    private boolean connecting;
    private volatile boolean open;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    private void post(Runnable callback) {
        try {
            signaling.execute(callback);
        } catch (RejectedExecutionException e) {
            // Closed: no more callbacks.
        }
    }

    private void send(Frame frame) {
        try {
            writer.execute(() -> {
                try {
                    frame.writeTo(out);
                    out.flush();
                } catch (IOException e) {
                    // The network thread sees the broken connection and reports it.
                }
            });
        } catch (RejectedExecutionException e) {
            // Closed.
        }
    }

    /**
     * The first stream id is required, so an empty list throws here, while the library also
     * accepts a track with no stream. Unlike the library, adding a track never fires
     * onRenegotiationNeeded.
     */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (track instanceof VideoTrack) {
            localVideoTracks.add((VideoTrack) track);
            ((VideoTrack) track).addSink(localVideoSink);
        }
        localMsids.add(streamIds.get(0) + " " + track.id());
        return new RtpSender();
    }

    /**
     * The Init argument is ignored, and a second channel with the same label replaces the first in
     * the map, while the library keeps both. No onRenegotiationNeeded follows.
     */
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel dataChannel = new DataChannel(label, this);
        dataChannels.put(label, dataChannel);
        return dataChannel;
    }

    private String createDescription(boolean withData) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\n");
        for (String msid : localMsids) {
            sdp.append("a=msid:").append(msid).append("\r\n");
        }
        if (withData) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\n");
        }
        return sdp.toString();
    }

    /**
     * The constraints are ignored and the offer is built in any signalling state, from the local
     * msids and whether any data channel exists. The library's offer also follows its constraints
     * and transceivers.
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, createDescription(!dataChannels.isEmpty()));
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            String error = "createAnswer needs a remote offer, the state is " + signalingState;
            post(() -> sdpObserver.onCreateFailure(error));
            return;
        }
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER,
                createDescription(remoteDescription.description.contains("m=application")));
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            localDescription = sdp;
            setSignalingState(SignalingState.HAVE_LOCAL_OFFER);
            gatherCandidate();
        } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
            localDescription = sdp;
            setSignalingState(SignalingState.STABLE);
            connectIfReady();
        } else {
            String error = "Cannot set a local " + sdp.type.canonicalForm() + " in state " + signalingState;
            post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        post(sdpObserver::onSetSuccess);
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = null;
        if (sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            next = SignalingState.HAVE_REMOTE_OFFER;
        } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
            next = SignalingState.STABLE;
        }
        List<String[]> msids = new ArrayList<>();
        boolean valid = sdp.description.startsWith("v=0");
        // Only the leading v=0 and the two-part shape of each a=msid line are checked. The library
        // parses the whole SDP, so text it would refuse can pass here. Every a=msid line becomes a
        // video track, whatever its media section.
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("a=msid:")) {
                String[] ids = line.substring("a=msid:".length()).split(" ");
                valid &= ids.length == 2;
                msids.add(ids);
            }
        }
        if (next == null || !valid) {
            String error = (valid ? "Cannot set a remote " + sdp.type.canonicalForm() + " in state " + signalingState : "Malformed SDP");
            post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        remoteDescription = sdp;
        setSignalingState(next);
        for (String[] ids : msids) {
            VideoTrack track = new VideoTrack(ids[1]);
            MediaStream stream = new MediaStream(ids[0]);
            stream.addTrack(track);
            remoteVideoTrack = track;
            post(() -> observer.onAddTrack(new RtpReceiver(), new MediaStream[] {stream}));
        }
        post(sdpObserver::onSetSuccess);
        connectIfReady();
    }

    /**
     * Takes the peer's passive loopback TCP candidate; others cannot be reached here. False if no
     * remote description is set yet.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        // candidate:<foundation> <component> <transport> <priority> <address> <port> typ <type> tcptype <tcptype>
        String[] fields = candidate.sdp.split(" ");
        if (fields.length >= 10 && "tcp".equalsIgnoreCase(fields[2]) && "passive".equals(fields[9])) {
            try {
                InetAddress address = InetAddress.getByName(fields[4]);
                if (address.isLoopbackAddress()) {
                    remoteCandidate = new InetSocketAddress(address, Integer.parseInt(fields[5]));
                    connectIfReady();
                }
            } catch (IOException | NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    private void setSignalingState(SignalingState state) {
        signalingState = state;
        post(() -> observer.onSignalingChange(state));
    }

    private void gatherCandidate() {
        post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        try {
            listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            post(() -> observer.onIceConnectionChange(IceConnectionState.FAILED));
            return;
        }
        final ServerSocket server = listener;
        IceCandidate candidate = new IceCandidate("0", 0, "candidate:1 1 tcp 1518280447 "
                + server.getInetAddress().getHostAddress() + " " + server.getLocalPort() + " typ host tcptype passive");
        post(() -> observer.onIceCandidate(candidate));
        post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
        daemon(() -> acceptPeer(server), "PeerConnection network").start();
    }

    private void acceptPeer(ServerSocket server) {
        try {
            Socket accepted = server.accept();
            server.close();
            if (!attach(accepted)) {
                return;
            }
            synchronized (this) {
                connectIfReady();
            }
            readFrames(accepted);
        } catch (IOException e) {
            lost();
        }
    }

    private void connectTo(InetSocketAddress address) {
        Socket connected = new Socket();
        try {
            connected.connect(address);
            if (attach(connected)) {
                readFrames(connected);
            }
        } catch (IOException e) {
            lost();
        }
    }

    private synchronized boolean attach(Socket peer) throws IOException {
        if (closed) {
            peer.close();
            return false;
        }
        socket = peer;
        out = new DataOutputStream(new BufferedOutputStream(peer.getOutputStream()));
        return true;
    }

    /**
     * Needs both descriptions. The offerer then opens the connection that it has accepted; the
     * answerer connects, and the offerer's CONNECTED frame opens it.
     */
    private void connectIfReady() {
        if (closed || open || signalingState != SignalingState.STABLE || localDescription == null || remoteDescription == null) {
            return;
        }
        if (localDescription.type == SessionDescription.Type.OFFER) {
            if (socket != null) {
                send(out -> out.writeByte(CONNECTED));
                opened();
            }
        } else if (remoteCandidate != null && !connecting) {
            connecting = true;
            final InetSocketAddress address = remoteCandidate;
            daemon(() -> connectTo(address), "PeerConnection network").start();
        }
    }

    private void opened() {
        open = true;
        for (DataChannel dataChannel : dataChannels.values()) {
            send(out -> {
                out.writeByte(CHANNEL_OPEN);
                out.writeUTF(dataChannel.label);
            });
            dataChannel.state = DataChannel.State.OPEN;
            post(dataChannel::stateChanged);
        }
        post(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
    }

    private void readFrames(Socket peer) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(peer.getInputStream()));
        for (int kind = in.read(); kind >= 0; kind = in.read()) {
            if (kind == CONNECTED) {
                synchronized (this) {
                    opened();
                }
            } else if (kind == CHANNEL_OPEN) {
                DataChannel dataChannel = new DataChannel(in.readUTF(), this);
                dataChannel.state = DataChannel.State.OPEN;
                dataChannels.put(dataChannel.label, dataChannel);
                post(() -> observer.onDataChannel(dataChannel));
            } else if (kind == CHANNEL_MESSAGE) {
                DataChannel dataChannel = dataChannels.get(in.readUTF());
                boolean binary = in.readBoolean();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (dataChannel != null) {
                    post(() -> dataChannel.deliver(new DataChannel.Buffer(ByteBuffer.wrap(data), binary)));
                }
            } else if (kind == VIDEO_FRAME) {
                int width = in.readInt();
                int height = in.readInt();
                int rotation = in.readInt();
                long timestampNs = in.readLong();
                JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
                in.readFully(buffer.getDataY().array());
                in.readFully(buffer.getDataU().array());
                in.readFully(buffer.getDataV().array());
                VideoTrack track = remoteVideoTrack;
                if (track != null) {
                    VideoFrame frame = new VideoFrame(buffer, rotation, timestampNs);
                    track.deliver(frame);
                    frame.release();
                }
            } else {
                throw new IOException("Unknown frame kind " + kind);
            }
        }
        lost();
    }

    /**
     * The peer closed or the connection broke: the channels close and ICE reports it.
     */
    private void lost() {
        final boolean wasOpen;
        synchronized (this) {
            if (closed) {
                return;
            }
            wasOpen = open;
            open = false;
        }
        for (DataChannel dataChannel : dataChannels.values()) {
            dataChannel.state = DataChannel.State.CLOSED;
            post(dataChannel::stateChanged);
        }
        post(() -> observer.onIceConnectionChange(wasOpen ? IceConnectionState.DISCONNECTED : IceConnectionState.FAILED));
    }

    boolean sendData(String label, DataChannel.Buffer buffer) {
        byte[] data = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(data);
        send(out -> {
            out.writeByte(CHANNEL_MESSAGE);
            out.writeUTF(label);
            out.writeBoolean(buffer.binary);
            out.writeInt(data.length);
            out.write(data);
        });
        return true;
    }

    /**
     * Runs on the capturer's thread. A frame is dropped while the previous one is still queued.
     */
    private void sendVideoFrame(VideoFrame frame) {
        if (!open || !videoFramePending.compareAndSet(false, true)) {
            return;
        }
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        int width = i420.getWidth();
        int height = i420.getHeight();
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] planes = new byte[width * height + 2 * chromaWidth * chromaHeight];
        int offset = copyPlane(i420.getDataY(), i420.getStrideY(), width, height, planes, 0);
        offset = copyPlane(i420.getDataU(), i420.getStrideU(), chromaWidth, chromaHeight, planes, offset);
        copyPlane(i420.getDataV(), i420.getStrideV(), chromaWidth, chromaHeight, planes, offset);
        i420.release();
        int rotation = frame.getRotation();
        long timestampNs = frame.getTimestampNs();
        send(out -> {
            videoFramePending.set(false);
            out.writeByte(VIDEO_FRAME);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(rotation);
            out.writeLong(timestampNs);
            out.write(planes);
        });
    }

    private static int copyPlane(ByteBuffer plane, int stride, int width, int height, byte[] destination, int offset) {
        for (int row = 0; row < height; row++) {
            plane.position(row * stride);
            plane.get(destination, offset, width);
            offset += width;
        }
        return offset;
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            open = false;
            setSignalingState(SignalingState.CLOSED);
            for (VideoTrack track : localVideoTracks) {
                track.removeSink(localVideoSink);
            }
            for (DataChannel dataChannel : dataChannels.values()) {
                dataChannel.state = DataChannel.State.CLOSED;
            }
            closeQuietly(listener);
            closeQuietly(socket);
        }
        post(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
        signaling.shutdown();
        writer.shutdown();
    }

    public void dispose() {
        // Only closes here. The library's dispose also frees the senders, receivers and native
        // object, after which the connection must not be used.
        close();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Closing anyway.
            }
        }
    }
}
