/*
 * Renders the messenger feed over the vanilla chat area, then answers hover and click queries
 * against what was last drawn. render walks the entry list from newest to oldest. For each entry,
 * box and layout build a Box deciding the date header, name row, face, wrapped lines and width,
 * and draw paints that Box upward from a bottom baseline, returning its top. While focused, each
 * frame refills texts, quotes, offsets and the frame-transform fields, which styleAt, click and
 * the quote-jump logic read afterwards. Scrolling is the pair target/at: scroll and toBottom set
 * target, and render eases at toward it.
 */
package com.evletor.ingamemessenger.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.cursor.CursorTypes;
import com.evletor.ingamemessenger.core.text.ChatText;
import com.evletor.ingamemessenger.mixin.ChatScreenAccessor;
import com.evletor.ingamemessenger.mixin.GuiGraphicsAccessor;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.ChatVisiblity;

/** The messenger chat feed drawn over the vanilla chat: avatars, grouping,
 *  reactions, quotes and scrolling. */
final class Feed {
    /**
     * Metrics in chat-scaled pixels: AV is where bubbles start, past the avatar column; GAP spaces
     * entries inside a run and RUN_GAP spaces runs. The BUBBLE colours are RGB only, and
     * BUBBLE_ALPHA is the base alpha that bubble raises.
     */
    private static final int AV = 29, FACE = 16, PAD = 8, PAD_V = 3, LINE = 10,
            GAP = 3, RUN_GAP = 7, DATE_H = 16, BUBBLE = 0x1E2333, BUBBLE_MINE = 0x33287A,
            BUBBLE_SYSTEM = 0x15181F, BUBBLE_ALPHA = 0xA8;
    /**
     * Overlay lifetime after arrival; draw alpha fades over the final second, e.g. age 9500 ms
     * gives 0.5 and 10000 ms gives 0.
     */
    private static final long SHOWN_MS = 10_000;
    /**
     * Extra height for a quote row inside a bubble, and for the reaction pill row under it.
     */
    private static final int QUOTE_H = 13, RX_H = 14;

    private Feed() {}

    /**
     * target is the wanted scroll offset up from the newest entry, and at is the eased offset
     * actually drawn. lastFrame times the easing, unseen counts arrivals while scrolled up, and
     * open mirrors focus for this frame.
     */
    private static float target, at;
    private static long lastFrame;
    private static int unseen;
    private static boolean open;

    /**
     * h covers the date header, quote and reaction rows too; w excludes padding (draw adds PAD
     * twice), except for stickers, where w is the sticker width itself.
     */
    private record Box(Messenger.Entry e, int h, boolean named, boolean face, boolean date,
            List<FormattedCharSequence> lines, int w, boolean timeRow) {}

