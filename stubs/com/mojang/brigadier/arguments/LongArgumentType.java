// Stand-in for Brigadier (com.mojang.brigadier), which is not available from any registry here.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    /**
     * Unlike Brigadier, which reads from a StringReader and throws CommandSyntaxException, this
     * stub parses the whole given text and throws IllegalArgumentException.
     */
    @Override
    public Long parse(String text) {
        long value;
        try {
            value = Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(text.isEmpty() ? "Expected long" : "Invalid long '" + text + "'");
        }
        if (value < minimum) throw new IllegalArgumentException("Long must not be less than " + minimum + ", found " + value);
        if (value > maximum) throw new IllegalArgumentException("Long must not be more than " + maximum + ", found " + value);
        return value;
    }
}
