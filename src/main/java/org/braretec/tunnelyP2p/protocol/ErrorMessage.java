/*
 * Refusal notice carrying a numeric code and a text reason.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sent by the host before it drops a connection it refuses.
 */
public class ErrorMessage extends ProtocolMessage {
    private final int errorCode;
    private final String errorMessage;

    public ErrorMessage(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public MessageType getType() {
        return MessageType.ERROR;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        // Written as an int then a UTF string, the order in which deserialize reads them back.
        out.writeInt(errorCode);
        out.writeUTF(errorMessage);
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
