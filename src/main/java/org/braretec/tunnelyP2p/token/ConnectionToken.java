/*
 * Holds the details a peer needs to reach a host: session and host identity, host public key,
 * signature, NAT endpoints, and a creation time with a lifetime. Every value is set once in the
 * constructor, and the protocol version always comes from PROTOCOL_VERSION rather than from a
 * caller. The nested NATInfo carries the public and local addresses, the UPnP result and extra UDP
 * ports. Expiry checks compare the current epoch seconds with timestamp plus ttlSeconds.
 */
package org.braretec.tunnelyP2p.token;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Immutable token containing all information required to connect to a host.
 * Includes host identity, NAT traversal information, connection metadata, and cryptographic signature.
 */
public class ConnectionToken {
    /**
     * Protocol version
     */
    static final int PROTOCOL_VERSION = 1;

    private final int protocolVersion;
    private final UUID sessionId;
    private final byte[] hostPublicKey;
    private final NATInfo natInfo;
    /**
     * Read as epoch seconds by the expiry methods, which divide the clock's milliseconds by 1000
     * before comparing.
     */
    private final long timestamp;
    private final long ttlSeconds;
    private final UUID hostPlayerUUID;
    private final String hostPlayerName;
    private final byte[] signature;

    public ConnectionToken(UUID sessionId, byte[] hostPublicKey, NATInfo natInfo,
                          long timestamp, long ttlSeconds, UUID hostPlayerUUID,
                          String hostPlayerName, byte[] signature) {
        this.protocolVersion = PROTOCOL_VERSION;
        this.sessionId = sessionId;
        this.hostPublicKey = hostPublicKey;
        this.natInfo = natInfo;
        this.timestamp = timestamp;
        this.ttlSeconds = ttlSeconds;
        this.hostPlayerUUID = hostPlayerUUID;
        this.hostPlayerName = hostPlayerName;
        this.signature = signature;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public byte[] getHostPublicKey() {
        return hostPublicKey;
    }

    public NATInfo getNatInfo() {
        return natInfo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTtlSeconds() {
        return ttlSeconds;
    }

    public UUID getHostPlayerUUID() {
        return hostPlayerUUID;
    }

    public String getHostPlayerName() {
        return hostPlayerName;
    }

    public byte[] getSignature() {
        return signature;
    }

    public boolean isExpired() {
        long currentTime = System.currentTimeMillis() / 1000;
        // Strict comparison keeps the token valid at the boundary second: with timestamp 1000 and
        // ttl 300 it is unexpired at 1300 and expired from 1301.
        return currentTime > (timestamp + ttlSeconds);
    }

    public long getRemainingSeconds() {
        long currentTime = System.currentTimeMillis() / 1000;
        long expiryTime = timestamp + ttlSeconds;
        // Clamped so that a lapsed token reports 0: at second 1400 with expiry 1300 this returns
        // 0, not -100.
        return Math.max(0, expiryTime - currentTime);
    }

    /**
     * NAT traversal information for establishing connections through firewalls.
     */
    public static class NATInfo {
        private final String publicIP;
        private final Integer publicPort;
        private final String localIP;
        private final Integer localPort;
        private final boolean upnpSuccess;
        private final List<Integer> udpPorts;

        public NATInfo(String publicIP, Integer publicPort, String localIP,
                      Integer localPort, boolean upnpSuccess, List<Integer> udpPorts) {
            this.publicIP = publicIP;
            this.publicPort = publicPort;
            this.localIP = localIP;
            this.localPort = localPort;
            this.upnpSuccess = upnpSuccess;
            // A null list becomes empty, so getUdpPorts never returns null; copying keeps later
            // changes to the caller's list out of this object.
            this.udpPorts = udpPorts != null ? new ArrayList<>(udpPorts) : new ArrayList<>();
        }

        public String getPublicIP() {
            return publicIP;
        }

        public Integer getPublicPort() {
            return publicPort;
        }

        public String getLocalIP() {
            return localIP;
        }

        public Integer getLocalPort() {
            return localPort;
        }

        public boolean isUpnpSuccess() {
            return upnpSuccess;
        }

        public List<Integer> getUdpPorts() {
            // Hands back a fresh copy, so callers cannot alter the stored ports.
            return new ArrayList<>(udpPorts);
        }

        public boolean hasPublicEndpoint() {
            // Needs both parts; an IP with no port counts as no public endpoint.
            return publicIP != null && publicPort != null;
        }

        public boolean hasLocalEndpoint() {
            return localIP != null && localPort != null;
        }
    }
}
