package org.braretec.tunnelyP2p;

import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.util.Log;

/**
 * Shared entry point of the mod, called by each platform's initializer.
 */
public final class TunnelyP2p {
    public static final String MOD_ID = "tunnelyp2p";

    private TunnelyP2p() {}

    /**
     * Touching both singletons loads the config and creates the manager before any command needs
     * them.
     */
    public static void init() {
        TunnelConfig.getInstance();
        TunnelManager.getInstance();
        Log.d("Initialized");
    }
}
