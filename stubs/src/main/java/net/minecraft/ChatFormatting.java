// Stand-in for Minecraft's ChatFormatting (the host is not served); only what the mod uses.
package net.minecraft;

public enum ChatFormatting {
    GRAY(0xAAAAAA), WHITE(0xFFFFFF), ITALIC(null);

    /** The colour as 0xRRGGBB, or null for a format that is not a colour. */
    public final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }
}
