// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each custom payload channel, per direction.
// Stand-in members encode/decode put a payload into the bytes that cross the stand-in wire and back.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();

    private final Map<Identifier, StreamCodec<Object, Object>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND; }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), (StreamCodec<Object, Object>) (StreamCodec<?, ?>) codec) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered");
        }
    }

    /** Stand-in: the payload as bytes, through its registered codec. */
    public byte[] encode(CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec(payload.type().id()).encode(buf, payload);
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    /** Stand-in: the payload these bytes on this channel decode to. */
    public CustomPacketPayload decode(Identifier channel, byte[] data) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        buf.writeBytes(data);
        return (CustomPacketPayload) codec(channel).decode(buf);
    }

    private StreamCodec<Object, Object> codec(Identifier channel) {
        StreamCodec<Object, Object> c = codecs.get(channel);
        if (c == null) throw new IllegalArgumentException("No codec for the channel " + channel);
        return c;
    }
}
