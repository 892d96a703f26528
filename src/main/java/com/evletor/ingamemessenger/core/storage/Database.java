/*
 * Builds a JDBC URL and credentials from the database config, loads the matching driver through
 * Drivers, and keeps one connection that is reopened on demand. open() connects once before
 * returning. Callers then use connection(). close() drops the connection, after which the next
 * connection() call opens a new one.
 */
package com.evletor.ingamemessenger.core.storage;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * One JDBC connection, for H2, MySQL, MariaDB or PostgreSQL. Works against the
 * standard {@link Driver} interface, so the vendor drivers can come from jars
 * loaded in a separate class loader.
 */
public final class Database implements AutoCloseable {

    /**
     * Read by other classes in this package; prefix holds only letters, digits and underscores.
     */
    final Dialect dialect;
    final String prefix;
    private final Driver driver;
    private final String url;
    private final Properties props = new Properties();
    private Connection connection;

    private Database(Dialect dialect, String prefix, Driver driver, String url,
            String user, String password) {
        this.dialect = dialect;
        this.prefix = prefix;
        this.driver = driver;
        this.url = url;
        // An empty user or password is left out of the properties instead of being passed as an
        // empty string.
        if (!user.isEmpty()) props.setProperty("user", user);
        if (!password.isEmpty()) props.setProperty("password", password);
    }

    /** Connects to whatever {@code database.type} names. */
    public static Database open(DatabaseConfig cfg, Path dataDir, Path libsDir,
            Consumer<String> log) throws Exception {
        String type = cfg.type().trim().toLowerCase();
        Driver driver = Drivers.load(type, libsDir, cfg.downloadDriver(), log);
        // Characters other than letters, digits and "_" are removed, so "igm-chat." becomes
        // "igmchat".
        String prefix = cfg.tablePrefix().replaceAll("[^A-Za-z0-9_]", "");
        Database db = switch (type) {
            // The H2 file is named "chat" in the data directory; DB_CLOSE_ON_EXIT=FALSE stops H2
            // from closing it by itself at JVM shutdown.
            case "h2" -> new Database(Dialect.H2, prefix, driver,
                    "jdbc:h2:file:" + dataDir.resolve("chat").toAbsolutePath()
                            + ";DB_CLOSE_ON_EXIT=FALSE", "sa", "");
            // A port of 0 or less falls back to the default, 3306 here and 5432 for PostgreSQL.
            case "mysql", "mariadb" -> new Database(Dialect.MYSQL, prefix, driver,
                    "jdbc:" + type + "://" + cfg.host() + ":"
                            + (cfg.port() > 0 ? cfg.port() : 3306) + "/" + cfg.name()
                            + "?useUnicode=true&characterEncoding=utf8",
                    cfg.user(), cfg.password());
            case "postgresql" -> new Database(Dialect.POSTGRESQL, prefix, driver,
                    "jdbc:postgresql://" + cfg.host() + ":"
                            + (cfg.port() > 0 ? cfg.port() : 5432) + "/" + cfg.name(),
                    cfg.user(), cfg.password());
            default -> throw new IllegalArgumentException("unknown database type: " + type);
        };
        // Connecting now makes a wrong host, password or driver throw from open() instead of on
        // first use.
        db.connection();
        return db;
    }

    /** An in-memory H2 database. */
    public static Database memory(String name) {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive for the life of the JVM, even after
        // its connection closes.
        return new Database(Dialect.H2, "igm_", new org.h2.Driver(),
                "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "");
    }

    Connection connection() throws SQLException {
        // The connection is replaced when it is missing or when isValid gets no answer within 5
        // seconds; the old one is closed first, with errors ignored.
        if (connection == null || !connection.isValid(5)) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                }
            }
            connection = driver.connect(url, props);
            // Driver.connect returns null for a URL it doesn't handle, and that null is turned
            // into an exception here.
            if (connection == null) {
                throw new SQLException("the driver doesn't accept " + url);
            }
        }
        return connection;
    }

    @Override
    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
            connection = null;
        }
    }
}
