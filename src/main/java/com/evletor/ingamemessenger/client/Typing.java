package com.evletor.ingamemessenger.client;

import com.evletor.ingamemessenger.core.protocol.Packets;
import com.evletor.ingamemessenger.mixin.ChatScreenAccessor;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;

/** "Is typing…" on the client: reports our own activity in the chat input and shows the names of teammates
 *  who are typing in the open conversation. */
final class Typing {

    private Typing() { }

    /**
     * The server turns this off through onFeatures. When it is off, both typing switches are
     * disabled and nothing is sent or shown.
     */
    static boolean serverOn = true;
    private static boolean sent; private static long sentMs; private static final long KEEP_ALIVE = 3000;

    /** Reports our own typing to the server, re-sent every 3 seconds while it lasts. */
    static void tick(Minecraft mc) {
        boolean want = false;
        if (mc.gui.screen() instanceof ChatScreen chat
                && serverOn && Prefs.showMyTyping() && mc.getConnection() != null) {
            String v = ((ChatScreenAccessor) chat).ingamemessenger$input().getValue();
            // Typing is not reported for blank input, for commands, during a search, or when no
            // conversation is open.
            want = !v.isBlank() && !v.startsWith("/") && !ChatInput.searching() && Messenger.open() != null;
        }
        long now = System.currentTimeMillis();
        // A report is sent when typing starts and then again at least every 3 seconds while it
        // goes on, so the server can keep the status alive.
        if (want && (!sent || now - sentMs > KEEP_ALIVE)) { Messenger.typing(); sent = true; sentMs = now; }
        else if (!want && sent) sent = false; // nothing is sent when typing stops
    }

    /** First teammate currently typing here, or null. */
    static String first() { List<String> h = here(); return h.isEmpty() ? null : h.get(0); }

    private static List<String> here() { return Messenger.typingHere(); }
    static void onFeatures(Packets.Features f) { serverOn = f.typing(); }

    static boolean showing() { return serverOn && Prefs.seeTyping() && !here().isEmpty(); }

    static void reset() { sent = false; }

    static void render(GuiGraphicsExtractor g, int x, int y) {
        long now = System.currentTimeMillis();
        List<String> names = here();
        if (names.isEmpty() || !serverOn || !Prefs.seeTyping()) return;
        // One or two names are shown in full. Three or more fall back to a generic label.
        Component label = names.size() == 1 ? Component.translatable("ingamemessenger.typing.one", names.get(0))
                : names.size() == 2 ? Component.translatable("ingamemessenger.typing.two", names.get(0), names.get(1))
                : Component.translatable("ingamemessenger.typing.many");
        Font font = Minecraft.getInstance().font;
        final float k = Panel.smallScale(); // small caption scale
        Gfx.push(g); Gfx.move(g, x, y, 400); Gfx.scale(g, k, k);
        int w = font.width(label);
        Gfx.text(g, font, label, 0, 0, 0xFFB8BECC, true);
        // animated dots after the label
        int phase = (int) ((now / 300) % 4);
        for (int i = 0; i < 3; i++) {
            int a = i < phase ? 255 : 80;
            g.fill(w + 2 + i * 3, 6, w + 4 + i * 3, 8, (a << 24) | 0x00B8BECC);
        }
        Gfx.pop(g);
    }
}
