package org.braretec.tunnelyP2p.connection;

import static org.braretec.tunnelyP2p.LocalNetwork.freePorts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;

import org.braretec.tunnelyP2p.token.ConnectionToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * ConnectionStrategy.connect against endpoints on 127.0.0.1 only
 */
@Timeout(30)
class ConnectionStrategyTest {

    static ConnectionToken token(int publicPort, int localPort, int udpPort) {
        ConnectionToken.NATInfo nat = new ConnectionToken.NATInfo(
                "127.0.0.1", publicPort, "127.0.0.1", localPort, false, List.of(udpPort));
        return new ConnectionToken(UUID.randomUUID(), new byte[32], nat,
                System.currentTimeMillis() / 1000, 300, UUID.randomUUID(), "Host", new byte[64]);
    }


    @Test
    void answersFirstStrategyThatWorks() throws Exception {
        // p[0] becomes the token's public port, p[1] its UDP port and p[2] the local port given to
        // connect. The listener supplies the token's local port.
        int[] p = freePorts(3);
        try (ServerSocket lan = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Public endpoint silent, local endpoint listening
            ConnectionStrategy.ConnectionResult result =
                    ConnectionStrategy.connect(token(p[0], lan.getLocalPort(), p[1]), p[2]);
            assertTrue(result.success);
            // Nothing answers on the public port, so the local direct TCP attempt is the one that
            // must win.
            assertEquals(ConnectionStrategy.Strategy.DIRECT_TCP_LOCAL, result.strategy);
            try (Socket socket = result.tcpSocket; Socket accepted = lan.accept()) {
                assertEquals(lan.getLocalPort(), socket.getPort());
                // The returned socket's local port equals the accepted socket's remote port, which
                // proves the two are ends of one connection.
                assertEquals(socket.getLocalPort(), accepted.getPort());
            }
        }
    }

    @Test
    void failsListingEveryAttemptWhenNothingListens() throws Exception {
        int[] p = freePorts(4);
        ConnectionStrategy.ConnectionResult result = ConnectionStrategy.connect(token(p[0], p[1], p[2]), p[3]);
        assertFalse(result.success);
        assertEquals(ConnectionStrategy.Strategy.FALLBACK, result.strategy);
        // Each attempt must appear somewhere in the error text; the order is not checked. The TCP
        // hole punch is expected to reuse the public port p[0].
        for (String attempt : new String[] {
                "Trying direct TCP to 127.0.0.1:" + p[0],
                "Trying direct TCP to local 127.0.0.1:" + p[1],
                "Trying UDP hole punch to 127.0.0.1:" + p[2],
                "Trying TCP hole punch to 127.0.0.1:" + p[0]}) {
            assertTrue(result.error.contains(attempt), "missing \"" + attempt + "\" in:\n" + result.error);
        }
    }
}
