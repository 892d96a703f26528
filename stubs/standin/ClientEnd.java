// The stand-in game's wire, client side: what the server sends a player's client. The server calls these
// on its thread; a client with a main thread of its own hands them over to it. A client without the mod
// keeps only the lines (payloads on channels it doesn't know are dropped, as a vanilla client does).
package standin;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.Identifier;

public interface ClientEnd {
    /** The channels the server receives (Fabric's register packet), sent as the player joins. */
    default void channels(Set<Identifier> serverChannels) {}

    /** A custom payload's bytes. */
    default void payload(Identifier channel, byte[] data) {}

    /** A system line; overlay lines go to the action bar. */
    void system(Component message, boolean overlay);

    /** A player's chat line. */
    default void chat(PlayerChatMessage message, ChatType.Bound bound) {
        system(bound.decorate(message.decoratedContent()), false);
    }

    /** Players listed on the server: all of them as this player joins, then each one who joins. */
    default void playerInfo(ClientboundPlayerInfoUpdatePacket packet) {}

    /** Players who left. */
    default void playerRemove(List<UUID> ids) {}
}
