/*
 * Reply naming a data packet by connection id and sequence number; PeerConnection matches it
 * against the packet it is timing.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Acknowledges one StreamDataMessage.
 */
public class StreamAckMessage extends ProtocolMessage {
    private final int connectionId;
    private final long sequenceNumber;

    public StreamAckMessage(int connectionId, long sequenceNumber) {
        this.connectionId = connectionId;
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public MessageType getType() {
        return MessageType.STREAM_ACK;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        // Twelve bytes of fields after the type byte: int id, then long sequence number, read back
        // in the same order.
        out.writeInt(connectionId);
        out.writeLong(sequenceNumber);
    }

    public int getConnectionId() {
        return connectionId;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }
}
