/*
 * Loads sticker and emoji packs from two folders under the config directory into memory, turning
 * each image into a full picture and a thumbnail, and builds a JSON index for the client. load()
 * is the only writer. It walks both folders in name order and lets readPack convert each pack's
 * files into a shared map. It then replaces the image map and the index string and bumps the
 * version. The readers (index, image, allStickers) only read the current volatile references, so
 * they can run on other threads while a reload builds its new map aside. Pack and sticker ids come
 * from file names through cleanId and are de-duplicated by unique.
 */
package com.evletor.ingamemessenger.core.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evletor.ingamemessenger.core.image.StickerImages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stickers, read from a folder on disk:
 *
 * <pre>
 * stickers/                  ordinary packs
 *   my-pack/                 one folder per pack
 *     pack.json             optional, {"title": "My pack"}
 *     001.png
 *     002.gif
 * emoji/                     emoji packs
 *   my-emoji/
 *     smile.png
 * </pre>
 *
 * A folder is a pack. PNG and JPG are static stickers, GIF is an animation. Images
 * are converted once, at load time. After editing packs run
 * {@code /messenger reload}.
 */
public final class StickerStore {

    public static final Pattern ID = Pattern.compile("[A-Za-z0-9_\\-]{1,64}");
    /**
     * Extensions are matched without regard to case, so "Photo.JPEG" and "a.gif" match while
     * "a.webp" and "notes.txt" don't.
     */
    private static final Pattern EXT = Pattern.compile("(?i).+\\.(png|jpe?g|gif)$");

    /**
     * Once MAX_PACKS packs have been accepted across both folders, further folders are skipped;
     * within a pack, files after MAX_PER_PACK converted stickers are not read.
     */
    private static final int MAX_PACKS = 200;
    private static final int MAX_PER_PACK = 200;

    /**
     * The encoded bytes kept for one sticker, stored in the map under "packId/stickerId".
     */
    private record Images(byte[] full, byte[] thumb) {}

    private final Path dir;
    private final Consumer<String> log;

    /**
     * Until the first load() these hold an empty index with version 0 and no images.
     */
    private volatile String index = emptyIndex();
    private volatile Map<String, Images> images = Map.of();
    private volatile int version;

    public StickerStore(Path configDir, Consumer<String> log) {
        this.dir = configDir;
        this.log = log;
    }

    /** The packs index for the client, plain JSON. */
    public String index() {
        return index;
    }

    /** A sticker's full image or thumbnail, or null. */
    public byte[] image(String pack, String id, boolean thumb) {
        // Cleaned ids never contain "/", so a "pack/id" key can't be matched by a different pack
        // and id pair.
        Images i = images.get(pack + "/" + id);
        return i == null ? null : thumb ? i.thumb() : i.full();
    }

    /** Every loaded sticker as {pack, id}. */
    public java.util.List<String[]> allStickers() {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        for (String k : images.keySet()) {
            // Splitting at the first "/" gives back {pack, id}, since neither part can hold a
            // slash.
            out.add(k.split("/", 2));
        }
        return out;
    }

    /**
     * Synchronized so two reloads can't run at once and interleave their version increments.
     */
    public synchronized void load() {
        Map<String, Images> found = new HashMap<>();
        JsonArray packs = new JsonArray();
        // One set of taken pack ids serves both folders, so stickers/cats becomes "cats" and a
        // later emoji/Cats becomes "Cats_2".
        Set<String> packIds = new HashSet<>();
        int stickers = 0;

        for (String kind : new String[] {"stickers", "emoji"}) {
            Path root = dir.resolve(kind);
            ensureFolder(root, kind);
            for (Path packDir : sorted(root)) {
                // Plain files such as README.txt are skipped here.
                if (!Files.isDirectory(packDir) || packs.size() >= MAX_PACKS) continue;
                String packId = unique(cleanId(packDir.getFileName().toString()), packIds);
                // readPack adds converted images straight into found; a pack with no readable
                // images returns null and is left out of both the index and the count.
                JsonObject pack = readPack(packDir, packId, kind.equals("emoji"), found);
                if (pack != null) {
                    packs.add(pack);
                    stickers += pack.getAsJsonArray("stickers").size();
                }
            }
        }

        JsonObject root = new JsonObject();
        // Each load produces a new version number, starting at 1 after the initial 0.
        root.addProperty("version", ++version);
        root.add("packs", packs);

        // Both references are swapped only after the new map and index are complete, so readers
        // never see a half-filled map.
        images = found;
        index = root.toString();
        log.accept("Stickers: " + packs.size() + " packs, " + stickers + " stickers");
    }

