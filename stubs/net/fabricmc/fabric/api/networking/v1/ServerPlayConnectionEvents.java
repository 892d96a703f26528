// Stand-in for Fabric API's ServerPlayConnectionEvents: a player joined (ready to play) or disconnected.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Lacks the INIT event that Fabric API's ServerPlayConnectionEvents fires before JOIN.
 */
public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}

    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class,
            cs -> (handler, sender, server) -> { for (Join c : cs) c.onPlayReady(handler, sender, server); });
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            cs -> (handler, server) -> { for (Disconnect c : cs) c.onPlayDisconnect(handler, server); });

    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
