// Stand-in for Minecraft's TextColor (the host is not served): a 24-bit colour.
package net.minecraft.network.chat;

public record TextColor(int rgb) {
    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb);
    }
}
