// Stand-in for Minecraft's PlayerManager (class_3324): the online players by name.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_3324 {
    public final Map<String, class_3222> players = new LinkedHashMap<>();

    public class_3222 method_14566(String name) {
        return players.get(name);
    }

    public void method_43514(class_2561 message, boolean overlay) {
        players.values().forEach(player -> player.method_64398(message));
    }
}
