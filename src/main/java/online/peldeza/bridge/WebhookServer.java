package online.peldeza.bridge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Inbound bridge: receives Peldeza webhook events and relays them into in-game chat.
 *
 * <p>Peldeza <em>pushes</em> events to a URL you choose, so we run a tiny HTTP listener
 * and point Peldeza at it via Admin -&gt; Integrations -&gt; Webhooks.
 *
 * <p>For a {@code CHAT} event the message text is {@code eventData.rawBody} (or
 * {@code eventData.body}); the author's name is {@code eventData.user.displayName} and
 * the color hue is {@code eventData.user.displayColor}. {@code USER_JOINED} and
 * {@code USER_PARTED} events produce status lines; other event types are acknowledged
 * and ignored.
 *
 * <p>Built on the JDK's built-in {@link HttpServer}.
 */
public final class WebhookServer {

    private static final Logger LOG = PeldezaBridge.LOG;

    private final MinecraftServer server;
    private HttpServer http;

    public WebhookServer(MinecraftServer server) {
        this.server = server;
    }

    public void start() throws IOException {
        int port = Config.WEBHOOK_PORT.get();
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/peldeza", this::handle);
        // A small pool so one slow client can't stall others.
        http.setExecutor(Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "peldeza-bridge-webhook");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        LOG.info("Peldeza webhook listener started on port {} (POST /peldeza).", port);
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            ((ExecutorService) http.getExecutor()).shutdown();
            http = null;
            LOG.info("Peldeza webhook listener stopped.");
        }
    }

    /** Request handler: validate, parse and process, then acknowledge. */
    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String secret = Config.WEBHOOK_SECRET.get();
            if (!secret.isEmpty() && !secret.equals(queryParam(ex, "secret"))) {
                ex.sendResponseHeaders(403, -1);
                return;
            }

            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }

            handlePayload(body);
            ex.sendResponseHeaders(204, -1);
        } catch (Exception e) {
            LOG.warn("Error handling Peldeza webhook: {}", e.toString());
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // connection already gone
            }
        } finally {
            ex.close();
        }
    }

    private void handlePayload(String body) {
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        String type = root.has("type") ? root.get("type").getAsString() : "";
        JsonObject data = root.getAsJsonObject("eventData");
        if (data == null) return;

        switch (type) {
            case "CHAT":
                handleChat(data);
                break;
            case "USER_JOINED":
                if (Config.SHOW_JOINS.get())
                    broadcast(buildStatusLine(data, Config.JOIN_TEXT.get()));
                break;
            case "USER_PARTED":
                if (Config.SHOW_LEAVES.get())
                    broadcast(buildStatusLine(data, Config.LEAVE_TEXT.get()));
                break;
            default:
                LOG.debug("Ignoring Peldeza event type: {}", type);
        }
    }

    private void handleChat(JsonObject data) {
        // rawBody is preferred over body.
        String text = "";
        if (data.has("rawBody")) text = data.get("rawBody").getAsString();
        else if (data.has("body")) text = data.get("body").getAsString();
        text = text.strip();
        if (text.isEmpty()) return;

        // Drop echoes of our own in-game->Peldeza messages.
        if (PeldezaClient.wasRecentlySent(text)) return;

        String name = userName(data);

        // Filtering: drop whole messages from blocked users and censor/drop
        // blocked words before anything reaches the game.
        if (MessageFilter.isUserBlocked(name)) return;
        text = MessageFilter.clean(text);
        if (text == null) return; // dropped by the filter

        broadcast(buildChatLine(name, userHue(data), text));
    }

    /**
     * Broadcasts on the correct thread. This handler runs on the embedded server's
     * worker thread, but {@code PlayerList} is a server-thread structure and must only
     * be touched from it &mdash; so hop on via {@link MinecraftServer#execute}.
     */
    private void broadcast(Component line) {
        if (line == null) return;
        server.execute(() -> server.getPlayerList().broadcastSystemMessage(line, false));
    }

    /**
     * Builds {@code [Stream] <Name>: message} with the name in the chatter's color.
     */
    private static Component buildChatLine(String name, int hue, String text) {
        return Component.literal(Config.STREAM_PREFIX.get()).withStyle(ChatFormatting.GRAY)
                .append(Component.literal(name).setStyle(nameStyle(hue)))
                .append(Component.literal(": " + text).withStyle(ChatFormatting.WHITE));
    }

    /**
     * Builds {@code [Stream] <Name> joined the chat} &mdash; the name keeps the user's
     * Peldeza color, the rest is a dim italic status message.
     */
    private static Component buildStatusLine(JsonObject data, String statusText) {
        return Component.literal(Config.STREAM_PREFIX.get()).withStyle(ChatFormatting.GRAY)
                .append(Component.literal(userName(data)).setStyle(nameStyle(userHue(data))))
                .append(Component.literal(statusText)
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    /**
     * Colors a name by its Peldeza hue, or plain white if colors are off / unavailable.
     * The hue is rendered as HSL using the configured saturation and lightness.
     */
    private static Style nameStyle(int hue) {
        if (!Config.USE_USER_COLOR.get() || hue < 0) {
            return Style.EMPTY.withColor(ChatFormatting.WHITE);
        }
        int rgb = hslToRgb(((hue % 360) + 360) % 360, Config.NAME_SATURATION.get().floatValue(),
                Config.NAME_LIGHTNESS.get().floatValue());
        return Style.EMPTY.withColor(TextColor.fromRgb(rgb));
    }

    private static String userName(JsonObject data) {
        if (data.has("user") && data.get("user").isJsonObject()) {
            JsonObject user = data.getAsJsonObject("user");
            if (user.has("displayName")) return user.get("displayName").getAsString();
        }
        return "anon";
    }

    /** Peldeza color as a hue (0-359), or -1 if the event carries no color. */
    private static int userHue(JsonObject data) {
        if (data.has("user") && data.get("user").isJsonObject()) {
            JsonObject user = data.getAsJsonObject("user");
            if (user.has("displayColor") && !user.get("displayColor").isJsonNull()) {
                return user.get("displayColor").getAsInt();
            }
        }
        return NO_HUE;
    }

    private static final int NO_HUE = -1;

    /** Standard HSL -> RGB, with h in [0,360) and s/l in [0,1]; returns 0xRRGGBB. */
    private static int hslToRgb(float h, float s, float l) {
        float c = (1f - Math.abs(2f * l - 1f)) * s;
        float hp = h / 60f;
        float x = c * (1f - Math.abs((hp % 2f) - 1f));
        float r, g, b;
        if (hp < 1f) { r = c; g = x; b = 0f; }
        else if (hp < 2f) { r = x; g = c; b = 0f; }
        else if (hp < 3f) { r = 0f; g = c; b = x; }
        else if (hp < 4f) { r = 0f; g = x; b = c; }
        else if (hp < 5f) { r = x; g = 0f; b = c; }
        else { r = c; g = 0f; b = x; }
        float m = l - c / 2f;
        int ri = clamp8(Math.round((r + m) * 255));
        int gi = clamp8(Math.round((g + m) * 255));
        int bi = clamp8(Math.round((b + m) * 255));
        return (ri << 16) | (gi << 8) | bi;
    }

    private static int clamp8(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static String queryParam(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0 && pair.substring(0, i).equals(key)) {
                return URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
