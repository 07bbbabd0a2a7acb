/*
 * Wraps one connected socket to the tunnel's other side: outgoing messages are framed and written
 * under a lock on the output stream, while a daemon reader thread started in the constructor
 * parses incoming frames. Because that thread runs before any handler can be set, received
 * messages and a read failure are parked until setMessageHandler and setErrorHandler pick them up.
 * Game bytes go through sendStreamData, which encrypts them with the session key and numbers them
 * per connection id; one packet at a time is timed against its StreamAckMessage to give
 * getLatency. Byte counters include the 4-byte length prefix of every frame.
 */
package org.braretec.tunnelyP2p.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.braretec.tunnelyP2p.crypto.CryptoManager;
import org.braretec.tunnelyP2p.crypto.SessionKeys;
import org.braretec.tunnelyP2p.protocol.ProtocolMessage;
import org.braretec.tunnelyP2p.protocol.StreamAckMessage;
import org.braretec.tunnelyP2p.protocol.StreamDataMessage;

/**
 * An authenticated connection to the other side of the tunnel. Messages travel as frames of an
 * int length followed by the serialized message, like the handshake; a reader thread hands each
 * received message to the message handler.
 */
public class PeerConnection {
    private final Socket socket;
    private final SessionKeys sessionKeys;
    private final String peerName;
    private final DataInputStream in;
    private final DataOutputStream out;

    private final AtomicLong bytesSent = new AtomicLong();
    private final AtomicLong bytesReceived = new AtomicLong();
    /**
     * Last sequence number used per connection id; the first packet of a connection gets 1 because
     * incrementAndGet starts from 0.
     */
    private final Map<Integer, AtomicLong> sequenceNumbers = new ConcurrentHashMap<>();

    // One data packet at a time is timed until its ack arrives
    private volatile long timedConnectionId = -1;
    private volatile long timedSequenceNumber;
    private volatile long timedSentAt;
    private volatile long latency;

    // Messages received before a handler is set wait here
    private final List<ProtocolMessage> pending = new ArrayList<>();
    /**
     * messageHandler, errorHandler and pendingError are guarded by the pending list's lock.
     */
    private Consumer<ProtocolMessage> messageHandler;
    private Consumer<Exception> errorHandler;
    private Exception pendingError;
    /**
     * Set by close before the socket is shut, so the read failure that follows is not reported as
     * an error.
     */
    private volatile boolean closed;

    public PeerConnection(Socket socket, SessionKeys sessionKeys, UUID sessionId, UUID peerUUID, String peerName)
            throws IOException {
        this.socket = socket;
        this.sessionKeys = sessionKeys;
        this.peerName = peerName;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
        try {
            // Nagle's algorithm is turned off so small game packets go out without batching delay;
            // a failure here is not fatal.
            socket.setTcpNoDelay(true);
        } catch (IOException ignored) {
        }

        // The reader starts as soon as the streams exist, which is why early messages must be
        // queued.
        Thread reader = new Thread(this::readLoop, "TunnelyP2P-Peer-" + peerName);
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        try {
            while (!closed) {
                // Each frame is a 4-byte length and that many bytes of a serialized
                // ProtocolMessage; a negative length ends the connection.
                int length = in.readInt();
                if (length < 0) {
                    throw new IOException("Invalid frame length: " + length);
                }
                byte[] data = new byte[length];
                in.readFully(data);
                // Counted as 4 header bytes plus the payload, e.g. a 100-byte message adds 104,
                // matching how sendMessage counts.
                bytesReceived.addAndGet(4L + length);

                ProtocolMessage message = ProtocolMessage.deserialize(data);
                // The ack is checked for latency before delivery so the measurement does not
                // depend on the handler.
                if (message instanceof StreamAckMessage) {
                    recordAck((StreamAckMessage) message);
                }
                deliver(message);
            }
        } catch (Exception e) {
            if (!closed) {
                // Skipped after close, since closing the socket makes the blocked read throw; an
                // end of stream is reported with the peer's name instead of a bare EOF.
                fail(e instanceof EOFException ? new EOFException("Connection closed by " + peerName) : e);
            }
        }
    }