    /**
     * Paints one entry whose bottom edge is y and returns its top. Reaction pills take the bottom,
     * the bubble sits above them and the date header fills the box's first DATE_H pixels; a scales
     * every alpha.
     */
    private static int draw(GuiGraphicsExtractor g, Box b, int y, int chatW, float a, Font font) {
        Messenger.Entry e = b.e();
        int top = y - b.h();
        if (b.date()) ChatDates.drawDate(g, ChatDates.dayOf(e.time), top + 2, chatW, a);
        // White with alpha from a, e.g. a = 0.5 gives 0x7FFFFFFF.
        int textCol = ((int) (a * 255) << 24) | 0xFFFFFF;
        boolean right = onRight(e);
        // Stickers have no body bubble; only a name tag bubble and a time chip in the sticker's
        // corner.
        if ("sticker".equals(e.kind)) {
            Library.Sticker st = sticker(e);
            int sh = stickerH();
            int sw = b.w();
            int sx = right ? chatW - 2 - sw : AV;
            List<Messenger.Reaction> rx = reactions(e);
            if (!rx.isEmpty()) {
                // 11 + GAP equals RX_H, the height box reserved for pills.
                drawReactions(g, e, rx, sx, y, a, font); y -= 11 + GAP;
            }
            int sy = y - sh;
            if (b.named()) {
                Component name = ChatDecor.nameLine(e.name);
                int nw = font.width(name);
                // The name tag bubble is LINE + 4 tall, the same amount layout added to a named
                // sticker's height.
                bubble(g, sx - PAD, sy - LINE - 4 - PAD_V, nw + PAD * 2, LINE + 4, BUBBLE, a);
                Gfx.text(g, font, name, sx, sy - LINE - 4, textCol, false);
            }
            // A sticker the library lacks becomes a translucent placeholder of the same size.
            if (st != null) Library.draw(g, st, sx, sy, sw, sh, a);
            else Panel.round(g, sx, sy, sw, sh, 8, (((int) (a * 0x80)) << 24) | 0x1B1F2A);
            String t = timeOf(e);
            int tw = ChatDates.timeWidth(t) + 8;
            Panel.round(g, sx + sw - tw - 2, y - 11, tw, 9, 4, ((int) (a * 0x90)) << 24);
            ChatDates.smallText(g, t, sx + sw - tw + 2, y - 9, ((int) (a * 0xE0)) << 24 | 0xE4E6EE);
        } else {
        // Reactions are read first so that bh can exclude RX_H exactly when pills exist.
        List<Messenger.Reaction> rx = reactions(e);
        if (!rx.isEmpty()) {
            drawReactions(g, e, rx, right ? chatW - 2 - (b.w() + PAD * 2) : AV - PAD, y, a, font);
            y -= RX_H;
        }
        int bw = b.w() + PAD * 2;
        // The date header and pill row lie outside the bubble.
        int bh = b.h() - (b.date() ? DATE_H : 0) - (rx.isEmpty() ? 0 : RX_H);
        int bx = right ? chatW - 2 - bw : AV - PAD;
        int by = y - bh;
        // Incoming text that ChatDecor.mentionsMe flags gets its own fill, but non-player entries
        // take BUBBLE_SYSTEM first.
        boolean mentioned = !e.mine() && "text".equals(e.kind)
                && ChatDecor.mentionsMe(Component.literal(e.text()), e.name);
        // Entries with a non-empty nonce draw at 60% opacity. The tail points toward the entry's
        // side and appears only on the last entry of a run.
        bubble(g, bx, by, bw, bh,
                !isPlayer(e) ? BUBBLE_SYSTEM : mentioned ? 0x332A5C : e.mine() ? BUBBLE_MINE : BUBBLE,
                e.nonce.isEmpty() ? a : a * 0.6F, b.face() ? (right ? 1 : -1) : 0);
        int tx = bx + PAD;
        int ty = by + PAD_V + 1;
        if (b.named()) {
            text(g, font, nameOf(e).getVisualOrderText(), tx, ty, textCol);
            ty += LINE;
        }
        Component q = quote(e);
        if (q != null) {
            // Quote chip width is its text plus 6, capped to the bubble's inner width.
            int qw = Math.min(font.width(q) + 6, bw - PAD * 2);
            Panel.round(g, tx - 3, ty - 1, qw + 4, 11, 4, ((int) (a * 0x26)) << 24 | 0xFFFFFF);
            // Stored in unscaled feed coordinates, the same space clickQuote converts the mouse
            // into.
            if (open) quotes.add(new long[] {Messenger.replyOf(e), tx - 3, ty - 1, qw + 4, 11});
            String[] qi = ChatReplies.replyInfo((int) Messenger.replyOf(e));
            g.fill(tx - 2, ty, tx, ty + 9, ((int) (a * 0xFF)) << 24
                    | (qi != null && qi[0] != null ? ChatDecor.nameColor(qi[0]) : 0x8E95A6));
            // A quote that fits in qw - 2 keeps its styling; otherwise the plain string is cut to
            // qw - 8 plus an ellipsis, losing the author colour.
            Gfx.text(g, font, font.plainSubstrByWidth(q.getString(), qw - 2).length()
                    >= q.getString().length() ? q
                    : Component.literal(font.plainSubstrByWidth(q.getString(), qw - 8) + "…")
                            .withStyle(st -> st.withColor(0xB8BECC)), tx + 3, ty, textCol, false);
            ty += QUOTE_H;
        }
        // Only text entries are checked for a location, and a parsed location replaces the wrapped
        // lines.
        ChatText.Location loc = "text".equals(e.kind) ? ChatText.parseLocation(e.text()) : null;
        if (loc != null) {
            ChatLocations.drawLoc(g, loc, tx, ty - 1, a);
        } else if ("voice".equals(e.kind)) {
            ChatVoiceNotes.drawVoice(g, voiceOf(e), e.name, tx, ty - 1, a);
        } else if ("images".equals(e.kind)) {
            ChatAlbums.AlbumInfo ai = albumOf(e);
            // Albums are centred in the bubble; the lines drawn after them are the caption lines
            // from layout.
            int ax = bx + (bw - ai.width()) / 2;
            ChatAlbums.drawAlbum(g, ai, e.name, ax, ty - 1, a);
            ty += ai.height() + PAD_V;
        }
        if (!"voice".equals(e.kind) && loc == null) {
            for (FormattedCharSequence l : b.lines()) {
                text(g, font, l, tx, ty, textCol);
                ChatDecor.drawInlineEmoji(g, font, l, tx, ty, a);
                ty += LINE;
            }
        }
        if ("poll".equals(e.kind)) {
            ChatPolls.PollInfo pi = ChatPolls.of(e);
            // The y adds 3 plus two LINE heights per option, the same n * 2 * LINE that layout
            // reserved.
            ChatPolls.drawPoll(g, pi, tx, ty + 3 + pi.options.size() * 2 * LINE, LINE, a);
        }
        String t = timeOf(e);
        boolean checks = checks(e);
        // Right-aligned inside the bubble and measured with a " ✓✓" suffix when checks show, so
        // the icon fits after the time.
        float timeX = bx + bw - PAD - ChatDates.timeWidth(t + (checks ? " ✓✓" : "")) + 2;
        // Always on the bubble's bottom row; layout made room there either on the last line or on
        // an extra row.
        float timeY = y - PAD_V - 7;
        ChatDates.drawTime(g, t, timeX, timeY, a);
        if (checks) {
            Messenger.Chan c = Messenger.channels.get(e.channel);
            // Read once the peer's read marker reaches this entry's id.
            boolean read = c != null && e.id <= c.peerRead;
            Panel.drawIcon(g, read ? "check2" : "check1",
                    timeX + ChatDates.timeWidth(t + " ") - 1, timeY - 2.5F, 9,
                    ((int) (a * 0xF0)) << 24 | (read ? 0x6CC6FF : 0x8E95A6));
        }
        }
        // Bubble hit area, for every bubble kind (stickers too).
        if (e.id > 0 && isPlayer(e)
                && Messenger.channels.containsKey(e.channel)) {
            // Repeats draw's geometry: stickers use their raw width from AV, other bubbles the
            // padded width from AV - PAD. y is already above the pills.
            int bbw = b.w() + PAD * 2;
            int bbh = b.h() - (b.date() ? DATE_H : 0) - (reactions(e).isEmpty() ? 0 : RX_H);
            int bbx = "sticker".equals(e.kind) ? (right ? chatW - 2 - b.w() : AV)
                    : (right ? chatW - 2 - bbw : AV - PAD);
            // ChatUi.bubble takes corner coordinates, not width and height.
            ChatUi.bubble((int) e.id, bbx, y - bbh, bbx
                    + ("sticker".equals(e.kind) ? b.w() : bbw), y);
        }
        // Quote-jump flash: a translucent strip over the jump target that fades out.
        if (e.id == flashId && e.id > 0) {
            // Fades linearly over 1500 ms; e.g. 750 ms after the jump f = 0.5.
            float f = 1F - (System.currentTimeMillis() - flashAt) / 1500F;
            if (f > 0) {
                g.fill(AV - PAD - 2, top + (b.date() ? DATE_H : 0) - 1, chatW, y + 1,
                        (int) (f * a * 0x40) << 24 | 0x9C8CFF);
            }
        }
        // Only the last, left-aligned entry of a run gets a face. Click regions are added only for
        // other players while focused.
        if (b.face() && !onRight(e)) {
            if (isPlayer(e)) {
                Faces.drawFace(g, e.sender, e.name, 0, y - FACE, a);
                if (open && !e.mine()) {
                    ChatUi.face(e.sender, e.name, 0, y - FACE, FACE, FACE);
                }
            } else ServerIcon.draw(g, 0, y - FACE, FACE, a);
        }
        return top;
    }

