/*
 * Hooks the chat component so that ChatHooks decides focus, scale, width, height, which incoming
 * messages are kept and how the feed is drawn. Scale and width keep vanilla's result and adjust it
 * at return. Height is replaced outright at head while the feature is on. Incoming messages that
 * ChatHooks.take accepts are cancelled before vanilla handles them. While the feature is on,
 * rendering is cancelled at its start and redrawn by ChatHooks inside a pushed, shifted pose. In
 * the foreground during a search, it goes to ChatHooks.hiddenForSearch instead.
 */
package com.evletor.ingamemessenger.mixin;

import com.evletor.ingamemessenger.client.ChatHooks;
import com.evletor.ingamemessenger.client.ChatInput;
import com.evletor.ingamemessenger.client.Gfx;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * HUD chat feed: focus, scale, width and height hooks, incoming message
 * interception, and a HEAD divert of the chat rendering into ChatHooks.feed.
 */
@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {
    // The chat counts as focused while our view is open.
    @Inject(method = "isChatFocused", at = @At("HEAD"), cancellable = true)
    private void ingamemessenger$focused(CallbackInfoReturnable<Boolean> cir) {
        // This only ever forces true; when not viewing, vanilla's own focus check runs unchanged.
        if (ChatHooks.viewing()) cir.setReturnValue(true);
    }

    // Vanilla's scale times our multiplier.
    @Inject(method = "getScale()D", at = @At("RETURN"), cancellable = true)
    private void ingamemessenger$scale(CallbackInfoReturnable<Double> cir) {
        // Applied at RETURN so vanilla's value still counts: a vanilla scale of 0.5 with a
        // multiplier of 2 gives 1.0.
        cir.setReturnValue(cir.getReturnValue() * ChatHooks.scaleMul());
    }

    // Vanilla's width, clamped by ChatHooks.
    @Inject(method = "getWidth()I", at = @At("RETURN"), cancellable = true)
    private void ingamemessenger$width(CallbackInfoReturnable<Integer> cir) {
        // The clamp receives vanilla's already computed width, so vanilla's computation stays the
        // input.
        cir.setReturnValue(ChatHooks.clampWidth(cir.getReturnValue()));
    }

    @Inject(method = "getHeight()I", at = @At("HEAD"), cancellable = true)
    private void ingamemessenger$height(CallbackInfoReturnable<Integer> cir) {
        // Unlike scale and width, height is replaced at HEAD, so vanilla's computation never runs
        // while the feature is on. The cast through Object lets the mixin pass itself as the
        // target ChatComponent.
        if (ChatHooks.on()) cir.setReturnValue(ChatHooks.chatHeightPx((ChatComponent)(Object)this));
    }

    @Inject(method = "addMessage", at = @At("HEAD"), cancellable = true)
    private void ingamemessenger$incoming(Component content, MessageSignature sig, GuiMessageSource src, GuiMessageTag tag, CallbackInfo ci) {
        // The signature, source and tag are not consulted; only the content decides whether the
        // message is taken.
        ingamemessenger$take(content, ci);
    }

    // Messages ChatHooks takes never reach vanilla's chat.
    private void ingamemessenger$take(Component content, CallbackInfo ci) {
        // A false result leaves addMessage to continue normally.
        if (ChatHooks.take(content)) ci.cancel();
    }

    @Inject(method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/gui/Font;IIILnet/minecraft/client/gui/components/ChatComponent$DisplayMode;Z)V",
            at = @At("HEAD"), cancellable = true)
    private void ingamemessenger$draw(GuiGraphicsExtractor g, Font font, int ticks, int mx, int my, ChatComponent.DisplayMode mode, boolean cursor, CallbackInfo ci) {
        // Only the display mode's foreground flag is passed on; the mouse position and cursor flag
        // go unused by the replacement.
        ingamemessenger$feed(g, ticks, mode.foreground, ci);
    }

    // Replaces vanilla's chat rendering while enabled.
    private void ingamemessenger$feed(GuiGraphicsExtractor g, int ticks, boolean foreground, CallbackInfo ci) {
        // When the feature is off, the injection returns without cancelling, so vanilla renders
        // the chat as usual.
        if (!ChatHooks.on()) return;
        ChatComponent self = (ChatComponent)(Object)this;
        // The search branch applies only to the foreground pass; a background pass still draws the
        // feed.
        if (foreground && ChatInput.searching()) {
            ChatHooks.hiddenForSearch(g, self);
            ci.cancel();
            return;
        }
        // The shade is drawn before the push, so it is not moved by the offset applied next.
        ChatHooks.drawShade(g, self);
        // The push and pop bracket the offset so the translation does not carry into later GUI
        // drawing.
        Gfx.push(g);
        // Advance this frame's vertical slide before offsetting the feed.
        ChatHooks.tickShiftY(self);
        Gfx.move(g, ChatHooks.shiftX(self), ChatHooks.shiftY());
        // The feed draws inside the shifted pose; the cancel that follows stops vanilla's own
        // drawing.
        ChatHooks.feed(self, g, ticks, foreground);
        Gfx.pop(g);
        ci.cancel();
    }
}
