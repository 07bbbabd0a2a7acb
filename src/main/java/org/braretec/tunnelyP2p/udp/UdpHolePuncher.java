package org.braretec.tunnelyP2p.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.util.Log;

/**
 * UDP hole punching between two peers.
 * Both peers send punch datagrams from their local port to each other; each one opens the
 * sender's NAT towards the other, so the other's datagrams then get through. The punch succeeds
 * once any datagram from the remote endpoint arrives.
 *
 * Punch datagrams may still be queued on the returned socket (the peer's last ones), so whoever
 * reads it should skip datagrams for which {@link #isPunch(DatagramPacket)} is true.
 * A puncher is meant for a single {@link #punchHole(String, int)} call.
 */
public class UdpHolePuncher {
    /**
     * Thirteen ASCII bytes, one per character; isPunch compares against exactly these bytes.
     */
    private static final byte[] PUNCH = "TUNNELY_PUNCH".getBytes(StandardCharsets.US_ASCII);

    private final DatagramSocket socket;

    /**
     * Opens the UDP socket on localPort (all interfaces)
     */
    public UdpHolePuncher(int localPort) throws IOException {
        // The peer punches towards this port, so it is bound as given rather than picked by the
        // system; binding fails with an IOException if the port is taken.
        this.socket = new DatagramSocket(localPort);
    }

    /**
     * Punches a hole to the remote endpoint.
     * Sends a punch datagram every {@code connectionTimeout / maxRetries} ms and waits at most
     * {@code connectionTimeout} ms in total for a datagram from the remote endpoint. On success it
     * sends one more punch, so the peer learns of it too.
     * @return the socket, connected to the remote endpoint, or null (socket closed) if nothing
     *         came from it in time
     * @throws IOException if the address is unknown or sending fails; the socket is closed
     */
    public DatagramSocket punchHole(String remoteIP, int remotePort) throws IOException {
        boolean success = false;
        try {
            TunnelConfig config = TunnelConfig.getInstance();
            // Both values are clamped to at least 1, so a zero or negative setting cannot divide
            // by zero or produce an empty wait. Example: timeout 5000 ms with 10 retries sends a
            // punch every 500 ms, about 10 in all.
            long timeoutMs = Math.max(1, config.connectionTimeout);
            long intervalMs = Math.max(1, timeoutMs / Math.max(1, config.maxRetries));
            InetSocketAddress remote = new InetSocketAddress(InetAddress.getByName(remoteIP), remotePort);
            DatagramPacket punch = new DatagramPacket(PUNCH, PUNCH.length, remote);
            DatagramPacket in = new DatagramPacket(new byte[512], 512);

            // nanoTime is monotonic, so wall-clock changes cannot stretch or cut the deadline.
            long now = System.nanoTime();
            long deadline = now + timeoutMs * 1_000_000L;
            // Starting at now makes the first punch go out at once.
            long nextSend = now;
            int sent = 0;
            while ((now = System.nanoTime()) < deadline) {
                // Comparing the difference instead of the two values stays correct if nanoTime
                // wraps.
                if (now - nextSend >= 0) {
                    socket.send(punch);
                    sent++;
                    nextSend = now + intervalMs * 1_000_000L;
                }
                // Waits only until the next punch is due or the deadline, whichever comes first.
                long waitNs = Math.min(nextSend, deadline) - now;
                // At least 1 ms, because a timeout of 0 would block forever.
                socket.setSoTimeout((int) Math.max(1, waitNs / 1_000_000L));
                try {
                    socket.receive(in);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Datagrams from any other endpoint are dropped and the loop keeps punching.
                if (remote.equals(in.getSocketAddress())) {
                    // The peer may not have received anything yet; this extra punch lets its own
                    // loop finish too.
                    socket.send(punch);
                    socket.connect(remote);
                    // Clears the short punch timeout so the caller's reads block normally.
                    socket.setSoTimeout(0);
                    // Must be set before returning, or the finally block closes the returned
                    // socket.
                    success = true;
                    Log.d("[UDP Punch] Hole punched to " + remote + " after " + sent + " punch(es)");
                    return socket;
                }
            }
            Log.d("[UDP Punch] Nothing from " + remote + " after " + sent + " punch(es) in " + timeoutMs + " ms");
            return null;
        } finally {
            // Closes the socket on timeout and on any exception.
            if (!success) {
                socket.close();
            }
        }
    }

    /**
     * Tells whether a received datagram is a punch datagram rather than application data
     */
    public static boolean isPunch(DatagramPacket packet) {
        int from = packet.getOffset();
        // Matches only when the received region is exactly the punch bytes. A longer or shorter
        // payload never matches, but application data that equals them byte for byte does.
        return Arrays.equals(packet.getData(), from, from + packet.getLength(), PUNCH, 0, PUNCH.length);
    }
}
