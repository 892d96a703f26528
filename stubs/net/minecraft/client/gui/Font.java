// Stand-in for Minecraft's Font: every character is WIDTH pixels wide; lines wrap at spaces.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int WIDTH = 6;
    private final StringSplitter splitter = new StringSplitter();

    /**
     * This stub counts every code point, section-sign formatting codes included; the game's Font
     * skips those codes and sums each glyph's own width.
     */
    public int width(String text) { return text.codePointCount(0, text.length()) * WIDTH; }

    public int width(Component text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) { return (int) splitter.stringWidth(text); }

    public String plainSubstrByWidth(String text, int width) {
        int n = Math.max(0, Math.min(text.codePointCount(0, text.length()), width / WIDTH));
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    public StringSplitter getSplitter() { return splitter; }

    /** The text's lines at most width wide, broken after the last space that fits, keeping styles. */
    public List<FormattedCharSequence> split(Component text, int width) {
        List<Style> styles = new ArrayList<>();
        List<Integer> cps = new ArrayList<>();
        text.getVisualOrderText().accept((i, style, cp) -> { styles.add(style); cps.add(cp); return true; });
        int max = Math.max(1, width / WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < cps.size()) {
            int end = start, brk = -1;
            while (end < cps.size() && cps.get(end) != '\n' && end - start < max) {
                if (cps.get(end) == ' ') brk = end;
                end++;
            }
            int next = end;
            if (end < cps.size() && cps.get(end) == '\n') next = end + 1;
            else if (end < cps.size() && brk > start) { end = brk; next = brk + 1; }
            lines.add(line(styles.subList(start, end), cps.subList(start, end)));
            start = next;
        }
        return lines;
    }

    private static FormattedCharSequence line(List<Style> styles, List<Integer> cps) {
        List<Style> s = List.copyOf(styles);
        List<Integer> c = List.copyOf(cps);
        return sink -> {
            for (int i = 0; i < c.size(); i++) if (!sink.accept(i, s.get(i), c.get(i))) return false;
            return true;
        };
    }
}
