// Stand-in for Minecraft's GuiGraphicsExtractor (the draw context of a frame): draws nothing,
// keeps the text the frame draws with its screen position, clipped by the open scissors.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** A text drawn in this frame, at its screen position. */
    public record Drawn(int x, int y, String text) {}

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final GuiRenderState guiRenderState = new GuiRenderState();
    private final ArrayDeque<ScreenRectangle> scissors = new ArrayDeque<>();
    private final List<Drawn> drawn = new ArrayList<>();
    private final int width, height;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Matrix3x2fStack pose() { return pose; }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public void nextStratum() {}

    public void blurBeforeThisStratum() {}

    public void fill(int x0, int y0, int x1, int y1, int argb) {}

    public void item(ItemStack stack, int x, int y) {}

    public void requestCursor(CursorTypes cursor) {}

    /**
     * The rectangle is not moved by the pose, unlike the game's scissor.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle r = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        ScreenRectangle in = scissors.isEmpty() ? r : scissors.peek().intersection(r);
        scissors.push(in != null ? in : new ScreenRectangle(x0, y0, 0, 0));
    }

    /**
     * An extra disable does nothing here; the game throws on the empty stack.
     */
    public void disableScissor() { scissors.poll(); }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector2f p = pose.transformPosition(new Vector2f(x, y));
        ScreenRectangle s = scissors.peek();
        if (s != null && (p.x < s.x() || p.x >= s.x() + s.width() || p.y + 4 < s.y() || p.y + 4 >= s.y() + s.height())) return;
        if (!text.isEmpty()) drawn.add(new Drawn(Math.round(p.x), Math.round(p.y), text));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder b = new StringBuilder();
        text.accept((i, style, cp) -> { b.appendCodePoint(cp); return true; });
        text(font, b.toString(), x, y, color, shadow);
    }

    /**
     * Drawn at once at a fixed offset, not kept on screen; the game draws it after the rest and
     * keeps it on screen.
     */
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) text(font, lines.get(i), x + 12, y - 12 + i * 10, -1, true);
    }

    /** The text of a hovered chat style: nothing to show in a frame that draws nothing. */
    private void componentHoverEffect(Font font, Style style, int mouseX, int mouseY) {}

    /** What the frame drew, top to bottom, left to right. */
    public List<Drawn> drawn() {
        List<Drawn> out = new ArrayList<>(drawn);
        out.sort(Comparator.comparingInt(Drawn::y).thenComparingInt(Drawn::x));
        return out;
    }

    /** The frame as lines of text: texts within 4 pixels of height share a line. */
    public String shown() {
        StringBuilder b = new StringBuilder();
        Integer lineY = null;
        for (Drawn d : drawn()) {
            if (lineY != null && d.y() - lineY <= 4) b.append("  ");
            else {
                if (lineY != null) b.append('\n');
                lineY = d.y();
            }
            b.append(d.text());
        }
        return b.toString();
    }
}
