/*
 * Builds a WebRTC factory and a signalling WebSocket in the constructor, then lets server messages
 * create the single peer connection when the peer appears. Socket, SDP, peer-connection and
 * data-channel callbacks arrive on library threads and are posted to the main handler before they
 * touch state, so peerId, peerConnection, dataChannel and the status flags are handled on the main
 * thread. The local stream is attached only when the peer connection is created, so start() has to
 * run before the peer's "init" or offer arrives for the camera to be sent. Every loss of the call
 * goes through onPeerLost, which reports it once. onDestroy sets destroyed first, so callbacks
 * that are already queued are dropped.
 */
package fr.welralin.webrtcclient;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * A two-player video call: the matchmaking server gives this client an id (onCallReady) and relays
 * the signalling, as JSON over a WebSocket, between it and the peer that addresses it by id. The
 * acceptor sends "init" to the challenger, which then opens the data channel and sends the offer;
 * the acceptor answers, and both trickle their ICE candidates. Messages are {"to", "type",
 * "payload"} out and {"from", "type", "payload"} in; the server sends {"type":"id"} on connecting
 * and {"type":"nogame"} for an unknown id.
 * <p>
 * The constructor and every method are called on the main thread and return without waiting on the
 * network. Every RtcListener callback is posted to the main looper, so it never runs inside the
 * constructor or a method of this class, and no lock is held while it runs.
 */
public class WebRtcClient {

    private static final String TAG = "WebRtcClient";
    /**
     * The label of the channel the initiator creates; the other side accepts whatever channel
     * onDataChannel hands it, whatever its label.
     */
    private static final String DATA_CHANNEL_LABEL = "data";
    /**
     * Used by startCapture when the parameters leave the width or the height at zero.
     */
    private static final int DEFAULT_VIDEO_WIDTH = 640;
    private static final int DEFAULT_VIDEO_HEIGHT = 480;

    public interface RtcListener {
        void onCallReady(String callId);
        void onStatusChanged(String newStatus);
        void onPeerJoined();
        void onLocalStream(MediaStream localStream);
        /**
         * This class always passes 0 as endPoint, both here and in onRemoveRemoteStream.
         */
        void onAddRemoteStream(MediaStream remoteStream, int endPoint);
        void onRemoveRemoteStream(int endPoint);
        void onDataChannelOpened();
        void onReceiveDataMessage(String message);
        void onNoGameFound();
        /**
         * Fires both when a description cannot be created and when a local or remote description
         * cannot be applied.
         */
        void onSessionDescriptionFailed();
        void onDisconnected();
    }

    /**
     * Set by the caller before start(). The initiator answers the peer's "init" with an offer.
     */
    public boolean isInitiator;

    private final Context context;
    /**
     * The thread to which every state change is funnelled.
     */
    private final Handler mainHandler;
    /**
     * Volatile because setmListener may replace it while posted runnables read it; when it is
     * null, callbacks are silently dropped.
     */
    private volatile RtcListener mListener;
    private final PeerConnectionParameters params;
    private final EglBase eglBase;
    /**
     * Created once per client and disposed at the end of onDestroy.
     */
    private final PeerConnectionFactory factory;
    /**
     * Filled in the constructor, before any peer connection reads it.
     */
    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    private WebSocketClient server;
    /**
     * Tells onServerClosed a deliberate close by disconnectServer apart from a lost server.
     */
    private boolean serverDisconnected;
    /**
     * The id of the only peer this client talks to. It is set by the first accepted "init" or
     * offer; after that, further init or offer messages are ignored, and answers and candidates
     * from any other id are dropped.
     */
    private String peerId;
    private PeerConnection peerConnection;
    private DataChannel dataChannel;
    /**
     * Latches to true, so onDataChannelOpened is sent at most once; it also tells onServerClosed
     * that losing the server no longer cuts off the peer.
     */
    private boolean dataChannelOpened;
    private boolean disconnected;
    private boolean destroyed;
    private MediaStream localStream;
    private CameraVideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    /**
     * Makes repeated pause or resume calls stop or restart the camera only once.
     */
    private boolean videoPaused;