    /**
     * Own messages move right only while focused with the preference on; the overlay is always
     * left-aligned.
     */
    private static boolean onRight(Messenger.Entry e) {
        return open && e.mine() && Prefs.ownRight();
    }

    /**
     * Entries form a run if they are under two minutes apart on the same day and are either both
     * non-player or from equal senders. Two messages 90 s apart across midnight split, because
     * dayOf differs.
     */
    private static boolean sameRun(Messenger.Entry a, Messenger.Entry b) {
        return a != null && b != null && Math.abs(a.time - b.time) < 120_000
                && ChatDates.dayOf(a.time) == ChatDates.dayOf(b.time)
                && (!isPlayer(a) && !isPlayer(b)
                || isPlayer(a) && isPlayer(b) && a.sender.equals(b.sender));
    }

    private static Component nameOf(Messenger.Entry e) {
        return isPlayer(e) ? ChatDecor.nameLine(e.name)
                : Component.literal(ServerIcon.name()).withStyle(s -> s.withBold(true)
                        .withColor(0xC8CCD8));
    }

    private static boolean isPlayer(Messenger.Entry e) {
        // A sender alone is not enough; "system" and "line" kinds never count as player entries.
        return e.sender != null && !"system".equals(e.kind) && !"line".equals(e.kind);
    }

