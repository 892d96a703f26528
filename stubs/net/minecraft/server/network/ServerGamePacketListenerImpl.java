// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's end of a player's connection.
// Stand-in members handle* take what the client sends (payload bytes, channel registration, chat, a
// command, leaving) and handle it on the server thread, in order; send puts payload bytes to the client.
package net.minecraft.server.network;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ClientboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.ClientEnd;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final ClientEnd client;
    private final Set<Identifier> channels = ConcurrentHashMap.newKeySet();

    public ServerGamePacketListenerImpl(ServerPlayer player, ClientEnd client) {
        this.player = player;
        this.client = client;
    }

    public ServerPlayer getPlayer() { return player; }

    public ClientEnd client() { return client; }

    /** The channels the client registered. */
    public Set<Identifier> channels() { return channels; }

    public void send(Identifier channel, byte[] data) { client.payload(channel, data); }

    public void handleCustomPayload(Identifier channel, byte[] data) {
        server().execute(() -> ServerPlayNetworking.receive(player, channel, data));
    }

    public void handleRegister(List<Identifier> ids) {
        server().execute(() -> {
            channels.addAll(ids);
            ClientboundPlayChannelEvents.REGISTER.invoker().onChannelRegister(this, p -> ServerPlayNetworking.send(player, p), server(), ids);
        });
    }

    /**
     * No check of the text here, unlike Minecraft, which disconnects a player whose chat holds
     * characters it does not allow.
     */
    public void handleChat(String message) {
        server().execute(() -> server().getPlayerList().broadcastChatMessage(PlayerChatMessage.unsigned(player.getUUID(), message),
                player, ChatType.bind(ChatType.CHAT, player.getDisplayName())));
    }

    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        server().execute(() -> server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command()));
    }

    /**
     * Run like an unsigned command, with no signature checks on its arguments.
     */
    public void handleSignedChatCommand(ServerboundChatCommandSignedPacket packet) {
        server().execute(() -> server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command()));
    }

    public void disconnect() {
        server().execute(() -> server().getPlayerList().remove(player));
    }

    private MinecraftServer server() { return player.getServer(); }
}
