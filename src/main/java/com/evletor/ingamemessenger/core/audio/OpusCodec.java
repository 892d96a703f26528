package com.evletor.ingamemessenger.core.audio;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Voice codec: Opus, 48 kHz mono, 20 ms frames ({@value RATE} Hz, {@value FRAME} samples). One voice message is a sequence
 * of standalone Opus packets. Uses the pure Java Concentus implementation.
 */
public final class OpusCodec {
    public static final int RATE = 48_000;
    public static final int FRAME = 960; // 20 ms at 48 kHz, mono
    private static final int MAX_PACKET = 1275; // RFC 6716 upper bound of one packet

    private OpusCodec() {
    }

    /** Turns 20 ms PCM frames into Opus packets; reuses one encoder for a whole recording. */
    public static final class Encoder {
        private final OpusEncoder opus;
        /**
         * One scratch buffer per encoder, so an Encoder must not be used from two threads at once.
         */
        private final byte[] packet = new byte[MAX_PACKET];

        public Encoder() throws OpusException {
            this.opus = new OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            // Tuned for speech.
            this.opus.setBitrate(32_000);
            this.opus.setComplexity(8);
            this.opus.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
        }

        /** Encodes exactly {@link #FRAME} samples. */
        public byte[] encode(short[] pcm) throws OpusException {
            // Concentus reports the packet length it wrote into the shared buffer; copying keeps
            // each returned packet independent of the next call.
            int n = opus.encode(pcm, 0, FRAME, packet, 0, packet.length);
            return Arrays.copyOf(packet, n);
        }
    }

    /**
     * Decodes packets one at a time across the whole clip with one decoder, since each frame's decoding depends on the
     * state left by the previous one.
     */
    public static final class Decoder {
        private final OpusDecoder opus;

        public Decoder() throws OpusException {
            this.opus = new OpusDecoder(RATE, 1);
        }

        public short[] decode(byte[] opusPacket) {
            short[] out = new short[FRAME];
            try {
                // A short or empty result is trimmed to the samples actually produced; a negative
                // count yields an empty frame.
                int n = this.opus.decode(opusPacket, 0, opusPacket.length, out, 0, FRAME, false);
                return n == FRAME ? out : Arrays.copyOf(out, Math.max(0, n));
            } catch (OpusException | RuntimeException e) {
                return new short[FRAME]; // a broken frame becomes silence rather than failing the message
            }
        }
    }

    /**
     * One decoder for the whole list, so packets must be in recording order; a damaged packet
     * becomes one silent frame and the list keeps its size.
     */
    public static List<short[]> decodeAll(List<byte[]> packets) throws OpusException {
        Decoder d = new Decoder();
        List<short[]> out = new ArrayList<>(packets.size());
        for (byte[] p : packets) out.add(d.decode(p));
        return out;
    }
}
