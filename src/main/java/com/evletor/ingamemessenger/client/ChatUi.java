/*
 * Keeps the clickable regions of the chat's extra widgets and draws and handles the popups that
 * hang off them. During a chat draw, the renderer calls the recording methods (bubble, pill, face,
 * quote, voice, picture, loc, pollOption, down) with vanilla chat coordinates. Each box is turned
 * into screen space with the transform last passed to frame(), so clearHits and frame come before
 * recording and recording comes before render and click. render stores the cursor and draws the
 * hover buttons, the reaction picker, the user card, the message menu and tooltips. click tries
 * the open popups first, then the recorded regions in a fixed order, and all of it lives in shared
 * static fields.
 */
package com.evletor.ingamemessenger.client;

import com.evletor.ingamemessenger.InGameMessenger;
import com.evletor.ingamemessenger.Net;
import com.evletor.ingamemessenger.ServerCompat;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.evletor.ingamemessenger.core.text.ChatText;
import com.evletor.ingamemessenger.mixin.ChatComponentAccessor;
import com.evletor.ingamemessenger.mixin.ChatScreenAccessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

/**
 * Every custom widget over the chat: the reply/react buttons that hang on the
 * right of a hovered bubble, the reaction pills, the "jump to bottom" arrow,
 * the reaction picker, the sender's info card, the message menu, and the
 * clicks on quotes, polls, pictures, locations and voice messages.
 * <p>Positions handed over are in vanilla chat space; every hit box is shifted
 * through the same transform as the chat lines themselves.
 */
final class ChatUi {
    /**
     * Colours are packed ARGB ints written as signed values: ACCENT marks the open pack tab, TEXT
     * is hovered text and MUTED is idle text.
     */
    private static final int ACCENT = -8689409;
    private static final int TEXT = -855049;
    private static final int MUTED = -7432794;

    // Built-in emoji textures, full size and small.
    private static final Identifier[] EMOJI = new Identifier[8];
    /**
     * Both arrays are indexed by the digit of a built-in reaction key. EMOJI.length (8) also caps
     * the quick row and sets the picker's base column count.
     */
    private static final Identifier[] EMOJI_SMALL = new Identifier[8];
    static {
        // The full-size and small textures share an index, so key "3" maps to "3.png" and
        // "3_s.png".
        for (int i = 0; i < 8; i++) {
            EMOJI[i] = InGameMessenger.id("textures/gui/emoji/" + i + ".png");
            EMOJI_SMALL[i] = InGameMessenger.id("textures/gui/emoji/" + i + "_s.png");
        }
    }
    /** Textures already switched to smooth filtering. */
    private static final Set<Identifier> smooth = new HashSet<>();

    // Bubble reply/react buttons.
    private static final int BTN = 13;
    // Picker.
    private static final int PICK_CELL = 20;

