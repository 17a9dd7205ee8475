// Stand-in for the call's room server: rooms by roomid, {"peers":N} to each member, binary frames relayed.
package server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RoomServer extends WebSocketServer {
    private final Map<WebSocket, String> rooms = new ConcurrentHashMap<>();

    public RoomServer(int port) {
        super(new InetSocketAddress("localhost", port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String room = message.replaceAll(".*\"roomid\"\\s*:\\s*\"([^\"]*)\".*", "$1");
        rooms.put(conn, room);
        tellPeers(room);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        String room = rooms.get(conn);
        for (Map.Entry<WebSocket, String> member : rooms.entrySet()) {
            if (member.getKey() != conn && member.getValue().equals(room)) {
                member.getKey().send(message.duplicate());
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String room = rooms.remove(conn);
        if (room != null) {
            tellPeers(room);
        }
    }

    private void tellPeers(String room) {
        int members = Collections.frequency(rooms.values(), room);
        for (Map.Entry<WebSocket, String> member : rooms.entrySet()) {
            if (member.getValue().equals(room)) {
                member.getKey().send("{\"peers\":" + (members - 1) + "}");
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }

    public static void main(String[] args) {
        new RoomServer(Integer.parseInt(args[0])).start();
    }
}
