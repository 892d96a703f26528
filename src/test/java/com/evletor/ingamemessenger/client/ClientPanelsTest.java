package com.evletor.ingamemessenger.client;

import static com.evletor.ingamemessenger.client.ClientHarness.mc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evletor.ingamemessenger.GameHarness;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.evletor.ingamemessenger.core.text.ChatText;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.commands.Commands;

import org.junit.jupiter.api.Test;
import standin.LocalClient;

/** One test per client job C4, C5, C6, C9, C11 (JOBS.md), from the chat screen of the local player's client. */
class ClientPanelsTest {

    /** Holds Ctrl and presses the key. */
    static void ctrl(ClientHarness h, int key) {
        // Ctrl goes down before the key and comes up after it, so the key event arrives while Ctrl
        // is held.
        mc().keyboardHandler.keyPress(new KeyEvent(224, 0, 0));
        h.key(key);
        mc().keyboardHandler.keyRelease(new KeyEvent(224, 0, 0));
    }

    /** Runs the client at 100 frames (and ticks) a second until the condition holds (up to 10 s). */
    static void fast(BooleanSupplier condition) throws InterruptedException {
        // At 10 ms a step, 1000 steps make the 10 s limit; a timeout prints the frame shown at
        // that moment.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 1000, "timed out; the frame:\n" + LocalClient.frame.shown());
            LocalClient.step();
            Thread.sleep(10);
        }
    }

    @Test
    void c4SearchAcrossMyChatsJumpsToTheHit() throws Exception {
        try (ClientHarness h = ClientHarness.start()) {
            GameHarness.Client bob = h.game.join("Bob");
            bob.send(new Proto.OpenDm(h.me.player.getUUID()));
            // Bob opening the DM reaches this client as a new channel, and the test reads its id
            // only once that channel exists.
            h.until(() -> Messenger.channels.values().stream().anyMatch(Messenger.Chan::dm));
            long dm = Messenger.channels.values().stream().filter(Messenger.Chan::dm).findFirst().orElseThrow().id;
            bob.send(new Proto.Post(dm, "n1", "text", "a pine cone", 0));
            h.tick(6); // the server takes a post per 250 ms
            bob.send(new Proto.Post(dm, "n2", "text", "meet at the pineapple farm", 0));
            h.type("").tick(10);
            h.click(14, ChatInput.fieldY(360) - 13, 0); // the lens above the gear
            mc().keyboardHandler.setClipboard("pine");
            ctrl(h, 25); // Ctrl+V pastes into the search
            // At 100 frames a second: "pine" finds both; typed on at once, "pinea" is sent too and finds one.
            fast(() -> h.frame().contains("pine cone"));
            // Typing one more letter makes the query "pinea", which matches only the second post.
            // The pine cone must leave the hit list before the click.
            h.type("a");
            fast(() -> h.frame().contains("pineapple farm") && !h.frame().contains("pine cone"));
            // Clicking a hit switches the current chat to its channel and closes the search.
            h.click("pineapple farm");
            assertEquals(dm, Messenger.current);
            h.untilShown("meet at the pineapple farm");
            assertFalse(ChatInput.searching());
            // C3: the length counter counts the reply mark the line gets, "↩" + id + " ".
            long id = Messenger.channels.get(dm).list.stream().filter(e -> e.text().contains("pineapple")).findFirst().orElseThrow().id;
            ChatInput.setReply((int) id);
            h.type("x".repeat(210)).tick();
            // For example, an id of 2 gives a mark of "↩2 " (3 chars), so the counter reads
            // 213/256.
            h.untilShown(210 + ("↩" + id + " ").length() + "/256");
            h.enter();
        }
    }

    /** An 8x8 picture file; frames > 1 make an animated GIF. */
    static void image(Path file, String format, int frames) throws Exception {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        if (frames == 1) {
            ImageIO.write(img, format, file.toFile());
            return;
        }
        // next() throws if no writer handles the format.
        ImageWriter w = ImageIO.getImageWritersByFormatName(format).next();
        try (ImageOutputStream o = ImageIO.createImageOutputStream(file.toFile())) {
            w.setOutput(o);
            // The writer needs prepareWriteSequence before any writeToSequence call.
            w.prepareWriteSequence(null);
            for (int i = 0; i < frames; i++) {
                // Each frame marks one more pixel on the diagonal so the frames differ. setRGB
                // goes outside the 8x8 image past frame 8.
                img.setRGB(i, i, 0xFF0000);
                w.writeToSequence(new IIOImage(img, null, null), null);
            }
            w.endWriteSequence();
        }
    }

    /** Where the open panel shows this sticker (the panel's own hit test over the screen), or null. */
    static int[] cell(Library.Sticker s) {
        // The probe steps by 4 over the same 640x360 screen that panel() lays out, and returns the
        // first point that hits.
        for (int y = 0; y < 360; y += 4)
            for (int x = 0; x < 640; x += 4)
                if (s.equals(Panel.stickerAt(x, y, 640, 360))) return new int[] {x, y};
        return null;
    }

    /** Clicks the sticker where the open panel shows it. */
    static void click(ClientHarness h, Library.Sticker s, int button) {
        // Waits until the panel lays the sticker out, since it pops in over a few ticks.
        h.until(() -> cell(s) != null);
        // The first hit can lie on the sticker's edge; 2 pixels in keeps the click on it.
        h.click(cell(s)[0] + 2, cell(s)[1] + 2, button);
    }

    /** Opens the docked panel (with its button) or takes the one open, and picks the tab (0 Recent, 1 Favorites, 2 Emoji, 3+ packs). */
    static void panel(ClientHarness h, boolean button, int tab) {
        if (button) h.click(ChatInput.smileX(640) + 6, ChatInput.fieldY(360) + 9, 0);
        h.tick(4); // the pop-in
        // Whichever of the first three tab labels is drawn anchors the tab strip.
        GuiGraphicsExtractor.Drawn d = Stream.of("Recent", "Favorites", "Emoji").map(h::find).filter(Objects::nonNull).findFirst().orElseThrow();
        // Tabs are 24 wide and the click lands in the middle, 19 above the label. Pack tabs sit 7
        // further right (79 - 72). Tab 0 is clicked at d.x() + 10; tab 3 at d.x() - 2 + 7 + 72 +
        // 12 = d.x() + 89.
        h.click(d.x() - 2 + (tab < 3 ? 0 : 79 - 72) + tab * 24 + 12, d.y() - 19, 0);
    }

    @Test
    void c5StickerPacksReachTheClientThePanelAndThePickerSendAndPutEmojiInTheLine() throws Exception {
        Path pack = Files.createDirectories(GameHarness.config().resolve("stickers/h10"));
        image(pack.resolve("a.png"), "png", 1);
        image(pack.resolve("b.jpg"), "jpg", 1);
        image(pack.resolve("c.gif"), "gif", 2);
        image(Files.createDirectories(GameHarness.config().resolve("emoji/h10e")).resolve("wink.png"), "png", 1);
        try (ClientHarness h = ClientHarness.start()) {
            GameHarness.Client bob = h.game.join("Bob");
            // Packs reach the client asynchronously. The emoji folder must be known as emoji, and
            // the GIF must be loaded.
            h.until(() -> Library.isEmoji("h10e") && Library.get("h10", "c") != null);
            // The two-frame GIF written above keeps both frames.
            assertEquals(2, Library.get("h10", "c").frames());
            h.type("");
            // All three formats (png, jpg and gif) must be ready before the panel is used.
            h.until(() -> Library.ready(Library.get("h10", "a")) && Library.ready(Library.get("h10", "b")) && Library.ready(Library.get("h10", "c")));
            bob.chat("pick one");
            long hi = bob.msg(m -> m.get("b").getAsString().contains("pick one")).get("i").getAsLong();
            ChatInput.setReply((int) hi); // a sticker sent while replying carries the reply
            // Pack tabs follow Recent, Favorites and Emoji, so a pack's tab is 3 plus its index in
            // packs().
            int packTab = 3 + Library.packs().indexOf(Library.packs().stream().filter(p -> p.id().equals("h10")).findFirst().orElseThrow());
            panel(h, true, packTab);
            click(h, Library.get("h10", "c"), 0);
            // The sticker message carries the reply target in "r".
            assertEquals(hi, bob.msg(m -> m.get("k").getAsString().equals("sticker")).get("r").getAsLong());
            // Sending a sticker closes the screen.
            assertNull(mc().gui.screen());
            // Reopened on Recent it has the sticker; a right click makes it a favourite, one on Favorites drops it;
            // the Emoji tab puts one in the line.
            h.type("").tick(5);
            // The screen closed after sending, so the panel is opened again with its button.
            panel(h, true, 0);
            click(h, Library.get("h10", "c"), 1);
            assertTrue(Library.isFavorite(Library.get("h10", "c")));
            panel(h, false, 1);
            click(h, Library.get("h10", "c"), 1);
            assertFalse(Library.isFavorite(Library.get("h10", "c")));
            panel(h, false, 2);
            click(h, Library.get("h10e", "wink"), 0);
            h.enter();
            // An emoji in the line goes out as :pack/name: text.
            bob.line(":h10e/wink:");
            // The hold key opens the picker in game: a sticker goes out, an emoji opens the chat line with it.
            for (String want : new String[] {"a", "wink"}) {
                // G stays held while picking and is released only after the click, once per round.
                mc().keyboardHandler.keyPress(new KeyEvent(InputConstants.KEY_G, 0, 0));
                h.until(() -> mc().gui.screen() instanceof PickScreen);
                panel(h, false, want.equals("a") ? packTab : 2);
                click(h, want.equals("a") ? Library.get("h10", "a") : Library.get("h10e", "wink"), 0);
                mc().keyboardHandler.keyRelease(new KeyEvent(InputConstants.KEY_G, 0, 0));
                h.tick();
            }
            // Sticker "a" sent from the in-game picker arrives with "s":"a" in its body.
            bob.msg(m -> m.get("b").getAsString().contains("\"s\":\"a\""));
            // Picking the emoji left the chat line open with it in, so Enter sends it as Alice's
            // line.
            h.enter();
            bob.line("<Alice> :h10e/wink:");
        }
    }

    /** Types into the open screen's focused field. */
    static void typeHere(ClientHarness h, String text) {
        // Each character goes to the focused field as its own event.
        text.chars().forEach(c -> mc().keyboardHandler.charTyped(new CharacterEvent(c)));
        h.tick();
    }

    /** Opens the chat's attach menu (the paperclip) and clicks its row. */
    static void attach(ClientHarness h, String row) {
        h.type("").tick(5);
        ClientMediaTest.attach(h);
        h.click(row);
    }

    static Messenger.Entry last(String kind) {
        // The last entry of that kind with a positive id wins; null when there is none.
        return Messenger.gameChat().list.stream().filter(e -> kind.equals(e.kind) && e.id > 0).reduce((a, b) -> b).orElse(null);
    }

    @Test
    void c6PollScreenCreatesAPollAndAClickVotesAndASecondWithdraws() throws Exception {
        try (ClientHarness h = ClientHarness.start()) {
            attach(h, "Poll");
            PollScreen p = (PollScreen) mc().gui.screen();
            typeHere(h, "Pets?");
            // Clicks into the first option box so the typing below goes there.
            h.click(p.optionBoxes().get(0).getX() + 2, p.optionBoxes().get(0).getY() + 2, 0);
            typeHere(h, "tabby cat");
            h.enter();
            h.click("Create"); // one option: the screen refuses
            assertEquals(p, mc().gui.screen());
            h.click("Add an option");
            // After "Add an option" there are three rows; the third is filled.
            h.click(p.optionBoxes().get(2).getX() + 2, p.optionBoxes().get(2).getY() + 2, 0);
            typeHere(h, "beagle"); // the empty second row is left out
            h.click("Create");
            h.until(() -> last("poll") != null);
            assertEquals(List.of("tabby cat", "beagle"), ChatPolls.of(last("poll")).options);
            h.click("tabby");
            // Option n is bit 1 << n of myVote, so voting for "tabby cat" gives 1.
            h.until(() -> last("poll").myVote == 1);
            h.untilShown("1 votes");
            h.click("tabby");
            h.until(() -> last("poll").myVote == 0);
            h.untilShown("0 votes");
        }
    }

    @Test
    void c9MyLocationIsPostedAndAClickCopiesItOrHandsItToJourneyMap() throws Exception {
        try (ClientHarness h = ClientHarness.start()) {
            GameHarness.Client bob = h.game.connect("Bob", false);
            List<String> jm = new CopyOnWriteArrayList<>();
            // A jmc command on the test server records what a click sends, which shows the
            // JourneyMap path was taken.
            h.game.server.getCommands().getDispatcher().register(Commands.literal("jmc").then(Commands.argument("args",
                    StringArgumentType.greedyString()).executes(c -> jm.add(StringArgumentType.getString(c, "args")) ? 1 : 0)));
            attach(h, "My location");
            ChatText.Location at = new ChatText.Location("Alice", 0, 64, 0, "minecraft:overworld");
            bob.line("<Alice> " + at.wire());
            h.type("");
            h.click("0, 64, 0");
            // Without JourneyMap loaded, a click copies the coordinates as "x y z".
            assertEquals("0 64 0", mc().keyboardHandler.getClipboard());
            FabricLoader.getInstance().setLoaded("journeymap", true);
            try {
                h.click("0, 64, 0");
                // With JourneyMap loaded, the click sends "wpedit" with the location's wire text
                // instead.
                GameHarness.until(() -> jm.contains("wpedit " + at.wire()));
            } finally {
                // Reset in finally so later tests see JourneyMap unloaded even after a failure.
                FabricLoader.getInstance().setLoaded("journeymap", false);
            }
        }
    }

    /** A getter of Prefs as the next start reads it: the class loaded afresh (its defaults) reading client.json. */
    static Object nextStart(String getter) throws Exception {
        // Only Prefs is defined afresh from its class bytes, so its static state starts from
        // defaults and reads client.json as at a new start. Every other class comes from the
        // parent and is shared.
        ClassLoader fresh = new ClassLoader(Prefs.class.getClassLoader()) {
            @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(Prefs.class.getName())) return super.loadClass(name, resolve);
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        Method m = fresh.loadClass(Prefs.class.getName()).getDeclaredMethod(getter);
        // The getter may not be public.
        m.setAccessible(true);
        // A null target: the getters are static.
        return m.invoke(null);
    }

    @Test
    void c11SettingsTabsSwitchesAndSlidersAreSavedAndReadBackUnmuteAllClears() throws Exception {
        try (ClientHarness h = ClientHarness.start()) {
            // The values are saved first and restored in finally, so other tests keep the settings
            // they expect.
            int height = Prefs.chatHeight(), volume = Prefs.voiceVolume();
            try {
                // A random player makes the muted count exactly 1.
                Prefs.toggleMuted(UUID.randomUUID());
                h.type("").tick(5);
                h.click(14, ChatInput.fieldY(360) + 9, 0); // the gear
                h.click("Chat"); // the tab shown last may be another
                h.untilShown("Muted players: 1");
                // The muted row follows the last slider closer than the sliders follow each other and a row more.
                assertTrue(h.find("Muted players").y() - h.find("Chat height").y() < 2 * 33, h.frame());
                h.click("My messages on the right");
                h.click("Chat height"); // near the slider's left end
                h.click("Sound");
                h.click("Voice volume");
                h.click("Packs");
                h.untilShown("Sticker and emoji packs come from the server");
                h.click("Chat");
                h.click("Unmute all");
                h.untilShown("Muted players: 0");
                assertTrue(Prefs.ownRight());
                assertEquals(List.of(11, 4), List.of(Prefs.chatHeight(), Prefs.voiceVolume()));
                JsonObject saved = GameHarness.json(Files.readString(GameHarness.config().resolve("client.json")));
                assertEquals(0, saved.getAsJsonArray("muted").size());
                assertEquals(11, saved.get("chatHeight").getAsInt());
                // Each value is read back by a fresh Prefs, so this checks what client.json holds,
                // not the live fields.
                assertEquals(List.of(true, 11, 4, 0), List.of(nextStart("ownRight"), nextStart("chatHeight"),
                        nextStart("voiceVolume"), nextStart("mutedCount")));
            } finally {
                // toggleOwnRight flips the value, so it runs only when the value is on.
                if (Prefs.ownRight()) Prefs.toggleOwnRight();
                Prefs.setChatHeight(height);
                Prefs.setVoiceVolume(volume);
            }
        }
    }
}
