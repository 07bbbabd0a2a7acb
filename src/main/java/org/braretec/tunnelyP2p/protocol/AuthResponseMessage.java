/*
 * Carries the client's proof of the session key together with its player identity, as four fields
 * in a fixed wire order.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The client's answer: the challenge nonce encrypted with the session key, the nonce used for
 * that encryption, and who the player is.
 */
public class AuthResponseMessage extends ProtocolMessage {
    private final byte[] signedNonce;
    private final byte[] encryptionNonce;
    private final UUID playerUUID;
    private final String playerName;

    public AuthResponseMessage(byte[] signedNonce, byte[] encryptionNonce, UUID playerUUID, String playerName) {
        this.signedNonce = signedNonce;
        this.encryptionNonce = encryptionNonce;
        this.playerUUID = playerUUID;
        this.playerName = playerName;
    }

    @Override
    public MessageType getType() {
        return MessageType.AUTH_RESPONSE;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        // Order must match the AUTH_RESPONSE case of ProtocolMessage.deserialize: two
        // length-prefixed byte arrays, the UUID as two longs, then the name in modified UTF-8 with
        // a 2-byte length, which throws UTFDataFormatException past 65535 encoded bytes.
        writeBytes(out, signedNonce);
        writeBytes(out, encryptionNonce);
        writeUuid(out, playerUUID);
        out.writeUTF(playerName);
    }

    public byte[] getSignedNonce() {
        return signedNonce;
    }

    public byte[] getEncryptionNonce() {
        return encryptionNonce;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public String getPlayerName() {
        return playerName;
    }
}
