package com.evletor.ingamemessenger.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.evletor.ingamemessenger.InGameMessenger;
import com.evletor.ingamemessenger.Net;
import com.evletor.ingamemessenger.core.protocol.Packets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Client side sticker library. Loads the pack index from the server, decodes images (static and animated
 * strips) into dynamic textures and renders frames. Downloads happen on a small worker pool.
 */
final class Library {
    /** Pack id used for web images. Never touches the server sticker library. */
    static final String IMG = "@img";

    record Sticker(String pack, String id, int frames, int fps, int cols, boolean thumb, int w, int h) {
        float aspect() {
            return w > 0 && h > 0 ? (float) w / h : 1f;
        }

        String key() {
            return pack + "/" + id;
        }
    }

    record Pack(String id, String title, List<Sticker> stickers, boolean emoji) {
    }

    private static volatile List<Pack> packs = List.of();
    private static volatile List<Pack> emojiPacks = List.of();
    private static final Map<String, Sticker> byKey = new ConcurrentHashMap<>();
    private static final Map<String, Sticker> images = new ConcurrentHashMap<>();

    private Library() {
    }

    static List<Pack> packs() {
        return packs;
    }

    static List<Pack> emojiPacks() {
        return emojiPacks;
    }

    static boolean isEmoji(String pack) {
        for (Pack p : emojiPacks) if (p.id().equals(pack)) return true;
        return false;
    }

    static List<Pack> allPacks() {
        List<Pack> all = new ArrayList<>(packs);
        all.addAll(emojiPacks);
        return all;
    }

    static Sticker get(String pack, String id) {
        return IMG.equals(pack) ? images.get(id) : byKey.get(pack + "/" + id);
    }

    /** Web image: rendered like a sticker but with pack "@img" and id = ref. */
    static Sticker image(String ref, int w, int h) {
        return images.computeIfAbsent(ref, r -> new Sticker(IMG, r, 1, 0, 1, false, Math.max(1, w), Math.max(1, h)));
    }

    /** Index packet from server. On a new version the old sticker textures are released. */
    static void onIndex(String json) {
        try {
            parse(json);
        } catch (RuntimeException e) {
            InGameMessenger.LOG.warn("Bad sticker index", e);
        }
    }

