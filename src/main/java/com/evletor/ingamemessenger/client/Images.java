package com.evletor.ingamemessenger.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.evletor.ingamemessenger.InGameMessenger;
import com.evletor.ingamemessenger.Net;
import com.evletor.ingamemessenger.Platform;
import com.evletor.ingamemessenger.core.image.Pictures;
import com.evletor.ingamemessenger.core.protocol.Packets;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.evletor.ingamemessenger.core.web.PictureHosts;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Picture attachments: picked files, clipboard pictures and screenshots become
 * a set of pending thumbnails in the composer, get packed into one JPEG each on
 * a helper thread, and are sent as one album. Received pictures are fetched and
 * decoded into textures off-thread too.
 */
final class Images {
    private Images() {}

    /** Server-advertised limits (set from Features). */
    static boolean enabled;
    static int maxKb = 800;
    static String host = "server";

    static void onFeatures(Packets.Features f) {
        enabled = f.images();
        maxKb = f.imageMaxKb();
        host = f.imageHost();
    }

    /** One attachment in the composer: full JPEG plus a little GPU thumbnail. */
    static final class Att {
        /**
         * These fields are written on the client thread after a helper thread prepares the
         * picture, and read by the sending thread, so they are volatile.
         */
        volatile byte[] jpeg;          // ready after shrinking
        volatile int w, h;             // full-size dims (wire metadata)
        volatile Thumb thumb;          // small strip preview (GPU)
        volatile boolean failed;       // couldn't be prepared
    }

    /**
     * Copy-on-write, so worker threads and the client thread can read and change the list without
     * locking.
     */
    static final java.util.List<Att> atts = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static int uploadId;
    /** Taken on each album's worker thread, so two albums sent close together still differ. */
    private static final java.util.concurrent.atomic.AtomicInteger albumId = new java.util.concurrent.atomic.AtomicInteger();
    /** At most this many pictures per message. */
    static final int MAX = 4;

    static boolean full() {
        return atts.size() >= MAX;
    }

    /** A native file picker, opening in the screenshots folder when there is one. */
    static void pickFile() {
        if (full()) {
            tooMany();
            return;
        }
        var shots = Platform.get().gameDir().resolve("screenshots");
        Compat.pickPicture(Component.translatable("ingamemessenger.attach.file").getString(),
                Component.translatable("ingamemessenger.attach.kinds").getString(),
                java.nio.file.Files.isDirectory(shots) ? shots : Platform.get().gameDir(),
                p -> add(p, false));
    }

    private static void tooMany() {
        var mc = Minecraft.getInstance();
        mc.gui.hud.setOverlayMessage(Component.translatable("ingamemessenger.image.max", MAX), false);
    }

    /** Add a prepared file as a pending attachment; delete it afterwards when temp. */
    static void add(java.nio.file.Path file, boolean temp) {
        if (full()) {
            tooMany();
            if (temp) deleteQuietly(file);
            return;
        }
        var att = new Att();
        atts.add(att);
        var mc = Minecraft.getInstance();
        var t = new Thread(() -> {
            try {
                // Files over 64 MiB are rejected before being read into memory.
                if (java.nio.file.Files.size(file) > 64L * 1024 * 1024) throw new IllegalArgumentException("too big");
                var src = Pictures.read(java.nio.file.Files.readAllBytes(file), 3200);
                if (src == null) {
                    mc.execute(() -> mc.gui.hud.setOverlayMessage(
                            Component.translatable("ingamemessenger.image.bad"), false));
                    throw new IllegalArgumentException("not a picture");
                }
                // Re-encodes until the JPEG fits the server's limit. A null result means no
                // quality or size got under it.
                var made = Pictures.shrinkToJpeg(src, maxKb * 1024);
                if (made == null) throw new IllegalArgumentException("can't make it small enough");
                byte[] jpeg = made.data();
                // The thumbnail is decoded off-thread, but the texture can only be made and
                // registered on the client thread.
                NativeImage img = decode(jpeg, 160);
                mc.execute(() -> {
                    var dt = Compat.texture("pic", img);
                    Gfx.smooth(dt);
                    var rl = InGameMessenger.id("att/" + Long.toHexString(System.nanoTime()));
                    mc.getTextureManager().register(rl, dt);
                    att.thumb = new Thumb(rl, img.getWidth(), img.getHeight());
                    att.w = made.width();
                    att.h = made.height();
                    att.jpeg = jpeg;
                    // If the attachment was sent or removed while it was being prepared, nothing
                    // will release this texture later, so it is released right away.
                    if (!atts.contains(att)) mc.getTextureManager().release(rl); // already sent or removed
                });
            } catch (Exception e) {
                InGameMessenger.LOG.warn("Picture not prepared: {}", e.toString());
                // Set before removal so a sender waiting on this attachment stops waiting for it.
                att.failed = true;
                mc.execute(() -> remove(att));
            } finally {
                if (temp) deleteQuietly(file);
            }
        }, "InGameMessenger picture");
        t.setDaemon(true);
        t.start();
    }

