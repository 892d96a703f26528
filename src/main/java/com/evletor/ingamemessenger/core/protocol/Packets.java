/*
 * Declares every protocol message as a record implementing Packet, each carrying a static TYPE
 * that binds its id, direction, class and a static read method. Sending calls write on a Wire.Out,
 * and receiving goes through TYPE.reader, which calls the matching read on a Wire.In. Fields are
 * positional and unnamed on the wire, so each write and its read must keep the same order, kinds
 * and length bounds. A mismatch leaves the peer misreading every field after it.
 */
package com.evletor.ingamemessenger.core.protocol;

import java.util.List;

/**
 * Every packet the protocol sends.
 */
public final class Packets {
    /**
     * Only a namespace for the nested records; it is never instantiated.
     */
    private Packets() {}

    // ── handshake ───────────────────────────────────────────────────────

    /** Server → client: protocol and version. */
    public record Welcome(String protocol, String version) implements Packet {
        /**
         * The Welcome::read reference lets generic receive code build a Welcome from the TYPE
         * alone. The id "welcome" becomes the channel "ingamemessenger:welcome" through
         * PacketType.channel.
         */
        public static final PacketType<Welcome> TYPE = new PacketType<>("welcome", PacketType.Direction.TO_CLIENT, Welcome.class, Welcome::read);
        @Override public PacketType<Welcome> type() { return TYPE; }
        /**
         * The bounds 32 and 64 are repeated in read below; changing one side alone breaks
         * decoding.
         */
        @Override public void write(Wire.Out o) { o.str(protocol, 32); o.str(version, 64); }
        static Welcome read(Wire.In i) { return new Welcome(i.str(32), i.str(64)); }
    }

    /** Client → server: the answer to {@code welcome}, with the client's protocol and version. */
    public record Hello(String protocol, String version) implements Packet {
        public static final PacketType<Hello> TYPE = new PacketType<>("hello", PacketType.Direction.TO_SERVER, Hello.class, Hello::read);
        @Override public PacketType<Hello> type() { return TYPE; }
        /**
         * Same layout as Welcome, two bounded strings in the same order, so a version field over
         * 64 chars is handled the same way in both directions.
         */
        @Override public void write(Wire.Out o) { o.str(protocol, 32); o.str(version, 64); }
        static Hello read(Wire.In i) { return new Hello(i.str(32), i.str(64)); }
    }

    // ── stickers ────────────────────────────────────────────────────────

    /** Server → client: the sticker catalogue as JSON. */
    public record StickerIndex(String json) implements Packet {
        public static final PacketType<StickerIndex> TYPE = new PacketType<>("sticker_index", PacketType.Direction.TO_CLIENT, StickerIndex.class, StickerIndex::read);
        @Override public PacketType<StickerIndex> type() { return TYPE; }
        /**
         * A 256 * 1024 bound, 262144, applies to the whole catalogue JSON in one packet; a larger
         * catalogue cannot be split by this record.
         */
        @Override public void write(Wire.Out o) { o.str(json, 256 * 1024); }
        static StickerIndex read(Wire.In i) { return new StickerIndex(i.str(256 * 1024)); }
    }

    /** Client → server: send me this asset, keyed by catalogue and entry. */
    public record StickerGet(String pack, String id, boolean thumb) implements Packet {
        public static final PacketType<StickerGet> TYPE = new PacketType<>("sticker_get", PacketType.Direction.TO_SERVER, StickerGet.class, StickerGet::read);
        @Override public PacketType<StickerGet> type() { return TYPE; }
        /**
         * The thumb flag goes last as a single bool after both 64-char ids, and read takes them
         * back in that order.
         */
        @Override public void write(Wire.Out o) { o.str(pack, 64); o.str(id, 64); o.bool(thumb); }
        static StickerGet read(Wire.In i) { return new StickerGet(i.str(64), i.str(64), i.bool()); }
    }

