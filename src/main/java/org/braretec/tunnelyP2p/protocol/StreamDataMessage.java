/*
 * One encrypted chunk of a game connection with the nonce needed to open it and its per-connection
 * sequence number.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encrypted bytes of one game connection, numbered per connection.
 */
public class StreamDataMessage extends ProtocolMessage {
    private final int connectionId;
    private final long sequenceNumber;
    private final byte[] nonce;
    private final byte[] encryptedPayload;

    public StreamDataMessage(int connectionId, long sequenceNumber, byte[] nonce, byte[] encryptedPayload) {
        this.connectionId = connectionId;
        this.sequenceNumber = sequenceNumber;
        this.nonce = nonce;
        this.encryptedPayload = encryptedPayload;
    }

    @Override
    public MessageType getType() {
        return MessageType.STREAM_DATA;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        // Layout after the type byte: int id, long sequence, length-prefixed nonce and payload; a
        // 12-byte nonce and 116-byte payload make a 149-byte message including the type byte.
        out.writeInt(connectionId);
        out.writeLong(sequenceNumber);
        writeBytes(out, nonce);
        writeBytes(out, encryptedPayload);
    }

    public int getConnectionId() {
        return connectionId;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public byte[] getEncryptedPayload() {
        return encryptedPayload;
    }
}
