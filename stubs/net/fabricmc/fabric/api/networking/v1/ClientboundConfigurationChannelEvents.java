// Stand-in for Fabric API's ClientboundConfigurationChannelEvents: a client registered channels while
// configuring. The stand-in has no configuration phase, so nothing fires it.
package net.fabricmc.fabric.api.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ClientboundConfigurationChannelEvents {
    private ClientboundConfigurationChannelEvents() {}

    public static final Event<Register> REGISTER = EventFactory.createArrayBacked(Register.class,
            cs -> (handler, sender, server, channels) -> { for (Register c : cs) c.onChannelRegister(handler, sender, server, channels); });

    public interface Register {
        void onChannelRegister(ServerConfigurationPacketListenerImpl handler, PacketSender sender, MinecraftServer server,
                               List<Identifier> channels);
    }
}
