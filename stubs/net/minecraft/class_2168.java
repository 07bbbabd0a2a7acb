// Stand-in for the game (Minecraft 1.20.1, intermediary names): the server command source.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/** Runs as a player; feedback and errors go to the output (the start sends them to the player's chat). */
public class class_2168 {
    private final class_3222 player;
    private final MinecraftServer server;
    private final Consumer<class_2561> output;

    public class_2168(class_3222 player, MinecraftServer server, Consumer<class_2561> output) {
        this.player = player;
        this.server = server;
        this.output = output;
    }

    public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) {
        // Ignores broadcastToOps, which in the game also tells operators.
        output.accept(feedbackSupplier.get());
    }

    public void method_9213(class_2561 message) {
        output.accept(message);
    }

    public class_3222 method_44023() {
        return player;
    }

    public MinecraftServer method_9211() {
        return server;
    }
}