    /**
     * Screen-space rectangle with half-open bounds, so two boxes that touch never both claim the
     * shared edge. A box whose y1 is not above y0 never reports a hit.
     */
    private record Box(float x0, float y0, float x1, float y1) {
        boolean has(double x, double y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    /**
     * Like every hit list here, this is emptied by clearHits and refilled during the next chat
     * draw.
     */
    private static final List<VoiceHit> voices = new ArrayList<>();

    /**
     * The key, sender and duration are handed unchanged to VoiceClient.toggle when the box is
     * left-clicked.
     */
    private record VoiceHit(String key, String who, int ms, Box box) {}

    /**
     * A left click on one of these sends a Proto.Vote with the message id and option index.
     */
    private static final List<PollHit> pollHits = new ArrayList<>();
    private static final List<PicHit> pics = new ArrayList<>();

    /**
     * On a left click the sticker, sender and on-screen box are passed to ImageViewScreen.
     */
    private record PicHit(Library.Sticker pic, String who, Box box) {}

    private static final List<LocHit> locs = new ArrayList<>();

    private record LocHit(ChatText.Location loc, Box box) {}

    /**
     * Null whenever the arrow was not recorded this frame, which makes clickDown ignore clicks.
     */
    private static Box down;

    /** The cursor position of the last rendered frame. */
    private static double mouseX = -1, mouseY = -1;

    /** Records the "jump to bottom" arrow's box while it's drawn. */
    static void down(float x, float y, float w, float h) {
        // Uses the same mapping as box() but without clipping to the chat band. For example, with
        // shift 10 and scale 0.5, x = 6 maps to 10 + (6 + 4) * 0.5 = 15.
        float dy = ChatMotion.shiftY();
        down = new Box(shift + (x + 4) * scale, (y + slide) * scale + dy,
                shift + (x + w + 4) * scale, (y + h + slide) * scale + dy);
    }

    /**
     * Only the left button counts, and a click outside the recorded arrow is left for other
     * handlers.
     */
    static boolean clickDown(double mx, double my, int button) {
        if (down == null || button != 0 || !down.has(mx, my)) return false;
        Feed.toBottom();
        return true;
    }

    /** True when the cursor is over the given vanilla-space box. */
    static boolean over(float x, float y, float w, float h) {
        // Tests against the cursor stored by the last render call, so the answer is one frame
        // behind. Before any render the stored position is -1, -1.
        float dy = ChatMotion.shiftY();
        return new Box(shift + (x + 4) * scale, (y + slide) * scale + dy,
                shift + (x + w + 4) * scale, (y + h + slide) * scale + dy).has(mouseX, mouseY);
    }

    /** Records a voice message's clickable box (vanilla space). */
    static void voice(String key, String who, int ms, int x, int y, int w, int h) {
        // The box is clipped to the chat band, so a voice bubble cut off at the band edge is only
        // clickable on its visible part.
        voices.add(new VoiceHit(key, who, ms, box(x, y, w, h)));
    }

    /**
     * Clicks on these jump the feed to the quoted message id through Feed.jumpTo.
     */
    private static final List<QuoteHit> quotes = new ArrayList<>();

    private record QuoteHit(int target, Box box) {}

    /** Records a quote tag's clickable box (vanilla space). */
    static void quote(int target, int x, int y, int w, int h) {
        // target is the message id that Feed.jumpTo receives.
        quotes.add(new QuoteHit(target, box(x, y, w, h)));
    }

    /**
     * mid is the poll's message id and option is the index sent in the vote.
     */
    private record PollHit(int mid, int option, Box box) {}

    /** Records one poll option's clickable box (vanilla space). */
    static void pollOption(int mid, int option, int x, int y, int w, int h) {
        // Each option records its own box, so options stacked in one bubble resolve to different
        // votes.
        pollHits.add(new PollHit(mid, option, box(x, y, w, h)));
    }

    /**
     * Records a picture's clickable area (vanilla space), kept with its sender for the image
     * viewer.
     */
    static void picture(Library.Sticker pic, String who, int x, int y, int w, int h) {
        pics.add(new PicHit(pic, who, box(x, y, w, h)));
    }

    /** Records a location bubble's clickable area (vanilla space). */
    static void loc(ChatText.Location l, int x, int y, int w, int h) {
        // Clicking calls ChatLocations.openLoc with the recorded location.
        locs.add(new LocHit(l, box(x, y, w, h)));
    }

    // Regions in vanilla chat space, turned to screen space when recorded,
    // hit-tested every frame.
    //   over bubble → the reaction buttons (reply / react);
    //   over a pill → its tooltip;
    //   over a face → its tooltip, a click opens its card.
    private record BubbleHit(int mid, Box box, Box button, Box reply) {}

    /**
     * Clicking a pill with either button sends Messenger.react with that pill's emoji key.
     * Hovering shows the reactors' names.
     */
    private record PillHit(int mid, Messenger.Reaction r, Box box) {}

    /**
     * name is never null here because face() drops nameless entries. id may be null, which
     * menuItems and the card's click handling check.
     */
    private record FaceHit(UUID id, String name, Box box) {}

    private static final List<BubbleHit> bubbles = new ArrayList<>();
    private static final List<PillHit> pills = new ArrayList<>();
    private static final List<FaceHit> faces = new ArrayList<>();

    /** The chat transform of this frame. */
    private static float scale = 1f, slide;
    /** The screen band the chat's text occupies; regions are cut to it. */
    private static int areaTop, areaBottom;
    /** Horizontal offset of the chat this frame. */
    private static float shift;

    /** The message that owns the picker, or -1. */
    private static int pickMid = -1;
    /**
     * Left edge of the picker in screen space, clamped on open to stay 2 px inside the screen.
     */
    private static float pickX;
    /**
     * Start time of the 140 ms pop-in. It is reset when "+" opens the pack browser, so the larger
     * panel animates again.
     */
    private static long pickOpenedMs;
    /** Whether the picker shows the pack browser instead of the quick row. */
    private static boolean pickMore;
    /** Which pack's tab is open, which row the grid shows, how far the tabs are scrolled. */
    private static int pickTab, pickRow, pickTabScroll;
    /** The button the picker hangs off. */
    private static float pickAnchorTop, pickAnchorBottom;
    /**
     * Number of sticker rows visible at once in the pack browser; the grid scrolls through
     * pickRow.
     */
    private static final int MORE_ROWS = 5;
    /** The quick row: heart, recent reactions, then the built-in emoji. */
    private static List<String> quick = List.of();
    /**
     * 28 px tall: 4 px padding, one 20 px cell, then 4 px padding.
     */
    private static final int PICK_H = 4 + PICK_CELL + 4;

    /** The user card: head, name, one line per option. */
    private static final int CARD_W = 158, CARD_HEAD = 46, ITEM = 14;

    /** The heart reaction key. */
    private static final String HEART = "1";

    // User card.
    private static FaceHit menu;
    /**
     * Top-left of the user card in screen space, fixed when the card opens.
     */
    private static float menuX, menuY;
    // Right-clicked bubble: reply / copy / edit / delete.
    private static int msgMenu = -1;
    /**
     * Set by the first click on delete so the item turns into its confirmation label. It is
     * cleared when the menu closes or is opened again.
     */
    private static boolean confirmDelete;
    /**
     * Top-left of the message menu in screen space.
     */
    private static float msgX, msgY;
    // Double-tap: two left clicks on a bubble give it the heart.
    private static int hoverMid = -1, tapMid = -1;
    /**
     * Time of the first tap. A second tap on tapMid within 400 ms counts as a double tap.
     */
    private static long tapMs;

    /**
     * Only static state and helpers; never instantiated.
     */
    private ChatUi() {}

    /**
     * Builds the quick row: heart first, then recent reactions up to eight keys in total, skipping
     * duplicates and sticker keys that no longer resolve, then unused built-in digits. For
     * example, recents "3", "pack/x" (missing), "1", "5" give 1, 3, 5, 0, 2, 4, 6, 7.
     */
    private static List<String> quickRow() {
        List<String> out = new ArrayList<>();
        out.add(HEART);
        for (String k : Prefs.recentReactions()) {
            // The row never exceeds EMOJI.length keys, which leaves the ninth picker column for
            // "+".
            if (out.size() >= EMOJI.length) break;
            if (out.contains(k)) continue;
            // Keys without a slash, such as digits, are accepted without a lookup. Only
            // "pack/name" keys are checked against the library.
            if (k.indexOf('/') >= 0) {
                Library.Sticker s = Library.get(k.substring(0, k.indexOf('/')),
                        k.substring(k.indexOf('/') + 1));
                if (s == null) continue;
            }
            out.add(k);
        }
        // Fills any remaining slots with built-in digits in ascending order, so the row always has
        // exactly eight keys.
        for (int i = 0; i < EMOJI.length && out.size() < EMOJI.length; i++) {
            if (!out.contains(String.valueOf(i))) out.add(String.valueOf(i));
        }
        return out;
    }

    /**
     * Empties every hit list and the arrow box so regions from the previous frame stop responding.
     * Open popups and hover state are left alone.
     */
    static void clearHits() {
        bubbles.clear();
        pills.clear();
        quotes.clear();
        voices.clear();
        locs.clear();
        pics.clear();
        pollHits.clear();
        down = null;
        faces.clear();
    }

    /**
     * Stores this frame's scale, vertical slide, band limits and horizontal shift, which every box
     * recorded afterwards uses.
     */
    static void frame(float s, float sl, int top, int bottom, float shiftX) {
        shift = shiftX;
        scale = s;
        slide = sl;
        areaTop = top;
        areaBottom = bottom;
    }

    /** A vanilla-space box, clipped to the chat band, in screen space. */
    private static Box box(float x, float y, float w, float h) {
        // Clips the vertical extent to the band first. A box entirely outside the band ends with
        // y1 below y0 and so can never be hit.
        float y0 = Math.max(y, areaTop);
        float y1 = Math.min(y + h, areaBottom);
        // x gets a 4 px offset, then the scale, then the shift; y gets the slide, then the scale,
        // then the ChatMotion offset. For example, with scale 2, slide 5 and shiftY 0, y0 = 10
        // becomes 30.
        float dy = ChatMotion.shiftY();
        return new Box(shift + (x + 4) * scale, (y0 + slide) * scale + dy,
                shift + (x + w + 4) * scale, (y1 + slide) * scale + dy);
    }

    /** Records a visible bubble with its react and reply buttons to its right. */
    static void bubble(int mid, int x0, int y0, int x1, int y1) {
        // Bubbles wholly outside the band are not recorded, so they can neither be hovered nor
        // clicked.
        if (y1 <= areaTop || y0 >= areaBottom) return;
        // Centres the 13 px buttons on the bubble while keeping them inside its top and, where
        // possible, its bottom. For y0 = 0 and y1 = 30 this gives by = 8. For a 9 px bubble the
        // result is clamped to 0, top-aligned.
        int by = Math.max(y0, Math.min(y1 - BTN, (y0 + y1 - BTN) / 2));
        // The react button sits 3 px right of the bubble, and the reply button a further 3 px past
        // it.
        bubbles.add(new BubbleHit(mid, box(x0, y0, x1 - x0, y1 - y0), box(x1 + 3, by, BTN, BTN),
                box(x1 + 3 + BTN + 3, by, BTN, BTN)));
    }

    static void pill(int mid, Messenger.Reaction r, int x, int y, int w, int h) {
        pills.add(new PillHit(mid, r, box(x, y, w, h)));
    }

    static void face(UUID id, String name, int x, int y, int w, int h) {
        // Entries without a name are dropped, so they get no tooltip or card.
        if (name != null) faces.add(new FaceHit(id, name, box(x, y, w, h)));
    }

    /** A reaction by key: a digit is a built-in emoji, "pack/name" a sticker. */
    static void emoji(GuiGraphicsExtractor g, String key, float x, float y, float size, float alpha) {
        // A single digit goes to the built-in drawer. "8" and "9" pass this test and are then
        // ignored by the index check.
        if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
            emoji(g, key.charAt(0) - '0', x, y, size, alpha); return;
        }
        // slash <= 0 rejects keys with no slash or a leading slash, and nothing is drawn for them
        // or for unknown stickers.
        int slash = key.indexOf('/');
        Library.Sticker st = slash <= 0 ? null
                : Library.get(key.substring(0, slash), key.substring(slash + 1));
        if (st == null) return;
        Gfx.push(g); Gfx.move(g, x, y);
        // Stickers are drawn at 32 px and scaled, so size 16 gives a factor of 0.5.
        float k = size / 32f; Gfx.scale(g, k, k);
        Library.draw(g, st, 0, 0, 32, 32, alpha);
        Gfx.pop(g);
    }

