/*
 * Collects picture albums from senders and turns each finished album into one "images" message.
 * Pictures either arrive in chunks (album, then start, then chunk per picture), are checked as
 * JPEG or PNG, and are stored through Files or uploaded to ImgBB; for Catbox they arrive instead
 * as URLs that the hub fetches to check. Each picture's result, success or failure, goes to fill,
 * which marks its slot and delivers once every slot is done. Per-sender state lives in albums and
 * coming under this object's lock, the ImgBB relay cache has its own lock, and tick expires stale
 * state.
 */
package com.evletor.ingamemessenger.core.hub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evletor.ingamemessenger.core.image.Pictures;
import com.evletor.ingamemessenger.core.protocol.Packets;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.evletor.ingamemessenger.core.storage.Store;
import com.evletor.ingamemessenger.core.text.ChatText;
import com.evletor.ingamemessenger.core.web.Http;
import com.evletor.ingamemessenger.core.web.PictureHosts;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Picture albums: receiving, hosting, relaying, and registering one as a media message. {@link Files} does the storage. */
final class Albums {
    /**
     * Largest picture count accepted by both album and links.
     */
    static final int MAX_PICTURES = 4;
    /**
     * Ceiling on the configured limit in maxKb and on relayed downloads; 1000 KB is 1,024,000
     * bytes.
     */
    static final int HARD_MAX_KB = 1000;

    /**
     * Pixel bound per side for declared sizes, and the caption length passed to ChatText.caption.
     */
    private static final int MAX_SIDE = 4096, MAX_CAPTION = 256;
    /**
     * 48 MiB, that is 50,331,648 bytes, of relayed picture data held in memory.
     */
    private static final long RELAY_CACHE = 48 * 1048576L;

    /**
     * One album being assembled; its arrays are indexed by slot and sized to the declared total.
     */
    private static final class Album {
        final int id;
        final long channel, replyTo;
        final String nonce, caption;
        final String[] refs; // a picture URL or a stored file key
        final int[] w, h;
        /**
         * A slot is done once it has a result, successful or not; a null ref with done set marks a
         * failed picture.
         */
        final boolean[] done;
        /**
         * Age used by tick to drop albums open longer than three minutes.
         */
        final long started = System.currentTimeMillis();

        Album(int id, long channel, String nonce, int total, String caption, long replyTo) {
            this.id = id;
            this.channel = channel;
            this.nonce = nonce;
            this.caption = caption;
            this.replyTo = replyTo;
            this.refs = new String[total];
            this.w = new int[total];
            this.h = new int[total];
            this.done = new boolean[total];
        }

        boolean complete() {
            for (boolean d : done) if (!d) return false;
            return true;
        }
    }

    /**
     * The single upload a sender may have in progress, with its declared size and the album slot
     * it fills.
     */
    private record Coming (Upload upload, int w, int h, int slot) {
    }

    private final Hub hub;
    private final Files files;
    /**
     * At most one open album and one upload per sender, keyed by sender UUID.
     */
    private final Map<UUID, Album> albums = new HashMap<>();
    private final Map<UUID, Coming> coming = new HashMap<>();
    /** Recently relayed ImgBB pictures in access order, capped at {@link #RELAY_CACHE} bytes. */
    private final LinkedHashMap<String, byte[]> relayed = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Sum of the cached arrays' lengths, kept in step with relayed by remember.
     */
    private long relayedBytes;
    /**
     * Zero at start, so the first tick runs a sweep.
     */
    private long lastSweep;

    Albums(Hub hub) {
        this.hub = hub;
        this.files = new Files(hub, "images", "image/jpeg");
    }

    /** How pictures are hosted: "off", "server" (the built-in hoster), "imgbb", or "catbox". */
    String provider() {
        var s = hub.platform.settings();
        // Unknown or empty values fall to off; imgbb also needs a key, so imgbb without one is off
        // too.
        String p = s.imageProvider().trim().toLowerCase();
        if (p.equals("imgbb") && s.imgbbKey().isBlank()) return "off";
        return p.equals("server") || p.equals("imgbb") || p.equals("catbox") ? p : "off";
    }

