/*
 * Maps each protocol PacketType to a namespaced channel identifier and a CustomPacketPayload.Type,
 * and supplies the stream codec that carries an encoded packet inside a Payload. Sending is
 * delegated to Platform. toServer holds back everything except the hello until serverReady reports
 * the session is up, and toAll sends to each online player in turn. serverReady and serverHasMod
 * are volatile hooks that start out false and are replaced from outside.
 */
package com.evletor.ingamemessenger;

import com.evletor.ingamemessenger.core.protocol.Packet;
import com.evletor.ingamemessenger.core.protocol.PacketType;
import com.evletor.ingamemessenger.core.protocol.Packets;
import com.evletor.ingamemessenger.core.protocol.Protocol;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Channel identifiers and plumbing shared by the loaders: the ids, the packet <-> payload
 * mapping and the sending conditions.
 */
public final class Net {

    private static final Map<PacketType<?>, Identifier> IDS = new HashMap<>();
    private static final Map<PacketType<?>, CustomPacketPayload.Type<Payload>> TYPES;

    static {
        // IDS is filled first because TYPES is built from its entries, and neither map changes
        // after static initialization.
        for (PacketType<?> t : Protocol.ALL) IDS.put(t, InGameMessenger.id(t.id()));
        TYPES = new HashMap<>();
        for (PacketType<?> t : Protocol.ALL) TYPES.put(t, new CustomPacketPayload.Type<>(IDS.get(t)));
    }

    private Net() {}

    public static Identifier id(PacketType<?> t) { return IDS.get(t); }

    public static CustomPacketPayload.Type<Payload> type(PacketType<?> t) { return TYPES.get(t); }

    public static StreamCodec<ByteBuf, Payload> codec(PacketType<?> t) {
        return StreamCodec.of(
                (buf, payload) -> buf.writeBytes(Protocol.encode(payload.packet())),
                buf -> {
                    // The decoder consumes every readable byte, so each payload buffer must hold
                    // exactly one packet. The type t captured for this channel tells
                    // Protocol.decode which packet to build.
                    byte[] data = new byte[buf.readableBytes()];
                    buf.readBytes(data);
                    return new Payload(Protocol.decode(t, data));
                });
    }

    /** Packets go to the server only once the session is ready; the hello itself always goes. */
    public static volatile BooleanSupplier serverReady = () -> false;

    public static boolean toServer(Packet packet) {
        // Returns false when the packet is held back, so the caller can tell that nothing was
        // sent.
        if (!(packet instanceof Packets.Hello) && !serverReady.getAsBoolean()) return false;
        Platform.get().sendToServer(packet);
        return true;
    }

    public static void toPlayer(ServerPlayer player, Packet packet) {
        Platform.get().sendToPlayer(player, packet);
    }

    /** Whether the server knows the channel. */
    public static volatile BooleanSupplier serverHasMod = () -> false;

    public static void toAll(Packet packet) {
        MinecraftServer server = Platform.get().server();
        // When no server is running, nothing is sent.
        if (server != null) for (ServerPlayer p : server.getPlayerList().getPlayers()) toPlayer(p, packet);
    }

    /** One wire packet, moved as a custom payload. */
    public record Payload(Packet packet) implements CustomPacketPayload {
        @Override
        public Type<Payload> type() {
            // The type is looked up from the packet's own PacketType on each call, so it names the
            // same channel whose codec encodes it.
            return Net.type(packet.type());
        }
    }
}
