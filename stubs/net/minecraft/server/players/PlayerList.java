// Stand-in for Minecraft's PlayerList: the players on the server; joining, leaving and the chat and
// system lines sent to all of them (through Fabric's message events, as Fabric hooks them there).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import standin.ClientEnd;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** Stand-in: a client joins, on the server thread: the joined line (to the others), in the lists, the server's channels, JOIN. */
    public ServerPlayer placeNewPlayer(GameProfile profile, ClientEnd client) {
        return CompletableFuture.supplyAsync(() -> {
            ServerPlayer p = new ServerPlayer(server, profile);
            p.connection = new ServerGamePacketListenerImpl(p, client);
            server.getProfileCache().add(profile);
            broadcastSystemMessage(Component.translatable("multiplayer.player.joined", p.getDisplayName()).withStyle(ChatFormatting.YELLOW), false);
            players.add(p);
            for (ServerPlayer o : players) o.connection.client().playerInfo(new ClientboundPlayerInfoUpdatePacket((o == p ? players : List.of(p))
                    .stream().map(x -> new ClientboundPlayerInfoUpdatePacket.Entry(x.getGameProfile())).toList()));
            client.channels(ServerPlayNetworking.getGlobalReceivers());
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.connection, x -> ServerPlayNetworking.send(p, x), server);
            return p;
        }, server).join();
    }

    /** The player's connection ends: DISCONNECT, out of the lists, the left line. */
    public void remove(ServerPlayer p) {
        if (!players.contains(p)) return;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.connection, server);
        players.remove(p);
        for (ServerPlayer o : players) o.connection.client().playerRemove(List.of(p.getUUID()));
        broadcastSystemMessage(Component.translatable("multiplayer.player.left", p.getDisplayName()).withStyle(ChatFormatting.YELLOW), false);
    }

    /**
     * Fabric's ALLOW_GAME_MESSAGE is not fired here, so no listener can stop the line as it can in
     * a Fabric game.
     */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
        ServerMessageEvents.GAME_MESSAGE.invoker().onGameMessage(server, message, overlay);
    }

    public void broadcastChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound bound) {
        // Only ALLOW_CHAT_MESSAGE fires here; Fabric's CHAT_MESSAGE, fired after an allowed chat
        // line, is not.
        if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(message, sender, bound)) send(message, bound);
    }

    /**
     * No Fabric message event fires here, where Fabric fires ALLOW_COMMAND_MESSAGE and
     * COMMAND_MESSAGE for a command's chat line.
     */
    public void broadcastChatMessage(PlayerChatMessage message, CommandSourceStack source, ChatType.Bound bound) {
        send(message, bound);
    }

    private void send(PlayerChatMessage message, ChatType.Bound bound) {
        server.sendSystemMessage(bound.decorate(message.decoratedContent()));
        for (ServerPlayer p : players) p.sendChatMessage(message, bound);
    }
}
