/*
 * Runs a put, get and delete round trip against the S3 endpoint in IGM_TEST_S3, and is skipped
 * when that variable is unset.
 */
package com.evletor.ingamemessenger.core.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import org.junit.jupiter.api.Test;

/** Against the S3 server named by IGM_TEST_S3 (path-style, bucket messenger-test, keys S3RVER/S3RVER). */
class S3BlobStoreTest {

    /**
     * A fresh time-based prefix keeps each run's keys apart in the shared bucket.
     */
    private static final String PREFIX = "t" + System.nanoTime() + "/";
    private static final byte[] DATA = {1, 2, 3};

    private static S3BlobStore store(String prefix) {
        String endpoint = System.getenv("IGM_TEST_S3");
        assumeTrue(endpoint != null, "IGM_TEST_S3 is not set");
        return new S3BlobStore(new StorageConfig("s3", endpoint, "us-east-1", "messenger-test",
                "S3RVER", "S3RVER", true, prefix));
    }

    @Test
    void roundTripUnderThePrefix() throws IOException {
        S3BlobStore s = store(PREFIX);
        // A space, non-ASCII letters and a plus sign test how keys are encoded in requests.
        String key = "voice/a b ü+é";
        s.put(key, DATA, "audio/ogg");
        assertArrayEquals(DATA, s.get(key));
        // A store with an empty prefix finds the same object under PREFIX + key, so the prefix is
        // prepended to every key.
        assertArrayEquals(DATA, store("").get(PREFIX + key));
        s.delete(key);
        assertNull(s.get(key));
        // Deleting a key that is already gone must not throw.
        s.delete(key);
    }
}
