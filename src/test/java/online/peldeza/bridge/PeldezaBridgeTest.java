/*
 * Runs the bridge mod against a local Minecraft server and a local HTTP receiver, feeding webhooks
 * in over HTTP and checking both the chat players see and the requests sent out. Before each test
 * a free port, the receiver's address and a token are set in Config, standard output is captured,
 * and the server is started. After each test the server is stopped and Config is reloaded from its
 * file. Each test changes Config values, sends stream events or game chat, then checks through
 * assertShown and SENT.
 */
package online.peldeza.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod as the stand-in host runs it: webhooks in over HTTP, game chat out to a receiver. */
class PeldezaBridgeTest {

    /**
     * The config file is read from and written to target/test-run/config.
     */
    private static final ModContainer CONTAINER = new ModContainer(PeldezaBridge.MODID, Path.of("target/test-run"));
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Holds one entry per request the receiver got: the Authorization header, a space, then the
     * body.
     */
    private static final BlockingQueue<String> SENT = new LinkedBlockingQueue<>();
    /**
     * Every line shown from the stream starts with this gray tag.
     */
    private static final String PREFIX = colour(0xAAAAAA, "[Stream] ");
    private static HttpServer receiver;

    private final MinecraftServer server = new MinecraftServer();
    private final ByteArrayOutputStream shown = new ByteArrayOutputStream();
    private final PrintStream console = System.out;
    private int port;

