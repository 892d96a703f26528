/*
 * Stores each blob as a file at its key's path under one root directory and creates parent folders
 * on write; contentType is not used.
 */
package com.evletor.ingamemessenger.core.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Keys become files under a root directory. */
public final class LocalBlobStore implements BlobStore {

    private final Path dir;

    public LocalBlobStore(Path dir) {
        this.dir = dir;
    }

    private Path file(String key) {
        // A key such as "../x" normalizes to a path outside the root and is rejected.
        Path f = dir.resolve(key).normalize();
        if (!f.startsWith(dir.normalize())) {
            throw new IllegalArgumentException("bad key: " + key);   // no path escapes
        }
        return f;
    }

    @Override
    public void put(String key, byte[] data, String contentType) throws IOException {
        Path f = file(key);
        Files.createDirectories(f.getParent());
        Files.write(f, data);
    }

    @Override
    public byte[] get(String key) throws IOException {
        Path f = file(key);
        // A missing file gives null, as BlobStore.get requires.
        return Files.exists(f) ? Files.readAllBytes(f) : null;
    }

    @Override
    public void delete(String key) throws IOException {
        Files.deleteIfExists(file(key));
    }
}
