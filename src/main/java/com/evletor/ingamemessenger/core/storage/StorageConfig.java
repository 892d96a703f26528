package com.evletor.ingamemessenger.core.storage;

/** Where files are kept: {@code local} keeps them on disk; {@code s3} puts them
 *  into an S3-compatible object store. */
public record StorageConfig(String type, String endpoint, String region, String bucket,
                            String accessKey, String secretKey, boolean pathStyle, String prefix) {

    public static StorageConfig local() {
        // pathStyle and region are only used for s3.
        return new StorageConfig("local", "", "auto", "", "", "", true, "");
    }

    public boolean s3() {
        // Any type other than s3, including a typo, means local storage.
        return type.trim().equalsIgnoreCase("s3");
    }
}
