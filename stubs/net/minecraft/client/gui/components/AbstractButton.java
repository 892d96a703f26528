// Stand-in for Minecraft's AbstractButton: a control pressed by a click, Enter or Space.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    protected abstract void extractContents(GuiGraphicsExtractor g, int mx, int my, float pt);

    @Override
    protected final void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        extractContents(g, mx, my, pt);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(event); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The game's button also requires being visible and plays its click sound before onPress;
        // this stub does neither.
        if (!active || !isFocused() || event.key() != 40 && event.key() != 44) return false;
        onPress(event);
        return true;
    }

    protected void defaultButtonNarrationText(NarrationElementOutput out) {}
}
