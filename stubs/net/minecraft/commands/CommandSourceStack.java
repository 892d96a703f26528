// Stand-in for Minecraft's CommandSourceStack: who runs a command (the console or a player), with their
// operator level and where the answers go.
package net.minecraft.commands;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final String textName;
    private final Component displayName;
    private final int permissionLevel;
    private final Consumer<Component> output;

    /** Stand-in: player is null for the console; output takes the answers. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, String textName, Component displayName,
                              int permissionLevel, Consumer<Component> output) {
        this.server = server;
        this.player = player;
        this.textName = textName;
        this.displayName = displayName;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public MinecraftServer getServer() { return server; }

    /** The player running the command, or null. */
    public ServerPlayer getPlayer() { return player; }

    public String getTextName() { return textName; }

    public Component getDisplayName() { return displayName; }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /**
     * broadcastToOps is ignored here; Minecraft's also tells other operators when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) { output.accept(message.get()); }

    public void sendFailure(Component message) { output.accept(Component.empty().append(message).withStyle(ChatFormatting.RED)); }

    @Override public Collection<String> getOnlinePlayerNames() {
        return server.getPlayerList().getPlayers().stream().map(p -> p.getGameProfile().name()).toList();
    }
}
