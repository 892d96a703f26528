/*
 * Runs the mod against outside database servers and an S3 bucket, each found through an
 * environment variable, so a case is skipped when its server is unset. database builds a
 * [database] TOML section from IGM_TEST_MARIADB or IGM_TEST_POSTGRES. dropTables clears what an
 * earlier run left under the type's table prefix, and driver copies the JDBC driver jar into the
 * config's libs folder; the restart test calls all three before GameHarness starts. s3 and storage
 * build a StorageConfig and its matching [storage] section, and the S3 tests read the bucket
 * directly through an S3BlobStore to check what the server wrote.
 */
package com.evletor.ingamemessenger;

import static com.evletor.ingamemessenger.GameHarness.json;
import static com.evletor.ingamemessenger.ServerJobsTest.GAME;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.evletor.ingamemessenger.GameHarness.Client;
import com.evletor.ingamemessenger.core.protocol.Packets;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.evletor.ingamemessenger.core.storage.S3BlobStore;
import com.evletor.ingamemessenger.core.storage.StorageConfig;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The mod on the test servers .ci/run starts: MariaDB (as mariadb and mysql), PostgreSQL, and S3. */
class StorageServersTest {

    /** The [database] for a type against its test server (null: the server's variable is unset), tables "igmt_type_". */
    static String database(String type) {
        // The variable holds host:port; postgresql has its own server, while mariadb and mysql
        // share the MariaDB one and differ only in the type and table prefix they write.
        String at = System.getenv(type.equals("postgresql") ? "IGM_TEST_POSTGRES" : "IGM_TEST_MARIADB");
        if (at == null) return null;
        // Only the first two colon-separated parts are used, so "db:3306" gives host "db" and port
        // 3306; the value must contain a colon, or hp[1] throws ArrayIndexOutOfBoundsException.
        String[] hp = at.split(":");
        // The port goes in unquoted as a TOML integer; the prefix igmt_<type>_ keeps each type's
        // tables apart in the shared messenger_test database, and dropTables matches the same
        // prefix.
        return "[database]\ntype = \"" + type + "\"\nhost = \"" + hp[0] + "\"\nport = " + hp[1]
                + "\nname = \"messenger_test\"\nuser = \"messenger\"\npassword = \"messenger\"\ntablePrefix = \"igmt_" + type
                + "_\"\n";
    }

