/*
 * Static helpers for the tunnel's key exchange and packet encryption on the JDK's own providers.
 * An X25519 pair is generated, its raw 32-byte public key extracted with rawPublicKey, and
 * performECDH rebuilds the peer's raw key into X.509 form to compute the shared secret.
 * deriveSessionKeys turns that secret into one 32-byte ChaCha20-Poly1305 key, and each packet is
 * then sealed with a fresh random 12-byte nonce from generateNonce. A single SecureRandom serves
 * every nonce call.
 */
package org.braretec.tunnelyP2p.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptographic primitives for the tunnel: X25519 key agreement, HKDF-SHA256 key derivation and
 * ChaCha20-Poly1305 authenticated encryption, all from the JDK.
 */
public final class CryptoManager {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * X25519 public keys, shared secrets and ChaCha20 keys are all 32 bytes; ChaCha20-Poly1305
     * takes a 12-byte nonce.
     */
    private static final int KEY_LENGTH = 32;
    private static final int NONCE_LENGTH = 12;
    /**
     * DER header of an X.509 SubjectPublicKeyInfo for X25519; the raw 32-byte key follows it.
     */
    private static final byte[] X25519_X509_PREFIX = {
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00
    };

    private CryptoManager() {}

    public static KeyPairHolder generateKeyPair() throws GeneralSecurityException {
        return new KeyPairHolder(KeyPairGenerator.getInstance("X25519").generateKeyPair());
    }

    /**
     * X25519 shared secret from our PKCS#8-encoded private key and the peer's raw public key.
     */
    public static byte[] performECDH(byte[] privateKeyEncoded, byte[] peerPublicKey) throws GeneralSecurityException {
        // Checked before any decoding, so a truncated or padded key from the wire fails with a
        // clear error instead of inside the key factory.
        if (peerPublicKey == null || peerPublicKey.length != KEY_LENGTH) {
            throw new GeneralSecurityException("Invalid X25519 public key");
        }
        KeyFactory factory = KeyFactory.getInstance("X25519");
        PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyEncoded));
        // The JDK key factory only accepts the X.509 encoding, so the 12-byte header is copied and
        // the raw key appended, giving a 44-byte encoding.
        byte[] encoded = Arrays.copyOf(X25519_X509_PREFIX, X25519_X509_PREFIX.length + KEY_LENGTH);
        System.arraycopy(peerPublicKey, 0, encoded, X25519_X509_PREFIX.length, KEY_LENGTH);
        PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(encoded));

        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        return agreement.generateSecret();
    }

    /**
     * HKDF-SHA256 (RFC 5869): extract with the salt, expand with the info to one 32-byte key.
     */
    public static SessionKeys deriveSessionKeys(byte[] sharedSecret, byte[] salt, byte[] info) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // A null or empty salt is replaced by a 32-byte array, since SecretKeySpec rejects an
        // empty key; the HMAC of the secret under the salt is the pseudorandom key.
        mac.init(new SecretKeySpec(salt != null && salt.length > 0 ? salt : new byte[32], "HmacSHA256"));
        byte[] prk = mac.doFinal(sharedSecret);

        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        if (info != null) mac.update(info);
        // Expansion needs only the first block, HMAC(prk, info || 0x01), because one SHA-256
        // output is exactly the 32 bytes wanted.
        mac.update((byte) 1);
        return new SessionKeys(mac.doFinal());
    }

    public static byte[] generateNonce() {
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        return nonce;
    }

    public static byte[] encryptChaCha20Poly1305(byte[] key, byte[] nonce, byte[] data, byte[] aad) throws GeneralSecurityException {
        return chaCha20Poly1305(Cipher.ENCRYPT_MODE, key, nonce, data, aad);
    }

    /**
     * Throws AEADBadTagException when the data, nonce, key or aad do not match.
     */
    public static byte[] decryptChaCha20Poly1305(byte[] key, byte[] nonce, byte[] data, byte[] aad) throws GeneralSecurityException {
        return chaCha20Poly1305(Cipher.DECRYPT_MODE, key, nonce, data, aad);
    }

    private static byte[] chaCha20Poly1305(int mode, byte[] key, byte[] nonce, byte[] data, byte[] aad) throws GeneralSecurityException {
        // A new Cipher per call, so no state or nonce is carried between packets; on encryption
        // the output is the ciphertext plus a 16-byte Poly1305 tag, e.g. 100 bytes in give 116
        // out, and decryption checks and strips that tag.
        Cipher cipher = Cipher.getInstance("ChaCha20-Poly1305");
        cipher.init(mode, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
        if (aad != null) cipher.updateAAD(aad);
        return cipher.doFinal(data);
    }

    static byte[] rawPublicKey(PublicKey publicKey) {
        byte[] encoded = publicKey.getEncoded();
        // Takes the last 32 bytes of the encoded key, e.g. bytes 12 to 44 of a 44-byte X.509
        // encoding, the inverse of the prefixing in performECDH.
        return Arrays.copyOfRange(encoded, encoded.length - KEY_LENGTH, encoded.length);
    }
}