    @BeforeAll
    static void loadMod() throws Exception {
        // Constructed only once per class, so later tests change Config in place rather than
        // loading the mod again.
        new PeldezaBridge(CONTAINER);
        receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/api/integrations/chat/send", ex -> {
            SENT.add(ex.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        receiver.start();
    }

    @AfterAll
    static void closeReceiver() {
        receiver.stop(0);
    }

    @BeforeEach
    void startServer() throws Exception {
        // Binding port 0 yields a free port, and the socket is closed at once so the mod's
        // listener can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Config.WEBHOOK_PORT.set(port);
        Config.PELDEZA_BASE_URL.set("http://localhost:" + receiver.getAddress().getPort());
        Config.ACCESS_TOKEN.set("tok");
        // Chat broadcast to players is printed to standard output, so it is captured here for
        // assertShown.
        System.setOut(new PrintStream(shown, true, StandardCharsets.UTF_8));
        // post waits until the event is handled, so the listener is open before the test body
        // runs.
        server.post(new ServerStartingEvent(server));
    }

    @AfterEach
    void stopServer() {
        server.post(new ServerStoppingEvent(server));
        System.setOut(console);
        // Reloading the config file undoes the in-memory sets a test made, so they don't reach the
        // next test.
        CONTAINER.registerConfig(ModConfig.Type.COMMON, Config.SPEC); // back to the file's values
    }

    @Test
    void streamChatReachesThePlayersWithTheNameInItsColour() throws Exception {
        assertEquals(204, webhook("", "POST", "{'type':'CHAT','eventData':{'user':{'displayName':'Ann','displayColor':200},'rawBody':'hi there'}}"));
        // 0x4DB3E6 is hue 200 at saturation 0.75 and lightness 0.6, the name colour expected for
        // displayColor 200 without any change to Config.
        assertShown(PREFIX + colour(0x4DB3E6, "Ann") + colour(0xFFFFFF, ": hi there"));

        Config.NAME_SATURATION.set(1.0);
        Config.NAME_LIGHTNESS.set(0.25);
        // 660 wraps to hue 300, which at saturation 1.0 and lightness 0.25 gives 0x800080. rawBody
        // is shown rather than body.
        chat("'displayName':'Ann','displayColor':660", "'rawBody':'raw','body':'html'");
        // With no displayColor the name falls back to white.
        chat("'displayName':'Bo'", "'body':'no colour'");
        Config.USE_USER_COLOR.set(false);
        chat("'displayName':'Cy','displayColor':200", "'body':'colours off'");
        // An event with no user is shown under the name "anon".
        webhook("", "POST", "{'type':'CHAT','eventData':{'body':'no user'}}");
        assertShown(PREFIX + colour(0x800080, "Ann") + colour(0xFFFFFF, ": raw"),
                PREFIX + colour(0xFFFFFF, "Bo") + colour(0xFFFFFF, ": no colour"),
                PREFIX + colour(0xFFFFFF, "Cy") + colour(0xFFFFFF, ": colours off"),
                PREFIX + colour(0xFFFFFF, "anon") + colour(0xFFFFFF, ": no user"));
    }

    @Test
    void joinsAndLeavesAreShownUnlessTurnedOff() throws Exception {
        Config.LEAVE_TEXT.set(" went away");
        event("USER_JOINED");
        event("USER_PARTED");
        Config.SHOW_JOINS.set(false);
        Config.SHOW_LEAVES.set(false);
        event("USER_JOINED");
        event("USER_PARTED");
        // Join and leave lines follow the coloured name in gray italic, 170;170;170 plus code 3,
        // and end with a single reset.
        String bob = PREFIX + colour(0x4DB3E6, "Bob") + "\u001b[38;2;170;170;170m\u001b[3m";
        assertShown(bob + " joined the chat\u001b[0m", bob + " went away\u001b[0m");
    }

    @Test
    void theListenerTakesOnlyPostsWithItsSecretAndJson() throws Exception {
        String chat = "{'type':'CHAT','eventData':{'body':'hi'}}";
        // A GET is refused with 405 while no secret is set.
        assertEquals(405, webhook("", "GET", ""));
        Config.WEBHOOK_SECRET.set("s e");
        assertEquals(403, webhook("", "POST", chat));
        assertEquals(403, webhook("?secret=other", "POST", chat));
        // With the secret right, a body that isn't JSON gives 500. The space in the secret must
        // arrive encoded as %20.
        assertEquals(500, webhook("?secret=s%20e", "POST", "not json"));
        // An event type other than CHAT or a join or leave is accepted with 204 but shows nothing.
        assertEquals(204, webhook("?secret=s%20e", "POST", "{'type':'FOLLOW','eventData':{'body':'hi'}}"));
        assertShown();
    }

    @Test
    void gameChatIsSentToTheStreamWithTheToken() throws Exception {
        server.post(new ServerChatEvent("Steve", "hello"));
        assertEquals("Bearer tok {\"body\":\"Steve: hello\"}", SENT.poll(5, TimeUnit.SECONDS));

        Config.GAME_TO_STREAM.set(false);
        server.post(new ServerChatEvent("Steve", "off"));
        Config.GAME_TO_STREAM.set(true);
        Config.ACCESS_TOKEN.set(" ");
        server.post(new ServerChatEvent("Steve", "no token"));
        // The chat sent while GAME_TO_STREAM was off and the chat sent with a blank token must
        // both have sent nothing.
        assertNothingElseSent();
    }

    @Test
    void ourOwnLineComingBackFromTheStreamIsNotShown() throws Exception {
        server.post(new ServerChatEvent("Steve", "echo me"));
        assertEquals("Bearer tok {\"body\":\"Steve: echo me\"}", SENT.poll(5, TimeUnit.SECONDS));
        // The stream's copy of the line just sent, under the name Minecraft, must not be shown
        // again.
        chat("'displayName':'Minecraft'", "'rawBody':'Steve: echo me'");
        assertShown();
    }

    @Test
    void filtersApplyInBothDirections() throws Exception {
        Config.BLOCKED_USERS.set(List.of("Troll"));
        Config.BLOCKED_WORDS.set(List.of("darn"));
        Config.MAX_MESSAGE_LENGTH.set(12);
        Config.STRIP_URLS.set(true);
        // The blocked-user check ignores case, so tROLL matches Troll.
        chat("'displayName':'tROLL'", "'body':'spam'");
        chat("'displayName':'Ann'", "'body':'oh DaRn it'");
        chat("'displayName':'Ann'", "'body':'see www.x.y now'");
        // With a limit of 12, "see <link> now" (14 characters) is cut to "see <link> n" plus an
        // ellipsis. "a long long line" cuts to "a long long " and shows without the trailing
        // space.
        chat("'displayName':'Ann'", "'body':'a long long line'");
        server.post(new ServerChatEvent("Steve", "darn it"));
        assertEquals("Bearer tok {\"body\":\"Steve: **** it\"}", SENT.poll(5, TimeUnit.SECONDS));
        // A blank game line sends nothing, which the marker at the end checks.
        server.post(new ServerChatEvent("Steve", "   "));

        Config.WORD_ACTION.set("block");
        // With "block", a line with a blocked word is dropped in both directions instead of being
        // censored.
        chat("'displayName':'Ann'", "'body':'darn'");
        server.post(new ServerChatEvent("Steve", "darn"));
        assertNothingElseSent();
        String ann = PREFIX + colour(0xFFFFFF, "Ann");
        assertShown(ann + colour(0xFFFFFF, ": oh **** it"), ann + colour(0xFFFFFF, ": see <link> n\u2026"),
                ann + colour(0xFFFFFF, ": a long long\u2026"));
    }

    @Test
    void theListenerOpensOnlyWhenStreamToGameIsOnAndClosesOnStop() throws Exception {
        server.post(new ServerStoppingEvent(server));
        // After the stop event nothing listens on the port, so the connection is refused.
        assertThrows(ConnectException.class, () -> webhook("", "POST", "{}"));
        Config.STREAM_TO_GAME.set(false);
        server.post(new ServerStartingEvent(server));
        assertThrows(ConnectException.class, () -> webhook("", "POST", "{}"));
    }

    private int webhook(String query, String method, String json) throws Exception {
        // Single quotes in json are turned into double quotes so tests can write JSON inside Java
        // strings.
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/peldeza" + query))
                        .method(method, HttpRequest.BodyPublishers.ofString(json.replace('\'', '"'))).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private void chat(String user, String body) throws Exception {
        webhook("", "POST", "{'type':'CHAT','eventData':{'user':{" + user + "}," + body + "}}");
    }

    private void event(String type) throws Exception {
        webhook("", "POST", "{'type':'" + type + "','eventData':{'user':{'displayName':'Bob','displayColor':200}}}");
    }

    /** The lines the players saw since the last call, once the server thread has shown all that was handed to it. */
    private void assertShown(String... lines) throws Exception {
        // The server thread is a single executor, so once this task runs, every broadcast queued
        // before it has printed.
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.execute(() -> done.complete(null));
        done.get(5, TimeUnit.SECONDS);
        String seen = shown.toString(StandardCharsets.UTF_8);
        shown.reset();
        // Each shown line ends with a newline, and no lines means nothing was printed at all.
        assertEquals(lines.length == 0 ? "" : String.join("\n", lines) + "\n", seen);
    }

    /** Sends a marker with sending set back on; the single sender keeps order, so it must come next. */
    private void assertNothingElseSent() throws Exception {
        // Resets the word action and the token, so the marker is neither blocked nor held back.
        Config.WORD_ACTION.set("censor");
        Config.ACCESS_TOKEN.set("tok");
        server.post(new ServerChatEvent("Steve", "marker"));
        assertEquals("Bearer tok {\"body\":\"Steve: marker\"}", SENT.poll(5, TimeUnit.SECONDS));
    }

    private static String colour(int rgb, String text) {
        // Builds a 24-bit ANSI foreground code, for example 0x4DB3E6 gives 77;179;230, then the
        // text and a reset.
        return "\u001b[38;2;" + (rgb >> 16) + ";" + (rgb >> 8 & 0xFF) + ";" + (rgb & 0xFF) + "m" + text + "\u001b[0m";
    }
}
