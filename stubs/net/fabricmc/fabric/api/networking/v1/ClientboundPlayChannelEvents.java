// Stand-in for Fabric API's ClientboundPlayChannelEvents: a client registered the channels it receives.
package net.fabricmc.fabric.api.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ClientboundPlayChannelEvents {
    private ClientboundPlayChannelEvents() {}

    public static final Event<Register> REGISTER = EventFactory.createArrayBacked(Register.class,
            cs -> (handler, sender, server, channels) -> { for (Register c : cs) c.onChannelRegister(handler, sender, server, channels); });

    public interface Register {
        void onChannelRegister(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server,
                               List<Identifier> channels);
    }
}