    /**
     * Source text for wrapping: text gets link and mention styling, voice, images and poll get
     * short summaries, and other kinds use raw.
     */
    private static Component textOf(Messenger.Entry e) {
        return switch (e.kind) {
            case "text" -> ChatDecor.highlightMentions(ChatDecor.links(Component.literal(Messenger.body(e))));
            // Seconds round with a floor of 1, e.g. 400 ms gives "▶ 1 s" and 2600 ms "▶ 3 s";
            // without "ms" only the arrow shows.
            case "voice" -> Component.literal("▶ " + (e.body.has("ms")
                    ? Math.max(1, Math.round(e.body.get("ms").getAsInt() / 1000f)) + " s" : ""));
            case "images" -> Component.literal("[" + (e.body.has("i") ? e.body.getAsJsonArray("i").size() : 1) + " ▣] "
                    + (e.body.has("c") ? e.body.get("c").getAsString() : ""));
            case "poll" -> Component.literal("☰ " + (e.body.has("q") ? e.body.get("q").getAsString() : ""));
            default -> e.raw != null ? e.raw : Component.empty();
        };
    }

    /**
     * Checks appear only on own entries with a positive id in a DM channel.
     */
    private static boolean checks(Messenger.Entry e) {
        Messenger.Chan c = Messenger.channels.get(e.channel);
        return e.mine() && e.id > 0 && c != null && c.dm();
    }

    private static String timeOf(Messenger.Entry e) {
        ZonedDateTime at = Instant.ofEpochMilli(e.time).atZone(ChatDates.zone());
        String t = at.format(DateTimeFormatter.ofPattern("HH:mm"));
        // The edited prefix also widens the time that layout measures.
        return e.edited > 0 ? Component.translatable("ingamemessenger.edited").getString() + " " + t : t;
    }

    private static ChatVoiceNotes.VoiceInfo voiceOf(Messenger.Entry e) {
        byte[] wave;
        try {
            // A missing or malformed waveform becomes an empty array instead of an exception.
            wave = HexFormat.of().parseHex(e.body.has("w") ? e.body.get("w").getAsString() : "");
        } catch (RuntimeException ex) {
            wave = new byte[0];
        }
        return new ChatVoiceNotes.VoiceInfo(
                e.body.has("k") ? e.body.get("k").getAsString() : "",
                e.body.has("ms") ? e.body.get("ms").getAsInt() : 0, wave);
    }

    private static ChatAlbums.AlbumInfo albumOf(Messenger.Entry e) {
        // Built once and cached on the entry, so layout and draw share one AlbumInfo; each picture
        // must carry "k", "w" and "h".
        if (e.album == null) {
            List<ChatAlbums.Pic> pics = new ArrayList<>();
            if (e.body.has("i")) {
                for (JsonElement el : e.body.getAsJsonArray("i")) {
                    JsonObject o = el.getAsJsonObject();
                    pics.add(new ChatAlbums.Pic(o.get("k").getAsString(), o.get("w").getAsInt(), o.get("h").getAsInt()));
                }
            }
            e.album = ChatAlbums.album(pics, e.body.has("c") ? e.body.get("c").getAsString() : "");
        }
        return (ChatAlbums.AlbumInfo) e.album;
    }

    /**
     * Height is LINE per preferred line, e.g. 5 lines give 50 px.
     */
    private static int stickerH() { return Prefs.stickerLines() * LINE; }

    /**
     * Adds what layout leaves out: QUOTE_H for a quote (not on stickers), RX_H for reactions, and
     * enough width for the quote. If neither applies, layout's Box is returned as is.
     */
    private static Box box(Messenger.Entry e, Messenger.Entry prev, Messenger.Entry next, int chatW, Font font) {
        Box b = layout(e, prev, next, chatW, font);
        int extra = (quote(e) != null && !"sticker".equals(e.kind) ? QUOTE_H : 0)
                + (reactions(e).isEmpty() ? 0 : RX_H);
        int w = b.w();
        Component q = quote(e);
        if (q != null && !"sticker".equals(e.kind))
            w = Math.max(w, Math.min(font.width(q) + 6, chatW - AV - PAD * 2 - 4));
        return extra == 0 && w == b.w() ? b : new Box(e, b.h() + extra, b.named(), b.face(), b.date(), b.lines(), w, b.timeRow());
    }

