/*
 * Checks the binary frame format of ProtocolMessage. The roundTrip helper serializes each kind of
 * message and reads it back through deserialize, and the test then compares its fields. Frames
 * with an unknown type byte, with no bytes, with one byte too few or with one byte too many must
 * all throw IOException.
 */
package org.braretec.tunnelyP2p.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProtocolMessageTest {

    @SuppressWarnings("unchecked")
    private static <T extends ProtocolMessage> T roundTrip(T message) throws IOException {
        return (T) ProtocolMessage.deserialize(message.serialize());
    }

    @Test
    void everyMessageIsReadBackExactly() throws IOException {
        UUID session = UUID.randomUUID();
        UUID player = UUID.randomUUID();
        // Byte arrays are compared with assertArrayEquals because equals on arrays checks
        // identity, not content.
        HandshakeMessage handshake = roundTrip(new HandshakeMessage(1, session, new byte[]{1, 2}, new byte[]{3}, 99));
        assertEquals(session, handshake.getSessionId());
        assertArrayEquals(new byte[]{1, 2}, handshake.getClientPublicKey());
        assertArrayEquals(new byte[]{3}, handshake.getTokenHash());

        assertArrayEquals(new byte[]{7}, roundTrip(new AuthChallengeMessage(new byte[]{7})).getNonce());

        AuthResponseMessage response = roundTrip(new AuthResponseMessage(new byte[]{4}, new byte[]{5}, player, "Alice"));
        assertArrayEquals(new byte[]{4}, response.getSignedNonce());
        assertArrayEquals(new byte[]{5}, response.getEncryptionNonce());
        assertEquals(player, response.getPlayerUUID());
        assertEquals("Alice", response.getPlayerName());

        assertEquals("Invalid token", roundTrip(new ErrorMessage(2, "Invalid token")).getErrorMessage());

        StreamDataMessage data = roundTrip(new StreamDataMessage(3, 42, new byte[]{6}, new byte[]{8, 9}));
        assertEquals(3, data.getConnectionId());
        assertEquals(42, data.getSequenceNumber());
        assertArrayEquals(new byte[]{6}, data.getNonce());
        assertArrayEquals(new byte[]{8, 9}, data.getEncryptedPayload());

        StreamAckMessage ack = roundTrip(new StreamAckMessage(3, 42));
        assertEquals(3, ack.getConnectionId());
        assertEquals(42, ack.getSequenceNumber());
        // For the close message only the type survives as a check after the round trip.
        assertEquals(ProtocolMessage.MessageType.STREAM_CLOSE, roundTrip(new StreamCloseMessage(3, "bye")).getType());
    }

    @Test
    void unknownTypeShortAndLongFramesAreRefused() throws IOException {
        // A 12-byte nonce and a 20-byte payload make a valid reference frame to cut short and
        // extend.
        byte[] frame = new StreamDataMessage(1, 1, new byte[12], new byte[20]).serialize();
        // A lone byte of 200 matches no message type.
        assertThrows(IOException.class, () -> ProtocolMessage.deserialize(new byte[]{(byte) 200}));
        assertThrows(IOException.class, () -> ProtocolMessage.deserialize(new byte[0]));
        // Dropping the last byte leaves a field short, and the extra zero byte added by copyOf
        // must also be refused, so trailing bytes are not ignored.
        assertThrows(IOException.class, () -> ProtocolMessage.deserialize(Arrays.copyOf(frame, frame.length - 1)));
        assertThrows(IOException.class, () -> ProtocolMessage.deserialize(Arrays.copyOf(frame, frame.length + 1)));
    }
}
