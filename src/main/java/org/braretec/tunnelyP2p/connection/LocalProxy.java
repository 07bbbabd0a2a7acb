/*
 * Runs the joining side of a tunnel. It decodes a host's token, connects to the host and
 * authenticates, then listens on the loopback address, where each accepted socket becomes a
 * numbered stream carried over one PeerConnection. start must come first: it connects and runs the
 * key exchange synchronously, and only after that opens the listener and the accept thread. Bytes
 * read from a local client go out as stream data tagged with its id. Host messages reach
 * handlePeerMessage, are decrypted, and are queued to the matching handler through the shared
 * clientHandlers map.
 */
package org.braretec.tunnelyP2p.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.braretec.tunnelyP2p.crypto.CryptoManager;
import org.braretec.tunnelyP2p.crypto.KeyPairHolder;
import org.braretec.tunnelyP2p.crypto.SessionKeys;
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
 * Local proxy server for joining clients
 * Listens on localhost and forwards Minecraft traffic to the host
 */
public class LocalProxy implements AutoCloseable {
    private final int localPort;
    private final ConnectionToken token;
    private final UUID clientPlayerUUID;
    private final String clientPlayerName;
    
    private ServerSocket localSocket;
    private PeerConnection peerConnection;
    
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<Integer, LocalClientHandler> clientHandlers = new ConcurrentHashMap<>();
    /**
     * Only the accept thread reads and increments this, so ids run 1, 2, 3 in accept order without
     * locking.
     */
    private int nextConnectionId = 1;

    /**
     * Creates local proxy for connecting to a host
     * @param localPort Local port to listen on
     * @param encodedToken Encoded connection token from host
     * @param clientPlayerUUID Client player UUID
     * @param clientPlayerName Client player name
     */
    public LocalProxy(int localPort, String encodedToken, UUID clientPlayerUUID, 
                      String clientPlayerName) throws TokenCodec.TokenDecodeException {
        this.localPort = localPort;
        // Decoding happens here, so a malformed token fails at construction, before any socket is
        // opened.
        this.token = TokenCodec.decode(encodedToken);
        this.clientPlayerUUID = clientPlayerUUID;
        this.clientPlayerName = clientPlayerName;
    }

