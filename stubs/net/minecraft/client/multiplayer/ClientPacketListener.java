// Stand-in for Minecraft's ClientPacketListener: the client's end of the connection to the server:
// the players on the server, what the client sends over the stand-in game's Link, and what the server
// sends, handled on the client thread.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.Identifier;

public class ClientPacketListener {
    /** The stand-in game's side of the connection: what reaches the server from this client. */
    public interface Link {
        void chat(String message);

        void command(String command);

        void payload(CustomPacketPayload payload);

        /** Whether the server takes payloads on this channel. */
        boolean canSend(Identifier channel);
    }

    private final Minecraft minecraft;
    private final Link link;
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();

    public ClientPacketListener(Minecraft minecraft, Link link) {
        this.minecraft = minecraft;
        this.link = link;
    }

    public Collection<PlayerInfo> getOnlinePlayers() { return players.values(); }

    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo p : players.values()) if (p.getProfile().name().equals(name)) return p;
        return null;
    }

    /**
     * Always empty in this stub; Minecraft's gives the registries the server sent.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public void sendChat(String message) { link.chat(message); }

    public void sendCommand(String command) { link.command(command); }

    public void send(CustomPacketPayload payload) { link.payload(payload); }

    public boolean canSend(Identifier channel) { return link.canSend(channel); }

    /**
     * Each entry replaces its player with a new PlayerInfo here; Minecraft's adds only on the
     * add-player action and updates others in place.
     */
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
        minecraft.execute(() -> packet.entries().forEach(e -> players.put(e.profile().id(), new PlayerInfo(e.profile()))));
    }

    public void handlePlayerInfoRemove(List<UUID> ids) {
        minecraft.execute(() -> ids.forEach(players::remove));
    }

    public void handlePlayerChat(PlayerChatMessage message, ChatType.Bound bound) {
        minecraft.execute(() -> {
            PlayerInfo sender = players.get(message.sender());
            minecraft.getChatListener().handlePlayerChatMessage(message, sender == null ? null : sender.getProfile(), bound);
        });
    }

    public void handleDisguisedChat(Component message, ChatType.Bound bound) {
        minecraft.execute(() -> minecraft.getChatListener().handleDisguisedChatMessage(message, bound));
    }

    public void handleSystemChat(Component message, boolean overlay) {
        minecraft.execute(() -> minecraft.getChatListener().handleSystemMessage(message, overlay));
    }

    /** A mod payload from the server, handed to its receiver on the client thread. */
    public void handleCustomPayload(CustomPacketPayload payload) {
        minecraft.execute(() -> ClientPlayNetworking.receive(payload));
    }
}
