/*
 * Runs the host side of a peer tunnel: it listens on a TCP port, authenticates each incoming peer
 * through a handshake and an encrypted challenge, then relays the peer's decrypted stream data to
 * a local TCP server and sends that server's replies back. The constructor creates the session id
 * and key pair and can map the port through UPnP, start() opens the listening socket and the
 * accept loop, and close() tears everything down. Authenticated peers are kept by player UUID, and
 * each peer owns a map of forwarders keyed by connection id, each with its own socket and two
 * single-thread executors. The token is built once, lazily, and the same encoded form is handed
 * out and hashed during handshakes.
 */
package org.braretec.tunnelyP2p.connection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.crypto.CryptoManager;
import org.braretec.tunnelyP2p.crypto.KeyPairHolder;
import org.braretec.tunnelyP2p.crypto.SessionKeys;
import org.braretec.tunnelyP2p.nat.NATTraversal;
import org.braretec.tunnelyP2p.protocol.AuthChallengeMessage;
import org.braretec.tunnelyP2p.protocol.AuthResponseMessage;
import org.braretec.tunnelyP2p.protocol.ErrorMessage;
import org.braretec.tunnelyP2p.protocol.HandshakeMessage;
import org.braretec.tunnelyP2p.protocol.ProtocolMessage;
import org.braretec.tunnelyP2p.protocol.StreamAckMessage;
import org.braretec.tunnelyP2p.protocol.StreamCloseMessage;
import org.braretec.tunnelyP2p.protocol.StreamDataMessage;
import org.braretec.tunnelyP2p.token.ConnectionToken;
import org.braretec.tunnelyP2p.token.TokenCodec;
import org.braretec.tunnelyP2p.util.Log;

/**
 * Server-side tunnel manager.
 * Accepts connections, manages authentication, and forwards traffic
 * to the local Minecraft server.
 */
public class TunnelServer implements AutoCloseable {

    /**
     * Local port the ServerSocket listens on; it also becomes the advertised public port when no
     * UPnP mapping succeeded, and is always the local port in the token.
     */
    private final int bindPort;
    private final String minecraftServerHost;
    private final int minecraftServerPort;
    /**
     * Compared only against authenticated peers in connectedPeers, so sockets still in the
     * handshake are not counted.
     */
    private final int maxPeers;

    private final KeyPairHolder hostKeyPair;
    /**
     * Random per server instance; a handshake must carry exactly this id or it is refused with
     * error code 1.
     */
    private final UUID sessionId;
    private final long ttlSeconds;

    private final String publicIP;
    /**
     * External port returned by UPnP, or -1 when UPnP is disabled; upnpSuccess is true only for a
     * value above zero.
     */
    private final int mappedPort;
    private final String localIP;
    private final boolean upnpSuccess;

    /**
     * Volatile so the double-checked locking in getOrCreateToken publishes a fully built token to
     * other threads.
     */
    private volatile ConnectionToken cachedToken; // Lazy generation
    private ServerSocket serverSocket;
    /**
     * Keyed by player UUID, so at most one connection per player is kept; a newer login replaces
     * the older one.
     */
    private final Map<UUID, PeerConnection> connectedPeers;
    /**
     * Per-peer map from connection id to forwarder; the inner map is created on the first data
     * message for that peer.
     */
    private final Map<PeerConnection, Map<Integer, MinecraftForwarder>> forwarders;

    /**
     * Guards start() and close() with compareAndSet so each body runs once per state change.
     */
    private final AtomicBoolean running;
    private final ExecutorService executor;
    private final NATTraversal natTraversal;

    private Thread shutdownHook;

    private int nextConnectionId = 1;

