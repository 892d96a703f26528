/*
 * Stores hosted files under category/key in hub.storage.files on the storage I/O executor, adding
 * or removing a record in hub.store only after the file write or delete succeeds. Results go back
 * to callers on the platform thread, except for an invalid key in get. Keys are 8 random bytes
 * written as 16 lowercase hex digits, and only strings of that form are read or deleted; sweep
 * removes files older than the keep period.
 */
package com.evletor.ingamemessenger.core.hub;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/** Files the hub hosts for clients, stored under a category and a random key. */
final class Files {
    /**
     * Matches exactly the keys that put produces.
     */
    private static final Pattern KEY = Pattern.compile("[0-9a-f]{16}");
    private static final SecureRandom RND = new SecureRandom();

    private final Hub hub;
    private final String category;
    private final String contentType;

    Files(Hub hub, String category, String contentType) {
        this.hub = hub;
        this.category = category;
        this.contentType = contentType;
    }

    static boolean isKey(String key) {
        return key != null && KEY.matcher(key).matches();
    }

    private String path(String key) {
        return category + "/" + key;
    }

    /** Stores the data under a fresh random key and hands back the key, or null on failure, on the platform thread. */
    void put(byte[] data, Consumer<String> done) {
        // 8 bytes from SecureRandom give a 64-bit key, formatted as 16 hex characters.
        byte[] k = new byte[8];
        RND.nextBytes(k);
        String key = HexFormat.of().formatHex(k);
        hub.storage.io.execute(() -> {
            try {
                hub.storage.files.put(path(key), data, contentType);
            } catch (Exception e) {
                hub.platform.warn("Can't store a file: " + e);
                hub.platform.execute(() -> done.accept(null));
                return;
            }
            // The record is written only once the file is stored; a storage failure returns null
            // and writes no record.
            hub.db("file record", () -> hub.store.addFile(path(key), category, System.currentTimeMillis()));
            hub.platform.execute(() -> done.accept(key));
        });
    }

    void get(String key, Consumer<byte[]> done) {
        if (!isKey(key)) {
            // An invalid key is answered with null at once on the calling thread.
            done.accept(null);
            return;
        }
        hub.storage.io.execute(() -> {
            byte[] data;
            try {
                data = hub.storage.files.get(path(key));
            } catch (Exception e) {
                hub.platform.warn("Can't read a file: " + e);
                data = null;
            }
            byte[] d = data;
            hub.platform.execute(() -> done.accept(d));
        });
    }

    void delete(String key) {
        if (isKey(key)) remove(path(key));
    }

    private void remove(String path) {
        hub.storage.io.execute(() -> {
            try {
                hub.storage.files.delete(path);
            } catch (Exception e) {
                hub.platform.warn("Can't delete a file: " + e);
                return;
            }
            // The record goes only when the file delete succeeded, so a file that failed to delete
            // stays listed for the next sweep.
            hub.db("file record", () -> hub.store.removeFile(path));
        });
    }

    void sweep(int days, long now) {
        if (days <= 0) return;
        hub.db("file sweep", () -> {
            // Cutoff in milliseconds, e.g. 30 days is 2,592,000,000 ms before now; days of zero or
            // less return early and disable sweeping.
            List<String> old = hub.store.filesBefore(category, now - days * 86_400_000L);
            old.forEach(this::remove);
            if (!old.isEmpty()) hub.platform.info(category + ": deleting " + old.size() + " files older than " + days + " days");
        });
    }
}
