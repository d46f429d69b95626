// Stand-in for Minecraft's Style (the host is not served): a colour and italic.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, boolean italic) {

    public static final Style EMPTY = new Style(null, false);

    public Style withColor(TextColor color) {
        return new Style(color, italic);
    }

    public Style withColor(ChatFormatting format) {
        return withColor(TextColor.fromRgb(format.color));
    }

    public Style applyFormat(ChatFormatting format) {
        return format.color == null ? new Style(color, true) : withColor(format);
    }

    /** The ANSI escape codes that show this style on a terminal. */
    String ansi() {
        String codes = color == null ? "" : "\u001b[38;2;" + (color.rgb() >> 16) + ";"
                + (color.rgb() >> 8 & 0xFF) + ";" + (color.rgb() & 0xFF) + "m";
        return italic ? codes + "\u001b[3m" : codes;
    }
}
