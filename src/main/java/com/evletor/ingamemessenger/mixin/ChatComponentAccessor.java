/*
 * Exposes private members of the chat component through Mixin-generated accessors and invokers.
 * Other code can use them to read the wrapped display lines and the full message history, read or
 * set the scroll offset, and call the scale and width methods. Because the invokers call the real
 * methods, their results include the multiplier and clamp that ChatComponentMixin injects.
 */
package com.evletor.ingamemessenger.mixin;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Vanilla line cache, scroll position and the private geometry calls of
 * the chat component.
 */
@Mixin(ChatComponent.class)
public interface ChatComponentAccessor {
    /**
     * Returns the field's list object itself, so edits made through it change the component's own
     * state.
     */
    @Accessor("trimmedMessages")
    List<GuiMessage.Line> ingamemessenger$lines();

    @Accessor("chatScrollbarPos")
    int ingamemessenger$scroll();

    /**
     * Writes the same field that the getter above reads.
     */
    @Accessor("chatScrollbarPos")
    void ingamemessenger$setScroll(int v);

    @Accessor("allMessages")
    List<GuiMessage> ingamemessenger$allMessages();

    @Invoker("getScale")
    double ingamemessenger$scale();

    @Invoker("getWidth")
    int ingamemessenger$width();
}
