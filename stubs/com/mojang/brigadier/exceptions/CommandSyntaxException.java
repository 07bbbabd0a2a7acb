// Stand-in for Brigadier (com.mojang.brigadier), which is not available from any registry here.
package com.mojang.brigadier.exceptions;

/** A parse error: the message, then where in the typed line it happened. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message, String input, int cursor) {
        // Brigadier tolerates null input and clamps the cursor; this throws instead.
        super(message + " at position " + cursor + ": "
                + (cursor > 10 ? "..." : "") + input.substring(Math.max(0, cursor - 10), cursor) + "<--[HERE]");
    }
}
