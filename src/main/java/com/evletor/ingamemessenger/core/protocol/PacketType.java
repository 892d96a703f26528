package com.evletor.ingamemessenger.core.protocol;

import java.util.function.Function;

/**
 * One packet on the wire: a channel id, a direction, the packet class and a reader.
 */
public record PacketType<T extends Packet>(
        String id,
        Direction direction,
        Class<T> type,
        Function<Wire.In, T> reader) {

    /**
     * Direction records which side sends the packet.
     */
    public enum Direction { TO_CLIENT, TO_SERVER }

    public String channel() {
        // Every packet's channel shares this namespace, so ids must be unique within it.
        return "ingamemessenger:" + id;
    }
}
