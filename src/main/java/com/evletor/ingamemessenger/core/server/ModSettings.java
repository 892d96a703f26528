/*
 * Loads a flat key = value settings file into a map keyed "section.key" when built and on each
 * reload, and answers typed getters from that map, falling back to the given default when a key is
 * absent or its text does not parse. Setters change the map and then re-read the file from disk,
 * replace or insert just the one line for that key, and write the whole file back. reload, the map
 * lookup in str, and set are synchronized on the instance, so a lookup never sees a half-rebuilt
 * map.
 */
package com.evletor.ingamemessenger.core.server;

import com.evletor.ingamemessenger.core.storage.DatabaseConfig;
import com.evletor.ingamemessenger.core.storage.StorageConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server owner's settings from server.toml: key = value lines, top-level or in flat [sections]
 * ([voice], [images], [plain], [database], [storage]); values are "strings", true/false or whole numbers.
 * A missing file or key gives the default. The commands' setters change one value and write it back into
 * the file, keeping its other lines.
 */
public final class ModSettings implements ServerSettings {

    private final Path file;
    /** "section.key" (or "key" at the top) to the value, quotes removed. */
    private final Map<String, String> values = new HashMap<>();

    /**
     * Reading at construction means a missing file simply leaves the map empty and every getter
     * returns its default.
     */
    public ModSettings(Path file) {
        this.file = file;
        reload();
    }

    /** Reads the file again. */
    public synchronized void reload() {
        // Clearing first drops keys that were removed from the file since the last read instead of
        // keeping their old values.
        values.clear();
        // Lines before any [header] are top-level keys stored without a prefix.
        String section = "";
        for (String line : lines()) {
            String l = line.strip();
            // The section name is the text between "[" and the first "]", trimmed, so "[ voice ]"
            // gives "voice".
            if (l.startsWith("[") && l.contains("]")) section = l.substring(1, l.indexOf(']')).strip();
            else if (!l.startsWith("#") && l.contains("=")) {
                // Only the first '=' splits, so "a = b=c" stores "b=c" for key "a"; a repeated key
                // keeps its last value.
                String key = l.substring(0, l.indexOf('=')).strip();
                // Under [voice], "maxSeconds = 90" is stored as "voice.maxSeconds" → "90".
                values.put(section.isEmpty() ? key : section + "." + key, value(l.substring(l.indexOf('=') + 1).strip()));
            }
        }
    }

    /** A quoted string without its quotes and escapes; else the text before a comment. */
    private static String value(String v) {
        // Single quotes are taken literally up to the next quote; with no closing quote,
        // Math.max(1, -1) gives substring(1, 1), an empty value.
        if (v.startsWith("'")) return v.substring(1, Math.max(1, v.indexOf('\'', 1)));
        // A bare value loses a trailing comment: "60 # secs" reads as "60".
        if (!v.startsWith("\"")) return (v.contains("#") ? v.substring(0, v.indexOf('#')) : v).strip();
        StringBuilder b = new StringBuilder();
        // Reading stops at the first quote not preceded by a backslash, or at the end of the text
        // if none closes it.
        for (int i = 1; i < v.length() && v.charAt(i) != '"'; i++) {
            char c = v.charAt(i);
            // \n and \t become newline and tab; any other escaped character is kept as itself, so
            // \" gives " and \\ gives \.
            if (c == '\\' && i + 1 < v.length()) {
                c = v.charAt(++i);
                if (c == 'n') c = '\n';
                else if (c == 't') c = '\t';
            }
            b.append(c);
        }
        return b.toString();
    }

    private List<String> lines() {
        try {
            // A fresh mutable list is returned because set edits and inserts into it.
            return Files.exists(file) ? new ArrayList<>(Files.readAllLines(file)) : new ArrayList<>();
        } catch (IOException e) {
            // A read failure surfaces unchecked, also from the constructor.
            throw new UncheckedIOException(e);
        }
    }

    private synchronized String str(String key, String def) {
        return values.getOrDefault(key, def);
    }

    private boolean bool(String key, boolean def) {
        String v = str(key, null);
        // Only "true" in any case is true; "yes" or "1" read as false, and only an absent key
        // yields the default.
        return v == null ? def : v.equalsIgnoreCase("true");
    }