    static void remove(Att att) {
        atts.remove(att);
        var t = att.thumb;
        if (t != null) Minecraft.getInstance().getTextureManager().release(t.rl());
    }

    static void clear() {
        for (Att a : java.util.List.copyOf(atts)) remove(a);
    }

    private static void deleteQuietly(java.nio.file.Path f) {
        try {
            java.nio.file.Files.deleteIfExists(f);
        } catch (Exception ignored) {
        }
    }

    // --- sending, with a smooth fake bar ------------------------------------

    /** Upload state behind the progress bar. */
    static volatile boolean sending;
    static volatile int sendTotal, sendDone;
    static volatile long sendStep;         // when the last part was handed off
    private static volatile long sendStarted;
    private static volatile boolean pasting;

    /** Normalized fraction from counters, creeping between them. */
    static float progress() {
        // Until the first part is handed off, sendDone + 0.9 * creep runs toward 0.9 / total.
        if (!sending || sendTotal <= 0) return 0;
        // creep 90% of the way to the next part over ~1.5s so the bar never freezes
        float creep = 1 - (float) Math.exp(-(System.currentTimeMillis() - sendStep) / 1500.0);
        // Capped at 97% so the bar never looks finished before the server confirms through sent().
        return Math.min(0.97f, (sendDone + 0.9f * creep) / sendTotal);
    }

    /** Marks the upload as finished. */
    static void sent() {
        sending = false;
    }

    /** Fail safe: the bar goes away two minutes after the send started. */
    static void tick() {
        // If no confirmation arrives, the bar still clears after two minutes.
        if (sending && System.currentTimeMillis() - sendStarted > 120_000) sending = false;
    }

