/*
 * Gathers a snapshot of the host's network situation into a DiagnosticReport, then turns it into
 * printable text and a single advice string. runDiagnostics fills the report in a fixed order:
 * local address, reachability of the configured test hosts, public address, a parallel STUN
 * diagnosis that can supply the public address and NAT type, a fallback NAT detection,
 * socket-based UPnP and firewall checks, and a scan for free ports. getRecommendation only reads
 * fields that runDiagnostics sets, so its advice means something only on a report that
 * runDiagnostics returned. testConnection stands apart and times a single TCP connect or a UDP
 * send-and-reply round trip.
 */
package org.braretec.tunnelyP2p.diagnostics;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.nat.NATTraversal;
import org.braretec.tunnelyP2p.nat.StunClient;

/**
 * Network diagnostics and debugging utility
 */
public class NetworkDiagnostics {
    
    /**
     * Run comprehensive network diagnostics
     */
    public static DiagnosticReport runDiagnostics() {
        DiagnosticReport report = new DiagnosticReport();
        
        // Check local network
        report.localIP = NATTraversal.getLocalIP();
        report.hasLocalNetwork = report.localIP != null && !report.localIP.equals("127.0.0.1");
        
        // Check internet connectivity
        report.hasInternet = checkInternetConnectivity();
        
        // Check public IP
        report.publicIP = NATTraversal.getPublicIP();
        // At this point hasPublicIP reflects only the NATTraversal lookup; the STUN block below
        // may still set it to true.
        report.hasPublicIP = report.publicIP != null;

        // STUN-based parallel diagnosis for richer info and improved NAT typing
        try {
            // Any Throwable from the STUN diagnosis, errors included, is swallowed, so the report
            // is still produced from the other checks.
            StunClient.NatDiagnosis diag = StunClient.diagnoseParallel();
            if (diag != null) {
                // diag.type may itself be null, in which case the fallback detection below still
                // runs.
                report.natType = diag.type;
                if (diag.mapping != null) {
                    report.mappedPublicIP = diag.mapping.publicIP;
                    report.mappedPublicPort = diag.mapping.publicPort;
                    // If we don't have public IP yet, adopt STUN-derived one
                    if (!report.hasPublicIP && report.mappedPublicIP != null) {
                        report.publicIP = report.mappedPublicIP;
                        report.hasPublicIP = true;
                    }
                }
                report.stunMappingVaries = diag.mappingVariesAcrossServers;
                report.stunPortPreserving = diag.portPreserving;
                report.natReason = diag.reason;
                // stunOk only means that a diagnosis object came back, even when diag.mapping was
                // null, so toString also checks mappedPublicIP before printing the STUN lines.
                report.stunOk = true;
                report.stunSuccessful = diag.successfulProbes;
                report.stunTotal = diag.totalProbes;
                // For example, a score of 0.75 prints as 75% in toString and passes the 0.5
                // threshold in getRecommendation.
                report.stunReliability = diag.getReliabilityScore();
                // The diagnosis list is copied into a new list; when allMappings is null, the
                // field keeps its empty default, which toString relies on.
                if (diag.allMappings != null) report.stunMappings = new ArrayList<>(diag.allMappings);
            }
        } catch (Throwable t) {
            // If STUN diagnosis fails, continue with basic NAT detection path
        }
        
        // Detect NAT type (fallback if STUN didn’t provide one)
        if (report.natType == null) {
            report.natType = NATTraversal.detectNATType();
        }
        // behindNAT needs both addresses known and different, so a missing public address gives
        // false whatever the NAT type, and matching local and public strings are reported as a
        // direct connection.
        report.behindNAT = report.hasPublicIP && report.hasLocalNetwork && 
                          !report.publicIP.equals(report.localIP);
        
        // Check UPnP availability
        report.upnpAvailable = checkUPnPAvailability();
        
        // Check firewall
        report.firewallDetected = checkFirewall();
        
        // Find available ports
        report.availablePorts = findAvailablePorts(25565, 25600);
        
        return report;
    }
    
    /**
     * Check if we have internet connectivity
     */
    private static boolean checkInternetConnectivity() {
        // Try to ping well-known DNS servers
        List<String> testHosts = TunnelConfig.getInstance().connectivityTestHosts;
        
        // Returns on the first host that answers within 3000 ms, so the worst case waits about
        // three seconds per host; an empty host list gives false, and an unresolvable name raises
        // UnknownHostException, an IOException, so that host is skipped.
        for (String host : testHosts) {
            try {
                InetAddress address = InetAddress.getByName(host);
                if (address.isReachable(3000)) {
                    return true;
                }
            } catch (IOException e) {
                // Continue trying other hosts
            }
        }
        
        return false;
    }
    
