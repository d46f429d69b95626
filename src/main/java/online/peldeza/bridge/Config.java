/*
 * Defines the mod's settings as one NeoForge config spec, built once in a static initializer that
 * groups keys under six sections (peldeza, webhook, relay, colors, events, filter). PeldezaBridge
 * registers the spec as a COMMON config. The other classes read each value through get() at the
 * moment they need it. Some values are read on every message. The webhook port and the
 * streamToGame switch are read only when the server starts.
 */
package online.peldeza.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The mod's configuration.
 *
 * <p>This holds the Peldeza connection details, the relay toggles and the message
 * filters. All values are defined once here and read in code via {@code Config.X.get()}.
 */
public final class Config {

    /**
     * Assigned last in the static block, after every define call, so the built spec covers all the
     * values declared above it.
     */
    public static final ModConfigSpec SPEC;

    // --- Peldeza connection ----------------------------------------------------------
    public static final ModConfigSpec.ConfigValue<String> PELDEZA_BASE_URL;
    /**
     * An empty value after trimming makes every outbound send log a warning and return before the
     * filter runs.
     */
    public static final ModConfigSpec.ConfigValue<String> ACCESS_TOKEN;

    // --- Webhook (Peldeza -> game) ---------------------------------------------------
    public static final ModConfigSpec.IntValue WEBHOOK_PORT;
    /**
     * Compared with equals against the URL-decoded "secret" query parameter. An empty value skips
     * the check entirely.
     */
    public static final ModConfigSpec.ConfigValue<String> WEBHOOK_SECRET;

    // --- Relay toggles ---------------------------------------------------------------
    public static final ModConfigSpec.BooleanValue STREAM_TO_GAME;
    /**
     * Checked on every ServerChatEvent, so it takes effect immediately.
     */
    public static final ModConfigSpec.BooleanValue GAME_TO_STREAM;
    public static final ModConfigSpec.ConfigValue<String> STREAM_PREFIX;

    // --- Name colors (Peldeza hue -> in-game HSL) -------------------------------------
    public static final ModConfigSpec.BooleanValue USE_USER_COLOR;
    /**
     * Worked example with the defaults, hue 0, saturation 0.75 and lightness 0.6: hslToRgb gives
     * c=0.6 and m=0.3, so red is round(0.9*255)=230 and green and blue are round(0.3*255)=77,
     * which is 0xE64D4D.
     */
    public static final ModConfigSpec.DoubleValue NAME_SATURATION;
    public static final ModConfigSpec.DoubleValue NAME_LIGHTNESS;

    // --- Join / leave announcements --------------------------------------------------
    public static final ModConfigSpec.BooleanValue SHOW_JOINS;
    public static final ModConfigSpec.BooleanValue SHOW_LEAVES;
    /**
     * Appended directly after the name with no separator, so the leading space in the default is
     * what keeps the two apart.
     */
    public static final ModConfigSpec.ConfigValue<String> JOIN_TEXT;
    public static final ModConfigSpec.ConfigValue<String> LEAVE_TEXT;

    // --- Filtering --------------------------------------------------------------------
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCKED_USERS;
    /**
     * Entries that are empty are skipped by MessageFilter.clean. The list is applied to outbound
     * messages before the "name: " prefix is added.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCKED_WORDS;
    /**
     * MessageFilter compares this value to "block" ignoring case, and treats any other value as
     * censor.
     */
    public static final ModConfigSpec.ConfigValue<String> WORD_ACTION;
    /**
     * When truncating, the text is cut to this length, trailing whitespace is stripped and an
     * ellipsis is added, so the result can be one character longer. For example, with 5, "hello
     * world" becomes "hello…".
     */
    public static final ModConfigSpec.IntValue MAX_MESSAGE_LENGTH;
    /**
     * Runs after the word filter and before the length cap, so the "<link>" replacement counts
     * toward the limit.
     */
    public static final ModConfigSpec.BooleanValue STRIP_URLS;