    /** One built-in emoji; sizes up to 10 use the small texture. */
    static void emoji(GuiGraphicsExtractor g, int i, float x, float y, float size, float alpha) {
        if (i < 0 || i >= EMOJI.length) return;
        // The small texture is 18 px and the full one 32 px. The scale is size / src, so size 9
        // from the 18 px texture halves it.
        Identifier rl = size <= 10 ? EMOJI_SMALL[i] : EMOJI[i];
        int src = size <= 10 ? 18 : 32;
        // Set.add returns true only on the first draw of a texture, so Gfx.smooth runs once per
        // texture.
        if (smooth.add(rl)) Gfx.smooth(rl);
        Gfx.push(g);
        Gfx.move(g, x, y);
        Gfx.scale(g, size / src, size / src);
        Gfx.blit(g, rl, 0, 0, src, alpha);
        Gfx.pop(g);
    }

    private static boolean hasMore() { return !Library.emojiPacks().isEmpty(); }
    /**
     * Eight built-in columns plus one for "+" when any emoji pack exists. Without packs the "+"
     * cell does not exist.
     */
    private static int pickCols() { return EMOJI.length + (hasMore() ? 1 : 0); }
    /**
     * With packs this is 4 + 9 * 20 + 4 = 188 px.
     */
    private static int pickW() { return 4 + pickCols() * PICK_CELL + 4; }
    /**
     * The browser adds five grid rows and a 4 px gap, giving 28 + 100 + 4 = 132 px.
     */
    private static int pickH() {
        return pickMore ? PICK_H + MORE_ROWS * PICK_CELL + 4 : PICK_H;
    }