    private static Box layout(Messenger.Entry e, Messenger.Entry prev, Messenger.Entry next, int chatW, Font font) {
        // A date header goes on the first entry and wherever the day changes.
        boolean date = prev == null || ChatDates.dayOf(prev.time) != ChatDates.dayOf(e.time);
        Messenger.Chan ch = Messenger.channels.get(e.channel);
        boolean right = onRight(e);
        // Names show on left-aligned entries that start a run or follow a date header, never in
        // DMs; unknown channels count as non-DM.
        boolean named = !right && (date || !sameRun(prev, e)) && (ch == null || !ch.dm());
        boolean face = !sameRun(e, next);
        // Player bubbles leave room for the avatar column; non-player entries may wrap across the
        // full width.
        int maxW = isPlayer(e) ? chatW - AV - PAD * 2 - 4 : chatW;
        if ("sticker".equals(e.kind)) {
            Library.Sticker st = sticker(e);
            // Sticker width follows its aspect ratio but is capped at 1.6 × the height; a missing
            // sticker is drawn square. The bubble's hit area uses the same width.
            int sh = stickerH();
            // E.g. height 50 and aspect 2.0 give min(100, 80) = 80; aspect 0.5 gives 25.
            int sw = st == null ? sh : Math.round(Math.min(sh * st.aspect(), sh * 1.6F));
            return new Box(e, (named ? LINE + 4 : 0) + sh + (date ? DATE_H : 0),
                    named, face, date, List.of(), sw, false);
        }
        // Time width plus checks and 6 px spacing; the fixed-size kinds below add it to their body
        // width.
        int timeW0 = ChatDates.timeWidth(timeOf(e) + (checks(e) ? " ✓✓" : "")) + 6;
        if ("voice".equals(e.kind)) {
            int w = Math.max(148 + timeW0,
                    named ? font.width(nameOf(e)) : 0);
            return new Box(e, (named ? LINE : 0) + PAD_V + 19
                    + PAD_V + (date ? DATE_H : 0), named, face, date, List.of(), w, false);
        }
        // Text that parses as a location lays out as a 128-by-20 card instead of wrapped lines.
        if ("text".equals(e.kind) && ChatText.parseLocation(e.text()) != null) {
            int w = Math.max(128 + timeW0, named ? font.width(nameOf(e)) : 0);
            return new Box(e, (named ? LINE : 0) + PAD_V + 20 + PAD_V
                    + (date ? DATE_H : 0), named, face, date, List.of(), w, false);
        }
        if ("poll".equals(e.kind)) {
            int n = e.body.has("o") ? e.body.getAsJsonArray("o").size() : 0;
            // The bold question wraps at 170 px. Each option adds two LINE heights, plus one more
            // LINE and 3 px.
            List<FormattedCharSequence> q = font.split(Component.literal(e.body.has("q")
                    ? e.body.get("q").getAsString() : "").withStyle(s -> s.withBold(true)), 170);
            int w = Math.max(170, named ? font.width(nameOf(e)) : 0);
            int h = (named ? LINE : 0) + q.size() * LINE + 3 + n * 2 * LINE + LINE
                    + PAD_V * 2 + (date ? DATE_H : 0);
            return new Box(e, h, named, face, date, q, w, false);
        }
        if ("images".equals(e.kind)) {
            ChatAlbums.AlbumInfo ai = albumOf(e);
            // Captions wrap to the album width; an empty caption adds neither lines nor padding.
            List<FormattedCharSequence> cap = ai.caption().isEmpty() ? List.of()
                    : font.split(Component.literal(ai.caption()), ai.width());
            int w = Math.max(ai.width(), named ? font.width(nameOf(e)) : 0);
            int h = (named ? LINE : 0) + ai.height() + PAD_V * 2
                    + cap.size() * LINE + (cap.isEmpty() ? 0 : PAD_V) + (date ? DATE_H : 0);
            return new Box(e, h, named, face, date, cap, w, false);
        }
        // Mutable, because an empty split still needs one blank line to give the bubble height.
        List<FormattedCharSequence> lines = new ArrayList<>(font.split(textOf(e), maxW));
        if (lines.isEmpty()) lines.add(FormattedCharSequence.EMPTY);
        int w = 0;
        for (FormattedCharSequence l : lines) w = Math.max(w, font.width(l));
        if (named) w = Math.max(w, font.width(nameOf(e)));
        // The time hangs on the last line's right edge when it fits;
        // otherwise it takes a line of its own at the bubble's right.
        int timeW = ChatDates.timeWidth(timeOf(e) + (checks(e) ? " ✓✓" : "")) + 6;
        // E.g. maxW 200, timeW 40: a last line of 150 fits at 190 and shares its row; 170
        // overflows to 210, so timeRow adds LINE - 2·PAD_V + 4 = 8 px.
        int last = font.width(lines.get(lines.size() - 1));
        boolean timeRow = last + timeW > maxW;
        w = Math.max(w, timeRow ? timeW : last + timeW);
        int h = (named ? LINE : 0) + lines.size() * LINE
                + (timeRow ? LINE - PAD_V * 2 + 4 : 0) + PAD_V * 2 + (date ? DATE_H : 0);
        return new Box(e, h, named, face, date, lines, w, timeRow);
    }

    /** Bubble with its colour and alpha lifted by {@link ChatMotion#shade}. */
    private static void bubble(GuiGraphicsExtractor g, int x, int y, int w, int h, int rgb, float a) {
        bubble(g, x, y, w, h, rgb, a, 0);
    }

