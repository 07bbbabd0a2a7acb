/*
 * Registers the /tunnel command tree with Brigadier and implements each branch as a static handler
 * that reports through the command source and returns 1 on success or 0 on failure. Hosting and
 * joining go through the TunnelManager singleton. Create and both connect handlers refuse to start
 * while a session of either kind is active, and stop ends whichever one exists. Create works out
 * the local port to forward to, probing the running server by reflection, before it asks the
 * manager for a host session and its token. Token display in chat is gated by
 * shouldShowTokenInChat, while invite and connect paste move the token through the clipboard; the
 * remaining branches open screens, print diagnostics or touch TunnelConfig.
 */
package org.braretec.tunnelyP2p.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.net.ServerSocket;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;

import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.connection.PeerConnection;

/**
 * Command handlers for /tunnel commands
 */
public class TunnelCommands {
    
    /**
     * Register all tunnel commands
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Builds one literal root with a child per subcommand. Under create, each argument node
        // nests inside the previous one, so arguments are positional and can only be left off from
        // the right. With no arguments the defaults are 4 peers, 3600 seconds and -1, meaning no
        // port override, and ttl can only be given after maxPeers. Brigadier rejects values
        // outside the declared ranges (peers 1 to 32, ttl 60 to 86400, port 1 to 65535) before any
        // handler runs. Under connect, Brigadier prefers a matching literal, so the word paste
        // reaches connectFromClipboard instead of being read as a greedy token.
        dispatcher.register(class_2170.method_9247("tunnel")
            .then(class_2170.method_9247("create")
                .executes(ctx -> createTunnel(ctx, 4, 3600, -1))
                .then(class_2170.method_9244("maxPeers", IntegerArgumentType.integer(1, 32))
                    .executes(ctx -> createTunnel(ctx, IntegerArgumentType.getInteger(ctx, "maxPeers"), 3600, -1))
                    .then(class_2170.method_9244("ttl", LongArgumentType.longArg(60, 86400))
                        .executes(ctx -> createTunnel(ctx, 
                            IntegerArgumentType.getInteger(ctx, "maxPeers"),
                            LongArgumentType.getLong(ctx, "ttl"), -1))
                        .then(class_2170.method_9244("mcPort", IntegerArgumentType.integer(1, 65535))
                            .executes(ctx -> createTunnel(ctx,
                                IntegerArgumentType.getInteger(ctx, "maxPeers"),
                                LongArgumentType.getLong(ctx, "ttl"),
                                IntegerArgumentType.getInteger(ctx, "mcPort")))
                        )
                    )
                )
            )
            .then(class_2170.method_9247("token")
                .executes(TunnelCommands::showToken)
            )
            .then(class_2170.method_9247("invite")
                .executes(TunnelCommands::invitePlayer)
            )
            .then(class_2170.method_9247("connect")
                .then(class_2170.method_9244("token", StringArgumentType.greedyString())
                    .executes(ctx -> connectToHost(ctx, StringArgumentType.getString(ctx, "token")))
                )
                .then(class_2170.method_9247("paste")
                    .executes(TunnelCommands::connectFromClipboard)
                )
            )
            .then(class_2170.method_9247("stop")
                .executes(TunnelCommands::stopSession)
            )
            .then(class_2170.method_9247("status")
                .executes(TunnelCommands::showStatus)
            )
            .then(class_2170.method_9247("gui")
                .executes(TunnelCommands::openGui)
            )
            .then(class_2170.method_9247("advanced")
                .executes(TunnelCommands::openAdvancedGui)
            )
            .then(class_2170.method_9247("diagnostics")
                .executes(TunnelCommands::runDiagnostics)
            )
            .then(class_2170.method_9247("config")
                .then(class_2170.method_9247("reload")
                    .executes(TunnelCommands::reloadConfig)
                )
                .then(class_2170.method_9247("reset")
                    .executes(TunnelCommands::resetConfig)
                )
            )
        );
    }
    
    /**
     * /tunnel create [maxPeers] [ttl] [mcPort]
     */
    private static int createTunnel(CommandContext<class_2168> ctx, int maxPeers, long ttlSeconds, int overrideMcPort) {
        class_2168 source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();

        try {
            // Host and client modes exclude each other, so an active session of either kind blocks
            // a new host; 0 is this class's failure result.
            if (manager.isHosting()) {
                source.method_9213(class_2561.method_43470("§cAlready hosting a tunnel. Use /tunnel stop first."));
                return 0;
            }

            if (manager.isConnected()) {
                source.method_9213(class_2561.method_43470("§cAlready connected to a host. Use /tunnel stop first."));
                return 0;
            }

            // Default ports
            int bindPort = 25566;
            String minecraftHost = "localhost";
            // minecraftPort starts as the override when one was given (any value above 0, since
            // the default -1 means none) and otherwise as 25565; the detection below may replace
            // it.
            int minecraftPort = overrideMcPort > 0 ? overrideMcPort : 25565;
            if (overrideMcPort > 0) {
                source.method_9226(() -> class_2561.method_43470("§7Using provided MC port: §f" + overrideMcPort), false);
            }

            // Try to detect the actual Minecraft server port
            try {
                // Everything in this try is best effort: any Throwable, including a failure to get
                // the server, lands in the empty catch further down, and the code goes on with the
                // port chosen so far.
                net.minecraft.server.MinecraftServer server = source.method_9211();
                // Auto-detection runs only when method_3816 returns false and no override was
                // given. The else-if branch handles method_3816 returning true. With an override
                // on a server where it returns false, neither branch runs, so the override stands.
                if (!server.method_3816() && overrideMcPort <= 0) {
                    // Singleplayer integrated server: ensure LAN publish is enabled (optional)
                    // First, try to find a preferred free port for LAN
                    int requested = findFreeTcpPort();
                    // requested comes from findFreeTcpPort and is 0 if no socket could be opened;
                    // detectedPort stays 0 until some probe returns a positive value.
                    int detectedPort = 0;
                    boolean published = false;
                    try {
                        // 1) Check whether the world is already published to LAN
                        try {
                            // method_3860 is looked up reflectively. Only a Boolean true result
                            // counts as already published, and any failure leaves published false,
                            // so the open attempt below still runs.
                            Object res = server.getClass().getMethod("method_3860").invoke(server);
                            if (res instanceof Boolean && (Boolean) res) {
                                published = true;
                            }
                        } catch (Throwable ignored) {}
                        // 2) Otherwise try to publish/open to LAN with our requested port
                        if (!published) {
                            try {
                                // The open call is tried under the name method_3763 first. Only if
                                // that name is missing (NoSuchMethodException) is it retried as
                                // openToLan, with the same parameter types and arguments. A false
                                // result or any other failure leaves published false without a
                                // message, and the poll below runs either way.
                                boolean ok = (boolean) server.getClass().getMethod("method_3763", net.minecraft.class_1934.class, boolean.class, int.class)
                                        .invoke(server, net.minecraft.class_1934.field_9215, true, requested);
                                if (ok) {
                                    published = true;
                                    source.method_9226(() -> class_2561.method_43470("§aOpened LAN server (SURVIVAL, cheats ON) on port §f" + requested), false);
                                }
                            } catch (NoSuchMethodException e) {
                                // Older naming
                                try {
                                    boolean ok = (boolean) server.getClass().getMethod("openToLan", net.minecraft.class_1934.class, boolean.class, int.class)
                                            .invoke(server, net.minecraft.class_1934.field_9215, true, requested);
                                    if (ok) {
                                        published = true;
                                        source.method_9226(() -> class_2561.method_43470("§aOpened LAN server (SURVIVAL, cheats ON) on port §f" + requested), false);
                                    }
                                } catch (Throwable ignored) {}
                            }
                        }
                    } catch (Throwable ignored) {}
                    // 3) Poll for actual bound port, if any
                    for (int i = 0; i < 50 && detectedPort <= 0; i++) {
                        // Polls at most 50 times, sleeping 100 ms after each miss, so an
                        // undetected port holds this command for about five seconds before the
                        // fallback. Each round first calls the no-argument server methods in array
                        // order, then the same kind of methods on the object returned by
                        // getConnection or getNetworkIo; the first positive int wins. getMethod
                        // only finds public methods, and a result that is not an Integer fails the
                        // cast and is skipped.
                        try {
                            // Try several heuristics
                            String[] srvMethods = {"method_3756", "getPort", "getServerPort", "getPublishedPort"};
                            for (String m : srvMethods) {
                                try {
                                    int p = (int) server.getClass().getMethod(m).invoke(server);
                                    if (p > 0) { detectedPort = p; break; }
                                } catch (Throwable ignored) {}
                            }
                            // This break leaves the polling loop itself, so there is no sleep when
                            // a server method already gave the port.
                            if (detectedPort > 0) break;
                            // Network IO accessor
                            String[] connAccessors = {"getConnection", "getNetworkIo"};
                            for (String acc : connAccessors) {
                                try {
                                    Object connection = server.getClass().getMethod(acc).invoke(server);
                                    if (connection != null) {
                                        String[] connMethods = {"getServerPort", "getLocalPort", "getPort"};
                                        for (String cm : connMethods) {
                                            try {
                                                int p = (int) connection.getClass().getMethod(cm).invoke(connection);
                                                if (p > 0) { detectedPort = p; break; }
                                            } catch (Throwable ignored2) {}
                                        }
                                        // This break only leaves the accessor loop; the polling
                                        // loop then sleeps once more and stops on its detectedPort
                                        // condition.
                                        if (detectedPort > 0) break;
                                    }
                                } catch (Throwable ignored2) {}
                            }
                        } catch (Throwable ignored) {}
                        // An interrupt cuts the current sleep short but is swallowed, so polling
                        // simply continues.
                        try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                    }
                    // 4) Fallback: use the requested port if we couldn't detect, to produce a working default
                    if (detectedPort > 0) {
                        // Example: a probe returning 51234 makes that the forwarding target. If
                        // all 50 rounds fail, requested is used instead; that is the port offered
                        // to the open call, if one was made.
                        minecraftPort = detectedPort;
                    } else {
                        minecraftPort = requested;
                        System.out.println("[TunnelCommands] Falling back to requested LAN port: " + requested);
                    }
                } else if (server.method_3816()) {
                    // Dedicated/dev server: prefer server-configured port
                    int detected = server.method_3756();
                    // Here a positive value from method_3756 replaces minecraftPort, including a
                    // port given as an argument.
                    if (detected > 0) minecraftPort = detected;
                }
            } catch (Throwable ignored) {}
            // Copied to a final local because the lambdas below can only capture effectively final
            // variables, and minecraftPort is reassigned above.
            final int mcPortFinal = minecraftPort;

            // A failure here throws into the catch at the bottom, so none of the success lines are
            // sent; the returned token is what the copy link and invite use.
            String token = manager.createHostSession(bindPort, minecraftHost, minecraftPort, maxPeers, ttlSeconds);

            source.method_9226(() -> class_2561.method_43470("§a§l✓ Tunnel Created!"), false);
            source.method_9226(() -> class_2561.method_43470("§7Max Peers: §f" + maxPeers), false);
            // The TTL is shown rounded down to its largest unit; for example, 5400 seconds prints
            // as 1h.
            source.method_9226(() -> class_2561.method_43470("§7TTL: §f" + formatDuration(ttlSeconds)), false);
            source.method_9226(() -> class_2561.method_43470("§7Listening on port: §f" + bindPort), false);
            source.method_9226(() -> class_2561.method_43470("§7Forwarding to local server: §flocalhost:" + mcPortFinal), false);
            // Any positive port other than 25565 is reported as detected, so an override such as
            // 25570 also prints this line. With 25565 the hint about opening to LAN or passing a
            // port is shown instead.
            if (mcPortFinal > 0 && mcPortFinal != 25565) {
                source.method_9226(() -> class_2561.method_43470("§7Detected LAN port: §f" + mcPortFinal), false);
            } else {
                source.method_9226(() -> class_2561.method_43470("§8If singleplayer, ensure your world is opened to LAN or pass a port: /tunnel create <peers> <ttl> <mcPort>."), false);
            }
            source.method_9226(() -> class_2561.method_43470("§8Tip: If singleplayer, open your world to LAN; this auto-detects the LAN port."), false);
            source.method_9226(() -> class_2561.method_43470(""), false);
            
            // Show a clickable token in chat when allowed
            if (shouldShowTokenInChat()) {
                // The token is placed only in the class_2558 payload, never in the visible text,
                // so the chat line itself does not print it.
                class_2561 tokenComponent = class_2561.method_43470("§e§l[CLICK TO COPY TOKEN]")
                    .method_10862(class_2583.field_24360
                        .method_10958(new class_2558(
                            class_2558.class_2559.field_21462,
                            token
                        ))
                        .method_10949(new class_2568(
                            class_2568.class_5247.field_24342,
                            class_2561.method_43470("§7Click to copy connection token")
                        ))
                    );
                source.method_9226(() -> tokenComponent, false);
                source.method_9226(() -> class_2561.method_43470("§7Share this token with friends to allow them to connect."), false);
            } else {
                // Token hidden but can be copied via /tunnel invite
                source.method_9226(() -> class_2561.method_43470("§7Token generated (not shown for privacy)."), false);
            }
            source.method_9226(() -> class_2561.method_43470("§7Use §f/tunnel invite §7to copy token to clipboard."), false);
            source.method_9226(() -> class_2561.method_43470("§7Clients can use §f/tunnel connect paste §7to read token from clipboard."), false);
            
            return 1;
        } catch (Exception e) {
            // Any Exception from the checks, createHostSession or the messages ends here with
            // result 0 and a stack trace on standard error. Throwables from the port probe never
            // get this far because they are caught above.
            source.method_9213(class_2561.method_43470("§cFailed to create tunnel: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }
    
    /**
     * /tunnel token
     */
    private static int showToken(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();
        
        // Only the hosting side has a token, and getActiveServer is read only after isHosting
        // returns true.
        if (!manager.isHosting()) {
            source.method_9213(class_2561.method_43470("§cNo active tunnel. Use /tunnel create first."));
            return 0;
        }
        
        String token = manager.getActiveServer().getConnectionToken();
        source.method_9226(() -> class_2561.method_43470("§a§lConnection Token:"), false);
        
        // Only show the token in chat if allowed by config
        if (shouldShowTokenInChat()) {
            // Show clickable token
            class_2561 tokenComponent = class_2561.method_43470("§e§l[CLICK TO COPY TOKEN]")
                .method_10862(class_2583.field_24360
                    .method_10958(new class_2558(
                        class_2558.class_2559.field_21462,
                        token
                    ))
                    .method_10949(new class_2568(
                        class_2568.class_5247.field_24342,
                        class_2561.method_43470("§7Click to copy connection token")
                    ))
                );
            source.method_9226(() -> tokenComponent, false);
        } else {
            // Hide token, only allow copying
            source.method_9226(() -> class_2561.method_43470("§7Token hidden for privacy. Use §f/tunnel invite §7to copy to clipboard."), false);
        }
        return 1;
    }
    
    /**
     * /tunnel invite
     */
    private static int invitePlayer(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();
        
        if (!manager.isHosting()) {
            source.method_9213(class_2561.method_43470("§cNo active tunnel. Use /tunnel create first."));
            return 0;
        }
        
        String token = manager.getActiveServer().getConnectionToken();
        // A null or empty token stops here, before any clipboard is touched.
        if (token == null || token.isEmpty()) {
            source.method_9213(class_2561.method_43470("§cFailed to generate token."));
            return 0;
        }

        // The outer catch handles Exceptions raised while sending the fallback messages. The inner
        // catch takes any Throwable from the Minecraft clipboard path, which also covers errors
        // such as NoClassDefFoundError that catching Exception would miss.
        try {
            try {
                // Prefer Minecraft client clipboard
                net.minecraft.class_310.method_1551().field_1774.method_1455(token);
                source.method_9226(() -> class_2561.method_43470("§a✓ Token copied to clipboard!"), false);
                source.method_9226(() -> class_2561.method_43470("§7Share it with friends to let them connect."), false);
                return 1;
            } catch (Throwable mcError) {
                // Fallback: try Java Toolkit clipboard
                try {
                    // The AWT fallback succeeds only if the toolkit and its system clipboard are
                    // both non-null and setContents does not throw. In a headless JVM
                    // getSystemClipboard throws HeadlessException, which lands in the empty catch.
                    java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
                    if (toolkit != null) {
                        java.awt.datatransfer.Clipboard clipboard = toolkit.getSystemClipboard();
                        if (clipboard != null) {
                            clipboard.setContents(new java.awt.datatransfer.StringSelection(token), null);
                            source.method_9226(() -> class_2561.method_43470("§a✓ Token copied to clipboard!"), false);
                            source.method_9226(() -> class_2561.method_43470("§7Share it with friends to let them connect."), false);
                            return 1;
                        }
                    }
                } catch (Throwable awtError) {
                    // Fall through to error message
                }
                // If clipboard not available, show the token for manual copying
                source.method_9213(class_2561.method_43470("§cClipboard unavailable. Token must be copied manually."));
                // When neither clipboard works, the token is printed as plain chat text, whatever
                // shouldShowTokenInChat would return.
                source.method_9226(() -> class_2561.method_43470("§7Token: §f" + token), false);
                return 0;
            }
        } catch (Exception e) {
            // Falls back to the exception's simple class name when it has no message, so the chat
            // line always names a cause.
            String errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            source.method_9213(class_2561.method_43470("§cFailed to copy to clipboard: " + errorMsg));
            source.method_9226(() -> class_2561.method_43470("§7Token: §f" + token), false);
            e.printStackTrace();
            return 0;
        }
    }
    
    /**
     * /tunnel connect <token>
     */
    private static int connectToHost(CommandContext<class_2168> ctx, String token) {
        class_2168 source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();
        
        try {
            if (manager.isConnected()) {
                source.method_9213(class_2561.method_43470("§cAlready connected. Use /tunnel stop first."));
                return 0;
            }
            
            if (manager.isHosting()) {
                source.method_9213(class_2561.method_43470("§cCurrently hosting. Use /tunnel stop first."));
                return 0;
            }
            
            net.minecraft.class_3222 player = source.method_44023();
            // Stops when method_44023 returns null, because the player's method_5667 and
            // method_5477 values are needed for connectToHost below.
            if (player == null) {
                source.method_9213(class_2561.method_43470("§cThis command must be run by a player."));
                return 0;
            }
            
            int localPort = 25999;  // Local proxy port
            
            source.method_9226(() -> class_2561.method_43470("§eConnecting to host..."), false);
            
            // Runs synchronously; the Connected lines print only if connectToHost returns without
            // throwing, and otherwise the catch reports the message.
            manager.connectToHost(token, localPort, player.method_5667(), player.method_5477().getString());
            
            source.method_9226(() -> class_2561.method_43470("§a§l✓ Connected!"), false);
            source.method_9226(() -> class_2561.method_43470("§7Local proxy: §flocalhost:" + localPort), false);
            source.method_9226(() -> class_2561.method_43470("§7Add server: §f127.0.0.1:" + localPort), false);
            source.method_9226(() -> class_2561.method_43470("§aConnect your Minecraft client to that address to join!"), false);
            
            return 1;
        } catch (Exception e) {
            source.method_9213(class_2561.method_43470("§cConnection failed: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * /tunnel connect paste — connects using the token from the clipboard
     */
    private static int connectFromClipboard(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();
        
        try {
            // Unlike connectToHost, this handler checks for a player before the session checks, so
            // a non-player source gets the player error even while a session is active.
            net.minecraft.class_3222 player = source.method_44023();
            if (player == null) {
                source.method_9213(class_2561.method_43470("§cThis command must be run by a player."));
                return 0;
            }

            if (manager.isConnected()) {
                source.method_9213(class_2561.method_43470("§cAlready connected. Use /tunnel stop first."));
                return 0;
            }

            if (manager.isHosting()) {
                source.method_9213(class_2561.method_43470("§cCurrently hosting. Use /tunnel stop first."));
                return 0;
            }

            String token = null;
            try {
                // The Minecraft clipboard is tried first and any Throwable is ignored; a null
                // result or a failure falls through to AWT.
                token = net.minecraft.class_310.method_1551().field_1774.method_1460();
            } catch (Throwable ignored) {}
            if (token == null) {
                // Fallback to AWT clipboard if Minecraft clipboard not available
                try {
                    java.awt.datatransfer.Clipboard cb = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
                    // getData with stringFlavor returns the clipboard text. A clipboard with no
                    // text, or no clipboard at all, makes it throw, which is reported and returns
                    // 0.
                    Object data = cb.getData(java.awt.datatransfer.DataFlavor.stringFlavor);
                    token = data != null ? data.toString() : null;
                } catch (Exception ex) {
                    source.method_9213(class_2561.method_43470("§cClipboard not available: " + ex.getMessage()));
                    return 0;
                }
            }
            // Whitespace-only text counts as empty. A non-blank token is passed on as read,
            // without trimming, so surrounding spaces or newlines reach connectToHost.
            if (token == null || token.trim().isEmpty()) {
                source.method_9213(class_2561.method_43470("§cClipboard is empty or doesn't contain a token."));
                return 0;
            }

            // This is the same fixed proxy port as connectToHost, so both connect paths give the
            // user the same address.
            int localPort = 25999;  // Local proxy port
            source.method_9226(() -> class_2561.method_43470("§eConnecting to host..."), false);
            manager.connectToHost(token, localPort, player.method_5667(), player.method_5477().getString());
            
            source.method_9226(() -> class_2561.method_43470("§a§l✓ Connected!"), false);
            source.method_9226(() -> class_2561.method_43470("§7Local proxy: §flocalhost:" + localPort), false);
            source.method_9226(() -> class_2561.method_43470("§7Add server: §f127.0.0.1:" + localPort), false);
            source.method_9226(() -> class_2561.method_43470("§aConnect your Minecraft client to that address to join!"), false);
            return 1;
        } catch (Exception e) {
            source.method_9213(class_2561.method_43470("§cConnection failed: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }
    
    /**
     * /tunnel stop
     */
    private static int stopSession(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();
        
        // Refuses only when neither mode is active; stopAll then ends whichever session exists, so
        // one command covers both host and client.
        if (!manager.isHosting() && !manager.isConnected()) {
            source.method_9213(class_2561.method_43470("§cNo active tunnel session."));
            return 0;
        }
        
        manager.stopAll();
        source.method_9226(() -> class_2561.method_43470("§a✓ Tunnel session stopped."), false);
        return 1;
    }
    
    /**
     * /tunnel status
     */
    private static int showStatus(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();
        
        // The status snapshot decides the layout: inactive, host or client. A mode string other
        // than host or client prints only the header and footer.
        TunnelManager.SessionStatus status = manager.getStatus();
        source.method_9226(() -> class_2561.method_43470("§b§l═══ Tunnel Status ═══"), false);
        
        // An inactive status still returns 1, since printing the state succeeded.
        if (!status.active) {
            source.method_9226(() -> class_2561.method_43470("§7Mode: §cInactive"), false);
            source.method_9226(() -> class_2561.method_43470("§7Use §f/tunnel create §7to host or §f/tunnel connect §7to join."), false);
            return 1;
        }
        
        if ("host".equals(status.mode)) {
            source.method_9226(() -> class_2561.method_43470("§7Mode: §aHost"), false);
            source.method_9226(() -> class_2561.method_43470("§7Connected Peers: §f" + status.peerCount), false);
            
            if (status.peerCount > 0) {
                source.method_9226(() -> class_2561.method_43470("§7Peers:"), false);
                // Each peer gets one line with its name and its sent and received totals formatted
                // by formatBytes; for example, 2048 sent and 500 received prints ↑ 2.0 KB ↓ 500B.
                // peerInfo is a fresh local on each iteration, so each lambda captures its own
                // line.
                for (PeerConnection peer : manager.getConnectedPeers()) {
                    String peerInfo = String.format("  §f%s §7(↑ %s ↓ %s)",
                        peer.getPeerName(),
                        formatBytes(peer.getBytesSent()),
                        formatBytes(peer.getBytesReceived()));
                    source.method_9226(() -> class_2561.method_43470(peerInfo), false);
                }
            }
        } else if ("client".equals(status.mode)) {
            source.method_9226(() -> class_2561.method_43470("§7Mode: §aClient"), false);
            source.method_9226(() -> class_2561.method_43470("§7Connected to: §f" + status.hostName), false);
            source.method_9226(() -> class_2561.method_43470("§7Local proxy: §flocalhost:" + status.localPort), false);
            source.method_9226(() -> class_2561.method_43470("§7Data sent: §f" + formatBytes(status.bytesSent)), false);
            source.method_9226(() -> class_2561.method_43470("§7Data received: §f" + formatBytes(status.bytesReceived)), false);
        }
        
        source.method_9226(() -> class_2561.method_43470("§b§l═══════════════════"), false);
        return 1;
    }
    
    /**
     * /tunnel gui
     */
    private static int openGui(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        
        // The screen needs a player source, and this check runs before anything touches class_310.
        if (source.method_44023() == null) {
            source.method_9213(class_2561.method_43470("§cThis command must be run by a player."));
            return 0;
        }
        
        try {
            // Open GUI on client thread
            net.minecraft.class_310.method_1551().execute(() -> {
                net.minecraft.class_310.method_1551().method_1507(
                    new org.braretec.tunnelyP2p.gui.TunnelStatusScreen(net.minecraft.class_310.method_1551().field_1755)
                );
            });
            // Returns 1 as soon as the task is queued. method_1507 runs later inside the execute
            // task, so failures there never reach the catch below.
            return 1;
        } catch (Exception e) {
            source.method_9213(class_2561.method_43470("§cFailed to open GUI: " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * /tunnel advanced
     */
    private static int openAdvancedGui(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        
        if (source.method_44023() == null) {
            source.method_9213(class_2561.method_43470("§cThis command must be run by a player."));
            return 0;
        }
        
        try {
            // Open advanced status GUI on client thread
            net.minecraft.class_310.method_1551().execute(() -> {
                net.minecraft.class_310.method_1551().method_1507(
                    new org.braretec.tunnelyP2p.gui.AdvancedStatusScreen(net.minecraft.class_310.method_1551().field_1755)
                );
            });
            // Same pattern as openGui but with AdvancedStatusScreen; 1 means the screen was
            // queued, not that it is shown.
            return 1;
        } catch (Exception e) {
            source.method_9213(class_2561.method_43470("§cFailed to open GUI: " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * /tunnel diagnostics
     */
    private static int runDiagnostics(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        
        source.method_9226(() -> class_2561.method_43470("§e§lRunning network diagnostics..."), false);
        
        // runDiagnostics runs synchronously on the calling thread, and every field printed below
        // is read from the single report it returns.
        org.braretec.tunnelyP2p.diagnostics.NetworkDiagnostics.DiagnosticReport report = 
            org.braretec.tunnelyP2p.diagnostics.NetworkDiagnostics.runDiagnostics();
        
        source.method_9226(() -> class_2561.method_43470("§b§l═══ Network Diagnostics ═══"), false);
        source.method_9226(() -> class_2561.method_43470("§7Local IP: §f" + report.localIP), false);
        source.method_9226(() -> class_2561.method_43470("§7Public IP: §f" + (report.publicIP != null ? report.publicIP : "Unknown")), false);
        source.method_9226(() -> class_2561.method_43470("§7Internet: " + (report.hasInternet ? "§a✓ Connected" : "§c✗ No connection")), false);
        
        // STUN details print only when the host is behind NAT and the STUN probe produced a mapped
        // public IP; behind NAT without one, the no-response line appears instead.
        if (report.behindNAT) {
            source.method_9226(() -> class_2561.method_43470("§7NAT: §e⚠ Behind NAT (" + report.natType.getDescription() + ")"), false);
            if (report.stunOk && report.mappedPublicIP != null) {
                source.method_9226(() -> class_2561.method_43470("§8• STUN mapping: §7" + report.mappedPublicIP + ":" + report.mappedPublicPort), false);
                source.method_9226(() -> class_2561.method_43470("§8• Port-preserving: §7" + (report.stunPortPreserving ? "Yes" : "No") + " §8│ Varies across servers: §7" + (report.stunMappingVaries ? "Yes" : "No")), false);
                // Reliability is a fraction scaled to a percent and truncated by the int cast; for
                // example, 0.6667 prints 66%.
                source.method_9226(() -> class_2561.method_43470("§8• STUN reachability: §7" + report.stunSuccessful + "/" + report.stunTotal + " (" + (int)(report.stunReliability*100.0) + "%)"), false);
                if (report.stunMappings != null && !report.stunMappings.isEmpty()) {
                    // Present a compact list, limited to 3 entries
                    StringBuilder sb = new StringBuilder();
                    // Shows at most three mappings joined by commas; for example, five mappings
                    // print the first three followed by …+2 more.
                    int show = Math.min(report.stunMappings.size(), 3);
                    for (int i = 0; i < show; i++) {
                        sb.append(report.stunMappings.get(i).toString());
                        if (i + 1 < show) sb.append(", ");
                    }
                    if (report.stunMappings.size() > show) sb.append(" …+" ).append(report.stunMappings.size() - show).append(" more");
                    String mappingsStr = sb.toString();
                    source.method_9226(() -> class_2561.method_43470("§8• STUN mappings: §7" + mappingsStr), false);
                }
                if (report.natReason != null && !report.natReason.isEmpty()) {
                    source.method_9226(() -> class_2561.method_43470("§8• Reason: §7" + report.natReason), false);
                }
            } else {
                source.method_9226(() -> class_2561.method_43470("§8• STUN: §7No response from servers (UDP may be blocked)"), false);
            }
        } else {
            source.method_9226(() -> class_2561.method_43470("§7NAT: §a✓ Direct"), false);
        }
        
        source.method_9226(() -> class_2561.method_43470("§7UPnP: " + (report.upnpAvailable ? "§a✓ Available" : "§c✗ Not available")), false);
        source.method_9226(() -> class_2561.method_43470("§7Firewall: " + (report.firewallDetected ? "§e⚠ Detected" : "§a✓ None detected")), false);
        
        // The ports line is skipped entirely when availablePorts is empty.
        if (!report.availablePorts.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§7Available ports: §f" + report.availablePorts), false);
        }
        
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("§6Recommendation:"), false);
        source.method_9226(() -> class_2561.method_43470("§7" + report.getRecommendation()), false);
        
        source.method_9226(() -> class_2561.method_43470("§b§l═══════════════════"), false);
        
        return 1;
    }
    
    /**
     * /tunnel config reload
     */
    private static int reloadConfig(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        
        try {
            // Exceptions from reload are reported in chat with result 0, and unlike the session
            // commands no stack trace is printed.
            org.braretec.tunnelyP2p.config.TunnelConfig.reload();
            source.method_9226(() -> class_2561.method_43470("§a✓ Configuration reloaded"), false);
            return 1;
        } catch (Exception e) {
            source.method_9213(class_2561.method_43470("§cFailed to reload config: " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * /tunnel config reset
     */
    private static int resetConfig(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        
        try {
            // Failures are reported the same way as reload, with result 0 and no stack trace.
            org.braretec.tunnelyP2p.config.TunnelConfig.getInstance().resetToDefaults();
            source.method_9226(() -> class_2561.method_43470("§a✓ Configuration reset to defaults"), false);
            return 1;
        } catch (Exception e) {
            source.method_9213(class_2561.method_43470("§cFailed to reset config: " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * Format duration in human-readable form
     */
    private static String formatDuration(long seconds) {
        // Integer division rounds down to the largest unit: 45 gives 45s, 90 gives 1m and 7199
        // gives 1h. create's ttl is at least 60, so it never shows seconds there.
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return (seconds / 60) + "m";
        return (seconds / 3600) + "h";
    }
    
    /**
     * Format bytes in human-readable form
     */
    private static String formatBytes(long bytes) {
        // Thresholds step by 1024, and each larger unit keeps one decimal: 1536 gives 1.5 KB and
        // 5000000 gives 4.8 MB. 1024*1024*1024 still fits in an int, so that comparison does not
        // overflow. String.format uses the default locale, so the decimal mark may be a comma.
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    // Try to find a free TCP port; returns 0 on error
    private static int findFreeTcpPort() {
        // Binding port 0 lets the operating system pick a free ephemeral port. try-with-resources
        // closes the socket when the block ends, so only the number is returned.
        try (ServerSocket ss = new ServerSocket(0)) {
            ss.setReuseAddress(true);
            return ss.getLocalPort();
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Check if tokens should be shown in chat
     * 
     * @return true if enabled in config or debug mode is on; true if the config can't be checked
     */
    private static boolean shouldShowTokenInChat() {
        // When Architectury is absent, the class lookup throws ClassNotFoundException; that, like
        // any failure in getInstance, falls into the catch and yields true. When the config is
        // readable, the token shows if either showTokenInChat or debug is set.
        try {
            // Requires the Architectury platform to be present
            Class.forName("dev.architectury.platform.Platform");
            
            org.braretec.tunnelyP2p.config.TunnelConfig config = 
                org.braretec.tunnelyP2p.config.TunnelConfig.getInstance();
            
            // Show tokens if explicitly enabled in config OR in debug mode
            return config.showTokenInChat || config.debug;
        } catch (Throwable e) {
            // If we can't check, default to showing (tokens must be shared)
            return true;
        }
    }
}
