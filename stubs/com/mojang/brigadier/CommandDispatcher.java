/*
 * Stand-in for the command library: keeps the registered literal commands, parses a typed
 * command and runs the handler of the matching one. An unknown or incomplete command, or one
 * with arguments that it does not take, is refused with a CommandSyntaxException.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> literals = new HashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        literals.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] teile = input.trim().split("\\s+", 2);
        LiteralArgumentBuilder<S> befehl = literals.get(teile[0]);
        if (befehl == null || befehl.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        if (teile.length > 1) {
            throw new CommandSyntaxException("Incorrect argument for command: " + teile[1]);
        }
        return befehl.getCommand().run(new CommandContext<>(source, input));
    }
}