    private static void bubble(GuiGraphicsExtractor g, int x, int y, int w, int h, int rgb, float a, int tail) {
        // Each unit of shade lifts every channel by 10 (blue 2 more), clamped at 255, and alpha by
        // 28.
        int lift = Math.round(ChatMotion.shade * 10F);
        int c = Math.min(255, (rgb >> 16 & 0xFF) + lift) << 16 | Math.min(255, (rgb >> 8 & 0xFF) + lift) << 8
                | Math.min(255, (rgb & 0xFF) + lift + 2);
        int alpha = Math.round(BUBBLE_ALPHA + ChatMotion.shade * 28F);
        // Radius is half the height up to 10, so short bubbles become pills.
        Panel.bubble(g, x, y, w, h, Math.min(10, h / 2), (int) (a * alpha) << 24 | c, tail);
    }

    /** Reaction pills: the running tally, the player's own highlighted. */
    private static void drawReactions(GuiGraphicsExtractor g, Messenger.Entry e,
            List<Messenger.Reaction> rx, int px, int y, float a,
            Font font) {
        // Pills run left to right with 3 px between, each showing its emoji and the size of its
        // names list.
        for (Messenger.Reaction r : rx) {
            int w = pillW(r, font);
            boolean mine = r.mine();
            Panel.round(g, px, y - 12, w, 11, 5, mine ? ((int) (a * 0xE0)) << 24 | 0x5B4BD6
                    : ((int) (a * 0x50)) << 24 | 0x2A3040);
            ChatUi.emoji(g, r.emoji(), px + 4, y - 11, 9, a);
            Gfx.text(g, font, String.valueOf(r.names().size()), px + 16, y - 10,
                    ((int) (a * 255)) << 24 | (mine ? 0xFFFFFF : 0xC8CCD8), false);
            // Pills become clickable only for entries with a positive id.
            if (e.id > 0) ChatUi.pill((int) e.id, r, px, y - 12, w, 11);
            px += w + 3;
        }
    }

    /** One drawn text line with its position — for hover/click. */
    private record Text(FormattedCharSequence line, int x, int y) {}

    /**
     * Lines drawn this frame while open; render clears them and styleAt scans them.
     */
    private static final List<Text> texts = new ArrayList<>();

    /** Quote-row hit rects {replyToId, x, y, w, h}. */
    private static final List<long[]> quotes = new ArrayList<>();

    /** message id → {top offset from newest, height} for the latest frame, so a
     *  quote click knows where the jump target sits. */
    private static final Map<Long, int[]> offsets = new HashMap<>();

    /** Pending jump-to target (still paging or not yet on screen). */
    private static long wanted;

    /** Quote-jump destination still flashing, for the marker's fade-out. */
    private static long flashId, flashAt;

    /**
     * Only records the id; render pages and centres on later frames.
     */
    static void jumpTo(long id) { wanted = id; }

    private static boolean clickQuote(double mx, double my) {
        // Undoes the frame shift and scale; PAD / 2 cancels the 4 px move render applies after
        // scaling.
        float lx = (float) ((mx - frameShiftX) / frameScale) - PAD / 2F;
        float ly = (float) ((my - frameShiftY) / frameScale);
        if (ly < frameTop || ly >= frameBottom) return false;
        // Rects with no reply id are skipped; the first containing rect wins.
        for (long[] q : quotes)
            if (q[0] > 0 && lx >= q[1] && lx < q[1] + q[3] && ly >= q[2] && ly < q[2] + q[4]) {
                jumpTo(q[0]);
                return true;
            }
        return false;
    }

    /** Current frame transformation (set while rendering). */
    private static float frameScale = 1F, frameShiftX, frameShiftY;
    private static int frameTop, frameBottom;

    private static void text(GuiGraphicsExtractor g, Font font, FormattedCharSequence l,
            int x, int y, int color) {
        Gfx.text(g, font, l, x, y, color, false);
        if (open) texts.add(new Text(l, x, y));
    }

    /** The style under a mouse position, if it is interactive. */
    static Style styleAt(double mx, double my) {
        if (!open) return null;
        float lx = (float) ((mx - frameShiftX) / frameScale) - PAD / 2F;
        float ly = (float) ((my - frameShiftY) / frameScale);
        if (ly < frameTop || ly >= frameBottom) return null;
        Font font = Minecraft.getInstance().font;
        for (Text t : texts) {
            // A line's hit band is LINE high, raised 1 px, and starts at its left edge.
            if (ly < t.y - 1 || ly >= t.y + LINE - 1 || lx < t.x) continue;
            final float[] x = {t.x};
            final Style[] hit = {null};
            // Sums styled glyph widths code point by code point; returning false stops accept at
            // the glyph under lx.
            t.line.accept((i, style, cp) -> {
                float w = font.width(FormattedCharSequence.forward(
                        new String(Character.toChars(cp)), style));
                if (lx >= x[0] && lx < x[0] + w) {
                    hit[0] = style;
                    return false;
                }
                x[0] += w;
                return true;
            });
            Style s = hit[0];
            // The first line whose band holds the point decides. Without a click event, hover
            // event or non-emoji insertion it yields null, and lower lines are not tried.
            if (s == null || s.getClickEvent() == null && s.getHoverEvent() == null
                    && !(s.getInsertion() != null && !ChatDecor.isEmojiMark(s.getInsertion())))
                return null;
            return s;
        }
        return null;
    }

