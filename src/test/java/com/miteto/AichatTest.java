/*
 * Runs the mod end to end: the server constructor loads the mod with alice at level 2 and bob at
 * level 0, and a local HTTP server answers the AI requests. Each test feeds console and chat lines
 * through run and compares the printed output. ConfigManager.INSTANCE and ModMain's two context
 * stores are shared by all tests. reset restores the API URL, turns auto-clear off and empties
 * both stores before each test, while each test sets the mode it needs. The local server echoes
 * model, temperature, message count and last user text, so reply can predict every answer exactly.
 */
package com.miteto;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.ChatCompletionsServer;

/** Runs console lines through the stand-in server, with the mod loaded from fabric.mod.json. */
class AichatTest {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final Path CONFIG = Path.of("config", "aichat.json");
    private static final ConfigManager CFG = ConfigManager.INSTANCE;
    private static MinecraftServer server;
    private static String written;
    private static String apiUrl;

    @BeforeAll
    static void start() throws Exception {
        // Removing the file makes the server's start write a fresh default config, which is read
        // back into written.
        Files.deleteIfExists(CONFIG);
        // A one-second timer period, left off until the auto-clear test turns it on.
        CFG.contextExpireSeconds = 1;
        CFG.autoClearContext = false;
        // bob has no ":LEVEL" part, so he gets level 0.
        server = new MinecraftServer("alice:2", "bob");
        written = Files.readString(CONFIG);
        // Port 0 lets the system choose a free port; the real port is read from the bound address.
        apiUrl = "http://127.0.0.1:" + daemon(() -> ChatCompletionsServer.start(0)).getAddress().getPort() + "/";
        // Output is captured only after setup, so messages from the mod's start are never
        // compared.
        System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
    }

    /** Starts an HTTP server on a daemon thread, so that the server's drain does not wait for it. */
    private static HttpServer daemon(Callable<HttpServer> start) throws Exception {
        FutureTask<HttpServer> task = new FutureTask<>(start);
        Thread thread = new Thread(task);
        // A thread created by a daemon thread is itself a daemon unless set otherwise, so drain,
        // which joins only non-daemon threads, skips the HTTP server's threads.
        thread.setDaemon(true);
        thread.start();
        // get blocks until the server is bound and rethrows a failed start, wrapped in an
        // ExecutionException.
        return task.get();
    }

    @BeforeEach
    void reset() {
        // failedRequestsLeaveTheContext points the URL at a dead port, and the auto-clear test
        // turns clearing on, so both are undone here.
        CFG.apiUrl = apiUrl;
        CFG.autoClearContext = false;
        ModMain.INSTANCE.privateContexts.clear();
        ModMain.INSTANCE.globalContext.clear();
    }

