package org.braretec.tunnelyP2p.connection;

import static org.braretec.tunnelyP2p.LocalNetwork.freePort;
import static org.braretec.tunnelyP2p.LocalNetwork.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.braretec.tunnelyP2p.LocalNetwork;
import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.token.ConnectionToken;
import org.braretec.tunnelyP2p.token.TokenCodec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TunnelServerTest {
    private TunnelConfig config;
    private ServerSocket game;
    private TunnelServer server;

    @BeforeEach
    void setUp() throws Exception {
        // use() returns the shared config, which the tests then change directly.
        config = LocalNetwork.use();
        game = LocalNetwork.echoServer();
    }

    @AfterEach
    void tearDown() throws IOException {
        if (server != null) server.close();
        game.close();
        config.includeLocalIPInToken = true;
    }

    /**
     * Keeps the server in a field so tearDown closes it even when an assertion fails.
     */
    private String host(int gamePort) throws Exception {
        server = new TunnelServer(freePort(), "127.0.0.1", gamePort, 4, 3600);
        server.start();
        return server.getConnectionToken();
    }

    private static LocalProxy join(String token, String name) throws Exception {
        LocalProxy proxy = new LocalProxy(freePort(), token, UUID.randomUUID(), name);
        proxy.start();
        return proxy;
    }

    @Test
    void twoPeersWithSeveralConnectionsEachGetTheirOwnAnswers() throws Exception {
        String token = host(game.getLocalPort());
        try (LocalProxy alice = join(token, "Alice"); LocalProxy bob = join(token, "Bob");
             Socket a1 = new Socket("127.0.0.1", alice.getLocalPort());
             Socket b1 = new Socket("127.0.0.1", bob.getLocalPort());
             Socket a2 = new Socket("127.0.0.1", alice.getLocalPort())) {
            a1.getOutputStream().write("alpha".getBytes());
            b1.getOutputStream().write("bravo".getBytes());
            a2.getOutputStream().write("charlie".getBytes());
            assertEquals("alpha", read(a1, 5));
            assertEquals("bravo", read(b1, 5));
            assertEquals("charlie", read(a2, 7));
            // Three connections come from two players, and the host counts peers, not connections.
            assertEquals(2, server.getConnectedPeers().size());
            assertTrue(alice.getPeerConnection().getBytesReceived() > 0);
        }
    }

    @Test
    void tokenWithoutLocalAddressIsAccepted() throws Exception {
        // With the local IP left out, the decoded token carries null there. Joining must still
        // work through the public address, which the local STUN responder reports as 127.0.0.1.
        config.includeLocalIPInToken = false;
        String token = host(game.getLocalPort());
        assertNull(TokenCodec.decode(token).getNatInfo().getLocalIP());
        try (LocalProxy proxy = join(token, "Alice"); Socket socket = new Socket("127.0.0.1", proxy.getLocalPort())) {
            socket.getOutputStream().write("ping".getBytes());
            assertEquals("ping", read(socket, 4));
        }
    }

    @Test
    void foreignAndExpiredTokensAreRefused() throws Exception {
        String token = host(game.getLocalPort());
        ConnectionToken real = TokenCodec.decode(token);
        // This token has a new random session id but the real key and NAT info, so it reaches the
        // handshake and is refused there.
        ConnectionToken foreign = new ConnectionToken(UUID.randomUUID(), real.getHostPublicKey(), real.getNatInfo(),
            real.getTimestamp(), 3600, real.getHostPlayerUUID(), "HostPlayer", null);
        // The timestamp is two hours back with a span of 60 s, so the token is expired by 7140 s.
        // It is refused with its own message, without the handshake prefix.
        ConnectionToken expired = new ConnectionToken(real.getSessionId(), real.getHostPublicKey(), real.getNatInfo(),
            real.getTimestamp() - 7200, 60, real.getHostPlayerUUID(), "HostPlayer", null);

        IOException refused = assertThrows(IOException.class, () -> join(TokenCodec.encode(foreign), "Eve"));
        assertEquals("Handshake failed: Invalid session ID", refused.getMessage());
        IOException old = assertThrows(IOException.class, () -> join(TokenCodec.encode(expired), "Eve"));
        assertEquals("Connection token has expired", old.getMessage());
        // The decode error for a string that is not a token reaches join's caller as
        // TokenDecodeException.
        assertThrows(TokenCodec.TokenDecodeException.class, () -> join("not-a-token", "Eve"));
    }

    @Test
    void leavingPeerClosesItsGameConnections() throws Exception {
        // This is a plain listener, not the echo server, so the test can hold the forwarded
        // connection itself.
        try (ServerSocket gameServer = new ServerSocket(0)) {
            String token = host(gameServer.getLocalPort());
            LocalProxy proxy = join(token, "Alice");
            try (Socket client = new Socket("127.0.0.1", proxy.getLocalPort())) {
                client.getOutputStream().write("x".getBytes());
                try (Socket forwarded = gameServer.accept()) {
                    assertEquals("x", read(forwarded, 1));
                    proxy.close();
                    // Closing the proxy must close the host's connection to the game server, so
                    // read returns -1. The earlier read(...) set a 5 s timeout, so a connection
                    // left open would end in SocketTimeoutException instead.
                    assertEquals(-1, forwarded.getInputStream().read());
                }
            }
        }
    }

    @Test
    void closedConnectionsEndTheirWriterThreads() throws Exception {
        // A snapshot of the threads taken first, so only threads started by this test are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        String token = host(game.getLocalPort());
        try (LocalProxy proxy = join(token, "Alice")) {
            try (Socket socket = new Socket("127.0.0.1", proxy.getLocalPort())) {
                socket.getOutputStream().write("one".getBytes());
                assertEquals("one", read(socket, 3));
            }
            // Waits up to 100 × 50 ms, which is 5 s, for writer threads to end after the client
            // socket closed.
            for (int i = 0; i < 100 && writers(before) > 0; i++) Thread.sleep(50);
            assertEquals(0, writers(before));
        }
    }

    private static long writers(Set<Thread> before) {
        // A thread counts as a writer when any frame of its stack is a method whose name starts
        // with writeTo. Threads that existed before are skipped.
        return Thread.getAllStackTraces().entrySet().stream()
            .filter(e -> !before.contains(e.getKey()))
            .filter(e -> Arrays.stream(e.getValue()).anyMatch(frame -> frame.getMethodName().startsWith("writeTo")))
            .count();
    }

    @Test
    void unreachableGameServerClosesTheClientsConnection() throws Exception {
        // Nothing listens on the freed port, so the host cannot reach the game server. The
        // client's connection must then be closed, with read returning -1 inside the 5 s timeout.
        String token = host(freePort());
        try (LocalProxy proxy = join(token, "Alice"); Socket client = new Socket("127.0.0.1", proxy.getLocalPort())) {
            client.getOutputStream().write("x".getBytes());
            client.setSoTimeout(5000);
            assertEquals(-1, client.getInputStream().read());
        }
    }

    @Test
    void reconnectingPlayerReplacesItsOldConnection() throws Exception {
        String token = host(game.getLocalPort());
        UUID player = UUID.randomUUID();
        // Both proxies use the same player UUID, so the second join counts as the same player
        // reconnecting.
        try (LocalProxy first = new LocalProxy(freePort(), token, player, "Alice");
             LocalProxy second = new LocalProxy(freePort(), token, player, "Alice")) {
            first.start();
            // Waits up to 5 s until the first join is registered, so the second one clearly comes
            // after it.
            for (int i = 0; i < 100 && server.getConnectedPeers().isEmpty(); i++) Thread.sleep(50);
            second.start();
            // Waits up to 5 s for the host to drop the first connection once the second has
            // joined.
            for (int i = 0; i < 100 && first.isConnected(); i++) Thread.sleep(50);
            assertFalse(first.isConnected());
            // Closing the replaced proxy must not disturb the second one, which must still echo,
            // and the host must end up with only one peer.
            first.close();
            try (Socket socket = new Socket("127.0.0.1", second.getLocalPort())) {
                socket.getOutputStream().write("again".getBytes());
                assertEquals("again", read(socket, 5));
            }
            assertEquals(1, server.getConnectedPeers().size());
        }
    }
}