    private static void hoverEffect(GuiGraphicsExtractor g, Font font,
            Style style, int x, int y) {
        ((GuiGraphicsAccessor) g).ingamemessenger$hover(font, style, x, y);
        g.requestCursor(CursorTypes.POINTING_HAND);
    }

    /** Tooltip for the component under the cursor (plugin messages, icons …). */
    static void hover(GuiGraphicsExtractor g, int mx, int my) {
        Style s = styleAt(mx, my);
        if (s != null)
            hoverEffect(g, Minecraft.getInstance().font, s, mx, my);
    }

    /** Click the styled piece under the cursor (command, URL …); true if handled. */
    static boolean click(ChatScreen screen,
            double mx, double my) {
        // Quote rows take precedence over styled text.
        if (open && clickQuote(mx, my)) return true;
        Style s = styleAt(mx, my);
        if (s == null) return false;
        // Shift-click inserts the piece's insertion text into the input even when
        // the piece carries a click action.
        if (Compat.shiftDown() && s.getInsertion() != null
                && !ChatDecor.isEmojiMark(s.getInsertion())) {
            ((ChatScreenAccessor) screen)
                    .ingamemessenger$input().insertText(s.getInsertion());
            return true;
        }
        if (s.getClickEvent() == null) return false;
        String cmd = commandOf(s.getClickEvent());
        // Run-command clicks are reported to CommandAnswer with a leading slash, then Compat
        // performs the click.
        if (cmd != null) CommandAnswer.sent(cmd.startsWith("/") ? cmd : "/" + cmd);
        Compat.handleClick(screen, s);
        return true;
    }

    private static String commandOf(ClickEvent ev) {
        return ev instanceof ClickEvent.RunCommand rc ? rc.command() : null;
    }

    /** The quoted message, if any — a tombstone for deleted originals. */
    private static Component quote(Messenger.Entry e) {
        // Non-positive ids mean no quote. Deleted originals get a tombstone, unknown ones a grey
        // ellipsis, and others the author in name colour with the text.
        long r = Messenger.replyOf(e);
        if (r <= 0) return null;
        if (e.replyGone)
            return Component.translatable("ingamemessenger.reply.deleted").withStyle(
                    s -> s.withItalic(true).withColor(0x8E95A6));
        String[] info = ChatReplies.replyInfo((int) r);
        if (info == null) return Component.literal("…").withStyle(s -> s.withColor(0x8E95A6));
        return Component.literal(info[0] == null ? "" : info[0])
                .withStyle(s -> s.withColor(info[0] == null ? 0x8E95A6 : ChatDecor.nameColor(info[0])))
                .append(Component.literal(" " + info[1]).withStyle(s -> s.withColor(0xB8BECC)));
    }

    /** The sticker a sticker entry shows, by its pack and id; null if the library has none. */
    private static Library.Sticker sticker(Messenger.Entry e) {
        return Library.get(e.body.has("p") ? e.body.get("p").getAsString() : "",
                e.body.has("s") ? e.body.get("s").getAsString() : "");
    }

    private static List<Messenger.Reaction> reactions(Messenger.Entry e) {
        return e.reactions.isEmpty() ? List.of()
                : Messenger.reactions(e.reactions);
    }

    private static int pillW(Messenger.Reaction r, Font font) {
        // Matches drawReactions: 16 px before the count, which starts at px + 16, then 5 px after
        // it.
        return 16 + font.width(String.valueOf(r.names().size())) + 5;
    }

    static boolean visible() { return open; }

    /**
     * Within 2 px of the newest entry counts as the bottom.
     */
    static boolean atBottom() { return at < 2; }

    static void toBottom() {
        target = 0;
        unseen = 0;
    }

    static void changed() {}

    static void arrived(Messenger.Chan c) {
        // Counts only arrivals in the current channel while focused and scrolled over 2 px up.
        if (c.id == Messenger.current && open && target > 2) unseen++;
    }

    static void scroll(double lines) {
        // 12 px per line; render later caps target at the content height.
        target = Math.max(0, target + (float) lines * 12F);
    }

    static void render(ChatComponent chat, GuiGraphicsExtractor g, int ticks, boolean focused) {
        // Set before the hidden-chat return, so hover and click turn off with focus.
        open = focused;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.chatVisibility().get() == ChatVisiblity.HIDDEN) return;
        Font font = mc.font;
        float s = (float) Compat.chatScale(chat);
        // The feed bottom is 40 GUI px above the screen bottom, in chat-scaled units.
        int bottom = Mth.floor((g.guiHeight() - 40) / s);
        int areaH = ChatMotion.chatHeightPx(chat);
        int top = bottom - areaH;
        int chatW = (int) (Compat.chatWidth(chat) / s);
        long now = System.currentTimeMillis();
        // Seconds since the last frame, 0 at first and capped at 0.1 so a stall cannot jump the
        // easing.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1F, (now - lastFrame) / 1000F);
        lastFrame = now;

