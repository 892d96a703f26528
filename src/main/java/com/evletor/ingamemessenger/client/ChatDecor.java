package com.evletor.ingamemessenger.client;

import com.evletor.ingamemessenger.InGameMessenger;
import com.evletor.ingamemessenger.ServerCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/** Presentation helpers — display colours, the nick line, reachability, mentions, links and inline emoji. */
final class ChatDecor {
    private ChatDecor() {}

    // Vibrant, readable on dark — picked by the name's hash, so a name
    // always gets the same colour.
    private static final int[] NAME_COLORS = {
            0xFF6E6E, 0xFFAE5C, 0xB58BFF, 0x63D07E, 0x5BC8E8, 0x5C9DFF, 0xFF7EB6
    };
    static final int MENTION = 0x6CC6FF;
    /** A mention of YOU — warm, so it reads as "this line is for me". */
    static final int MENTION_ME = 0xFFC94D;

    private static final Pattern AT = Pattern.compile("@([A-Za-z0-9_]{1,16})");

    static int nameColor(String name) {
        // floorMod keeps the index in 0..6 even for a negative hashCode, where % would give a
        // negative index.
        return NAME_COLORS[Math.floorMod(name.hashCode(), NAME_COLORS.length)];
    }

    // Rendered name per nick, as sent by the server (text-component JSON).
    // Keyed lowercase so a lookup in any case still finds it.
    private static final Map<String, Component> shownNames = new HashMap<>();
    /** Widest the nick-line may get (unscaled px). */
    private static final int NAME_MAX_W = 200;

