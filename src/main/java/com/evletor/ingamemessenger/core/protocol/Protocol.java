package com.evletor.ingamemessenger.core.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Every packet type of the mod, and the encoding and decoding of packets. */
public final class Protocol {
	private Protocol() {}

	/** The protocol version. */
	public static final String VERSION = "25";

	/** The number of built-in reactions. */
	public static final int BUILT_IN_REACTIONS = 8;

	/** The namespace of the mod's packet ids. */
	public static final String NAMESPACE = "ingamemessenger";

	private static final Map<String, PacketType<?>> BY_ID = new HashMap<>();

	public static final List<PacketType<?>> ALL;

	static {
		// Packets come first, then Proto; ALL keeps that order.
		List<PacketType<?>> all = new ArrayList<>(Packets.ALL);
		all.addAll(Proto.ALL);
		ALL = List.copyOf(all);
		for (PacketType<?> t : ALL) {
			// Two types with one id would let the later one silently win in the map, so startup
			// fails instead.
			if (BY_ID.put(t.id(), t) != null) throw new IllegalStateException("two packets with id " + t.id());
		}
	}

	/** A fingerprint of the text: the hash of its stripped form, mapped off zero. */
	public static int print(String text) {
		// Leading and trailing whitespace does not change the print, so " hi " and "hi" give the
		// same value.
		int h = text.strip().hashCode();
		// Zero never comes back, so callers can use 0 to mean no print; a text whose hash is 0
		// shares print 1 with texts that hash to 1.
		return h == 0 ? 1 : h;
	}

	/** The packet type the wire id names, or {@code null}. */
	public static PacketType<?> type(String id) {
		return BY_ID.get(id);
	}

	/** A packet as the bytes that cross the wire. */
	public static byte[] encode(Packet p) {
		Wire.Out out = new Wire.Out();
		p.write(out);
		return out.toByteArray();
	}

	/** The packet the bytes decode to; bytes left over are an error. */
	public static <T extends Packet> T decode(PacketType<T> type, byte[] data) {
		Wire.In in = new Wire.In(data);
		// Unknown or malformed input surfaces as WireException from the reader, before the
		// leftover check runs.
		T p = type.reader().apply(in);
		// A packet that parses but leaves trailing bytes is rejected, so both ends must agree
		// exactly on field lists.
		if (in.remaining() != 0) throw new Wire.WireException(in.remaining() + " bytes left over in " + type.id());
		return p;
	}
}