    /** Above the anchor, unless that runs off the top — then below it. */
    private static float pickTop() {
        // For example, with anchor top 100 the quick row's top is 100 - 28 - 3 = 69. With anchor
        // top 20 it would be -11, so the picker goes 3 px below the anchor instead.
        float top = pickAnchorTop - pickH() - 3f;
        return top >= 2f ? top : pickAnchorBottom + 3f;
    }

    /** The stickers of the open pack tab. */
    private static List<Library.Sticker> pickList() {
        // Returns an empty list when the tab index is past the pack count, so a pack list that
        // shrinks cannot cause an index error here.
        List<Library.Pack> ps = Library.emojiPacks();
        return pickTab < ps.size() ? ps.get(pickTab).stickers() : List.of();
    }

    /** The key under the cursor, "tab:n" or "+", "" between cells, null outside the picker. */
    private static String pickAt(double mx, double my) {
        float px = pickX, py = pickTop();
        if (mx < px || mx >= px + pickW() || my < py || my >= py + pickH()) return null;
        // Column index measured from the 4 px inner padding. Points in that padding give -1 and
        // fall into the "" case.
        int c = (int) Math.floor((mx - px - 4) / PICK_CELL);
        if (!pickMore) {
            // In the quick row only the 20 px band under the top padding holds cells; the rest of
            // the panel is "".
            if (my < py + 4 || my >= py + 4 + PICK_CELL || c < 0 || c >= pickCols()) return "";
            // Columns past the quick keys map to "+". Since quick holds eight keys, that is only
            // column 8, which exists only when packs exist.
            return c < quick.size() ? quick.get(c) : "+";
        }
        if (c < 0 || c >= pickCols()) return "";
        // The tabs: one row of pack heads above the grid.
        if (my >= py + 4 && my < py + 4 + PICK_CELL) {
            // Tab columns are offset by the tab scroll, and empty slots past the last pack return
            // "".
            int t = c + pickTabScroll;
            return t < Library.emojiPacks().size() ? "tab:" + t : "";
        }
        // The grid starts 28 px below the panel top (padding, tab row, gap), matching gy in
        // render.
        int r = (int) Math.floor((my - py - 4 - PICK_CELL - 4) / PICK_CELL);
        List<Library.Sticker> list = pickList();
        // The sticker index accounts for grid scrolling. For example, row 1, column 2 with pickRow
        // 3 and 9 columns is (1 + 3) * 9 + 2 = 38.
        int i = (r + Math.max(0, pickRow)) * pickCols() + c;
        return (r < 0 || r >= MORE_ROWS || i < 0 || i >= list.size()) ? "" : list.get(i).key();
    }

    /**
     * mx and my are stored for over(). blocked turns off bubble hovering and tooltips but still
     * draws open popups.
     */
    static void render(GuiGraphicsExtractor g, int mx, int my, int sw, int sh, boolean blocked) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        mouseX = mx;
        mouseY = my;
        Gfx.push(g);
        // Raises the depth so everything here draws above the chat lines.
        Gfx.raise(g, 200f);

        // The hovered bubble: the one whose buttons are under the cursor, else
        // the one under it or in the strip leading to its buttons.
        BubbleHit hb = null;
        // No bubble counts as hovered while blocked or while the user card is open.
        if (!blocked && menu == null) {
            for (BubbleHit b : bubbles) {
                // The bubble already hovered keeps priority while the cursor is on its own
                // buttons, since the buttons lie outside its box and may overlap another bubble's
                // hover strip.
                if (b.mid() == hoverMid && (b.button().has(mx, my) || b.reply().has(mx, my))) hb = b;
            }
            if (hb == null) {
                for (BubbleHit b : bubbles) {
                    if (b.box().has(mx, my)
                            || new Box(b.box().x1(), b.box().y0(), b.reply().x1() + 2f, b.box().y1()).has(mx, my)) {
                        hb = b;
                    }
                }
            }
        }
        // With nothing hovered, the picker's owner stays hovered, so its buttons stay clickable,
        // since click requires hoverMid.
        hoverMid = hb != null ? hb.mid() : pickMid;
        if (hb != null || pickMid >= 0) {
            BubbleHit b = hb;
            // When only the picker is open, this finds its bubble to keep drawing the buttons. If
            // that bubble scrolled out of the band, none are drawn.
            if (b == null) {
                for (BubbleHit x : bubbles) {
                    if (x.mid() == pickMid) b = x;
                }
            }
            if (b != null) {
                Box bt = b.button();
                // The react button stays highlighted for as long as its picker is open.
                boolean over = bt.has(mx, my) || pickMid == b.mid();
                int x = Math.round(bt.x0());
                int y = Math.round(bt.y0());
                // Button size in screen pixels, which is BTN times the chat scale, rounded.
                int s = Math.round(bt.x1() - bt.x0());
                Panel.round(g, x, y, s, s, s / 2, over ? -265407418 : -937746646);
                // Index 1 is the heart, matching HEART, centred at 9 px and dimmed when not
                // hovered.
                emoji(g, 1, x + (s - 9) / 2f, y + (s - 9) / 2f, 9f, over ? 1f : 0.6f);
                Box rb = b.reply();
                boolean overR = rb.has(mx, my);
                int rx = Math.round(rb.x0());
                int ry = Math.round(rb.y0());
                Panel.round(g, rx, ry, s, s, s / 2, overR ? -265407418 : -937746646);
                // Reply arrow.
                int col = overR ? -1 : -1597453096;
                int cx = rx + s / 2;
                int cy = ry + s / 2;
                // The arrow is built from fills: a horizontal shaft, a short drop at its right
                // end, and three stepped pixels forming the diagonal head on the left.
                g.fill(cx - 3, cy - 1, cx + 3, cy, col);
                g.fill(cx + 2, cy, cx + 3, cy + 3, col);
                for (int i = 0; i < 3; i++) {
                    g.fill(cx - 3 + i, cy - 1 - i, cx - 2 + i, cy + i, col);
                }
            }
        }