    /** The configured picture size limit, capped at {@link #HARD_MAX_KB}. */
    int maxKb() {
        return Math.min(HARD_MAX_KB, hub.platform.settings().imageMaxKb());
    }

    synchronized void album(UUID who, Proto.AlbumUp a) {
        String c = ChatText.caption(a.caption(), MAX_CAPTION), p = provider();
        // Catbox is refused here because its pictures come through links instead; a null caption
        // from ChatText.caption rejects the album.
        if (p.equals("off") || p.equals("catbox") || a.total() < 1 || a.total() > MAX_PICTURES || c == null) return;
        // The pictures cooldown of 3000 ms is shared with links.
        if (!hub.mayPost(who, a.channel(), Perms.ATTACH) || !hub.cooled(who, "pictures", 3000)) return;
        // Only one album per sender is open at a time; a new one replaces the old, and the old
        // one's upload in progress is dropped so it can't fill a slot of the new one.
        albums.put(who, new Album(a.album(), a.channel(), a.nonce(), a.total(), c, a.replyTo()));
        coming.remove(who);
    }

    synchronized void start(UUID who, Packets.ImageStart v) {
        Album a = albums.get(who);
        // Any mismatch drops the start silently: the album id must match the open album, the slot
        // must be in range and not yet done, and the size must fit maxKb, e.g. at most 1,024,000
        // bytes at 1000 KB.
        if (a == null || a.id != v.album() || v.index() < 0 || v.index() >= a.refs.length || a.done[v.index()]
                || v.bytes() <= 0 || v.bytes() > maxKb() * 1024 || v.w() < 1 || v.h() < 1
                || v.w() > MAX_SIDE || v.h() > MAX_SIDE) return;
        // A new start replaces any upload still in progress for this sender.
        coming.put(who, new Coming(new Upload(v.upload(), v.bytes(), System.currentTimeMillis()), v.w(), v.h(), v.index()));
    }

    void chunk(UUID who, String name, Packets.ImageChunk c) {
        Coming u;
        Album a;
        // Only the bookkeeping is locked; the format check, hosting and delivery below run outside
        // the lock, which fill takes again.
        synchronized (this) {
            u = coming.get(who);
            a = albums.get(who);
            // Returns quietly while chunks are still missing or rejected by Upload.accept; only
            // the completing chunk falls through.
            if (u == null || a == null || !u.upload().accept(c.upload(), c.offset(), c.data())
                    || !u.upload().complete()) return;
            coming.remove(who);
        }
        byte[] data = u.upload().data;
        if (!Pictures.isJpegOrPng(data)) {
            // A payload that is neither JPEG nor PNG still fills its slot, as a failure, so the
            // album can finish with the rest.
            fill(who, name, a, u.slot(), null, 0, 0);
            return;
        }
        if (provider().equals("imgbb")) {
            toImgbb(who, name, a, u, data);
            return;
        }
        // Server hosting: fill gets the new file key, or null if storing failed, on the platform
        // thread.
        files.put(data, key -> fill(who, name, a, u.slot(), key, u.w(), u.h()));
    }

