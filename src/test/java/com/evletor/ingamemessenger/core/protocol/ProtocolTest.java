/*
 * Runs every registered packet type through the codec by reflection: each record type gets sample
 * values for its components, is built through its constructor, encoded, decoded and compared
 * component by component. A decode must use up exactly the bytes given, so one byte more or one
 * byte less has to throw WireException. The second test hands the decoder and encoder bytes and
 * strings that break the format's limits.
 */
package com.evletor.ingamemessenger.core.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProtocolTest {

    /** A value for field k of a packet; negatives make varInts and varLongs take their longest form. */
    private static Object sample(Class<?> t, int k) {
        // A non-ASCII character puts strings outside plain ASCII.
        if (t == String.class) return "é" + k;
        // k starts at 1, so this is always negative, e.g. k = 1 gives -2.
        if (t == long.class) return -1L - k;
        // Even k gives 300 * k (600 at k = 2), too big for one 7-bit varInt group; odd k gives a
        // negative.
        if (t == int.class) return k % 2 == 0 ? 300 * k : -k;
        if (t == boolean.class) return k % 2 == 1;
        if (t == UUID.class) return new UUID(k, -k);
        if (t == byte[].class) return new byte[] {(byte) k, -1, 0};
        throw new AssertionError("no sample for " + t);
    }

    @Test
    void everyPacketRoundTripsAndRefusesExtraOrMissingBytes() throws Exception {
        for (PacketType<?> t : Protocol.ALL) {
            RecordComponent[] rc = t.type().getRecordComponents();
            Object[] args = new Object[rc.length];
            Class<?>[] types = new Class<?>[rc.length];
            // The assignment records each component's type for the constructor lookup; indexes
            // start at 1 so no sample is built from zero.
            for (int i = 0; i < rc.length; i++) args[i] = sample(types[i] = rc[i].getType(), i + 1);
            // A record's canonical constructor takes its components in declaration order, which is
            // the order of getRecordComponents.
            Packet p = t.type().getDeclaredConstructor(types).newInstance(args);
            assertSame(t, p.type());
            assertSame(t, Protocol.type(t.id()));
            byte[] bytes = Protocol.encode(p);
            Packet back = Protocol.decode(t, bytes);
            // deepEquals compares byte[] components by content, not by identity.
            for (RecordComponent c : rc)
                assertTrue(Objects.deepEquals(c.getAccessor().invoke(p), c.getAccessor().invoke(back)), t.id() + "." + c.getName());
            assertThrows(Wire.WireException.class, () -> Protocol.decode(t, Arrays.copyOf(bytes, bytes.length + 1)), t.id());
            assertThrows(Wire.WireException.class, () -> Protocol.decode(t, Arrays.copyOf(bytes, bytes.length - 1)), t.id());
        }
    }

    @Test
    void malformedBytesAreRefused() {
        // A varLong of eleven bytes.
        byte[] endless = new byte[11];
        // Every byte has its continuation bit set, so the number never ends within the length a
        // varLong may take.
        Arrays.fill(endless, (byte) 0xFF);
        assertThrows(Wire.WireException.class, () -> Protocol.decode(Proto.Delete.TYPE, endless));
        // A string longer than its field allows, both ways.
        assertThrows(Wire.WireException.class, () -> Protocol.encode(new Packets.VoiceGet("k".repeat(33))));
        // The generous limit of 99 lets the writer emit 33 characters; the encode above shows
        // VoiceGet's own limit is below that, so decoding must refuse it.
        byte[] longKey = new Wire.Out().str("k".repeat(33), 99).toByteArray();
        assertThrows(Wire.WireException.class, () -> Protocol.decode(Packets.VoiceGet.TYPE, longKey));
        // A length that runs past the end.
        assertThrows(Wire.WireException.class, () -> Protocol.decode(Packets.VoiceGet.TYPE, new byte[] {5, 'a'}));
    }
}
