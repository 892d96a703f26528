/*
 * Each test starts its own server through GameHarness, on a new world folder unless one is given,
 * with an optional server.toml text. It then drives the server with modded clients (join, which
 * finishes the Welcome, Hello and Snapshot exchange) and plain clients (connect with mod false).
 * The tests check the packets, chat lines, console answers, H2 rows and files that result. All
 * servers share one config folder: start(null) deletes server.toml, but the sticker and emoji
 * folders written by s16 stay for any test that runs after it.
 */
package com.evletor.ingamemessenger;

import static com.evletor.ingamemessenger.GameHarness.json;
import static com.evletor.ingamemessenger.GameHarness.until;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evletor.ingamemessenger.GameHarness.Client;
import com.evletor.ingamemessenger.core.protocol.Packets;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.suggestion.Suggestion;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;

import org.junit.jupiter.api.Test;

/** One test per server job (JOBS.md S1..S18), each through the mod in the stand-in game. */
class ServerJobsTest {

    /** The game chat ("general"), the first channel. */
    static final long GAME = 1;

    /**
     * The snapshot's body is a JSON string whose "features" object holds flags such as typing,
     * voice, voiceMax and images.
     */
    static JsonObject features(Proto.Snapshot s) {
        return json(s.json()).getAsJsonObject("features");
    }

    /** Uploads a voice note in chunks as the client does; the stored file's key. */
    static String voice(Client c, long channel, byte[] note) {
        // Announces upload 1 with nonce "v1" and the note's total length; each chunk below repeats
        // upload id 1.
        c.send(new Proto.VoiceUp(1, channel, "v1", note.length, 3000, new byte[] {3, 7}, 0));
        // Each chunk covers at most 30000 bytes, and Math.min trims the last one. A 45000-byte
        // note goes as [0, 30000) then [30000, 45000); a 4-byte note goes as one chunk.
        for (int at = 0; at < note.length; at += 30000) {
            c.send(new Packets.VoiceChunk(1, at, Arrays.copyOfRange(note, at, Math.min(note.length, at + 30000))));
        }
        // The message body "b" is itself a JSON string, so it is parsed again to read the file key
        // "k". The client's first recorded voice message is used, so a second call on the same
        // client without clearing packets would return the earlier key.
        return json(c.msg(m -> m.get("k").getAsString().equals("voice")).get("b").getAsString()).get("k").getAsString();
    }

    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image's pixels are all zero, so the PNG is fully transparent; only its size matters
        // to the callers.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    @Test
    void s1StartOpensTheDatabaseAndStopClosesIt() throws Exception {
        // Declared outside the try so the second start below reopens the same world.
        Path world;
        try (GameHarness g = GameHarness.start(null)) {
            world = g.world;
            // chat.mv.db is H2's file for the "chat" database that rows() connects to.
            assertTrue(Files.exists(world.resolve("ingamemessenger/chat.mv.db")));
            // A fresh world is seeded with one space, the "general" channel marked as game chat,
            // and the @everyone role.
            assertEquals(List.of("1|Server"), g.rows("SELECT id, name FROM igm_spaces"));
            assertEquals(List.of("general|true"), g.rows("SELECT name, game_chat FROM igm_channels"));
            assertEquals(List.of("@everyone"), g.rows("SELECT name FROM igm_roles"));
            // The emoji folder appears after startup, not at once, so the check polls.
            until(() -> Files.isDirectory(GameHarness.config().resolve("emoji")));
            g.connect("Bob", false);
            g.console("messenger mute Bob 1h");
        }
        // Stopping the server sets the static ServerSide.hub back to null.
        assertNull(ServerSide.hub);
        try (GameHarness g = GameHarness.start(null, world)) {
            assertTrue(g.console("messenger mutes").contains("Bob: chat for 1h"));
        }
    }

    @Test
    void s1BadDatabaseLeavesTheModOffAndTheServerRunning() throws Exception {
        // "oracle" is a database type the mod refuses, which turns the mod off.
        offButRunning("[database]\ntype = \"oracle\"\n", "InGame Messenger is OFF: can't open the oracle database");
    }