        if (pickMid >= 0) {
            // Ease-out pop-in from the side facing the anchor.
            float t = Math.min(1f, (System.currentTimeMillis() - pickOpenedMs) / 140f);
            // Cubic ease-out of the 0–1 time fraction. Halfway through, t = 0.5 gives e = 1 -
            // 0.125 = 0.875.
            float e = 1f - (1f - t) * (1f - t) * (1f - t);
            int W = pickW();
            int H = pickH();
            int px = Math.round(pickX);
            int py = Math.round(pickTop());
            String at = pickAt(mx, my);
            // up is true when the picker sits above its anchor. The scale pivot is then the bottom
            // edge, the side facing the button.
            boolean up = pickTop() < pickAnchorTop;
            Gfx.push(g);
            // Translate, scale and translate back so the panel grows from 85 % to full size around
            // that pivot.
            Gfx.move(g, px + W / 2f, up ? py + H : py);
            Gfx.scale(g, 0.85f + 0.15f * e, 0.85f + 0.15f * e);
            Gfx.move(g, -(px + W / 2f), -(up ? py + H : py));
            // The panel fades in with the same curve and is reset to full opacity after drawing.
            Gfx.fade(g, e);
            int radius = pickMore ? 10 : 14;
            Panel.round(g, px - 1, py - 1, W + 2, H + 2, radius + 1, 687865855);
            Panel.round(g, px, py, W, H, radius, -266986973);
            if (!pickMore) {
                for (int i = 0; i < pickCols(); i++) {
                    int cx = px + 4 + i * PICK_CELL;
                    int cy = py + 4;
                    // Hover is found by comparing the cell's key with pickAt's result, and the
                    // trailing cell compares against "+".
                    boolean over = i < quick.size() ? quick.get(i).equals(at) : "+".equals(at);
                    if (over) Panel.round(g, cx, cy, PICK_CELL, PICK_CELL, 10, 553648127);
                    if (i < quick.size()) {
                        // The hovered emoji grows from 14 to 18 px, kept centred in its 20 px
                        // cell.
                        float size = over ? 18f : 14f;
                        emoji(g, quick.get(i), cx + (PICK_CELL - size) / 2f, cy + (PICK_CELL - size) / 2f, size, e);
                    } else {
                        Gfx.centeredText(g, font, "+", cx + 10, cy + 6, over ? TEXT : MUTED);
                    }
                }
            } else {
                List<Library.Pack> ps = Library.emojiPacks();
                // Keeps the open tab inside the current pack list. With no packs it becomes 0,
                // pickList returns empty and nothing is drawn.
                pickTab = Math.max(0, Math.min(pickTab, ps.size() - 1));
                // At most pickCols tabs are shown, starting at pickTabScroll.
                for (int c = 0; c < pickCols() && c + pickTabScroll < ps.size(); c++) {
                    int tIdx = c + pickTabScroll;
                    int cx = px + 4 + c * PICK_CELL;
                    int cy = py + 4;
                    if (tIdx == pickTab) {
                        Panel.round(g, cx, cy, PICK_CELL, PICK_CELL, 6, ACCENT);
                    } else if (("tab:" + tIdx).equals(at)) {
                        Panel.round(g, cx, cy, PICK_CELL, PICK_CELL, 6, 553648127);
                    }
                    List<Library.Sticker> first = ps.get(tIdx).stickers();
                    // Each tab's icon is its pack's first sticker; empty packs get a blank tab.
                    if (!first.isEmpty()) emoji(g, first.get(0).key(), cx + 2, cy + 2, 16f, e);
                }
                // A one-pixel divider between the tab row and the grid.
                g.fill(px + 6, py + 6 + PICK_CELL, px + W - 6, py + 7 + PICK_CELL, 352321535);
                List<Library.Sticker> list = pickList();
                // Rows are found by ceiling division; for example, 20 stickers over 9 columns give
                // 3 rows.
                int rows = (list.size() + pickCols() - 1) / pickCols();
                // Clamps the grid scroll so the last visible page is never past the end. For
                // example, 47 stickers give 6 rows, so pickRow is at most 1.
                pickRow = Math.max(0, Math.min(pickRow, Math.max(0, rows - MORE_ROWS)));
                int gy = py + 8 + PICK_CELL;
                for (int r = 0; r < MORE_ROWS; r++) {
                    for (int c = 0; c < pickCols(); c++) {
                        int i = (r + pickRow) * pickCols() + c;
                        if (i >= list.size()) break;
                        String key = list.get(i).key();
                        int cx = px + 4 + c * PICK_CELL;
                        int cy = gy + r * PICK_CELL;
                        boolean over = key.equals(at);
                        if (over) Panel.round(g, cx, cy, PICK_CELL, PICK_CELL, 10, 553648127);
                        float size = over ? 19f : 16f;
                        emoji(g, key, cx + (PICK_CELL - size) / 2f, cy + (PICK_CELL - size) / 2f, size, e);
                    }
                }
                // Scrollbar.
                if (rows > MORE_ROWS) {
                    int trackH = MORE_ROWS * PICK_CELL;
                    // The bar is proportional to the visible share, at least 8 px. With 10 rows it
                    // is 100 * 5 / 10 = 50 px and moves over the remaining 50 px as pickRow goes
                    // from 0 to 5.
                    int barH = Math.max(8, trackH * MORE_ROWS / rows);
                    int barY = gy + (trackH - barH) * pickRow / (rows - MORE_ROWS);
                    Panel.round(g, px + W - 4, barY, 2, barH, 1, 1358954495);
                }
            }
            Gfx.fade(g, 1f);
            Gfx.pop(g);
        }

