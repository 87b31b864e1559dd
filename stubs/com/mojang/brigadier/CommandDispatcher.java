// Stand-in for Brigadier's CommandDispatcher: a tree of literals and arguments, walked word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Matches each space-split word to the first fitting child node; failures throw
 * IllegalArgumentException in this stub, unlike Brigadier, which throws CommandSyntaxException.
 */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(ArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) {
        List<ArgumentBuilder<S>> nodes = roots;
        ArgumentBuilder<S> node = null;
        Map<String, String> arguments = new HashMap<>();
        for (String word : input.split(" ")) {
            node = nodes.stream().filter(n -> n.matches(word) && n.requirement.test(source)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown or incomplete command: " + input));
            if (node instanceof RequiredArgumentBuilder) arguments.put(node.name, word);
            nodes = node.children;
        }
        if (node == null || node.command == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.command.applyAsInt(new CommandContext<>(source, arguments));
    }
}
