package online.peldeza.bridge;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The message filter.
 *
 * <ol>
 *   <li><b>Blocked users</b> &mdash; stream chat from an author listed in
 *       {@link Config#BLOCKED_USERS} (case-insensitive) is not relayed into the game.</li>
 *   <li><b>Blocked words</b> &mdash; if any word in {@link Config#BLOCKED_WORDS} appears
 *       (case-insensitive), either censor it with asterisks or drop the message,
 *       depending on {@link Config#WORD_ACTION}. Link stripping and the length cap
 *       are applied as well.</li>
 * </ol>
 */
public final class MessageFilter {

    private MessageFilter() {}

    /** Returns {@code true} if messages from this display name should be suppressed. */
    public static boolean isUserBlocked(String displayName) {
        if (displayName == null) return false;
        for (String blocked : Config.BLOCKED_USERS.get()) {
            if (blocked != null && displayName.equalsIgnoreCase(blocked)) return true;
        }
        return false;
    }

    /**
     * Applies the blocked-word rules, link stripping, and length cap to a message.
     *
     * @return the (possibly censored or truncated) text to relay, or {@code null} if
     *         the message should be suppressed ("block" action or nothing left).
     */
    public static String clean(String text) {
        if (text == null) return null;
        String out = text;
        List<? extends String> words = Config.BLOCKED_WORDS.get();

        if (!words.isEmpty()) {
            boolean block = "block".equalsIgnoreCase(Config.WORD_ACTION.get());
            for (String word : words) {
                if (word == null || word.isEmpty()) continue;
                if (containsIgnoreCase(out, word)) {
                    if (block) return null;
                    out = censor(out, word);
                }
            }
        }

        if (Config.STRIP_URLS.get()) {
            out = URL.matcher(out).replaceAll("<link>");
        }

        int max = Config.MAX_MESSAGE_LENGTH.get();
        if (max > 0 && out.length() > max) {
            out = out.substring(0, max).stripTrailing() + "\u2026";
        }

        out = out.strip();
        return out.isEmpty() ? null : out;
    }

    // Matches http:// / https:// / www. links up to the next whitespace.
    private static final Pattern URL =
            Pattern.compile("\\b(?:https?://|www\\.)\\S+", Pattern.CASE_INSENSITIVE);

    private static boolean containsIgnoreCase(String haystack, String needle) {
        return haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    /** Replaces every case-insensitive occurrence of {@code word} with asterisks of the same length. */
    private static String censor(String text, String word) {
        String stars = "*".repeat(word.length());
        return Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE)
                .matcher(text).replaceAll(Matcher.quoteReplacement(stars));
    }
}
