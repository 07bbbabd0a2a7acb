/*
 * Draws a tabbed status view of the session held by TunnelManager. method_25426 builds the buttons
 * once: three tab buttons that set currentTab, a close button, a stop button and an info button
 * that opens a confirmation dialog with a download link. Each method_25394 call fetches a fresh
 * SessionStatus and passes it to the render method that currentTab selects. The render methods
 * only draw text. Only the stop button's callback changes session state, through stopAll.
 * formatBytes, getQualityIndicator and getLatencyColor turn raw counters into display strings.
 */
package org.braretec.tunnelyP2p.gui;

import java.awt.Desktop;
import java.net.URI;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_407;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.connection.PeerConnection;
import org.braretec.tunnelyP2p.i18n.I18n;

public class AdvancedStatusScreen extends class_437 {
    
    /**
     * Target passed to field_22787.method_1507 by the close button, the stop button and
     * method_25419, so every way out leads to the screen given to the constructor.
     */
    private final class_437 parent;
    private class_4185 closeButton;
    private class_4185 stopButton;
    private class_4185 basicViewButton;
    private class_4185 alternativeModButton;
    
    /**
     * Only the three tab callbacks assign this private field, so it only ever holds 0, 1 or 2.
     * Keeping it in a field lets the choice survive each redraw.
     */
    private int currentTab = 0; // 0 = Overview, 1 = Metrics, 2 = Advanced
    
    public AdvancedStatusScreen(class_437 parent) {
        // The title comes from a translation key, while the heading drawn in method_25394 is a
        // fixed string.
        super(class_2561.method_43470(I18n.t("gui.tunnel.title")));
        this.parent = parent;
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int buttonWidth = 80;
        int buttonHeight = 20;
        int buttonSpacing = 5;
        // Centers the three tabs as one block: three widths plus two gaps make 250, and half of
        // that is 125. On a 400-wide screen the tabs start at x 75, 160 and 245.
        int startX = this.field_22789 / 2 - ((buttonWidth * 3 + buttonSpacing * 2) / 2);
        
        // Tab buttons
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Overview"), button -> currentTab = 0)
            .method_46434(startX, 35, buttonWidth, buttonHeight)
            .method_46431());
            
