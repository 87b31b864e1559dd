/*
 * Holds the mod's settings as public fields on one shared instance, which ModMain and
 * AichatCommand read directly. loadConfig reads aichat.json from the Fabric config directory with
 * Gson into a fresh instance, then copies each field across, some with fallbacks. When the file is
 * missing, the current defaults are written out instead. The field initializers therefore serve
 * both as the starting values and as the template for a new file.
 */
package com.miteto;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class ConfigManager {
    public static final ConfigManager INSTANCE = new ConfigManager();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads, so every load and save uses the same file.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("aichat.json");

    // API settings
    public String apiUrl = "https://open.bigmodel.cn/api/paas/v4/chat/completions";
    public String apiKey = "";
    public String systemPrompt = "You are 'Little Whale', an AI in a Minecraft server. You chat with players as an AI. Messages come in the format '[PlayerName]: message content'. You can naturally address players by their names and reply like a friend. You always reply in the same language as the player's message: if they write in Chinese, reply in Chinese; if in English, reply in English; and so on. You can discuss any topic freely. Important: Never add your own name or prefix like 'Little Whale:' or '小鲸鱼：' before your reply, because the system will do that automatically. Also, never use Markdown, code blocks, or any special formatting. Reply with plain text only.";
    public String modelName = "general";
    public double temperature = 0.7;

    // Context settings
    public boolean autoClearContext = true;
    /**
     * This is also the period of the clear task, in seconds. It must be above zero, because the
     * timer rejects a period of 0 or less. A value of 0 or less in the file keeps the current one.
     */
    public int contextExpireSeconds = 300;

    // Chat settings
    public String prefix = "<LittleWhale> ";
    /**
     * A file value outside 1 to 3 loads as 1, not as this default of 2; for example, 5 becomes 1.
     */
    public int mode = 2; // 1=private, 2=public, 3=mixed

    /** Returns false when the file cannot be read or parsed. */
    public boolean loadConfig() {
        // When the file is missing, the defaults are written and true is returned even if that
        // write fails, because saveConfig swallows its errors.
        if (!Files.exists(CONFIG_PATH)) {
            saveConfig();
            return true;
        }
        try (FileReader reader = new FileReader(CONFIG_PATH.toFile())) {
            // Gson builds the object through the implicit no-arg constructor, so keys absent from
            // the JSON keep their initializer values; an empty file yields null and changes
            // nothing.
            ConfigManager loaded = GSON.fromJson(reader, ConfigManager.class);
            if (loaded != null) {
                // apiUrl, apiKey and modelName are copied without a null check, so an explicit
                // JSON null replaces them, while systemPrompt and prefix fall back to their
                // current values.
                this.apiUrl = loaded.apiUrl;
                this.apiKey = loaded.apiKey;
                this.systemPrompt = loaded.systemPrompt != null ? loaded.systemPrompt : this.systemPrompt;
                this.modelName = loaded.modelName;
                this.temperature = loaded.temperature;
                this.autoClearContext = loaded.autoClearContext;
                // A stored 0 or -5 keeps the current period, which keeps the timer's period
                // positive.
                this.contextExpireSeconds = loaded.contextExpireSeconds > 0 ? loaded.contextExpireSeconds : this.contextExpireSeconds;
                this.prefix = loaded.prefix != null ? loaded.prefix : this.prefix;
                this.mode = (loaded.mode >= 1 && loaded.mode <= 3) ? loaded.mode : 1;
            }
        } catch (Exception ignored) {
            // keep current values
            return false;
        }
        return true;
    }

    /**
     * Writes every non-static public field, including apiKey, as pretty-printed JSON; write errors
     * are dropped silently.
     */
    private void saveConfig() {
        try (FileWriter writer = new FileWriter(CONFIG_PATH.toFile())) {
            GSON.toJson(this, writer);
        } catch (Exception ignored) {}
    }
}
