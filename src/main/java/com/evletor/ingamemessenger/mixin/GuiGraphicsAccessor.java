/*
 * Opens two private parts of the GUI graphics extractor: the render state it writes into, and the
 * method that applies a text style's hover effect at a mouse position.
 */
package com.evletor.ingamemessenger.mixin;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Graphics internals: the render state and the component hover effect.
 */
@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsAccessor {
    @Accessor("guiRenderState")
    GuiRenderState ingamemessenger$state();

    /**
     * Lets custom-drawn text get vanilla's hover handling for a given style.
     */
    @Invoker("componentHoverEffect")
    void ingamemessenger$hover(Font font, Style style, int mouseX, int mouseY);
}
