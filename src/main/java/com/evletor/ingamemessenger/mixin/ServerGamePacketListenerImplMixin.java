/*
 * Hooks the start of both command handlers on a player's connection: the plain one and the one for
 * packets with signed arguments. Each asks InGameMessenger.mayCommand with the connection's player
 * and the packet's command text. A false answer cancels the handler before the game parses the
 * command, and both paths use the same check.
 */
package com.evletor.ingamemessenger.mixin;

import com.evletor.ingamemessenger.InGameMessenger;

import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Every command line a player sends, unsigned or with signed arguments (/msg, /me), passes mayCommand first;
 * a refused line is dropped (Moderation tells the player why).
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {
    /**
     * Gives access to the listener's player field, which is the player whose packets this
     * connection handles.
     */
    @Shadow @Final public ServerPlayer player;

    @Inject(method = "handleChatCommand", at = @At("HEAD"), cancellable = true)
    private void ingamemessenger$mayCommand(ServerboundChatCommandPacket packet, CallbackInfo ci) {
        // Only a false answer cancels; a true answer lets the game's own handler go on unchanged.
        if (!InGameMessenger.mayCommand(player, packet.command())) ci.cancel();
    }

    @Inject(method = "handleSignedChatCommand", at = @At("HEAD"), cancellable = true)
    private void ingamemessenger$maySignedCommand(ServerboundChatCommandSignedPacket packet, CallbackInfo ci) {
        if (!InGameMessenger.mayCommand(player, packet.command())) ci.cancel();
    }
}
