package com.evletor.ingamemessenger.core.storage;

/** The SQL differences between the databases: column types. */
public enum Dialect {

    /** Embedded, the default. */
    H2("VARCHAR"),
    /** MySQL and MariaDB. */
    MYSQL("MEDIUMTEXT"),
    /**
     * The default long text type.
     */
    POSTGRESQL("TEXT");

    /** A column type for long text. */
    final String text;

    Dialect(String text) {
        this.text = text;
    }
}
