/*
 * Discovers the host's public IPv4 address and port by sending STUN binding requests over UDP,
 * then classifies the NAT from the answers. Every entry point goes through queryWithRetry, which
 * sends a 20-byte request carrying a fresh random transaction ID, reads the answer through receive
 * and decodes it with parseResponse. diagnoseInternal queries every server from configuredServers
 * on one socket, either one after another or on one thread per server. It then queries once more
 * from a second socket and folds the mappings it collected into a NatDiagnosis. In the parallel
 * path all threads read the same socket and pass each other replies through a shared map keyed by
 * transaction ID.
 */
package org.braretec.tunnelyP2p.nat;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.braretec.tunnelyP2p.config.TunnelConfig;

/**
 * Lightweight STUN client implementation (subset of RFC 5389).
 *
 * Supports:
 * - Binding requests for NAT type detection
 * - XOR-MAPPED-ADDRESS parsing
 * - Public IP discovery
 * - Retry logic with configurable timeout
 * - Parallel STUN queries for faster discovery
 */
public final class StunClient {
    private static final Logger LOG = Logger.getLogger(StunClient.class.getName());

    private static final int STUN_BINDING_REQUEST = 0x0001;
    private static final int STUN_BINDING_SUCCESS  = 0x0101;
    private static final int ATTR_XOR_MAPPED_ADDRESS = 0x0020; // XOR-MAPPED-ADDRESS (preferred)
    private static final int ATTR_MAPPED_ADDRESS     = 0x0001; // MAPPED-ADDRESS (fallback)
    private static final int ATTR_RESPONSE_ORIGIN    = 0x802B; // RESPONSE-ORIGIN
    private static final int ATTR_OTHER_ADDRESS      = 0x802C; // OTHER-ADDRESS (alternative server)
    /**
     * Every request carries this value after the length field, and the XOR-MAPPED-ADDRESS port and
     * address are masked with it, so parseResponse uses it to unmask them.
     */
    private static final int MAGIC_COOKIE = 0x2112A442;
    private static final int DEFAULT_TIMEOUT_MS = 2000;
    private static final int DEFAULT_RETRIES = 2;
    /**
     * Upper bound the parallel diagnosis waits for its threads; a query that times out on both of
     * its DEFAULT_RETRIES attempts of DEFAULT_TIMEOUT_MS needs about 4000 ms, which fits inside
     * it.
     */
    private static final int PARALLEL_QUERY_TIMEOUT_MS = 5000;
    /**
     * Read timeout used when queries share a socket, so each thread wakes every 50 ms to check the
     * shared reply map instead of blocking for the whole query timeout.
     */
    private static final int SHARED_POLL_MS = 50;

    private StunClient() {}

    /**
     * Result of a STUN mapping query.
     */
    public static class Mapping {
        public final String publicIP;
        public final int publicPort;
        public final String responseOrigin;  // If present: which server responded

        public Mapping(String ip, int port) {
            this(ip, port, null);
        }

        public Mapping(String ip, int port, String origin) {
            this.publicIP = ip;
            this.publicPort = port;
            this.responseOrigin = origin;
        }

