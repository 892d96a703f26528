// Stand-in for Minecraft's GuiElementRenderState: a shape that writes its own vertices.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface GuiElementRenderState {
    void buildVertices(VertexConsumer consumer);
}
