// Stand-in for Minecraft's CommandManager (class_2170): builders for command nodes.
package net.minecraft;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public class class_2170 {
    public static LiteralArgumentBuilder<class_2168> method_9247(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public static RequiredArgumentBuilder<class_2168> method_9244(String name, StringArgumentType type) {
        // The type is dropped, so any word matches.
        return new RequiredArgumentBuilder<>(name, type);
    }
}
