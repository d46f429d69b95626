// Stand-in for Minecraft's (Mutable)Component (the host is not served): styled text with siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public final class Component {

    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public Component withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return this;
    }

    public Component setStyle(Style style) {
        this.style = style;
        return this;
    }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** This text and its siblings', each part in its style as ANSI codes. */
    public String toAnsi() {
        StringBuilder out = new StringBuilder(style.ansi()).append(text).append("\u001b[0m");
        for (Component sibling : siblings) out.append(sibling.toAnsi());
        return out.toString();
    }
}