    /** Send pending pictures off-thread, as an album through the server or as catbox links. */
    static void sendAlbum(String caption, int replyTo) {
        if (Messenger.muted()) return;
        java.util.List<Att> batch = java.util.List.copyOf(atts);
        // The composer is emptied right away so new pictures can be attached while this batch goes
        // out.
        atts.clear();
        if (batch.isEmpty()) return;
        var mc = Minecraft.getInstance();
        long channel = Messenger.current;
        sending = true;
        sendTotal = batch.size();
        sendDone = 0;
        sendStarted = sendStep = System.currentTimeMillis();

        var t = new Thread(() -> {
            try {
                // wait until every picture has finished its shrink
                long until = System.currentTimeMillis() + 30_000;
                // Waits at most 30 seconds. After that, pictures still being shrunk are dropped,
                // and the send fails only if none are ready.
                while (batch.stream().anyMatch(a -> a.jpeg == null && !a.failed)
                        && System.currentTimeMillis() < until)
                    Thread.sleep(50);
                var ready = batch.stream().filter(a -> a.jpeg != null).toList();
                if (ready.isEmpty()) throw new IllegalStateException("nothing ready");

                // The total is recounted to match only the pictures that will actually go out.
                sendTotal = ready.size();
                if ("catbox".equals(host)) {
                    // upload every file ourselves; one message carries all the links
                    var data = new StringBuilder();
                    for (Att a : ready) {
                        String url = PictureHosts.toCatbox(a.jpeg);
                        // One line per picture: "url width height", joined with newlines.
                        data.append(data.length() > 0 ? "\n" : "").append(url)
                                .append(' ').append(a.w).append(' ').append(a.h);
                        sendDone++;
                        sendStep = System.currentTimeMillis();
                    }
                    mc.execute(() -> Net.toServer(new Proto.LinksUp(channel, "", data.toString(), caption, Math.max(0, replyTo))));
                } else {
                    // The album header is queued before its pictures so the server knows how many
                    // parts to expect.
                    int album = albumId.incrementAndGet();
                    mc.execute(() -> Net.toServer(new Proto.AlbumUp(album, channel, "", ready.size(), caption, Math.max(0, replyTo))));
                    for (int i = 0; i < ready.size(); i++) {
                        var a = ready.get(i);
                        // The index is copied into an effectively final variable so the
                        // client-thread lambda can use it.
                        int idx = i;
                        mc.execute(() -> {
                            int id = ++uploadId;
                            Net.toServer(new Packets.ImageStart(id, a.jpeg.length, a.w, a.h, album, idx));
                            // Pictures are sent in 30000-byte chunks. An 80000-byte JPEG goes as
                            // pieces at offsets 0, 30000 and 60000.
                            for (int off = 0; off < a.jpeg.length; off += 30000) {
                                byte[] piece = java.util.Arrays.copyOfRange(a.jpeg, off,
                                        Math.min(a.jpeg.length, off + 30000));
                                Net.toServer(new Packets.ImageChunk(id, off, piece));
                            }
                        });
                        sendDone++;
                        sendStep = System.currentTimeMillis();
                    }
                }
            } catch (Exception e) {
                InGameMessenger.LOG.warn("Pictures not sent: {}", e.toString());
                sending = false;
                mc.execute(() -> mc.gui.hud.setOverlayMessage(
                        Component.translatable("ingamemessenger.image.failed"), false));
            } finally {
                // Thumbnails are released whether the send succeeded or failed, because the batch
                // has already left the composer list.
                mc.execute(() -> batch.forEach(a -> {
                    var th = a.thumb;
                    if (th != null) mc.getTextureManager().release(th.rl());
                }));
            }
        }, "InGameMessenger sending pictures");
        t.setDaemon(true);
        t.start();
    }

    /** Clipboard: a copied picture file or a copied picture. */
    static void paste() {
        // Only one clipboard read runs at a time. The flag is cleared in finally, so a failure
        // can't leave it stuck.
        if (!enabled || pasting) return;
        if (full()) {
            tooMany();
            return;
        }
        pasting = true;
        var t = new Thread(() -> {
            try {
                var got = clipboardPicture();
                if (got != null) Minecraft.getInstance().execute(() -> add((java.nio.file.Path) got[0], (Boolean) got[1]));
            } catch (Exception e) {
                InGameMessenger.LOG.warn("Clipboard picture not read: {}", e.toString());
            } finally {
                pasting = false;
            }
        }, "InGameMessenger clipboard");
        t.setDaemon(true);
        t.start();
    }

