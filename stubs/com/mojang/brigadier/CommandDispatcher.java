// Stand-in for Brigadier (com.mojang.brigadier), which is not available from any registry here.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the registered command trees and runs a typed line against them. Words are separated by
 * single spaces; a literal child that matches the next word wins over argument children.
 */
public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    private final List<LiteralArgumentBuilder<S>> commands = new ArrayList<>();

    /**
     * Brigadier returns the built node and merges a same-named literal into the existing tree.
     * This stub returns nothing and replaces the old tree.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        commands.removeIf(c -> c.getLiteral().equals(command.getLiteral()));
        commands.add(command);
    }

    /** Whether a command with this first word is registered (used by the start to pick a dispatcher). */
    public boolean hasCommand(String name) {
        return commands.stream().anyMatch(c -> c.getLiteral().equals(name));
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        List<? extends ArgumentBuilder<S, ?>> children = commands;
        ArgumentBuilder<S, ?> node = null;
        int cursor = 0;
        while (cursor < input.length()) {
            if (node != null) cursor++; // the space after the previous word
            int end = input.indexOf(' ', cursor);
            String word = input.substring(cursor, end < 0 ? input.length() : end);
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                    next = child;
                    cursor += word.length();
                    break;
                }
            }
            String error = null;
            for (int i = 0; next == null && i < children.size(); i++) {
                if (children.get(i) instanceof RequiredArgumentBuilder<?, ?> argument) {
                    // A greedy string takes the rest of the line, other arguments one word.
                    String text = argument.getType() instanceof StringArgumentType ? input.substring(cursor) : word;
                    try {
                        context.put(argument.getName(), argument.getType().parse(text));
                        next = children.get(i);
                        cursor += text.length();
                    } catch (IllegalArgumentException e) {
                        if (error == null) error = e.getMessage();
                    }
                }
            }
            if (next == null) {
                if (error != null) throw new CommandSyntaxException(error, input, cursor);
                throw new CommandSyntaxException(node == null ? UNKNOWN : "Incorrect argument for command", input, cursor + word.length());
            }
            node = next;
            children = node.getArguments();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException(UNKNOWN, input, cursor);
        return node.getCommand().run(context);
    }
}
