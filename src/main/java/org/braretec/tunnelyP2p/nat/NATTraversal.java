/*
 * Wraps UPnP port mapping through the Cling library and adds static helpers that find the public
 * IPv4 address, the local address and a NAT classification. openPortUPnP builds a TCP mapping,
 * starts a UPnP service with a mapping listener, searches, and polls verifyPortMapping until it
 * succeeds or gives up. The service and mapping stay in instance fields, so closePort can shut the
 * service down later. upnpSuccess holds the latest verification result and is volatile, so other
 * threads see its current value. The public-IP and NAT helpers try StunClient first, then fall
 * back to HTTP echo services or a local-versus-public comparison.
 */
package org.braretec.tunnelyP2p.nat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.igd.PortMappingListener;
import org.fourthline.cling.support.model.PortMapping;
import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.util.Log;

/**
 * Utility for NAT traversal: UPnP port mapping, public IP detection, etc.
 */
public class NATTraversal {
    private UpnpService upnpService;
    private PortMapping currentMapping;
    private volatile boolean upnpSuccess = false;

    /**
     * Attempts to open a port via UPnP. Returns the external port if successful, -1 otherwise.
     */
    public int openPortUPnP(int internalPort, int externalPort, String description) {
        try {
            // An external port of 0 means reuse the internal port. Equal ports use the short
            // constructor. Different ports use the full one, enabled, with lease duration 0 and a
            // null remote host.
            if (externalPort == 0) externalPort = internalPort;
            String internalClient = InetAddress.getLocalHost().getHostAddress();
            if (internalPort == externalPort) {
                currentMapping = new PortMapping(
                    externalPort,
                    internalClient,
                    PortMapping.Protocol.TCP,
                    description
                );
            } else {
                currentMapping = new PortMapping(true,
                    new UnsignedIntegerFourBytes(0L),
                    null,
                    new UnsignedIntegerTwoBytes(externalPort),
                    new UnsignedIntegerTwoBytes(internalPort),
                    internalClient,
                    PortMapping.Protocol.TCP,
                    description);
            }
            upnpService = new UpnpServiceImpl(new PortMappingListener(currentMapping));
            upnpService.getControlPoint().search();
            boolean verified = false;
            // Each check waits 500 ms first and the loop stops at the first success. Verification
            // therefore gives up after six checks, about 3 seconds.
            for (int i = 0; i < 6 && !verified; i++) {
                Thread.sleep(500);
                verified = verifyPortMapping(externalPort);
            }
            // In either outcome upnpService stays set, so closePort is still needed to shut the
            // service down.
            this.upnpSuccess = verified;
            if (verified) {
                Log.d("[UPnP] Port mapping verified: " + internalPort + " -> " + externalPort);
                return externalPort;
            } else {
                Log.e("[UPnP] Port mapping could not be verified. Router may not support UPnP or rejected mapping.");
                return -1;
            }
        } catch (Exception e) {
            Log.e("[UPnP] Failed to create port mapping: " + e.getMessage());
            this.upnpSuccess = false;
            return -1;
        }
    }

    /**
     * Closes the UPnP port mapping if active.
     */
    public void closePort() {
        // Does nothing when no service exists. It clears upnpSuccess only when it actually shuts a
        // service down.
        if (upnpService != null) {
            upnpService.shutdown();
            upnpService = null;
            this.upnpSuccess = false;
            Log.d("[UPnP] Port mapping closed");
        }
    }

    public boolean isUpnpSuccess() {
        return upnpSuccess;
    }

