/*
 * Tests the client's media paths end to end: recording a voice note from the mic and playing it
 * back, attaching pictures from a file and the screenshots folder as an album, and running
 * AutoTest's default script. The helpers write inputs into the game folder (a generated WAV tone,
 * small PNGs), find GUI points by scanning the 640×360 GUI with ChatInput's own hit tests, and
 * read ChatUi and ChatInput private fields by reflection to click where the last frame drew. Each
 * test starts the client through ClientHarness and undoes its global changes (voice speed, the
 * pick property, the sticker pack) in finally.
 */
package com.evletor.ingamemessenger.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evletor.ingamemessenger.GameHarness;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import standin.LocalClient;

import org.junit.jupiter.api.Test;

/** The client's voice notes, pictures and AutoTest (JOBS.md C7, C8, C13), the local player's client joined as the start joins it. */
class ClientMediaTest {
    /** A 440 Hz tone, 48 kHz mono 16-bit, as a WAV file. */
    static void wav(Path file, double seconds) throws Exception {
        // The sample count comes from the duration: 2 s gives 96,000 samples and a 192,000-byte
        // buffer, two bytes each.
        int n = (int) (48_000 * seconds);
        byte[] b = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            // Amplitude 8000 stays well inside the signed 16-bit range; at 440 Hz one cycle is
            // about 109 samples.
            int v = (int) (8000 * Math.sin(i * 2 * Math.PI * 440 / 48_000));
            // Low byte first, then the high byte, matching the little-endian flag (false) in the
            // AudioFormat below.
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
        }
        // The stream length is given in frames (n), not in bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), new AudioFormat(48_000, 16, 1, true, false), n),
                AudioFileFormat.Type.WAVE, file.toFile());
    }

    /** A GUI point where the test holds, e.g. the send button. */
    static int[] where(java.util.function.BiPredicate<Integer, Integer> over) {
        // Scans row by row from the top left and returns the first matching point moved in by one,
        // so the click lands just inside the area rather than on its edge.
        for (int y = 0; y < 360; y++) for (int x = 0; x < 640; x++) if (over.test(x, y)) return new int[] {x + 1, y + 1};
        throw new AssertionError("not on screen");
    }

    /** Holds the mic button for the ticks. */
    static void hold(ClientHarness h, int ticks) {
        // The point is found with ChatInput's own send-button hit test at the 640×360 GUI size.
        int[] p = where((x, y) -> ChatInput.overSend(x, y, 640, 360));
        // Button code 1 is the left button, as in ClientHarness.click's mapping for 0.
        MouseButtonEvent e = new MouseButtonEvent(p[0], p[1], 1);
        ClientHarness.mc().mouseHandler.press(e);
        // The press stays down across the ticks; at 20 a second, 5 ticks is 250 ms and 50 is 2.5
        // s.
        h.tick(ticks);
        ClientHarness.mc().mouseHandler.release(e);
        // One more tick lets the client handle the release.
        h.tick();
    }

    /** The first text the last frame drew that matches the pattern. */
    static GuiGraphicsExtractor.Drawn drawn(String pattern) {
        // matches needs the whole text to fit, e.g. "0:0\\d" finds a "0:05" timer but not "10:05".
        return LocalClient.frame.drawn().stream().filter(d -> d.text().matches(pattern)).findFirst().orElse(null);
    }

    static int field(String name) throws Exception {
        // Reads a static int field of ChatInput, here the mini player's mpX and mpY.
        var f = ChatInput.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    void c7AVoiceNoteFromTheMicIsSentWithItsReplyFetchedAndPlayed() throws Exception {
        wav(GameHarness.GAME.resolve("ingamemessenger-autotest-voice.wav"), 2);
        try (ClientHarness h = ClientHarness.start()) {
            h.send("hello voice");
            h.type("");
            h.click("hello voice", 1);
            h.click("Reply");
            // A 5-tick hold is turned down as too short; the 50-tick hold after it is sent,
            // carrying the reply set above.
            hold(h, 5);
            h.untilShown("Too short to send");
            hold(h, 50);
            h.until(() -> Messenger.gameChat().list.stream().anyMatch(e -> "voice".equals(e.kind) && e.id > 0));
            Messenger.Entry v = Messenger.gameChat().list.stream().filter(e -> "voice".equals(e.kind)).findFirst().orElseThrow();
            Messenger.Entry hello = Messenger.gameChat().list.stream().filter(e -> e.text().contains("hello voice")).findFirst().orElseThrow();
            // replyOf must give the id of "hello voice", the message the Reply menu picked.
            assertEquals(hello.id, Messenger.replyOf(v));
            // Fetched back and played through OpenAL from its bubble; the mini player's speed chip and pause.
            String key = v.body.get("k").getAsString();
            // The bubble's timer text, such as "0:02", is what starts playback when clicked.
            h.until(() -> drawn("0:0\\d") != null);
            var d = drawn("0:0\\d");
            h.click(d.x() + 2, d.y() + 4, 0);
            // Progress above 0.1 shows playback has moved on, not just begun.
            h.until(() -> VoiceClient.playing(key) && VoiceClient.progress(key, 0) > 0.1f);
            // Clicking the speed chip steps it from 1× to 1.5×.
            h.click("1×");
            h.untilShown("1.5×");
            h.until(() -> VoiceClient.playing(key) && VoiceClient.speed() == 1.5f);
            h.click(field("mpX") + 8, field("mpY") + 9, 0);
            assertFalse(VoiceClient.playing(key));
            // Given the note's length in ms, progress is a fraction; paused mid-note it must lie
            // between 0.1 and 1.
            float at = VoiceClient.progress(key, v.body.get("ms").getAsInt());
            assertTrue(at > 0.1f && at < 1, "paused at " + at);
            h.click(field("mpX") + 8, field("mpY") + 9, 0);
            h.until(() -> VoiceClient.playing(key));
            // nowKey turns null once the note has played to its end.
            h.until(() -> VoiceClient.nowKey() == null);
        } finally {
            // The speed picked in the test is kept in Prefs, so it is reset to 100 for later
            // tests.
            Prefs.setVoiceSpeed(100);
        }
    }

    /** A small picture file. */
    static Path png(Path file, int rgb) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // 64×48 pixels, each the base colour plus its column x, so the picture isn't one flat
        // colour.
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb + x);
        // Creates the parent folder, such as screenshots, before writing.
        Files.createDirectories(file.getParent());
        javax.imageio.ImageIO.write(img, "png", file.toFile());
        return file;
    }

    /** Opens the chat's attach menu with the paperclip. */
    static void attach(ClientHarness h) {
        int[] p = where((x, y) -> ChatInput.overPin(x, y, 640, 360));
        h.click(p[0], p[1], 0);
        // The click must have opened the attach menu.
        assertTrue(ChatInput.attachOpen);
    }

    /** The centre of the first box ChatUi recorded in a list of hits (e.g. "pics") in the last frame. */
    static int[] hit(String list) throws Exception {
        var f = ChatUi.class.getDeclaredField(list);
        f.setAccessible(true);
        // Only the first recorded entry is used; the midpoint of its box's x0..x1 and y0..y1 is
        // rounded to whole GUI units.
        Object box = call(((java.util.List<?>) f.get(null)).get(0), "box");
        return new int[] {Math.round(((float) call(box, "x0") + (float) call(box, "x1")) / 2),
                Math.round(((float) call(box, "y0") + (float) call(box, "y1")) / 2)};
    }

    static Object call(Object o, String method) throws Exception {
        var m = o.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(o);
    }

    @Test
    void c8PicturesFromTheFilePickerAndTheScreenshotsGoAsAnAlbumAndOpenFullScreen() throws Exception {
        // notes.png has the picture extension but text content, to drive the unreadable-file path.
        Path pic = png(GameHarness.GAME.resolve("pic.png"), 0x336699), bad = GameHarness.GAME.resolve("notes.png");
        png(GameHarness.GAME.resolve("screenshots/2026-12-12_13.00.00.png"), 0x993366);
        Files.writeString(bad, "no picture here");
        try (ClientHarness h = ClientHarness.start()) {
            h.send("show me");
            h.until(() -> Messenger.gameChat().list.stream().anyMatch(e -> e.text().contains("show me") && e.id > 0));
            long asked = Messenger.gameChat().list.stream().filter(e -> e.text().contains("show me")).findFirst().orElseThrow().id;
            h.type("");
            // The pick system property names the file the file picker returns.
            System.setProperty("standin.pick", bad.toString());
            attach(h);
            h.click("Picture from a file");
            h.untilShown("This picture can't be read");
            // A failed read must leave no attachment behind.
            h.until(Images.atts::isEmpty);
            System.setProperty("standin.pick", pic.toString());
            attach(h);
            h.click("Picture from a file");
            h.until(() -> Images.atts.size() == 1);
            attach(h);
            var row = h.find("Picture from a file");
            h.click(row.x() + 7, row.y() + 39, 0); // the first screenshot, under the menu's rows
            // Both attachments must finish converting (jpeg set) before the album is sent.
            h.until(() -> Images.atts.size() == 2 && Images.atts.stream().allMatch(a -> a.jpeg != null));
            ChatInput.setReply((int) asked); // an album sent while replying carries the reply
            h.send("our house");
            h.until(() -> Messenger.gameChat().list.stream().anyMatch(e -> "images".equals(e.kind) && e.id > 0));
            Messenger.Entry album = Messenger.gameChat().list.stream().filter(e -> "images".equals(e.kind)).findFirst().orElseThrow();
            assertEquals(2, album.body.getAsJsonArray("i").size());
            assertEquals(asked, Messenger.replyOf(album));
            assertEquals("our house", album.body.get("c").getAsString());
            // Fetched back from the server, then opened full screen.
            h.type("");
            // Waits until every picture in the album has been fetched back and is ready in
            // Library.
            h.until(() -> album.body.getAsJsonArray("i").asList().stream().allMatch(p -> Library.ready(Library.image(
                    p.getAsJsonObject().get("k").getAsString(), 1, 1))));
            // Clicks the centre of the first picture box ChatUi recorded.
            int[] at = hit("pics");
            h.click(at[0], at[1], 0);
            assertTrue(ClientHarness.mc().gui.screen() instanceof ImageViewScreen);
            h.untilShown("Close");
        } finally {
            // Cleared so later tests don't pick a leftover file.
            System.clearProperty("standin.pick");
        }
    }

    @Test
    void c13AutoTestPlaysItsDefaultScriptAndLogsEachStep() throws Exception {
        // The script's inputs: a sticker pack, a picture, a 4 s voice file and an empty JSON
        // config, so the default script runs.
        Path game = GameHarness.GAME, pack = Files.createDirectories(GameHarness.config().resolve("stickers/autotest"));
        png(pack.resolve("wave.png"), 0x339966);
        png(game.resolve("ingamemessenger-autotest.png"), 0x663399);
        wav(game.resolve("ingamemessenger-autotest-voice.wav"), 4);
        Files.writeString(game.resolve("ingamemessenger-autotest.json"), "{}");
        Path log = game.resolve("ingamemessenger-autotest.log");
        try (ClientHarness h = ClientHarness.start()) {
            // Ticks up to 20 × 240 = 4800 times, four minutes at 20 a second, re-reading the log
            // each tick until it has a "done" step.
            for (int i = 0; i < 20 * 240 && !(Files.exists(log) && Files.readString(log).contains("\"done\"")); i++) h.tick();
            java.util.List<String> lines = Files.readAllLines(log);
            // Comparing with an empty list makes a failure print every step logged as not ok.
            assertEquals(java.util.List.of(), lines.stream().filter(l -> l.contains("\"ok\":false")).toList());
            // The last log line must be the done step marked ok, and the whole log is shown if it
            // isn't.
            assertTrue(lines.get(lines.size() - 1).startsWith("{\"step\":\"done\",\"ok\":true"), String.join("\n", lines));
        } finally {
            // Deletes the sticker pack deepest paths first, so each folder is empty when removed.
            Files.walk(pack).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
