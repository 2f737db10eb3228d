// Stand-in for the game's matchmaking server (a server of the game that is not part of this
// project): a WebSocket server on loopback that gives each client an id and relays the signalling
// messages of fr.welralin.webrtcclient.WebRtcClient between two clients by id.
// Run (port 8090 by default, as in the app's matchmaking_url):
//   mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
//   java -cp target/classes:$(cat target/cp.txt) matchmaking.MatchmakingServer [port]
package matchmaking;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On connecting, a client gets {"type":"id","id":ID}. {"to":ID,"type":T,"payload":P} reaches the
 * client ID as {"from":SENDER,"type":T,"payload":P}, if it is connected with the same signature
 * (the same app); else the sender gets {"type":"nogame","to":ID}.
 */
public class MatchmakingServer extends WebSocketServer {

    /**
     * The port of the app's matchmaking_url.
     */
    public static final int DEFAULT_PORT = 8090;

    private static class Client {
        final String id = UUID.randomUUID().toString();
        final String signature;

        Client(String signature) {
            this.signature = signature;
        }
    }

    private final Map<String, WebSocket> clients = new ConcurrentHashMap<>();

    public MatchmakingServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        // Lets it restart at once on the same port.
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        Client client = new Client(handshake.getFieldValue("Signature"));
        connection.setAttachment(client);
        clients.put(client.id, connection);
        connection.send("{\"type\":\"id\",\"id\":\"" + client.id + "\"}");
    }

    @Override
    public void onMessage(WebSocket connection, String text) {
        Client sender = connection.getAttachment();
        try {
            JSONObject message = new JSONObject(text);
            String to = message.getString("to");
            WebSocket target = clients.get(to);
            Client receiver = target != null ? target.getAttachment() : null;
            if (receiver != null && Objects.equals(receiver.signature, sender.signature)) {
                message.remove("to");
                message.put("from", sender.id);
                target.send(message.toString());
            } else {
                connection.send(new JSONObject().put("type", "nogame").put("to", to).toString());
            }
        } catch (JSONException e) {
            System.err.println("Bad message from " + sender.id + ": " + text);
        }
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        Client client = connection.getAttachment();
        if (client != null) {
            clients.remove(client.id);
        }
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        System.err.println("Matchmaking server: " + e);
    }

    @Override
    public void onStart() {
        System.out.println("Matchmaking server listening on " + getAddress());
    }

    public static void main(String[] args) {
        new MatchmakingServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
    }
}