        @Override
        public String toString() {
            return publicIP + ":" + publicPort + (responseOrigin != null ? " (via " + responseOrigin + ")" : "");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Mapping)) return false;
            Mapping m = (Mapping) o;
            // Two distinct Mappings whose IP is null are never equal, even when their ports match.
            return publicPort == m.publicPort && publicIP != null && publicIP.equals(m.publicIP);
        }

        @Override
        public int hashCode() {
            return publicIP.hashCode() * 31 + publicPort;
        }
    }

    /**
     * NAT diagnosis result with confidence metrics.
     */
    public static class NatDiagnosis {
        public final NATTraversal.NATType type;
        public final Mapping mapping;
        public final boolean mappingVariesAcrossServers;
        public final boolean portPreserving;
        public final String reason;
        public final List<Mapping> allMappings;  // All mappings seen
        public final int successfulProbes;
        public final int totalProbes;

        public NatDiagnosis(NATTraversal.NATType type, Mapping mapping, boolean mappingVariesAcrossServers,
                           boolean portPreserving, String reason) {
            // Short form with an empty mapping list and zero counts, so getReliabilityScore
            // returns 0.0 for it.
            this(type, mapping, mappingVariesAcrossServers, portPreserving, reason, null, 0, 0);
        }

        public NatDiagnosis(NATTraversal.NATType type, Mapping mapping, boolean mappingVariesAcrossServers,
                           boolean portPreserving, String reason, List<Mapping> allMappings,
                           int successfulProbes, int totalProbes) {
            this.type = type;
            this.mapping = mapping;
            this.mappingVariesAcrossServers = mappingVariesAcrossServers;
            this.portPreserving = portPreserving;
            this.reason = reason;
            // Null becomes an empty list, so callers can iterate allMappings without a null check.
            this.allMappings = allMappings != null ? allMappings : new ArrayList<>();
            this.successfulProbes = successfulProbes;
            this.totalProbes = totalProbes;
        }

        public double getReliabilityScore() {
            // Share of probes that answered, e.g. 3 successes out of 4 probes gives 0.75; zero
            // probes gives 0.0 instead of dividing by zero.
            return totalProbes > 0 ? (double) successfulProbes / totalProbes : 0.0;
        }
    }

    /**
     * Query STUN server to discover public IP and port.
     */
    public static Mapping query(DatagramSocket socket, String serverHost, int serverPort, int timeoutMs) {
        // A single attempt with the caller's timeout, on an exclusively read socket.
        return queryWithRetry(socket, serverHost, serverPort, timeoutMs, 1);
    }

    /**
     * Query STUN server with retry logic.
     */
    public static Mapping queryWithRetry(DatagramSocket socket, String serverHost, int serverPort,
                                         int timeoutMs, int retries) {
        return queryWithRetry(socket, serverHost, serverPort, timeoutMs, retries, null);
    }

    /**
     * Query with retry; {@code replies}, when given, is shared by the queries reading one socket.
     */
    private static Mapping queryWithRetry(DatagramSocket socket, String serverHost, int serverPort,
                                          int timeoutMs, int retries, Map<String, byte[]> replies) {
        // Each attempt sends a fresh request; a retries value of zero or less returns null without
        // sending anything.
        for (int attempt = 0; attempt < retries; attempt++) {
            try {
                // Shared mode sets only the short poll on the socket; timeoutMs is still enforced
                // through receive's own deadline.
                socket.setSoTimeout(replies != null ? SHARED_POLL_MS : timeoutMs);

                // A new random ID per attempt means a late reply to an earlier attempt fails the
                // ID check in parseResponse and is not taken as this attempt's answer.
                byte[] txId = new byte[12];
                new SecureRandom().nextBytes(txId);

                // Header only: type, a zero body length, the cookie and the 12-byte ID fill
                // exactly 20 bytes, written big-endian by ByteBuffer.
                ByteBuffer req = ByteBuffer.allocate(20);
                req.putShort((short) STUN_BINDING_REQUEST);
                req.putShort((short) 0);
                req.putInt(MAGIC_COOKIE);
                req.put(txId);
                byte[] data = req.array();

                DatagramPacket out = new DatagramPacket(data, data.length, InetAddress.getByName(serverHost), serverPort);
                socket.send(out);

                // A reply that parses to null (wrong ID, not a success, no IPv4 address) moves on
                // to the next attempt without logging.
                byte[] reply = receive(socket, txId, timeoutMs, replies);
                Mapping result = parseResponse(reply, reply.length, txId);
                if (result != null) {
                    // Enrich with response origin
                    return new Mapping(result.publicIP, result.publicPort,
                            serverHost + ":" + serverPort);
                }
            } catch (SocketTimeoutException e) {
                // A timeout only ends the current attempt; any other exception, such as an
                // unresolvable host or a failed send, ends the whole query at once.
                if (attempt == retries - 1) {
                    LOG.fine("STUN query to " + serverHost + " timed out after " + retries + " attempts");
                }
            } catch (Exception e) {
                LOG.fine("STUN query failed: " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Receive the reply to txId. Without {@code replies} the first datagram read is the reply.
     * With it, every datagram read is put there under its transaction ID and each query takes its
     * own, so a reply read by another query's thread reaches the query it belongs to; the socket
     * is read in short polls so that a reply put there by another thread is seen soon.
     */
    private static byte[] receive(DatagramSocket socket, byte[] txId, int timeoutMs,
                                  Map<String, byte[]> replies) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so the 12-byte ID becomes a 12-char key
        // that matches the key built from bytes 8 to 19 of a reply.
        String own = new String(txId, StandardCharsets.ISO_8859_1);
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // 1500 bytes per read; a longer datagram is cut to the buffer size.
            byte[] buf = new byte[1500];
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(in);
                // Exclusive mode returns the first datagram whatever its ID; a foreign one is then
                // rejected by parseResponse.
                if (replies == null) return Arrays.copyOf(buf, in.getLength());
                // Datagrams shorter than a STUN header carry no transaction ID and are dropped in
                // shared mode.
                if (in.getLength() >= 20) {
                    // Stored even when it belongs to another query, whose thread removes it on its
                    // next poll; a later datagram with the same ID replaces the earlier one.
                    replies.put(new String(buf, 8, 12, StandardCharsets.ISO_8859_1), Arrays.copyOf(buf, in.getLength()));
                }
            } catch (SocketTimeoutException e) {
                // In shared mode a poll timeout is normal, and the loop goes on to check the map
                // and the deadline.
                if (replies == null) throw e;
            }
            // remove rather than get, so each reply is handed to exactly one caller.
            byte[] reply = replies.remove(own);
            if (reply != null) return reply;
            // The deadline is checked after the map, so a reply already present is taken even when
            // time is up; the loop can overrun timeoutMs by up to one poll.
            if (System.currentTimeMillis() >= deadline) throw new SocketTimeoutException("Receive timed out");
        }
    }

    /**
     * Parse STUN binding response.
     */
    private static Mapping parseResponse(byte[] buf, int len, byte[] expectedTxId) {
        // Anything shorter than the 20-byte header cannot be a response.
        if (len < 20) return null;

        ByteBuffer bb = ByteBuffer.wrap(buf, 0, len);
        int type = bb.getShort() & 0xFFFF;
        int msgLen = bb.getShort() & 0xFFFF;
        // Skips the cookie field without checking its value.
        bb.getInt();

        // Verify transaction ID
        if (expectedTxId != null) {
            // A null expected ID skips this check entirely.
            for (int i = 0; i < 12; i++) {
                if (buf[8 + i] != expectedTxId[i]) {
                    return null; // Transaction ID mismatch
                }
            }
        }

        // The ID is checked before the type, so a response of any other type to this request also
        // yields null.
        if (type != STUN_BINDING_SUCCESS) return null;

        int offset = 20;
        // Attributes are type-length-value records with a 4-byte header; the walk stops at the
        // first one whose declared length runs past the datagram.
        while (offset + 4 <= len) {
            int at = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
            int alen = ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
            offset += 4;
            if (offset + alen > len) break;

            // Whichever IPv4 address attribute comes first is returned; XOR-MAPPED-ADDRESS wins
            // only when it comes before MAPPED-ADDRESS in the message.
            if (at == ATTR_XOR_MAPPED_ADDRESS) {
                if (alen >= 8) {
                    // Byte 0 of the value is skipped and byte 1 is the family; any family other
                    // than 0x01 falls through and the walk continues.
                    int family = buf[offset + 1] & 0xFF;
                    int xport = ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
                    // The port is unmasked with the cookie's upper 16 bits, and each address byte
                    // with the matching cookie byte, most significant first.
                    int port = xport ^ ((MAGIC_COOKIE >> 16) & 0xFFFF);
                    if (family == 0x01) { // IPv4
                        int a0 = (buf[offset + 4] ^ ((MAGIC_COOKIE >> 24) & 0xFF)) & 0xFF;
                        int a1 = (buf[offset + 5] ^ ((MAGIC_COOKIE >> 16) & 0xFF)) & 0xFF;
                        int a2 = (buf[offset + 6] ^ ((MAGIC_COOKIE >> 8) & 0xFF)) & 0xFF;
                        int a3 = (buf[offset + 7] ^ (MAGIC_COOKIE & 0xFF)) & 0xFF;
                        String ip = a0 + "." + a1 + "." + a2 + "." + a3;
                        return new Mapping(ip, port & 0xFFFF);
                    }
                }
            } else if (at == ATTR_MAPPED_ADDRESS) {
                // Fallback: MAPPED-ADDRESS (not XOR)
                if (alen >= 8) {
                    int family = buf[offset + 1] & 0xFF;
                    int port = ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
                    if (family == 0x01) { // IPv4
                        int a0 = buf[offset + 4] & 0xFF;
                        int a1 = buf[offset + 5] & 0xFF;
                        int a2 = buf[offset + 6] & 0xFF;
                        int a3 = buf[offset + 7] & 0xFF;
                        String ip = a0 + "." + a1 + "." + a2 + "." + a3;
                        return new Mapping(ip, port & 0xFFFF);
                    }
                }
            }

            // Move to next attribute (with padding)
            offset += (alen + 3) & ~3;
        }

        return null;
    }

    /**
     * Detect NAT type using STUN.
     * Returns the NAT type based on STUN responses.
     */
    public static NATTraversal.NATType detectNatType() {
        try {
            // Runs the full sequential diagnosis, up to two 2000 ms attempts per unreachable
            // server in each phase; any exception yields UNKNOWN.
            return diagnose().type;
        } catch (Exception e) {
            LOG.warning("NAT detection failed: " + e.getMessage());
            return NATTraversal.NATType.UNKNOWN;
        }
    }

    /**
     * Get public IP address from STUN server.
     * @return public IP or null if STUN unavailable
     */
    public static String getPublicIP() {
        // A fresh ephemeral socket for each call, closed on return.
        try (DatagramSocket sock = new DatagramSocket()) {
            // Only the first configured server is asked; an empty list throws here, and the method
            // returns null.
            String[] first = configuredServers()[0];
            Mapping m = queryWithRetry(sock, first[0], Integer.parseInt(first[1]), DEFAULT_TIMEOUT_MS, DEFAULT_RETRIES);
            return m != null ? m.publicIP : null;
        } catch (Exception e) {
            LOG.fine("Failed to get public IP: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get public IP address from specific STUN server.
     */
    public static String getPublicIP(String stunServer, int stunPort) {
        try (DatagramSocket sock = new DatagramSocket()) {
            Mapping m = queryWithRetry(sock, stunServer, stunPort, DEFAULT_TIMEOUT_MS, DEFAULT_RETRIES);
            return m != null ? m.publicIP : null;
        } catch (Exception e) {
            LOG.fine("Failed to get public IP from " + stunServer + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Perform comprehensive NAT diagnosis by querying multiple STUN servers.
     * Returns detailed diagnosis with mapping consistency and port preservation info.
     */
    public static NatDiagnosis diagnose() {
        return diagnoseInternal(false);
    }

    /**
     * Perform NAT diagnosis with parallel queries for faster results.
     */
    public static NatDiagnosis diagnoseParallel() {
        return diagnoseInternal(true);
    }

    private static NatDiagnosis diagnoseInternal(boolean parallel) {
        // Compared later with the mapped IP to detect the no-NAT case.
        String localIP = NATTraversal.getLocalIP();

        // Multiple STUN servers for reliability
        String[][] servers = configuredServers();

        List<Mapping> allMappings = new ArrayList<>();
        Mapping primary = null;
        boolean varies = false;
        boolean portPreserving = false;
        int localPortUsed = -1;
        int successfulProbes = 0;
        // In phase one every server counts as a probe, whether or not it answered.
        int totalProbes = servers.length;

        // All phase-one queries share this socket, so every server sees the same local port and
        // any difference between their mappings comes from the NAT.
        try (DatagramSocket s1 = new DatagramSocket()) {
            localPortUsed = s1.getLocalPort();

            if (parallel) {
                // Parallel queries using ExecutorService; every reply read goes to its query
                Map<String, byte[]> replies = new ConcurrentHashMap<>();
                // One thread per server; an empty server list makes this throw, which the outer
                // catch logs.
                ExecutorService executor = Executors.newFixedThreadPool(servers.length);
                List<Future<Mapping>> futures = new ArrayList<>();

                for (String[] srv : servers) {
                    futures.add(executor.submit(() ->
                            queryWithRetry(s1, srv[0], Integer.parseInt(srv[1]), DEFAULT_TIMEOUT_MS, DEFAULT_RETRIES, replies)
                    ));
                }

                // shutdown lets submitted queries finish; after at most 5000 ms each future gets
                // 100 ms more, and one still unfinished or failed is counted as no answer.
                executor.shutdown();
                try {
                    executor.awaitTermination(PARALLEL_QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                // Futures are read in submission order, so primary is the first listed server that
                // answered, as in the sequential path.
                for (Future<Mapping> future : futures) {
                    try {
                        Mapping m = future.get(100, TimeUnit.MILLISECONDS);
                        if (m != null) {
                            successfulProbes++;
                            allMappings.add(m);
                            if (primary == null) {
                                primary = m;
                            } else if (!primary.equals(m)) {
                                varies = true;
                            }
                        }
                    } catch (Exception ignored) {}
                }
            } else {
                // Sequential queries
                for (String[] srv : servers) {
                    Mapping m = queryWithRetry(s1, srv[0], Integer.parseInt(srv[1]), DEFAULT_TIMEOUT_MS, DEFAULT_RETRIES);
                    if (m != null) {
                        successfulProbes++;
                        allMappings.add(m);
                        if (primary == null) {
                            primary = m;
                        } else if (!primary.equals(m)) {
                            varies = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A socket error ends phase one but keeps whatever mappings were already collected.
            LOG.warning("Socket error during diagnosis: " + e.getMessage());
        }

        // Second phase: query again from a different socket
        Mapping second = null;
        int attempts2 = 0;
        // A new socket that stops at the first server to answer; its mapping is used only when
        // phase one got none.
        try (DatagramSocket s2 = new DatagramSocket()) {
            for (String[] srv : servers) {
                attempts2++;
                second = queryWithRetry(s2, srv[0], Integer.parseInt(srv[1]), DEFAULT_TIMEOUT_MS, DEFAULT_RETRIES);
                if (second != null) {
                    successfulProbes++;
                    break;  // Only need one successful response
                }
            }
        } catch (Exception e) {
            LOG.fine("Second socket test failed: " + e.getMessage());
        }

        // Only the phase-two servers actually tried are counted: 3 servers with 2 phase-one
        // answers and a phase-two answer from the first server gives 3 of 4.
        totalProbes += attempts2;

        // Analyze results
        if (primary == null && second == null) {
            return new NatDiagnosis(NATTraversal.NATType.UNKNOWN, null, false, false,
                    "No STUN response from any server", allMappings, successfulProbes, totalProbes);
        }

        Mapping use = primary != null ? primary : second;

        // Check if behind NAT at all
        if (use.publicIP != null && use.publicIP.equals(localIP)) {
            return new NatDiagnosis(NATTraversal.NATType.NONE, use, false, true,
                    "Public IP equals local IP - no NAT detected", allMappings, successfulProbes, totalProbes);
        }

        // Check for symmetric NAT (mapping varies by destination)
        if (varies) {
            return new NatDiagnosis(NATTraversal.NATType.SYMMETRIC, use, true, false,
                    "Mapping varies by destination - symmetric NAT", allMappings, successfulProbes, totalProbes);
        }

        // Determine port preservation
        if (use != null && localPortUsed > 0) {
            portPreserving = (use.publicPort == localPortUsed);
        }

        // Mapping consistent across servers - likely cone NAT
        String reason = portPreserving ?
                "Port-preserving mapping detected - likely cone NAT" :
                "Stable mapping across servers - cone-like NAT";

        // Any consistent mapping is reported as RESTRICTED_CONE; none of the probes here tells
        // cone variants apart.
        return new NatDiagnosis(NATTraversal.NATType.RESTRICTED_CONE, use, false, portPreserving, reason, allMappings, successfulProbes, totalProbes);
    }

    /**
     * The configured STUN servers, each split into {host, port} at its last colon.
     */
    private static String[][] configuredServers() {
        // Each entry is split at its last colon, so only the final colon separates the port; an
        // entry without a colon throws StringIndexOutOfBoundsException, and callers parse the port
        // text with Integer.parseInt.
        return TunnelConfig.getInstance().stunServers.stream()
                .map(s -> new String[]{s.substring(0, s.lastIndexOf(':')), s.substring(s.lastIndexOf(':') + 1)})
                .toArray(String[][]::new);
    }

    /**
     * Check if STUN is reachable (basic connectivity test).
     */
    public static boolean isStunReachable() {
        // Reachable means the first configured server answered within its retries.
        return getPublicIP() != null;
    }

    /**
     * Check if we're behind any NAT.
     */
    public static boolean isBehindNat() {
        String publicIP = getPublicIP();
        String localIP = NATTraversal.getLocalIP();
        // False when either address is unknown, so an unreachable STUN server reads as not behind
        // NAT.
        return publicIP != null && localIP != null && !publicIP.equals(localIP);
    }
}
