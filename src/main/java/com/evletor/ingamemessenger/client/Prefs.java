/*
 * Keeps the client's chat, sticker, mute and voice settings in static fields and persists them as
 * one JSON object in client.json under the platform config directory. Every accessor calls load()
 * first, so the file is read lazily, at most once, on first use. Each setter then changes a field
 * and calls save(), which rewrites the whole file from the current in-memory values. Values read
 * from disk go through the same clamping and whitelisting as the setters, so the getters only ever
 * return in-range values.
 */
package com.evletor.ingamemessenger.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evletor.ingamemessenger.InGameMessenger;
import com.evletor.ingamemessenger.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/** Client-side preferences persisted to client.json in the config dir. */
final class Prefs {
    /**
     * Bounds for stickerLines, applied both when loading and in setStickerLines.
     */
    static final int MIN_LINES = 3;
    static final int MAX_LINES = 24;

    /**
     * Cap on the sticker recents; usedSticker drops the oldest entries beyond it.
     */
    private static final int MAX_RECENT = 32;
    private static final Gson GSON = new Gson();

    /**
     * Set before the file is read, so a missing or unreadable file is not tried again during this
     * run.
     */
    private static boolean loaded;
    /** Insertion-ordered sticker keys; the last entry is the most recently used. */
    static final LinkedHashSet<String> recent = new LinkedHashSet<>();
    static final LinkedHashSet<String> favorites = new LinkedHashSet<>();
    /** Recently used quick-reactions, most recent last (max {@link #MAX_RECENT_REACTIONS}). */
    private static final LinkedHashSet<String> recentReactions = new LinkedHashSet<>();
    /** UUIDs (as strings) of muted players. */
    private static final LinkedHashSet<String> muted = new LinkedHashSet<>();
    /**
     * Cap on recentReactions; usedReaction trims the oldest entries past this count.
     */
    private static final int MAX_RECENT_REACTIONS = 16;

    /** The max height of the sticker grid, in lines. */
    private static int stickerLines = 9;
    /** The chat panel height, in text lines, up to {@link #MAX_HEIGHT}. */
    private static int chatHeight = 20;
    /**
     * Bounds for chatHeight, used by load and setChatHeight.
     */
    static final int MIN_HEIGHT = 10;
    static final int MAX_HEIGHT = 40;
    /** The chat text size, percent: 50..150. */
    private static int chatScale = 100;
    static final int MIN_SCALE = 50;
    static final int MAX_SCALE = 150;
    /** Whether the panel stays open after a send. */
    private static boolean pinned;
    /** Broadcast the own "typing…" indicator. */
    private static boolean showTyping = true;
    /** Show what/who other players are typing. */
    private static boolean seeTyping = true;
    /** Own messages on the right, others on the left. */
    private static boolean ownRight;
    /** Keep the panel open. */
    private static boolean keepOpen;
    /** Server notices: version/reachability warnings. */
    private static boolean serverNotices = true;
    /** Hide the hotbar while the player types in chat. */
    private static boolean hideHotbar = true;
    /** Blur the backdrop behind the panel. */
    private static boolean blurBehind = true;
    /** Whether the chat spacing was already set. */
    private static boolean spacingSet;
    /** Voice receive volume, 0..200. */
    private static int voiceVolume = 100;
    /** Voice playback speed, percent: one of 100/150/200. */
    private static int voiceSpeed = 100;
    /** Preferred microphone device name; empty = system default. */
    private static String micDevice = "";
    /** Preferred speaker device name; empty = system default. */
    private static String speakerDevice = "";
    /** Microphone gain, dB: -10..20. */
    private static int micGainDb;
    /** Noise gate, percent: 0..100. */
    private static int noiseGate = 24;
    /**
     * Upper bound for voiceVolume; the lower bound is 0.
     */
    static final int MAX_VOICE_VOLUME = 200;

    private Prefs() {}