    private int num(String key, int def) {
        try {
            // The default goes in as text so an absent key parses back to it; a non-number also
            // ends in def.
            return Integer.parseInt(str(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Sets one value and writes it into its line, or adds the line after its section's header (adding the section). */
    private synchronized void set(String section, String key, String value) {
        // The map changes before the file is touched, so getters see the new value even if writing
        // then throws.
        values.put(section.isEmpty() ? key : section + "." + key, value);
        List<String> lines = lines();
        String now = "";
        int at = section.isEmpty() ? 0 : -1;
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i).strip();
            if (l.startsWith("[") && l.contains("]")) {
                now = l.substring(1, l.indexOf(']')).strip();
                // If a section header appears more than once, the insert point follows the last
                // one.
                if (now.equals(section)) at = i + 1;
            } else if (now.equals(section) && l.contains("=") && l.substring(0, l.indexOf('=')).strip().equals(key)) {
                // The whole line is replaced, so a comment after the old value is lost; values are
                // written unquoted, which reload reads back as bare text.
                lines.set(i, key + " = " + value);
                write(lines);
                return;
            }
        }
        // With no header for the section, one is appended at the end of the file.
        if (at < 0) {
            lines.add("[" + section + "]");
            at = lines.size();
        }
        // setVoiceOn(false) on a file without [voice] appends "[voice]" then "on = false".
        lines.add(at, key + " = " + value);
        write(lines);
    }

    private void write(List<String> lines) {
        try {
            // The parent folder is created so the first write succeeds on a fresh setup.
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void setTyping(boolean on) { set("", "typing", String.valueOf(on)); }

    public void setVoiceOn(boolean on) { set("voice", "on", String.valueOf(on)); }

    public void setVoiceMaxSeconds(int seconds) { set("voice", "maxSeconds", String.valueOf(seconds)); }

    public void setVoiceKeepDays(int days) { set("voice", "keepDays", String.valueOf(days)); }

    @Override
    public DatabaseConfig database() {
        // Each database.* key falls back to the matching field of DatabaseConfig.h2().
        DatabaseConfig d = DatabaseConfig.h2();
        return new DatabaseConfig(str("database.type", d.type()), str("database.host", d.host()),
                num("database.port", d.port()), str("database.name", d.name()), str("database.user", d.user()),
                str("database.password", d.password()), str("database.tablePrefix", d.tablePrefix()),
                bool("database.downloadDriver", d.downloadDriver()));
    }

    @Override
    public StorageConfig storage() {
        // Each storage.* key falls back to the matching field of StorageConfig.local().
        StorageConfig s = StorageConfig.local();
        return new StorageConfig(str("storage.type", s.type()), str("storage.endpoint", s.endpoint()),
                str("storage.region", s.region()), str("storage.bucket", s.bucket()),
                str("storage.accessKey", s.accessKey()), str("storage.secretKey", s.secretKey()),
                bool("storage.pathStyle", s.pathStyle()), str("storage.prefix", s.prefix()));
    }

    @Override public boolean installHint() { return bool("installHint", true); }

    @Override public String serverName() { return str("serverName", ""); }

    @Override public String serverIcon() { return str("serverIcon", ""); }

    @Override public boolean typing() { return bool("typing", true); }

    @Override public boolean voiceOn() { return bool("voice.on", true); }

    @Override public int voiceMaxSeconds() { return num("voice.maxSeconds", 60); }

    @Override public int voiceKeepDays() { return num("voice.keepDays", 30); }

    /**
     * The value is parsed as an int and widened, so a number beyond int range falls back to 1000.
     */
    @Override public long stickerCooldownMs() { return num("stickerCooldownMs", 1000); }

    @Override public boolean plainLines() { return bool("plain.lines", true); }

    /**
     * plainText("join") reads the key "plain.join".
     */
    @Override public String plainText(String kind) { return str("plain." + kind, ""); }

    @Override public String imageProvider() { return str("images.provider", "server"); }

    @Override public String imgbbKey() { return str("images.imgbbKey", ""); }

    @Override public int imageMaxKb() { return num("images.maxKb", 800); }

    @Override public int imageKeepDays() { return num("images.keepDays", 30); }
}
