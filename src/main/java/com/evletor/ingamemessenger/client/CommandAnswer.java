package com.evletor.ingamemessenger.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.util.FormattedCharSequence;

/** The answer to a /command sent while a messenger channel is open: the game lines that come back
 *  right after it, on a card above the chat line (the game channel shows them itself). */
final class CommandAnswer {
    /** Lines this soon after the command answer it; the card stays this long after the last one. */
    private static final long WAIT_MS = 2_000, SHOWN_MS = 8_000;
    private static final int MAX_LINES = 8;
    private static String command = "";
    private static long sentMs;
    private static Messenger.Entry answer;

    private CommandAnswer() {}

    static void sent(String command) {
        // Clears the previous answer, so only lines after this command can fill the card; the wait
        // window starts now.
        CommandAnswer.command = command;
        sentMs = System.currentTimeMillis();
        answer = null;
    }

    /** A game line was stored; a folded entry comes again with each line it takes in. */
    static void line(Messenger.Entry e) {
        // Each line within WAIT_MS replaces the one before, so the card shows the last entry to
        // arrive.
        if (System.currentTimeMillis() - sentMs < WAIT_MS) answer = e;
    }

    static void draw(GuiGraphicsExtractor g, ChatScreen screen, int mx, int my) {
        Messenger.Chan c = Messenger.open();
        // SHOWN_MS counts from the answer's arrival, not from the command. The game channel shows
        // the lines itself, so the card is hidden there.
        if (answer == null || c == null || c.game || System.currentTimeMillis() - answer.arrived > SHOWN_MS) return;
        Font font = Minecraft.getInstance().font;
        int x = ChatInput.fieldX(screen.width) + 10, w = ChatInput.fieldW(screen.width) - 20;
        // 12 leaves 6 pixels on each side, matching the text's x + 6.
        List<FormattedCharSequence> lines = font.split(answer.raw, w - 12);
        lines = lines.subList(Math.max(0, lines.size() - MAX_LINES), lines.size()); // the end of a long answer
        // One 10-pixel row for the command plus one per line, and 6 for padding: 3 lines give 4 *
        // 10 + 6 = 46.
        int h = (lines.size() + 1) * 10 + 6;
        // Above the reply bar, and above the docked sticker panel while it is up.
        int y = ChatInput.fieldY(screen.height) - ChatInput.barH() - 4 - h
                - (Panel.open && !Panel.centered && !Panel.command ? Panel.panelHeight() + 5 : 0);
        Gfx.push(g);
        Gfx.raise(g, 400f);
        ChatInput.glassBox(g, x, y, w, h);
        Gfx.text(g, font, font.plainSubstrByWidth(command, w - 12), x + 6, y + 4, 0xFF9C8CFF, false);
        for (int i = 0; i < lines.size(); i++) Gfx.text(g, font, lines.get(i), x + 6, y + 14 + i * 10, 0xFFF2F3F7);
        Gfx.pop(g);
    }
}
