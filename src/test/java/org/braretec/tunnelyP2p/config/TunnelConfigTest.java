/*
 * Checks how TunnelConfig loads config/tunnely-p2p.json when the file is missing, empty or
 * malformed, and that resetToDefaults writes the defaults back to the file. The tests change the
 * shared config, so each test ends by resetting it and applying LocalNetwork.use() again.
 */
package org.braretec.tunnelyP2p.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.braretec.tunnelyP2p.LocalNetwork;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TunnelConfigTest {
    private final Path file = Path.of("config/tunnely-p2p.json");

    @AfterEach
    void restore() throws Exception {
        TunnelConfig.getInstance().resetToDefaults();
        LocalNetwork.use();
    }

    @Test
    void missingOrEmptyFileGivesDefaultsAndResetWritesThem() throws Exception {
        Files.deleteIfExists(file);
        // A missing file is written back by reload, with the defaults' five STUN servers.
        TunnelConfig.reload();
        assertTrue(Files.exists(file));
        assertEquals(5, TunnelConfig.getInstance().stunServers.size());
        Files.writeString(file, "");
        TunnelConfig.reload();
        assertEquals("en_us", TunnelConfig.getInstance().locale);

        TunnelConfig config = TunnelConfig.getInstance();
        config.defaultTTL = 60;
        config.connectivityTestHosts = java.util.List.of("127.0.0.1");
        // Reset overwrites both edited fields and writes the defaults to the file.
        config.resetToDefaults();
        assertEquals(3600, config.defaultTTL);
        assertTrue(Files.readString(file).contains("\"208.67.222.222\""));
    }

    @Test
    void malformedFileGivesDefaultsAtStart() throws Exception {
        Files.writeString(file, "{\"defaultTTL\": 60,");
        // Clearing the private static instance field makes getInstance load anew, as it does at
        // start. The malformed file must then yield the default 3600 rather than the 60 it begins
        // with.
        Field instance = TunnelConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(3600, TunnelConfig.getInstance().defaultTTL);
    }
}
