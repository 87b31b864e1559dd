// Stand-in for Minecraft's ServerPlayerEntity (class_3222): what it receives is printed after its name.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1297 {
    private final MinecraftServer server;
    private final String name;
    public final int level;

    public class_3222(MinecraftServer server, String name, int level) {
        this.server = server;
        this.name = name;
        this.level = level;
    }

    public UUID method_5667() {
        // The UUID comes from the name alone; Minecraft takes it from the player's game profile.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public MinecraftServer method_5682() {
        return server;
    }

    public void method_64398(class_2561 message) {
        System.out.println(name + " << " + message.getString());
    }
}
