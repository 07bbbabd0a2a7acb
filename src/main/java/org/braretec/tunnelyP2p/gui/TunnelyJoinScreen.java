/*
 * Builds a screen where the user enters a connection token and, on Join, asks the TunnelManager
 * singleton to connect to the host through a fixed local port. On success it copies the loopback
 * address for that port and immediately joins it as a server entry. The status string is written
 * by doJoin and its scheduled task and read by method_25394 on every draw. The two follow-up
 * buttons are created with field_22763 set to false and are switched to true only after a
 * successful connect. A header button shows a confirmation screen about an alternative version
 * that can open a download page, and Cancel hands control back to the parent.
 */
package org.braretec.tunnelyP2p.gui;

import java.awt.Desktop;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_407;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_500;
import net.minecraft.class_639;
import net.minecraft.class_642;

import org.braretec.tunnelyP2p.TunnelManager;

public class TunnelyJoinScreen extends class_437 {
    private final class_437 parent;
    private class_342 tokenBox;
    private String status = "";
    private class_4185 openMpBtn;
    private class_4185 copyAddrBtn;
    private class_4185 alternativeModButton;
    /**
     * Loopback port passed to connectToHost and used in every address this screen shows, copies or
     * joins. Nothing in this class changes it from 25999.
     */
    private int localPort = 25999;

    public TunnelyJoinScreen(class_437 parent) {
        super(class_2561.method_43470("Tunnely - Join"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Every widget is placed around the centre column cx and a baseline y set a quarter of the
        // height down plus 40. For example, with width 400 and height 240, cx is 200 and y is 100,
        // so the token box spans x 50 to 350 and the button rows sit at y 126 and 152.
        int cx = this.field_22789 / 2;
        int y = this.field_22790 / 4 + 40;
        this.tokenBox = new class_342(this.field_22793, cx - 150, y, 300, 20, class_2561.method_43470("Enter connection token"));
        this.tokenBox.method_1880(4096);
        this.tokenBox.method_25365(true);
        this.method_37063(this.tokenBox);

        // Paste button (optional convenience)
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Paste"), b -> {
            // Any failure while reading the text from method_1460 is swallowed, so Paste may do
            // nothing. Surrounding whitespace is trimmed before the text replaces the box content.
            try {
                String clip = class_310.method_1551().field_1774.method_1460();
                if (clip != null) this.tokenBox.method_1852(clip.trim());
            } catch (Throwable ignored) {}
        }).method_46434(cx - 150, y + 26, 60, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Join"), b -> doJoin())
                .method_46434(cx - 84, y + 26, 60, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> this.field_22787.method_1507(parent))
                .method_46434(cx + 6, y + 26, 60, 20)
                .method_46431());

        // Both follow-up buttons are kept in fields so the join task can set their field_22763
        // flag to true after connecting. Until then the flag stays false.
        this.openMpBtn = class_4185.method_46430(class_2561.method_43470("Open Multiplayer"), b -> openMultiplayer())
                .method_46434(cx - 150, y + 52, 140, 20).method_46431();
        this.openMpBtn.field_22763 = false;
        this.method_37063(this.openMpBtn);

        this.copyAddrBtn = class_4185.method_46430(class_2561.method_43470("Copy Address"), b -> copyAddress())
                .method_46434(cx + 10, y + 52, 140, 20).method_46431();
        this.copyAddrBtn.field_22763 = false;
        this.method_37063(this.copyAddrBtn);

        // Alternative mod info button in the top-right corner
        this.alternativeModButton = class_4185.method_46430(class_2561.method_43470("§6Tunnely"), 
                (btn) -> showAlternativeModInfo())
                .method_46434(this.field_22789 - 110, 10, 100, 20)
                .method_46431();
        this.method_37063(this.alternativeModButton);
    }