    /** @return {path, temp?} for a clipboard picture, or null. */
    private static Object[] clipboardPicture() throws Exception {
        String os = System.getProperty("os.name", "").toLowerCase();
        var tmp = java.nio.file.Files.createTempFile("ingamemessenger-paste", ".png");
        try {
            if (os.contains("win")) {
                String script = "Add-Type -AssemblyName System.Windows.Forms,System.Drawing;"
                        + "$f=[Windows.Forms.Clipboard]::GetFileDropList();"
                        + "if($f -and $f.Count -gt 0){[Console]::Out.Write('FILE:'+$f[0]);exit};"
                        + "$i=[Windows.Forms.Clipboard]::GetImage();"
                        + "if($i){$i.Save('" + tmp.toAbsolutePath().toString().replace("'", "''")
                        + "',[Drawing.Imaging.ImageFormat]::Png);[Console]::Out.Write('IMG')}";
                String out = run(java.util.List.of("powershell", "-NoProfile", "-NonInteractive",
                        "-STA", "-Command", script), null);
                if (out.startsWith("FILE:")) {
                    var p = java.nio.file.Path.of(out.substring(5).trim());
                    java.nio.file.Files.deleteIfExists(tmp);
                    String n = p.getFileName().toString().toLowerCase();
                    // A copied file is used where it lies and is not marked temp, so it is never
                    // deleted afterwards.
                    return n.matches(".*\\.(png|jpe?g|bmp|gif)")
                            && java.nio.file.Files.isRegularFile(p) ? new Object[]{p, false} : null;
                }
                return out.startsWith("IMG") && java.nio.file.Files.size(tmp) > 0
                        ? new Object[]{tmp, true} : cleanup(tmp);
            }
            if (os.contains("mac")) {
                run(java.util.List.of("osascript", "-e", "set f to open for access POSIX file \""
                                + tmp.toAbsolutePath() + "\" with write permission",
                        "-e", "write (the clipboard as «class PNGf») to f",
                        "-e", "close access f"), null);
                return java.nio.file.Files.size(tmp) > 0 ? new Object[]{tmp, true} : cleanup(tmp);
            }
            // Tries each clipboard tool in turn. A missing tool throws and is skipped, and an
            // empty output moves on to the next.
            for (var cmd : java.util.List.of(
                    java.util.List.of("wl-paste", "--no-newline", "--type", "image/png"),
                    java.util.List.of("xclip", "-selection", "clipboard", "-t", "image/png", "-o"))) {
                try {
                    run(cmd, tmp);
                    if (java.nio.file.Files.size(tmp) > 0) return new Object[]{tmp, true};
                } catch (Exception ignored) {
                }
            }
            return cleanup(tmp);
        } catch (Exception e) {
            cleanup(tmp);
            throw e;
        }
    }

