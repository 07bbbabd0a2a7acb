/*
 * Names the connection to end and a text reason for it.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Ends one game connection on the other side.
 */
public class StreamCloseMessage extends ProtocolMessage {
    private final int connectionId;
    private final String reason;

    public StreamCloseMessage(int connectionId, String reason) {
        this.connectionId = connectionId;
        this.reason = reason;
    }

    @Override
    public MessageType getType() {
        return MessageType.STREAM_CLOSE;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        // Int id then UTF reason; the reason must be non-null, since writeUTF throws on null.
        out.writeInt(connectionId);
        out.writeUTF(reason);
    }

    public int getConnectionId() {
        return connectionId;
    }
}
