/*
 * Keeps the single tunnel session of the process, either a hosting TunnelServer or a joining
 * LocalProxy, behind one instance created when the class loads. Every public method is
 * synchronized on that instance, so starting, stopping and reading status never interleave. A
 * session is stored only after its start call returns without throwing; on failure the half-built
 * object is cleaned up and the exception is passed on. getStatus turns whichever side is live into
 * a SessionStatus snapshot, checking hosting first.
 */
package org.braretec.tunnelyP2p;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.braretec.tunnelyP2p.connection.LocalProxy;
import org.braretec.tunnelyP2p.connection.PeerConnection;
import org.braretec.tunnelyP2p.connection.TunnelServer;

/**
 * Holds the one tunnel session of this game: hosting through a TunnelServer or joining through a
 * LocalProxy.
 */
public class TunnelManager {
    private static final TunnelManager INSTANCE = new TunnelManager();

    /**
     * Set only after a successful start and cleared by stopAll; a non-null server may still report
     * not running, which isHosting treats as not hosting.
     */
    private TunnelServer activeServer;
    private LocalProxy activeProxy;

    private TunnelManager() {
    }

    public static TunnelManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isHosting() {
        return activeServer != null && activeServer.isRunning();
    }

    public synchronized boolean isConnected() {
        return activeProxy != null && activeProxy.isConnected();
    }

    /**
     * Starts hosting and returns the connection token to share.
     */
    public synchronized String createHostSession(int bindPort, String minecraftHost, int minecraftPort,
                                                 int maxPeers, long ttlSeconds) throws Exception {
        // If start throws, closePort is called on the server's NAT traversal before the exception
        // is rethrown, and activeServer keeps its earlier value.
        TunnelServer server = new TunnelServer(bindPort, minecraftHost, minecraftPort, maxPeers, ttlSeconds);
        try {
            server.start();
        } catch (Exception e) {
            server.getNatTraversal().closePort();
            throw e;
        }
        activeServer = server;
        return server.getConnectionToken();
    }

    /**
     * Connects to the host named by the token and opens the local proxy on localPort.
     */
    public synchronized void connectToHost(String token, int localPort, UUID playerUUID, String playerName) throws Exception {
        // Same pattern as hosting: a proxy whose start throws is closed and never stored, so
        // isConnected keeps reporting the earlier state.
        LocalProxy proxy = new LocalProxy(localPort, token, playerUUID, playerName);
        try {
            proxy.start();
        } catch (Exception e) {
            proxy.close();
            throw e;
        }
        activeProxy = proxy;
    }

    public synchronized TunnelServer getActiveServer() {
        return activeServer;
    }

    public synchronized LocalProxy getActiveProxy() {
        return activeProxy;
    }

    /**
     * Without a server this returns the immutable empty list, so callers can iterate without a
     * null check but must not add to it.
     */
    public synchronized Collection<PeerConnection> getConnectedPeers() {
        return activeServer != null ? activeServer.getConnectedPeers() : Collections.emptyList();
    }

    /**
     * Closes the server before the proxy and nulls each reference, so a second call does nothing
     * and later status calls report inactive.
     */
    public synchronized void stopAll() {
        if (activeServer != null) {
            activeServer.close();
            activeServer = null;
        }
        if (activeProxy != null) {
            activeProxy.close();
            activeProxy = null;
        }
    }

    /**
     * Hosting wins when both sides are live. As host, peerCount and the byte totals are summed
     * over every connected peer, e.g. two peers with 100 and 250 bytes sent give peerCount 2 and
     * bytesSent 350; as client the figures come from the one host connection. With neither, active
     * stays false, mode and hostName stay null and the counts are zero.
     */
    public synchronized SessionStatus getStatus() {
        SessionStatus status = new SessionStatus();
        if (isHosting()) {
            status.active = true;
            status.mode = "host";
            for (PeerConnection peer : activeServer.getConnectedPeers()) {
                status.peerCount++;
                status.bytesSent += peer.getBytesSent();
                status.bytesReceived += peer.getBytesReceived();
            }
        } else if (isConnected()) {
            PeerConnection host = activeProxy.getPeerConnection();
            status.active = true;
            status.mode = "client";
            status.peerCount = 1;
            status.hostName = host.getPeerName();
            status.localPort = activeProxy.getLocalPort();
            status.bytesSent = host.getBytesSent();
            status.bytesReceived = host.getBytesReceived();
        }
        return status;
    }

    /**
     * A snapshot of the session for the status command and screens.
     */
    public static class SessionStatus {
        public boolean active;
        public String mode;
        public int peerCount;
        /**
         * hostName and localPort are filled only in client mode; in host mode they stay null and
         * 0.
         */
        public String hostName;
        public int localPort;
        public long bytesSent;
        public long bytesReceived;
    }
}
