// Stand-in for Brigadier (com.mojang.brigadier), which is not available from any registry here.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** Only the greedy kind is used: the dispatcher hands it the rest of the line. */
public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String text) {
        if (text.isEmpty()) throw new IllegalArgumentException("Expected string");
        return text;
    }
}
