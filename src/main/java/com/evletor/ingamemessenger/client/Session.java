package com.evletor.ingamemessenger.client;

import com.evletor.ingamemessenger.Net;
import com.evletor.ingamemessenger.Platform;
import com.evletor.ingamemessenger.core.protocol.Packets;
import com.evletor.ingamemessenger.core.protocol.Protocol;
import com.evletor.ingamemessenger.mixin.ChatComponentAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;

/**
 * Tracks on which connection the mod handshake was answered, and clears the chat
 * when the connection changes.
 */
public final class Session {
    /** How long the client waits for an answer before calling the server modless. */
    private static final int WAIT_TICKS = 100;
    /** Hellos are repeated twice more while waiting. */
    private static final int HELLO_TICKS = 20;
    private static final int HELLO_AGAIN_TICKS = 60;

    /** The mod went active on this connection. */
    private static Object welcomed;
    /** The server's protocol matched this client's on this connection. */
    private static Object matched;
    /** A welcome arrived on this connection at all. */
    private static Object answered;
    private static Object current;
    private static Object last;
    private static int ticks;
    /** The chat backlog captured when the mod went active, newest first. */
    static List<Component> pendingEarly;

    private Session() {}

    static void init() {
        // Connections are compared by identity, so state stored for an old connection never
        // applies to a new one.
        Net.serverReady = Session::on;
        Net.serverHasMod = () -> {
            Object c = Minecraft.getInstance().getConnection();
            // True once the server sent a welcome, even if its protocol differs from this
            // client's.
            return c != null && c == answered;
        };
    }

    public static boolean on() {
        Object c = Minecraft.getInstance().getConnection();
        return c != null && c == welcomed;
    }

    /** Clears the chat and messenger state on a connection change. */
    static void sync() {
        Object c = Minecraft.getInstance().getConnection();
        // A null connection doesn't count as a change, so the chat is cleared only when the next
        // connection appears.
        if (c != null && c != last) {
            // Nothing is cleared on the first connection of the session.
            if (last != null) {
                Minecraft.getInstance().gui.hud.getChat().clearMessages(false);
                Messenger.reset();
                ClientEvents.loggedOut();
            }
            last = c;
        }
    }

    static void onWelcome(Packets.Welcome w) {
        // Synced first so a welcome on a new connection clears the old state before recording this
        // one.
        sync();
        Minecraft mc = Minecraft.getInstance();
        Object c = mc.getConnection();
        if (c == null) return;
        answered = c;
        // Answer with our own protocol and mod version.
        Net.toServer(new Packets.Hello(Protocol.VERSION, Platform.get().modVersion()));
        // Only an exact protocol match arms activation; on mismatch the mod stays inactive and the
        // player gets a notice.
        if (w.protocol().equals(Protocol.VERSION)) {
            matched = c;
        } else {
            notice(Component.translatable("ingamemessenger.server.other_version",
                    w.version(), Platform.get().modVersion()));
        }
    }

    static void onFeatures() {
        Object c = Minecraft.getInstance().getConnection();
        // Needs a matched protocol on this very connection; the welcomed check makes repeats a
        // no-op.
        if (c != null && c == matched && welcomed != c) {
            welcomed = c;
            ModCompat.tick();
        }
    }

    /**
     * Activates the mod on this connection and captures the whole chat backlog,
     * newest first, into {@link #pendingEarly}.
     */
    static void onSnapshot() {
        Object c = Minecraft.getInstance().getConnection();
        if (c != null && c == matched && welcomed != c) {
            welcomed = c;
            ModCompat.tick();
            List<GuiMessage> all =
                    ((ChatComponentAccessor)
                            Minecraft.getInstance().gui.hud.getChat()).ingamemessenger$allMessages();
            List<Component> early = new ArrayList<>();
            // Walks the list from the end; the captured list is the reverse of the stored order.
            for (int i = all.size() - 1; i >= 0; i--) early.add(all.get(i).content());
            pendingEarly = early;
        }
    }

    static void tick() {
        sync();
        Minecraft mc = Minecraft.getInstance();
        Object c = mc.getConnection();
        // The tick counter restarts for every new connection, including going back to null.
        if (c != current) {
            current = c;
            ticks = 0;
        }
        // Re-send the hello while waiting for an answer.
        if (c != null && answered != c && ticks <= WAIT_TICKS && (ticks + 1 == HELLO_TICKS || ticks + 1 == HELLO_AGAIN_TICKS)) {
            Net.toServer(new Packets.Hello(Protocol.VERSION, Platform.get().modVersion()));
        }
        // Increments only up to 101, so the notice check fires exactly once per connection, on the
        // tick ticks passes 100.
        if (c != null && ticks <= WAIT_TICKS && ++ticks > WAIT_TICKS) {
            // No welcome at all means no mod; a matched welcome with no features or snapshot means
            // the server mod didn't come up.
            if (answered != c) notice(Component.translatable("ingamemessenger.server.missing"));
            else if (matched == c && welcomed != c) notice(Component.translatable("ingamemessenger.server.unreachable"));
        }
    }

    /** Adds a gray server notice to the chat, unless notices are turned off. */
    private static void notice(Component text) {
        // Checked at show time, so turning notices off also suppresses pending ones.
        if (!Prefs.serverNotices()) return;
        Compat.addToChat(Minecraft.getInstance().gui.hud.getChat(),
                text.copy().withStyle(ChatFormatting.GRAY), null, null);
    }
}