    static {
        // Every push below is matched by a pop, which gives keys such as "peldeza.baseUrl". An
        // unbalanced push would nest the following sections under it.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("peldeza");
        PELDEZA_BASE_URL = b
                .comment("Base URL of your Peldeza server, with no trailing slash.",
                         "Example: http://localhost:8080")
                .define("baseUrl", "http://localhost:8080");
        ACCESS_TOKEN = b
                .comment("Peldeza access token that has the 'Send chat messages' scope.",
                         "Create one in the Peldeza admin: Integrations -> Access Tokens.",
                         "Only required when relay.gameToStream is true.")
                .define("accessToken", "");
        b.pop();

        b.push("webhook");
        WEBHOOK_PORT = b
                .comment("Local TCP port this mod listens on for Peldeza chat webhooks.")
                .defineInRange("port", 8100, 1, 65535);
        WEBHOOK_SECRET = b
                .comment("Optional shared secret. If set, the Peldeza webhook URL must",
                         "include ?secret=THIS_VALUE or the request is rejected with 403.")
                .define("secret", "");
        b.pop();

        b.push("relay");
        STREAM_TO_GAME = b
                .comment("Show Peldeza stream chat inside the in-game Minecraft chat.")
                .define("streamToGame", true);
        GAME_TO_STREAM = b
                .comment("Send in-game Minecraft chat back to the Peldeza stream chat.")
                .define("gameToStream", true);
        STREAM_PREFIX = b
                .comment("Text shown in-game before each relayed stream line.")
                .define("streamPrefix", "[Stream] ");
        b.pop();

        b.push("colors");
        USE_USER_COLOR = b
                .comment("Color each relayed name with the chatter's Peldeza color.",
                         "Peldeza sends the user's color as a hue (0-359); it is rendered",
                         "in-game as an HSL color using the saturation/lightness below.",
                         "Set false to show all names in plain white.")
                .define("useUserColor", true);
        NAME_SATURATION = b
                .comment("Saturation (0.0 - 1.0) used when converting the Peldeza hue.",
                         "Higher is more vivid. Tune to match your Peldeza theme.")
                .defineInRange("nameSaturation", 0.75, 0.0, 1.0);
        NAME_LIGHTNESS = b
                .comment("Lightness (0.0 - 1.0) used when converting the Peldeza hue.",
                         "Around 0.55 - 0.65 reads well on Minecraft's dark chat background.")
                .defineInRange("nameLightness", 0.6, 0.0, 1.0);
        b.pop();

        b.push("events");
        SHOW_JOINS = b
                .comment("Show a line in-game when someone joins the Peldeza chat.",
                         "Also enable 'When a user joins the chat' on the webhook in Peldeza.")
                .define("showJoins", true);
        SHOW_LEAVES = b
                .comment("Show a line in-game when someone leaves the Peldeza chat.",
                         "Also enable 'When a user leaves the chat' on the webhook in Peldeza.")
                .define("showLeaves", true);
        JOIN_TEXT = b
                .comment("Text shown after the name on a join (the name keeps the user's color).")
                .define("joinText", " joined the chat");
        LEAVE_TEXT = b
                .comment("Text shown after the name on a leave.")
                .define("leaveText", " left the chat");
        b.pop();

        b.push("filter");
        BLOCKED_USERS = b
                .comment("Peldeza display names whose chat is NOT relayed into the game (case-insensitive).",
                         "Example: blockedUsers = [\"spammer\", \"troll123\"]")
                .defineListAllowEmpty("blockedUsers", new ArrayList<>(), o -> o instanceof String);
        BLOCKED_WORDS = b
                .comment("Words/phrases to filter from relayed chat in BOTH directions.",
                         "Case-insensitive substring match. Example: blockedWords = [\"badword\"]")
                .defineListAllowEmpty("blockedWords", new ArrayList<>(), o -> o instanceof String);
        WORD_ACTION = b
                .comment("What to do when a blocked word is found:",
                         "  \"censor\" - replace the word with asterisks (default)",
                         "  \"block\"  - drop the entire message")
                .defineInList("wordAction", "censor", Arrays.asList("censor", "block"));
        MAX_MESSAGE_LENGTH = b
                .comment("Shorten relayed messages longer than this many characters (0 = no limit).",
                         "Applies in both directions; curbs wall-of-text spam.")
                .defineInRange("maxMessageLength", 256, 0, 4096);
        STRIP_URLS = b
                .comment("Replace http(s):// and www. links in relayed messages with \"<link>\".",
                         "Stops link spam in stream chat from reaching every player.")
                .define("stripUrls", false);
        b.pop();

        SPEC = b.build();
    }

    private Config() {}
}
