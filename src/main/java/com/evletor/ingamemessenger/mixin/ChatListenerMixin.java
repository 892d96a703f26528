/*
 * Intercepts two client chat paths, signed player messages and disguised messages, at their start.
 * It stops them when ChatHooks.ownChatLine accepts their bound chat type. Only the bound type
 * decides this; message content, sender profile and timestamp are not examined.
 */
package com.evletor.ingamemessenger.mixin;

import com.mojang.authlib.GameProfile;
import com.evletor.ingamemessenger.client.ChatHooks;

import java.time.Instant;

import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Drops player and disguised chat lines that ChatHooks.ownChatLine claims
 * by their bound chat type.
 */
@Mixin(ChatListener.class)
public abstract class ChatListenerMixin {
    @Inject(method = "showMessageToPlayer", at = @At("HEAD"), cancellable = true)
    private void ingamemessenger$ownLine(ChatType.Bound boundChatType, PlayerChatMessage playerChatMessage, Component component, GameProfile gameProfile, boolean onlySecure, Instant received, CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value cancels the rest of showMessageToPlayer and hands true back to
        // its caller in place of vanilla's result.
        if (ChatHooks.ownChatLine(boundChatType)) cir.setReturnValue(true);
    }

    // Disguised messages: same check on the bound type.
    @Inject(method = "handleDisguisedChatMessage", at = @At("HEAD"), cancellable = true)
    private void ingamemessenger$ownDisguised(Component message, ChatType.Bound boundChatType, CallbackInfo ci) {
        // This method returns nothing, so the hook can only cancel; otherwise vanilla proceeds.
        if (ChatHooks.ownChatLine(boundChatType)) ci.cancel();
    }
}
