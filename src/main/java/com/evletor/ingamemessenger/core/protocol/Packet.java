package com.evletor.ingamemessenger.core.protocol;

/**
 * A protocol message: it names its {@link PacketType} and writes its own payload.
 */
public interface Packet {
    /**
     * The returned type fixes the channel and reader used on the receiving side.
     */
    PacketType<?> type();

    /** Writes the payload. */
    void write(Wire.Out out);
}