        // Each tab callback only sets currentTab, and the next method_25394 call picks up the
        // change.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Metrics"), button -> currentTab = 1)
            .method_46434(startX + buttonWidth + buttonSpacing, 35, buttonWidth, buttonHeight)
            .method_46431());
            
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Advanced"), button -> currentTab = 2)
            .method_46434(startX + (buttonWidth + buttonSpacing) * 2, 35, buttonWidth, buttonHeight)
            .method_46431());
        
        // Action buttons
        closeButton = class_4185.method_46430(class_2561.method_43470(I18n.t("gui.tunnel.close")), 
            button -> field_22787.method_1507(parent))
            .method_46434(this.field_22789 / 2 - buttonWidth - buttonSpacing, this.field_22790 - 40, buttonWidth, buttonHeight)
            .method_46431();
            
        // stopAll runs before parent is passed on, so the session is already stopped when this
        // screen is left. Close sits at width/2-85 and stop at width/2+5, both 40 above the bottom
        // edge.
        stopButton = class_4185.method_46430(class_2561.method_43470(I18n.t("gui.tunnel.stop")), button -> {
            TunnelManager.getInstance().stopAll();
            field_22787.method_1507(parent);
        }).method_46434(this.field_22789 / 2 + buttonSpacing, this.field_22790 - 40, buttonWidth, buttonHeight)
        .method_46431();
        
        // Alternative mod info button
        alternativeModButton = class_4185.method_46430(class_2561.method_43470("§6Tunnely"), 
            button -> showAlternativeModInfo())
            .method_46434(this.field_22789 - 110, 10, 100, 20)
            .method_46431();
            
        // Close and the info button are always added, while stop is added conditionally below.
        this.method_37063(closeButton);
        this.method_37063(alternativeModButton);
        
        // Only show stop button if there's an active session
        TunnelManager.SessionStatus status = TunnelManager.getInstance().getStatus();
        // Whether the stop button appears is decided only here, from the status read when
        // method_25426 runs. A session that starts or ends while the screen stays open does not
        // add or remove the button until method_25426 runs again.
        if (status.active) {
            this.method_37063(stopButton);
        }
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The background goes first, then super, then the text, since each later draw lies over
        // what came before.
        this.method_25420(context);
        super.method_25394(context, mouseX, mouseY, delta);
        
        // Read on every call, so the text follows the live counters without any separate refresh
        // step.
        TunnelManager.SessionStatus status = TunnelManager.getInstance().getStatus();
        
        // Title
        context.method_25300(this.field_22793, 
            "§b§lTunnely P2P - Advanced Status", this.field_22789 / 2, 15, 0xFFFFFF);
            
        // Current tab content
        switch (currentTab) {
            // A currentTab outside 0 to 2 would match no case, leaving only the title and the
            // buttons.
            case 0:
                renderOverview(context, status);
                break;
            case 1:
                renderMetrics(context, status);
                break;
            case 2:
                renderAdvanced(context, status);
                break;
        }
    }
    
    /**
     * Draws centered lines. An inactive session gets two lines and returns early. Host mode lists
     * the peers, and client mode shows the proxy, quality and byte counts. A mode other than host
     * or client draws nothing below the title.
     */
    private void renderOverview(class_332 context, TunnelManager.SessionStatus status) {
        int centerX = this.field_22789 / 2;
        int startY = 70;
        int lineHeight = 12;
        
        if (!status.active) {
            context.method_25300(this.field_22793, 
                "§7Status: §cInactive", centerX, startY, 0xFFFFFF);
            context.method_25300(this.field_22793, 
                I18n.t("gui.tunnel.noactive"), centerX, startY + lineHeight * 2, 0xAAAAAA);
            return;
        }
        
        if ("host".equals(status.mode)) {
            // Host information
            context.method_25300(this.field_22793, 
                "§7Mode: §aHost §7│ §7Peers: §f" + status.peerCount, centerX, startY, 0xFFFFFF);
            
            int y = startY + lineHeight * 2;
            // The header and the waiting text depend on status.peerCount, but the rows come from
            // getConnectedPeers, so the number of rows follows that list, not the counter.
            if (status.peerCount > 0) {
                context.method_25300(this.field_22793, "§6Connected Players:", centerX, y, 0xFFFFFF);
                y += lineHeight * 2;
                
                for (PeerConnection peer : TunnelManager.getInstance().getConnectedPeers()) {
                    // Example row: a peer with 1536 bytes sent and 500 received shows ↑1.5KB ↓500B
                    // after its name.
                    String peerInfo = String.format("§f%s §8│ §7↑%s §7↓%s",
                        peer.getPeerName(),
                        formatBytes(peer.getBytesSent()),
                        formatBytes(peer.getBytesReceived()));
                    context.method_25300(this.field_22793, peerInfo, centerX, y, 0xFFFFFF);
                    y += lineHeight;
                }
            } else {
                context.method_25300(this.field_22793, 
                    "§7Waiting for connections...", centerX, y, 0xAAAAAA);
            }
        } else if ("client".equals(status.mode)) {
            // Client information
            context.method_25300(this.field_22793, 
                "§7Mode: §aClient §7│ §7Host: §f" + status.hostName, centerX, startY, 0xFFFFFF);
            
            int y = startY + lineHeight * 2;
            // Only the port comes from status; the address part is fixed text.
            context.method_25300(this.field_22793, 
                "§7Proxy Address: §f127.0.0.1:" + status.localPort, centerX, y, 0xFFFFFF);
            // The quality line below sums both directions: 3 MB up plus 8 MB down is 11534336
            // bytes, above 10485760, so it shows Good.
            y += lineHeight;
            
            // Connection quality indicator
            context.method_25300(this.field_22793, 
                "§7Connection: " + getQualityIndicator(status.bytesSent + status.bytesReceived), centerX, y, 0xFFFFFF);
            
            y += lineHeight * 2;
            context.method_25300(this.field_22793, 
                "§7Uploaded: §f" + formatBytes(status.bytesSent), centerX, y, 0xFFFFFF);
            y += lineHeight;
            context.method_25300(this.field_22793, 
                "§7Downloaded: §f" + formatBytes(status.bytesReceived), centerX, y, 0xFFFFFF);
        }
    }
    
    /**
     * Draws two columns anchored at a quarter and at three quarters of the width. Labels start 60
     * pixels left of the anchor and values 10 pixels right, so on a 400-wide screen labels sit at
     * x 40 and 240 and values at 110 and 310. Both columns start at startY.
     */
    private void renderMetrics(class_332 context, TunnelManager.SessionStatus status) {
        int leftX = this.field_22789 / 4;
        int rightX = this.field_22789 * 3 / 4;
        int startY = 70;
        int lineHeight = 12;
        
        if (!status.active) {
            context.method_25300(this.field_22793, 
                "§7No active session", this.field_22789 / 2, startY + lineHeight * 3, 0xAAAAAA);
            return;
        }
        
        // Left column - Statistics
        int y = startY;
        context.method_25303(this.field_22793, "§e§lTraffic Statistics", leftX - 60, y, 0xFFFFFF);
        y += lineHeight * 2;
        
        context.method_25303(this.field_22793, "§7Sent:", leftX - 60, y, 0xFFFFFF);
        context.method_25303(this.field_22793, "§f" + formatBytes(status.bytesSent), leftX + 10, y, 0xFFFFFF);
        y += lineHeight;
        
        context.method_25303(this.field_22793, "§7Received:", leftX - 60, y, 0xFFFFFF);
        context.method_25303(this.field_22793, "§f" + formatBytes(status.bytesReceived), leftX + 10, y, 0xFFFFFF);
        y += lineHeight;
        
        // total feeds both the Total row here and the quality text in the right column.
        long total = status.bytesSent + status.bytesReceived;
        context.method_25303(this.field_22793, "§7Total:", leftX - 60, y, 0xFFFFFF);
        context.method_25303(this.field_22793, "§f" + formatBytes(total), leftX + 10, y, 0xFFFFFF);
        
        y += lineHeight * 2;
        context.method_25303(this.field_22793, "§e§lConnection Info", leftX - 60, y, 0xFFFFFF);
        y += lineHeight * 2;
        
        context.method_25303(this.field_22793, "§7Protocol:", leftX - 60, y, 0xFFFFFF);
        // The protocol and encryption rows are fixed strings, not read from status.
        context.method_25303(this.field_22793, "§fTCP/Encrypted", leftX + 10, y, 0xFFFFFF);
        y += lineHeight;
        
        context.method_25303(this.field_22793, "§7Encryption:", leftX - 60, y, 0xFFFFFF);
        context.method_25303(this.field_22793, "§aChaCha20-Poly1305", leftX + 10, y, 0xFFFFFF);
        
        // Right column - Performance
        y = startY;
        context.method_25303(this.field_22793, "§e§lPerformance", rightX - 60, y, 0xFFFFFF);
        y += lineHeight * 2;
        
        // Latency appears only for a client whose getActiveProxy result and its peer connection
        // are both non-null. Otherwise Quality takes that row.
        if ("client".equals(status.mode)) {
            // Show latency info for client
            PeerConnection peer = TunnelManager.getInstance().getActiveProxy() != null ? 
                TunnelManager.getInstance().getActiveProxy().getPeerConnection() : null;
            if (peer != null) {
                long latency = peer.getLatency();
                context.method_25303(this.field_22793, "§7Latency:", rightX - 60, y, 0xFFFFFF);
                // getLatencyColor gives the prefix placed before the number; for a latency of 75
                // the value reads §275ms.
                context.method_25303(this.field_22793, getLatencyColor(latency) + latency + "ms", rightX + 10, y, 0xFFFFFF);
                y += lineHeight;
            }
        }
        
        // These thresholds differ from getQualityIndicator. Under 102400 bytes shows Starting,
        // over 104857600 shows Heavy, and anything between, for example 5 MB, stays Excellent.
        String qualityText = "§aExcellent";
        if (total < 100 * 1024) {
            qualityText = "§7Starting...";
        } else if (total > 100 * 1024 * 1024) {
            qualityText = "§6Heavy";
        }
        context.method_25303(this.field_22793, "§7Quality:", rightX - 60, y, 0xFFFFFF);
        context.method_25303(this.field_22793, qualityText, rightX + 10, y, 0xFFFFFF);
    }
    
    /**
     * The heading is drawn before the active check, so it shows even with no session. Below it,
     * any mode other than host is labelled as client, and the key, cipher and feature lines are
     * fixed text, not read from status.
     */
    private void renderAdvanced(class_332 context, TunnelManager.SessionStatus status) {
        int centerX = this.field_22789 / 2;
        int startY = 70;
        int lineHeight = 12;
        
        int y = startY;
        context.method_25300(this.field_22793, "§e§lAdvanced Information", centerX, y, 0xFFFFFF);
        y += lineHeight * 2;
        
        if (!status.active) {
            context.method_25300(this.field_22793, 
                "§7No active session", centerX, y + lineHeight * 2, 0xAAAAAA);
            return;
        }
        
        // Session details
        context.method_25300(this.field_22793, 
            "§7Session Mode: §f" + ("host".equals(status.mode) ? "Server (Hosting)" : "Client (Connected)"), 
            centerX, y, 0xFFFFFF);
        y += lineHeight;
        
        context.method_25300(this.field_22793, 
            "§7Key Exchange: §fX25519 ECDH", centerX, y, 0xFFFFFF);
        y += lineHeight;
        
        context.method_25300(this.field_22793, 
            "§7Cipher: §fChaCha20-Poly1305 (AEAD)", centerX, y, 0xFFFFFF);
        y += lineHeight;
        
        context.method_25300(this.field_22793, 
            "§7Key Derivation: §fHKDF-SHA256", centerX, y, 0xFFFFFF);
        y += lineHeight * 2;
        
        // Host gets the peer-limit and NAT line, and every other mode gets the connection-strategy
        // line. Both lines are fixed strings.
        if ("host".equals(status.mode)) {
            context.method_25300(this.field_22793, 
                "§7Max Peers: §f4 §8│ §7NAT: §fUPnP", centerX, y, 0xFFFFFF);
        } else {
            context.method_25300(this.field_22793, 
                "§7Connection Strategy: §fDirect TCP", centerX, y, 0xFFFFFF);
        }
        
        y += lineHeight * 2;
        context.method_25300(this.field_22793, 
            "§a✓ §7End-to-end encrypted", centerX, y, 0xFFFFFF);
        y += lineHeight;
        context.method_25300(this.field_22793, 
            "§a✓ §7Authenticated session", centerX, y, 0xFFFFFF);
        y += lineHeight;
        context.method_25300(this.field_22793, 
            "§a✓ §7Forward secrecy", centerX, y, 0xFFFFFF);
    }
    
    /**
     * Checks the low band first, then the two upper bands. Under 10240 bytes gives Starting, over
     * 52428800 gives Excellent, over 10485760 gives Good, and anything else gives Active. For
     * example, 20971520 bytes gives Good.
     */
    private String getQualityIndicator(long totalBytes) {
        if (totalBytes < 10 * 1024) return "§7Starting...";
        if (totalBytes > 50 * 1024 * 1024) return "§aExcellent";
        if (totalBytes > 10 * 1024 * 1024) return "§2Good";
        return "§eActive";
    }
    
    /**
     * The bounds are exclusive upper limits: 49 gives §a, 50 and 99 give §2, 150 gives §e, and 200
     * or more gives §c.
     */
    private String getLatencyColor(long latency) {
        if (latency < 50) return "§a";
        if (latency < 100) return "§2";
        if (latency < 200) return "§e";
        return "§c";
    }
    
    /**
     * Picks the largest unit the value reaches and prints one decimal: 1023 gives 1023B, 1536
     * gives 1.5KB and 1572864 gives 1.5MB. All limits fit in an int (the last is 1073741824) and
     * are compared against the long argument. String.format uses the default locale, so the
     * decimal separator can be a comma.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1fMB", bytes / (1024.0 * 1024));
        return String.format("%.1fGB", bytes / (1024.0 * 1024 * 1024));
    }
    
    @Override
    public void method_25419() {
        // Does the same as the close button callback.
        field_22787.method_1507(parent);
    }
    
    @Override
    public boolean method_25421() {
        return false;
    }
    
    /**
     * Opens a class_407 built from the fixed title and message. Its callback receives a boolean,
     * and only true leads to an attempt to open the link.
     */
    private void showAlternativeModInfo() {
        String downloadUrl = "https://modrinth.com/mod/tunnely";
        class_2561 title = class_2561.method_43470("§6§lTunnely - Alternative Version");
        String message = """
            §7Tunnely is designed for modpacks and public servers:
            
            §a✓ Public Server Browser §7with mod compatibility checks
            §a✓ Mesh-Relay System §7for improved ping and stability
            §a✓ Database-backed §7connection management
            §a✓ Better for large communities §7and modpack integration
            
            §eThis P2P version §7is better for private, direct connections.
            §eThe standard version §7is better for public servers and modpacks.""";
        
        field_22787.method_1507(new class_407(confirmed -> {
            if (confirmed) {
                try {
                    // Desktop.getDesktop or browse can throw, for example on a system without
                    // desktop support, and any exception here falls through to the platform
                    // commands below.
                    Desktop.getDesktop().browse(URI.create(downloadUrl));
                } catch (Exception e) {
                    // Fall back to the platform's URL opener
                    try {
                        // Matches on the lowercased os.name. A system that fits none of the three
                        // checks gets no attempt, and any exception from exec is swallowed.
                        String os = System.getProperty("os.name").toLowerCase();
                        if (os.contains("win")) {
                            // exec with a single string splits the command on spaces, and the URL
                            // contains none, so it stays one argument.
                            Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + downloadUrl);
                        } else if (os.contains("mac")) {
                            Runtime.getRuntime().exec("open " + downloadUrl);
                        } else if (os.contains("nix") || os.contains("nux")) {
                            Runtime.getRuntime().exec("xdg-open " + downloadUrl);
                        }
                    } catch (Exception e2) {
                        // Silent
                    }
                }
            }
            // Runs for both answers, so this screen is passed back to method_1507 whether or not a
            // browser opened.
            field_22787.method_1507(this);
        }, title, message, class_2561.method_43470("Back"), true));
    }
}
