// Stand-in for the chat-completions API: an HTTP server on 127.0.0.1 whose reply tells the model,
// the temperature, how many messages came and the last user message. Argument: the port.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class ChatCompletionsServer {
    public static HttpServer start(int port) throws IOException {
        // Neither the Authorization header nor the path is checked, while the hosted API rejects a
        // request without a valid key.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            String answer;
            try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                JsonObject request = JsonParser.parseReader(body).getAsJsonObject();
                JsonArray messages = request.getAsJsonArray("messages");
                String last = "";
                for (JsonElement message : messages) {
                    if (message.getAsJsonObject().get("role").getAsString().equals("user")) {
                        last = message.getAsJsonObject().get("content").getAsString();
                    }
                }
                String content = "model " + request.get("model").getAsString() + ", temperature " + request.get("temperature")
                        + ", " + messages.size() + " messages, last: " + last;
                // The reply fills in only choices[0].message, with no id or usage fields, and
                // echoes the request instead of generating text.
                answer = new Gson().toJson(Map.of("choices", List.of(Map.of("message", Map.of("role", "assistant", "content", content)))));
            } catch (RuntimeException e) {
                status = 400;
                answer = "{\"error\":\"bad request\"}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