    /** A names packet — "<uuid>\t<nick>\t<json>" per line, empty json =
     *  forget. */
    static void onNames(String data) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // Without a connection there is no registry to parse the JSON against, so the whole packet
        // is ignored.
        if (conn == null || data.isEmpty()) return;
        for (String line : data.split("\n")) {
            // Limit 3 keeps any tabs inside the JSON in the last field; lines with fewer than
            // three fields are skipped.
            String[] parts = line.split("\t", 3);
            if (parts.length < 3) continue;
            // Only the nick field is used as the key; the uuid field is read past.
            String key = parts[1].toLowerCase(java.util.Locale.ROOT);
            if (parts[2].isEmpty()) { shownNames.remove(key); continue; }
            try {
                shownNames.put(key, ServerCompat.fromJson(parts[2], conn.registryAccess()));
            } catch (RuntimeException bad) {
                // JSON that fails to parse forgets the name rather than keeping a stale one, so
                // the plain coloured nick shows.
                shownNames.remove(key);
            }
        }
    }

    /** Connection closed — drop every name the server sent. */
    static void forgetServerNames() { shownNames.clear(); }

    /** The line above a message: bold, and either the server-sent name or
     *  the nick in its hash colour. A server name too wide for
     *  {@link #NAME_MAX_W} is cut: the text after the nick goes first, then
     *  the rank before it loses its tail to "…", so the nick itself
     *  survives. If the nick isn't found in the server name, the whole
     *  name is cut from the end. */
    static MutableComponent nameLine(String name) {
        Component shown = shownNames.get(name.toLowerCase(java.util.Locale.ROOT));
        MutableComponent bold = Component.empty().withStyle(s -> s.withBold(true));
        if (shown == null) {
            return bold.append(Component.literal(name).withStyle(s -> s.withColor(nameColor(name))));
        }
        Font font = Minecraft.getInstance().font;
        if (font.width(bold.copy().append(shown)) <= NAME_MAX_W) {
            return bold.append(shown);
        }
        String plain = shown.getString();
        // lastIndexOf picks the last match, so a rank that happens to contain the nick text is not
        // taken for the nick.
        int at = plain.toLowerCase(java.util.Locale.ROOT).lastIndexOf(name.toLowerCase(java.util.Locale.ROOT));
        // Room for the trailing "…" is taken off first, so the cut text plus ellipsis stays within
        // NAME_MAX_W.
        if (at < 0) return bold.append(cut(slice(shown, 0, plain.length()), NAME_MAX_W - font.width(bold.copy().append("…")), true));
        MutableComponent nick = slice(shown, at, at + name.length());
        MutableComponent rest = slice(shown, at + name.length(), plain.length());
        // Whatever follows the nick is dropped first when it doesn't fit.
        font.width(bold.copy().append(nick));
        // The trailing text is all or nothing: if nick plus rest is too wide, rest is dropped
        // whole rather than cut.
        if (font.width(bold.copy().append(nick).append(rest)) > NAME_MAX_W) {
            rest = Component.empty();
        }
        // Room is what's left for the rank after nick and rest; it can be zero or negative, which
        // makes the cut below empty.
        int room = NAME_MAX_W - font.width(bold.copy().append(nick).append(rest));
        // The rank gets what's left, cut with a trailing "… ".
        MutableComponent rank = slice(shown, 0, at);
        if (font.width(bold.copy().append(rank)) > room) {
            // Room for "… " is reserved first, so the rank plus its marker stays within the
            // leftover room.
            rank = cut(rank, room - font.width(bold.copy().append("… ")), false);
            // A rank cut down to nothing or only spaces gets no marker, so the line doesn't start
            // with a lone "…".
            rank = rank.getString().isBlank() ? Component.empty() : rank.append("… ");
        }
        return bold.append(rank).append(nick).append(rest);
    }

    /** A styled slice of a component by plain-text offsets — the style of
     *  whatever leaf text each piece came from survives the cut. */
    private static MutableComponent slice(Component text, int from, int to) {
        MutableComponent out = Component.empty();
        int[] at = {0};
        text.visit((style, part) -> {
            // Offsets are in chars of the concatenated plain text; each leaf overlaps the range
            // [from, to) only where a < b.
            int a = Math.max(from, at[0]), b = Math.min(to, at[0] + part.length());
            if (a < b) out.append(Component.literal(part.substring(a - at[0], b - at[0])).withStyle(style));
            at[0] += part.length();
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    /** The nick line renders BOLD, so a cut has to be measured that way
     *  too — plain measuring lets a bolded final char overhang the
     *  limit. Optionally ends in "…" when something was cut. */
    private static MutableComponent cut(MutableComponent text, int maxW, boolean ellipsis) {
        Font font = Minecraft.getInstance().font;
        MutableComponent out = Component.empty();
        int[] used = {0};
        boolean[] full = {false};
        text.visit((style, part) -> {
            int n;
            // Steps by code point, so a surrogate pair is never split and measured as two halves.
            for (int i = 0; i < part.length() && !full[0]; i += n) {
                n = Character.charCount(part.codePointAt(i));
                int w = font.width(Component.literal(part.substring(i, i + n)).withStyle(style.withBold(true)));
                // Stops at the first char that doesn't fit; later leaves are skipped too, since
                // returning a value ends visit.
                if (used[0] + w > maxW) { full[0] = true; break; }
                out.append(Component.literal(part.substring(i, i + n)).withStyle(style));
                used[0] += w;
            }
            return full[0] ? Optional.of(Boolean.TRUE) : Optional.empty();
        }, Style.EMPTY);
        return ellipsis && full[0] ? out.append("…") : out;
    }

    /** The plain string with its first {@code n} chars shaved off, styles intact. */
    static Component dropStart(Component text, int n) {
        MutableComponent out = Component.empty();
        int[] left = {n};
        text.visit((style, part) -> {
            // Whole leaves inside the first n chars vanish; the leaf the cut lands in keeps its
            // tail. With n at or past the length the result is empty.
            if (left[0] >= part.length()) { left[0] -= part.length(); }
            else { out.append(Component.literal(part.substring(left[0])).withStyle(style)); left[0] = 0; }
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    /** Short preview: strip {@code :pack/id:} sticker codes, flatten lines, trim, cap at 120 chars. */
    static String snippet(String text) {
        // Sticker codes are removed before the 120-char cap, so they never count toward it.
        String s = text.replaceAll(":[A-Za-z0-9_\\-]{1,64}/[A-Za-z0-9_\\-]{1,64}:", "")
                .replace('\n', ' ').strip();
        return s.length() > 120 ? s.substring(0, 120) : s;
    }

    static int colorOf(String name) { return nameColor(name); }

    /** Whether the player is in the tab list, by id or by name. */
    static boolean online(UUID id, String name) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        return conn != null && (id != null && conn.getPlayerInfo(id) != null
                || name != null && conn.getPlayerInfo(name) != null);
    }

    /** Time of the name's latest message in any channel, or null if none. */
    static Long lastSeen(String name) {
        long last = 0L;
        for (Messenger.Chan c : Messenger.channels.values()) {
            // Scans each channel newest-first and stops at the first match, taking that as the
            // channel's latest time.
            for (int i = c.list.size() - 1; i >= 0; i--) {
                Messenger.Entry e = c.list.get(i);
                if (e.name != null && e.name.equalsIgnoreCase(name)) {
                    last = Math.max(last, e.time);
                    break;
                }
            }
        }
        // A time of 0 counts as no message, so null comes back rather than 0.
        return last > 0L ? last : null;
    }

    static String myName() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p == null ? null : p.getGameProfile().name();
    }

    /** Does the text @-mention us? Never for our own messages. */
    static boolean mentionsMe(Component text, String sender) {
        String me = myName();
        // Null sender doesn't match, so a message with no sender can still mention us.
        if (me == null || me.equalsIgnoreCase(sender)) return false;
        Matcher m = AT.matcher(text.getString());
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(me)) return true;
        }
        return false;
    }

    private static final Pattern URL = Pattern.compile("(?i)\\bhttps?://[^\\s<>\"]+[^\\s<>\".,;:!?)\\]'}]");
    /** A char from our emoji font stands for a sticker — its identity is
     *  carried in the insertion, its image drawn separately. */
    private static final String EMOJI_CHAR = "\ue000";
    private static final String EMOJI_MARK = "ingamemessenger:emoji:";

    /** Make bare http(s) URLs clickable: accent colour, underline, open on
     *  click, the URL on hover. The rest of the text keeps its style. */
    static Component links(Component text) {
        String plain = text.getString();
        // Cheap check first: without "://" no URL can match, and the text is returned as it came.
        if (!plain.contains("://")) return text;
        MutableComponent out = Component.empty();
        // Matching is per styled leaf, so a URL split across two styles is not linked.
        text.visit((style, part) -> {
            Matcher m = URL.matcher(part);
            int at = 0;
            while (m.find()) {
                if (m.start() > at) out.append(Component.literal(part.substring(at, m.start())).withStyle(style));
                // A URL the click event rejects stays as plain text.
                Style link;
                try {
                    link = style.withColor(MENTION).withUnderlined(true)
                            .withClickEvent(Compat.openUrl(m.group()))
                            .withHoverEvent(Compat.showText(Component.literal(m.group())));
                } catch (IllegalArgumentException bad) { link = style; }
                out.append(Component.literal(m.group()).withStyle(link));
                at = m.end();
            }
            if (at < part.length()) out.append(Component.literal(part.substring(at)).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    /** Does this insertion string carry a sticker mark? Same mark
     *  {@link #highlightMentions} stamps. */
    static boolean isEmojiMark(String insertion) { return insertion != null && insertion.startsWith(EMOJI_MARK); }

    /** Shade @mentions in the accent colour, and a mention of us bold in
     *  the warm colour; replace {@code :pack/id:} codes with an emoji
     *  char carrying the sticker mark. */
    static Component highlightMentions(Component text) {
        String plain = text.getString();
        // No "@" or ":" means no mention or sticker code can match, so the text is returned
        // untouched.
        if (!plain.contains("@") && !plain.contains(":")) return text;
        String me = myName();
        MutableComponent out = Component.empty();
        text.visit((style, part) -> {
            Matcher m = DECOR.matcher(part);
            int at = 0;
            while (m.find()) {
                if (m.start() > at) out.append(Component.literal(part.substring(at, m.start())).withStyle(style));
                if (m.group(1) != null) {
                    // Mention match is case-insensitive, and with no local player nothing counts
                    // as mine.
                    boolean mine = me != null && m.group(1).equalsIgnoreCase(me);
                    out.append(Component.literal(m.group()).withStyle(style.withColor(mine ? MENTION_ME : MENTION).withBold(mine)));
                } else {
                    // Stickers keep the text's style, switched to the emoji
                    // font and marked with the sticker's pack/id.
                    out.append(Component.literal(EMOJI_CHAR).withStyle(Compat.font(style, EMOJI_FONT).withInsertion(EMOJI_MARK + m.group(2) + "/" + m.group(3))));
                }
                at = m.end();
            }
            if (at < part.length()) out.append(Component.literal(part.substring(at)).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    /** Our shipped emoji font. */
    private static final Identifier EMOJI_FONT = InGameMessenger.id("emoji");
    /**
     * Group 1 is a mention; groups 2 and 3 are sticker pack and id. Only one side matches, so
     * group 1 being null means a sticker.
     */
    private static final Pattern DECOR = Pattern.compile("@([A-Za-z0-9_]{1,16})|:([A-Za-z0-9_\\-]{1,64})/([A-Za-z0-9_\\-]{1,64}):");

    /** The chat code of a sticker — {@code :pack/id:}. */
    static String emojiCode(Library.Sticker s) { return ":" + s.pack() + "/" + s.id() + ":"; }

    /** Draw any embedded sticker marks from a drawn line. */
    public static void drawInlineEmoji(GuiGraphicsExtractor g, Font font, FormattedCharSequence text,
            int x, int y, float alpha) {
        float[] advance = {0};
        List<Object[]> found = new ArrayList<>();
        // Advance sums every char's width in its own style, giving each sticker's x offset within
        // the line.
        text.accept((index, style, cp) -> {
            String ch = new String(Character.toChars(cp));
            if (cp == 0xE000 && style.getInsertion() != null && style.getInsertion().startsWith(EMOJI_MARK))
                found.add(new Object[] { advance[0], style.getInsertion().substring(EMOJI_MARK.length()) });
            advance[0] += font.getSplitter().stringWidth(FormattedCharSequence.forward(ch, style));
            return true;
        });
        for (Object[] hit : found)
            ChatUi.emoji(g, (String) hit[1], x + (float) hit[0] + 1f, y - 1, 9f, alpha);
    }

    /** Who spoke recently — oldest first, capped at 50. */
    private static final LinkedHashSet<String> speakers = new LinkedHashSet<>();

    static void spoke(String name) {
        // Remove then add moves a repeat speaker to the newest end, as LinkedHashSet keeps
        // first-insert order otherwise.
        speakers.remove(name);
        speakers.add(name);
        while (speakers.size() > 50) speakers.remove(speakers.iterator().next());
    }

    /** The name's position among recent speakers (0 = oldest), or -1 if
     *  it hasn't spoken this session. */
    static int lately(String name) {
        int i = 0, found = -1;
        for (String s : speakers) {
            // Matching is case-insensitive, though spoke() stores names case-sensitively; the last
            // match wins.
            if (s.equalsIgnoreCase(name)) found = i;
            i++;
        }
        return found;
    }

    /** Someone mentioned you — sound + overlay flash. */
    static void notifyMention(String who) {
        Minecraft mc = Minecraft.getInstance();
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BELL.value(), 1.2f, 0.9f));
        mc.gui.hud.setOverlayMessage(Component.translatable("ingamemessenger.mention", who)
                .withStyle(s -> s.withColor(ChatDecor.MENTION_ME)), false);
    }

    /** Someone replied to you — the same sound + overlay flash. */
    static void notifyReply(String who) {
        Minecraft mc = Minecraft.getInstance();
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BELL.value(), 1.2f, 0.9f));
        mc.gui.hud.setOverlayMessage(Component.translatable("ingamemessenger.replied", who)
                .withStyle(s -> s.withColor(ChatDecor.MENTION_ME)), false);
    }
}
