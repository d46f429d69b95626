package online.peldeza.bridge;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

/**
 * Outbound client: sends in-game chat messages into the Peldeza stream chat via
 * Peldeza's Integrations API.
 *
 * <p>Requests are authenticated with an access token configured under
 * {@code accessToken}.
 *
 * <p>Endpoint:
 * <pre>
 *   POST {peldeza.baseUrl}/api/integrations/chat/send
 *   Authorization: Bearer &lt;accessToken&gt;
 *   Content-Type: application/json
 *   Body: {"body": "&lt;displayName&gt;: &lt;message&gt;"}
 * </pre>
 *
 * <p>To avoid blocking the game's main server thread on a network call, every outbound
 * send is queued onto a single-daemon-thread executor. A failure is logged but never
 * crashes the mod.
 */
public final class PeldezaClient {

    private static final Logger LOG = PeldezaBridge.LOG;

    /** Single background thread shared by all outbound sends. */
    private static final ExecutorService HTTP = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "peldeza-bridge-http");
        t.setDaemon(true);
        return t;
    });

    /** Messages we have just sent, mapped to their expiry time (ms), used to suppress echoes. */
    private static final Map<String, Long> RECENTLY_SENT = new ConcurrentHashMap<>();
    private static final long ECHO_WINDOW_MS = 10_000L;

    private PeldezaClient() {}

    /**
     * Sends an in-game chat line to Peldeza as {@code "<displayName>: <message>"}.
     *
     * <p>The message is run through {@link MessageFilter#clean} first; if it returns
     * {@code null} it is not sent at all.
     *
     * <p>Called synchronously from the {@code ServerChatEvent} handler on the game bus.
     * We only enqueue an HTTP task &mdash; we do not block the server thread on the
     * network.
     */
    public static void sendChat(String displayName, String message) {
        String base = Config.PELDEZA_BASE_URL.get().trim();
        String token = Config.ACCESS_TOKEN.get().trim();

        if (base.isEmpty() || token.isEmpty()) {
            LOG.warn("Peldeza baseUrl or accessToken is not configured; skipping outbound message.");
            return;
        }

        // Run the configurable filter (blocked words, length, URLs).
        String cleaned = MessageFilter.clean(message);
        if (cleaned == null) return; // dropped by the filter

        final String composed = (displayName + ": " + cleaned).strip();

        // Remember it so the webhook doesn't relay this message straight back in.
        rememberSent(composed);

        JsonObject payload = new JsonObject();
        payload.addProperty("body", composed);
        final byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

        HTTP.submit(() -> {
            HttpURLConnection conn = null;
            try {
                URI uri = URI.create(base + "/api/integrations/chat/send");
                conn = (HttpURLConnection) uri.toURL().openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    LOG.warn("Peldeza /chat/send returned HTTP {}", code);
                }
            } catch (Exception e) {
                LOG.warn("Failed to send message to Peldeza: {}", e.toString());
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    private static void rememberSent(String body) {
        RECENTLY_SENT.put(body, System.currentTimeMillis() + ECHO_WINDOW_MS);
    }

    /**
     * Returns true if this exact message arrived from the stream within the echo
     * window after we sent it ourselves (i.e. it is our own Minecraft line bouncing
     * back). Expired entries are pruned.
     */
    public static boolean wasRecentlySent(String body) {
        long now = System.currentTimeMillis();
        RECENTLY_SENT.values().removeIf(expiresAt -> expiresAt < now);
        Long expiry = RECENTLY_SENT.get(body);
        return expiry != null && expiry >= now;
    }
}
