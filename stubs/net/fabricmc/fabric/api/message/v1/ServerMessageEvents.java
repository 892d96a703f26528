// Stand-in for Fabric API's ServerMessageEvents: a player's chat line, a command's broadcast line (/me)
// and a game (system) line; the ALLOW_ ones can block the line.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerMessageEvents {
    private ServerMessageEvents() {}

    public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = EventFactory.createArrayBacked(AllowChatMessage.class,
            cs -> (message, sender, params) -> {
                for (AllowChatMessage c : cs) if (!c.allowChatMessage(message, sender, params)) return false;
                return true;
            });
    public static final Event<AllowCommandMessage> ALLOW_COMMAND_MESSAGE = EventFactory.createArrayBacked(AllowCommandMessage.class,
            cs -> (message, source, params) -> {
                for (AllowCommandMessage c : cs) if (!c.allowCommandMessage(message, source, params)) return false;
                return true;
            });
    public static final Event<GameMessage> GAME_MESSAGE = EventFactory.createArrayBacked(GameMessage.class,
            cs -> (server, message, overlay) -> { for (GameMessage c : cs) c.onGameMessage(server, message, overlay); });

    public interface AllowChatMessage {
        boolean allowChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params);
    }

    public interface AllowCommandMessage {
        boolean allowCommandMessage(PlayerChatMessage message, CommandSourceStack source, ChatType.Bound params);
    }

    public interface GameMessage {
        void onGameMessage(MinecraftServer server, Component message, boolean overlay);
    }
}