    private static Object[] cleanup(java.nio.file.Path tmp) {
        try {
            java.nio.file.Files.deleteIfExists(tmp);
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Run a helper with a time limit; stdout goes to outFile or is returned as text. */
    private static String run(java.util.List<String> cmd, java.nio.file.Path outFile) throws Exception {
        var pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD);
        if (outFile != null) pb.redirectOutput(outFile.toFile());
        var p = pb.start();
        // Closes stdin so a helper that reads input doesn't hang waiting for it.
        p.getOutputStream().close();
        // Reads stdout on the side while waiting: waiting alone could block if the helper filled the
        // pipe, and reading alone would never time out on a helper that stalls.
        var out = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                return "";
            }
        });
        if (!p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("timed out");
        }
        return outFile == null ? out.get() : "";
    }

    // --- fetching and decoding ----------------------------------------------

    private static final java.util.Map<String, java.util.concurrent.CompletableFuture<byte[]>> waiting =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Blocking fetch of the bytes for one picture; call off the client thread. */
    static byte[] fetch(String ref) throws Exception {
        // Links matching this pattern never go through the server.
        if (PictureHosts.CATBOX_URL.matcher(ref).matches())
            return direct(ref); // catbox links are fetched directly
        try {
            return fromServer(ref);
        } catch (Exception e) {
            if (ref.startsWith("https://")) return direct(ref); // the server didn't deliver: ask the link itself
            throw e;
        }
    }

    private static byte[] direct(String ref) throws Exception {
        return PictureHosts.download(ref, 4 * 1024 * 1024);
    }

    /** Ask the server for the bytes and wait up to 45 seconds for its reply packet. */
    private static byte[] fromServer(String ref) throws Exception {
        // Requests for the same ref share one future, so only one request packet goes out while
        // they wait.
        var f = waiting.computeIfAbsent(ref, k -> {
            var nf = new java.util.concurrent.CompletableFuture<byte[]>();
            // the request goes out on the client thread
            Minecraft.getInstance().execute(() -> {
                if (Minecraft.getInstance().getConnection() != null)
                    Net.toServer(new Packets.ImageGet(ref));
            });
            return nf;
        });
        try {
            byte[] b = f.get(45, java.util.concurrent.TimeUnit.SECONDS);
            // The server answers with an empty payload when it has no data for the ref.
            if (b.length == 0) throw new IllegalStateException("gone");
            return b;
        } finally {
            // Removes the entry only if it is still this future, so a newer request for the same
            // ref isn't dropped.
            waiting.remove(ref, f);
        }
    }

    static void onData(Packets.ImageData pkt) {
        var f = waiting.get(pkt.key());
        if (f != null) f.complete(pkt.data());
    }

    /** Decode bytes into a texture-ready NativeImage (longest side capped). */
    static NativeImage decode(byte[] bytes, int maxSide) throws Exception {
        var pic = Pictures.decode(bytes, maxSide);
        int w = pic.width(), h = pic.height();
        int[] px = pic.pixels();
        var img = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.setPixel(x, y, px[y * w + x]);
        return img;
    }

    // --- screenshot strip --------------------------------------------------

    record Shot(java.nio.file.Path file, long modified) {
    }

    record Thumb(net.minecraft.resources.Identifier rl, int w, int h) {
    }

    private static final java.util.Map<java.nio.file.Path, Object> thumbs = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Object LOADING = new Object();

    /** Recent screenshots, newest first, from the top level of the folder. */
    static java.util.List<Shot> shots(int max) {
        var dir = Platform.get().gameDir().resolve("screenshots");
        var out = new java.util.ArrayList<Shot>();
        if (!java.nio.file.Files.isDirectory(dir)) return out;
        try (var s = java.nio.file.Files.list(dir)) {
            s.filter(p -> {
                var n = p.getFileName().toString().toLowerCase();
                return n.endsWith(".png") || n.endsWith(".jpg");
            }).forEach(p -> {
                try {
                    out.add(new Shot(p, java.nio.file.Files.getLastModifiedTime(p).toMillis()));
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
        // Sorted newest first by last-modified time.
        out.sort((a, b) -> Long.compare(b.modified, a.modified));
        return out.size() > max ? new java.util.ArrayList<>(out.subList(0, max)) : out;
    }

    /** The strip's texture once decoded, else null (loads in the background). */
    static Thumb thumb(Shot shot) {
        var t = thumbs.get(shot.file);
        if (t instanceof Thumb th) return th;
        // The LOADING marker claims the path, so only one thread decodes it. If decoding fails the
        // marker stays, and that file is never retried.
        if (t == null && thumbs.putIfAbsent(shot.file, LOADING) == null) {
            var loader = new Thread(() -> {
                try {
                    var img = decode(java.nio.file.Files.readAllBytes(shot.file), 160);
                    Minecraft.getInstance().execute(() -> {
                        var dt = Compat.texture("pic", img);
                        Gfx.smooth(dt);
                        var rl = InGameMessenger.id("shot/"
                                + Integer.toHexString(shot.file.toString().hashCode())
                                + "_" + Long.toHexString(shot.modified));
                        Minecraft.getInstance().getTextureManager().register(rl, dt);
                        thumbs.put(shot.file, new Thumb(rl, img.getWidth(), img.getHeight()));
                    });
                } catch (Exception ignored) {
                }
            }, "InGameMessenger screenshot preview");
            loader.setDaemon(true);
            loader.start();
        }
        return null;
    }
}
