// Stand-in for the game (Minecraft 1.20.1, intermediary names): the client's connection, which here hands commands straight to the server's dispatcher.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_634 {
    private final CommandDispatcher<class_2168> commands;
    private final class_2168 source;

    public class_634(CommandDispatcher<class_2168> commands, class_2168 source) {
        this.commands = commands;
        this.source = source;
    }

    /** Runs a command (without the slash) as the player; errors are sent to the player. */
    public void method_45730(String command) {
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: " + e));
        }
    }
}
