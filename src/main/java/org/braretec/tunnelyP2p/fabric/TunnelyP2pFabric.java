package org.braretec.tunnelyP2p.fabric;

import net.fabricmc.api.ModInitializer;

import org.braretec.tunnelyP2p.TunnelyP2p;

public final class TunnelyP2pFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        // Initialize shared services first
        TunnelyP2p.init();

        // Register server-side commands for Fabric
        TunnelyP2pFabricCommands.register();
    }
}