        if (menu != null) {
            List<Component> items = menuItems(menu);
            int x = Math.round(menuX);
            int y = Math.round(menuY);
            // Card height is the head plus one line per option plus 6 px padding. The card for
            // yourself has no options, so it is only the head.
            int h = CARD_HEAD + items.size() * ITEM + (items.isEmpty() ? 0 : 6);
            Panel.glass(g, x, y, CARD_W, h);
            Faces.drawFace(g, menu.id(), menu.name(), x + 9, y + 9, 26, 1f);
            // The name is cut to 108 px so it fits beside the face.
            Gfx.text(g, font,
                    Component.literal(font.plainSubstrByWidth(menu.name(), 108))
                            .withStyle(st -> st.withColor(ChatDecor.colorOf(menu.name())).withBold(true)),
                    x + 42, y + 10, TEXT, false);
            boolean online = ChatDecor.online(menu.id(), menu.name());
            Panel.round(g, x + 42, y + 23, 5, 5, 2, online ? -11740828 : -9669754);
            Gfx.text(g, font,
                    Component.translatable(online ? "ingamemessenger.card.online" : "ingamemessenger.card.offline"),
                    x + 50, y + 22, online ? -6559834 : MUTED, false);
            // The "wrote" line appears only when a last-seen time is known.
            Long last = ChatDecor.lastSeen(menu.name());
            if (last != null) {
                ChatDates.small(g,
                        Component.translatable("ingamemessenger.card.wrote", ChatDates.when(last)).getString(),
                        x + 42, y + 33, -9669754);
            }
            for (int i = 0; i < items.size(); i++) {
                int iy = y + CARD_HEAD + i * ITEM;
                // Option hover spans the full card width, matching the hit test in click.
                boolean over = mx >= x && mx < x + CARD_W && my >= iy && my < iy + ITEM;
                if (over) Panel.round(g, x + 3, iy, CARD_W - 6, ITEM, 4, 486539263);
                Gfx.text(g, font, items.get(i), x + 9, iy + 3, over ? TEXT : -3617576, false);
            }
        }

        if (msgMenu >= 0) {
            List<Component> items = msgItems(msgMenu);
            int w = msgW(items);
            int x = Math.round(msgX);
            int y = Math.round(msgY);
            // One 14 px line per item plus 3 px padding above and below.
            int h = items.size() * ITEM + 6;
            Panel.glass(g, x, y, w, h);
            for (int i = 0; i < items.size(); i++) {
                int iy = y + 3 + i * ITEM;
                boolean over = mx >= x && mx < x + w && my >= iy && my < iy + ITEM;
                if (over) Panel.round(g, x + 3, iy, w - 6, ITEM, 4, 486539263);
                // Any item whose translation key starts with the delete prefix, including its
                // confirmation form, is drawn in the warning colour.
                boolean danger = items.get(i).getContents() instanceof TranslatableContents tc
                        && tc.getKey().startsWith("ingamemessenger.msg.delete");
                Gfx.text(g, font, items.get(i), x + 9, iy + 3, danger ? -34170 : over ? TEXT : -3617576, false);
            }
        }

        // Tooltips appear only when no popup is open and hovering is allowed.
        if (!blocked && menu == null && msgMenu < 0 && pickMid < 0) {
            for (PillHit p : pills) {
                if (p.box().has(mx, my)) {
                    // A pill's tooltip lists everyone who gave that reaction, joined by commas.
                    Gfx.tooltip(g, font, List.of(Component.literal(String.join(", ", p.r().names()))), mx, my);
                }
            }
            for (FaceHit f : faces) {
                if (f.box().has(mx, my)) {
                    List<Component> tip = new ArrayList<>();
                    tip.add(Component.literal(f.name()).withStyle(s1 -> s1.withColor(15922167)));
                    // The hint line is left out for your own face, whose card has no options.
                    if (!self(f)) {
                        tip.add(Component.translatable("ingamemessenger.menu.hint")
                                .withStyle(s1 -> s1.withColor(9344422)));
                    }
                    Gfx.tooltip(g, font, tip, mx, my);
                }
            }
        }
        Gfx.pop(g);
    }

    /**
     * Matches on UUID or on profile name, so faces recorded without an id can still be recognised
     * as your own.
     */
    private static boolean self(FaceHit f) {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && (p.getUUID().equals(f.id()) || p.getGameProfile().name().equals(f.name()));
    }

