// Stand-in for Fabric API's ClientPlayNetworking: the client's payload receivers by channel, and
// sending over the current connection.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The channels this client takes payloads on (told to the server when joining). */
    public static Set<Identifier> getGlobalReceivers() { return Set.copyOf(RECEIVERS.keySet()); }

    public static boolean canSend(Identifier channel) {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        return c != null && c.canSend(channel);
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        if (c == null) throw new IllegalStateException("Cannot send payloads when not in game");
        c.send(payload);
    }

    /** A payload from the server: to its channel's receiver (on the client thread). */
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> h = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (h != null) h.receive(payload, () -> Minecraft.getInstance());
    }

    /**
     * Fabric API's Context also gives the player and a response sender; this one gives only the
     * client.
     */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }

    @FunctionalInterface
    public interface Context { Minecraft client(); }
}
