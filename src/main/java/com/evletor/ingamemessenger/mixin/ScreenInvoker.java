/*
 * Exposes Screen's private static default handling of game click events as a callable static
 * method.
 */
package com.evletor.ingamemessenger.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.ClickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Vanilla's default handling for game click events.
 */
@Mixin(Screen.class)
public interface ScreenInvoker {
    @Invoker("defaultHandleGameClickEvent")
    static void ingamemessenger$click(ClickEvent event, Minecraft minecraft, Screen parent) {
        // Mixin replaces this body with a call to the target, so the throw is reached only if the
        // invoker was not applied.
        throw new AssertionError();
    }
}
