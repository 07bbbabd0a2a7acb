package org.braretec.tunnelyP2p.commands;

import static org.braretec.tunnelyP2p.LocalNetwork.freePort;
import static org.braretec.tunnelyP2p.LocalNetwork.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.braretec.tunnelyP2p.LocalNetwork;
import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.connection.LocalProxy;
import org.braretec.tunnelyP2p.connection.TunnelServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mod's commands and screens, played through the start as a user types them.
 */
class TunnelCommandsTest {
    /**
     * Started once in startGameServer and closed in stopGameServer, so every test forwards to the
     * same port.
     */
    private static ServerSocket gameServer;
    private static int gamePort;
    private Main game;

    @BeforeAll
    static void startGameServer() throws Exception {
        // echoServer starts its daemon acceptor before returning, so the port accepts connections
        // at once, and each connection gets its own bytes written back.
        gameServer = LocalNetwork.echoServer();
        gamePort = gameServer.getLocalPort();
    }

    @AfterAll
    static void stopGameServer() throws Exception {
        gameServer.close();
    }

    @BeforeEach
    void startGame() throws Exception {
        // Must run before Main.start so the game sees STUN pointed at the local responder and UPnP
        // off. It also sets showTokenInChat back to true, which
        // tokenStaysHiddenWhenTheSettingIsOff turns off.
        LocalNetwork.use();
        game = Main.start("Alice");
    }

    @AfterEach
    void stopSession() throws Exception {
        // TunnelManager.getInstance() is shared across tests, so whatever a test left hosting or
        // connected is ended here. Otherwise the next test would meet "Already hosting a tunnel."
        // or "Already connected.".
        TunnelManager.getInstance().stopAll();
        awaitPortsFree();
    }

    /**
     * A closed listening socket may hold its port for a moment; a new session binds it again.
     */
    private static void awaitPortsFree() throws InterruptedException {
        // 25566 is the listening port of a hosted tunnel and 25999 the client's proxy port, as the
        // expected output shows. Both are fixed numbers, so a later session binds exactly these
        // again.
        for (int port : new int[]{25566, 25999}) {
            // Up to 50 tries 20 ms apart, about one second per port. If the port is still taken
            // after that, the loop ends without an error and the next test goes ahead.
            for (int i = 0; i < 50; i++) {
                // Binding proves the port is free, and try-with-resources closes it again before
                // the break, so the next session can take it.
                try (ServerSocket free = new ServerSocket(port)) {
                    break;
                } catch (IOException e) {
                    Thread.sleep(20);
                }
            }
        }
    }