    private static void parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        long v = root.has("version") ? root.get("version").getAsLong() : 0;
        List<Pack> out = new ArrayList<>();
        List<Pack> emojiOut = new ArrayList<>();
        // byKey is cleared before the new entries are added, so lookups made while parsing runs
        // can briefly miss stickers that exist in both versions.
        byKey.clear();
        for (JsonElement pe : root.getAsJsonArray("packs")) {
            JsonObject p = pe.getAsJsonObject();
            String pid = p.get("id").getAsString();
            List<Sticker> list = new ArrayList<>();
            for (JsonElement se : p.getAsJsonArray("stickers")) {
                JsonObject s = se.getAsJsonObject();
                Sticker st = new Sticker(pid, s.get("id").getAsString(),
                        s.has("frames") ? Math.max(1, s.get("frames").getAsInt()) : 1,
                        s.has("fps") ? s.get("fps").getAsInt() : 0,
                        s.has("cols") ? Math.max(1, s.get("cols").getAsInt()) : 1,
                        s.has("thumb") && s.get("thumb").getAsBoolean(),
                        s.has("w") ? s.get("w").getAsInt() : 0,
                        s.has("h") ? s.get("h").getAsInt() : 0);
                list.add(st);
                byKey.put(st.key(), st);
            }
            boolean emoji = p.has("emoji") && p.get("emoji").getAsBoolean();
            (emoji ? emojiOut : out).add(new Pack(pid, p.has("title") ? p.get("title").getAsString() : pid,
                    List.copyOf(list), emoji));
        }
        // Releasing is posted to the client thread because the texture manager must not be touched
        // from the network thread; it runs after this method returns, so it sees the new byKey but
        // still drops every non-web texture by key.
        if (v != version) net.minecraft.client.Minecraft.getInstance().execute(Library::releaseStickers);
        version = v;
        packs = List.copyOf(out);
        emojiPacks = List.copyOf(emojiOut);
        prefetch();
    }

    /** New version of library: drop old stickers textures. */
    private static void releaseStickers() {
        Iterator<Map.Entry<String, Object>> it = textures.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> e = it.next();
            // Web images are kept because they do not belong to the library; LOADING entries are
            // left so the running task can still store its result and is not queued twice.
            if (e.getKey().startsWith(IMG + "/") || e.getValue() == LOADING) continue;
            if (e.getValue() instanceof Tex tex)
                net.minecraft.client.Minecraft.getInstance().getTextureManager().release(tex.rl());
            used.remove(e.getKey());
            it.remove();
        }
    }

    /** Data packet from server; completes the waiting future. */
    static void onData(Packets.StickerData d) {
        // The key must match Task.key exactly: pack/id, plus "#t" for thumbs, or the future is
        // never completed and fetch times out after 30 seconds.
        java.util.concurrent.CompletableFuture<byte[]> f = pending.remove(d.pack() + "/" + d.id() + (d.thumb() ? "#t" : ""));
        if (f != null) f.complete(d.data());
    }

    static List<Sticker> recent() {
        return resolve(Prefs.recentStickers());
    }

    static List<Sticker> favorites() {
        return resolve(Prefs.favoriteStickers());
    }

    static boolean isFavorite(Sticker s) {
        return Prefs.isFavorite(s.key());
    }

    static void toggleFavorite(Sticker s) {
        Prefs.toggleFavorite(s.key());
    }

    static void used(Sticker s) {
        Prefs.usedSticker(s.key());
    }

    private static List<Sticker> resolve(List<String> keys) {
        List<Sticker> out = new ArrayList<>();
        for (String k : keys) {
            Sticker s = byKey.get(k);
            if (s != null) out.add(s);
        }
        return out;
    }

    /** Marker "failed to load" so we do not retry. */
    private static final Object FAILED = new Object();
    /** Marker "already in queue" so we do not queue the same one twice. */
    private static final Object LOADING = new Object();

    static boolean ready(Sticker s) {
        if (textures.get(s.key()) instanceof Tex) return true;
        request(s, false, NOW_FULL);
        return false;
    }

    static boolean failed(Sticker s) {
        return textures.get(s.key()) == FAILED;
    }

    static void draw(net.minecraft.client.gui.GuiGraphicsExtractor g, Sticker s, int x, int y, int w, int h, float alpha) {
        drawTinted(g, s, x, y, w, h, 1f, 1f, 1f, alpha);
    }

    static void drawTinted(net.minecraft.client.gui.GuiGraphicsExtractor g, Sticker s, int x, int y, int w, int h, float red, float green, float blue, float alpha) {
        Object t = textures.get(s.key());
        if (!(t instanceof Tex)) { // full not ready: also request the thumb so art shows up fast
            request(s, false, NOW_FULL);
            if (s.thumb()) {
                request(s, true, NOW_THUMB);
                t = textures.get(key(s, true));
            }
        }
        if (t instanceof Tex tex) {
            // mark used; it is the full texture then update its key, otherwise the thumb one
            used.put(t == textures.get(s.key()) ? s.key() : key(s, true), System.currentTimeMillis());
            int frame = 0;
            if (tex.frames() > 1 && tex.fps() > 0)
                frame = (int) ((System.currentTimeMillis() * tex.fps() / 1000) % tex.frames());
            // keep image proportions: contain and center
            float scale = Math.min((float) w / tex.frameW(), (float) h / tex.frameH());
            int dw = Math.max(1, Math.round(tex.frameW() * scale));
            int dh = Math.max(1, Math.round(tex.frameH() * scale));
            int dx = x + (w - dw) / 2;
            int dy = y + (h - dh) / 2;
            int u = (frame % tex.cols()) * tex.frameW();
            int v = (frame / tex.cols()) * tex.frameH();
            // Each channel is packed into ARGB from a 0..1 float; values outside that range
            // overflow into the neighbouring byte.
            int argb = (Math.round(alpha * 255) << 24) | (Math.round(red * 255) << 16)
                    | (Math.round(green * 255) << 8) | Math.round(blue * 255);
            Gfx.blit(g, tex.rl(), dx, dy, dw, dh, u, v, tex.frameW(), tex.frameH(), tex.texW(), tex.texH(), argb);
        } else if (t != FAILED) {
            int a = (int) (48 * alpha);
            // A faint placeholder square is drawn while loading; nothing is drawn once the load
            // has failed.
            g.fill(x + w / 4, y + h / 4, x + w * 3 / 4, y + h * 3 / 4, (a << 24) | 0xFFFFFF);
        }
    }

    /** Draws the frame texture (x,y,w,h in gui coords) with rounded corners, fitted inside the box. */
    static void drawRounded(net.minecraft.client.gui.GuiGraphicsExtractor g, Sticker s, int x, int y, int w, int h, float r, float alpha) {
        drawRounded(g, s, x, y, w, h, r, alpha, false);
    }

    /**
     * Rounded-corner frame. cover=true: fill the whole box keeping aspect (crop overflow),
     * cover=false: fit the picture inside the box keeping aspect.
     */
    static void drawRounded(net.minecraft.client.gui.GuiGraphicsExtractor g, Sticker s, int x, int y, int w, int h,
                            float r, float alpha, boolean cover) {
        Object t = textures.get(s.key());
        if (!(t instanceof Tex tex)) {
            request(s, false, NOW_FULL);
            return;
        }
        used.put(s.key(), System.currentTimeMillis());
        float fw = (float) tex.frameW() / tex.texW();
        float fh = (float) tex.frameH() / tex.texH();
        float dw, dh, dx, dy, u0, v0, u1, v1;
        if (cover) {
            float scale = Math.max((float) w / tex.frameW(), (float) h / tex.frameH());
            // vw and vh are the visible part of a frame as a fraction, e.g. a 200x100 frame in a
            // 100x100 box with scale 1 shows half the width, centered with u0 = 0.25*fw.
            float vw = (w / scale) / tex.frameW();
            float vh = (h / scale) / tex.frameH();
            dw = w;
            dh = h;
            dx = x;
            dy = y;
            u0 = (1 - vw) / 2 * fw;
            v0 = (1 - vh) / 2 * fh;
            u1 = u0 + vw * fw;
            v1 = v0 + vh * fh;
        } else {
            float scale = Math.min((float) w / tex.frameW(), (float) h / tex.frameH());
            dw = tex.frameW() * scale;
            dh = tex.frameH() * scale;
            dx = x + (w - dw) / 2f;
            dy = y + (h - dh) / 2f;
            u0 = 0;
            v0 = 0;
            u1 = fw;
            v1 = fh;
        }
        roundedFan(g, tex.rl(), dx, dy, dw, dh, r, 8, u0, v0, u1, v1, alpha);
    }

    /** Draws a texture with rounded corners over UV sub-rect. */
    static void roundedTex(net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.resources.Identifier tex,
                           float x, float y, float w, float h, float r, float u0, float v0, float u1, float v1, float alpha) {
        roundedFan(g, tex, x, y, w, h, r, 6, u0, v0, u1, v1, alpha);
    }

    private static void roundedFan(net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.resources.Identifier tex,
                                   float x, float y, float w, float h, float r, int seg, float u0, float v0, float u1, float v1, float alpha) {
        // The radius is capped at half the shorter side, so corner arcs never overlap.
        r = Math.min(r, Math.min(w, h) / 2f);
        // One center point, seg+1 points on each of four arcs, and a closing point back at the
        // start: with seg=8 that is 38 points.
        int n = 2 + 4 * (seg + 1);
        float[] xy = new float[n * 2];
        float[] uv = new float[n * 2];
        int[] at = {0};
        java.util.function.BiConsumer<Float, Float> pt = (px, py) -> {
            int idx = at[0];
            xy[idx] = px;
            xy[idx + 1] = py;
            uv[idx] = u0 + (px - x) / w * (u1 - u0);
            uv[idx + 1] = v0 + (py - y) / h * (v1 - v0);
            at[0] = idx + 2;
        };
        pt.accept(x + w / 2f, y + h / 2f);
        // Corners go counter-clockwise starting top-left, each sweeping 90 degrees from the given
        // start angle, so the fan traces the outline without gaps.
        float[][] corners = {{x + r, y + r, 270}, {x + r, y + h - r, 180}, {x + w - r, y + h - r, 90}, {x + w - r, y + r, 0}};
        for (float[] c : corners) {
            for (int i = 0; i <= seg; i++) {
                double ang = Math.toRadians(c[2] - 90.0 * i / seg);
                pt.accept((float) (c[0] + Math.cos(ang) * r), (float) (c[1] + Math.sin(ang) * r));
            }
        }
        // This repeats the first arc's starting point to close the fan.
        pt.accept(x + r, y);
        Gfx.fan(g, tex, xy, uv, alpha);
    }

    /*
     * ---- loading on a small ordered queue ----
     * Priorities: 0 = thumb needed now, 1 = full image needed now, 2 = background thumb
     * prefetch. Lower first, ties in FIFO; a repeated request moves a queued task to a
     * better priority, otherwise it is skipped.
     */
    private static final int NOW_THUMB = 0;
    private static final int NOW_FULL = 1;
    private static final int BG_THUMB = 2;

    private static final java.util.concurrent.atomic.AtomicLong SEQ = new java.util.concurrent.atomic.AtomicLong();
    /** key -> task waiting in queue (duplicate check). */
    private static final Map<String, Task> queued = new ConcurrentHashMap<>();

    private static final class Task implements Runnable, Comparable<Task> {
        final String key;
        final Sticker s;
        final boolean thumb;
        final int prio;
        final long seq = SEQ.incrementAndGet();

        Task(String key, Sticker s, boolean thumb, int prio) {
            this.key = key;
            this.s = s;
            this.thumb = thumb;
            this.prio = prio;
        }

        @Override
        public int compareTo(Task o) {
            // Lower priority runs first; equal priorities fall back to creation order, so the
            // queue stays FIFO within one level.
            return prio != o.prio ? Integer.compare(prio, o.prio) : Long.compare(seq, o.seq);
        }

        @Override
        public void run() {
            // The two-argument remove drops the entry only if it still maps to this task, so a
            // newer replacement task keeps its duplicate guard.
            queued.remove(key, this);
            fetch(this);
        }
    }

    /**
     * Core and max are both 4 and the queue is unbounded, so the pool never grows past four
     * threads and execute never rejects.
     */
    private static final java.util.concurrent.ThreadPoolExecutor POOL = new java.util.concurrent.ThreadPoolExecutor(
            4, 4, 30L, java.util.concurrent.TimeUnit.SECONDS,
            new java.util.concurrent.PriorityBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "InGameMessenger loader");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY + 1);
                return t;
            });

    private static String key(Sticker s, boolean thumb) {
        return thumb ? s.key() + "#t" : s.key();
    }

    private static void request(Sticker s, boolean thumb, int prio) {
        String key = key(s, thumb);
        Object t = textures.get(key);
        if (t instanceof Tex || t == FAILED) return;
        Task old = queued.get(key);
        if (old != null) {
            // A queued task is replaced only if the new priority is strictly better and it can
            // still be pulled from the pool queue; if remove fails the task has already started,
            // so a second one would double the download.
            if (old.prio <= prio || !POOL.getQueue().remove(old)) return; // same or worse, or already running
        } else if (textures.putIfAbsent(key, LOADING) != null) {
            return;
        }
        Task task = new Task(key, s, thumb, prio);
        queued.put(key, task);
        POOL.execute(task);
    }

    /** Background pass after index arrives: warm up thumbs of all packs. */
    private static void prefetch() {
        for (Pack p : allPacks()) {
            for (Sticker s : p.stickers()) {
                if (s.thumb()) request(s, true, BG_THUMB);
            }
        }
    }

    private static void fetch(Task task) {
        Sticker s = task.s;
        try {
            byte[] png;
            NativeImage img;
            if (IMG.equals(s.pack())) {
                img = Images.decode(Images.fetch(s.id()), 1280);
            } else {
                java.util.concurrent.CompletableFuture<byte[]> f = new java.util.concurrent.CompletableFuture<>();
                pending.put(task.key, f);
                if (!Net.toServer(new Packets.StickerGet(s.pack(), s.id(), task.thumb))) {
                    pending.remove(task.key);
                    // When the packet cannot be sent the LOADING marker is removed instead of set
                    // to FAILED, so a later draw retries the download.
                    textures.remove(task.key, LOADING);
                    return;
                }
                png = f.get(30, java.util.concurrent.TimeUnit.SECONDS);
                // An empty payload is the server's reply for an unknown sticker; it is marked
                // FAILED so it is not requested again.
                if (png.length == 0) throw new IllegalStateException("not on the server");
                img = NativeImage.read(new java.io.ByteArrayInputStream(png));
            }
            // Decoding happens here on the loader thread, but creating the texture needs the
            // render thread, so the image is handed over through the uploads queue.
            uploads.add(() -> upload(task, img));
        } catch (Exception e) {
            pending.remove(task.key);
            textures.put(task.key, FAILED);
            // Failures are cached as FAILED and not retried until a new index release or restart.
            if (failures++ < 3)
                InGameMessenger.LOG.warn("Sticker {} not loaded: {}", task.key, e.toString());
        }
    }

    /** Render thread only: turn the decoded image into a texture (GPU context needed). */
    private static void upload(Task task, NativeImage img) {
        Sticker s = task.s;
        try {
            DynamicTexture dt = Compat.texture("pic", img);
            Gfx.smooth(dt); // linear filtering instead of blocky pixels
            int texW = img.getWidth(), texH = img.getHeight();
            // The width and height are read before the pixels are dropped, since the image is no
            // longer available afterwards.
            dt.setPixels(null); // pixels are in VRAM now, no need to keep them in RAM
            // Web refs can hold any characters, so they are hashed and their length added; e.g. a
            // 20-character ref becomes dyn/img/<hex hash>_20. Sticker ids are lowercased and other
            // characters replaced with '_' to fit identifier rules.
            Identifier rl = IMG.equals(s.pack())
                    ? InGameMessenger.id("dyn/img/" + Integer.toHexString(s.id().hashCode()) + "_" + s.id().length())
                    : InGameMessenger.id("dyn/" + s.pack().toLowerCase() + "/" + s.id().toLowerCase().replaceAll("[^a-z0-9_./-]", "_")
                    + (task.thumb ? "_t" : ""));
            net.minecraft.client.Minecraft.getInstance().getTextureManager().register(rl, dt);
            int frames = task.thumb ? 1 : Math.max(1, s.frames());
            // cols is clamped to the frame count, so frames=3, cols=8 gives a single row of 3;
            // rows = ceil(frames/cols), e.g. 10 frames in 4 cols gives 3 rows.
            int cols = task.thumb ? 1 : Math.max(1, Math.min(s.cols(), frames));
            int rows = (frames + cols - 1) / cols;
            // Frame size is the texture size divided by the grid, e.g. 512x384 with 4 cols and 3
            // rows gives 128x128 frames; leftover pixels from uneven division are never shown.
            textures.put(task.key, new Tex(rl, texW, texH, texW / cols, texH / rows, frames,
                    task.thumb ? 0 : s.fps(), cols));
            used.put(task.key, System.currentTimeMillis());
        } catch (Exception e) {
            img.close();
            textures.put(task.key, FAILED);
            InGameMessenger.LOG.warn("Sticker {} not uploaded", task.key, e);
        }
    }

    /** GPU upload queue, drained on the render thread. */
    private static final java.util.concurrent.ConcurrentLinkedQueue<Runnable> uploads = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /** When each texture was last drawn; thumbs (#t) are never swept. */
    private static final java.util.Map<String, Long> used = new java.util.concurrent.ConcurrentHashMap<>();
    private static long lastSweep;
    /** VRAM budget: beyond this many full textures the oldest are dropped at once. */
    private static final int KEEP = 96;
    private static final long UNUSED_MS = 60_000;

    /** Render thread once per frame: upload a few textures, drop unused ones. */
    static void pump() {
        // Uploads are capped at four per frame to avoid hitches; the rest wait for later frames.
        for (int i = 0; i < 4; i++) { // budget: four uploads per frame, the rest next frame
            Runnable r = uploads.poll();
            if (r == null) break;
            r.run();
        }
        long now = System.currentTimeMillis();
        // The sweep runs at most once every five seconds.
        if (now - lastSweep < 5_000) return;
        lastSweep = now;

        List<Map.Entry<String, Long>> full = new ArrayList<>();
        for (Map.Entry<String, Long> e : used.entrySet())
            if (!e.getKey().endsWith("#t")) full.add(e);
        // Too many: free oldest right away. Below budget: only after a minute unused.
        full.sort(Map.Entry.comparingByValue());
        int over = full.size() - KEEP;
        for (Map.Entry<String, Long> e : full) {
            boolean stale = now - e.getValue() >= UNUSED_MS;
            // The list is sorted oldest first, so the loop can stop at the first entry that is
            // neither over budget nor stale; anything used in the last three seconds is never
            // dropped.
            if (!(over > 0 || stale) || now - e.getValue() < 3_000) break; // never drop the just used
            Object t = textures.remove(e.getKey());
            used.remove(e.getKey());
            if (t instanceof Tex tex)
                net.minecraft.client.Minecraft.getInstance().getTextureManager().release(tex.rl());
            over--;
        }
    }

    /** texW/texH: full decoded texture size; frameW/frameH: one frame size inside it. */
    private record Tex(Identifier rl, int texW, int texH, int frameW, int frameH, int frames, int fps, int cols) {
    }

    private static final Map<String, Object> textures = new ConcurrentHashMap<>();
    private static final Map<String, java.util.concurrent.CompletableFuture<byte[]>> pending = new ConcurrentHashMap<>();
    /** Library version; on change textures of old stickers are released. */
    private static long version = -1;
    /**
     * Bumped from loader threads without synchronization; only caps the number of "not loaded"
     * warnings at about three, so an exact count is not needed.
     */
    private static int failures;
}
