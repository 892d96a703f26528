package com.evletor.ingamemessenger.core.hub;

import com.google.gson.JsonObject;
import com.evletor.ingamemessenger.core.protocol.Packets;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.evletor.ingamemessenger.core.server.ServerSettings;
import com.evletor.ingamemessenger.core.storage.Store;

import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

/**
 * Voice messages. The audio arrives in chunks, is stored as a file and posted as a "voice" message whose body
 * holds the file key ({@code k}), the duration ({@code ms}) and the waveform ({@code w}).
 */
final class Voices {
    private final Hub hub;
    private final Files files;

    private record Coming(Upload upload, long channel, String nonce, int durationMs,
                          byte[] wave, long replyTo) {}

    private final Map<UUID, Coming> coming = new HashMap<>();
    private long lastSweep;

    // Upper bound on audio bytes per second of recording.
    static final int BYTES_PER_SECOND = 8_000;

    Voices(Hub hub) {
        this.hub = hub;
        this.files = new Files(hub, "voice", "application/octet-stream");
    }

    synchronized void start(UUID who, Proto.VoiceUp v) {
        ServerSettings s = hub.platform.settings();
        int max = s.voiceMaxSeconds();
        // refuse when voice is off, the size or duration doesn't fit the limit, or the sender may not post voice here
        if (!s.voiceOn() || v.bytes() <= 0 || v.durationMs() <= 0
                || v.durationMs() > max * 1000 + 1_500 || v.bytes() > (max + 2) * BYTES_PER_SECOND
                || v.wave().length > 128 || !hub.mayPost(who, v.channel(), Perms.VOICE)) return;
        // Each player has one upload at a time, so a new start replaces any upload that has not
        // finished.
        coming.put(who, new Coming(new Upload(v.upload(), v.bytes(), System.currentTimeMillis()),
                v.channel(), v.nonce(), v.durationMs(), v.wave(), v.replyTo()));
    }

    void chunk(UUID who, String name, Packets.VoiceChunk c) {
        Upload done;
        Coming meta;
        synchronized (this) {
            Coming u = this.coming.get(who);
            // The upload is removed inside the lock once it is complete. Only one caller can get
            // past this point with it, and the store write happens outside the lock.
            if (u == null || !u.upload().accept(c.upload(), c.offset(), c.data()) || !u.upload().complete()) return;
            this.coming.remove(who);
            meta = u;
            done = u.upload();
        }
        files.put(done.data, key -> {
            Store.Channel ch = hub.channel(meta.channel);
            if (key == null || ch == null) return;
            JsonObject body = new JsonObject();
            body.addProperty("k", key);
            body.addProperty("ms", meta.durationMs);
            body.addProperty("w", HexFormat.of().formatHex(meta.wave));
            Hub.Peer peer = hub.voiceAsPeer(who);
            UUID from = peer != null ? peer.id() : who;
            String as = peer != null ? peer.name() : name;
            hub.platform.info("<" + as + "> [voice " + Math.round(meta.durationMs / 1000f) + " s]");
            // When the message is sent as a peer, the nonce is left out, since the sender's client
            // cannot match it.
            hub.deliver(from, as, ch, "voice", body.toString(), null, meta.replyTo, peer != null ? "" : meta.nonce);
        });
    }

    void get(UUID who, Packets.VoiceGet g) {
        files.get(g.key(), data -> hub.send(who, new Packets.VoiceData(g.key(), data == null ? new byte[0] : data)));
    }

    synchronized void left(UUID who) { coming.remove(who); }

    synchronized void tick(long now) {
        // Uploads that have not finished within 2 minutes are dropped.
        coming.values().removeIf(u -> now - u.upload().started > 120_000);
        // Stored voice files older than the retention days are swept at most once every 6 hours.
        if (now - lastSweep > 21_600_000) {
            lastSweep = now;
            files.sweep(hub.platform.settings().voiceKeepDays(), now);
        }
    }
}
