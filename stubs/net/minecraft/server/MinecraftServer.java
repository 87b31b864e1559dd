// Stand-in for Minecraft's server and its console: loads the "main" entrypoint of fabric.mod.json,
// puts the players of its arguments (NAME or NAME:LEVEL) online and reads chat and commands.
package net.minecraft.server;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2556;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_7471;

public class MinecraftServer {
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final class_3324 playerManager = new class_3324();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public MinecraftServer(String... players) throws Exception {
        try (Reader modJson = new InputStreamReader(MinecraftServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            String main = JsonParser.parseReader(modJson).getAsJsonObject().getAsJsonObject("entrypoints")
                    .getAsJsonArray("main").get(0).getAsString();
            ((ModInitializer) Class.forName(main).getDeclaredConstructor().newInstance()).onInitialize();
        }
        CommandRegistrationCallback.EVENT.listeners.forEach(callback -> callback.register(dispatcher, null, null));
        for (String player : players) {
            String[] parts = player.split(":");
            int level = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            playerManager.players.put(parts[0], new class_3222(this, parts[0], level));
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    /** Runs a line on the calling thread, the server thread: "NAME: text" is chat or a command of that player, "/command" the console's. */
    public void handle(String line) {
        try {
            if (line.startsWith("/")) {
                dispatcher.execute(line.substring(1), new class_2168(this, null, 4));
                return;
            }
            String[] parts = line.split(": ", 2);
            class_3222 player = playerManager.method_14566(parts[0]);
            if (player == null || parts.length < 2) {
                throw new IllegalArgumentException("expected NAME: text, from an online player");
            }
            if (parts[1].startsWith("/")) {
                dispatcher.execute(parts[1].substring(1), new class_2168(this, player, player.level));
            } else {
                ServerMessageEvents.CHAT_MESSAGE.listeners.forEach(listener ->
                        listener.onChatMessage(new class_7471(parts[1]), player, new class_2556.class_7602()));
            }
        } catch (RuntimeException e) {
            System.out.println("Error: " + e.getMessage());
        }
    }

    /** Waits for the threads that the server thread started, then runs the tasks that they handed back. */
    public void drain() throws InterruptedException {
        Thread current = Thread.currentThread();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != current && !thread.isDaemon() && thread.getThreadGroup() == current.getThreadGroup()) {
                thread.join();
            }
        }
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    /** Each line is run, and its AI replies are waited for, before the next one is read. */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(args);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            server.handle(line);
            server.drain();
        }
        System.exit(0);
    }
}