    /**
     * Plays the lines and returns what the start printed.
     */
    private String play(String... lines) {
        // System.out is swapped only while the lines play, and the finally block puts it back even
        // when a line throws.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on so every println reaches the buffer before it is read below.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) game.play(line);
        } finally {
            System.setOut(console);
        }
        String out = printed.toString(StandardCharsets.UTF_8);
        // The capture is echoed to the real console so it still shows in the test log, and the
        // returned text is what each test asserts on.
        console.print(out);
        return out;
    }

    private static String clipboard() {
        // The text read here is compared with what invite, Join and Copy Address are expected to
        // copy.
        return class_310.method_1551().field_1774.method_1460();
    }

    /**
     * Each call opens a new TCP connection, sends the text and must read exactly the same bytes
     * back within read's 5 s timeout. Through a tunnel this proves the whole path to the echo
     * server works.
     */
    private static void assertEchoes(int port, String text) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(text.getBytes());
            assertEquals(text, read(socket, text.length()));
        }
    }

    @Test
    void startLoadsTheModWithItsCommandsAndTitleButton() {
        // With no session, status reports Inactive, and pasting from an empty clipboard reports
        // that instead of failing.
        String out = play("screen", "/tunnel status", "/tunnelclient paste");
        assertTrue(out.contains("[Tunnely]"), out);
        assertTrue(out.contains("Mode: Inactive"), out);
        assertTrue(out.contains("Clipboard empty or unavailable"), out);
        // The first create argument has a minimum of 1, so 0 is refused by argument parsing before
        // any tunnel is created.
        assertTrue(play("/tunnel create 0").contains("Integer must not be less than 1, found 0"));
    }

    @Test
    void hostingCreatesShowsSharesAndStops() throws Exception {
        String refused = play("/tunnel token", "/tunnel invite", "/tunnel stop");
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one equals
        // the number of occurrences. For example, "x MSG y MSG" splits into 3 pieces, which gives
        // 2: one each for token and invite, while stop prints its own message.
        assertEquals(2, refused.split("No active tunnel. Use /tunnel create first.", -1).length - 1, refused);
        assertTrue(refused.contains("No active tunnel session."), refused);

        // The last argument is the echo server's port. The output must show the fixed listening
        // port 25566 and forwarding to that port.
        String out = play("/tunnel create 2 600 " + gamePort);
        // The token is taken from the active server so the chat line and the clipboard can be
        // compared with it exactly.
        String token = TunnelManager.getInstance().getActiveServer().getConnectionToken();
        assertTrue(out.contains("Tunnel Created!") && out.contains("Listening on port: 25566"), out);
        assertTrue(out.contains("Forwarding to local server: localhost:" + gamePort), out);
        assertTrue(out.contains("click copies: " + token), out);
        // While hosting, both a second create and a connect are refused with their own messages.
        assertTrue(play("/tunnel create").contains("Already hosting a tunnel."));
        assertTrue(play("/tunnel connect " + token).contains("Currently hosting."));
        assertTrue(play("/tunnel token").contains("click copies: " + token));
        assertTrue(play("/tunnel invite").contains("Token copied to clipboard!"));
        assertEquals(token, clipboard());

        // Bob joins as a second player through a LocalProxy on a free port. The echo round trip
        // through Bob's local port crosses the tunnel to the echo server, and status must then
        // list one peer by name.
        try (LocalProxy peer = new LocalProxy(freePort(), token, UUID.randomUUID(), "Bob")) {
            peer.start();
            assertEchoes(peer.getLocalPort(), "hello");
            String status = play("/tunnel status");
            assertTrue(status.contains("Mode: Host") && status.contains("Connected Peers: 1"), status);
            assertTrue(status.contains("  Bob (↑ "), status);
        }
        // Bob's proxy is already closed by the try block when stop runs, and hosting must be over
        // afterwards.
        assertTrue(play("/tunnel stop").contains("Tunnel session stopped."));
        assertFalse(TunnelManager.getInstance().isHosting());
    }

    @Test
    void createWithoutAPortForwardsToTheWorldsLanPort() throws Exception {
        // Without a port argument, create opens the world to LAN and forwards to that LAN port.
        // The second create must reuse the same LAN port, and an explicit port must still override
        // it.
        String out = play("/tunnel create 1 600");
        // The group captures the LAN port from the opened line, so later lines can be compared
        // with that exact number.
        Matcher opened = Pattern.compile("Opened LAN server \\(SURVIVAL, cheats ON\\) on port (\\d+)").matcher(out);
        assertTrue(opened.find(), out);
        assertTrue(out.contains("Forwarding to local server: localhost:" + opened.group(1)), out);
        play("/tunnel stop");
        // Stopping frees 25566 only after a moment, and each following create binds it again.
        awaitPortsFree();
        out = play("/tunnel create 1 600");
        assertTrue(out.contains("Forwarding to local server: localhost:" + opened.group(1)), out);
        play("/tunnel stop");
        awaitPortsFree();
        out = play("/tunnel create 1 600 " + gamePort);
        assertTrue(out.contains("Forwarding to local server: localhost:" + gamePort), out);
    }

    @Test
    void tokenStaysHiddenWhenTheSettingIsOff() {
        // The setting is changed after the game has started, so the command reads it at run time.
        // The next startGame turns it back on through use().
        TunnelConfig.getInstance().showTokenInChat = false;
        String out = play("/tunnel create 1 600 " + gamePort, "/tunnel token");
        assertTrue(out.contains("Token generated (not shown for privacy)."), out);
        assertTrue(out.contains("Token hidden for privacy."), out);
        assertFalse(out.contains("click copies"), out);
    }

    @Test
    void joiningByTokenClipboardAndClientCommand() throws Exception {
        // The host runs outside the game on a free port, forwarding to the echo server, so the
        // game acts only as the joining client.
        try (TunnelServer host = new TunnelServer(freePort(), "127.0.0.1", gamePort, 4, 3600)) {
            host.start();
            String token = host.getConnectionToken();
            // A string that does not decode is reported in chat rather than thrown.
            assertTrue(play("/tunnel connect not-a-token").contains("Connection failed: Failed to decode token"));
            // With an empty clipboard, connect paste finds no token and says so instead of
            // connecting.
            assertTrue(play("clipboard ", "/tunnel connect paste").contains("Clipboard is empty or doesn't contain a token."));

            // /tunnelclient paste takes the token from the clipboard and exposes the host on the
            // fixed proxy port 25999.
            String out = play("clipboard " + token, "/tunnelclient paste");
            assertTrue(out.contains("Connected!") && out.contains("Add server: 127.0.0.1:25999"), out);
            // Two separate connections each echo, so the proxy serves more than one game
            // connection in a session.
            assertEchoes(25999, "one");
            assertEchoes(25999, "two");
            String status = play("/tunnel status");
            assertTrue(status.contains("Mode: Client") && status.contains("Connected to: HostPlayer"), status);
            assertTrue(status.contains("Local proxy: localhost:25999"), status);
            // While connected, both a second connect and a create are refused.
            assertTrue(play("/tunnel connect " + token).contains("Already connected."));
            assertTrue(play("/tunnel create").contains("Already connected to a host."));

            // After stop, and after waiting for 25999 to be free, connect paste reuses the token
            // still on the clipboard and binds the same proxy port again.
            assertTrue(play("/tunnel stop").contains("Tunnel session stopped."));
            awaitPortsFree();
            assertTrue(play("/tunnel connect paste").contains("Connected!"));
            assertEchoes(25999, "three");
        }
    }

    @Test
    void statusScreenFollowsTheSession() {
        // The gui command and then the Tunnely button lead here. With no session the status screen
        // shows Inactive and offers no Stop Session button.
        String out = play("/tunnel gui", "click Tunnely");
        assertTrue(out.contains("Status: Inactive") && !out.contains("[Stop Session]"), out);
        assertTrue(out.contains("Tunnely - Alternative Version"), out);
        assertTrue(play("click Back").contains("[screen] Tunnel Status"));
        play("click Close", "/tunnel create 1 600 " + gamePort);

        assertTrue(play("/tunnel gui").contains("Mode: Host"));
        // Stop Session must end hosting and land on the title screen.
        assertTrue(play("click Stop Session").contains("[screen] Title Screen"));
        assertFalse(TunnelManager.getInstance().isHosting());
    }

    @Test
    void advancedScreenShowsItsTabs() {
        play("/tunnel create 1 600 " + gamePort);
        String out = play("/tunnel advanced");
        // The header and the button row are matched exactly, including the box-drawing separator
        // and the button order.
        assertTrue(out.contains("Mode: Host │ Peers: 0") && out.contains("[Close] [Tunnely] [Stop]"), out);
        assertTrue(play("click Metrics").contains("Traffic Statistics"));
        assertTrue(play("click Advanced").contains("Key Exchange: X25519 ECDH"));
        assertTrue(play("click Tunnely", "click Back").contains("Tunnely - Alternative Version"));
        play("click Stop");
        assertFalse(TunnelManager.getInstance().isHosting());
    }

    @Test
    void joinScreenConnectsCopiesAndJoins() throws Exception {
        try (TunnelServer host = new TunnelServer(freePort(), "127.0.0.1", gamePort, 4, 3600)) {
            host.start();
            // Join with nothing typed asks for a token instead of trying to connect.
            assertTrue(play("click Tunnely", "click Join").contains("Please enter a token"));
            String out = play("type " + host.getConnectionToken(), "click Join");
            assertTrue(out.contains("Connected! Use 127.0.0.1:25999 in Multiplayer."), out);
            assertTrue(out.contains("[connect] Connected to Tunnely P2P (127.0.0.1:25999)"), out);
            assertTrue(out.contains("[Open Multiplayer] [Copy Address]"), out);
            // Joining copies the proxy address. The clipboard is then overwritten, so only Copy
            // Address can put the address back for the second check.
            assertEquals("127.0.0.1:25999", clipboard());
            play("clipboard other", "click Copy Address");
            assertEquals("127.0.0.1:25999", clipboard());
            assertTrue(play("click Open Multiplayer").contains("[screen] Play Multiplayer"));
            // endsWith with the trailing newline requires the last printed line to be the button
            // row with Multiplayer and Tunnely.
            assertTrue(play("click Cancel", "click Tunnely", "click Cancel").endsWith("[Multiplayer] [Tunnely]\n"));
        }
    }

    @Test
    void diagnosticsShowTheLocalNetwork() {
        String out = play("/tunnel diagnostics");
        assertTrue(out.contains("Local IP: 127.0.0.1") && out.contains("Public IP: 127.0.0.1"), out);
        assertTrue(out.contains("Internet: ✓ Connected") && out.contains("NAT: ✓ Direct"), out);
        assertTrue(out.contains("Recommendation:"), out);
    }

    @Test
    void configReloadReadsTheFileAndResetRestoresDefaults() throws Exception {
        Path file = Path.of("config/tunnely-p2p.json");
        // Saving first makes sure the file exists and holds the current values before its text is
        // edited.
        TunnelConfig.getInstance().save();
        // The replace depends on the saved JSON writing the pair exactly as "showTokenInChat":
        // true. If the text differed, nothing would change and the assertion after reload would
        // fail.
        String edited = Files.readString(file).replace("\"showTokenInChat\": true", "\"showTokenInChat\": false");
        Files.writeString(file, edited);

        assertTrue(play("/tunnel config reload").contains("Configuration reloaded"));
        assertFalse(TunnelConfig.getInstance().showTokenInChat);
        // Reloading must leave the file byte for byte as edited.
        assertEquals(edited, Files.readString(file));
        assertTrue(play("/tunnel config reset").contains("Configuration reset to defaults"));
        // Reset restores the value in memory and also writes it back to the file.
        assertTrue(TunnelConfig.getInstance().showTokenInChat);
        assertTrue(Files.readString(file).contains("\"showTokenInChat\": true"));
    }
}
