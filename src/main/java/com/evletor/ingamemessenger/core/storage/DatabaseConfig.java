package com.evletor.ingamemessenger.core.storage;

/** From [database]. {@code downloadDriver} lets the server fetch MySQL, MariaDB and
 *  PostgreSQL drivers from Maven Central; otherwise they must be in the libs directory. */
public record DatabaseConfig(String type, String host, int port, String name,
                             String user, String password, String tablePrefix, boolean downloadDriver) {

    public static DatabaseConfig h2() {
        // The embedded default needs no host or credentials and never downloads.
        return new DatabaseConfig("h2", "", 0, "", "", "", "igm_", false);
    }
}
