package com.evletor.ingamemessenger.client;

import com.evletor.ingamemessenger.GameHarness;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.input.MouseButtonEvent;
import standin.LocalClient;

/**
 * The stand-in game with the local player's modded client joined, as standin.Game starts it. The test's
 * thread runs the client: every wait steps it at 20 ticks a second (a tick and a frame each), so client
 * state (Messenger, Session, ...) can be read between steps without locks.
 */
final class ClientHarness implements AutoCloseable {
    final GameHarness game;
    final LocalClient me;
    /**
     * The nanoTime at which the next tick is due.
     */
    private long next = System.nanoTime();

    private ClientHarness(GameHarness game, String name) {
        this.game = game;
        this.me = LocalClient.join(game.server, name);
    }

    /** A server (server.toml, null: none) with "Alice" joined and her messenger on. */
    static ClientHarness start() throws Exception {
        ClientHarness h = start(null, "Alice");
        h.until(Session::on);
        h.tick(5);
        return h;
    }

    /** A server, and the named local player joined; the session may still be off. */
    static ClientHarness start(String serverToml, String name) throws Exception {
        return new ClientHarness(GameHarness.start(serverToml), name);
    }

    static Minecraft mc() { return LocalClient.minecraft(); }

    /** One client tick and frame, 50 ms after the last. */
    void tick() {
        long wait = next - System.nanoTime();
        if (wait > 0) {
            try {
                // The wait is split into whole milliseconds and the nanosecond remainder. For
                // example, 12_345_678 ns becomes 12 ms plus 345_678 ns.
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // If the client fell behind, the next tick is due now rather than at the old slot, so
        // missed ticks are not replayed in a burst. For example, due at 0 with now at 200 ms:
        // max(0, 150) + 50 = 200. The following tick runs at once, and later ticks are 50 ms apart
        // again.
        next = Math.max(next, System.nanoTime() - 50_000_000L) + 50_000_000L;
        LocalClient.step();
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Runs the client until the condition holds (up to 15 s). */
    void until(BooleanSupplier condition) {
        // The condition is checked before each tick, so one that already holds returns without
        // ticking. The limit is 301 ticks of 50 ms, about 15 s.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 300) throw new AssertionError("timed out waiting; the frame:\n" + frame());
            tick();
        }
    }

    /** Runs the client until the last frame shows the text; the frame. */
    String untilShown(String text) {
        until(() -> frame().contains(text));
        return frame();
    }

    /** The last frame as lines of text. */
    String frame() {
        GuiGraphicsExtractor f = LocalClient.frame;
        // Returns an empty string until a frame has been drawn.
        return f == null ? "" : f.shown();
    }

    /** Where the last frame drew a text containing this part (the first one from the top), or null. */
    Drawn find(String part) {
        GuiGraphicsExtractor f = LocalClient.frame;
        return f == null ? null : f.drawn().stream().filter(d -> d.text().contains(part)).findFirst().orElse(null);
    }

    /** Types into the chat screen, opening it as the T key does. */
    ClientHarness type(String text) {
        LocalClient.type(text);
        return this;
    }

    /** Presses a key (SDL scancode). */
    ClientHarness key(int key) {
        LocalClient.key(key);
        return this;
    }

    ClientHarness enter() {
        // SDL scancode 40 is Return.
        return key(40);
    }

    /** Types the line and sends it with Enter, then a tick. */
    void send(String line) {
        type(line).enter().tick();
    }

    /** Moves the pointer there; the next frame is drawn hovering it. */
    void hover(double x, double y) {
        mc().mouseHandler.move(x, y);
        tick();
    }

    /** A click (0 left, 1 right) at a GUI position, then a tick. */
    void click(double x, double y, int button) {
        // Maps 0 (left) to 1, 1 (right) to 3, and 2 to 2.
        MouseButtonEvent e = new MouseButtonEvent(x, y, new int[] {1, 3, 2}[button]);
        mc().mouseHandler.press(e);
        mc().mouseHandler.release(e);
        tick();
    }

    /** Left-clicks the text where the last frame drew it (waiting for it to show). */
    void click(String part) {
        click(part, 0);
    }

    void click(String part, int button) {
        until(() -> find(part) != null);
        // Looked up again because the wait keeps no result. No tick runs in between, so the frame
        // is the same.
        Drawn d = find(part);
        // Aims 2 px into the matched part, past the width of the text before it, and 4 px below
        // the line's top.
        click(d.x() + 2 + mc().font.width(d.text().substring(0, d.text().indexOf(part))), d.y() + 4, button);
    }

    /** In the open chat screen, clicks the side tab whose tooltip shows the title ("Game chat", a DM's
     *  player name, "New direct message" for the "+"): it hovers down the tab column until it shows. */
    void tab(String title) {
        // Steps down the tab column at x 14 in 11 px steps until the tooltip shows the title.
        for (int y = 10; y < 330; y += 11) {
            hover(14, y);
            // The tooltip alone: a feed line sliding in with the chat screen can pass x 37 too.
            if (LocalClient.frame.drawn().stream().anyMatch(d -> d.x() == 37 && d.text().equals(title))) {
                click(14, y, 0);
                return;
            }
        }
        throw new AssertionError("no tab \"" + title + "\" in the frame:\n" + frame());
    }

    /** The react button's top left beside the bubble of message id, as ChatUi recorded it in the last frame
     *  (it works while the bubble is hovered; the quick row opens above it, the heart first). */
    float[] reactButton(long id) {
        try {
            // ChatUi's static bubble list is private, so it is read by reflection. Each entry is
            // read through its mid and button accessors.
            Field f = ChatUi.class.getDeclaredField("bubbles");
            f.setAccessible(true);
            for (Object b : (List<?>) f.get(null)) {
                if ((int) part(b, "mid") == id) return new float[] {(float) part(part(b, "button"), "x0"), (float) part(part(b, "button"), "y0")};
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no bubble for message " + id + " in the frame:\n" + frame());
    }

    /**
     * Calls a no-argument accessor by name. setAccessible is needed because the record types are
     * not public.
     */
    private static Object part(Object record, String name) throws ReflectiveOperationException {
        Method m = record.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(record);
    }

    /** Turns the wheel at a GUI position (positive: up), then a tick. */
    void scroll(double x, double y, double dy) {
        mc().mouseHandler.scroll(x, y, dy);
        tick();
    }

    /** The player leaves and the server stops. */
    @Override
    public void close() {
        // The player leaves before the server stops.
        me.leave();
        game.close();
    }
}
