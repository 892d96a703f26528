package com.evletor.ingamemessenger.core.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * What the mod actually puts on the wire, written by hand.
 */
public final class Wire {
	private Wire() {}

	/** Malformed input. */
	public static final class WireException extends RuntimeException {
		public WireException(String message) {
			super(message);
		}
	}

	/** The order of these calls is the order of a packet's fields. */
	public static final class Out {
		private final ByteArrayOutputStream b = new ByteArrayOutputStream(64);

		public Out varInt(int v) {
			// Seven bits per byte, low bits first, high bit set on all but the last; 300 goes out
			// as 0xAC 0x02. The unsigned shift makes negatives take five bytes instead of looping
			// forever.
			while ((v & ~0x7f) != 0) {
				b.write((v & 0x7f) | 0x80);
				v >>>= 7;
			}
			b.write(v);
			return this;
		}

		public Out varLong(long v) {
			// The same scheme over 64 bits; a negative long takes ten bytes.
			while ((v & ~0x7fL) != 0) {
				b.write((int) ((v & 0x7fL) | 0x80));
				v >>>= 7;
			}
			b.write((int) v);
			return this;
		}

		public Out i32(int v) {
			// Big-endian; ByteArrayOutputStream.write keeps only the low eight bits of each call.
			b.write(v >>> 24);
			b.write(v >>> 16);
			b.write(v >>> 8);
			b.write(v);
			return this;
		}

		public Out i64(long v) {
			i32((int) (v >>> 32));
			return i32((int) v);
		}

		public Out bool(boolean v) {
			b.write(v ? 1 : 0);
			return this;
		}

		public Out uuid(UUID v) {
			return i64(v.getMostSignificantBits()).i64(v.getLeastSignificantBits());
		}

		/** The limit is in {@code char}s, the length in utf-8 bytes, and both are enforced on
		 *  both ends. */
		public Out str(String v, int max) {
			// Null strings throw NullPointerException here rather than writing an empty string.
			if (v.length() > max) throw new WireException("string too long: " + v.length() + " > " + max);
			byte[] u = v.getBytes(StandardCharsets.UTF_8);
			// A char is at most 3 utf-8 bytes (surrogates at 2+2).
			if (u.length > max * 3) throw new WireException("string too long: " + u.length + " bytes > " + max * 3);
			varInt(u.length);
			b.writeBytes(u);
			return this;
		}

		public Out bytes(byte[] v, int max) {
			if (v.length > max) throw new WireException("byte array too long: " + v.length + " > " + max);
			varInt(v.length);
			b.writeBytes(v);
			return this;
		}

		public byte[] toByteArray() {
			return b.toByteArray();
		}
	}

	/** Every read is bounds-checked; see {@link WireException}. */
	public static final class In {
		private final byte[] d;
		private int at;

		public In(byte[] data) {
			this.d = data;
		}

		private int u8() {
			if (at >= d.length) throw new WireException("packet cut short");
			return d[at++] & 0xff;
		}

		public int varInt() {
			int v = 0;
			for (int shift = 0; ; shift += 7) {
				// At most 5 bytes; a longer VarInt is malformed.
				if (shift >= 35) throw new WireException("VarInt too big");
				int x = u8();
				v |= (x & 0x7f) << shift;
				if ((x & 0x80) == 0) return v;
			}
		}

		public long varLong() {
			long v = 0;
			for (int shift = 0; ; shift += 7) {
				// Ten bytes carry 70 bits, of which only 64 fit; the excess of the last byte is
				// dropped.
				if (shift >= 70) throw new WireException("VarLong too big");
				int x = u8();
				v |= (long) (x & 0x7f) << shift;
				if ((x & 0x80) == 0) return v;
			}
		}

		public int i32() {
			return (u8() << 24) | (u8() << 16) | (u8() << 8) | u8();
		}

		public long i64() {
			// The low half is masked so its sign bit does not spread into the high half.
			return ((long) i32() << 32) | (i32() & 0xffffffffL);
		}

		public boolean bool() {
			return u8() != 0;
		}

		public UUID uuid() {
			return new UUID(i64(), i64());
		}

		public String str(int max) {
			int n = varInt();
			// The byte cap is 3 bytes per char; the char limit is checked after decoding.
			if (n < 0 || n > max * 3) throw new WireException("string too long: " + n + " bytes > " + max * 3);
			need(n);
			String s = new String(d, at, n, StandardCharsets.UTF_8);
			at += n;
			// Invalid utf-8 is replaced rather than rejected, so this char check is the only limit
			// on the decoded text.
			if (s.length() > max) throw new WireException("string too long: " + s.length() + " > " + max);
			return s;
		}

		public byte[] bytes(int max) {
			int n = varInt();
			if (n < 0 || n > max) throw new WireException("byte array too long: " + n + " > " + max);
			need(n);
			byte[] out = Arrays.copyOfRange(d, at, at + n);
			at += n;
			return out;
		}

		private void need(int n) {
			// Written as a subtraction so a large n cannot overflow at + n.
			if (d.length - at < n) throw new WireException("packet cut short");
		}

		public int remaining() {
			return d.length - at;
		}
	}
}
