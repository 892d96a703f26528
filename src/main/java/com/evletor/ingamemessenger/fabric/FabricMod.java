/*
 * Registers every protocol packet type as a play payload, routes server-bound ones to
 * InGameMessenger.toServer, and forwards server lifecycle, ticks, chat, game messages, disconnects
 * and command registration to InGameMessenger. Joining players wait in a table until their client
 * is known to accept the Welcome channel, then playerJoined is called once for them. Channel and
 * join events fill the tracking sets, each server tick reads them, and a disconnect empties them
 * for that player.
 */
package com.evletor.ingamemessenger.fabric;

import com.evletor.ingamemessenger.InGameMessenger;
import com.evletor.ingamemessenger.Net;
import com.evletor.ingamemessenger.Platform;
import com.evletor.ingamemessenger.core.protocol.PacketType;
import com.evletor.ingamemessenger.core.protocol.Packets;
import com.evletor.ingamemessenger.core.protocol.Protocol;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ClientboundConfigurationChannelEvents;
import net.fabricmc.fabric.api.networking.v1.ClientboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class FabricMod implements ModInitializer {

    /**
     * Shared with FabricClient in this package; its server field is set only while the server
     * runs.
     */
    static final FabricPlatform PLATFORM = new FabricPlatform();

    /**
     * A client that registers this channel is treated as running the mod.
     */
    private static final Identifier READY = Net.id(Packets.Welcome.TYPE);
    /**
     * Players whose client announced READY, in the configuration or play phase.
     */
    private static final Set<UUID> early = ConcurrentHashMap.newKeySet();
    /**
     * Makes playerJoined run at most once per connection.
     */
    private static final Set<UUID> greeted = ConcurrentHashMap.newKeySet();
    /**
     * Player id mapped to the server tick count at join; kept until the player is greeted or gone.
     */
    private static final Map<UUID, Integer> joining = new ConcurrentHashMap<>();

    @Override
    public void onInitialize() {
        Platform.set(PLATFORM);
        for (PacketType<?> t : Protocol.ALL) {
            if (t.direction() == PacketType.Direction.TO_CLIENT) {
                PayloadTypeRegistry.clientboundPlay().register(Net.type(t), Net.codec(t));
            } else {
                PayloadTypeRegistry.serverboundPlay().register(Net.type(t), Net.codec(t));
                ServerPlayNetworking.registerGlobalReceiver(Net.type(t),
                        (payload, context) -> InGameMessenger.toServer(context.player(), payload.packet()));
            }
        }
        // Set at STARTING so the platform already holds the server when serverStarted runs.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> FabricMod.PLATFORM.server = server);
        ServerLifecycleEvents.SERVER_STARTED.register(InGameMessenger::serverStarted);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { InGameMessenger.serverStopped(); FabricMod.PLATFORM.server = null; });
        ServerTickEvents.END_SERVER_TICK.register(InGameMessenger::serverTick);
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) -> {
            // Returning false stops the message from going out; only allowed lines reach chatLine.
            if (!InGameMessenger.mayChat(sender)) return false;
            InGameMessenger.chatLine(sender, message.decoratedContent());
            return true;
        });
        // A player's command lines go through mayCommand in mixin/ServerGamePacketListenerImplMixin.
        // Server lines (joins, deaths, ...) are stored; action bar lines aren't chat.
        ServerMessageEvents.GAME_MESSAGE.register((server, message, overlay) -> { if (!overlay) InGameMessenger.systemMessage(message); });
        // Configuration-phase registration comes before the play JOIN, so such players are greeted
        // on the first tick after joining.
        ClientboundConfigurationChannelEvents.REGISTER.register((handler, sender, server, channels) -> {
            if (channels.contains(READY)) early.add(handler.getOwner().id());
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                joining.put(handler.getPlayer().getUUID(), server.getTickCount()));
        ClientboundPlayChannelEvents.REGISTER.register((handler, sender, server, channels) -> {
            if (channels.contains(READY)) early.add(handler.getPlayer().getUUID());
        });
        // Because && binds tighter than ||, an early player is greeted at once, and others only
        // after more than 60 ticks and only if canSend passes. For example, a player who joined at
        // tick 1000 with no channel info is checked from tick 1061 on, and stays in joining while
        // canSend is false. ConcurrentHashMap allows the removals made during this forEach.
        ServerTickEvents.END_SERVER_TICK.register(server -> joining.forEach((id, tick) -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // A player no longer in the player list is dropped without a greeting.
            if (player == null) joining.remove(id);
            else if (early.contains(id) || server.getTickCount() - tick > 60 && canSend(player, READY)) greet(player);
        }));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // All three sets are cleared, so a reconnect starts fresh.
            joining.remove(handler.getPlayer().getUUID());
            greeted.remove(handler.getPlayer().getUUID());
            early.remove(handler.getPlayer().getUUID());
            InGameMessenger.playerLeft(handler.getPlayer());
        });
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> InGameMessenger.registerCommands(dispatcher));
    }

    /**
     * Any one signal suffices: Fabric's record of the client's channels, an early announcement, or
     * InGameMessenger.hasClient.
     */
    static boolean canSend(ServerPlayer player, Identifier channel) {
        return ServerPlayNetworking.canSend(player, channel) || early.contains(player.getUUID())
                || InGameMessenger.hasClient(player);
    }

    private static void greet(ServerPlayer player) {
        // Removing the player first stops the tick loop from checking them; greeted.add returns
        // false on a repeat call, which skips playerJoined.
        joining.remove(player.getUUID());
        if (greeted.add(player.getUUID())) InGameMessenger.playerJoined(player);
    }
}
