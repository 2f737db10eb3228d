/*
 * Connects two WebRtcClient instances to a local matchmaking server, one as the initiator and one
 * as the acceptor. The acceptor first asks for an unknown call id, then finds the challenger by
 * its real id. After both data channels open, the clients drop the server and exchange data
 * messages and video frames peer to peer. Each test gets a new server from startServer(); stop()
 * destroys every client made by connect() and then stops the server. waitFor() pumps the main
 * looper so the clients' posted callbacks reach the recorders.
 */
package fr.welralin.webrtcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import matchmaking.MatchmakingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.webrtc.MediaStream;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WebRtcClientTest {

    private MatchmakingServer server;
    private String url;
    /**
     * Every client that connect() makes, so stop() can destroy them even when a test fails
     * halfway.
     */
    private final List<WebRtcClient> clients = new ArrayList<>();

    /**
     * Records the callbacks, which all arrive on the main looper.
     */
    private static class Recorder implements WebRtcClient.RtcListener {
        String callId;
        boolean peerJoined;
        boolean dataChannelOpened;
        boolean noGameFound;
        final List<String> messages = new ArrayList<>();
        /**
         * Atomic because the video sink increments it while waitFor() reads it, and the sink is
         * not one of the listener callbacks.
         */
        final AtomicInteger remoteFrames = new AtomicInteger();

        @Override public void onCallReady(String callId) { this.callId = callId; }
        @Override public void onStatusChanged(String newStatus) { }
        @Override public void onPeerJoined() { peerJoined = true; }
        @Override public void onLocalStream(MediaStream localStream) { }
        @Override public void onAddRemoteStream(MediaStream remoteStream, int endPoint) {
            // Adds a sink to the first video track; each frame it receives increments the counter.
            remoteStream.videoTracks.get(0).addSink(frame -> remoteFrames.incrementAndGet());
        }
        @Override public void onRemoveRemoteStream(int endPoint) { }
        @Override public void onDataChannelOpened() { dataChannelOpened = true; }
        @Override public void onReceiveDataMessage(String message) { messages.add(message); }
        @Override public void onNoGameFound() { noGameFound = true; }
        @Override public void onSessionDescriptionFailed() { }
        @Override public void onDisconnected() { }
    }

    @Before
    public void startServer() throws Exception {
        LocalMatchmaking matchmaking = new LocalMatchmaking();
        server = matchmaking.server;
        url = matchmaking.url;
    }

    @After
    public void stop() throws Exception {
        for (WebRtcClient client : clients) {
            // The listener is cleared before onDestroy(), so callbacks raised during teardown
            // don't reach the recorder.
            client.setmListener(null);
            client.onDestroy();
        }
        server.stop(1000);
    }

    private WebRtcClient connect(Recorder recorder, boolean initiator) {
        WebRtcClient client = new WebRtcClient(RuntimeEnvironment.getApplication(), recorder, url, new String[0], "",
                "test-signature", new PeerConnectionParameters(true, false, 64, 48, 30, 1, "VP9", false, 1, "opus", true), null);
        clients.add(client);
        // A non-null call id means onCallReady has fired; the initiator flag is set and start()
        // called only after that.
        waitFor(() -> recorder.callId != null);
        client.isInitiator = initiator;
        client.start("test");
        return client;
    }

    private static void waitFor(BooleanSupplier condition) {
        // A 10-second real-time limit; each round runs the looper's pending tasks, then sleeps 10
        // ms so network threads can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void acceptorReachesChallengerByIdAndTheyExchangeMessages() throws Exception {
        Recorder challengerEvents = new Recorder();
        Recorder acceptorEvents = new Recorder();
        WebRtcClient challenger = connect(challengerEvents, true);
        WebRtcClient acceptor = connect(acceptorEvents, false);

        // An id that matches no waiting game is answered with onNoGameFound.
        acceptor.sendMessage("no-such-id", "init", null);
        waitFor(() -> acceptorEvents.noGameFound);

        // Sending init with the challenger's real id starts the peer connection between the two
        // clients.
        acceptor.sendMessage(challengerEvents.callId, "init", null);
        waitFor(() -> challengerEvents.dataChannelOpened && acceptorEvents.dataChannelOpened);
        assertTrue(challengerEvents.peerJoined && acceptorEvents.peerJoined);
        // Both clients leave the server before sending, so the messages must travel over the peer
        // data channel.
        challenger.disconnectServer();
        acceptor.disconnectServer();
        challenger.sendDataMessage("connected");
        acceptor.sendDataMessage("connect_ack");
        // Also waits for at least one remote video frame on each side, so the media path is
        // checked too.
        waitFor(() -> !challengerEvents.messages.isEmpty() && !acceptorEvents.messages.isEmpty()
                && challengerEvents.remoteFrames.get() > 0 && acceptorEvents.remoteFrames.get() > 0);
        assertEquals("connect_ack", challengerEvents.messages.get(0));
        assertEquals("connected", acceptorEvents.messages.get(0));
    }
}