    /**
     * Check if UPnP is available
     */
    private static boolean checkUPnPAvailability() {
        // Simplified check: only verifies that a multicast socket can be opened
        try {
            java.net.MulticastSocket socket = new java.net.MulticastSocket();
            socket.setSoTimeout(1000);
            socket.close();
            // Only the creation and configuration of a multicast socket are tested and no
            // discovery traffic is sent, so any IOException along the way is the only thing that
            // yields false.
            return true; // Simplified - assume available
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Check if firewall might be blocking connections
     */
    private static boolean checkFirewall() {
        // Try to create a server socket
        try {
            // Port 0 asks the operating system for any free port, so this fails only when no
            // listening socket can be bound at all; no inbound traffic is tested.
            java.net.ServerSocket socket = new java.net.ServerSocket(0);
            socket.close();
            return false; // No firewall blocking local binding
        } catch (IOException e) {
            return true; // Firewall might be blocking
        }
    }
    
    /**
     * Find available ports in range
     */
    private static List<Integer> findAvailablePorts(int start, int end) {
        List<Integer> available = new ArrayList<>();
        
        // The size check ends the scan early once five ports are found, which saves binding the
        // rest of the range.
        for (int port = start; port <= end && available.size() < 5; port++) {
            if (isPortAvailable(port)) {
                available.add(port);
            }
        }
        
        return available;
    }
    
    /**
     * Check if port is available
     */
    private static boolean isPortAvailable(int port) {
        try {
            // A port already bound by another process raises IOException and counts as
            // unavailable; because the socket closes at once, another process can take the port
            // before the caller uses it.
            java.net.ServerSocket socket = new java.net.ServerSocket(port);
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Test connection type
     */
    public static ConnectionTestResult testConnection(String host, int port, boolean useTCP) {
        ConnectionTestResult result = new ConnectionTestResult();
        result.host = host;
        result.port = port;
        result.protocol = useTCP ? "TCP" : "UDP";
        
        // The timed span includes name resolution, since both the InetSocketAddress and
        // InetAddress.getByName resolve the host after this point.
        long startTime = System.currentTimeMillis();
        
        if (useTCP) {
            try (java.net.Socket socket = new java.net.Socket()) {
                // The connect times out after 5000 ms; on failure, latency stays 0 and error holds
                // the exception message, which may be null.
                socket.connect(new java.net.InetSocketAddress(host, port), 5000);
                result.success = true;
                result.latency = System.currentTimeMillis() - startTime;
            } catch (IOException e) {
                result.success = false;
                result.error = e.getMessage();
            }
        } else {
            try (java.net.DatagramSocket socket = new java.net.DatagramSocket()) {
                byte[] sendData = "PING".getBytes();
                java.net.DatagramPacket sendPacket = new java.net.DatagramPacket(
                    sendData, sendData.length, 
                    InetAddress.getByName(host), port
                );
                // The timeout is set before sending, so the blocking receive below throws
                // SocketTimeoutException, an IOException, after 5 s if no reply comes.
                socket.setSoTimeout(5000);
                socket.send(sendPacket);
                
                byte[] receiveData = new byte[1024];
                java.net.DatagramPacket receivePacket = 
                    new java.net.DatagramPacket(receiveData, receiveData.length);
                // Any datagram that reaches this socket counts as success, because its source and
                // contents are not checked; a reply longer than 1024 bytes is cut short but still
                // counts.
                socket.receive(receivePacket);
                
                result.success = true;
                result.latency = System.currentTimeMillis() - startTime;
            } catch (IOException e) {
                result.success = false;
                result.error = e.getMessage();
            }
        }
        
        return result;
    }
    
    /**
     * Diagnostic report class
     */
    public static class DiagnosticReport {
        public String localIP;
        public String publicIP;
        public boolean hasLocalNetwork;
        public boolean hasInternet;
        public boolean hasPublicIP;
        public boolean behindNAT;
        public NATTraversal.NATType natType;
        // STUN-derived fields
        public boolean stunOk;
        public String mappedPublicIP;
        public int mappedPublicPort;
        public boolean stunMappingVaries;
        public boolean stunPortPreserving;
        public String natReason;
        public int stunSuccessful;
        public int stunTotal;
        public double stunReliability; // 0..1
        /**
         * The list starts empty rather than null, so toString can call isEmpty even when STUN
         * never ran.
         */
        public List<StunClient.Mapping> stunMappings = new ArrayList<>();
        public boolean upnpAvailable;
        public boolean firewallDetected;
        public List<Integer> availablePorts;
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("=== Network Diagnostics ===\n");
            sb.append("Local IP: ").append(localIP).append("\n");
            sb.append("Public IP: ").append(publicIP != null ? publicIP : "Unknown").append("\n");
            sb.append("Internet: ").append(hasInternet ? "✓ Connected" : "✗ No connection").append("\n");
            // getDescription is called only when behindNAT is true, which relies on natType being
            // non-null in that case.
            sb.append("NAT: ").append(behindNAT ? "✓ Behind NAT (" + natType.getDescription() + ")" : "✗ Direct").append("\n");

            if (stunOk && mappedPublicIP != null) {
                sb.append("STUN Mapping: ").append(mappedPublicIP).append(":").append(mappedPublicPort).append("\n");
                sb.append("Port-preserving: ").append(stunPortPreserving ? "Yes" : "No").append("\n");
                sb.append("Varies across servers: ").append(stunMappingVaries ? "Yes" : "No").append("\n");
                if (natReason != null) sb.append("NAT Reason: ").append(natReason).append("\n");
                sb.append("STUN Reachability: ").append(stunSuccessful).append("/").append(stunTotal)
                  .append(" (").append((int)(stunReliability*100)).append("%)\n");
                if (!stunMappings.isEmpty()) {
                    sb.append("All STUN mappings: ");
                    for (int i = 0; i < stunMappings.size(); i++) {
                        sb.append(stunMappings.get(i));
                        if (i + 1 < stunMappings.size()) sb.append(", ");
                    }
                    sb.append("\n");
                }
            }

            sb.append("UPnP: ").append(upnpAvailable ? "✓ Available" : "✗ Not available").append("\n");
            sb.append("Firewall: ").append(firewallDetected ? "⚠ Detected" : "✓ None detected").append("\n");
            sb.append("Available ports: ").append(availablePorts).append("\n");
            return sb.toString();
        }
        
        /**
         * The checks run in priority order and the first match wins: no internet, symmetric NAT,
         * NAT without UPnP or port preservation, NAT with port preservation split on reliability,
         * a firewall, then the all-clear; the firewall advice is reached only when no NAT branch
         * above it matches.
         */
        public String getRecommendation() {
            if (!hasInternet) {
                return "No internet connection detected. Check your network settings.";
            }

            if (natType == NATTraversal.NATType.SYMMETRIC) {
                return "Symmetric NAT detected. P2P punching is unlikely. Use UPnP/manual port forwarding or a relay.";
            }

            // A host behind NAT that has UPnP but no port preservation skips both this branch and
            // the next one and falls through to the firewall check.
            if (behindNAT && !upnpAvailable && !stunPortPreserving) {
                return "Behind NAT without UPnP. Manual port forwarding required.";
            }

            if (behindNAT && stunPortPreserving) {
                // A reliability of exactly 0.5 counts as reachable.
                if (stunReliability >= 0.5) {
                    return "Behind NAT but port-preserving, and STUN reachable. UDP/TCP hole punching is likely to work.";
                } else {
                    return "Behind NAT but port-preserving. STUN reachability is low; punching may work but UPnP/manual forward is safer.";
                }
            }

            if (firewallDetected) {
                return "Firewall detected. May need to allow the application through firewall.";
            }

            return "Network configuration looks good for P2P connections.";
        }
    }
    
    /**
     * Connection test result
     */
    public static class ConnectionTestResult {
        public String host;
        public int port;
        public String protocol;
        public boolean success;
        public long latency;
        public String error;
        
        @Override
        public String toString() {
            // A failure message leaves out latency, and it prints "null" when the exception had no
            // message.
            if (success) {
                return String.format("%s connection to %s:%d successful (latency: %dms)", 
                    protocol, host, port, latency);
            } else {
                return String.format("%s connection to %s:%d failed: %s", 
                    protocol, host, port, error);
            }
        }
    }
}
