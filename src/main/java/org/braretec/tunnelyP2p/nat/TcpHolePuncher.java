package org.braretec.tunnelyP2p.nat;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.util.Log;

/**
 * TCP hole punching by simultaneous open.
 * Binds the local port with address reuse and keeps connecting from it to the remote endpoint.
 * When both peers do this towards each other, their SYNs cross and the connection forms without
 * either side listening; an endpoint that does listen is simply connected to.
 */
public final class TcpHolePuncher {
    /**
     * Pause between attempts. A refused attempt (loopback, or a host without NAT) fails at once,
     * so two peers only meet while both are mid-attempt; a short pause keeps that frequent.
     */
    private static final long RETRY_PAUSE_MS = 1;

    private TcpHolePuncher() {}

    /**
     * Tries to open a TCP connection from localPort to the remote endpoint.
     * Keeps trying for at most {@code connectionTimeout} ms in total, each attempt waiting at most
     * {@code connectionTimeout / maxRetries} ms for an answer; every attempt uses a fresh socket
     * bound to the same local port.
     * @return the connected socket, or null if no connection formed in time
     */
    public static Socket punchHole(int localPort, String remoteIP, int remotePort) {
        TunnelConfig config = TunnelConfig.getInstance();
        // Both values are clamped to at least 1, and maxRetries 0 counts as 1. Example: 10000 ms
        // and 5 retries give 2000 ms per attempt.
        long timeoutMs = Math.max(1, config.connectionTimeout);
        long attemptMs = Math.max(1, timeoutMs / Math.max(1, config.maxRetries));
        // nanoTime, so changes to the wall clock do not move the deadline.
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;

        InetSocketAddress remote = new InetSocketAddress(remoteIP, remotePort);
        // An unresolvable name fails at once instead of retrying until the deadline.
        if (remote.isUnresolved()) {
            Log.e("[TCP Punch] Cannot resolve " + remoteIP);
            return null;
        }

        int attempts = 0;
        String lastError = "none";
        long leftMs;
        // Whole milliseconds left; the loop stops once under 1 ms remains.
        while ((leftMs = (deadline - System.nanoTime()) / 1_000_000L) > 0) {
            attempts++;
            Socket socket = new Socket();
            try {
                // Must be set before bind so each fresh socket can take the port the previous
                // attempt just released.
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(localPort));
                // Each attempt is capped by the time left, so the total deadline holds.
                socket.connect(remote, (int) Math.min(attemptMs, leftMs));
                // Aimed at its own port on this machine, the socket connects to itself; that is no peer
                if (socket.getLocalSocketAddress().equals(socket.getRemoteSocketAddress())) {
                    socket.close();
                    Log.d("[TCP Punch] " + remoteIP + ":" + remotePort + " is this socket itself, giving up");
                    return null;
                }
                Log.d("[TCP Punch] Connected to " + remoteIP + ":" + remotePort + " from port " + localPort
                        + " after " + attempts + " attempt(s)");
                return socket;
            } catch (IOException e) {
                lastError = e.getMessage();
                try {
                    // Frees the local port for the next attempt.
                    socket.close();
                } catch (IOException ignored) {}
            }
            try {
                Thread.sleep(RETRY_PAUSE_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops trying.
                Thread.currentThread().interrupt();
                break;
            }
        }

        Log.d("[TCP Punch] No connection to " + remoteIP + ":" + remotePort + " after " + attempts
                + " attempt(s) in " + timeoutMs + " ms (last error: " + lastError + ")");
        return null;
    }
}
