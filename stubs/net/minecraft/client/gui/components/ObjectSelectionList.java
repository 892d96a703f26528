// Stand-in for Minecraft's ObjectSelectionList: a scrolling column of rows of one height.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    private final List<E> entries = new ArrayList<>();
    private final int itemHeight;
    /**
     * The scroll offset is never changed in this stub, so rows never move, unlike Minecraft's
     * list, which scrolls with the mouse wheel and the scroll bar.
     */
    private double scroll;

    protected ObjectSelectionList(Minecraft mc, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.itemHeight = itemHeight;
    }

    protected void clearEntries() { entries.clear(); }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public int getRowWidth() { return 220; }

    protected void extractListBackground(GuiGraphicsExtractor g) {}

    protected void extractListSeparators(GuiGraphicsExtractor g) {}

    protected int scrollBarX() { return getX() + width - 6; }

    public double scrollAmount() { return scroll; }

    public int maxScrollAmount() { return Math.max(0, entries.size() * itemHeight + 4 - height); }

    private int rowLeft() { return getX() + (width - getRowWidth()) / 2; }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        extractListBackground(g);
        g.enableScissor(getX(), getY(), getX() + width, getY() + height);
        for (int i = 0; i < entries.size(); i++) {
            E e = entries.get(i);
            e.x = rowLeft();
            e.y = getY() + 4 + i * itemHeight - (int) scroll;
            e.w = getRowWidth();
            e.h = itemHeight - 4;
            if (e.y + itemHeight < getY() || e.y > getY() + height) continue;
            boolean over = isMouseOver(mx, my) && mx >= e.x && mx < e.x + e.w && my >= e.y && my < e.y + itemHeight;
            e.extractContent(g, mx, my, over, pt);
        }
        g.disableScissor();
        extractListSeparators(g);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) return false;
        // Unlike Minecraft's list, this stub neither selects nor focuses the clicked row and has
        // no scroll bar to drag; it only hands the click to the row.
        int i = (int) ((event.y() - getY() - 4 + scroll) / itemHeight);
        return i >= 0 && i < entries.size() && entries.get(i).mouseClicked(event, doubleClick);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {}

    /** Stand-in for a row of the list: where its content sits this frame. */
    public abstract static class Entry<E extends Entry<E>> {
        int x, y, w, h;

        public abstract Component getNarration();

        public abstract void extractContent(GuiGraphicsExtractor g, int mx, int my, boolean hovering, float pt);

        public int getContentX() { return x; }

        public int getContentY() { return y; }

        public int getContentWidth() { return w; }

        public int getContentHeight() { return h; }

        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
    }
}
