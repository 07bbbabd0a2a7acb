package org.braretec.tunnelyP2p.crypto;

import java.security.KeyPair;
import java.security.PrivateKey;

/**
 * An X25519 key pair: the raw 32-byte public key that travels in tokens and handshakes, and the
 * private key used for ECDH.
 */
public class KeyPairHolder {
    private PrivateKey privateKey;
    private final byte[] publicKeyBytes;

    KeyPairHolder(KeyPair keyPair) {
        this.privateKey = keyPair.getPrivate();
        this.publicKeyBytes = CryptoManager.rawPublicKey(keyPair.getPublic());
    }

    public byte[] getPublicKeyBytes() {
        // A copy, so callers cannot alter the stored key.
        return publicKeyBytes.clone();
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Drops the private key once it is no longer needed; the pair cannot be used for ECDH after.
     */
    public void clear() {
        // Not final so it can be dropped; getPrivateKey returns null after this.
        privateKey = null;
    }
}
