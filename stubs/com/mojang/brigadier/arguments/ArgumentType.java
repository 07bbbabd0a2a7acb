// Stand-in for Brigadier (com.mojang.brigadier), which is not available from any registry here.
package com.mojang.brigadier.arguments;

/**
 * Brigadier parses from a StringReader and throws CommandSyntaxException, unlike this String-based
 * stub.
 */
public interface ArgumentType<T> {
    /** Reads the value from its text; throws IllegalArgumentException with the message to show. */
    T parse(String text);
}