    /** The card's options: message, mention, mute; none for yourself. */
    private static List<Component> menuItems(FaceHit f) {
        // The order of the list is what click dispatches on: index 0 messages, 1 mentions, 2
        // toggles mute. Mute is offered only when the id is known.
        List<Component> out = new ArrayList<>();
        if (self(f)) return out;
        out.add(Component.translatable("ingamemessenger.menu.msg"));
        out.add(Component.translatable("ingamemessenger.card.mention"));
        if (f.id() != null) {
            out.add(Component.translatable(Prefs.isMuted(f.id()) ? "ingamemessenger.menu.unmute"
                    : "ingamemessenger.menu.mute"));
        }
        return out;
    }

    /**
     * Reply is always present; copy only when full text exists; edit only for your own text;
     * delete for any of your own messages or for operators. click dispatches on translation keys,
     * so the varying order is harmless.
     */
    private static List<Component> msgItems(int mid) {
        List<Component> out = new ArrayList<>();
        out.add(Component.translatable("ingamemessenger.msg.reply"));
        if (ChatReplies.fullText(mid) != null) out.add(Component.translatable("ingamemessenger.msg.copy"));
        if (ChatReplies.isMineText(mid)) out.add(Component.translatable("ingamemessenger.msg.edit"));
        LocalPlayer p = Minecraft.getInstance().player;
        if (ChatReplies.isMineAny(mid) || p != null && ServerCompat.isOperator(p)) {
            out.add(Component.translatable(confirmDelete ? "ingamemessenger.msg.delete_sure"
                    : "ingamemessenger.msg.delete"));
        }
        return out;
    }

    /**
     * The width fits the widest item, at least 60 px, plus 18 px of padding.
     */
    private static int msgW(List<Component> items) {
        Font font = Minecraft.getInstance().font;
        int w = 60;
        for (Component c : items) w = Math.max(w, font.width(c));
        return w + 18;
    }

