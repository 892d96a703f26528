// Stand-in for Fabric API's ServerPlayNetworking: the server's payload receivers and sending to a player.
// Stand-in member receive hands a payload from a client to its receiver on the server thread.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static Set<Identifier> getGlobalReceivers() { return Set.copyOf(RECEIVERS.keySet()); }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(payload.type().id(), PayloadTypeRegistry.clientboundPlay().encode(payload));
    }

    /** Whether the player's client registered the channel. */
    public static boolean canSend(ServerPlayer player, Identifier channel) {
        return player.connection.channels().contains(channel);
    }

    /** Stand-in: a payload from the player's client, on the server thread; a channel nobody receives is dropped. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, Identifier channel, byte[] data) {
        PlayPayloadHandler<CustomPacketPayload> h = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (h != null) {
            h.receive(PayloadTypeRegistry.serverboundPlay().decode(channel, data),
                    new Context(player.getServer(), player, p -> send(player, p)));
        }
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player, PacketSender responseSender) {}
}