    /**
     * Starts local proxy and connects to host
     */
    public void start() throws IOException, GeneralSecurityException {
        // The compare-and-set lets the body run at most once, and a second call does nothing. If a
        // later step throws, running stays true, so close still tears down whatever was opened.
        if (running.compareAndSet(false, true)) {
            if (token.isExpired()) {
                throw new IOException("Connection token has expired");
            }

            // Connect to host (blocking, done synchronously)
            connectToHost();

            // Open local socket bound to localhost only
            localSocket = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());

            // The listener is opened only after the host link is authenticated, and it binds to
            // the loopback address with a backlog of 50.
            Log.d("[Client] Local proxy listening on 127.0.0.1:" + localPort);

            // Accept local connections in background thread
            executor.submit(this::acceptLoop);
        }
    }

    /**
     * Connects to host using the best available IP
     */
    private void connectToHost() throws IOException, GeneralSecurityException {
        // Tries the public endpoint first, and the LAN endpoint only if the public one is absent
        // or failed, each with a 5000 ms connect timeout; lastError keeps the most recent failure
        // for the final message.
        ConnectionToken.NATInfo natInfo = token.getNatInfo();
        
        Socket hostSocket = null;
        IOException lastError = null;
        
        // Try public IP first
        if (natInfo.hasPublicEndpoint()) {
            try {
                Log.d("[Client] Trying public endpoint " + 
                    natInfo.getPublicIP() + ":" + natInfo.getPublicPort());
                hostSocket = new Socket();
                hostSocket.connect(
                    new InetSocketAddress(natInfo.getPublicIP(), natInfo.getPublicPort()), 
                    5000
                );
                Log.d("[Client] Connected to public endpoint");
            } catch (IOException e) {
                Log.e("[Client] Public endpoint failed: " + e.getMessage());
                lastError = e;
                // Without this reset, the unconnected Socket created above would pass the fallback
                // test and the final null check as if it had connected.
                hostSocket = null;
            }
        }
        
        // Fall back to local IP
        if (hostSocket == null && natInfo.hasLocalEndpoint()) {
            try {
                Log.d("[Client] Trying local endpoint " + 
                    natInfo.getLocalIP() + ":" + natInfo.getLocalPort());
                hostSocket = new Socket();
                hostSocket.connect(
                    new InetSocketAddress(natInfo.getLocalIP(), natInfo.getLocalPort()), 
                    5000
                );
                Log.d("[Client] Connected to local endpoint");
            } catch (IOException e) {
                Log.e("[Client] Local endpoint failed: " + e.getMessage());
                lastError = e;
                hostSocket = null;
            }
        }
        
        // Check if we found a valid endpoint
        if (hostSocket == null) {
            // If the token has neither endpoint, no attempt is made and the message ends in "No
            // valid endpoints".
            throw new IOException("Failed to connect to host: " + 
                (lastError != null ? lastError.getMessage() : "No valid endpoints"));
        }
        
        // Perform client authentication handshake
        try {
            // A failed handshake closes the connected socket before the error is rethrown to
            // start.
            performHandshake(hostSocket);
        } catch (IOException | GeneralSecurityException e) {
            hostSocket.close();
            throw e;
        }
    }

    /**
     * Performs the client authentication handshake
     */
    private void performHandshake(Socket socket) throws IOException, GeneralSecurityException {
        // Frames in both directions are a 4-byte big-endian length from writeInt, followed by that
        // many serialized message bytes.
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());

        // 1. Generate client ephemeral key pair
        KeyPairHolder keyPair = CryptoManager.generateKeyPair();

        // 2. Send handshake with client public key and connection token hash
        String encodedToken = TokenCodec.encodeCanonical(token);
        // Hashes the canonical token encoding with SHA-256, giving 32 bytes; getBytes with no
        // argument uses the platform default charset.
        byte[] tokenHash = MessageDigest.getInstance("SHA-256").digest(encodedToken.getBytes());

        Log.d("[Client] Handshake tokenHash sha256 len=" + tokenHash.length);
        // The arguments are the literal 1, the token's session id, the client's ephemeral public
        // key, the token hash and the current Unix time in whole seconds.
        HandshakeMessage handshake = new HandshakeMessage(
            1,
            token.getSessionId(),
            keyPair.getPublicKeyBytes(),
            tokenHash,
            System.currentTimeMillis() / 1000
        );

        byte[] handshakeData = handshake.serialize();
        out.writeInt(handshakeData.length);
        out.write(handshakeData);
        out.flush();

        // 3. Receive authentication challenge from host
        int challengeLength = in.readInt();
        // A negative length is rejected outright, and a short read means the host closed
        // mid-frame, which becomes an EOFException.
        if (challengeLength < 0) {
            throw new IOException("Invalid challenge length: " + challengeLength);
        }
        byte[] challengeData = in.readNBytes(challengeLength);
        if (challengeData.length != challengeLength) {
            throw new EOFException("Connection closed while reading auth challenge");
        }
        
        ProtocolMessage msg = ProtocolMessage.deserialize(challengeData);
        // An ErrorMessage from the host becomes an IOException carrying its text, and any type
        // other than a challenge is rejected too.
        if (msg instanceof ErrorMessage) {
            throw new IOException("Handshake failed: " + ((ErrorMessage) msg).getErrorMessage());
        }
        if (!(msg instanceof AuthChallengeMessage)) {
            throw new IOException("Expected auth challenge, got: " + msg.getType());
        }

        AuthChallengeMessage challenge = (AuthChallengeMessage) msg;

        // 4. Perform ECDH with host's public key
        byte[] sharedSecret = CryptoManager.performECDH(keyPair.getPrivateKey().getEncoded(), token.getHostPublicKey());

        // 5. Derive session keys
        byte[] info = "TunnelyP2P-Session".getBytes();
        // The shared secret comes from the client's ephemeral private key and the host public key
        // carried in the token, and the challenge nonce is passed as the salt.
        SessionKeys sessionKeys = CryptoManager.deriveSessionKeys(sharedSecret, challenge.getNonce(), info);
        Log.d("[Client] Derived session keys using salt(nonce) len=" + challenge.getNonce().length);

        // 6. Prove key possession by encrypting the challenge nonce with the session key
        byte[] encryptionNonce = CryptoManager.generateNonce();
        // Encrypting the host's nonce under the derived key, with a newly generated nonce and no
        // associated data, shows that the client holds the same session key; the encryption nonce
        // is sent alongside it.
        byte[] signedNonce = CryptoManager.encryptChaCha20Poly1305(
            sessionKeys.getRawEncryptionKey(),
            encryptionNonce,
            challenge.getNonce(),
            null
        );

        // 7. Send authentication response
        AuthResponseMessage authResponse = new AuthResponseMessage(
            signedNonce,
            encryptionNonce,
            clientPlayerUUID,
            clientPlayerName
        );

        // The response uses the same length-prefixed framing as the handshake.
        byte[] authData = authResponse.serialize();
        out.writeInt(authData.length);
        out.write(authData);
        out.flush();

        // 8. Create peer connection
        peerConnection = new PeerConnection(
            socket,
            sessionKeys,
            token.getSessionId(),
            token.getHostPlayerUUID(),
            token.getHostPlayerName()
        );

    // Set message handler for incoming data
    peerConnection.setMessageHandler(this::handlePeerMessage);
    // Losing the host link tears down the whole proxy, including every local client.
    peerConnection.setErrorHandler(e -> {
        Log.e("Connection to host lost: " + e.getMessage());
        close();
    });

        // The ephemeral key pair is cleared only after the session keys and the peer connection
        // exist, so this line is reached only when every earlier step succeeded.
        keyPair.clear();

    Log.d("Connected to host: " + token.getHostPlayerName());
    }

    /**
     * Accept local connections loop
     */
    private void acceptLoop() {
        try {
            // The loop ends when close sets running to false and then closes the server socket;
            // the blocked accept throws, and because running is already false nothing is logged.
            while (running.get() && !localSocket.isClosed()) {
                var clientSocket = localSocket.accept();
                int connectionId = nextConnectionId++;

                LocalClientHandler handler = new LocalClientHandler(connectionId, clientSocket);
                Log.d("[Client] Accepted local client connection id=" + connectionId);
                // The handler is registered before it starts, so host replies for this id can be
                // routed as soon as data flows.
                clientHandlers.put(connectionId, handler);
                executor.submit(handler::start);
            }
        } catch (IOException e) {
            if (running.get()) {
                Log.e("[Client] acceptLoop error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Handle incoming peer messages (responses from host)
     */
    private void handlePeerMessage(ProtocolMessage message) {
        try {
            if (message instanceof StreamDataMessage) {
                // Each payload is decrypted with the session key and the message's own nonce; a
                // failed check throws and is caught below, so that chunk is neither delivered nor
                // acknowledged.
                StreamDataMessage dataMsg = (StreamDataMessage) message;
                // Decrypt with pre-computed session keys
                byte[] decrypted = CryptoManager.decryptChaCha20Poly1305(
                    peerConnection.getSessionKeys().getRawEncryptionKey(),
                    dataMsg.getNonce(),
                    dataMsg.getEncryptedPayload(),
                    null
                );

                // Data for an id with no handler, such as one already closed, is dropped, but the
                // acknowledgement below is still sent.
                LocalClientHandler handler = clientHandlers.get(dataMsg.getConnectionId());
                if (handler != null) {
                    handler.sendToClient(decrypted);
                }
                // Send ACK for flow control
                peerConnection.sendMessage(new StreamAckMessage(dataMsg.getConnectionId(), dataMsg.getSequenceNumber()));
            } else if (message instanceof StreamCloseMessage) {
                StreamCloseMessage closeMsg = (StreamCloseMessage) message;
                // Removing the handler first means later data for this id is dropped. Closing its
                // socket makes its blocked read throw, and that thread's finally block then sends
                // a StreamCloseMessage back to the host.
                LocalClientHandler handler = clientHandlers.remove(closeMsg.getConnectionId());
                if (handler != null) {
                    handler.close();
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed so that one bad message does not break the peer
            // callback; message types other than these two are ignored.
            Log.e("[LocalProxy] handlePeerMessage error: " + e.getMessage(), e);
        }
    }

    /**
     * Handler for a single local client connection
     */
    private class LocalClientHandler implements AutoCloseable {
        /**
         * Each handler owns one local socket and two single-thread executors: one reads client
         * bytes toward the host, and one drains writeQueue into the client, so a slow client never
         * blocks handlePeerMessage.
         */
        private final int connectionId;
    private final Socket clientSocket;
    private DataOutputStream clientOutput;

    private final ExecutorService handlerExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
    private final BlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>();

        public LocalClientHandler(int connectionId, Socket clientSocket) {
            this.connectionId = connectionId;
            this.clientSocket = clientSocket;
        }

        /**
         * clientOutput is assigned before the write loop is submitted, so the loop sees it; if the
         * socket streams cannot be obtained, the handler closes itself.
         */
        public void start() {
            try {
                // Set TCP_NODELAY to reduce latency for small Minecraft packets
                try { clientSocket.setTcpNoDelay(true); } catch (Exception ignored) {}

                this.clientOutput = new DataOutputStream(clientSocket.getOutputStream());
                handlerExecutor.submit(this::readFromClient);
                // Start write loop executor
                writeExecutor.submit(this::writeToClientLoop);
            } catch (IOException e) {
                Log.e("[LocalProxy] start handler error: " + e.getMessage(), e);
                close();
            }
        }

        private void readFromClient() {
            try {
                InputStream input = clientSocket.getInputStream();
                byte[] buffer = new byte[8192];
                int read;

                while ((read = input.read(buffer)) != -1) {
                    // The buffer is reused on every read, so each chunk is copied to exactly the
                    // bytes read: a 300-byte read sends 300 bytes, not 8192.
                    byte[] data = Arrays.copyOf(buffer, read);
                    Log.d("[LocalProxy] C->P " + read + " bytes (connId=" + connectionId + ")");
                    peerConnection.sendStreamData(connectionId, data);
                }
            } catch (Exception e) {
                // Connection closed or error
            } finally {
                // Whether the client hung up (read returned -1) or the socket failed, the host is
                // told this stream is gone and the handler closes itself.
                try {
                    peerConnection.sendMessage(new StreamCloseMessage(connectionId, "Client disconnected"));
                } catch (IOException e) {
                    // ignore
                }
                close();
            }
        }

        /**
         * offer on an unbounded LinkedBlockingQueue succeeds at once, so this never blocks the
         * caller, and chunks are written in arrival order.
         */
        public void sendToClient(byte[] data) throws IOException {
            // Enqueue data to be written by the write loop to avoid blocking network receive loop
            writeQueue.offer(data);
        }

        private void writeToClientLoop() {
            try {
                while (!clientSocket.isClosed()) {
                    // take blocks until data arrives; the loop ends when shutdownNow interrupts it
                    // or a write fails.
                    byte[] chunk = writeQueue.take();
                    if (clientOutput != null) {
                        clientOutput.write(chunk);
                        clientOutput.flush();
                        Log.d("[LocalProxy] P->C " + chunk.length + " bytes (connId=" + connectionId + ")");
                    }
                }
            } catch (Exception e) {
                // Exit loop on error or close
            }
        }

        @Override
        public void close() {
            try {
                // shutdown does not interrupt the read thread, but closing the socket below makes
                // its blocked read throw, which ends it.
                handlerExecutor.shutdown();
                writeExecutor.shutdownNow(); // the write loop waits on the queue until interrupted
                if (clientSocket != null) {
                    clientSocket.close();
                }
            } catch (IOException e) {
                Log.e("[LocalProxy] handler close error: " + e.getMessage(), e);
            }
        }
    }

    public int getLocalPort() {
        return localPort;
    }

    /**
     * True only after a successful handshake, and only while the peer connection reports itself
     * alive.
     */
    public boolean isConnected() {
        return peerConnection != null && peerConnection.isAlive();
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    @Override
    public void close() {
        // Runs at most once, and only if start has set running; later calls return at once.
        if (running.compareAndSet(true, false)) {
            try {
                // The listener is closed first so that no new handlers are added while the
                // existing ones are closed; an IOException in this block skips the steps after it.
                if (localSocket != null) {
                    localSocket.close();
                }
                if (peerConnection != null) {
                    peerConnection.close();
                }
                for (LocalClientHandler handler : clientHandlers.values()) {
                    handler.close();
                }
                clientHandlers.clear();
                // shutdown lets running tasks finish without interrupting them; the handlers
                // closed above have already ended their own loops.
                executor.shutdown();
            } catch (IOException e) {
                Log.e("[LocalProxy] close error: " + e.getMessage(), e);
            }
        }
    }
}
