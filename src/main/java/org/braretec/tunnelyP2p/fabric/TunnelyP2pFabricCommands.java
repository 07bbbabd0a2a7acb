/*
 * Hooks the shared tunnel command tree into the server command registration event, so each
 * dispatcher the callback supplies is passed to TunnelCommands.register.
 */
package org.braretec.tunnelyP2p.fabric;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

import org.braretec.tunnelyP2p.commands.TunnelCommands;

public class TunnelyP2pFabricCommands {

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                TunnelCommands.register(dispatcher));
    }
}
