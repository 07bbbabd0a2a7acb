/*
 * Checks TcpHolePuncher.punchHole on loopback in three cases. Two punchers aimed at each other's
 * ports must connect, and so must a puncher aimed at a listening socket. A puncher aimed at a port
 * where nothing listens must give null within the configured connection timeout plus one second.
 * The class-level timeout of 30 seconds stops any case that hangs.
 */
package org.braretec.tunnelyP2p.nat;

import static org.braretec.tunnelyP2p.LocalNetwork.freePorts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * TcpHolePuncher on 127.0.0.1 only
 */
@Timeout(30)
class TcpHolePuncherTest {


    @Test
    void twoPunchersAimedAtEachOtherConnect() throws Exception {
        // Each puncher binds its own port and connects to the other's, so the socket bound to p[0]
        // must report p[1] as its remote port and the other way round.
        int[] p = freePorts(2);
        // punchHole blocks, and both sides must be trying at the same time, so the second puncher
        // runs on another thread.
        CompletableFuture<Socket> other = CompletableFuture.supplyAsync(
                () -> TcpHolePuncher.punchHole(p[1], "127.0.0.1", p[0]));
        try (Socket a = TcpHolePuncher.punchHole(p[0], "127.0.0.1", p[1]); Socket b = other.get()) {
            assertNotNull(a);
            assertNotNull(b);
            assertEquals(p[1], a.getPort());
            assertEquals(p[0], b.getPort());
            // One byte written on one side and read on the other proves the pair forms a working
            // connection.
            a.getOutputStream().write(42);
            assertEquals(42, b.getInputStream().read());
        }
    }

    @Test
    void puncherAimedAtListeningPortConnects() throws Exception {
        int local = freePorts(1)[0];
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The assertions below show punchHole binds the given local port before connecting;
            // accept comes afterwards, while the backlog of 1 holds the connection.
            Socket socket = TcpHolePuncher.punchHole(local, "127.0.0.1", server.getLocalPort());
            assertNotNull(socket);
            try (socket; Socket accepted = server.accept()) {
                assertEquals(local, socket.getLocalPort());
                assertEquals(local, accepted.getPort());
            }
        }
    }

    @Test
    void puncherAimedAtSilentPortGivesNullWithinBound() throws Exception {
        int[] p = freePorts(2);
        // The bound is the shared configuration's connectionTimeout in milliseconds, and one extra
        // second of slack is allowed.
        long bound = TunnelConfig.getInstance().connectionTimeout;
        long start = System.currentTimeMillis();
        assertNull(TcpHolePuncher.punchHole(p[0], "127.0.0.1", p[1]));
        long elapsed = System.currentTimeMillis() - start;
        assertTrue(elapsed <= bound + 1000, "took " + elapsed + " ms, bound " + bound + " ms");
    }
}
