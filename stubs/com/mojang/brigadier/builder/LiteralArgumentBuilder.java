// Stand-in for Brigadier's LiteralArgumentBuilder: a node matched by its own name.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S> {
    public LiteralArgumentBuilder(String name) {
        super(name);
    }

    @Override
    public boolean matches(String word) {
        return name.equals(word);
    }
}
