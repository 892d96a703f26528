// Stand-in for Fabric API's ClientPlayConnectionEvents: fired by the stand-in client when it leaves a server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            cs -> (handler, mc) -> { for (Disconnect c : cs) c.onPlayDisconnect(handler, mc); });

    private ClientPlayConnectionEvents() {}

    @FunctionalInterface
    public interface Disconnect { void onPlayDisconnect(ClientPacketListener handler, Minecraft client); }
}
