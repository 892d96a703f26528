package com.evletor.ingamemessenger.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * The seam the chat mixins reach through to the messenger. Each method is a
 * thin delegation so the mixins never grow logic of their own.
 */
public final class ChatHooks {
    private ChatHooks() {}

    /** True when the messenger session is on. */
    public static boolean on() {
        return Session.on();
    }

    /** Whether a bound chat type is a plain chat line ({@code chat} or {@code raw}) while on. */
    public static boolean ownChatLine(ChatType.Bound type) {
        // While off, no chat type is claimed, so vanilla handles every line.
        if (!on()) return false;
        var key = type.chatType().unwrapKey().orElse(null);
        if (key == null) return false;
        var path = key.identifier().getPath();
        // Only the vanilla chat key or any type whose path is "raw" counts, whatever its
        // namespace.
        if (key.equals(ChatType.CHAT) || path.equals("raw")) return true;
        return false;
    }
    public static double scaleMul() { return on() ? ChatMotion.scaleMul() : 1.0; }
    public static int clampWidth(int w) { return on() ? ChatMotion.clampWidth(w) : w; }
    /**
     * Unlike most neighbours this one isn't gated on on(); ChatMotion gets the call either way.
     */
    public static int chatHeightPx(ChatComponent chat) { return ChatMotion.chatHeightPx(chat); }
    public static float shiftX(ChatComponent chat) { return on() ? ChatMotion.shiftX(chat) : 0f; }
    public static float shiftY() { return on() ? ChatMotion.shiftY() : 0f; }
    public static void tickShiftY(ChatComponent chat) { ChatMotion.tickShiftY(chat); }
    public static boolean viewing() { return on() && ChatMotion.viewing(); }
    public static void drawShade(GuiGraphicsExtractor g, ChatComponent chat) {
        ChatMotion.drawShade(g, chat);
    }
    public static void hiddenForSearch(GuiGraphicsExtractor g, ChatComponent chat) {
        ChatMotion.hiddenForSearch(g, chat);
    }

    /** A line the chat screen sends, as the messenger turns it ("" sends nothing). */
    public static String send(String line) { return on() ? ChatInput.send(line) : line; }

    /** A character typed in the chat screen; true when the search took it. */
    public static boolean searchChar(int c) {
        return on() && Minecraft.getInstance().gui.screen() instanceof ChatScreen && ChatInput.searchChar((char) c);
    }

    /** Draws our feed in place of the chat. */
    public static void feed(ChatComponent chat,
            GuiGraphicsExtractor g, int ticks, boolean focused) {
        Feed.render(chat, g, ticks, focused);
    }

    /**
     * An incoming chat line. The install notice is always taken; otherwise,
     * while on, the line is routed into the messenger.
     *
     * @return whether the line was taken.
     */
    public static boolean take(Component content) {
        // Session state is synced before on() is read, so the check below sees the current state.
        Session.sync();
        // The install notice is matched either as a translatable key or by its insertion tag, and
        // is always swallowed, even while off.
        if (content.getContents() instanceof TranslatableContents t
                && t.getKey().equals("ingamemessenger.plain.install")
                || "ingamemessenger.plain.install".equals(content.getStyle().getInsertion()))
            return true;
        if (!on()) return false;
        Messenger.line(content);
        return true;
    }
}