    public WebRtcClient(Context context, RtcListener listener, String matchmakingUrl, String[] stunUrls,
                        String turnPrimaryUrl, String signature, PeerConnectionParameters params, EglBase eglBase) {
        this.context = context;
        this.mListener = listener;
        this.params = params;
        this.eglBase = eglBase;
        // Created before connectServer, because socket callbacks post to it as soon as the
        // connection starts.
        mainHandler = new Handler(context.getMainLooper());

        // initialize has to run before the factory builder is used.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        // The parameters ask for no hardware codec acceleration.
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new SoftwareVideoEncoderFactory())
                .setVideoDecoderFactory(new SoftwareVideoDecoderFactory())
                .createPeerConnectionFactory();
        // Each STUN URL becomes its own ICE server; an empty array leaves only the TURN server, or
        // no server at all.
        for (String stunUrl : stunUrls) {
            iceServers.add(PeerConnection.IceServer.builder(stunUrl).createIceServer());
        }
        // The TURN server is added only when its URL is non-empty, and no credentials are set on
        // it.
        if (!TextUtils.isEmpty(turnPrimaryUrl)) {
            iceServers.add(PeerConnection.IceServer.builder(turnPrimaryUrl).createIceServer());
        }
        // Connecting comes last, so every field the socket callbacks rely on is already set.
        connectServer(matchmakingUrl, signature);
    }

    private void connectServer(String matchmakingUrl, String signature) {
        try {
            // The signature travels as a "Signature" header on the WebSocket handshake.
            server = new WebSocketClient(new URI(matchmakingUrl), Collections.singletonMap("Signature", signature)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    Log.d(TAG, "Connected to the matchmaking server");
                }

                @Override
                public void onMessage(String message) {
                    // onMessage runs on the socket's own thread; posting hands the text to the
                    // main thread, where onServerMessage reads and changes shared state.
                    mainHandler.post(() -> onServerMessage(message));
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.d(TAG, "Matchmaking server closed: " + code + " " + reason);
                    // Every close reaches onServerClosed, including the one caused by
                    // disconnectServer; onServerClosed ignores it when it is deliberate or when
                    // the channel is already open.
                    mainHandler.post(() -> onServerClosed());
                }

                @Override
                public void onError(Exception e) {
                    Log.w(TAG, "Matchmaking server error: " + e);
                }
            };
            server.connect();
        } catch (URISyntaxException e) {
            Log.w(TAG, "Bad matchmaking URL: " + matchmakingUrl);
            // A malformed URL is handled like a lost server: the listener hears
            // onRemoveRemoteStream and onDisconnected. server stays null, so sendMessage and
            // disconnectServer skip it.
            mainHandler.post(this::onServerClosed);
        }
    }

    /**
     * Posts a callback to the main looper. It is dropped if the listener is gone by then.
     */
    private void notifyListener(Consumer<RtcListener> callback) {
        // The listener and destroyed are read when the runnable runs, not when it is posted, so
        // onDestroy or setmListener(null) in between suppresses callbacks that are already queued.
        mainHandler.post(() -> {
            RtcListener listener = mListener;
            if (listener != null && !destroyed) {
                callback.accept(listener);
            }
        });
    }

    private void onServerMessage(String text) {
        // Messages queued before onDestroy still land here; returning keeps them away from the
        // disposed factory.
        if (destroyed) {
            return;
        }
        try {
            JSONObject message = new JSONObject(text);
            // A missing type throws and the message is logged and dropped; optString gives an
            // empty string when "from" is absent.
            String type = message.getString("type");
            String from = message.optString("from");
            JSONObject payload = message.optJSONObject("payload");
            if ("id".equals(type)) {
                // The id arrives in a top-level "id" field, not in the payload.
                String callId = message.getString("id");
                notifyListener(listener -> listener.onCallReady(callId));
            } else if ("nogame".equals(type)) {
                notifyListener(RtcListener::onNoGameFound);
            } else if ("init".equals(type) && isInitiator && peerId == null) {
                peerId = from;
                notifyListener(RtcListener::onPeerJoined);
                createPeerConnection();
                dataChannel = peerConnection.createDataChannel(DATA_CHANNEL_LABEL, new DataChannel.Init());
                dataChannel.registerObserver(dataChannelObserver);
                peerConnection.createOffer(sdpObserver, new MediaConstraints());
            } else if ("offer".equals(type) && !isInitiator && peerId == null) {
                peerId = from;
                notifyListener(RtcListener::onPeerJoined);
                createPeerConnection();
                // The remote offer is set before createAnswer. The answer then reaches
                // sdpObserver.onCreateSuccess, which sets it locally and sends it.
                peerConnection.setRemoteDescription(sdpObserver, new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(payload.getString("type")), payload.getString("sdp")));
                peerConnection.createAnswer(sdpObserver, new MediaConstraints());
            } else if ("answer".equals(type) && from.equals(peerId)) {
                peerConnection.setRemoteDescription(sdpObserver, new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(payload.getString("type")), payload.getString("sdp")));
            } else if ("candidate".equals(type) && from.equals(peerId)) {
                // The id, label and candidate fields map to sdpMid, sdpMLineIndex and sdp,
                // mirroring what onIceCandidate sends.
                peerConnection.addIceCandidate(new IceCandidate(payload.getString("id"), payload.getInt("label"), payload.getString("candidate")));
            }
        } catch (JSONException e) {
            Log.w(TAG, "Bad message from the matchmaking server: " + text);
        }
    }

    /**
     * Losing the server before the data channel is open, other than by disconnectServer(), leaves
     * no way to reach the peer.
     */
    private void onServerClosed() {
        // For example, if the server drops before the channel opens, the call is reported lost;
        // once the channel is open, the peer is still reachable over it, so the close is ignored.
        if (!serverDisconnected && !dataChannelOpened) {
            onPeerLost();
        }
    }

    private void onPeerLost() {
        // disconnected is never reset, so a client reports a lost call at most once.
        if (disconnected || destroyed) {
            return;
        }
        disconnected = true;
        // Both callbacks are posted in this order, so the listener sees the stream removed before
        // onDisconnected.
        notifyListener(listener -> listener.onRemoveRemoteStream(0));
        notifyListener(RtcListener::onDisconnected);
    }

    private void createPeerConnection() {
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        // Unified Plan, under which local tracks are added one by one with addTrack.
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        peerConnection = factory.createPeerConnection(config, peerConnectionObserver);
        // Only the video tracks are added. If start() has not run, localStream is null and the
        // connection carries no local media.
        if (localStream != null) {
            for (VideoTrack track : localStream.videoTracks) {
                peerConnection.addTrack(track, Collections.singletonList(localStream.getId()));
            }
        }
    }

    private void sendToPeer(String type, JSONObject payload) {
        try {
            sendMessage(peerId, type, payload);
        } catch (JSONException e) {
            Log.w(TAG, "Cannot send " + type + ": " + e);
        }
    }

    /**
     * One observer serves the offer, the answer and both set-description calls; onSetSuccess needs
     * no action.
     */
    private final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Posted from a library thread; peerConnection may be gone by then if onDestroy has
            // run.
            mainHandler.post(() -> {
                if (peerConnection == null || destroyed) {
                    return;
                }
                // Passing this observer sends any failure to set the local description to
                // onSetFailure below.
                peerConnection.setLocalDescription(this, sdp);
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("type", sdp.type.canonicalForm());
                    payload.put("sdp", sdp.description);
                    // The message type is the canonical form, "offer" or "answer", which matches
                    // the branches of onServerMessage.
                    sendToPeer(sdp.type.canonicalForm(), payload);
                } catch (JSONException e) {
                    Log.w(TAG, "Cannot send the session description: " + e);
                }
            });
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.w(TAG, "Creating the session description failed: " + error);
            // Only a notification: the peer connection stays as it is and nothing is retried.
            notifyListener(RtcListener::onSessionDescriptionFailed);
        }

        @Override
        public void onSetFailure(String error) {
            Log.w(TAG, "Setting the session description failed: " + error);
            notifyListener(RtcListener::onSessionDescriptionFailed);
        }
    };

    private final PeerConnection.Observer peerConnectionObserver = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Log.d(TAG, "ICE connection: " + newState);
            // The status string is the enum name, for example "CONNECTED".
            notifyListener(listener -> listener.onStatusChanged(newState.name()));
            // DISCONNECTED ends the call just as FAILED does, with no wait for ICE to recover.
            if (newState == PeerConnection.IceConnectionState.DISCONNECTED
                    || newState == PeerConnection.IceConnectionState.FAILED
                    || newState == PeerConnection.IceConnectionState.CLOSED) {
                mainHandler.post(WebRtcClient.this::onPeerLost);
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each local candidate is relayed through the server; after disconnectServer,
            // sendMessage drops them.
            mainHandler.post(() -> {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("label", candidate.sdpMLineIndex);
                    payload.put("id", candidate.sdpMid);
                    payload.put("candidate", candidate.sdp);
                    sendToPeer("candidate", payload);
                } catch (JSONException e) {
                    Log.w(TAG, "Cannot send the candidate: " + e);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            // Only the first stream is reported; a track that arrives with no stream is ignored.
            if (mediaStreams.length > 0) {
                notifyListener(listener -> listener.onAddRemoteStream(mediaStreams[0], 0));
            }
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            // Registered at once, so no message that follows the opening is missed.
            channel.registerObserver(dataChannelObserver);
            // The state is checked here as well as in onStateChange, to catch a channel that is
            // already open when it is handed over; the latch in onDataChannelStateChange keeps the
            // notification single.
            mainHandler.post(() -> {
                dataChannel = channel;
                onDataChannelStateChange();
            });
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    };

    private final DataChannel.Observer dataChannelObserver = new DataChannel.Observer() {
        @Override
        public void onBufferedAmountChange(long previousAmount) {
        }

        @Override
        public void onStateChange() {
            // Posted, so the state is read again on the main thread together with the other flags.
            mainHandler.post(WebRtcClient.this::onDataChannelStateChange);
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            // The bytes are copied out and decoded as UTF-8, the encoding sendDataMessage uses;
            // the buffer's binary flag is not checked.
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            String message = new String(bytes, StandardCharsets.UTF_8);
            notifyListener(listener -> listener.onReceiveDataMessage(message));
        }
    };

    private void onDataChannelStateChange() {
        // Only the move to OPEN is reported; loss of the call is reported through the ICE state
        // instead.
        if (!dataChannelOpened && dataChannel != null && dataChannel.state() == DataChannel.State.OPEN) {
            dataChannelOpened = true;
            notifyListener(RtcListener::onDataChannelOpened);
        }
    }

    /**
     * Starts the camera and hands on the local stream, which is labelled with the given name.
     */
    public void start(String name) {
        // The stream is created even with video off or no camera, so onLocalStream always receives
        // a stream.
        localStream = factory.createLocalMediaStream(name);
        if (params.videoCallEnabled) {
            videoCapturer = createCameraCapturer();
            if (videoCapturer != null) {
                // With no EglBase, a null shared context is passed.
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase != null ? eglBase.getEglBaseContext() : null);
                // The argument false marks the source as camera video rather than a screencast.
                videoSource = factory.createVideoSource(false);
                videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
                startCapture();
                localStream.addTrack(factory.createVideoTrack(name + "_video", videoSource));
            }
        }
        notifyListener(listener -> listener.onLocalStream(localStream));
    }

    /**
     * The front camera if there is one, else the first.
     */
    private CameraVideoCapturer createCameraCapturer() {
        CameraEnumerator enumerator = Camera2Enumerator.isSupported(context)
                ? new Camera2Enumerator(context) : new Camera1Enumerator(false);
        String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, null);
            }
        }
        // With no cameras this returns null, and start() then skips video entirely.
        return deviceNames.length > 0 ? enumerator.createCapturer(deviceNames[0], null) : null;
    }

    private void startCapture() {
        // Both sides have to be positive; a width of 1280 with a height of 0 captures 640x480.
        boolean sized = params.videoWidth > 0 && params.videoHeight > 0;
        videoCapturer.startCapture(sized ? params.videoWidth : DEFAULT_VIDEO_WIDTH,
                sized ? params.videoHeight : DEFAULT_VIDEO_HEIGHT, params.videoFps);
    }

    /**
     * Sends a signalling message through the matchmaking server; dropped once it is disconnected.
     */
    public void sendMessage(String to, String type, JSONObject payload) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("to", to);
        message.put("type", type);
        message.put("payload", payload);
        // Sent only while the socket is open; before the handshake finishes or after a close,
        // messages, candidates included, are silently lost.
        if (server != null && server.isOpen()) {
            server.send(message.toString());
        }
    }

    /**
     * Queues a text message on the data channel; dropped while it is not open.
     */
    public void sendDataMessage(String message) {
        if (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN) {
            // The false flag sends the message as text, not binary.
            dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)), false));
        }
    }

    /**
     * Leaves the matchmaking server and keeps the peer connection. Later calls do nothing.
     */
    public void disconnectServer() {
        if (!serverDisconnected) {
            // The flag is set before close, so the onClose that follows is treated as deliberate.
            serverDisconnected = true;
            if (server != null) {
                server.close();
            }
        }
    }

    public void onPauseVideo() {
        if (videoCapturer != null && !videoPaused) {
            videoPaused = true;
            try {
                // stopCapture may wait for the camera; on interruption, the thread's interrupt
                // flag is restored.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void onResumeVideo() {
        if (videoCapturer != null && videoPaused) {
            videoPaused = false;
            // The camera restarts with the same size rules as start.
            startCapture();
        }
    }

    public void swapCamera() {
        if (videoCapturer != null) {
            // The null handler means the result of the switch is not reported.
            videoCapturer.switchCamera(null);
        }
    }

    public void setmListener(RtcListener listener) {
        // notifyListener reads this field when each callback runs, so the change also applies to
        // callbacks that are already queued; null drops them.
        mListener = listener;
    }

    /**
     * Closes the server connection, the peer connection and the camera. No callback follows.
     */
    public void onDestroy() {
        // Set first, so runnables that are already posted find it and return.
        destroyed = true;
        disconnectServer();
        if (dataChannel != null) {
            dataChannel.dispose();
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        dataChannel = null;
        if (localStream != null) {
            localStream.dispose();
            localStream = null;
        }
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        // The factory is disposed last, after everything it created.
        factory.dispose();
    }
}