    /**
     * Resolved on every call, so reads and writes follow the directory the platform reports.
     */
    private static Path file() {
        return Platform.get().configDir().resolve("client.json");
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        Path f = file();
        // With no file, every field keeps its initializer default until the first setter writes
        // one.
        if (!Files.exists(f)) return;
        try {
            // A root that is not a JSON object throws here and is caught below, leaving all
            // defaults in place.
            JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            // Stored lists are not trimmed on load; a file with 50 recents keeps all 50 until the
            // next usedSticker cuts them to 32.
            readSet(o, "recent", recent);
            readSet(o, "favorites", favorites);
            readSet(o, "recentReactions", recentReactions);
            readSet(o, "muted", muted);
            // Out-of-range stored numbers are pulled back into range, e.g. a stored stickerLines
            // of 40 becomes 24.
            stickerLines = clamp(getInt(o, "stickerLines", stickerLines), MIN_LINES, MAX_LINES);
            chatHeight = clamp(getInt(o, "chatHeight", chatHeight), MIN_HEIGHT, MAX_HEIGHT);
            chatScale = clamp(getInt(o, "chatScale", chatScale), MIN_SCALE, MAX_SCALE);
            pinned = getBool(o, "pinned", pinned);
            showTyping = getBool(o, "showTyping", showTyping);
            seeTyping = getBool(o, "seeTyping", seeTyping);
            ownRight = getBool(o, "ownRight", ownRight);
            keepOpen = getBool(o, "keepOpen", keepOpen);
            serverNotices = getBool(o, "serverNotices", serverNotices);
            hideHotbar = getBool(o, "hideHotbar", hideHotbar);
            blurBehind = getBool(o, "blurBehind", blurBehind);
            spacingSet = getBool(o, "spacingSet", spacingSet);
            voiceVolume = clamp(getInt(o, "voiceVolume", voiceVolume), 0, MAX_VOICE_VOLUME);
            // Only 150 and 200 survive; any other value, e.g. 120, falls back to 100.
            int speed = getInt(o, "voiceSpeed", voiceSpeed);
            voiceSpeed = (speed == 150 || speed == 200) ? speed : 100;
            micDevice = getString(o, "micDevice", micDevice);
            speakerDevice = getString(o, "speakerDevice", speakerDevice);
            micGainDb = clamp(getInt(o, "micGainDb", micGainDb), -10, 20);
            noiseGate = clamp(getInt(o, "noiseGate", noiseGate), 0, 100);
        } catch (Exception e) {
            // Fields read before the failure keep their file values and the rest keep their
            // defaults; the next setter then overwrites the file with this mix.
            InGameMessenger.LOG.warn("Can't read {}: {}", f, e.toString());
        }
    }

    /**
     * Serializes every field on each call; the keys must match the ones load reads, or a value is
     * lost on the next start.
     */
    private static void save() {
        JsonObject o = new JsonObject();
        o.add("recent", array(recent));
        o.add("favorites", array(favorites));
        o.add("recentReactions", array(recentReactions));
        o.add("muted", array(muted));
        o.addProperty("stickerLines", stickerLines);
        o.addProperty("chatHeight", chatHeight);
        o.addProperty("chatScale", chatScale);
        o.addProperty("pinned", pinned);
        o.addProperty("showTyping", showTyping);
        o.addProperty("seeTyping", seeTyping);
        o.addProperty("ownRight", ownRight);
        o.addProperty("keepOpen", keepOpen);
        o.addProperty("serverNotices", serverNotices);
        o.addProperty("hideHotbar", hideHotbar);
        o.addProperty("blurBehind", blurBehind);
        o.addProperty("spacingSet", spacingSet);
        o.addProperty("voiceVolume", voiceVolume);
        o.addProperty("voiceSpeed", voiceSpeed);
        o.addProperty("micDevice", micDevice);
        o.addProperty("speakerDevice", speakerDevice);
        o.addProperty("micGainDb", micGainDb);
        o.addProperty("noiseGate", noiseGate);
        try {
            // On a write failure only the disk copy is stale; the in-memory values still hold the
            // change for this session.
            Files.writeString(file(), GSON.toJson(o));
        } catch (Exception e) {
            InGameMessenger.LOG.warn("Can't save {}: {}", file(), e.toString());
        }
    }