    private JsonObject readPack(Path packDir, String packId, boolean emoji, Map<String, Images> found) {
        JsonObject meta = new JsonObject();
        Path metaFile = packDir.resolve("pack.json");
        if (Files.exists(metaFile)) {
            try {
                // A file that parses but isn't a JSON object also lands in the catch, because
                // getAsJsonObject throws, and the pack then loads with empty meta.
                meta = JsonParser.parseString(Files.readString(metaFile, StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (Exception e) {
                log.accept("Stickers: " + metaFile + " is not valid JSON, ignored");
            }
        }

        JsonArray list = new JsonArray();
        Set<String> ids = new HashSet<>();
        for (Path file : sorted(packDir)) {
            String name = file.getFileName().toString();
            // Skipped files don't count toward the limit; the cap on the next line counts only
            // stickers already converted.
            if (!EXT.matcher(name).matches() || !Files.isRegularFile(file)) continue;
            if (list.size() >= MAX_PER_PACK) break;
            try {
                StickerImages.Converted c = StickerImages.convert(Files.readAllBytes(file));
                // convert returns null for bytes it can't decode; such a file is logged and
                // skipped, just like one that throws.
                if (c == null) {
                    log.accept("Stickers: can't read " + file);
                    continue;
                }
                // The id is the name before the last dot, cleaned and made unique within the pack;
                // since files are sorted ignoring case, "a.gif" gets "a" and the later "a.png"
                // gets "a_2".
                String id = unique(cleanId(name.substring(0, name.lastIndexOf('.'))), ids);
                JsonObject s = new JsonObject();
                s.addProperty("id", id);
                s.addProperty("w", c.frameW());
                s.addProperty("h", c.frameH());
                s.addProperty("thumb", true);
                // Animation fields are written only for multi-frame images, so a still image
                // carries just id, w, h and thumb.
                if (c.frames() > 1) {
                    s.addProperty("frames", c.frames());
                    s.addProperty("fps", c.fps());
                    s.addProperty("cols", c.cols());
                }
                list.add(s);
                found.put(packId + "/" + id, new Images(c.png(), c.thumb()));
            } catch (IOException | RuntimeException e) {
                log.accept("Stickers: can't read " + file + ": " + e);
            }
        }

        if (list.isEmpty()) return null;
        JsonObject pack = new JsonObject();
        pack.addProperty("id", packId);
        // Without a title (or with one that isn't a string or number) the raw folder name is shown,
        // not the cleaned id.
        pack.addProperty("title", meta.has("title") && meta.get("title").isJsonPrimitive() ? meta.get("title").getAsString()
                : packDir.getFileName().toString());
        pack.addProperty("emoji", emoji);
        pack.add("stickers", list);
        return pack;
    }

    private static List<Path> sorted(Path folder) {
        if (!Files.isDirectory(folder)) return List.of();
        try (var s = Files.list(folder)) {
            // Names are compared ignoring case, so "B.png" sorts after "a.png"; a missing or
            // unreadable folder gives an empty list instead of an error.
            return s.sorted((a, b) -> a.getFileName().toString()
                    .compareToIgnoreCase(b.getFileName().toString())).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** A safe identifier from a file name: latin, digits, - and _, max 60. */
    static String cleanId(String name) {
        // Every character outside latin letters, digits, "_" and "-" becomes "_", so "My Pack!"
        // becomes "My_Pack_". The result is cut to 60 characters, and an empty name becomes "_".
        String id = name.replaceAll("[^A-Za-z0-9_\\-]", "_");
        id = id.length() > 60 ? id.substring(0, 60) : id;
        return id.isEmpty() ? "_" : id;
    }

    /** id, id_2, id_3 ... unique among the taken ones, ignoring case. */
    private static String unique(String id, Set<String> taken) {
        String out = id;
        int n = 2;
        // Set.add returns false when the lowercased form is already taken, so "cats" after "Cats"
        // tries "cats_2", then "cats_3", until one is free; the suffix always goes on the base id.
        while (!taken.add(out.toLowerCase(java.util.Locale.ROOT))) {
            out = id + "_" + n++;
        }
        return out;
    }

    private void ensureFolder(Path root, String kind) {
        try {
            Files.createDirectories(root);
            Path readme = root.resolve("README.txt");
            // An existing README is never overwritten; failures are only logged, and the folder
            // then reads as empty.
            if (!Files.exists(readme)) Files.writeString(readme, readme(kind), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.accept("Stickers: can't create " + root + ": " + e);
        }
    }

    private static String readme(String kind) {
        boolean emoji = kind.equals("emoji");
        // The placeholders take the kind's label, the word for one item, the folder name and a
        // recommended size, in that order.
        return """
                InGame Messenger: %s

                Each folder here is one pack. Put the images in it, one file per %s:

                  %s/
                    my-pack/
                      pack.json        (optional) {"title": "My pack"}
                      001.png
                      002.gif

                Supported: PNG and JPG (still), GIF (animated). PNG with transparency looks best.
                Recommended size: %s. Bigger images are scaled down.
                Files are sorted by name; the first one is the pack's icon.

                After adding or changing packs, run /messenger reload (or restart the server).
                """.formatted(emoji ? "emoji packs" : "sticker packs",
                emoji ? "emoji" : "sticker", kind,
                emoji ? "100x100, square" : "512x512");
    }

    private static String emptyIndex() {
        return "{\"version\":0,\"packs\":[]}";
    }
}