    /** With this server.toml the log says that, the mod is off and plain chat still goes round. */
    static void offButRunning(String toml, String logged) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The OFF notice is logged to stderr, so stderr is captured with autoflush. The finally
        // block puts it back even when an assertion fails.
        System.setErr(new PrintStream(log, true));
        try (GameHarness g = GameHarness.start(toml)) {
            assertTrue(log.toString().contains(logged), log.toString());
            // While the mod is off, its commands answer with this notice and do nothing else.
            assertEquals("InGame Messenger: off (no database)", g.console("messenger mutes"));
            // Only plain clients are used, so this checks that game chat still reaches other
            // players in its usual "<name> text" form.
            Client ann = g.connect("Ann", false), ben = g.connect("Ben", false);
            ann.chat("still here");
            ben.line("<Ann> still here");
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void s2SettingsFromServerTomlWithDefaults() throws Exception {
        // The text mixes a trailing comment, a single-quoted string and sections. Keys it leaves
        // out must still get defaults: typing true and imageMaxKb 800.
        try (GameHarness g = GameHarness.start("serverName = \"Test Realm\" # ours\n[voice]\nmaxSeconds = 30\n[images]\nprovider = 'off'\n")) {
            // join already waited for the snapshot, so this await returns that recorded packet at
            // once.
            JsonObject snap = json(g.join("Ann").await(Proto.Snapshot.class, s -> true).json());
            assertEquals("Test Realm", snap.getAsJsonArray("spaces").get(0).getAsJsonObject().get("name").getAsString());
            JsonObject f = snap.getAsJsonObject("features");
            assertEquals(30, f.get("voiceMax").getAsInt());
            assertEquals("off", f.get("images").getAsString());
            assertTrue(f.get("typing").getAsBoolean());
            assertEquals(800, f.get("imageMaxKb").getAsInt());
        }
    }

    @Test
    void s4FilesOnDisk() throws Exception {
        try (GameHarness g = GameHarness.start(null)) {
            byte[] note = {9, 8, 7, 6};
            String key = voice(g.join("Ann"), GAME, note);
            // The note's bytes are stored unchanged under world/ingamemessenger/voice/<key>.
            assertArrayEquals(note, Files.readAllBytes(g.world.resolve("ingamemessenger/voice/" + key)));
        }
    }

    @Test
    void s5ReloadRereadsTheSettingsAndPushesThem() throws Exception {
        try (GameHarness g = GameHarness.start(null)) {
            Client op = g.join("Olga").op();
            // The file is written directly, without start(), so only the reload command below can
            // pick it up.
            Files.writeString(GameHarness.config().resolve("server.toml"), "typing = false\n");
            // Clearing makes the await below find the snapshot pushed after the reload, not the
            // one from join.
            op.packets.clear();
            op.command("/messenger reload");
            op.line("InGame Messenger: config and stickers reloaded");
            assertFalse(features(op.await(Proto.Snapshot.class, s -> true)).get("typing").getAsBoolean());
            op.await(Packets.StickerIndex.class, i -> true);
        }
    }

    @Test
    void s6SettingCommandsWriteTheFileBack() throws Exception {
        try (GameHarness g = GameHarness.start("# mine\n[voice]\nkeepDays = 9\n")) {
            Client op = g.join("Olga").op();
            op.packets.clear();
            op.command("/messenger voice false");
            op.line("InGame Messenger: voice messages off");
            assertFalse(features(op.await(Proto.Snapshot.class, s -> true)).get("voice").getAsBoolean());
            // A keep value of 0 is reported as "kept forever".
            op.command("/messenger voice keep 0");
            op.command("/messenger typing false");
            op.command("/messenger voice length 45");
            op.line("InGame Messenger: voice messages up to 45 s");
            assertTrue(op.lines.contains("InGame Messenger: voice messages kept forever"));
            // The expected file keeps the "# mine" comment, rewrites keepDays 9 as 0, and adds
            // each new key once.
            assertEquals(List.of("typing = false", "# mine", "[voice]", "maxSeconds = 45", "on = false", "keepDays = 0"),
                    Files.readAllLines(GameHarness.config().resolve("server.toml")));
        }
    }

    @Test
    void s7MuteBlocksChatAndEmotesUnmuteLiftsIt() throws Exception {
        try (GameHarness g = GameHarness.start(null)) {
            Client op = g.join("Olga").op(), bob = g.connect("Bob", false);
            var dispatcher = g.server.getCommands().getDispatcher();
            // Tab completion for mute offers online player names; "B" matches only Bob.
            assertEquals(List.of("Bob"), dispatcher.getCompletionSuggestions(dispatcher.parse("messenger mute B",
                    op.player.createCommandSourceStack())).join().getList().stream().map(Suggestion::getText).toList());
            // "all" mutes both chat and private messages, so the answer lists both scopes with the
            // reason and who set them.
            op.command("/messenger mute Bob 10m all spam");
            op.line("InGame Messenger: Bob muted: chat for 10m (spam), by Olga, private for 10m (spam), by Olga");
            bob.chat("hello all");
            bob.line("You are muted in the chat for 10m more. spam");
            bob.command("/me waves");
            // The game's client sends /msg signed (its message argument); a plain command still reaches the game.
            bob.player.connection.handleSignedChatCommand(new ServerboundChatCommandSignedPacket("msg Olga hi"));
            // /stop is not blocked by the mod; the game answers this because Bob has no permission
            // for it.
            bob.command("/stop");
            bob.line("Unknown or incomplete command");
            op.command("/me nods");
            op.line("* Olga nods");
            // None of Bob's blocked lines, including the signed /msg, reached Olga.
            assertTrue(op.lines.stream().noneMatch(l -> l.contains("hello all") || l.contains("waves") || l.contains("whispers")));
            // A mute by console names a player who is not online and is refused.
            assertEquals("InGame Messenger: no player Nobody online", g.console("messenger mute Nobody 10m"));
            op.command("/messenger unmute Bob");
            op.line("InGame Messenger: Bob unmuted");
            bob.line("You can write again.");
            bob.command("/msg Olga hi");
            op.line("Bob whispers to you: hi");
            assertEquals("InGame Messenger: nobody is muted", g.console("messenger mutes"));
        }
    }

    @Test
    void s8ClientsListsWhoRunsTheMessenger() throws Exception {
        try (GameHarness g = GameHarness.start(null)) {
            g.join("Ann");
            g.connect("Pat", false);
            // Each online player is listed with the kind of client: join gives "messenger", a
            // plain connect gives "plain chat".
            assertEquals("InGame Messenger: Ann: messenger, Pat: plain chat", g.console("messenger clients"));
        }
    }

    @Test
    void s9WelcomeAndHandshake() throws Exception {
        try (GameHarness g = GameHarness.start(null)) {
            Client ann = g.connect("Ann", true);
            // The client sends back the same two values from Welcome as its Hello.
            assertEquals(new Packets.Welcome("25", "1.0.0"), ann.await(Packets.Welcome.class, w -> true));
            ann.send(new Packets.Hello("25", "1.0.0"));
            JsonObject snap = json(ann.await(Proto.Snapshot.class, s -> true).json());
            // "me" in the snapshot is the receiving player's UUID as a string.
            assertEquals(ann.player.getUUID().toString(), snap.get("me").getAsString());
            assertEquals("general", snap.getAsJsonArray("channels").get(0).getAsJsonObject().get("name").getAsString());
            ann.await(Packets.StickerIndex.class, i -> true);
            // After the snapshot, the server also sends the sticker index and a Names packet.
            ann.await(Packets.Names.class, n -> true);
        }
    }

    @Test
    void s10ChatAndServerLinesAreRelayedAndStored() throws Exception {
        try (GameHarness g = GameHarness.start(null)) {
            Client ann = g.join("Ann"), pat = g.connect("Pat", false);
            pat.chat("hello there");
            // Plain chat from a client without the mod still arrives at modded clients as a Msg,
            // with the sender's name in "n".
            assertEquals("Pat", ann.msg(m -> m.get("b").getAsString().contains("hello there")).get("n").getAsString());
            ann.line("<Pat> hello there");
            pat.leave();
            // The leave notice is stored as a 'system' row holding its translation key; it is
            // written some time after leave(), so the check polls.
            until(() -> g.rows("SELECT body FROM igm_messages WHERE kind = 'system'").stream()
                    .anyMatch(b -> b.contains("multiplayer.player.left")));
            assertEquals(List.of("Pat"), g.rows("SELECT sender_name FROM igm_messages WHERE plain = 'hello there'"));
        }
    }

    @Test
    void s11PlainChatMirrorTellsPlayersWithoutTheMod() throws Exception {
        try (GameHarness g = GameHarness.start(null)) {
            Client ann = g.join("Ann"), pat = g.connect("Pat", false);
            // A poll posted through the mod is mirrored to plain players as "<name> [poll]
            // question".
            ann.send(new Proto.Post(GAME, "p1", "poll", "{\"q\":\"Pizza tonight?\",\"o\":[\"yes\",\"no\"]}", 0));
            pat.line("<Ann> [poll] Pizza tonight?");
        }
    }

    @Test
    void s12MessagesInADirectChat() throws Exception {
        try (GameHarness g = GameHarness.start(null)) {
            Client ann = g.join("Ann"), ben = g.join("Ben");
            ann.send(new Proto.OpenDm(ben.player.getUUID()));
            // OpenDm makes the other player get a ChannelUp whose "id" is the new direct chat.
            long dm = json(ben.await(Proto.ChannelUp.class, c -> true).json()).get("id").getAsLong();
            // This post is 2001 characters long. The next assertions expect Ben's first message in
            // the chat to be "hi Ben" and the history to hold one message, so the long post must
            // not be delivered or stored.
            ann.send(new Proto.Post(dm, "n1", "text", "x".repeat(2001), 0));
            ann.send(new Proto.Post(dm, "n2", "text", "hi Ben", 0));
            JsonObject m = ben.msg(x -> x.get("ch").getAsLong() == dm);
            assertEquals("{\"t\":\"hi Ben\"}", m.get("b").getAsString());
            long id = m.get("i").getAsLong();
            // The sender gets its own post back with its nonce; waiting for it orders the edit
            // after the store.
            ann.await(Proto.Msg.class, x -> x.nonce().equals("n2"));
            ann.send(new Proto.Edit(id, "hi Ben!"));
            ben.await(Proto.Edited.class, e -> e.id() == id && e.body().contains("hi Ben!"));
            ben.send(new Proto.React(id, "3"));
            ann.await(Proto.Reactions.class, r -> r.id() == id && !r.data().isEmpty());
            ben.send(new Proto.Read(dm, id));
            ann.await(Proto.ReadMark.class, r -> r.upTo() == id);
            ben.send(new Proto.Typing(dm));
            ann.await(Proto.TypingAt.class, t -> t.name().equals("Ben"));
            // The lowercase query "ben!" is expected to find "hi Ben!", so search ignores case.
            ben.send(new Proto.Find("ben!", 0));
            assertTrue(ben.await(Proto.Found.class, f -> true).json().contains("hi Ben!"));
            ann.send(new Proto.History(dm, 0));
            assertEquals(1, JsonParser.parseString(ann.await(Proto.Page.class, p -> true).json()).getAsJsonArray().size());
            // A muted sender's edit is not stored either.
            g.console("messenger mute Ann 10m all");
            // Cleared so the Found awaited below is the answer to the new search.
            ann.packets.clear();
            ann.send(new Proto.Edit(id, "hi Ben!!"));
            ann.send(new Proto.Find("ben!!", 0));
            // The muted edit is not stored; the delete right after it is still expected to go
            // through.
            assertFalse(ann.await(Proto.Found.class, f -> true).json().contains("hi Ben!!"));
            ann.send(new Proto.Delete(id));
            ben.await(Proto.Deleted.class, d -> d.id() == id);
        }
    }

    @Test
    void s13PollVotesToggle() throws Exception {
        try (GameHarness g = GameHarness.start(null)) {
            Client ann = g.join("Ann");
            ann.send(new Proto.Post(GAME, "p1", "poll", "{\"q\":\"Pets?\",\"o\":[\"cat\",\"dog\",\"fish\"],\"m\":true}", 0));
            long id = ann.msg(m -> m.get("k").getAsString().equals("poll")).get("i").getAsLong();
            // Option 5 is beyond the three options and must change nothing: the first PollState
            // reflects only the vote for option 0.
            ann.send(new Proto.Vote(id, 5));
            ann.send(new Proto.Vote(id, 0));
            Proto.PollState first = ann.await(Proto.PollState.class, s -> true);
            assertEquals("1,0,0;1", first.counts());
            // bits holds the voter's choices as a bit per option: option 0 gives 1, options 0 and
            // 2 give 1|4 = 5.
            assertEquals(1, first.bits());
            ann.send(new Proto.Vote(id, 2));
            ann.await(Proto.PollState.class, s -> s.bits() == 5);
            // Voting again for a chosen option in a multi-choice poll removes it: bits go from 5
            // to 4 and option 0's count goes back to 0.
            ann.send(new Proto.Vote(id, 0));
            assertEquals("0,0,1;1", ann.await(Proto.PollState.class, s -> s.bits() == 4).counts());
            Client ben = g.join("Ben");
            // Without "m" the poll is single-choice, so the vote for option 1 replaces option 0:
            // bits 2 and counts "0,1".
            ben.send(new Proto.Post(GAME, "p2", "poll", "{\"q\":\"One?\",\"o\":[\"a\",\"b\"]}", 0));
            long single = ben.msg(m -> m.get("b").getAsString().contains("One?")).get("i").getAsLong();
            ben.send(new Proto.Vote(single, 0));
            ben.send(new Proto.Vote(single, 1));
            assertEquals("0,1;1", ben.await(Proto.PollState.class, s -> s.id() == single && s.bits() == 2).counts());
        }
    }

    @Test
    void s14VoiceNoteUploadedAndFetched() throws Exception {
        try (GameHarness g = GameHarness.start(null)) {
            Client ann = g.join("Ann"), ben = g.join("Ben");
            byte[] note = new byte[45_000];
            // A fixed seed keeps the note the same on every run; 45000 bytes means two chunks.
            new Random(1).nextBytes(note);
            String key = voice(ann, GAME, note);
            ben.send(new Packets.VoiceGet(key));
            assertArrayEquals(note, ben.await(Packets.VoiceData.class, v -> v.key().equals(key)).data());
            // Chunks out of order: the note is whole only once every one is in.
            ann.send(new Proto.VoiceUp(2, GAME, "v2", note.length, 3000, new byte[] {3, 7}, 0));
            // The second chunk is sent before the first, and the message must appear only after
            // both are in.
            ann.send(new Packets.VoiceChunk(2, 30000, Arrays.copyOfRange(note, 30000, note.length)));
            ann.send(new Packets.VoiceChunk(2, 0, Arrays.copyOf(note, 30000)));
            // The nonce "v2" tells this upload's message apart from the first one's.
            String again = json(json(ann.await(Proto.Msg.class, m -> m.nonce().equals("v2")).json()).get("b").getAsString()).get("k").getAsString();
            ben.send(new Packets.VoiceGet(again));
            assertArrayEquals(note, ben.await(Packets.VoiceData.class, v -> v.key().equals(again)).data());
        }
    }

    @Test
    void s15PictureAlbumUploadedAndFetched() throws Exception {
        try (GameHarness g = GameHarness.start(null)) {
            Client ann = g.join("Ann");
            byte[] png = png(8, 6);
            ann.send(new Proto.AlbumUp(7, GAME, "a1", 1, "my cat", 0));
            // Uses image upload id 3, which the chunk repeats, and repeats the album's 7 and the
            // picture's 8×6 size; the whole PNG goes in one chunk.
            ann.send(new Packets.ImageStart(3, png.length, 8, 6, 7, 0));
            ann.send(new Packets.ImageChunk(3, 0, png));
            JsonObject body = json(ann.msg(m -> m.get("k").getAsString().equals("images")).get("b").getAsString());
            assertEquals("my cat", body.get("c").getAsString());
            String key = body.getAsJsonArray("i").get(0).getAsJsonObject().get("k").getAsString();
            ann.send(new Packets.ImageGet(key));
            assertArrayEquals(png, ann.await(Packets.ImageData.class, d -> d.key().equals(key)).data());
        }
    }

    @Test
    void s16StickerAndEmojiPacksFromFolders() throws Exception {
        // Packs are written before start() because the tests expect them to be read when the
        // server starts.
        Path cats = Files.createDirectories(GameHarness.config().resolve("stickers/cats"));
        Files.write(cats.resolve("happy.png"), png(32, 32));
        Files.writeString(cats.resolve("pack.json"), "{\"title\": \"Cats\"}");
        Path dogs = Files.createDirectories(GameHarness.config().resolve("stickers/dogs"));
        Files.write(dogs.resolve("wag.png"), png(32, 32));
        // A null title falls back to the folder name: the index must show "dogs".
        Files.writeString(dogs.resolve("pack.json"), "{\"title\": null}");
        Files.write(Files.createDirectories(GameHarness.config().resolve("emoji/faces")).resolve("smile.png"), png(16, 16));
        try (GameHarness g = GameHarness.start(null)) {
            Client ann = g.join("Ann");
            // Waits for an index that includes the emoji pack "faces"; an emoji's id is its file
            // name without ".png".
            String index = ann.await(Packets.StickerIndex.class, i -> i.json().contains("faces")).json();
            assertTrue(index.contains("\"title\":\"Cats\"") && index.contains("\"id\":\"smile\"") && index.contains("\"title\":\"dogs\""));
            ann.send(new Packets.StickerGet("cats", "happy", false));
            assertTrue(ann.await(Packets.StickerData.class, d -> d.id().equals("happy")).data().length > 0);
        }
    }

    @Test
    void s17UpkeepExpiresMutesSweepsFilesAndHintsTheInstall() throws Exception {
        try (GameHarness g = GameHarness.start(null)) {
            Client ann = g.join("Ann"), old = g.connect("Olde", true);
            String key = voice(ann, GAME, new byte[] {1, 2, 3});
            until(() -> g.rows("SELECT file_key FROM igm_files").size() == 1);
            // Moves each file row's creation time back 40 days (86_400_000 ms per day), so upkeep
            // treats the voice file as old and deletes it.
            g.rows("UPDATE igm_files SET created = ?", System.currentTimeMillis() - 40 * 86_400_000L);
            assertTrue(g.console("messenger mute Ann 1s").contains("Ann muted"));
            // When the 1 s mute expires, the player is sent an empty mute list.
            ann.await(Proto.Mutes.class, m -> m.json().equals("[]"));
            until(() -> !Files.exists(g.world.resolve("ingamemessenger/voice/" + key)));
            old.line("This server uses InGame Messenger. Install the mod");
        }
    }

    @Test
    void s18DevTestPeerWritesAsABot() throws Exception {
        try (GameHarness g = GameHarness.start(null)) {
            Client ann = g.join("Ann");
            // The test peer takes text commands: "say …" posts as TestBot, and "as Zed dm …" opens
            // a direct chat from Zed and writes in it.
            ann.send(new Proto.TestPeer("say hello from the bot"));
            assertEquals("TestBot", ann.msg(m -> m.get("b").getAsString().contains("hello from the bot")).get("n").getAsString());
            ann.send(new Proto.TestPeer("as Zed dm psst"));
            ann.await(Proto.ChannelUp.class, c -> c.json().contains("Zed"));
            ann.msg(m -> m.get("n").getAsString().equals("Zed") && m.get("b").getAsString().contains("psst"));
        }
    }
}
