package org.braretec.tunnelyP2p.crypto;

/**
 * Keys derived for one authenticated session.
 */
public class SessionKeys {
    private final byte[] encryptionKey;

    SessionKeys(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /**
     * The 32-byte ChaCha20-Poly1305 key.
     */
    public byte[] getRawEncryptionKey() {
        // Returns the stored array itself, not a copy; callers must not modify it.
        return encryptionKey;
    }
}
