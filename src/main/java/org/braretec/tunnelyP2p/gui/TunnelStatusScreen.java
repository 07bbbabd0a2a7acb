/*
 * Draws a single-page status view of the session held by TunnelManager, with close, stop and info
 * buttons laid out once by method_25426. Each method_25394 call reads a fresh SessionStatus. When
 * the session is active, it hands off to renderHostStatus or renderClientStatus by mode; an
 * inactive session gets usage hints instead. Only the stop button's callback changes session
 * state, through stopAll. The info dialog and formatBytes work as in AdvancedStatusScreen.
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

public class TunnelStatusScreen extends class_437 {
    
    /**
     * Passed to field_22787.method_1507 by close, by stop and by method_25419, so every way out
     * leads to the screen given to the constructor.
     */
    private final class_437 parent;
    private class_4185 closeButton;
    private class_4185 stopButton;
    private class_4185 alternativeModButton;
    
    public TunnelStatusScreen(class_437 parent) {
        super(class_2561.method_43470("Tunnel Status"));
        this.parent = parent;
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        // These buttons are wider than in the tabbed view. Close spans width/2-125 to width/2-5
        // and stop spans width/2+5 to width/2+125, both 40 above the bottom edge.
        int buttonWidth = 120;
        int buttonHeight = 20;
        int buttonSpacing = 5;
        
        // Close button
        closeButton = class_4185.method_46430(class_2561.method_43470("Close"), 
            button -> field_22787.method_1507(parent))
            .method_46434(this.field_22789 / 2 - buttonWidth - buttonSpacing, this.field_22790 - 40, buttonWidth, buttonHeight)
            .method_46431();
        
        // Stop button
        stopButton = class_4185.method_46430(class_2561.method_43470("Stop Session"), button -> {
            // stopAll runs before parent is passed on, so the session is already stopped when this
            // screen is left.
            TunnelManager.getInstance().stopAll();
            field_22787.method_1507(parent);
        }).method_46434(this.field_22789 / 2 + buttonSpacing, this.field_22790 - 40, buttonWidth, buttonHeight)
        .method_46431();
        
        // Alternative mod info button
        alternativeModButton = class_4185.method_46430(class_2561.method_43470("§6Tunnely"), 
            button -> showAlternativeModInfo())
            .method_46434(this.field_22789 - 110, 10, 100, 20)
            .method_46431();
        
        this.method_37063(closeButton);
        this.method_37063(alternativeModButton);
        
        // Only show stop button if there's an active session
        TunnelManager.SessionStatus status = TunnelManager.getInstance().getStatus();
        // The stop button's presence is fixed from the status read here. A session that starts or
        // ends later does not change it until method_25426 runs again.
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
        
        // Fetched on every call, so the counters shown are always current.
        TunnelManager.SessionStatus status = TunnelManager.getInstance().getStatus();
        
        int centerX = this.field_22789 / 2;
        // Lines step by 12 from y 40, so the inactive hints land at 40, 64, 76 and 88.
        int startY = 40;
        int lineHeight = 12;
        
        // Title
        context.method_25300(this.field_22793, 
            "§b§lTunnel Status", centerX, 20, 0xFFFFFF);
        
        // When the session is active but the mode is neither host nor client, neither branch
        // matches and only the title is drawn.
        if (!status.active) {
            // No active session
            context.method_25300(this.field_22793, 
                "§7Status: §cInactive", centerX, startY, 0xFFFFFF);
            context.method_25300(this.field_22793, 
                "§7No active tunnel session", centerX, startY + lineHeight * 2, 0xAAAAAA);
            context.method_25300(this.field_22793, 
                "§7Use §f/tunnel create §7to host", centerX, startY + lineHeight * 3, 0xAAAAAA);
            context.method_25300(this.field_22793, 
                "§7Use §f/tunnel connect <token> §7to join", centerX, startY + lineHeight * 4, 0xAAAAAA);
        } else {
            // Active session info
            if ("host".equals(status.mode)) {
                renderHostStatus(context, status, centerX, startY, lineHeight);
            } else if ("client".equals(status.mode)) {
                renderClientStatus(context, status, centerX, startY, lineHeight);
            }
        }
    }
    
    /**
     * The peer count goes on the second line and the list starts two lines lower, at startY+36,
     * which is 76 with the caller's values.
     */
    private void renderHostStatus(class_332 context, TunnelManager.SessionStatus status, 
                                 int centerX, int startY, int lineHeight) {
        context.method_25300(this.field_22793, 
            "§7Mode: §aHost", centerX, startY, 0xFFFFFF);
        
        context.method_25300(this.field_22793, 
            "§7Connected Peers: §f" + status.peerCount, centerX, startY + lineHeight, 0xFFFFFF);
        
        int y = startY + lineHeight * 3;
        
        // The header depends on status.peerCount, but the rows come from getConnectedPeers, so the
        // number of rows follows that list.
        if (status.peerCount > 0) {
            context.method_25300(this.field_22793, "§7Connected Players:", centerX, y, 0xFFFFFF);
            y += lineHeight * 2;
            
            for (PeerConnection peer : TunnelManager.getInstance().getConnectedPeers()) {
                // Example row: a peer with 2048 bytes sent and 100 received shows ↑2.0KB ↓100B
                // after its name.
                String peerInfo = String.format("§f%s §7- ↑%s ↓%s",
                    peer.getPeerName(),
                    formatBytes(peer.getBytesSent()),
                    formatBytes(peer.getBytesReceived()));
                context.method_25300(this.field_22793, peerInfo, centerX, y, 0xFFFFFF);
                y += lineHeight;
            }
        } else {
            context.method_25300(this.field_22793, 
                "§7No peers connected yet", centerX, y, 0xAAAAAA);
            y += lineHeight * 2;
            context.method_25300(this.field_22793, 
                "§7Use §f/tunnel token §7to get the connection token", centerX, y, 0xAAAAAA);
        }
    }
    
    /**
     * Both the proxy line and the server hint show status.localPort; the first labels the address
     * localhost and the second prints 127.0.0.1. With startY 40, the rows land at 76, 88, 100, 124
     * and 136.
     */
    private void renderClientStatus(class_332 context, TunnelManager.SessionStatus status, 
                                   int centerX, int startY, int lineHeight) {
        context.method_25300(this.field_22793, 
            "§7Mode: §aClient", centerX, startY, 0xFFFFFF);
        
        context.method_25300(this.field_22793, 
            "§7Connected to: §f" + status.hostName, centerX, startY + lineHeight, 0xFFFFFF);
        
        int y = startY + lineHeight * 3;
        
        context.method_25300(this.field_22793, 
            "§7Local Proxy: §flocalhost:" + status.localPort, centerX, y, 0xFFFFFF);
        y += lineHeight;
        
        context.method_25300(this.field_22793, 
            "§7Data Sent: §f" + formatBytes(status.bytesSent), centerX, y, 0xFFFFFF);
        y += lineHeight;
        
        context.method_25300(this.field_22793, 
            "§7Data Received: §f" + formatBytes(status.bytesReceived), centerX, y, 0xFFFFFF);
        y += lineHeight * 2;
        
        context.method_25300(this.field_22793, 
            "§aAdd server: §f127.0.0.1:" + status.localPort, centerX, y, 0xFFFFFF);
        y += lineHeight;
        context.method_25300(this.field_22793, 
            "§7Connect to join the host's server", centerX, y, 0xAAAAAA);
    }
    
    /**
     * Same unit ladder as in AdvancedStatusScreen; for example, 2147483648 bytes passes all three
     * limits and prints 2.0GB.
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
     * Opens a class_407 whose callback gets a boolean; only true leads to an attempt to open the
     * link.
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
                    // Any exception from getDesktop or browse falls through to the platform
                    // commands below.
                    Desktop.getDesktop().browse(URI.create(downloadUrl));
                } catch (Exception e) {
                    // Fall back to the platform's URL opener
                    try {
                        // Matches on the lowercased os.name. A system that fits none of the three
                        // checks gets no attempt, and exec failures are swallowed.
                        String os = System.getProperty("os.name").toLowerCase();
                        if (os.contains("win")) {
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
