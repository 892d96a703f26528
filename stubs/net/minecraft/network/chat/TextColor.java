// Stand-in for Minecraft's TextColor: an RGB colour, named when it is one of the chat colours.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f.isColor() ? new TextColor(f.getColor(), f.getName()) : null;
    }

    public int getValue() { return value; }

    /** A chat colour's name or "#RRGGBB". */
    public String serialize() { return name != null ? name : String.format("#%06X", value); }

    /** Reads back what serialize wrote; null when it is neither. */
    public static TextColor parseColor(String s) {
        if (s.startsWith("#")) return fromRgb(Integer.parseInt(s.substring(1), 16));
        ChatFormatting f = ChatFormatting.getByName(s);
        return f == null ? null : fromLegacyFormat(f);
    }

    @Override public boolean equals(Object o) { return o instanceof TextColor c && c.value == value; }

    @Override public int hashCode() { return value; }

    @Override public String toString() { return serialize(); }
}
