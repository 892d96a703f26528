/*
 * Turns a messenger entry into a PollInfo, reading the options, question and multi flag from JSON
 * keys o, q and m, plus serialized counts and the player's vote mask. drawPoll then draws each
 * option as a two-line row above a footer: checkbox, truncated label, percentage and proportion
 * bar. Each row is also registered as a click zone through ChatUi.pollOption, using the same
 * rectangle as its hover highlight.
 */
package com.evletor.ingamemessenger.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Отрисовка блока голосования под облаком. {@see ChatUi} */
final class ChatPolls {
    private ChatPolls() {}

    static final int POLL_W = 170;

    /** Данные голосования */
    static final class PollInfo {
        final int mid;
        final String question;
        final List<String> options;
        final boolean multi;
        int[] counts;
        int voters;
        /**
         * Bit i set means option i is voted; e.g. 0b101 marks options 0 and 2.
         */
        int mine; // битовая маска моих голосов по вариантам

        PollInfo(int mid, String question, List<String> options, boolean multi) {
            this.mid = mid;
            this.question = question;
            this.options = options;
            this.multi = multi;
            // Counts start as zeros sized to the options and stay so if parsing fails.
            counts = new int[options.size()];
        }

        /** Разобрать счётчики голосов вида "a,b,c;voters" */
        void counts(String data) {
            // "3,1,0;4" gives counts {3,1,0} and voters 4. Extra numbers are ignored and missing
            // ones keep old values. A null or malformed string throws, the exception is swallowed,
            // and values parsed before the failure remain.
            try {
                String[] p = data.split(";");
                String[] c = p[0].split(",");
                for (int i = 0; i < counts.length && i < c.length; i++) counts[i] = Integer.parseInt(c[i].trim());
                voters = Integer.parseInt(p[1].trim());
            } catch (RuntimeException ignored) {}
        }
    }

    static PollInfo of(Messenger.Entry e) {
        List<String> opts = new ArrayList<>();
        // Missing keys yield no options, an empty question and single choice.
        if (e.body.has("o")) e.body.getAsJsonArray("o").forEach(x -> opts.add(x.getAsString()));
        PollInfo pi = new PollInfo((int) e.id, e.body.has("q") ? e.body.get("q").getAsString() : "",
            opts, e.body.has("m") && e.body.get("m").getAsBoolean());
        pi.counts(e.pollCounts);
        pi.mine = e.myVote;
        return pi;
    }

    static void drawPoll(GuiGraphicsExtractor g, PollInfo pi, int x, int footY, int lineH, float a) {
        Font font = Minecraft.getInstance().font;
        int n = pi.options.size();
        int total = 0;
        // The total is the sum of votes, not voters, so in multi polls percentages are shares of
        // votes cast.
        for (int c : pi.counts) total += c;
        for (int i = 0; i < n; i++) {
            // каждый вариант занимает две строки над подвалом
            int y = footY - (n - i) * 2 * lineH;
            boolean chosen = (pi.mine >> i & 1) != 0;
            boolean over = ChatUi.over(x - 3, y - 1, POLL_W + 6, 2 * lineH - 1);
            if (over) Panel.round(g, x - 3, y - 1, POLL_W + 6, 2 * lineH - 1, 5,
                ((int) (a * 28) << 24) | 0xFFFFFF);
            int c = (int) (a * 255) << 24;
            if (chosen) {
                // On an 8 px box, radius 4 makes a circle for single choice and radius 2 a rounded
                // square for multi.
                Panel.round(g, x, y + 1, 8, 8, pi.multi ? 2 : 4, c | 0x7B68FF);
                Panel.drawIcon(g, "check1", x + 1, y + 2, 6, c | 0xFFFFFF);
            } else {
                Panel.round(g, x, y + 1, 8, 8, pi.multi ? 2 : 4, ((int) (a * 96) << 24) | 0xC8CCD8);
                Panel.round(g, x + 1, y + 2, 6, 6, pi.multi ? 1 : 3, ((int) (a * 255) << 24) | 0x1E2333);
            }
            // One of 3 votes rounds to 33, so percentages may not sum to 100.
            int pct = total == 0 ? 0 : Math.round(pi.counts[i] * 100f / total);
            String ps = pct + "%";
            int pw = font.width(ps);
            // The label width leaves room for the icon offset and the percent text.
            Gfx.text(g, font, font.plainSubstrByWidth(pi.options.get(i), POLL_W - 18 - pw),
                x + 12, y + 1, c | 0xF2F3F7, false);
            // процент справа
            Gfx.text(g, font, ps, x + POLL_W - pw, y + 1, c | (chosen ? 0xC9C0FF : 0xC8CCD8), false);
            // тонкая полоса доли
            int by = y + 11, bw = POLL_W - 12;
            Panel.round(g, x + 12, by, bw, 3, 1, (int) (a * 48) << 24 | 0xFFFFFF);
            // The fill is at least 3 px so small nonzero shares stay visible; e.g. bw 158 with 1
            // of 3 votes gives 53.
            if (pi.counts[i] > 0) Panel.round(g, x + 12, by,
                Math.max(3, Math.round((float) (bw * pi.counts[i]) / Math.max(1, total))), 3, 1,
                c | (chosen ? 0x9C8CFF : 0x7B68FF));
            ChatUi.pollOption(pi.mid, i, x - 3, y - 1, POLL_W + 6, 2 * lineH - 1);
        }
        String foot = Component.translatable("ingamemessenger.poll.votes", pi.voters).getString()
            + (pi.multi ? " · " + Component.translatable("ingamemessenger.poll.several").getString() : "");
        Gfx.text(g, font, foot, x, footY, (int) (a * 224) << 24 | 0xA8AFBF, false);
    }
}
