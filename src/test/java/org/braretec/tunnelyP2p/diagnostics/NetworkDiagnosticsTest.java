package org.braretec.tunnelyP2p.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.braretec.tunnelyP2p.LocalNetwork;
import org.braretec.tunnelyP2p.nat.NATTraversal;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NetworkDiagnosticsTest {

    @BeforeEach
    void setUp() throws Exception {
        // Called before each test; the assertions below expect every probe it sets up to answer
        // from 127.0.0.1.
        LocalNetwork.use();
    }

    @Test
    void reportUsesTheLocalProbes() {
        NetworkDiagnostics.DiagnosticReport report = NetworkDiagnostics.runDiagnostics();
        assertEquals("127.0.0.1", report.localIP);
        assertEquals("127.0.0.1", report.publicIP);
        assertTrue(report.hasInternet);
        assertTrue(report.stunOk);
        // With the public address equal to the local one, the test expects type NONE, behindNAT
        // false and the recommendation text for a good setup.
        assertEquals(NATTraversal.NATType.NONE, report.natType);
        assertFalse(report.behindNAT);
        assertEquals("Network configuration looks good for P2P connections.", report.getRecommendation());
    }

    @Test
    void connectionTestsOverTcpAndUdp() throws Exception {
        try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The echo thread answers exactly one datagram by sending the same packet back;
            // receive fills in the sender's address, so send returns it to the prober. Errors are
            // swallowed so that a socket closed at the end of the try block does not fail the
            // test.
            Thread echo = new Thread(() -> {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[16], 16);
                    udp.receive(packet);
                    udp.send(packet);
                } catch (Exception ignored) {
                }
            });
            echo.start();
            // The TCP check relies on the listen backlog of 1 holding the connection, so accept is
            // never called.
            assertTrue(NetworkDiagnostics.testConnection("127.0.0.1", tcp.getLocalPort(), true).success);
            assertTrue(NetworkDiagnostics.testConnection("127.0.0.1", udp.getLocalPort(), false).success);
            // A port reported free a moment ago has no listener, so the TCP attempt is expected to
            // be refused, and the result text must name the host and that port.
            int closed = LocalNetwork.freePort();
            NetworkDiagnostics.ConnectionTestResult refused = NetworkDiagnostics.testConnection("127.0.0.1", closed, true);
            assertFalse(refused.success);
            assertTrue(refused.toString().startsWith("TCP connection to 127.0.0.1:" + closed + " failed"));
        }
    }
}
