// Stand-in for Minecraft's ServerPlayer: a player on the server, with their connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(profile);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /**
     * Sent whatever the player's chat setting, unlike Minecraft, which drops the line when the
     * player has hidden such messages.
     */
    public void sendSystemMessage(Component message, boolean overlay) { connection.client().system(message, overlay); }

    public void sendChatMessage(PlayerChatMessage message, ChatType.Bound bound) { connection.client().chat(message, bound); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, getGameProfile().name(), getDisplayName(), permissionLevel, this::sendSystemMessage);
    }
}