    public TunnelServer(int bindPort, String minecraftServerHost, int minecraftServerPort,
                        int maxPeers, long ttlSeconds)
            throws GeneralSecurityException, UnknownHostException {
        this.connectedPeers = new ConcurrentHashMap<>();
        this.forwarders = new ConcurrentHashMap<>();
        this.running = new AtomicBoolean(false);
        // Runs the accept loop plus one task per incoming socket for its handshake.
        this.executor = Executors.newCachedThreadPool();
        this.natTraversal = new NATTraversal();
        this.bindPort = bindPort;
        this.minecraftServerHost = minecraftServerHost;
        this.minecraftServerPort = minecraftServerPort;
        this.maxPeers = maxPeers;
        this.ttlSeconds = ttlSeconds;

        this.sessionId = UUID.randomUUID();
        this.hostKeyPair = CryptoManager.generateKeyPair();

        if (TunnelConfig.getInstance().enableUPnP) {
            Log.d("[TunnelServer] Attempting UPnP port mapping...");
            this.mappedPort = natTraversal.openPortUPnP(bindPort, 0, "TunnelyP2P Tunnel");
        } else {
            this.mappedPort = -1;
        }
        // Example: a UPnP result of 25000 sets upnpSuccess, while the -1 used when UPnP is
        // disabled leaves it false.
        this.upnpSuccess = mappedPort > 0;

        // A null public IP only skips the log line; the token still carries whatever value was
        // returned.
        this.publicIP = NATTraversal.getPublicIP();
        if (publicIP != null) {
            Log.d("[TunnelServer] Detected public IP: " + publicIP);
        }

        this.localIP = NATTraversal.getLocalIP();
        Log.d("[TunnelServer] Local IP: " + localIP);

        this.cachedToken = null;
    }

