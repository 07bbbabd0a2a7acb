/*
 * Checks TokenCodec on one fixed ConnectionToken. Encoding and then decoding, even with
 * surrounding spaces, quotes and a newline, must give the same canonical JSON and keep the key,
 * UDP ports and null fields. Malformed input, null, a short Base64 string and a token with an
 * unsupported version must all raise TokenDecodeException.
 */
package org.braretec.tunnelyP2p.token;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TokenCodecTest {
    /**
     * The name holds angle brackets that the canonical JSON must keep as written, and the local IP
     * and signature are null so that decoding must keep them null.
     */
    private final ConnectionToken token = new ConnectionToken(UUID.randomUUID(), new byte[]{1, 2, 3},
        new ConnectionToken.NATInfo("203.0.113.5", 25566, null, null, true, List.of(40000)),
        1_700_000_000L, 3600, UUID.randomUUID(), "Host<1>", null);

    @Test
    void encodedTokenDecodesToTheSameCanonicalForm() throws Exception {
        String encoded = TokenCodec.encode(token);
        // Leading spaces, wrapping quotes and a trailing newline are added around the encoded
        // token, and decode must strip them.
        ConnectionToken decoded = TokenCodec.decode("  \"" + encoded + "\"\n");
        assertEquals(TokenCodec.encodeCanonical(token), TokenCodec.encodeCanonical(decoded));
        assertTrue(TokenCodec.encodeCanonical(token).contains("\"name\":\"Host<1>\""));
        assertArrayEquals(new byte[]{1, 2, 3}, decoded.getHostPublicKey());
        assertEquals(List.of(40000), decoded.getNatInfo().getUdpPorts());
        assertNull(decoded.getNatInfo().getLocalIP());
        assertNull(decoded.getSignature());
    }

    @Test
    void badInputIsATokenDecodeException() {
        // Canonical JSON with the version changed to 2 is Base64url-encoded directly, so the input
        // reads as Base64 and as JSON and is refused only for its version.
        String plainJson = Base64.getUrlEncoder().encodeToString(
            TokenCodec.encodeCanonical(token).replace("\"v\":1", "\"v\":2").getBytes(StandardCharsets.UTF_8));
        assertThrows(TokenCodec.TokenDecodeException.class, () -> TokenCodec.decode("!!!"));
        assertThrows(TokenCodec.TokenDecodeException.class, () -> TokenCodec.decode(null));
        assertThrows(TokenCodec.TokenDecodeException.class, () -> TokenCodec.decode("e30"));
        TokenCodec.TokenDecodeException version = assertThrows(TokenCodec.TokenDecodeException.class,
            () -> TokenCodec.decode(plainJson));
        assertTrue(version.getMessage().contains("Unsupported protocol version: 2"));
    }
}
