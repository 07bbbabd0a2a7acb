/*
 * Finds a working link to a host from the endpoints in a connection token by trying up to four
 * methods in a fixed order and returning the first that succeeds. connect tries direct TCP to the
 * public endpoint, direct TCP to the LAN endpoint, UDP hole punching to each advertised UDP port,
 * then TCP hole punching. Each method goes through a small helper that returns null on failure. A
 * ConnectionResult carries either a TCP or a UDP socket; when every method fails it carries
 * FALLBACK and a text listing every attempt made.
 */
package org.braretec.tunnelyP2p.connection;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.braretec.tunnelyP2p.nat.TcpHolePuncher;
import org.braretec.tunnelyP2p.token.ConnectionToken;
import org.braretec.tunnelyP2p.udp.UdpHolePuncher;
import org.braretec.tunnelyP2p.util.Log;

/**
 * Implements the full connection strategy pipeline
 * Tries multiple connection methods in order of preference
 */
public class ConnectionStrategy {

    /**
     * Strategy to use for connection
     */
    public enum Strategy {
        /**
         * The constants are listed in the order connect tries them; FALLBACK is never tried and
         * only marks a failed result.
         */
        DIRECT_TCP_PUBLIC("Direct TCP to public IP/port"),
        DIRECT_TCP_LOCAL("Direct TCP to local IP/port (LAN)"),
        UDP_HOLE_PUNCH("UDP hole punching"),
        TCP_HOLE_PUNCH("TCP hole punching"),
        FALLBACK("Manual configuration required");

        private final String description;

        Strategy(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Result of connection attempt
     */
    public static class ConnectionResult {
        /**
         * Because the constructor is private and only the three factories call it, at most one of
         * tcpSocket and udpSocket is set, and only on success, while error is set only on failure.
         */
        public final boolean success;
        public final Strategy strategy;
        public final Socket tcpSocket;
        public final DatagramSocket udpSocket;
        public final String error;

        private ConnectionResult(boolean success, Strategy strategy, Socket tcpSocket, 
                                 DatagramSocket udpSocket, String error) {
            this.success = success;
            this.strategy = strategy;
            this.tcpSocket = tcpSocket;
            this.udpSocket = udpSocket;
            this.error = error;
        }

        public static ConnectionResult success(Strategy strategy, Socket tcpSocket) {
            return new ConnectionResult(true, strategy, tcpSocket, null, null);
        }

        public static ConnectionResult successUdp(Strategy strategy, DatagramSocket udpSocket) {
            return new ConnectionResult(true, strategy, null, udpSocket, null);
        }

        public static ConnectionResult failure(String error) {
            // Every failure reports FALLBACK, so callers must test success rather than rely on
            // strategy alone.
            return new ConnectionResult(false, Strategy.FALLBACK, null, null, error);
        }

        public boolean isTcp() {
            return tcpSocket != null;
        }

        public boolean isUdp() {
            return udpSocket != null;
        }
    }

    /**
     * Attempts to connect to peer using all available strategies
     */
    public static ConnectionResult connect(ConnectionToken token, int localUdpPort) {
        // Entries are gathered only for the failure message; any success returns at once and
        // discards them.
        List<String> attemptLog = new ArrayList<>();
        ConnectionToken.NATInfo natInfo = token.getNatInfo();

        // Strategy 1: Direct TCP to public IP/port (best for public hosts)
        if (natInfo.hasPublicEndpoint()) {
            attemptLog.add("Trying direct TCP to " + natInfo.getPublicIP() + ":" + natInfo.getPublicPort());
            Socket socket = tryDirectTcp(natInfo.getPublicIP(), natInfo.getPublicPort());
            if (socket != null) {
                Log.d("[Connection] Success via direct TCP to public IP");
                return ConnectionResult.success(Strategy.DIRECT_TCP_PUBLIC, socket);
            }
            attemptLog.add("  Failed: connection refused or timeout");
        }

        // Strategy 2: Direct TCP to local IP/port (best for LAN)
        if (natInfo.hasLocalEndpoint()) {
            attemptLog.add("Trying direct TCP to local " + natInfo.getLocalIP() + ":" + natInfo.getLocalPort());
            Socket socket = tryDirectTcp(natInfo.getLocalIP(), natInfo.getLocalPort());
            if (socket != null) {
                Log.d("[Connection] Success via direct TCP to local IP (LAN)");
                return ConnectionResult.success(Strategy.DIRECT_TCP_LOCAL, socket);
            }
            attemptLog.add("  Failed: not on same local network");
        }

        // Strategy 3: UDP hole punching (for NAT traversal)
        if (natInfo.hasPublicEndpoint() && !natInfo.getUdpPorts().isEmpty()) {
            // Each UDP port gets a new puncher bound to the same localUdpPort, and the first port
            // that answers wins, so with ports [a, b] port b is tried only after a fails.
            for (int udpPort : natInfo.getUdpPorts()) {
                attemptLog.add("Trying UDP hole punch to " + natInfo.getPublicIP() + ":" + udpPort);
                DatagramSocket udpSocket = tryUdpHolePunch(localUdpPort, natInfo.getPublicIP(), udpPort);
                if (udpSocket != null) {
                    Log.d("[Connection] Success via UDP hole punching");
                    return ConnectionResult.successUdp(Strategy.UDP_HOLE_PUNCH, udpSocket);
                }
                // The reason text is fixed and is not taken from the actual failure.
                attemptLog.add("  Failed: NAT type incompatible");
            }
        }

        // Strategy 4: TCP hole punching (for NAT traversal)
        if (natInfo.hasPublicEndpoint()) {
            attemptLog.add("Trying TCP hole punch to " + natInfo.getPublicIP() + ":" + natInfo.getPublicPort());
            // The public port is passed as both the local and the remote port, so with a public
            // port of 25566 the punch binds locally to 25566 and aims at 25566 on the host.
            Socket socket = tryTcpHolePunch(natInfo.getPublicPort(), natInfo.getPublicIP(), natInfo.getPublicPort());
            if (socket != null) {
                Log.d("[Connection] Success via TCP hole punching");
                return ConnectionResult.success(Strategy.TCP_HOLE_PUNCH, socket);
            }
            attemptLog.add("  Failed: NAT type incompatible");
        }

        // All strategies failed
        String errorMsg = "All connection strategies failed:\n" + String.join("\n", attemptLog);
        // The message is the header plus one line per attempt and per failure; if the token has no
        // endpoints at all, it holds only the header.
        Log.e(errorMsg);
        return ConnectionResult.failure(errorMsg);
    }

    /**
     * Attempts direct TCP connection
     */
    private static Socket tryDirectTcp(String host, int port) {
        try {
            Socket socket = new Socket();
            // Waits up to 5000 ms; a refused connection, a timeout or an unresolvable host all
            // surface as IOException and become null.
            socket.connect(new InetSocketAddress(host, port), 5000);
            return socket;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Attempts UDP hole punching
     */
    private static DatagramSocket tryUdpHolePunch(int localPort, String remoteIP, int remotePort) {
        try {
            // A new puncher is built on every call, so each attempt binds localPort afresh;
            // failures in construction or in punching both yield null.
            return new UdpHolePuncher(localPort).punchHole(remoteIP, remotePort);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Attempts TCP hole punching
     */
    private static Socket tryTcpHolePunch(int localPort, String remoteIP, int remotePort) {
        // Passes on whatever TcpHolePuncher returns, with no exception handling here; connect
        // treats null as failure.
        return TcpHolePuncher.punchHole(localPort, remoteIP, remotePort);
    }
}