    /** Server → client: one rendered asset. */
    public record StickerData(String pack, String id, boolean thumb, byte[] data) implements Packet {
        public static final PacketType<StickerData> TYPE = new PacketType<>("sticker_data", PacketType.Direction.TO_CLIENT, StickerData.class, StickerData::read);
        @Override public PacketType<StickerData> type() { return TYPE; }
        @Override public void write(Wire.Out o) {
            o.str(pack, 64); o.str(id, 64); o.bool(thumb);
            // The payload is bounded by IMAGE_DATA_MAX rather than a literal, so stickers and
            // images share one limit. At 1025024 it is above StickerImages.MAX_BYTES (921600), so
            // a sheet within that budget fits.
            o.bytes(data, IMAGE_DATA_MAX);
        }
        static StickerData read(Wire.In i) {
            return new StickerData(i.str(64), i.str(64), i.bool(), i.bytes(IMAGE_DATA_MAX));
        }
    }

    // ── features ────────────────────────────────────────────────────────

    /** Server → client: what this server will actually carry. */
    public record Features(boolean typing, boolean voice, int voiceMaxSeconds, boolean images,
                           int imageMaxKb, String imageHost) implements Packet {
        public static final PacketType<Features> TYPE = new PacketType<>("features", PacketType.Direction.TO_CLIENT, Features.class, Features::read);
        @Override public PacketType<Features> type() { return TYPE; }
        @Override public void write(Wire.Out o) {
            // Booleans and varInts alternate here; read below must call bool, bool, varInt, bool,
            // varInt, str in exactly this sequence.
            o.bool(typing); o.bool(voice); o.varInt(voiceMaxSeconds);
            // imageHost is capped at 16 chars, the smallest string bound in the protocol.
            o.bool(images); o.varInt(imageMaxKb); o.str(imageHost, 16);
        }
        static Features read(Wire.In i) {
            return new Features(i.bool(), i.bool(), i.varInt(), i.bool(), i.varInt(), i.str(16));
        }
    }

    // ── images ──────────────────────────────────────────────────────────

    /** Client → server: a picture is coming. Announces one picture's size and place in
     * its album; its chunks follow under the same upload id. */
    public record ImageStart(int upload, int bytes, int w, int h, int album, int index) implements Packet {
        public static final PacketType<ImageStart> TYPE = new PacketType<>("image_start", PacketType.Direction.TO_SERVER, ImageStart.class, ImageStart::read);
        @Override public PacketType<ImageStart> type() { return TYPE; }
        @Override public void write(Wire.Out o) {
            // All six fields are varInts with no tags, so swapping w and h here without doing the
            // same in read would silently transpose dimensions.
            o.varInt(upload); o.varInt(bytes); o.varInt(w); o.varInt(h);
            o.varInt(album); o.varInt(index);
        }
        static ImageStart read(Wire.In i) {
            return new ImageStart(i.varInt(), i.varInt(), i.varInt(), i.varInt(), i.varInt(), i.varInt());
        }
    }

    /** Client → server: one piece of the upload its {@code ImageStart} opened. */
    public record ImageChunk(int upload, int offset, byte[] data) implements Packet {
        public static final PacketType<ImageChunk> TYPE = new PacketType<>("image_chunk", PacketType.Direction.TO_SERVER, ImageChunk.class, ImageChunk::read);
        @Override public PacketType<ImageChunk> type() { return TYPE; }
        @Override public void write(Wire.Out o) {
            // Each chunk carries at most 30000 bytes, so an upload announced by ImageStart as
            // 100000 bytes needs at least four chunks. Offsets 0, 30000, 60000 and 90000 would
            // cover it, the last carrying 10000 bytes.
            o.varInt(upload); o.varInt(offset); o.bytes(data, 30000);
        }
        static ImageChunk read(Wire.In i) {
            // The upload id read first ties this chunk to an earlier ImageStart; the chunk does
            // not repeat the total size.
            return new ImageChunk(i.varInt(), i.varInt(), i.bytes(30000));
        }
    }

    /** Server → client: name data, as one string. */
    public record Names(String data) implements Packet {
        /**
         * Names is declared among the image packets but sits last in ALL, so anything relying on
         * ALL's order sees it after the voice packets.
         */
        public static final PacketType<Names> TYPE = new PacketType<>("names", PacketType.Direction.TO_CLIENT, Names.class, Names::read);
        @Override public PacketType<Names> type() { return TYPE; }
        /**
         * Uses the same 256 * 1024 string bound as StickerIndex.
         */
        @Override public void write(Wire.Out o) { o.str(data, 256 * 1024); }
        static Names read(Wire.In i) { return new Names(i.str(256 * 1024)); }
    }

