/*
 * Checks UdpHolePuncher on loopback. Two punchers aimed at each other must both return a connected
 * socket that carries a datagram. A puncher aimed at a silent port must give null within the
 * configured timeout plus one second and must release its port. freePorts supplies the local ports
 * for both tests.
 */
package org.braretec.tunnelyP2p.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * UdpHolePuncher on 127.0.0.1 only
 */
@Timeout(30)
class UdpHolePuncherTest {

    /**
     * Distinct UDP ports that were free a moment ago
     */
    static int[] freePorts(int count) throws IOException {
        // All sockets are opened before any is closed, so the ports are distinct. Closing them in
        // finally frees every port, even if a later bind fails, so the punchers can bind them
        // again; another process could still take one in between.
        DatagramSocket[] sockets = new DatagramSocket[count];
        int[] ports = new int[count];
        try {
            for (int i = 0; i < count; i++) {
                sockets[i] = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                ports[i] = sockets[i].getLocalPort();
            }
        } finally {
            for (DatagramSocket s : sockets) {
                if (s != null) s.close();
            }
        }
        return ports;
    }

    @Test
    void twoPunchersAimedAtEachOtherSucceedAndCarryData() throws Exception {
        int[] p = freePorts(2);
        UdpHolePuncher pa = new UdpHolePuncher(p[0]);
        UdpHolePuncher pb = new UdpHolePuncher(p[1]);
        // punchHole throws the checked IOException, which a Supplier cannot, so it is wrapped in
        // CompletionException; other.get() then rethrows it inside an ExecutionException.
        CompletableFuture<DatagramSocket> other = CompletableFuture.supplyAsync(() -> {
            try {
                return pb.punchHole("127.0.0.1", p[0]);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
        try (DatagramSocket a = pa.punchHole("127.0.0.1", p[1]); DatagramSocket b = other.get()) {
            assertNotNull(a);
            assertNotNull(b);
            // getPort on a connected DatagramSocket gives the peer's port, so each socket must be
            // connected to the other puncher's port.
            assertEquals(p[1], a.getPort());
            assertEquals(p[0], b.getPort());

            byte[] hello = "hello".getBytes(StandardCharsets.US_ASCII);
            // The packet carries no address, which works only because a is connected to b's port.
            a.send(new DatagramPacket(hello, hello.length));
            b.setSoTimeout(2000);
            DatagramPacket in = new DatagramPacket(new byte[64], 64);
            // Punch packets can still arrive after the hole is made, so they are skipped until the
            // real datagram comes; the 2-second timeout makes receive throw if it never does.
            do {
                b.receive(in);
            } while (UdpHolePuncher.isPunch(in));
            assertEquals("hello", new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII));
        }
    }

    @Test
    void puncherAimedAtSilentPortGivesNullWithinBoundAndCloses() throws Exception {
        int[] p = freePorts(2);
        // The allowed time is the shared configuration's connectionTimeout in milliseconds plus
        // one second of slack.
        long bound = TunnelConfig.getInstance().connectionTimeout;
        long start = System.currentTimeMillis();
        assertNull(new UdpHolePuncher(p[0]).punchHole("127.0.0.1", p[1]));
        long elapsed = System.currentTimeMillis() - start;
        assertTrue(elapsed <= bound + 1000, "took " + elapsed + " ms, bound " + bound + " ms");
        // The puncher closed its socket, so the port can be bound again
        new DatagramSocket(p[0]).close();
    }
}
