package com.evletor.ingamemessenger.core.storage;

import java.io.IOException;

/**
 * Where the media files live, on disk or in an object store, behind this same
 * interface.
 */
public interface BlobStore {

    /**
     * The contentType is passed on for stores that keep it, and a backend may ignore it.
     */
    void put(String key, byte[] data, String contentType) throws java.io.IOException;

    /** The bytes of a key, or null when it isn't there. */
    byte[] get(String key) throws java.io.IOException;

    /**
     * Deleting a key that isn't there is no error in the local backend.
     */
    void delete(String key) throws java.io.IOException;
}