    private void deliver(ProtocolMessage message) {
        Consumer<ProtocolMessage> handler;
        synchronized (pending) {
            handler = messageHandler;
            if (handler == null) {
                pending.add(message);
                return;
            }
        }
        // The handler is called outside the lock so a slow handler never blocks setMessageHandler
        // or a failure report.
        handler.accept(message);
    }

    private void fail(Exception error) {
        Consumer<Exception> handler;
        synchronized (pending) {
            handler = errorHandler;
            if (handler == null) {
                // Only one error can arrive, because the read loop ends after it.
                pendingError = error;
                return;
            }
        }
        handler.accept(error);
    }

    /**
     * Sets the message handler and hands it the messages that arrived before.
     */
    public void setMessageHandler(Consumer<ProtocolMessage> handler) {
        List<ProtocolMessage> earlier;
        synchronized (pending) {
            earlier = new ArrayList<>(pending);
            pending.clear();
            messageHandler = handler;
        }
        // Queued messages are replayed on the calling thread after the lock is released.
        earlier.forEach(handler);
    }

    public void setErrorHandler(Consumer<Exception> handler) {
        Exception earlier;
        synchronized (pending) {
            errorHandler = handler;
            earlier = pendingError;
            pendingError = null;
        }
        if (earlier != null) {
            handler.accept(earlier);
        }
    }

    public void sendMessage(ProtocolMessage message) throws IOException {
        byte[] data = message.serialize();
        // Locking the stream keeps frames from concurrent senders from interleaving; the length
        // prefix, body and flush go out as one unit.
        synchronized (out) {
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }
        bytesSent.addAndGet(4L + data.length);
    }

    /**
     * Encrypts the data with the session key and a fresh nonce and sends it as the next packet of
     * the connection.
     */
    public void sendStreamData(int connectionId, byte[] data) throws IOException {
        byte[] nonce = CryptoManager.generateNonce();
        byte[] encrypted;
        try {
            encrypted = CryptoManager.encryptChaCha20Poly1305(sessionKeys.getRawEncryptionKey(), nonce, data, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("Encryption failed: " + e.getMessage(), e);
        }
        long sequenceNumber = sequenceNumbers.computeIfAbsent(connectionId, id -> new AtomicLong()).incrementAndGet();
        // A measurement starts only when no packet is being timed; the connection id is written
        // last so that once recordAck sees it, the sequence number and send time it compares and
        // subtracts are already visible.
        if (timedConnectionId < 0) {
            timedSequenceNumber = sequenceNumber;
            timedSentAt = System.currentTimeMillis();
            timedConnectionId = connectionId;
        }
        sendMessage(new StreamDataMessage(connectionId, sequenceNumber, nonce, encrypted));
    }

    private void recordAck(StreamAckMessage ack) {
        if (ack.getConnectionId() == timedConnectionId && ack.getSequenceNumber() == timedSequenceNumber) {
            // E.g. a packet timed at 1,000 ms whose ack arrives at 1,045 ms gives 45; resetting
            // the id to -1 lets the next sent packet be timed. Acks for other packets are ignored.
            latency = System.currentTimeMillis() - timedSentAt;
            timedConnectionId = -1;
        }
    }

    /**
     * Round trip in milliseconds of the last timed data packet to its ack; 0 before any.
     */
    public long getLatency() {
        return latency;
    }

    public long getBytesSent() {
        return bytesSent.get();
    }

    public long getBytesReceived() {
        return bytesReceived.get();
    }

    public boolean isAlive() {
        // False once close was called or the socket was closed some other way.
        return !closed && !socket.isClosed();
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public String getPeerName() {
        return peerName;
    }

    public SessionKeys getSessionKeys() {
        return sessionKeys;
    }
}