        List<Messenger.Entry> list;
        if (focused) {
            Messenger.Chan c = Messenger.open();
            list = c == null ? List.of() : c.list;
        } else {
            // The overlay merges every channel's entries from the last SHOWN_MS, ordered by
            // arrival, and stays pinned to the bottom.
            list = new ArrayList<>();
            for (Messenger.Chan c : Messenger.channels.values())
                for (Messenger.Entry e : c.list)
                    if (e.arrived > now - SHOWN_MS) list.add(e);
            list.sort(Comparator.comparingLong(e -> e.arrived));
            at = 0;
            target = 0;
        }
        // Previous hit regions and frame data are dropped first, so queries only see this frame.
        ChatUi.clearHits();
        ChatUi.frame(s, 0, top, bottom, ChatMotion.shiftX(chat));
        texts.clear();
        quotes.clear();
        offsets.clear();
        frameScale = s;
        frameShiftX = ChatMotion.shiftX(chat);
        frameShiftY = ChatMotion.shiftY();
        frameTop = top;
        frameBottom = bottom;

        // Clip to the chat panel so lines scrolled out above are not drawn.
        Gfx.scissor(g, 0, Math.round(top * s + ChatMotion.shiftYNow), g.guiWidth(),
                Math.round(bottom * s + ChatMotion.shiftYNow) + 2);
        Gfx.push(g);
        Gfx.scale(g, s, s);
        Gfx.move(g, 4.0F, 0.0F);

        // Starts below the panel bottom by the scroll offset, so a larger at shows older entries.
        int y = bottom + Math.round(at);
        int total = 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            Messenger.Entry e = list.get(i);
            // List neighbours decide date headers, names and faces; index 0 has no previous entry
            // and the last index no next one.
            Box b = box(e, i > 0 ? list.get(i - 1) : null,
                    i + 1 < list.size() ? list.get(i + 1) : null, chatW, font);
            float a = 1F;
            if (!focused) {
                long age = now - e.arrived;
                a = (float) Mth.clamp((SHOWN_MS - age) / 1000.0, 0.0, 1.0)
                        * (float) (mc.options.chatOpacity().get() * 0.9 + 0.1);
            }
            // Entries below the panel or almost transparent are skipped, but they still count
            // toward total.
            if (y - b.h() < bottom && a > 0.02F) draw(g, b, y, chatW, a, font);
            if (focused) offsets.put(e.id, new int[] {total, b.h()});
            int step = b.h() + (i > 0 && sameRun(list.get(i - 1), e) ? GAP : RUN_GAP);
            y -= step;
            total += step;
            // Unfocused, the loop stops 200 px above the panel; focused, it covers every entry, so
            // total and offsets are complete.
            if (y < top - 200 && !focused && wanted == 0) break;
        }
        Gfx.pop(g);
        Gfx.unscissor(g);

        if (focused) {
            // Content height minus the panel plus 8 px, never negative.
            float max = Math.max(0, total - areaH + 8);
            target = Math.min(target, max);
            // Closes 1 - e^(-16·dt) of the gap, about 23% per frame at 60 fps, and snaps within
            // 0.3 px.
            at += (target - at) * (1F - (float) Math.exp(-dt * 16F));
            if (Math.abs(target - at) < 0.3F) at = target;
            Messenger.Chan c = Messenger.open();
            if (c != null) Messenger.dropStale(c);
            // Quote jump: page back until the target is found, then centre it.
            if (wanted != 0) {
                // Centres the target, e.g. offset 300, height 40, panel 200 give 300 + 20 - 100 =
                // 220, clamped to the range.
                int[] o = offsets.get(wanted);
                if (o != null) {
                    target = Mth.clamp(o[0] + o[1] / 2F - areaH / 2F, 0, max);
                    flashId = wanted;
                    flashAt = now;
                    wanted = 0;
                } else if (c == null || c.loaded && !c.loading) {
                    if (c != null && c.more && c.oldest() > wanted) {
                        Messenger.older();
                    } else {
                        wanted = 0; // nothing older to load: deleted or out of reach
                    }
                }
            }
            // Within 4 px of the top, older history is requested whenever more exists.
            if (c != null && at >= max - 4 && c.more)
                Messenger.older();
            // Marks the channel read when it has unread entries or a newest id past lastRead.
            if (atBottom()) {
                unseen = 0;
                if (c != null && (c.unread > 0 || c.newest() > c.lastRead))
                    Messenger.read();
            }
        }
    }

}