    private static void readSet(JsonObject o, String key, LinkedHashSet<String> into) {
        // An entry that is not a string throws, which aborts the rest of load through its catch.
        if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) into.add(e.getAsString());
    }

    private static JsonArray array(Iterable<String> values) {
        JsonArray out = new JsonArray();
        values.forEach(out::add);
        return out;
    }

    private static int getInt(JsonObject o, String key, int def) {
        // A present key with the wrong type throws instead of falling back to def.
        return o.has(key) ? o.get(key).getAsInt() : def;
    }

    private static boolean getBool(JsonObject o, String key, boolean def) {
        return o.has(key) ? o.get(key).getAsBoolean() : def;
    }

    private static String getString(JsonObject o, String key, String def) {
        return o.has(key) ? o.get(key).getAsString() : def;
    }

    private static int clamp(int v, int min, int max) {
        // For example, clamp(30, 3, 24) gives min(24, 30) = 24, then max(3, 24) = 24; clamp(1, 3,
        // 24) gives 3.
        return Math.max(min, Math.min(max, v));
    }

    static int stickerLines() { load(); return stickerLines; }

    static void setStickerLines(int lines) {
        load();
        stickerLines = clamp(lines, MIN_LINES, MAX_LINES);
        save();
    }

    /** Recents, most recent first. */
    static List<String> recentStickers() {
        load();
        // Copies before reversing, so callers get newest first and cannot change the stored order.
        List<String> keys = new ArrayList<>(recent);
        Collections.reverse(keys);
        return keys;
    }

    /**
     * Returned oldest-added first, as a copy.
     */
    static List<String> favoriteStickers() { load(); return new ArrayList<>(favorites); }

    static boolean isFavorite(String key) { load(); return favorites.contains(key); }

    static void toggleFavorite(String key) {
        load();
        // remove returns false when the key was absent, so one call either removes or adds it.
        if (!favorites.remove(key)) favorites.add(key);
        save();
    }

    /** Record a send: bump to most-recent, trim to {@link #MAX_RECENT}. */
    static void usedSticker(String key) {
        load();
        // Removing first moves an existing key to the end. With a, b, c stored, using a gives b,
        // c, a, and recentStickers then returns a, c, b.
        recent.remove(key);
        recent.add(key);
        while (recent.size() > MAX_RECENT) recent.remove(recent.iterator().next());
        save();
    }

    /** Recently used quick-reactions, most recent first. */
    static List<String> recentReactions() {
        load();
        List<String> out = new ArrayList<>(recentReactions);
        Collections.reverse(out);
        return out;
    }

    /** Record a reaction: bump to most-recent, trim to {@link #MAX_RECENT_REACTIONS}. */
    static void usedReaction(String key) {
        load();
        // Same bump-to-end scheme as usedSticker, so recentReactions lists the newest first.
        recentReactions.remove(key);
        recentReactions.add(key);
        while (recentReactions.size() > MAX_RECENT_REACTIONS) recentReactions.remove(recentReactions.iterator().next());
        save();
    }

    static int chatHeight() { load(); return chatHeight; }

    static void setChatHeight(int lines) {
        load();
        // For example, a request for 5 lines is stored as 10.
        chatHeight = clamp(lines, MIN_HEIGHT, MAX_HEIGHT);
        save();
    }

    static int chatScale() { load(); return chatScale; }

    static void setChatScale(int percent) {
        load();
        int v = clamp(percent, MIN_SCALE, MAX_SCALE);
        // Saving and re-laying the chat happen only on a real change, so setChatScale(200) while
        // already at 150 does nothing.
        if (v != chatScale) {
            chatScale = v;
            save();
            // Re-lay the chat for the new scale.
            Minecraft.getInstance().gui.hud.getChat().rescaleChat();
        }
    }

    static boolean pinned() { load(); return pinned; }

    static void setPinned(boolean on) {
        load();
        pinned = on;
        save();
    }

    static boolean ownRight() { load(); return ownRight; }

    static void toggleOwnRight() { load(); ownRight = !ownRight; save(); }

    static boolean keepOpen() { load(); return keepOpen; }

    static void toggleKeepOpen() { load(); keepOpen = !keepOpen; save(); }

    static boolean serverNotices() { load(); return serverNotices; }

    static boolean hideHotbar() { load(); return hideHotbar; }

    static void toggleHideHotbar() { load(); hideHotbar = !hideHotbar; save(); }

    static boolean blurBehind() { load(); return blurBehind; }

    static void toggleBlurBehind() { load(); blurBehind = !blurBehind; save(); }

    /** True once the chat spacing was set. */
    static boolean spacingSet() { load(); return spacingSet; }

    static void markSpacingSet() {
        load();
        // Only the first call writes the file; later calls are no-ops.
        if (!spacingSet) {
            spacingSet = true;
            save();
        }
    }

    static boolean showMyTyping() { load(); return showTyping; }

    static void toggleShowTyping() { load(); showTyping = !showTyping; save(); }

    static boolean seeTyping() { load(); return seeTyping; }

    static void toggleSeeTyping() { load(); seeTyping = !seeTyping; save(); }

    static boolean isMuted(UUID id) {
        load();
        // A null id reports not muted instead of throwing.
        return id != null && muted.contains(id.toString());
    }

    static void toggleMuted(UUID id) {
        load();
        // A null id changes nothing, though the file is still rewritten.
        if (id != null && !muted.remove(id.toString())) muted.add(id.toString());
        save();
    }

    static int mutedCount() { load(); return muted.size(); }

    static void unmuteAll() { load(); muted.clear(); save(); }

    static int voiceVolume() { load(); return voiceVolume; }

    static void setVoiceVolume(int percent) {
        load();
        // For example, 250 is stored as 200 and -5 as 0.
        voiceVolume = clamp(percent, 0, MAX_VOICE_VOLUME);
        save();
    }

    static int voiceSpeed() { load(); return voiceSpeed; }

    static void setVoiceSpeed(int percent) {
        load();
        // Same whitelist as load: anything other than 150 or 200 becomes 100.
        voiceSpeed = (percent == 150 || percent == 200) ? percent : 100;
        save();
    }

    static String micDevice() { load(); return micDevice; }

    /**
     * A null name is stored as empty so that it saves as a string and reads back without a null.
     */
    static void setMicDevice(String d) { load(); micDevice = d == null ? "" : d; save(); }

    static String speakerDevice() { load(); return speakerDevice; }

    static void setSpeakerDevice(String d) { load(); speakerDevice = d == null ? "" : d; save(); }

    static int micGainDb() { load(); return micGainDb; }

    /**
     * Clamped to the same -10..20 dB range that load enforces.
     */
    static void setMicGainDb(int db) { load(); micGainDb = clamp(db, -10, 20); save(); }

    static int noiseGate() { load(); return noiseGate; }

    static void setNoiseGate(int g) { load(); noiseGate = clamp(g, 0, 100); save(); }
}
