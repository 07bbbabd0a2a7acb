/*
 * Joins two PeerConnections over a loopback TCP pair that share one set of session keys. Data sent
 * before the receiver has a handler must be kept and delivered once a handler is set. Stream data
 * must carry sequence numbers 1 and 2 and a payload that decrypts with the shared raw key. An ack
 * must yield a latency and byte counters that match.
 */
package org.braretec.tunnelyP2p.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.braretec.tunnelyP2p.crypto.CryptoManager;
import org.braretec.tunnelyP2p.crypto.SessionKeys;
import org.braretec.tunnelyP2p.protocol.ProtocolMessage;
import org.braretec.tunnelyP2p.protocol.StreamAckMessage;
import org.braretec.tunnelyP2p.protocol.StreamDataMessage;
import org.junit.jupiter.api.Test;

class PeerConnectionTest {

    @Test
    void earlyMessagesWaitForTheHandlerAndDataIsNumberedAndEncrypted() throws Exception {
        // Both ends use the same derived keys, so the test can decrypt what the sender encrypted.
        SessionKeys keys = CryptoManager.deriveSessionKeys(new byte[32], new byte[12], null);
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket a = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
             Socket b = listener.accept()) {
            PeerConnection sender = new PeerConnection(a, keys, UUID.randomUUID(), UUID.randomUUID(), "host");
            PeerConnection receiver = new PeerConnection(b, keys, UUID.randomUUID(), UUID.randomUUID(), "peer");
            sender.sendStreamData(5, "one".getBytes());
            sender.sendStreamData(5, "two".getBytes());
            // The pause lets both messages arrive before any handler exists, so the check below
            // relies on early messages being held.
            Thread.sleep(200);

            LinkedBlockingQueue<ProtocolMessage> received = new LinkedBlockingQueue<>();
            // The queue keeps arrival order, so "one" must come out first with sequence 1, then
            // "two" with 2.
            receiver.setMessageHandler(received::add);
            for (String expected : new String[]{"one", "two"}) {
                StreamDataMessage data = (StreamDataMessage) received.poll(5, TimeUnit.SECONDS);
                assertEquals(expected.equals("one") ? 1 : 2, data.getSequenceNumber());
                assertEquals(expected, new String(CryptoManager.decryptChaCha20Poly1305(
                    keys.getRawEncryptionKey(), data.getNonce(), data.getEncryptedPayload(), null)));
            }
            // Acknowledging stream 5 up to sequence 1 lets the sender time the round trip. Data
            // was sent at least 200 ms earlier, so the latency must be at least 200.
            receiver.sendMessage(new StreamAckMessage(5, 1));
            long deadline = System.currentTimeMillis() + 5000;
            while (sender.getLatency() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(10);
            assertTrue(sender.getLatency() >= 200);
            // The sender's sent count must equal the receiver's received count, so both sides
            // count the same bytes.
            assertEquals(sender.getBytesSent(), receiver.getBytesReceived());
        }
    }
}