    /**
     * Returns true when the click was consumed. Open popups take any click first; only then are
     * recorded regions tried, in the order below.
     */
    static boolean click(ChatScreen screen, double mx, double my, int button, boolean blocked) {
        Minecraft mc = Minecraft.getInstance();
        // Any click closes the card; one on an option runs it.
        if (menu != null) {
            List<Component> items = menuItems(menu);
            FaceHit f = menu;
            // The card closes on every click, and the click is consumed even when it lands
            // outside.
            menu = null;
            // Which option row was hit, counted from below the 46 px head.
            int i = (int) Math.floor((my - menuY - CARD_HEAD) / ITEM);
            if (mx >= menuX && mx < menuX + CARD_W && my >= menuY + CARD_HEAD && i >= 0 && i < items.size()) {
                EditBox input = ((ChatScreenAccessor) screen).ingamemessenger$input();
                if (i == 0) {
                    // With a known UUID a DM opens; otherwise the input is filled with a /msg
                    // command for the name.
                    if (f.id() != null) {
                        Messenger.openDm(f.id());
                    } else {
                        input.setValue("/msg " + f.name() + " ");
                    }
                    screen.setFocused(input);
                } else if (i == 1) {
                    input.insertText("@" + f.name() + " ");
                    screen.setFocused(input);
                } else {
                    // The only other index is 2, which exists only when the id is non-null, so
                    // toggleMuted never gets null from here.
                    Prefs.toggleMuted(f.id());
                }
            }
            return true;
        }
        if (msgMenu >= 0) {
            List<Component> items = msgItems(msgMenu);
            int w = msgW(items);
            int mid = msgMenu;
            int i = (int) Math.floor((my - msgY - 3) / ITEM);
            boolean inside = mx >= msgX && mx < msgX + w && my >= msgY + 3 && i >= 0 && i < items.size();
            // The clicked item's translation key, or "" for clicks outside the items, which simply
            // close the menu.
            String key = inside && items.get(i).getContents() instanceof TranslatableContents tc ? tc.getKey() : "";
            // Delete asks once more before it goes through.
            if (key.equals("ingamemessenger.msg.delete")) {
                // The first click turns the item into delete_sure and keeps the menu open. Only a
                // second click on it reaches deleteMine.
                confirmDelete = true;
                return true;
            }
            // Every other click closes the menu and clears the pending confirmation.
            msgMenu = -1;
            confirmDelete = false;
            EditBox input = ((ChatScreenAccessor) screen).ingamemessenger$input();
            switch (key) {
                case "ingamemessenger.msg.reply" -> {
                    ChatInput.setReply(mid);
                    screen.setFocused(input);
                }
                case "ingamemessenger.msg.copy" -> mc.keyboardHandler.setClipboard(ChatReplies.fullText(mid));
                case "ingamemessenger.msg.edit" -> ChatInput.startEdit(screen, mid);
                case "ingamemessenger.msg.delete_sure" -> ChatReplies.deleteMine(mid);
                default -> { }
            }
            return true;
        }
        if (pickMid >= 0) {
            String at = pickAt(mx, my);
            // null means outside, which closes the picker. "" means the gap between cells, which
            // is consumed without any action.
            if (at == null) {
                pickMid = -1;
            } else if (at.equals("+")) {
                pickMore = true;
                pickOpenedMs = System.currentTimeMillis();
            } else if (at.startsWith("tab:")) {
                pickTab = Integer.parseInt(at.substring(4));
                // A new tab starts at the top of its grid.
                pickRow = 0;
            } else if (!at.isEmpty()) {
                Messenger.react(pickMid, at);
                // Picking a key sends the reaction and closes the picker.
                pickMid = -1;
            }
            return true;
        }
        // Only left and right clicks reach the regions below.
        if (blocked || (button != 0 && button != 1)) return false;
        for (BubbleHit b : bubbles) {
            // The buttons respond only for the currently hovered bubble, the same rule render uses
            // to draw them.
            if (b.mid() == hoverMid && b.reply().has(mx, my)) {
                ChatInput.setReply(b.mid());
                EditBox input = ((ChatScreenAccessor) screen).ingamemessenger$input();
                screen.setFocused(input);
                return true;
            }
            if (b.mid() == hoverMid && b.button().has(mx, my)) {
                pickMid = b.mid();
                pickMore = false;
                quick = quickRow();
                pickOpenedMs = System.currentTimeMillis();
                // The picker opens 6 px left of the react button and stays 2 px inside each screen
                // edge.
                pickX = Math.max(2f, Math.min(screen.width - pickW() - 2, b.button().x0() - 6f));
                pickAnchorTop = b.button().y0();
                pickAnchorBottom = b.button().y1();
                return true;
            }
        }
        for (PillHit p : pills) {
            if (p.box().has(mx, my)) {
                Messenger.react(p.mid(), p.r().emoji());
                return true;
            }
        }
        for (PollHit h : pollHits) {
            if (h.box().has(mx, my) && button == 0) {
                Net.toServer(new Proto.Vote(h.mid(), h.option()));
                return true;
            }
        }
        for (PicHit p : pics) {
            if (p.box().has(mx, my) && button == 0) {
                // The chat's scroll offset is read and kept once before the screen changes, then
                // passed to the viewer with the picture's on-screen box.
                int scroll = ((ChatComponentAccessor) mc.gui.hud.getChat()).ingamemessenger$scroll();
                Box b = p.box();
                ChatMotion.keepScrollOnce();
                mc.gui.setScreen(new ImageViewScreen(screen, p.pic(), p.who(), scroll, b.x0(), b.y0(),
                        b.x1() - b.x0(), b.y1() - b.y0()));
                return true;
            }
        }
        for (LocHit l : locs) {
            if (l.box().has(mx, my) && button == 0) {
                ChatLocations.openLoc(screen, l.loc());
                return true;
            }
        }
        for (VoiceHit v : voices) {
            if (v.box().has(mx, my) && button == 0) {
                VoiceClient.toggle(v.key(), v.who(), v.ms());
                return true;
            }
        }
        for (QuoteHit q : quotes) {
            if (q.box().has(mx, my) && button == 0) {
                Feed.jumpTo(q.target());
                return true;
            }
        }
        for (FaceHit f : faces) {
            if (f.box().has(mx, my) && button == 0) {
                menu = f;
                // The card opens at the cursor, 4 px clear of the right edge, and is lifted so its
                // head sits above the cursor but stays at least 2 px below the top.
                menuX = (float) Math.min(mx, screen.width - CARD_W - 4);
                menuY = (float) Math.max(2.0, my - CARD_HEAD - 20.0);
                return true;
            }
        }
        // A right click on a bubble opens its message menu with no delete pending.
        if (button == 1) {
            for (BubbleHit b : bubbles) {
                if (b.box().has(mx, my)) {
                    msgMenu = b.mid();
                    confirmDelete = false;
                    msgX = (float) Math.min(mx, screen.width - 150);
                    msgY = (float) Math.max(2.0, my - 10.0);
                    return true;
                }
            }
        }
        // The first left tap on a bubble only records it and returns false, so the click still
        // passes on.
        if (button == 0) {
            BubbleHit hit = null;
            for (BubbleHit b : bubbles) {
                if (b.box().has(mx, my)) {
                    hit = b;
                    break;
                }
            }
            if (hit == null) return false;
            long now = System.currentTimeMillis();
            // For example, taps at 1000 ms and 1300 ms on the same bubble add the heart. A second
            // tap at 1500 ms would instead start a new tap.
            if (hit.mid() == tapMid && now - tapMs < 400L) {
                tapMid = -1;
                Messenger.react(hit.mid(), HEART);
                return true;
            }
            tapMid = hit.mid();
            tapMs = now;
        }
        return false;
    }

    /** Wheel over the pack browser: scrolls the tabs or the grid. */
    static boolean scroll(double mx, double my, double delta) {
        // The wheel is handled only while the pack browser is open and the cursor is inside it;
        // otherwise it falls through.
        if (pickMid < 0 || !pickMore || pickAt(mx, my) == null) return false;
        if (my < pickTop() + 4 + PICK_CELL) {
            // Positive wheel steps move back one tab. The scroll is clamped so the last tab page
            // stays full; 12 packs over 9 columns allow at most 3.
            pickTabScroll = Math.max(0, Math.min(pickTabScroll - (int) Math.signum(delta),
                    Math.max(0, Library.emojiPacks().size() - pickCols())));
        } else {
            int rows = (pickList().size() + pickCols() - 1) / pickCols();
            // Same stepping for grid rows, clamped to the last full page as in render.
            pickRow = Math.max(0, Math.min(pickRow - (int) Math.signum(delta), Math.max(0, rows - MORE_ROWS)));
        }
        return true;
    }

    /**
     * Closes the picker, card and message menu and drops hover. Hit lists stay until the next
     * clearHits.
     */
    static void closed() {
        pickMid = -1;
        menu = null;
        msgMenu = -1;
        hoverMid = -1;
    }
}
