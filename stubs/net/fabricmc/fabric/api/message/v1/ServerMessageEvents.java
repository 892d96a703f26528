// Stand-in for Fabric API's ServerMessageEvents: a player's chat line, which ALLOW_CHAT_MESSAGE can block,
// and a game (system) line.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fabric API's class also has command-message events, ALLOW_GAME_MESSAGE and CHAT_MESSAGE, which
 * this stub lacks.
 */
public final class ServerMessageEvents {
    private ServerMessageEvents() {}

    public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = EventFactory.createArrayBacked(AllowChatMessage.class,
            cs -> (message, sender, params) -> {
                for (AllowChatMessage c : cs) if (!c.allowChatMessage(message, sender, params)) return false;
                return true;
            });
    public static final Event<GameMessage> GAME_MESSAGE = EventFactory.createArrayBacked(GameMessage.class,
            cs -> (server, message, overlay) -> { for (GameMessage c : cs) c.onGameMessage(server, message, overlay); });

    public interface AllowChatMessage {
        boolean allowChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params);
    }

    public interface GameMessage {
        void onGameMessage(MinecraftServer server, Component message, boolean overlay);
    }
}
