package com.miteto;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpUtil {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final Gson GSON = new Gson();

    /**
     * Sends the system prompt, the context and the prompt to the chat-completions API. Only a
     * successful answer adds the prompt and the reply to the context; a failure returns an error
     * line and leaves the context as it was.
     */
    public static String sendAiRequest(List<Map<String, String>> context, String prompt) {
        ConfigManager cfg = ConfigManager.INSTANCE;
        try {
            Map<String, String> userMessage = Map.of("role", "user", "content", prompt);
            List<Map<String, String>> messages = new ArrayList<>();
            messages.add(Map.of("role", "system", "content", cfg.systemPrompt));
            // The global context is shared by several worker threads, so it is copied under its lock.
            synchronized (context) {
                messages.addAll(context);
            }
            messages.add(userMessage);
            String body = GSON.toJson(Map.of("model", cfg.modelName, "temperature", cfg.temperature, "messages", messages));

            HttpRequest request = HttpRequest.newBuilder(URI.create(cfg.apiUrl))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + cfg.apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                return "§cAI request failed: HTTP " + response.statusCode();
            }
            String reply = JsonParser.parseString(response.body()).getAsJsonObject()
                    .getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message").get("content").getAsString();
            synchronized (context) {
                context.add(userMessage);
                context.add(Map.of("role", "assistant", "content", reply));
            }
            return reply;
        } catch (Exception e) {
            return "§cAI request failed: " + e.getClass().getSimpleName();
        }
    }
}
