package org.braretec.tunnelyP2p.protocol;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The host's challenge: a fresh nonce, also the salt of the session key derivation.
 */
public class AuthChallengeMessage extends ProtocolMessage {
    private final byte[] nonce;

    public AuthChallengeMessage(byte[] nonce) {
        this.nonce = nonce;
    }

    @Override
    public MessageType getType() {
        return MessageType.AUTH_CHALLENGE;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        // Length-prefixed; the reader accepts any length.
        writeBytes(out, nonce);
    }

    public byte[] getNonce() {
        return nonce;
    }
}
