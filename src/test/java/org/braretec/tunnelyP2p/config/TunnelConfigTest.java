package org.braretec.tunnelyP2p.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
    void reloadReadsTheEditedFileAndKeepsIt() throws Exception {
        TunnelConfig.getInstance().save();
        String edited = Files.readString(file)
            .replace("\"showTokenInChat\": true", "\"showTokenInChat\": false")
            .replace("\"maxRetries\": 10", "\"maxRetries\": 3");
        Files.writeString(file, edited);

        TunnelConfig.reload();
        assertFalse(TunnelConfig.getInstance().showTokenInChat);
        assertEquals(3, TunnelConfig.getInstance().maxRetries);
        assertEquals(edited, Files.readString(file));
    }

    @Test
    void missingOrEmptyFileGivesDefaultsAndResetWritesThem() throws Exception {
        Files.deleteIfExists(file);
        TunnelConfig.reload();
        assertTrue(Files.exists(file));
        assertEquals(5, TunnelConfig.getInstance().stunServers.size());
        Files.writeString(file, "");
        TunnelConfig.reload();
        assertEquals("en_us", TunnelConfig.getInstance().locale);

        TunnelConfig config = TunnelConfig.getInstance();
        config.defaultTTL = 60;
        config.connectivityTestHosts = java.util.List.of("127.0.0.1");
        config.resetToDefaults();
        assertEquals(3600, config.defaultTTL);
        assertTrue(Files.readString(file).contains("\"208.67.222.222\""));
    }
}
