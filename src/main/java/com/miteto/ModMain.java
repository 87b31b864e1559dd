/*
 * Serves as the Fabric entry point, sending server chat to an AI backend through HttpUtil
 * according to the configured mode. onInitialize publishes the instance, loads the config,
 * registers the chat listener, starts the periodic clear timer and registers the commands. Each
 * qualifying chat message starts a new thread that calls HttpUtil.sendAiRequest with either that
 * player's private list or the shared global list. It then queues the prefixed reply on the
 * server. The two context stores are touched by these worker threads, by the timer thread and by
 * the command handlers.
 */
package com.miteto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7471;
import net.minecraft.server.MinecraftServer;

public class ModMain implements ModInitializer {

    /**
     * Assigned in onInitialize; AichatCommand reaches the context stores through this field.
     */
    public static ModMain INSTANCE;

    // 私人模式上下文：玩家UUID -> 会话消息列表
    public final Map<String, List<Map<String, String>>> privateContexts = new ConcurrentHashMap<>();

    // 公共模式上下文：全局共享的消息列表（包含所有玩家消息）
    public final List<Map<String, String>> globalContext = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onInitialize() {
        INSTANCE = this;
        // The boolean result is ignored here; the config must load before startContextClearTask,
        // because the timer period is taken from it.
        ConfigManager.INSTANCE.loadConfig();

        // 注册聊天消息事件
        ServerMessageEvents.CHAT_MESSAGE.register(this::handleChatMessage);

        // 定时清理上下文任务
        startContextClearTask();

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            AichatCommand.register(dispatcher);
        });
    }

    private void startContextClearTask() {
        // The daemon flag lets the JVM exit without cancelling this timer; with a delay of 0, the
        // first clear runs immediately.
        Timer timer = new Timer(true);
        // The period is read once at startup, and the 1000L widens to long before multiplying; for
        // example, 300 seconds becomes 300000 ms.
        long period = ConfigManager.INSTANCE.contextExpireSeconds * 1000L;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The flag and the mode are re-read on every tick, so a reload changes what gets
                // cleared but not how often.
                if (ConfigManager.INSTANCE.autoClearContext) {
                    int mode = ConfigManager.INSTANCE.mode;
                    if (mode == 1) {
                        privateContexts.clear();
                    } else if (mode == 2) {
                        globalContext.clear();
                    } else if (mode == 3) {
                        privateContexts.clear();
                        globalContext.clear();
                    }
                }
            }
        }, 0, period);
    }

    /**
     * Messages arriving while the mode is outside 1 to 3 match no branch and are ignored.
     */
    private void handleChatMessage(class_7471 message, class_3222 player, class_2556.class_7602 params) {
        String content = message.method_44862();
        if (content == null || content.isEmpty()) return;

        int mode = ConfigManager.INSTANCE.mode;
        // Same UUID string key that the clear commands use to remove a player's entry.
        String playerId = player.method_5667().toString();

        // 私人模式：仅响应 @ai 前缀
        if (mode == 1) {
            // The prefix check is case-sensitive, and substring(3) drops exactly "@ai", so "@ai
            // Hello " becomes "Hello" and "@aiclear" also counts as clear.
            if (!content.startsWith("@ai")) return;
            String prompt = content.substring(3).trim();
            if (prompt.equalsIgnoreCase("clear")) {
                privateContexts.remove(playerId);
                player.method_64398(class_2561.method_43470("§aYour AI conversation context has been cleared!"));
                return;
            }
            // A bare "@ai" trims to empty and sends nothing.
            if (prompt.isEmpty()) return;

            // 异步请求，防止阻塞主线程
            new Thread(() -> {
                // The stored list instance is passed to HttpUtil, so whatever it records there
                // persists for this player's later messages until a clear removes the entry.
                List<Map<String, String>> context = privateContexts.computeIfAbsent(playerId, k -> new ArrayList<>());
                String result = HttpUtil.sendAiRequest(context, prompt);
                MinecraftServer server = player.method_5682();
                // When the player's server reference is null, the reply is dropped.
                if (server != null) {
                    final class_2561 msg = class_2561.method_43470(ConfigManager.INSTANCE.prefix + result);
                    // The send is queued on the server's executor rather than run on this worker
                    // thread.
                    server.execute(() -> player.method_64398(msg));
                }
            }).start();
            return;
        }

        // 公共模式：所有消息都交给AI，回复广播给全服
        if (mode == 2) {
            // 公共模式不排除任何消息，包括@ai消息也视为普通消息
            String labeledPrompt = "[" + player.method_5477().getString() + "]: " + content;

            // Public mode sends every message, including "@ai" ones, labelled with the sender's
            // name, for example "[Steve]: hi", into the single list shared by all players.
            new Thread(() -> {
                String result = HttpUtil.sendAiRequest(globalContext, labeledPrompt);
                MinecraftServer server = player.method_5682();
                if (server != null) {
                    final class_2561 msg = class_2561.method_43470(ConfigManager.INSTANCE.prefix + result);
                    server.execute(() ->
                            server.method_3760().method_43514(msg, false)
                    );
                }
            }).start();
            return;
        }

        // 混合模式：
        // @ai 消息：私人上下文，不影响公共上下文
        // 普通消息：公共上下文，不影响私人上下文
        if (mode == 3) {
            // 若是 @ai 命令
            if (content.startsWith("@ai")) {
                // Same stripping as private mode; only "@ai" messages use the private list here,
                // and all others go to the shared list below.
                String prompt = content.substring(3).trim();

                if (prompt.equalsIgnoreCase("clear")) {
                    privateContexts.remove(playerId);
                    player.method_64398(class_2561.method_43470("§aYour private AI context has been cleared!"));
                    return;
                }

                if (prompt.isEmpty()) return;

                // 异步请求私有上下文
                new Thread(() -> {
                    // Shares privateContexts with mode 1, so a player's private history carries
                    // over when the mode changes between 1 and 3.
                    List<Map<String, String>> context = privateContexts.computeIfAbsent(playerId, k -> new ArrayList<>());
                    String result = HttpUtil.sendAiRequest(context, prompt);
                    MinecraftServer server = player.method_5682();
                    if (server != null) {
                        final class_2561 msg = class_2561.method_43470(ConfigManager.INSTANCE.prefix + result);
                        server.execute(() -> player.method_64398(msg));
                    }
                }).start();
            } else {
                // 普通消息：公共上下文
                String labeledPrompt = "[" + player.method_5477().getString() + "]: " + content;
                // Same path as public mode: the labelled prompt uses globalContext, and the reply
                // goes through method_43514 on the server's executor.
                new Thread(() -> {
                    String result = HttpUtil.sendAiRequest(globalContext, labeledPrompt);
                    MinecraftServer server = player.method_5682();
                    if (server != null) {
                        final class_2561 msg = class_2561.method_43470(ConfigManager.INSTANCE.prefix + result);
                        server.execute(() -> server.method_3760().method_43514(msg, false));
                    }
                }).start();
            }
        }
    }
}
