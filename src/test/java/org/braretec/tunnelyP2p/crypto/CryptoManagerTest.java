/*
 * Checks the key exchange, key derivation and authenticated encryption of CryptoManager. Two fresh
 * key pairs must agree on one shared secret, and derivation must match a published HKDF-SHA256
 * vector. Data sealed with a key and nonce must open again, but must fail once a single bit of it
 * changes.
 */
package org.braretec.tunnelyP2p.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.AEADBadTagException;

import org.junit.jupiter.api.Test;

class CryptoManagerTest {

    @Test
    void bothSidesOfTheExchangeShareTheSecret() throws Exception {
        KeyPairHolder host = CryptoManager.generateKeyPair();
        KeyPairHolder client = CryptoManager.generateKeyPair();
        // Each performECDH call below pairs one side's encoded private key with the other side's
        // raw public key, and the two secrets must be byte-for-byte equal.
        assertEquals(32, host.getPublicKeyBytes().length);
        assertArrayEquals(
            CryptoManager.performECDH(host.getPrivateKey().getEncoded(), client.getPublicKeyBytes()),
            CryptoManager.performECDH(client.getPrivateKey().getEncoded(), host.getPublicKeyBytes()));
    }

    @Test
    void sessionKeyIsHkdfSha256() throws Exception {
        // RFC 5869, test case 1: the first 32 bytes of its output
        HexFormat hex = HexFormat.of();
        // The inputs are 22 bytes of 0x0b, a 13-byte salt and a 10-byte info string, passed in
        // that order: key material, salt, info.
        byte[] ikm = new byte[22];
        Arrays.fill(ikm, (byte) 0x0b);
        SessionKeys keys = CryptoManager.deriveSessionKeys(ikm,
            hex.parseHex("000102030405060708090a0b0c"), hex.parseHex("f0f1f2f3f4f5f6f7f8f9"));
        assertEquals("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf",
            hex.formatHex(keys.getRawEncryptionKey()));
    }

    @Test
    void tamperedCiphertextIsRejected() throws Exception {
        byte[] key = new byte[32];
        byte[] nonce = CryptoManager.generateNonce();
        byte[] sealed = CryptoManager.encryptChaCha20Poly1305(key, nonce, "hello".getBytes(), null);
        assertEquals("hello", new String(CryptoManager.decryptChaCha20Poly1305(key, nonce, sealed, null)));
        // Flipping the lowest bit of the first sealed byte must make the tag check fail, so
        // decryption throws instead of returning altered text.
        sealed[0] ^= 1;
        assertThrows(AEADBadTagException.class, () -> CryptoManager.decryptChaCha20Poly1305(key, nonce, sealed, null));
    }
}