    /** The pinned driver jar from the test classpath, copied into <config>/libs; its path there. */
    static Path driver(String type) throws Exception {
        // Each type maps to a driver class already on the test classpath; any type other than
        // mysql and mariadb falls to the PostgreSQL driver.
        String cls = switch (type) {
            case "mysql" -> "com.mysql.cj.jdbc.Driver";
            case "mariadb" -> "org.mariadb.jdbc.Driver";
            default -> "org.postgresql.Driver";
        };
        // The jar is found through the class's code source, so the copy is exactly the driver the
        // tests were built against.
        Path jar = Path.of(Class.forName(cls).getProtectionDomain().getCodeSource().getLocation().toURI());
        Path libs = Files.createDirectories(GameHarness.config().resolve("libs"));
        // REPLACE_EXISTING lets repeated calls overwrite the copy; the returned path is the file
        // inside libs, which aBadDriverJarLeavesTheModOff then overwrites or deletes.
        return Files.copy(jar, libs.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Drops the tables an earlier run left with this type's prefix. */
    static void dropTables(String type) throws Exception {
        // Connects directly over JDBC with the same host:port variable, without going through the
        // mod.
        String url = type.equals("postgresql") ? "jdbc:postgresql://" + System.getenv("IGM_TEST_POSTGRES")
                : "jdbc:mariadb://" + System.getenv("IGM_TEST_MARIADB");
        try (Connection c = DriverManager.getConnection(url + "/messenger_test", "messenger", "messenger");
             Statement s = c.createStatement()) {
            // Names are collected first and dropped only after the metadata ResultSet closes, so
            // no DROP runs while it is still open.
            List<String> tables = new ArrayList<>();
            // The pattern igmt_<type>_% matches only this type's tables, e.g. igmt_mysql_..., so a
            // mariadb case leaves the mysql tables on the same server alone.
            try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), null, "igmt_" + type + "_%", new String[] {"TABLE"})) {
                while (rs.next()) tables.add(rs.getString("TABLE_NAME"));
            }
            for (String t : tables) s.execute("DROP TABLE " + t);
        }
    }

    /**
     * Writes a chat line during one server start, then starts a second server on the same world
     * and expects the line in a history page, which only works if the message lived in the
     * database server.
     */
    @ParameterizedTest
    @ValueSource(strings = {"mariadb", "mysql", "postgresql"})
    void messagesStayInTheDatabaseServerOverARestart(String type) throws Exception {
        String toml = database(type);
        assumeTrue(toml != null, "test server for " + type + " not set");
        // Dropping first means the history can only hold what this case wrote.
        dropTables(type);
        // The driver is placed in libs before the harness starts, so it is there when the mod
        // starts.
        driver(type);
        Path world;
        try (GameHarness g = GameHarness.start(toml)) {
            // The world path is kept so the second start reuses it.
            world = g.world;
            Client ann = g.join("Ann");
            ann.chat("kept in " + type);
            // Waiting for Ann's own echo means the server has taken the message before it is
            // closed.
            ann.msg(m -> m.get("b").getAsString().contains("kept in " + type));
        }
        try (GameHarness g = GameHarness.start(toml, world)) {
            Client ben = g.join("Ben");
            // Ben joins only after the restart, so he has no live copy; the text can reach him
            // only through the History request for the game channel.
            ben.send(new Proto.History(GAME, 0));
            assertTrue(ben.await(Proto.Page.class, p -> true).json().contains("kept in " + type));
        }
    }

    /**
     * With downloadDriver off, a driver jar that is corrupt or absent must leave the server
     * running with the mod off and log the matching message.
     */
    @ParameterizedTest
    @ValueSource(strings = {"wrong", "missing"})
    void aBadDriverJarLeavesTheModOff(String how) throws Exception {
        String toml = "[database]\ntype = \"postgresql\"\ndownloadDriver = false\n";
        // driver first copies a valid jar, so each case starts from a real file that it then
        // breaks.
        Path jar = driver("postgresql");
        if (how.equals("wrong")) Files.writeString(jar, "not a driver");
        else Files.delete(jar);
        try {
            // The expected text differs per case: a wrong file names its folder and asks for a
            // replacement, a missing one asks for the jar to be put in.
            ServerJobsTest.offButRunning(toml, how.equals("wrong")
                    ? "postgresql-42.7.4.jar in " + jar.getParent() + " is not the expected file. Replace it with postgresql-42.7.4.jar"
                    : "The postgresql driver is not installed. Put postgresql-42.7.4.jar");
        } finally {
            // The jar is removed in finally so later tests don't find the broken copy in libs.
            Files.deleteIfExists(jar);
        }
    }

    /** [storage] on the test S3 server under a prefix of this run. */
    static StorageConfig s3(String secret) {
        // Without IGM_TEST_S3 the test is skipped rather than failed.
        String end = System.getenv("IGM_TEST_S3");
        assumeTrue(end != null, "IGM_TEST_S3 not set");
        // Path-style addressing is on and the prefix carries System.nanoTime, so each run writes
        // under its own folder in the bucket, e.g. run123456789/.
        return new StorageConfig("s3", end, "us-east-1", "messenger-test", "S3RVER", secret, true,
                "run" + System.nanoTime() + "/");
    }

    static String storage(StorageConfig c) {
        // Every field but pathStyle comes from the config; pathStyle is written as true, matching
        // what s3 sets.
        return "[storage]\ntype = \"s3\"\nendpoint = \"" + c.endpoint() + "\"\nregion = \"" + c.region() + "\"\nbucket = \""
                + c.bucket() + "\"\naccessKey = \"" + c.accessKey() + "\"\nsecretKey = \"" + c.secretKey()
                + "\"\npathStyle = true\nprefix = \"" + c.prefix() + "\"\n";
    }

    /**
     * Checks that voice notes and album pictures land in the bucket under the configured prefix,
     * reach another player through the server, and that deleting the message removes the picture
     * object.
     */
    @Test
    void voiceNotesAndPicturesInTheBucket() throws Exception {
        StorageConfig cfg = s3("S3RVER");
        // This store has an empty prefix, so it reads objects by their full key and the test adds
        // cfg.prefix() itself when looking them up.
        S3BlobStore bucket = new S3BlobStore(new StorageConfig("s3", cfg.endpoint(), cfg.region(), cfg.bucket(),
                cfg.accessKey(), cfg.secretKey(), true, ""));
        try (GameHarness g = GameHarness.start(storage(cfg))) {
            Client ann = g.join("Ann"), ben = g.join("Ben");
            byte[] note = {5, 4, 3, 2, 1};
            // The returned key names the object, found at <prefix>voice/<key>.
            String voice = ServerJobsTest.voice(ann, GAME, note);
            assertArrayEquals(note, bucket.get(cfg.prefix() + "voice/" + voice));
            ben.send(new Packets.VoiceGet(voice));
            assertArrayEquals(note, ben.await(Packets.VoiceData.class, v -> v.key().equals(voice)).data());

            byte[] png = ServerJobsTest.png(4, 4);
            // The same 7 appears in AlbumUp and ImageStart, and the single ImageChunk reuses the
            // upload's 3 at offset 0 with the whole file.
            ann.send(new Proto.AlbumUp(7, GAME, "a1", 1, "", 0));
            ann.send(new Packets.ImageStart(3, png.length, 4, 4, 7, 0));
            ann.send(new Packets.ImageChunk(3, 0, png));
            JsonObject msg = ann.msg(m -> m.get("k").getAsString().equals("images"));
            // The message body is itself JSON; its "i" array lists the pictures, and the first
            // one's "k" is the key used both in the bucket and in ImageGet.
            String key = json(msg.get("b").getAsString()).getAsJsonArray("i").get(0).getAsJsonObject().get("k").getAsString();
            String object = cfg.prefix() + "images/" + key;
            assertArrayEquals(png, bucket.get(object));
            ben.send(new Packets.ImageGet(key));
            assertArrayEquals(png, ben.await(Packets.ImageData.class, d -> d.key().equals(key)).data());

            // The object may go only after the deletion is handled, so the bucket is polled until
            // get returns null.
            ann.send(new Proto.Delete(msg.get("i").getAsLong()));
            GameHarness.until(() -> {
                try {
                    return bucket.get(object) == null;
                } catch (Exception e) {
                    // get's checked exception is rethrown unchecked because the condition lambda
                    // can't throw it.
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /**
     * A secret key the server rejects must fail the picture upload: Ann gets an error line, stderr
     * logs the S3 PUT failure with HTTP 403, and no images message is sent.
     */
    @Test
    void aWrongSecretKeyFailsTheUpload() throws Exception {
        StorageConfig cfg = s3("wrong");
        // stderr is captured with autoflush on and put back in finally, so the log is complete
        // when read and later tests write to the real stream.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try (GameHarness g = GameHarness.start(storage(cfg))) {
            Client ann = g.join("Ann");
            byte[] png = ServerJobsTest.png(4, 4);
            ann.send(new Proto.AlbumUp(7, GAME, "a1", 1, "", 0));
            ann.send(new Packets.ImageStart(3, png.length, 4, 4, 7, 0));
            ann.send(new Packets.ImageChunk(3, 0, png));
            ann.line("The pictures couldn't be sent");
            assertTrue(log.toString().contains("Can't store a file: java.io.IOException: S3 PUT images/"), log.toString());
            assertTrue(log.toString().contains("HTTP 403 SignatureDoesNotMatch"), log.toString());
            // Ann must have received no message mentioning images.
            assertTrue(ann.packets.stream().noneMatch(p -> p instanceof Proto.Msg m && m.json().contains("images")));
        } finally {
            System.setErr(err);
        }
    }
}