    private void fill(UUID who, String name, Album a, int slot, String ref, int w, int h) {
        JsonArray pics = new JsonArray();
        synchronized (this) {
            // A slot that is already filled is ignored, so a late result can't overwrite it.
            if (slot < 0 || slot >= a.refs.length || a.done[slot]) return;
            a.done[slot] = true;
            a.refs[slot] = ref;
            a.w[slot] = w;
            a.h[slot] = h;
            if (!a.complete()) return;
            // Removes the album only if the sender has not opened a newer one since.
            if (albums.get(who) == a) albums.remove(who);
            for (int i = 0; i < a.refs.length; i++) {
                // Failed pictures are left out; e.g. a three-picture album with one failure
                // delivers two.
                if (a.refs[i] == null) continue;
                JsonObject o = new JsonObject();
                o.addProperty("k", a.refs[i]);
                o.addProperty("w", a.w[i]);
                o.addProperty("h", a.h[i]);
                pics.add(o);
            }
        }
        Store.Channel ch = hub.channel(a.channel);
        // All pictures failed, or the channel is gone: the sender is told instead of a message
        // being sent.
        if (pics.isEmpty() || ch == null) {
            hub.platform.tell(who, "ingamemessenger.image.failed");
            return;
        }
        hub.platform.info("<" + name + "> [" + pics.size() + " picture(s)] " + a.caption);
        JsonObject body = new JsonObject();
        body.add("i", pics);
        if (!a.caption.isEmpty()) body.addProperty("c", a.caption);
        // The body carries i, a list with k, w and h per picture, and c only when there is a
        // caption.
        hub.deliver(who, name, ch, "images", body.toString(), a.caption.isEmpty() ? null : a.caption, a.replyTo, a.nonce);
    }