    /**
     * The socket is bound before the accept task is submitted because acceptLoop reads
     * serverSocket immediately; a second call while running does nothing.
     */
    public void start() throws IOException {
        if (running.compareAndSet(false, true)) {
            serverSocket = new ServerSocket(bindPort);
            executor.submit(this::acceptLoop);

            // Add shutdown hook to close UPnP port on JVM exit
            shutdownHook = new Thread(() -> {
                Log.d("[TunnelServer] Shutdown hook triggered - cleaning up resources");
                try {
                    natTraversal.closePort();
                } catch (Exception e) {
                    Log.e("[TunnelServer] Error during shutdown hook cleanup: " + e.getMessage());
                }
            });
            // The hook only releases the port mapping; close() removes it so the same cleanup is
            // not repeated at JVM exit.
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
    }

    /**
     * Returns the encoded token; when neither includeLocalIPInToken nor debug is set, a copy with
     * the local IP and port nulled is encoded instead. Any Throwable during filtering, such as the
     * config being unavailable, falls back to the full token. Handshakes hash this same string, so
     * which form peers must present depends on the config at the time each handshake is checked.
     */
    public String getConnectionToken() {
        // Get the full token; privacy filtering is applied below
        ConnectionToken token = getOrCreateToken();

        try {
            TunnelConfig config = TunnelConfig.getInstance();
            // Only include local IP in token if explicitly enabled
            // or if debug mode is enabled
            if (!config.includeLocalIPInToken && !config.debug) {
                // Create new token with filtered NAT info (exclude local IP/port)
                ConnectionToken.NATInfo filteredNatInfo = new ConnectionToken.NATInfo(
                    token.getNatInfo().getPublicIP(),
                    token.getNatInfo().getPublicPort(),
                    null, // Don't include local IP
                    null, // Don't include local port
                    token.getNatInfo().isUpnpSuccess(),
                    token.getNatInfo().getUdpPorts()
                );

                // Every other field is copied unchanged, including the signature, so only the NAT
                // info differs from the cached token.
                ConnectionToken filteredToken = new ConnectionToken(
                    token.getSessionId(),
                    token.getHostPublicKey(),
                    filteredNatInfo,
                    token.getTimestamp(),
                    token.getTtlSeconds(),
                    token.getHostPlayerUUID(),
                    token.getHostPlayerName(),
                    token.getSignature()
                );

                return TokenCodec.encode(filteredToken);
            }
        } catch (Throwable e) {
            Log.d("[TunnelServer] Privacy filtering unavailable, using full token: " + e.getMessage());
        }

        // Return full token (local IP enabled, debug mode or config unavailable)
        return TokenCodec.encode(token);
    }

    /**
     * Double-checked locking builds the token once; its timestamp is taken at the first call, so
     * the TTL counts from the first request rather than from construction.
     */
    private ConnectionToken getOrCreateToken() {
        if (cachedToken == null) {
            synchronized (this) {
                if (cachedToken == null) {
                    // Example: with bindPort 7777 and a UPnP mapping of 25000, the public port is
                    // 25000 and the local port 7777; without UPnP both are 7777. The UDP port list
                    // starts empty.
                    ConnectionToken.NATInfo natInfo = new ConnectionToken.NATInfo(
                        publicIP,
                        upnpSuccess ? mappedPort : bindPort,
                        localIP,
                        bindPort,
                        upnpSuccess,
                        new ArrayList<>()
                    );

                    cachedToken = new ConnectionToken(
                        sessionId,
                        hostKeyPair.getPublicKeyBytes(),
                        natInfo,
                        System.currentTimeMillis() / 1000,
                        ttlSeconds,
                        UUID.randomUUID(),
                        "HostPlayer",
                        null
                    );
                    Log.d("[TunnelServer] Token generated lazily");
                }
            }
        }
        return cachedToken;
    }

    /**
     * Blocks in accept(); close() clears running and then closes the socket, so the resulting
     * IOException ends the loop without being printed.
     */
    private void acceptLoop() {
        try {
            while (running.get() && !serverSocket.isClosed()) {
                final Socket clientSocket = serverSocket.accept();

                // Over-limit sockets are closed at once without an error message.
                if (connectedPeers.size() >= maxPeers) {
                    clientSocket.close();
                    continue;
                }

                executor.submit(() -> {
                    handleNewConnection(clientSocket);
                });
            }
        } catch (IOException e) {
            if (running.get()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enforces the protocol order: handshake frame, session id check (error 1), token hash check
     * (error 2), challenge with a fresh nonce, auth response, then nonce decryption (error 3 on a
     * cryptographic failure, 4 on mismatch). Only after all checks pass is the socket handed to a
     * PeerConnection and left open; any other exception closes it.
     */
    private void handleNewConnection(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());

            byte[] data;
            try {
                data = readFrame(in);
            } catch (EOFException eof) {
                // Probing connection or client closed without data - drop silently
                socket.close();
                return;
            }

            // A first message that is not a handshake closes the socket without any error reply.
            ProtocolMessage msg = ProtocolMessage.deserialize(data);
            if (!(msg instanceof HandshakeMessage)) {
                socket.close();
                return;
            }

            HandshakeMessage handshake = (HandshakeMessage) msg;

            if (!handshake.getSessionId().equals(sessionId)) {
                sendError(out, 1, "Invalid session ID");
                socket.close();
                return;
            }

            // The expected hash is SHA-256 over the canonical encoding of the token as
            // getConnectionToken returns it now; getBytes() uses the platform default charset.
            String tokenStr = TokenCodec.encodeCanonical(TokenCodec.decode(getConnectionToken()));
            byte[] tokenHash = MessageDigest.getInstance("SHA-256").digest(tokenStr.getBytes());

            // MessageDigest.isEqual compares the whole arrays, so its timing does not depend on
            // where they first differ.
            if (!MessageDigest.isEqual(handshake.getTokenHash(), tokenHash)) {
                sendError(out, 2, "Invalid token");
                socket.close();
                return;
            }

            // A fresh nonce per connection both salts the key derivation and serves as the
            // challenge the client must return.
            byte[] nonce = CryptoManager.generateNonce();

            // The host key pair is shared by every peer, so distinct session keys come from each
            // client's public key and the per-connection nonce.
            byte[] sharedSecret = CryptoManager.performECDH(
                    hostKeyPair.getPrivateKey().getEncoded(),
                    handshake.getClientPublicKey());

            byte[] info = "TunnelyP2P-Session".getBytes();
            SessionKeys sessionKeys = CryptoManager.deriveSessionKeys(sharedSecret, nonce, info);

            // Sent only after the keys are derived; the client proves it reached the same shared
            // secret by encrypting this nonce back.
            sendMessage(out, new AuthChallengeMessage(nonce));

            try {
                data = readFrame(in);
            } catch (EOFException eof) {
                // Client disconnected after handshake, drop connection
                socket.close();
                return;
            }

            msg = ProtocolMessage.deserialize(data);
            if (!(msg instanceof AuthResponseMessage)) {
                socket.close();
                return;
            }

            AuthResponseMessage authResponse = (AuthResponseMessage) msg;

            try {
                // The client must encrypt the nonce with ChaCha20-Poly1305 under the session
                // encryption key and no associated data; a failed tag throws
                // GeneralSecurityException and leads to error 3.
                byte[] decryptedNonce = CryptoManager.decryptChaCha20Poly1305(
                        sessionKeys.getRawEncryptionKey(),
                        authResponse.getEncryptionNonce(),
                        authResponse.getSignedNonce(),
                        null);

                if (!MessageDigest.isEqual(decryptedNonce, nonce)) {
                    sendError(out, 4, "Auth failed: challenge mismatch");
                    socket.close();
                    // Random delay before dropping the failed attempt
                    try {
                        // Waits between 100 and 199 milliseconds after closing, since nextInt(100)
                        // yields 0 to 99.
                        Thread.sleep(100 + new SecureRandom().nextInt(100));
                    } catch (InterruptedException e) {
                        // Ignore interrupted
                    }
                    return;
                }
            } catch (GeneralSecurityException e) {
                sendError(out, 3, "Invalid authentication");
                socket.close();
                return;
            }

            UUID peerUUID = authResponse.getPlayerUUID();
            String peerName = authResponse.getPlayerName();

            // From here the PeerConnection owns the socket; the catch block below closes it only
            // if a later step throws.
            PeerConnection peerConn = new PeerConnection(socket, sessionKeys, sessionId, peerUUID, peerName);
            // put() runs before removePeer, so the conditional remove inside removePeer does not
            // drop the new entry, since the map now holds peerConn.
            PeerConnection previous = connectedPeers.put(peerUUID, peerConn);
            if (previous != null) {
                // The player connected again: the new connection replaces the old one
                removePeer(peerUUID, previous);
            }

            // Error handling removes only this connection object, so a newer connection for the
            // same UUID stays registered.
            peerConn.setMessageHandler(message -> handlePeerMessage(peerConn, message));
            peerConn.setErrorHandler(error -> {
                Log.e("[TunnelServer] Peer connection error: " + error.getMessage(), error);
                removePeer(peerUUID, peerConn);
            });

            Log.d("Peer connected: " + peerName + " (" + peerUUID + ")");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                socket.close();
            } catch (IOException ex) {
                // Ignore
            }
        }
    }

    /**
     * Data messages are decrypted with the peer's session key, queued on the forwarder for their
     * connection id, and acknowledged with the same id and sequence number, so an ack means
     * queued, not yet written. If opening a new forwarder fails, its UncheckedIOException is
     * caught below and no ack is sent. Close messages for unknown ids and all other message types
     * are ignored.
     */
    private void handlePeerMessage(PeerConnection peer, ProtocolMessage message) {
        try {
            if (message instanceof StreamDataMessage) {
                StreamDataMessage dataMsg = (StreamDataMessage) message;

                byte[] decrypted = CryptoManager.decryptChaCha20Poly1305(
                        peer.getSessionKeys().getRawEncryptionKey(),
                        dataMsg.getNonce(),
                        dataMsg.getEncryptedPayload(),
                        null);

                // ConcurrentHashMap.computeIfAbsent applies the mapping function atomically per
                // key, so two messages for a new id cannot open two sockets; the connect runs
                // inside that call.
                MinecraftForwarder forwarder = forwarders.computeIfAbsent(peer, p -> new ConcurrentHashMap<>()).computeIfAbsent(
                        dataMsg.getConnectionId(),
                        id -> new MinecraftForwarder(id, peer, minecraftServerHost, minecraftServerPort));

                forwarder.sendToMinecraft(decrypted);

                peer.sendMessage(new StreamAckMessage(dataMsg.getConnectionId(), dataMsg.getSequenceNumber()));
            } else if (message instanceof StreamCloseMessage) {
                StreamCloseMessage closeMsg = (StreamCloseMessage) message;
                Map<Integer, MinecraftForwarder> peerForwarders = forwarders.get(peer);
                MinecraftForwarder forwarder = peerForwarders != null ? peerForwarders.remove(closeMsg.getConnectionId()) : null;
                if (forwarder != null) {
                    forwarder.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call twice for one peer: the conditional remove leaves other entries alone, and the
     * second forwarders.remove returns null.
     */
    private void removePeer(UUID peerUUID, PeerConnection peer) {
        connectedPeers.remove(peerUUID, peer);
        peer.close();
        Map<Integer, MinecraftForwarder> peerForwarders = forwarders.remove(peer);
        if (peerForwarders != null) peerForwarders.values().forEach(MinecraftForwarder::close);
        Log.d("Peer disconnected: " + peer.getPeerName());
    }

    /**
     * Frames are a 4-byte big-endian length followed by that many bytes; a negative length is
     * rejected. The initial capacity is capped at 8192 so the length alone does not allocate a
     * large buffer. Example: a length of 20000 is read as 8192, 8192 and 3616 bytes. End of stream
     * before or inside a frame raises EOFException, which callers treat as a silent drop.
     */
    private static byte[] readFrame(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            throw new IOException("Invalid frame length: " + len);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] buffer = new byte[8192];
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
            if (n == -1) {
                throw new EOFException();
            }
            frame.write(buffer, 0, n);
            remaining -= n;
        }
        return frame.toByteArray();
    }

    /**
     * Writes the same framing readFrame expects: an int length, the body, then a flush.
     */
    private void sendMessage(DataOutputStream out, ProtocolMessage message) throws IOException {
        byte[] data = message.serialize();
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    private void sendError(DataOutputStream out, int errorCode, String errorMessage) throws IOException {
        sendMessage(out, new ErrorMessage(errorCode, errorMessage));
    }

    public NATTraversal getNatTraversal() {
        return natTraversal;
    }

    /**
     * An unmodifiable view of the live map, so it reflects peers added or removed later.
     */
    public Collection<PeerConnection> getConnectedPeers() {
        return Collections.unmodifiableCollection(connectedPeers.values());
    }

    public boolean isRunning() {
        return running.get();
    }

    @Override
    public void close() {
        // Only the first close after start() does anything. Closing the server socket first ends
        // acceptLoop before peers and forwarders are closed; executor.shutdown() lets running
        // handshake tasks finish. An IOException from closing the server socket skips the
        // remaining steps.
        if (running.compareAndSet(true, false)) {
            try {
                // Remove shutdown hook to prevent double cleanup
                if (shutdownHook != null) {
                    try {
                        // removeShutdownHook throws IllegalStateException once the JVM has begun
                        // shutting down.
                        Runtime.getRuntime().removeShutdownHook(shutdownHook);
                    } catch (IllegalStateException e) {
                        // Already running shutdown, which is fine
                    }
                }

                if (serverSocket != null) {
                    serverSocket.close();
                }

                connectedPeers.values().forEach(PeerConnection::close);
                connectedPeers.clear();

                forwarders.values().forEach(peerForwarders -> peerForwarders.values().forEach(MinecraftForwarder::close));
                forwarders.clear();

                executor.shutdown();

                natTraversal.closePort();

                hostKeyPair.clear();
            } catch (IOException e) {
                Log.e("[TunnelServer] Error during close: " + e.getMessage());
            }
        }
    }

    /**
     * Holds one TCP connection to the local server per peer and connection id. Peer data is queued
     * and written by a dedicated writer thread, while a reader thread sends each chunk the local
     * server produces back to the peer. When the local server closes or a read fails, the peer
     * gets a StreamCloseMessage and the forwarder unregisters and closes itself.
     */
    private class MinecraftForwarder implements AutoCloseable {
        private final int connectionId;
        private final PeerConnection peer;
        private Socket minecraftSocket;
        private DataOutputStream minecraftOutput;
        private final ExecutorService forwardExecutor;
        private final ExecutorService writeExecutor;
        private final BlockingQueue<byte[]> writeQueue;

        /**
         * Connects synchronously on the caller's thread; on failure it notifies the peer, closes,
         * and throws UncheckedIOException so computeIfAbsent stores no entry.
         */
        public MinecraftForwarder(int connectionId, PeerConnection peer, String host, int port) {
            this.connectionId = connectionId;
            this.peer = peer;
            this.forwardExecutor = Executors.newSingleThreadExecutor();
            this.writeExecutor = Executors.newSingleThreadExecutor();
            this.writeQueue = new LinkedBlockingQueue<>();

            try {
                Log.d("[Forwarder] Connecting to local Minecraft server at " + host + ":" + port + " (connId=" + connectionId + ")");
                this.minecraftSocket = new Socket(host, port);
                try {
                    // Disables Nagle's algorithm so small packets go out without delay; a failure
                    // here is ignored.
                    this.minecraftSocket.setTcpNoDelay(true);
                } catch (Exception ignored) {
                }
                this.minecraftOutput = new DataOutputStream(minecraftSocket.getOutputStream());
                Log.d("[Forwarder] Connected to local Minecraft server (connId=" + connectionId + ")");

                forwardExecutor.submit(this::readFromMinecraft);
                writeExecutor.submit(this::writeToMinecraftLoop);
            } catch (IOException e) {
                Log.e("[Forwarder] Failed to connect to local Minecraft server: " + e.getMessage(), e);
                try {
                    peer.sendMessage(new StreamCloseMessage(connectionId, "Minecraft server unreachable"));
                } catch (IOException ignored) {
                }
                close();
                throw new UncheckedIOException(e);
            }
        }

        /**
         * The queue has no set capacity, so offer always accepts the data and this method never
         * actually throws.
         */
        public void sendToMinecraft(byte[] data) throws IOException {
            writeQueue.offer(data);
        }

        /**
         * Blocks on take() until data arrives; the loop ends when close() interrupts it with
         * shutdownNow or a write fails.
         */
        private void writeToMinecraftLoop() {
            try {
                while (!minecraftSocket.isClosed()) {
                    byte[] chunk = writeQueue.take();
                    if (minecraftOutput != null) {
                        minecraftOutput.write(chunk);
                        minecraftOutput.flush();
                    }
                }
            } catch (Exception ignored) {
                // Socket closed or interrupted: end writer loop
            }
        }

        /**
         * The buffer is reused, so each chunk is copied to its exact size; for example, a
         * 1500-byte read becomes a 1500-byte array.
         */
        private void readFromMinecraft() {
            try {
                InputStream input = minecraftSocket.getInputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    byte[] data = Arrays.copyOf(buffer, bytesRead);
                    peer.sendStreamData(connectionId, data);
                }
            } catch (Exception e) {
                Log.e("[Forwarder] Read from Minecraft failed/closed: " + e.getMessage());
            } finally {
                try {
                    // Reached both on a normal end of stream and on a read error, so the peer is
                    // told about the close in either case.
                    peer.sendMessage(new StreamCloseMessage(connectionId, "Minecraft server closed connection"));
                } catch (IOException ignored) {
                }
                Map<Integer, MinecraftForwarder> peerForwarders = forwarders.get(peer);
                // The conditional remove leaves a different forwarder registered under the same id
                // untouched.
                if (peerForwarders != null) peerForwarders.remove(connectionId, this);
                close();
            }
        }

        @Override
        public void close() {
            try {
                forwardExecutor.shutdown();
                writeExecutor.shutdownNow(); // the writer waits on the queue until interrupted
                if (minecraftSocket != null) {
                    minecraftSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
