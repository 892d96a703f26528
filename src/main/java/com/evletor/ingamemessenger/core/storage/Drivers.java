/*
 * Resolves a database type to a Driver instance: H2 comes from the bundled driver, the other types
 * from a vendor jar in the libs directory. load() checks the jar's SHA-256 against the pinned
 * value for that type. If the check fails and downloading is allowed, it fetches a fresh copy
 * through download(); otherwise it stops with a message saying where to get the jar. The verified
 * jar is then loaded in a new class loader and its driver class is instantiated.
 */
package com.evletor.ingamemessenger.core.storage;

import com.evletor.ingamemessenger.core.web.Http;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Driver;
import java.time.Duration;
import java.util.HexFormat;
import java.util.function.Consumer;

/**
 * Loads the JDBC driver for whatever {@code database.type} names. The vendor jars are
 * kept in the libs directory, checked against a pinned SHA-256, downloaded from Maven
 * Central when allowed, and loaded in their own class loader.
 */
final class Drivers {

    private static final String MAVEN = "https://repo1.maven.org/maven2/";

    /**
     * path is relative to the repository root, sha256 is the expected lowercase hex digest, and
     * driverClass names the class loaded from the jar.
     */
    private record Artifact(String path, String sha256, String driverClass) {
        /**
         * The part of path after the last slash, which is the jar's file name in the libs
         * directory.
         */
        String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    private static final Artifact MYSQL = new Artifact("com/mysql/mysql-connector-j/9.1.0/mysql-connector-j-9.1.0.jar",
            "8776e2ebc46072c9a47ea59d98298c4273bd9f16a7b26b5dfa4744535aa26c62",
            "com.mysql.cj.jdbc.Driver");
    private static final Artifact MARIADB = new Artifact("org/mariadb/jdbc/mariadb-java-client/3.5.1/mariadb-java-client-3.5.1.jar",
            "50a50c4a3c13c30dfbd40587f7ad9a496197d285ede0948641d9eee68fdf2106",
            "org.mariadb.jdbc.Driver");
    private static final Artifact POSTGRESQL = new Artifact("org/postgresql/postgresql/42.7.4/postgresql-42.7.4.jar",
            "188976721ead8e8627eb6d8389d500dccc0c9bebd885268a3047180274a6031e",
            "org.postgresql.Driver");

    private Drivers() {}

    static Driver load(String type, Path libsDir, boolean mayDownload, Consumer<String> log)
            throws Exception {
        if (type.equals("h2")) return new org.h2.Driver();

        Artifact a = switch (type) {
            case "mysql" -> MYSQL;
            case "mariadb" -> MARIADB;
            case "postgresql" -> POSTGRESQL;
            default -> throw new IllegalArgumentException("unknown database type: " + type);
        };

        Path jar = libsDir.resolve(a.fileName());
        // A jar that is present but has a different digest counts as unusable, just like a missing
        // one.
        boolean usable = Files.exists(jar) && a.sha256().equals(sha256(jar));
        if (!usable) {
            if (!mayDownload) {
                // The message differs for a wrong file and a missing one, and names both the
                // download location and the absolute libs path.
                throw new IOException((Files.exists(jar)
                        ? a.fileName() + " in " + libsDir + " is not the expected file. Replace it with "
                        : "The " + type + " driver is not installed. Put ") + a.fileName()
                        + " (" + MAVEN + a.path() + ") into " + libsDir.toAbsolutePath()
                        + ", or set downloadDriver = true in [database] to let the server download it.");
            }
            download(a, jar, log);
        }

        // The new loader has this class's loader as its parent, so java.sql types resolve to the
        // same classes and the cast to Driver works.
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()},
                Drivers.class.getClassLoader());
        return (Driver) Class.forName(a.driverClass(), true, loader)
                .getDeclaredConstructor().newInstance();
    }

    private static void download(Artifact a, Path jar, Consumer<String> log) throws Exception {
        log.accept("Downloading the " + a.fileName() + " database driver from Maven Central");
        Files.createDirectories(jar.getParent());
        // The download goes to a ".part" file first, so an interrupted or rejected download never
        // replaces the jar.
        Path tmp = jar.resolveSibling(a.fileName() + ".part");

        HttpRequest req = HttpRequest.newBuilder(URI.create(MAVEN + a.path()))
                .timeout(Duration.ofMinutes(2)).build();
        // The body is streamed straight to the temporary file, and the request times out after two
        // minutes.
        var resp = Http.CLIENT.send(req, HttpResponse.BodyHandlers.ofFile(tmp));
        if (resp.statusCode() != 200) {
            Files.deleteIfExists(tmp);
            throw new IOException("HTTP " + resp.statusCode() + " for " + a.path());
        }

        String got = sha256(tmp);
        // The digest is checked before the move, so only a file with the pinned digest ever takes
        // the jar's name; REPLACE_EXISTING then overwrites a mismatching jar.
        if (!a.sha256().equals(got)) {
            Files.deleteIfExists(tmp);
            throw new IOException("checksum mismatch for " + a.fileName() + ": " + got);
        }
        Files.move(tmp, jar, StandardCopyOption.REPLACE_EXISTING);
    }

    private static String sha256(Path file) throws IOException {
        try {
            // HexFormat.of() writes lowercase digits, the same form as the pinned values; the
            // whole file is read into memory to hash it.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);   // every JRE has SHA-256
        }
    }
}
