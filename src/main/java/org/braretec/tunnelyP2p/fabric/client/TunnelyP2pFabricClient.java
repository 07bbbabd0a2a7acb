/*
 * Registers a client-side command, tunnelclient paste, that reads a text token (the clipboard, by
 * its failure message), trims it and sends it as a "tunnel connect <token>" command, so a shared
 * token can be used without typing.
 */
package org.braretec.tunnelyP2p.fabric.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class TunnelyP2pFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(
                    ClientCommandManager.literal("tunnelclient")
                            .then(ClientCommandManager.literal("paste").executes(ctx -> {
                                class_310 mc = class_310.method_1551();
                                // Returns 0 without any output when field_1724 or its field_3944
                                // is null, because both are needed to send the command and to show
                                // the error message.
                                if (mc.field_1724 == null || mc.field_1724.field_3944 == null) return 0;
                                String token = null;
                                try {
                                    // Any Throwable from the read is swallowed and leaves token
                                    // null, so the user sees the same message as for an empty
                                    // clipboard.
                                    token = mc.field_1774.method_1460();
                                } catch (Throwable ignored) {}
                                if (token != null && !token.trim().isEmpty()) {
                                    // Trimming strips surrounding whitespace and pasted line
                                    // breaks, so they do not end up in the command argument.
                                    token = token.trim();
                                    mc.field_1724.field_3944.method_45730("tunnel connect " + token);
                                    return 1;
                                } else {
                                    mc.field_1724.method_7353(class_2561.method_43470("§cClipboard empty or unavailable"), false);
                                    return 0;
                                }
                            }))
            );
        });
    }
}
