// Stand-in for Brigadier's RequiredArgumentBuilder: a node that takes one word as its value.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.StringArgumentType;

public class RequiredArgumentBuilder<S> extends ArgumentBuilder<S> {
    public RequiredArgumentBuilder(String name, StringArgumentType type) {
        super(name);
    }

    @Override
    public boolean matches(String word) {
        return true;
    }
}