    private static String run(String... lines) throws InterruptedException {
        // Only this call's output is returned.
        OUT.reset();
        for (String line : lines) {
            server.handle(line);
            // Draining after each line makes every AI reply print before the next line runs.
            server.drain();
        }
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /**
     * The count includes the system prompt and the new prompt. A first request sends 2 messages;
     * after a success, the stored user and assistant pair makes the next request send 4.
     */
    private static String reply(String player, int messages, String last) {
        return player + " << <LittleWhale> model general, temperature 0.7, " + messages + " messages, last: " + last + "\n";
    }

    private static List<Map<String, String>> privateContext(String player) {
        // Private contexts are keyed by the player's UUID string; the result is null when the
        // player has none.
        return ModMain.INSTANCE.privateContexts.get(server.method_3760().method_14566(player).method_5667().toString());
    }

    @Test
    void startWritesTheDefaultConfig() {
        assertTrue(written.contains("\"apiUrl\": \"https://open.bigmodel.cn/api/paas/v4/chat/completions\""));
        assertTrue(written.contains("\"modelName\": \"general\"") && written.contains("\"mode\": 2"));
    }

    @Test
    void aichatNeedsLevelTwo() throws Exception {
        CFG.mode = 1;
        // bob lacks level 2, so the /aichat node fails its requirement and the line is an unknown
        // command. His context keeps its stored user and reply pair.
        assertTrue(run("bob: @ai hi", "bob: /aichat clear").endsWith("Error: Unknown or incomplete command: aichat clear\n"));
        assertEquals(2, privateContext("bob").size());
    }

    @Test
    void clearOwnContext() throws Exception {
        CFG.mode = 1;
        assertTrue(run("alice: @ai hi", "alice: /aichat clear").endsWith("alice << §aYour private AI context has been cleared.\n"));
        // Clearing removes the player's entry, so the lookup gives null rather than an empty list.
        assertNull(privateContext("alice"));
        // The console source has no entity.
        assertEquals("§cThis command can only be executed by a player.\n", run("/aichat clear"));
        CFG.mode = 2;
        assertTrue(run("alice: /aichat clear").contains("there is no private context"));
    }

    @Test
    void clearPlayerContext() throws Exception {
        CFG.mode = 1;
        // The console clears another player's context by name, and alice's context survives.
        assertTrue(run("bob: @ai hi", "alice: @ai hi", "/aichat clear bob").endsWith("Cleared private context for player bob.\n"));
        assertNull(privateContext("bob"));
        assertNotNull(privateContext("alice"));
        assertEquals("§cPlayer carol not found.\n", run("/aichat clear carol"));
    }

    @Test
    void clearGlobalContext() throws Exception {
        CFG.mode = 3;
        // In mode 3, plain chat fills the global context while "@ai" fills alice's private one, so
        // both stores are non-empty before the clear.
        assertTrue(run("alice: hi", "alice: @ai hi", "/aichat clearglobal").endsWith("Global public chat context has been cleared.\n"));
        assertTrue(ModMain.INSTANCE.globalContext.isEmpty());
        assertNotNull(privateContext("alice"));
        CFG.mode = 1;
        assertTrue(run("/aichat clearglobal").contains("there is no global context"));
    }

    @Test
    void clearAllContexts() throws Exception {
        CFG.mode = 3;
        assertTrue(run("alice: hi", "alice: @ai hi", "/aichat clearall").endsWith("All contexts (private + public) have been cleared.\n"));
        assertTrue(ModMain.INSTANCE.globalContext.isEmpty() && ModMain.INSTANCE.privateContexts.isEmpty());
    }

    @Test
    void reloadKeepsItsRules() throws Exception {
        String prefix = CFG.prefix;
        String systemPrompt = CFG.systemPrompt;
        // Null fields must keep their earlier values; mode 7 must end as 1 and
        // contextExpireSeconds 0 as 1.
        Files.writeString(CONFIG, "{\"apiKey\": \"k2\", \"systemPrompt\": null, \"prefix\": null, \"mode\": 7, \"contextExpireSeconds\": 0}");
        assertEquals("§aConfiguration reloaded.\n", run("/aichat reload"));
        assertEquals("k2", CFG.apiKey);
        assertEquals(prefix, CFG.prefix);
        assertEquals(systemPrompt, CFG.systemPrompt);
        assertEquals(1, CFG.mode);
        assertEquals(1, CFG.contextExpireSeconds);
        // Truncated JSON must fail the reload and leave k2 in place.
        Files.writeString(CONFIG, "{\"apiKey\": \"k3\", \"mode\":");
        run("/aichat reload");
        assertEquals("k2", CFG.apiKey);
    }

    @Test
    void infoShowsTheConfig() throws Exception {
        CFG.mode = 3;
        assertEquals("§6AI Chat Mod Info\n§fAPI: " + apiUrl + "\nModel: general\nTemperature: 0.70\nMode: Mixed\n"
                + "Auto-clear: OFF (every " + CFG.contextExpireSeconds + " sec)\nPrefix: <LittleWhale> \n", run("/aichat info"));
    }

    @Test
    void privateModeKeepsEachPlayersMemory() throws Exception {
        CFG.mode = 1;
        // Plain chat in private mode gets no reply, and neither does "@ai" without text. bob's
        // first request counts 2 because his memory is separate from alice's.
        assertEquals(reply("alice", 2, "hello") + reply("alice", 4, "again") + reply("bob", 2, "hi"),
                run("alice: @ai hello", "alice: @ai again", "bob: @ai hi", "alice: hello", "alice: @ai"));
        assertEquals("alice << §aYour AI conversation context has been cleared!\n" + reply("alice", 2, "back"),
                run("alice: @ai clear", "alice: @ai back"));
    }

    @Test
    void publicModeSharesOneMemory() throws Exception {
        CFG.mode = 2;
        // In public mode, plain chat also gets a reply. Each reply reaches both players in the
        // order they were added, and the prompt carries a "[name]: " tag.
        assertEquals(reply("alice", 2, "[alice]: hi") + reply("bob", 2, "[alice]: hi")
                        + reply("alice", 4, "[bob]: @ai yo") + reply("bob", 4, "[bob]: @ai yo"),
                run("alice: hi", "bob: @ai yo"));
    }

    @Test
    void mixedModeKeepsTheTwoApart() throws Exception {
        CFG.mode = 3;
        // alice's second private request counts 4, not 6, because bob's chat went only to the
        // global context.
        assertEquals(reply("alice", 2, "hello") + reply("alice", 2, "[bob]: hi") + reply("bob", 2, "[bob]: hi")
                        + reply("alice", 4, "again") + "alice << §aYour private AI context has been cleared!\n",
                run("alice: @ai hello", "bob: hi", "alice: @ai again", "alice: @ai clear"));
        assertNull(privateContext("alice"));
        assertEquals(2, ModMain.INSTANCE.globalContext.size());
    }

    @Test
    void autoClearEmptiesTheStoresOfTheMode() throws Exception {
        for (int mode = 1; mode <= 3; mode++) {
            CFG.mode = mode;
            CFG.autoClearContext = false;
            ModMain.INSTANCE.privateContexts.put("x", new ArrayList<>());
            ModMain.INSTANCE.globalContext.add(Map.of());
            // 1.2 seconds is longer than the one-second period set in start, so at least one timer
            // run passes.
            Thread.sleep(1200);
            assertFalse(ModMain.INSTANCE.privateContexts.isEmpty() || ModMain.INSTANCE.globalContext.isEmpty());
            CFG.autoClearContext = true;
            Thread.sleep(1200);
            // Mode 1 clears only private contexts, mode 2 only the global one, and mode 3 both.
            assertEquals(mode != 2, ModMain.INSTANCE.privateContexts.isEmpty());
            assertEquals(mode != 1, ModMain.INSTANCE.globalContext.isEmpty());
        }
    }

    @Test
    void failedRequestsLeaveTheContext() throws Exception {
        CFG.mode = 1;
        run("alice: @ai hello");
        // Nothing listens on loopback port 1, so the connection is refused and the reply names
        // ConnectException.
        CFG.apiUrl = "http://127.0.0.1:1/";
        assertEquals("alice << <LittleWhale> §cAI request failed: ConnectException\n", run("alice: @ai lost"));
        CFG.apiUrl = apiUrl;
        // A count of 4 shows that the failed request added nothing to the context.
        assertEquals(reply("alice", 4, "again"), run("alice: @ai again"));
    }
}
