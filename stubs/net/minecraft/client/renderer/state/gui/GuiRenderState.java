// Stand-in for Minecraft's GuiRenderState: takes the shapes a frame submits (nothing draws them).
package net.minecraft.client.renderer.state.gui;

public class GuiRenderState {
    /**
     * Drops the shape in this stub; Minecraft's keeps it to be drawn.
     */
    public void addGuiElement(GuiElementRenderState element) {}
}
