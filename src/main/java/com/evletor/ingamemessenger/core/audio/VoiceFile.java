package com.evletor.ingamemessenger.core.audio;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Serialized form of one voice message: the Opus packets with their framing. "MCV1", then per packet a big-endian
 * {@code u16} length followed by that many bytes.
 */
public final class VoiceFile {
    private static final byte[] MAGIC = {'M', 'C', 'V', '1'};

    private VoiceFile() {
    }

    public static byte[] write(List<byte[]> packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(MAGIC);
        for (byte[] p : packets) {
            // The length prefix is two bytes, so a longer packet cannot be framed.
            if (p.length > 0xFFFF) throw new IllegalArgumentException("packet too long: " + p.length);
            out.write(p.length >> 8);
            out.write(p.length & 0xFF);
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    /** Stops rather than throws on damaged input. */
    public static List<byte[]> read(byte[] data) {
        List<byte[]> out = new ArrayList<>();
        // Null, short or wrongly tagged data yields an empty list rather than an exception.
        if (data == null || data.length < MAGIC.length) return out;
        for (int i = 0; i < MAGIC.length; i++) if (data[i] != MAGIC[i]) return out;

        ByteBuffer b = ByteBuffer.wrap(data, MAGIC.length, data.length - MAGIC.length);
        while (b.remaining() >= 2) {
            int len = b.getShort() & 0xFFFF;
            // A length running past the end marks a truncated file; packets read so far are kept.
            if (len > b.remaining()) break;
            byte[] f = new byte[len];
            b.get(f);
            out.add(f);
        }
        return out;
    }
}
