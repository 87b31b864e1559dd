/*
 * Registers the "aichat" command tree and implements its subcommands, each of which reads the mode
 * from ConfigManager.INSTANCE and edits the context stores that ModMain.INSTANCE shares with the
 * chat handler. Mode 1 keeps only per-player lists in privateContexts, keyed by UUID string. Mode
 * 2 keeps only the shared globalContext list. Mode 3 keeps both, so the clear handlers refuse
 * whichever store the current mode does not use. ModMain.INSTANCE must already be assigned when a
 * handler runs, which onInitialize does before it registers the command callback.
 */
package com.miteto;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class AichatCommand {
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The requires predicate guards the root, so every subcommand inherits it; "clear" runs on
        // its own, or with one word argument, which routes to clearPlayerContext instead.
        dispatcher.register(class_2170.method_9247("aichat")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("clear")
                        .executes(context -> clearOwnContext(context))
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                                .executes(context -> clearPlayerContext(context, StringArgumentType.getString(context, "player")))))
                .then(class_2170.method_9247("clearglobal").executes(context -> clearGlobalContext(context)))
                .then(class_2170.method_9247("clearall").executes(context -> clearAllContexts(context)))
                .then(class_2170.method_9247("reload").executes(context -> reloadConfig(context)))
                .then(class_2170.method_9247("info").executes(context -> showInfo(context))));
    }

    /**
     * Clears the caller's own private list; the key is the UUID string of the source's entity, the
     * same key ModMain uses when it stores a player's conversation.
     */
    private static int clearOwnContext(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        int mode = ConfigManager.INSTANCE.mode;
        if (mode == 2) {
            source.method_9226(() -> class_2561.method_43470("§eCurrently in public mode, there is no private context. Use /aichat clearglobal to clear the global memory."), false);
            return 1;
        }
        // Sources whose entity is not a class_3222 have no UUID key here, so they get the error
        // text and nothing is removed.
        if (source.method_9228() instanceof class_3222 player) {
            // Removing a key that was never stored is a no-op, so the success message appears even
            // when there was nothing to clear.
            ModMain.INSTANCE.privateContexts.remove(player.method_5667().toString());
            source.method_9226(() -> class_2561.method_43470("§aYour private AI context has been cleared."), false);
        } else {
            source.method_9226(() -> class_2561.method_43470("§cThis command can only be executed by a player."), false);
        }
        return 1;
    }

    /**
     * Looks the target up by the given name, then removes by that player's UUID string; the mode
     * check comes first, so in mode 2 no lookup happens.
     */
    private static int clearPlayerContext(CommandContext<class_2168> context, String playerName) {
        class_2168 source = context.getSource();
        int mode = ConfigManager.INSTANCE.mode;
        if (mode == 2) {
            source.method_9226(() -> class_2561.method_43470("§eCurrently in public mode, no private context exists."), false);
            return 1;
        }
        class_3222 targetPlayer = source.method_9211().method_3760().method_14566(playerName);
        // The lookup returns null when no player matches the name, which is reported as not found
        // while the command still returns 1.
        if (targetPlayer != null) {
            ModMain.INSTANCE.privateContexts.remove(targetPlayer.method_5667().toString());
            source.method_9226(() -> class_2561.method_43470("§aCleared private context for player " + playerName + "."), true);
        } else {
            source.method_9226(() -> class_2561.method_43470("§cPlayer " + playerName + " not found."), false);
        }
        return 1;
    }

    /**
     * Only mode 1 refuses; modes 2 and 3, and any other value, clear the shared list.
     */
    private static int clearGlobalContext(CommandContext<class_2168> context) {
        int mode = ConfigManager.INSTANCE.mode;
        if (mode == 1) {
            context.getSource().method_9226(() -> class_2561.method_43470("§eCurrently in private mode, there is no global context."), false);
        } else {
            ModMain.INSTANCE.globalContext.clear();
            context.getSource().method_9226(() -> class_2561.method_43470("§aGlobal public chat context has been cleared."), true);
        }
        return 1;
    }

    /**
     * Ignores the mode and empties both stores, so it works whichever mode is active.
     */
    private static int clearAllContexts(CommandContext<class_2168> context) {
        ModMain.INSTANCE.privateContexts.clear();
        ModMain.INSTANCE.globalContext.clear();
        context.getSource().method_9226(() -> class_2561.method_43470("§aAll contexts (private + public) have been cleared."), true);
        return 1;
    }

    /**
     * Returns 0 only when loadConfig reports a read or parse failure, in which case the previous
     * field values stay in effect.
     */
    private static int reloadConfig(CommandContext<class_2168> context) {
        boolean loaded = ConfigManager.INSTANCE.loadConfig();
        context.getSource().method_9226(() -> class_2561.method_43470(loaded ? "§aConfiguration reloaded." : "§cConfiguration could not be read; current values kept."), true);
        return loaded ? 1 : 0;
    }

    private static int showInfo(CommandContext<class_2168> context) {
        ConfigManager cfg = ConfigManager.INSTANCE;
        String modeDesc;
        // Values outside 1 to 3 show as "Unknown" rather than failing the command.
        switch (cfg.mode) {
            case 1: modeDesc = "Private"; break;
            case 2: modeDesc = "Public"; break;
            case 3: modeDesc = "Mixed"; break;
            default: modeDesc = "Unknown";
        }
        // The apiKey field is left out of this text; temperature is printed with two decimals, so
        // 0.7 shows as "0.70".
        String info = String.format(
                "§6AI Chat Mod Info\n" +
                        "§fAPI: %s\n" +
                        "Model: %s\n" +
                        "Temperature: %.2f\n" +
                        "Mode: %s\n" +
                        "Auto-clear: %s (every %d sec)\n" +
                        "Prefix: %s",
                cfg.apiUrl, cfg.modelName, cfg.temperature,
                modeDesc, cfg.autoClearContext ? "ON" : "OFF", cfg.contextExpireSeconds, cfg.prefix);

        context.getSource().method_9226(() -> class_2561.method_43470(info), false);
        return 1;
    }
}
