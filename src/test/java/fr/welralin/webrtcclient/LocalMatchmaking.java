package fr.welralin.webrtcclient;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import matchmaking.MatchmakingServer;

/** The matchmaking stand-in, started in the test's process on a free loopback port. */
public class LocalMatchmaking {
    public final MatchmakingServer server;
    public final String url;

    public LocalMatchmaking() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed before the server
        // binds that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CountDownLatch started = new CountDownLatch(1);
        server = new MatchmakingServer(port) {
            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        // Waits up to 10 seconds for onStart(); the constructor fails if the server has not
        // started by then.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        url = "ws://127.0.0.1:" + port + "/";
    }
}
