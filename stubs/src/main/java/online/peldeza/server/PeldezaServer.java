// Stand-in for a Peldeza server (it can't be had here): its chat API for integrations and its
// chat webhooks, with the console standing for the stream's viewers. Nothing is stored.
package online.peldeza.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

public final class PeldezaServer {

    /** The display name of the integration whose token sends chat through the API. */
    private static final String INTEGRATION_USER = "Minecraft";

    private static final String HINT = "Type NAME: text, /join NAME or /part NAME.";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String webhookUrl;

    private PeldezaServer() {}

    /**
     * Usage: {@code PeldezaServer <access token> [port] [webhook URL]}. Console lines:
     * {@code NAME: text} is chat from viewer NAME; {@code /join NAME} and {@code /part NAME}.
     */
    public static void main(String[] args) throws IOException {
        String token = args[0];
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        webhookUrl = args.length > 2 ? args[2] : "http://localhost:8100/peldeza";

        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/api/integrations/chat/send", ex -> {
            String body = null;
            int status = 401;
            if (("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                body = bodyOf(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                status = body == null ? 400 : 200;
            }
            ex.sendResponseHeaders(status, -1);
            ex.close();
            if (body != null) chat(INTEGRATION_USER, body);
        });
        http.start();
        System.out.println("Peldeza stand-in on port " + port + ", pushing chat to " + webhookUrl
                + ". " + HINT);

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            int colon = line.indexOf(": ");
            if (line.startsWith("/join ")) push("USER_JOINED", line.substring(6).strip(), null);
            else if (line.startsWith("/part ")) push("USER_PARTED", line.substring(6).strip(), null);
            else if (colon > 0) chat(line.substring(0, colon), line.substring(colon + 2));
            else System.out.println(HINT);
        }
        http.stop(0);
    }

    /** The non-empty {@code body} of a JSON request, or null. */
    private static String bodyOf(String json) {
        try {
            JsonElement body = JsonParser.parseString(json).getAsJsonObject().get("body");
            return body == null || body.getAsString().isBlank() ? null : body.getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Shows a line in the stream chat and pushes it to the webhook, as the stream does. */
    private static void chat(String name, String text) {
        System.out.println(name + ": " + text);
        push("CHAT", name, text);
    }

    private static void push(String type, String name, String text) {
        JsonObject user = new JsonObject();
        user.addProperty("displayName", name);
        user.addProperty("displayColor", Math.floorMod(name.hashCode(), 360));
        JsonObject data = new JsonObject();
        data.add("user", user);
        data.addProperty("body", text);
        data.addProperty("rawBody", text);
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.add("eventData", data);
        try {
            HttpResponse<Void> response = CLIENT.send(HttpRequest.newBuilder(URI.create(webhookUrl))
                    .POST(HttpRequest.BodyPublishers.ofString(event.toString())).build(),
                    HttpResponse.BodyHandlers.discarding());
            System.out.println("(webhook " + type + ": " + response.statusCode() + ")");
        } catch (IOException | InterruptedException e) {
            System.out.println("(webhook " + type + " failed: " + e + ")");
        }
    }
}
