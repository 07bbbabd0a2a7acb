/*
 * Exercises StunClient and NATTraversal against STUN answers on loopback. setUp keeps the
 * configuration returned by LocalNetwork.use, whose first stunServers entry is a host:port that
 * answers. Tests then replace that list, some adding bound sockets that never reply, to check the
 * public address, the NAT type, how probes and mappings are counted, and what happens when no
 * server answers.
 */
package org.braretec.tunnelyP2p.nat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import org.braretec.tunnelyP2p.LocalNetwork;
import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StunClientTest {
    private TunnelConfig config;

    @BeforeEach
    void setUp() throws Exception {
        config = LocalNetwork.use();
    }

    @Test
    void publicAddressComesFromTheConfiguredServer() {
        // Entries are host:port, so index 0 is the host and index 1 the port for the
        // explicit-server overload.
        String[] server = config.stunServers.get(0).split(":");
        assertEquals("127.0.0.1", StunClient.getPublicIP());
        assertEquals("127.0.0.1", StunClient.getPublicIP(server[0], Integer.parseInt(server[1])));
        assertTrue(StunClient.isStunReachable());
        assertFalse(StunClient.isBehindNat());
        assertEquals(NATTraversal.NATType.NONE, StunClient.detectNatType());
        assertEquals(NATTraversal.NATType.NONE, StunClient.diagnoseParallel().type);
        assertEquals("127.0.0.1", NATTraversal.getPublicIP());
        assertEquals("127.0.0.1", NATTraversal.getLocalIP());
        assertEquals(NATTraversal.NATType.NONE, NATTraversal.detectNATType());
    }

    @Test
    void diagnosisCountsEveryProbe() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The two successful probes and the single mapping can only come from the answering
            // server, because the silent socket is bound but never replies; the third probe is the
            // failed one.
            config.stunServers = List.of(config.stunServers.get(0), "127.0.0.1:" + silent.getLocalPort());
            StunClient.NatDiagnosis diagnosis = StunClient.diagnose();
            assertEquals(NATTraversal.NATType.NONE, diagnosis.type);
            assertEquals("127.0.0.1", diagnosis.mapping.publicIP);
            assertEquals(1, diagnosis.allMappings.size());
            assertEquals(2, diagnosis.successfulProbes);
            assertEquals(3, diagnosis.totalProbes);
        }
    }

    @Test
    void parallelDiagnosisCountsEveryAnswerOnTheSharedSocket() {
        // Five copies of the one answering server are expected to give five mappings and six
        // probes, all answered, so one probe beyond one per server also succeeds.
        config.stunServers = Collections.nCopies(5, config.stunServers.get(0));
        // Ten runs make a lost or double-counted answer on the shared socket more likely to show
        // up in the counts.
        for (int run = 0; run < 10; run++) {
            StunClient.NatDiagnosis diagnosis = StunClient.diagnoseParallel();
            assertEquals(5, diagnosis.allMappings.size());
            assertEquals(6, diagnosis.successfulProbes);
            assertEquals(6, diagnosis.totalProbes);
        }
    }

    @Test
    void noAnswerLeavesTheTypeUnknown() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // With the only configured server silent, diagnose must report UNKNOWN with that
            // reason, and getPublicIP, called after the list was replaced, must give null.
            config.stunServers = List.of("127.0.0.1:" + silent.getLocalPort());
            StunClient.NatDiagnosis diagnosis = StunClient.diagnose();
            assertEquals(NATTraversal.NATType.UNKNOWN, diagnosis.type);
            assertEquals("No STUN response from any server", diagnosis.reason);
            assertNull(StunClient.getPublicIP());
        }
    }
}