    /** Client → server: "I need this one", by key. */
    public record ImageGet(String key) implements Packet {
        public static final PacketType<ImageGet> TYPE = new PacketType<>("image_get", PacketType.Direction.TO_SERVER, ImageGet.class, ImageGet::read);
        @Override public PacketType<ImageGet> type() { return TYPE; }
        /**
         * Keys here allow up to 400 chars, far more than the 32 that voice keys allow.
         */
        @Override public void write(Wire.Out o) { o.str(key, 400); }
        static ImageGet read(Wire.In i) { return new ImageGet(i.str(400)); }
    }

    /** Server → client: one picture for the key that was asked for. */
    public record ImageData(String key, byte[] data) implements Packet {
        public static final PacketType<ImageData> TYPE = new PacketType<>("image_data", PacketType.Direction.TO_CLIENT, ImageData.class, ImageData::read);
        @Override public PacketType<ImageData> type() { return TYPE; }
        /**
         * The key is echoed back first so the client can match the data to its earlier ImageGet.
         */
        @Override public void write(Wire.Out o) { o.str(key, 400); o.bytes(data, IMAGE_DATA_MAX); }
        static ImageData read(Wire.In i) { return new ImageData(i.str(400), i.bytes(IMAGE_DATA_MAX)); }
    }

    // ── voice ───────────────────────────────────────────────────────────

    /**
     * Client → server: one piece of a voice note being uploaded, placed at
     * {@code offset} within the upload {@code upload}.
     */
    public record VoiceChunk(int upload, int offset, byte[] data) implements Packet {
        public static final PacketType<VoiceChunk> TYPE = new PacketType<>("voice_chunk", PacketType.Direction.TO_SERVER, VoiceChunk.class, VoiceChunk::read);
        @Override public PacketType<VoiceChunk> type() { return TYPE; }
        /**
         * The layout matches ImageChunk exactly, upload, offset, then at most 30000 bytes, but
         * travels on its own channel.
         */
        @Override public void write(Wire.Out o) { o.varInt(upload); o.varInt(offset); o.bytes(data, 30000); }
        /**
         * There is no voice counterpart to ImageStart in this protocol; a chunk states only its
         * upload id and offset.
         */
        static VoiceChunk read(Wire.In i) { return new VoiceChunk(i.varInt(), i.varInt(), i.bytes(30000)); }
    }

    /** Client → server: send me this note. One note per packet. */
    public record VoiceGet(String key) implements Packet {
        public static final PacketType<VoiceGet> TYPE = new PacketType<>("voice_get", PacketType.Direction.TO_SERVER, VoiceGet.class, VoiceGet::read);
        @Override public PacketType<VoiceGet> type() { return TYPE; }
        /**
         * The 32-char bound must match the key written by VoiceData so a key received there can be
         * sent back here.
         */
        @Override public void write(Wire.Out o) { o.str(key, 32); }
        static VoiceGet read(Wire.In i) { return new VoiceGet(i.str(32)); }
    }

    /** Server → client: ships a note whole. */
    public record VoiceData(String key, byte[] data) implements Packet {
        public static final PacketType<VoiceData> TYPE = new PacketType<>("voice_data", PacketType.Direction.TO_CLIENT, VoiceData.class, VoiceData::read);
        @Override public PacketType<VoiceData> type() { return TYPE; }
        /**
         * A note travels back whole under a 1024 * 1024 bound, while uploads arrive in pieces of
         * at most 30000 bytes each.
         */
        @Override public void write(Wire.Out o) { o.str(key, 32); o.bytes(data, 1024 * 1024); }
        static VoiceData read(Wire.In i) { return new VoiceData(i.str(32), i.bytes(1024 * 1024)); }
    }

    /** Every packet type, in registration order. */
    public static final List<PacketType<?>> ALL = List.of(
            Welcome.TYPE, Hello.TYPE,
            StickerIndex.TYPE, StickerGet.TYPE, StickerData.TYPE,
            Features.TYPE,
            ImageStart.TYPE, ImageChunk.TYPE, ImageGet.TYPE, ImageData.TYPE,
            VoiceChunk.TYPE, VoiceGet.TYPE, VoiceData.TYPE,
            Names.TYPE);

    /** The most bytes an {@code ImageData} or {@code StickerData} payload carries. */
    public static final int IMAGE_DATA_MAX = 1025024;
}