    private void doJoin() {
        String token = this.tokenBox.method_1882();
        // A null or blank token stops here with a red status and no connection attempt. Otherwise
        // the trimmed token is used.
        if (token == null || token.trim().isEmpty()) {
            this.status = "§cPlease enter a token";
            return;
        }
        token = token.trim();

        // The name starts as "Player". The UUID comes from the session id only if that id parses
        // as a UUID. A null session, a null, empty or unparsable id, or any throwable leaves
        // uuidTmp null.
        String nameTmp = "Player";
        UUID uuidTmp = null;
        try {
            class_320 s = class_310.method_1551().method_1548();
            if (s != null) {
                nameTmp = s.method_1676();
                String sid = s.method_1673();
                try { uuidTmp = (sid != null && !sid.isEmpty()) ? UUID.fromString(sid) : null; } catch (IllegalArgumentException ignored) {}
            }
        } catch (Throwable ignored) {}
        if (uuidTmp == null) {
            // Without a usable id, a name-based UUID is derived from "OfflinePlayer:" plus the
            // name. The same name therefore always yields the same UUID.
            uuidTmp = UUID.nameUUIDFromBytes(("OfflinePlayer:" + nameTmp).getBytes(StandardCharsets.UTF_8));
        }
        // These final copies exist because the task lambda below captures them.
        final String tokenFinal = token;
        final String playerName = nameTmp;
        final UUID playerUuid = uuidTmp;

        this.status = "§eConnecting...";
        // The connect call and every follow-up step run inside the task passed to execute. Any
        // Exception thrown there ends in a red status carrying its message, and the follow-up
        // buttons keep their false flag.
        class_310.method_1551().execute(() -> {
            try {
                TunnelManager.getInstance().connectToHost(tokenFinal, this.localPort, playerUuid, playerName);
                this.status = "§aConnected! Use 127.0.0.1:" + this.localPort + " in Multiplayer.";
                if (this.openMpBtn != null) this.openMpBtn.field_22763 = true;
                if (this.copyAddrBtn != null) this.copyAddrBtn.field_22763 = true;
                copyAddress();
                // Auto-join the local tunnel endpoint
                class_310 mc = class_310.method_1551();
                class_639 addr = class_639.method_2950("127.0.0.1:" + this.localPort);
                class_642 data = new class_642("Tunnely P2P", "127.0.0.1:" + this.localPort, false);
                class_412.method_36877(this, mc, addr, data, false);
            } catch (Exception e) {
                this.status = "§cFailed: " + e.getMessage();
            }
        });
    }

    private void openMultiplayer() {
        // The original parent is passed to class_500, not this screen.
        class_310.method_1551().method_1507(new class_500(parent));
    }

    /**
     * Writes the loopback address through method_1455 and swallows any error, so it can silently
     * do nothing. It runs from its button and also automatically after a successful connect.
     */
    private void copyAddress() {
        try {
            class_310.method_1551().field_1774.method_1455("127.0.0.1:" + this.localPort);
        } catch (Throwable ignored) {}
    }

    private void showAlternativeModInfo() {
        String downloadUrl = "https://modrinth.com/mod/tunnely";
        class_2561 title = class_2561.method_43470("§6§lTunnely - Alternative Version");
        String message = "§7Tunnely is designed for modpacks and public servers:\n\n" +
                "§a✓ Public Server Browser §7with mod compatibility checks\n" +
                "§a✓ Mesh-Relay System §7for improved ping and stability\n" +
                "§a✓ Database-backed §7connection management\n" +
                "§a✓ Better for large communities §7and modpack integration\n\n" +
                "§eThis P2P version §7is better for private, direct connections.\n" +
                "§eThe standard version §7is better for public servers and modpacks.";

        // The callback gets a boolean. Only true tries to open the page, and in both cases the
        // last step passes this screen back to method_1507.
        this.field_22787.method_1507(new class_407(
                confirmed -> {
                    if (confirmed) {
                        try {
                            Desktop.getDesktop().browse(URI.create(downloadUrl));
                        } catch (Exception e) {
                            // Fallback: try to open URL using system command
                            try {
                                // When the Desktop browse call throws, a command is chosen from
                                // the lowercased os.name: rundll32 for "win", open for "mac",
                                // xdg-open for "nix" or "nux". Other systems, and any failure
                                // here, end silently.
                                String os = System.getProperty("os.name").toLowerCase();
                                if (os.contains("win")) {
                                    Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + downloadUrl);
                                } else if (os.contains("mac")) {
                                    Runtime.getRuntime().exec("open " + downloadUrl);
                                } else if (os.contains("nix") || os.contains("nux")) {
                                    Runtime.getRuntime().exec("xdg-open " + downloadUrl);
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                    this.field_22787.method_1507(this);
                },
                title,
                message,
                class_2561.method_43470("Back"),
                true
        ));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Draws the background, the title at a quarter height plus 10 and a grey "Token:" label at
        // plus 28, then the widgets via super. The status is drawn last at plus 60 and skipped
        // when null or empty. With a height of 240 these land at y 70, 88 and 120.
        this.method_25420(ctx);
        class_327 tr = this.field_22793;
        int cx = this.field_22789 / 2;
        ctx.method_27534(tr, this.field_22785, cx, this.field_22790 / 4 + 10, 0xFFFFFF);
        ctx.method_51433(tr, "Token:", cx - 150, this.field_22790 / 4 + 28, 0xA0A0A0, false);
        super.method_25394(ctx, mouseX, mouseY, delta);
        if (this.status != null && !this.status.isEmpty()) {
            ctx.method_27534(tr, class_2561.method_43470(this.status), cx, this.field_22790 / 4 + 60, 0xFFFFFF);
        }
    }
}
