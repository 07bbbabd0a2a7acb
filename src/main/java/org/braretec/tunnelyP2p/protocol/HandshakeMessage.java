/*
 * Opening request of a client, carrying the protocol version and send time alongside the
 * identifiers named in the class comment.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * First message of a client: the session it wants, its ephemeral public key and the SHA-256 of
 * the token it holds.
 */
public class HandshakeMessage extends ProtocolMessage {
    private final int protocolVersion;
    private final UUID sessionId;
    private final byte[] clientPublicKey;
    private final byte[] tokenHash;
    private final long timestamp;

    public HandshakeMessage(int protocolVersion, UUID sessionId, byte[] clientPublicKey, byte[] tokenHash, long timestamp) {
        this.protocolVersion = protocolVersion;
        this.sessionId = sessionId;
        this.clientPublicKey = clientPublicKey;
        this.tokenHash = tokenHash;
        this.timestamp = timestamp;
    }

    @Override
    public MessageType getType() {
        return MessageType.HANDSHAKE;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        // Wire order: int version, session UUID as two longs, key and token hash each as
        // length-prefixed bytes, then the long timestamp; the HANDSHAKE case of deserialize reads
        // in exactly this order.
        out.writeInt(protocolVersion);
        writeUuid(out, sessionId);
        writeBytes(out, clientPublicKey);
        writeBytes(out, tokenHash);
        out.writeLong(timestamp);
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public byte[] getClientPublicKey() {
        return clientPublicKey;
    }

    public byte[] getTokenHash() {
        return tokenHash;
    }
}
