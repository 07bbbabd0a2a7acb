package org.braretec.tunnelyP2p.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.braretec.tunnelyP2p.util.Log;

/**
 * Configuration manager for TunnelyP2P
 * Stores user preferences and settings
 */
public class TunnelConfig {
    /**
     * Gson matches JSON keys to the public field names below, so renaming a field drops that
     * setting from existing files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until the first getInstance or reload. Reload replaces the object rather than changing
     * it, so a caller holding an older reference keeps its old values.
     */
    private static TunnelConfig instance;
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final String CONFIG_FILE = "config/tunnely-p2p.json";
    
    // Connection defaults
    public int defaultBindPort = 25566;           // Default bind port for hosting
    public int defaultProxyPort = 25999;          // Default local proxy port for joining
    public int defaultMinecraftPort = 25565;      // Default Minecraft server port
    public int maxPeers = 4;                      // Default max peers for hosting
    public long defaultTTL = 3600;                // Default token TTL
    
    // Network settings
    public boolean enableUPnP = true;             // Try UPnP port mapping when hosting
    public boolean enableUdpHolePunch = true;     // Try UDP hole punching for P2P
    public boolean enableTcpHolePunch = true;     // Try TCP hole punching for P2P
    public int connectionTimeout = 5000;          // Connection timeout in milliseconds
    public int keepaliveInterval = 10000;         // Keepalive ping interval in milliseconds
    public List<String> stunServers = new ArrayList<>(List.of( // STUN servers as host:port, the first asked alone
        "stun.l.google.com:19302", "stun1.l.google.com:19302", "stun2.l.google.com:19302",
        "stun3.l.google.com:19302", "stun.cloudflare.com:3478"));
    public List<String> connectivityTestHosts = new ArrayList<>(List.of( // Hosts probed for internet, the first for the local IP
        "8.8.8.8", "1.1.1.1", "208.67.222.222"));
    
    // Performance tuning
    public long uploadBytesPerSec = 0;            // Upload limit (0 = unlimited)
    public long downloadBytesPerSec = 0;          // Download limit (0 = unlimited)
    
    // Security settings
    public boolean requireAuthentication = true; // Require peer auth
    public boolean allowExpiredTokens = false;   // Allow expired tokens
    
    // Token settings
    public boolean showTokenInChat = true;       // Show token in chat
    public boolean includeLocalIPInToken = true; // Include local IP in token
    
    // UI settings
    public String locale = "en_us";              // Language setting
    public boolean enableAdvancedMetrics = true; // Show detailed metrics
    public boolean showNotifications = true;     // Show peer notifications
    
    // Buffer sizes
    public int udpBufferSize = 8192;
    public int tcpBufferSize = 8192;
    public int maxRetries = 10;
    
    // Logging
    public boolean enableLogging = true;
    public String logLevel = "INFO"; // DEBUG, INFO, WARN, ERROR
    public boolean debug = false; // Enable verbose debug logging

    private TunnelConfig() {
    }

    /**
     * Loads lazily once. Only parse errors are caught here, because load handles IO errors itself.
     */
    public static synchronized TunnelConfig getInstance() {
        if (instance == null) {
            try {
                instance = load();
            } catch (JsonParseException e) {
                Log.e("[Config] Failed to load configuration: " + e.getMessage());
                instance = new TunnelConfig();
            }
        }
        return instance;
    }

    /**
     * Read the config file again
     */
    public static synchronized void reload() {
        // Parse errors are not caught here. A malformed file throws to the caller and leaves the
        // previous instance in place.
        instance = load();
    }

    /**
     * Load config from file or create default
     */
    private static TunnelConfig load() {
        Path configPath = Paths.get(CONFIG_FILE);
        
        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath)) {
                // Gson builds the object through the no-arg constructor, so keys missing from the
                // file keep the field defaults below.
                TunnelConfig config = GSON.fromJson(reader, TunnelConfig.class);
                // An empty file parses to null; fall back to defaults then
                if (config != null) {
                    Log.d("[Config] Loaded configuration from " + CONFIG_FILE);
                    return config;
                }
            } catch (IOException e) {
                Log.e("[Config] Failed to load configuration: " + e.getMessage());
                // Use the defaults and keep the file as it is
                return new TunnelConfig();
            }
        }
        
        // Create default config
        TunnelConfig config = new TunnelConfig();
        // Reached when the file is absent or empty; the defaults are written out so the file
        // exists for editing.
        config.save();
        return config;
    }

    /**
     * Save config to file
     */
    public void save() {
        try {
            Path configPath = Paths.get(CONFIG_FILE);
            // The path always has a parent directory, so getParent is never null; existing
            // directories are left as they are.
            Files.createDirectories(configPath.getParent());
            
            try (Writer writer = Files.newBufferedWriter(configPath)) {
                GSON.toJson(this, writer);
                Log.d("[Config] Saved configuration to " + CONFIG_FILE);
            }
        } catch (IOException e) {
            // Save failures are only logged, and callers get no signal.
            Log.e("[Config] Failed to save configuration: " + e.getMessage());
        }
    }

    /**
     * Reset to defaults
     */
    public void resetToDefaults() {
        // A fresh instance supplies the defaults. The two list fields then share that instance's
        // new lists.
        copyFrom(new TunnelConfig());
        save();
    }

    /**
     * Copy settings from another config
     */
    private void copyFrom(TunnelConfig other) {
        // Every persisted field needs a line here. A field left out keeps its current value on
        // reset.
        this.defaultBindPort = other.defaultBindPort;
        this.defaultProxyPort = other.defaultProxyPort;
        this.defaultMinecraftPort = other.defaultMinecraftPort;
        this.maxPeers = other.maxPeers;
        this.defaultTTL = other.defaultTTL;
        this.enableUPnP = other.enableUPnP;
        this.enableUdpHolePunch = other.enableUdpHolePunch;
        this.enableTcpHolePunch = other.enableTcpHolePunch;
        this.connectionTimeout = other.connectionTimeout;
        this.keepaliveInterval = other.keepaliveInterval;
        this.stunServers = other.stunServers;
        this.connectivityTestHosts = other.connectivityTestHosts;
        this.uploadBytesPerSec = other.uploadBytesPerSec;
        this.downloadBytesPerSec = other.downloadBytesPerSec;
        this.requireAuthentication = other.requireAuthentication;
        this.allowExpiredTokens = other.allowExpiredTokens;
        this.showTokenInChat = other.showTokenInChat;
        this.includeLocalIPInToken = other.includeLocalIPInToken;
        this.locale = other.locale;
        this.enableAdvancedMetrics = other.enableAdvancedMetrics;
        this.showNotifications = other.showNotifications;
        this.udpBufferSize = other.udpBufferSize;
        this.tcpBufferSize = other.tcpBufferSize;
        this.maxRetries = other.maxRetries;
        this.enableLogging = other.enableLogging;
        this.logLevel = other.logLevel;
        this.debug = other.debug;
    }
}