    /**
     * Client-hosted provider: adopt Catbox URLs sent with their sizes. The hub fetches each one to check that it is a
     * picture within the size limit.
     */
    void links(UUID who, String name, Proto.LinksUp l) {
        String c = ChatText.caption(l.caption(), MAX_CAPTION);
        // One line per picture: a URL, width and height separated by single spaces.
        String[] lines = l.data().split("\n");
        Album a;
        synchronized (this) {
            if (!provider().equals("catbox") || c == null || lines.length < 1 || lines.length > MAX_PICTURES
                    || !hub.mayPost(who, l.channel(), Perms.ATTACH)
                    || !hub.cooled(who, "pictures", 3000)) return;
            // Album id -1: this album never enters albums, so no start can match it; it lives only
            // in the callbacks below.
            a = new Album(-1, l.channel(), l.nonce(), lines.length, c, l.replyTo());
            for (int i = 0; i < lines.length; i++) {
                String[] f = lines[i].trim().split(" ");
                int w, h;
                try {
                    // Fewer than three fields throws here and is caught, while more than three
                    // fails the length check below; either way the whole message is dropped.
                    w = Integer.parseInt(f[1]);
                    h = Integer.parseInt(f[2]);
                } catch (RuntimeException e) {
                    return;
                }
                if (f.length != 3 || !PictureHosts.CATBOX_URL.matcher(f[0]).matches()
                        || w < 1 || h < 1 || w > MAX_SIDE || h > MAX_SIDE) return;
                a.refs[i] = f[0];
                a.w[i] = w;
                a.h[i] = h;
            }
        }
        // Each URL is fetched separately and fills its own slot whenever its response arrives, in
        // any order.
        int max = maxKb() * 1024;
        for (int i = 0; i < lines.length; i++) {
            int slot = i;
            String url = a.refs[i];
            int w = a.w[i], h = a.h[i];
            var req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).build();
            Http.withRetries(() -> Http.CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray()), 3)
                    .whenComplete((resp, err) -> {
                // A picture is kept only with status 200, a body within maxKb and JPEG or PNG
                // content; otherwise its slot fills with null.
                boolean ok = err == null && resp.statusCode() == 200 && resp.body().length <= max
                        && Pictures.isJpegOrPng(resp.body());
                if (!ok) hub.platform.warn("Catbox picture refused: " + (err != null ? err.toString()
                        : "HTTP " + resp.statusCode() + ", " + resp.body().length + " bytes"));
                // fill runs on the platform thread, as on the other hosting paths.
                hub.platform.execute(() -> fill(who, name, a, slot, ok ? url : null, w, h));
            });
        }
    }

    private void toImgbb(UUID who, String name, Album a, Coming u, byte[] data) {
        var s = hub.platform.settings();
        // url is the ImgBB address on success or null; the uploaded bytes are cached so later gets
        // for that URL are served without a download.
        PictureHosts.toImgbb(data, s.imgbbKey(), s.imageKeepDays()).whenComplete((url, err) -> {
            if (url == null) hub.platform.warn("ImgBB upload failed" + (err != null ? ": " + err : ""));
            hub.platform.execute(() -> {
                if (url != null) remember(url, data);
                fill(who, name, a, u.slot(), url, u.w(), u.h());
            });
        });
    }

    private static boolean relayable(String ref) {
        // Only such ImgBB URLs are fetched by relay; every other key goes to Files, which accepts
        // only its own key format.
        return ref.startsWith("https://i.ibb.co/") && ref.length() <= 400 && !ref.contains("..");
    }

    private void remember(String ref, byte[] data) {
        synchronized (relayed) {
            // Replacing an entry counts just the size difference.
            var old = relayed.put(ref, data);
            relayedBytes += data.length - (old == null ? 0 : old.length);
            var it = relayed.entrySet().iterator();
            // Access order puts the least recently used entries first, so those are evicted until
            // the total is back under RELAY_CACHE.
            while (relayedBytes > RELAY_CACHE && it.hasNext()) {
                relayedBytes -= it.next().getValue().length;
                it.remove();
            }
        }
    }

    private void relay(UUID who, String ref) {
        byte[] hit;
        synchronized (relayed) {
            // A get counts as access and moves the entry to the back of the eviction order.
            hit = relayed.get(ref);
        }
        if (hit != null) {
            hub.send(who, new Packets.ImageData(ref, hit));
            return;
        }
        var req = HttpRequest.newBuilder(URI.create(ref)).timeout(Duration.ofSeconds(30)).build();
        // Fetched through Http.withRetries with a count of 4; a body larger than HARD_MAX_KB is
        // treated like a failure.
        Http.withRetries(() -> Http.CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray()), 4)
                .whenComplete((resp, err) -> {
            byte[] data = err == null && resp.statusCode() == 200 && resp.body().length <= HARD_MAX_KB * 1024
                    ? resp.body() : new byte[0]; // empty data means unavailable
            if (data.length > 0) remember(ref, data);
            else hub.platform.warn("ImgBB picture not fetched: " + (err != null ? err.toString() : "HTTP " + resp.statusCode()));
            // The reply, empty or not, goes out on the platform thread.
            hub.platform.execute(() -> hub.send(who, new Packets.ImageData(ref, data)));
        });
    }

    void get(UUID who, Packets.ImageGet g) {
        if (relayable(g.key())) {
            relay(who, g.key());
            return;
        }
        // A missing or unreadable file is sent as empty data, the same way as a failed relay.
        files.get(g.key(), data -> hub.send(who, new Packets.ImageData(g.key(), data == null ? new byte[0] : data)));
    }

    /** A message can hold several pictures, so deleting it deletes each of them. */
    void forget(String body) {
        try {
            // Keys not in the Files key format, such as Catbox URLs, are skipped by files.delete;
            // a body without a picture list is ignored.
            JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("i").forEach(e -> files.delete(e.getAsJsonObject().get("k").getAsString()));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Dropping both entries means no later start or chunk from this sender can match.
     */
    synchronized void left(UUID who) {
        coming.remove(who);
        albums.remove(who);
    }

    synchronized void tick(long now) {
        // Uploads older than two minutes and albums older than three are dropped, and file sweeps
        // run at most every six hours.
        coming.values().removeIf(u -> now - u.upload().started > 120_000);
        albums.values().removeIf(a -> now - a.started > 180_000);
        if (now - lastSweep > 6 * 3600 * 1000L) {
            lastSweep = now;
            files.sweep(hub.platform.settings().imageKeepDays(), now);
        }
    }
}