    /**
     * Gets the public IP address (best-effort).
     */
    public static String getPublicIP() {
        // 1) Try STUN for reliable discovery
        try {
            String stun = StunClient.getPublicIP();
            // A STUN answer is used only if it passes isValidIP. Any throwable moves on to the
            // HTTP services.
            if (isValidIP(stun)) return stun;
        } catch (Throwable ignored) {}

        // 2) Fallback to HTTP IP echo services
        String[] services = {"https://api.ipify.org", "https://checkip.amazonaws.com", "https://icanhazip.com"};
        // Each service gets 3 seconds to connect and 3 seconds to read. Only the first line,
        // trimmed, is checked, and any error moves to the next service. The method returns null
        // when all of them fail.
        for (String service : services) {
            try {
                URL url = new URL(service);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String ip = reader.readLine();
                    if (ip != null) {
                        ip = ip.trim();
                        if (isValidIP(ip)) return ip;
                    }
                }
            } catch (Exception e) {
                // try next
            }
        }
        return null;
    }

    private static boolean isValidIP(String ip) {
        if (ip == null || ip.isEmpty()) return false;
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return false;
        try {
            for (String part : parts) {
                int num = Integer.parseInt(part);
                if (num < 0 || num > 255) return false;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Gets the local IP address.
     */
    public static String getLocalIP() {
        try {
            // Try to connect to a public server to determine local IP
            try (DatagramSocket socket = new DatagramSocket()) {
                // Connecting a UDP socket sends no packet but makes the system pick the outgoing
                // interface, whose address is returned. It uses the first configured connectivity
                // test host with port 10002.
                socket.connect(InetAddress.getByName(TunnelConfig.getInstance().connectivityTestHosts.get(0)), 10002);
                return socket.getLocalAddress().getHostAddress();
            }
        } catch (Exception e) {
            // Any failure above, including an empty host list, falls back to getLocalHost and then
            // to 127.0.0.1.
            try {
                return InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException ex) {
                return "127.0.0.1";
            }
        }
    }

    /**
     * Detects the NAT type (best-effort heuristic).
     */
    public static NATType detectNATType() {
        // Prefer STUN mapping detection first
        try {
            NATType t = StunClient.detectNatType();
            if (t != null) return t;
        } catch (Throwable ignored) {}
        // Fallback heuristic
        try {
            // No public IP gives UNKNOWN, a public IP equal to the local one gives NONE, and
            // anything else gives UNKNOWN_NAT. In this class FULL_CONE through SYMMETRIC can come
            // only from StunClient.
            String publicIP = getPublicIP();
            String localIP = getLocalIP();
            if (publicIP == null) return NATType.UNKNOWN;
            if (publicIP.equals(localIP)) return NATType.NONE;
            return NATType.UNKNOWN_NAT;
        } catch (Exception e) {
            return NATType.UNKNOWN;
        }
    }

    /**
     * Each constant carries a readable description that getDescription returns.
     */
    public enum NATType {
        NONE("No NAT - Direct connection"),
        FULL_CONE("Full Cone NAT - Easy traversal"),
        RESTRICTED_CONE("Restricted Cone NAT - Moderate traversal"),
        PORT_RESTRICTED("Port Restricted Cone NAT - Difficult traversal"),
        SYMMETRIC("Symmetric NAT - Very difficult traversal"),
        UNKNOWN_NAT("NAT detected - Type unknown"),
        UNKNOWN("Unknown configuration");

        private final String description;

        NATType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    private boolean verifyPortMapping(int externalPort) {
        if (upnpService == null) return false;
        try {
            // Each discovered remote device is checked for a WANIPConnection v1 service, else
            // WANPPPConnection v1. That service is asked for the TCP entry on externalPort with an
            // empty remote host, and the first successful answer returns true.
            for (RemoteDevice device : upnpService.getRegistry().getRemoteDevices()) {
                RemoteService wan = device.findService(new UDAServiceType("WANIPConnection", 1));
                if (wan == null) wan = device.findService(new UDAServiceType("WANPPPConnection", 1));
                if (wan == null) continue;

                ActionInvocation<?> inv = new ActionInvocation<>(wan.getAction("GetSpecificPortMappingEntry"));
                inv.setInput("NewRemoteHost", "");
                inv.setInput("NewExternalPort", new UnsignedIntegerTwoBytes(externalPort));
                inv.setInput("NewProtocol", "TCP");

                // A one-element array lets the anonymous callback set the flag. run executes the
                // action before ok[0] is read.
                final boolean[] ok = {false};
                ActionCallback callback = new ActionCallback(inv, upnpService.getControlPoint()) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        ok[0] = true;
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        // keep ok=false
                    }
                };
                callback.run();
                if (ok[0]) return true;
            }
        } catch (Throwable t) {
            // ignore and return false
        }
        // Reached when no device answers successfully or something throws.
        return false;
    }
}
