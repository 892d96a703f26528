package com.evletor.ingamemessenger.client;

import com.evletor.ingamemessenger.mixin.ChatScreenAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** The sticker picker panel, opened from the chat-row button. Two kinds of tabs
 *  live side by side: FIXED (left, always visible — Recent / Favorites / Emoji)
 *  and PACKS (right, one tab per pack). The pack strip scrolls on its own
 *  without touching the fixed tabs. Painted and animated here; not a separate Screen. */
final class Panel {
    private static final int CELL = 36, EMOJI_CELL = 26, MAX_W = 312;
    static final int BTN = 12;
    private static final int PAD = 8;
    private static final int TAB = 24, TITLE = 13;
    private static final int GRID_H = 144;
    private static final int RADIUS = 10;
    private static final int RECENT = 0, FAVORITES = 1, EMOJI = 2, PINNED = 3;
    /**
     * Total panel height: tab row, title line, the fixed grid area, padding above and below, and 4
     * px of spacing. With these values 24+13+144+16+4 = 201.
     */
    private static int height() { return TAB + TITLE + GRID_H + PAD * 2 + 4; }
    static int panelHeight() { return height(); }
    /**
     * Width shrinks with narrow screens but never exceeds MAX_W; PAD leaves a margin.
     */
    private static int width(int sw) { return Math.min(sw - PAD, MAX_W); }

    private static final int GLASS = 0xD4141821, GLASS_EDGE = 0x2CFFFFFF;
    private static final int ACCENT = 0xFF7B68FF, ACCENT_TOP = 0x40FFFFFF;
    private static final int HOVER = 0x16FFFFFF;
    private static final int TEXT = 0xFFF2F3F7, MUTED = 0xFF8E95A6;

    private static final Identifier ICON_BUTTON = tex("button"),
            ICON_STAR = tex("star"), ICON_GEAR = tex("gear");
    private static final net.minecraft.world.item.ItemStack CLOCK = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.CLOCK);
    private static Identifier tex(String name) {
        return com.evletor.ingamemessenger.InGameMessenger.id("textures/gui/" + name + ".png");
    }

    static boolean open, centered;   // centered = panel sits in the middle of the screen
    private static int tab = 0;      // 0 Recent, 1 Favorites, 2 Emoji, 3+ packs[tab-3]
    private static int rowScroll = 0;            // grid scroll (rows)
    private static int tabScroll = 0;            // pack-strip scroll (px), independent
    static boolean command;   // command suggestions have priority: the panel hides unless centered
    private static boolean smileMenu;            // pin/unpin menu above the chat-row button
    /** Press state: a plain tap sends, holding for {@link #HOLD_MS} shows a zoomed preview. */
    private static Library.Sticker pressed, preview;
    private static long pressMs, previewMs;
    private static final long HOLD_MS = 280L;

    /** Panel left edge: the chat box's centre, clamped in-screen on narrow screens. */
    private static int left(int sw) {
        // Docked, the panel centres on the chat field but stays at least 4 px from both screen
        // edges.
        return centered ? (sw - width(sw)) / 2
                : Math.max(4, Math.min(sw - width(sw) - 4,
                        ChatInput.fieldX(sw) + (ChatInput.fieldW(sw) - width(sw)) / 2));
    }
    private static int top(int sh) {
        // Docked, the panel sits directly above the chat input bar with a 5 px gap.
        return centered ? (sh - height()) / 2 : ChatInput.fieldY(sh) - 5 - ChatInput.barH() - height();
    }
    private static int tabsY(int sh) { return top(sh) + PAD; }
    private static int titleY(int sh) { return tabsY(sh) + TAB + 4; }
    private static int gridY(int sh) { return titleY(sh) + TITLE; }
    /** Fixed tabs anchor to the panel; gear is pinned to the RIGHT edge. */
    private static int gearX(int sw) { return left(sw) + width(sw) - PAD + 6; }
    private static int tabsX(int sw) { return left(sw) + PAD; }
    /** The pack strip lives squeezed between the fixed tabs and the gear. */
    private static int packTabsX(int sw) { return tabsX(sw) + 3 * TAB + 7; }
    /**
     * Negative on very narrow panels; hit tests and scissoring then match nothing in the strip.
     */
    private static int packTabsW(int sw) { return gearX(sw) - 6 - packTabsX(sw); }
    /** Every tab's x. Mouse hit-testing and the animated pill MUST use this — if
     *  the two disagree the pill slides away from the clicked tab. */
    private static int tabX(int t, int sw) {
        // Pack tabs move left by tabScroll; fixed tabs ignore it.
        return t < 3 ? tabsX(sw) + t * TAB : packTabsX(sw) + (t - 3) * TAB - tabScroll;
    }

    /** The small round button sits over the text-field strip, leaving the field interactive. */
    private static int btnX(int sw) { return ChatInput.smileX(sw); }
    private static int btnY(int sh) { return ChatInput.fieldY(sh) + 3; }
    private static boolean overButton(double mx, double my, int sw, int sh) {
        // The hit area is 2 px larger than the icon on each side. The button is not drawn or hit
        // while centered.
        return !centered && mx >= btnX(sw) - 2 && mx < btnX(sw) + BTN + 2
                && my >= btnY(sh) - 2 && my < btnY(sh) + BTN + 2;
    }

    /** True when the cursor is over any interactive piece of the picker: the open
     *  panel or the chat-row button. Keeps chat clicks out. */
    static boolean covers(double mx, double my, int sw, int sh) {
        return overPanel(mx, my, sw, sh) || overButton(mx, my, sw, sh);
    }
    private static boolean overPanel(double mx, double my, int sw, int sh) {
        // Suggestions take over the docked panel, so it only counts as present when centered.
        return open && (!command || centered) && mx >= left(sw) && mx < left(sw) + width(sw)
                && my >= top(sh) && my < top(sh) + height();
    }

    // ---- animation ----
    private static float pillX = -1;
    private static final java.util.Map<String, Float> grow = new java.util.HashMap<>();        // per-sticker hover 0..1
    private static float gearAngle;

    // ---- browse ----
    private record Row(String heading, List<Library.Sticker> items, int cell) {
        /**
         * Heading rows are a fixed 12 px high; sticker rows are one cell high.
         */
        int h() { return heading != null ? 12 : cell; }
    }
    private static int tabCount() { return 3 + Library.packs().size(); }
    private static List<Row> rows(int sw) {
        int cell = CELL, inner = width(sw) - PAD * 2;
        List<Row> out = new ArrayList<>();
        // In the Emoji tab the rows combine every emoji pack, each under its own title row.
        if (tab == EMOJI) {                                           // Emoji: smaller cells, one grid per emoji pack
            // At least one column, so chunk() always moves forward even when the panel is narrower
            // than a cell.
            int cols = Math.max(1, inner / EMOJI_CELL);
            for (Library.Pack p : Library.emojiPacks()) {
                out.add(new Row(p.title(), List.of(), EMOJI_CELL));
                chunk(out, p.stickers(), cols, EMOJI_CELL);
            }
            return out;
        }
        chunk(out, current(), Math.max(1, inner / cell), cell);
        return out;
    }
    private static void chunk(List<Row> out, List<Library.Sticker> list, int cols, int cell) {
        for (int i = 0; i < list.size(); i += cols)
            out.add(new Row(null, list.subList(i, Math.min(list.size(), i + cols)), cell));
    }
    private static List<Library.Sticker> current() {
        return switch (tab) {
            case RECENT -> Library.recent();
            case FAVORITES -> Library.favorites();
            case EMOJI -> List.of();                      // emoji is grouped per-pack in rows()
            // A pack index that is out of range because packs changed gives an empty grid instead
            // of an exception.
            default -> tab - 3 < Library.packs().size() ? Library.packs().get(tab - 3).stickers() : List.of();
        };
    }
    private static int count() {
        if (tab == EMOJI) { int n = 0; for (Library.Pack p : Library.emojiPacks()) n += p.stickers().size(); return n; }
        return current().size();
    }
    private static net.minecraft.network.chat.Component title() {
        return switch (tab) {
            case RECENT -> net.minecraft.network.chat.Component.translatable("ingamemessenger.tab.recent");
            case FAVORITES -> net.minecraft.network.chat.Component.translatable("ingamemessenger.tab.favorites");
            case EMOJI -> net.minecraft.network.chat.Component.translatable("ingamemessenger.tab.emoji");
            // This assumes tab is a valid pack index; render() resets an out-of-range tab before
            // calling this.
            default -> net.minecraft.network.chat.Component.literal(Library.packs().get(tab - 3).title());
        };
    }

    /** How many rows (from scroll) fit the fixed grid budget. */
    private static int fitting(List<Row> rows, int from) {
        int h = 0, n = 0;
        // Stops at the first row that overflows, so a partly visible row is not counted.
        for (int i = from; i < rows.size(); i++) { h += rows.get(i).h(); if (h > GRID_H) break; n++; }
        return n;
    }
    /**
     * Smallest top row from which the rest still fits. Walking up from the end, the first row that
     * overflows the budget sits just above that top row. It is 0 when everything fits.
     */
    private static int maxScroll(List<Row> rows) {
        int h = 0;
        for (int i = rows.size() - 1; i >= 0; i--) {
            h += rows.get(i).h();
            if (h > GRID_H) return i + 1;
        }
        return 0;
    }

    // ---- pixel-aligned rendering ------------------------------------------
    // Every element snaps its edges to the native-pixel grid, so the rounded
    // corners are crisp and shared edges butt exactly.

    /** Physical pixels per GUI unit — the GUI snaps to this grid. */
    static int pixels() {
        return Math.max(1, (int) Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
    }

    /** Scale for small text: about 0.75, rounded so one GUI unit maps to whole
     *  physical pixels. */
    static float smallScale() {
        int s = pixels();
        // Rounds the scaled size to whole physical pixels. At scale 3: round(2.25)=2, giving 2/3;
        // at scale 1 it gives 1.
        return Math.max(1, Math.round(s * 0.75f)) / (float) s;
    }


    /** Rounded rect on the physical-pixel grid: integer core fills plus a 1-px
     *  band whose coverage is approximated by an alpha taper, so every edge hugs
     *  the curve instead of stair-stepping. Coordinates/colours in GUI units. */
    static void round(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
        int s = pixels();
        // At a GUI scale of 1 GUI units already are physical pixels, so the push/scale round trip
        // is skipped.
        if (s <= 1) { roundPx(g, x, y, w, h, r, color); return; }
        Gfx.push(g);
        Gfx.scale(g, 1f / s, 1f / s);
        // Everything is multiplied by the scale so the curve is computed per physical pixel; the
        // 1/s scale above maps it back to GUI units.
        roundPx(g, x * s, y * s, w * s, h * s, r * s, color);
        Gfx.pop(g);
    }

    /** Rounded rect in physical pixels: per-scanline circle coverage in the corners. */
    private static void roundPx(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
        // Radius is capped at half the shorter side so the top and bottom bands never overlap or
        // cross.
        r = Math.min(r, Math.min(w, h) / 2);
        // Rows i and h-1-i are mirror images, so one pass paints the top and bottom corner bands;
        // the middle fill below covers the rest.
        for (int i = 0; i < r; i++) {
            double dy = r - i - 0.5;
            // Horizontal inset of this scanline where the circle crosses its vertical centre;
            // solid is the fully-clear count and edge is the uncovered share of the next pixel.
            // Example r=4, i=0: dy=3.5, in=4-sqrt(3.75)≈2.06, solid=3, edge≈0.94.
            double in = r - Math.sqrt(r * r - dy * dy);
            int solid = (int) Math.ceil(in);
            float edge = (float) (solid - in);
            roundRow(g, x, y + i, w, solid, edge, color);
            roundRow(g, x, y + h - 1 - i, w, solid, edge, color);
        }
        g.fill(x, y + r, x + w, y + h - r, color);
    }

    /** Rounded bubble with an optional tail at a bottom corner: on the right when
     *  {@code tail > 0}, on the left when {@code < 0}, none when 0. */
    static void bubble(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color, int tail) {
        int s = pixels();
        Gfx.push(g);
        Gfx.scale(g, 1f / s, 1f / s);
        // The tail flare is 5 GUI units wide, converted to physical pixels like the other sizes.
        bubblePx(g, x * s, y * s, w * s, h * s, r * s, color, tail, 5 * s);
        Gfx.pop(g);
    }

    /** Bubble in physical pixels: rounded body whose bottom corner on the tail side
     *  stays square, plus a {@code t}-px concave flare growing out of that corner,
     *  its outer pixel coverage-shaded. */
    private static void bubblePx(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color, int tail, int t) {
        r = Math.min(r, Math.min(w, h) / 2);
        for (int i = 0; i < r; i++) {
            double dy = r - i - 0.5;
            double in = r - Math.sqrt(r * r - dy * dy);
            int solid = (int) Math.ceil(in);
            float edge = (float) (solid - in);
            roundRow(g, x, y + i, w, solid, solid, edge, color);
            // The bottom corner on the tail side gets a zero inset so it stays square and the
            // flare can grow straight out of it.
            roundRow(g, x, y + h - 1 - i, w, tail < 0 ? 0 : solid, tail > 0 ? 0 : solid, edge, color);
        }
        g.fill(x, y + r, x + w, y + h - r, color);
        if (tail == 0) return;
        // The flare is capped at the bubble height so its rows never rise above the top edge.
        t = Math.min(t, h);
        for (int d = 0; d < t; d++) {
            double dd = t - d - 0.5;
            // Concave flare: the width grows toward the bottom row (d=0), following the outside of
            // a circle of radius t.
            double span = t - Math.sqrt(t * t - dd * dd);
            int full = (int) Math.floor(span);
            // The fractional part of the span becomes the alpha of one extra edge pixel, scaled
            // from the colour's own alpha.
            int a = Math.round((color >>> 24) * (float) (span - full));
            int ry = y + h - 1 - d;
            int c = (a << 24) | (color & 0xFFFFFF);
            if (tail < 0) {
                g.fill(x - full, ry, x, ry + 1, color);
                if (a > 0) g.fill(x - full - 1, ry, x - full, ry + 1, c);
            } else {
                g.fill(x + w, ry, x + w + full, ry + 1, color);
                if (a > 0) g.fill(x + w + full, ry, x + w + full + 1, ry + 1, c);
            }
        }
    }

    /** One scanline with separate left/right insets plus one partially-covered
     *  pixel on each inset side. */
    private static void roundRow(GuiGraphicsExtractor g, int x, int y, int w, int left, int right, float frac, int color) {
        g.fill(x + left, y, x + w - right, y + 1, color);
        // The partial pixel gets the colour's alpha times the uncovered fraction; a zero result
        // skips the draw.
        int a = Math.round((color >>> 24) * frac);
        if (a > 0) {
            int c = (a << 24) | (color & 0xFFFFFF);
            if (left > 0) g.fill(x + left - 1, y, x + left, y + 1, c);
            if (right > 0) g.fill(x + w - right, y, x + w - right + 1, y + 1, c);
        }
    }

    /** Symmetric scanline: {@code solid} px inset on both sides plus one
     *  partially-covered pixel per side. */
    private static void roundRow(GuiGraphicsExtractor g, int x, int y, int w, int solid, float frac, int color) {
        g.fill(x + solid, y, x + w - solid, y + 1, color);
        int a = Math.round((color >>> 24) * frac);
        // With no inset there is no clear pixel beside the run to shade.
        if (solid > 0 && a > 0) {
            int c = (a << 24) | (color & 0xFFFFFF);
            g.fill(x + solid - 1, y, x + solid, y + 1, c);
            g.fill(x + w - solid, y, x + w - solid + 1, y + 1, c);
        }
    }

    /** Shadow + hairline border + the frost fill. */
    static void glass(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // soft drop shadow: stacked low-alpha rounded plates read as a halo
        round(g, x - 3, y - 1, w + 6, h + 6, RADIUS + 3, 0x18000000);
        round(g, x - 1, y + 1, w + 2, h + 2, RADIUS + 1, 0x30000000);
        // hairline border
        round(g, x - 1, y - 1, w + 2, h + 2, RADIUS + 1, GLASS_EDGE);
        round(g, x, y, w, h, RADIUS, GLASS);
        // bright rim along the top edge, skipping the corners
        g.fill(x + RADIUS, y, x + w - RADIUS, y + 1, 0x14FFFFFF);
    }

    private static final java.util.Set<Identifier> smoothed = new java.util.HashSet<>();

    /** Draws one of our 64×64 assets scaled to {@code size}, tinted by {@code argb}. */
    static void drawIcon(GuiGraphicsExtractor g, String name, float x, float y, float size, int argb) {
        Identifier tex = tex(name);
        // The set ensures smoothing is requested only once per texture.
        if (smoothed.add(tex)) Gfx.smooth(tex);
        Gfx.push(g);
        Gfx.move(g, x, y);
        Gfx.scale(g, size / 64f, size / 64f);
        Gfx.blit(g, tex, 0, 0, 64, 64, 0f, 0f, 64, 64, 64, 64, argb);
        Gfx.pop(g);
    }

    /** 64×64 asset as a flat GUI icon; smoothing is set up on first use. */
    private static void icon(GuiGraphicsExtractor g, Identifier tex, int x, int y, int size, float a) {
        if (smoothed.add(tex)) Gfx.smooth(tex);
        Gfx.blit(g, tex, x, y, size, a);
    }

    /** Small text snapped so its extent lands on whole GUI units. */
    private static void small(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font,
                              net.minecraft.network.chat.Component text, int x, int y, int color) {
        float k = smallScale();
        Gfx.push(g);
        Gfx.move(g, x, y);
        Gfx.scale(g, k, k);
        Gfx.text(g, font, text, 0, 0, color, false);
        Gfx.pop(g);
    }

    /** Exponential ease: move {@code cur} toward {@code target} by a fraction of
     *  the gap, frame-rate independent via {@code dt}. */
    private static float approach(float cur, float target, float dt, float speed) {
        // The step fraction is capped at 1 so a long frame lands on the target without
        // overshooting.
        return cur + (target - cur) * Math.min(1f, dt * speed);
    }

    private static long openedMs;   // pop-open start
    /** 0..1 pop-open progress (ease-out). */
    static float appear() {
        float t = Math.min(1f, (System.currentTimeMillis() - openedMs) / 170f);
        // Ease-out cubic over 170 ms: 1-(1-t)^3, for example t=0.5 gives 0.875.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    private static long lastFrameMs;

    /** Paints the chat-row button, the open panel, the pin menu and the hold preview.
     *  {@code sw}/{@code sh} are the full screen size; the panel width follows them. */
    static void render(GuiGraphicsExtractor g, int mx, int my, int sw, int sh) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        long now = System.currentTimeMillis();
        // The first frame gets dt 0, and dt is capped at 0.1 s so a stall doesn't make animations
        // jump.
        float dt = lastFrameMs == 0 ? 0f : Math.min(0.1f, (now - lastFrameMs) / 1000f);
        lastFrameMs = now;
        Gfx.push(g);
        // Raised so the picker draws above chat and other GUI layers.
        Gfx.raise(g, 300f);
        if (!centered && !VoiceClient.recording())
            icon(g, ICON_BUTTON, btnX(sw), btnY(sh), BTN, open || overButton(mx, my, sw, sh) ? 1f : 0.7f);
        // The smile menu can still show while the panel is closed or hidden by suggestions.
        if (!open || (command && !centered)) {
            drawSmileMenu(g, font, mx, my, sw, sh);
            Gfx.pop(g);
            return;
        }
        // The pack list may have shrunk since the last frame; fall back to Recent.
        if (tab >= tabCount()) tab = RECENT;
        int x = left(sw), y = top(sh), w = width(sw), h = height();
        float a = appear();
        if (a < 1f) {   // pop-open: grow from the anchor edge while sliding into place
            float scale = 0.92f + 0.08f * a;
            float ax = x + w / 2f, ay = centered ? y + h / 2f : y + h;
            // Scale around the anchor point: move to it, scale, then move back. The anchor is the
            // panel's bottom centre when docked and its middle when centered.
            Gfx.move(g, ax, ay + (1f - a) * 6f);
            Gfx.scale(g, scale, scale);
            Gfx.move(g, -ax, -ay);
        }
        Gfx.fade(g, a);
        glass(g, x, y, w, h);

        // tab header: fixed tabs, a divider, then the clipped pack strip
        int tabsY = tabsY(sh), ptx = packTabsX(sw), ptw = packTabsW(sw);
        // Clamp so the last pack tab can reach the strip's right edge but no further.
        tabScroll = Math.max(0, Math.min(tabScroll, Math.max(0, Library.packs().size() * TAB - ptw)));
        float target = tabX(tab, sw);
        // Snap instead of easing on the first frame after openFresh() (pillX -1) and during the
        // pop-in.
        pillX = pillX < 0 || a < 1f ? target : approach(pillX, target, dt, 22f);
        g.fill(ptx - 4, tabsY + 5, ptx - 3, tabsY + TAB - 5, 0x24FFFFFF);
        boolean pillInPacks = tab >= 3;
        // Only a pack-tab pill needs clipping to the strip; a fixed-tab pill is never scrolled.
        if (pillInPacks) Gfx.scissor(g, ptx, tabsY, ptx + ptw, tabsY + TAB);
        int px = Math.round(pillX);
        round(g, px, tabsY, TAB, TAB, 7, ACCENT);
        g.fill(px + 5, tabsY, px + TAB - 5, tabsY + 1, ACCENT_TOP);
        if (pillInPacks) Gfx.unscissor(g);
        for (int t = 0; t < 3; t++) drawTab(g, t, tabX(t, sw), tabsY, mx, my, a, true);
        Gfx.scissor(g, ptx, tabsY, ptx + ptw, tabsY + TAB);
        for (int t = 3; t < tabCount(); t++) {
            int tx = tabX(t, sw);
            if (tx + TAB >= ptx && tx <= ptx + ptw)
                drawTab(g, t, tx, tabsY, mx, my, a, mx >= ptx && mx < ptx + ptw);
        }
        Gfx.unscissor(g);
        // Fade is reapplied after the scissor calls, which may have reset the render state.
        Gfx.fade(g, a);

        // title line: tab name on the left, item count on the right
        int ty = titleY(sh) + 3;
        Component name = title();
        String n = String.valueOf(count());
        int nw = Math.round(font.width(n) * smallScale());
        // The title is trimmed to the space left of the count. The pixel budget is divided by the
        // small scale because the text is measured unscaled.
        String shown = font.plainSubstrByWidth(name.getString(), Math.round((w - PAD * 2 - nw - 10) / smallScale()));
        small(g, font, Component.literal(shown), x + PAD + 2, ty, MUTED);
        small(g, font, Component.literal(n), x + w - PAD - 2 - nw, ty, 0xFF6C7386);

        List<Row> rows = rows(sw);
        // Clamp every frame because the row count changes with the tab, the library or the screen
        // width.
        rowScroll = Math.max(0, Math.min(rowScroll, maxScroll(rows)));
        int gy = gridY(sh);
        Library.Sticker hovered = null;
        int hx = 0, hy = 0;
        if (rows.isEmpty()) {
            String key = tab == RECENT ? "ingamemessenger.panel.empty_recent"
                    : tab == FAVORITES ? "ingamemessenger.panel.empty_favorites"
                    : tab == EMOJI ? "ingamemessenger.panel.no_emoji" : "ingamemessenger.panel.empty";
            int ly = gy + GRID_H / 2 - 8;
            for (FormattedCharSequence line : font.split(Component.translatable(key), w - 32)) {
                Gfx.centeredText(g, font, line, x + w / 2, ly, MUTED);
                ly += 10;
            }
        }
        Gfx.scissor(g, x, gy - 2, x + w, gy + GRID_H + 2);
        int ry = gy;
        for (int r = rowScroll; r < rows.size() && ry < gy + GRID_H; r++) {
            Row row = rows.get(r);
            if (row.heading() != null) {
                small(g, font, Component.literal(font.plainSubstrByWidth(row.heading(),
                        Math.round((w - PAD * 2) / smallScale()))), x + PAD + 2, ry + 4, 0xFF6C7386);
                ry += row.h();
                continue;
            }
            int cell = row.cell();
            int cols = Math.max(1, (w - PAD * 2) / cell);
            int gx = x + (w - cols * cell) / 2;
            for (int c = 0; c < row.items().size(); c++) {
                Library.Sticker s = row.items().get(c);
                int cx = gx + c * cell, cy = ry;
                // The extra my bound keeps a cell cut off at the bottom of the grid from being
                // hovered.
                boolean over = mx >= cx && mx < cx + cell && my >= cy && my < cy + cell && my < gy + GRID_H;
                float k = approach(grow.getOrDefault(s.key(), 0f), over ? 1f : 0f, dt, 18f);
                if (k > 0.01f) {
                    // Per-sticker hover values drop out of the map once they decay, so the map
                    // only holds animating entries.
                    grow.put(s.key(), k);
                    round(g, cx + 1, cy + 1, cell - 2, cell - 2, cell / 4, (int) (k * 28f) << 24 | 0xFFFFFF);
                } else grow.remove(s.key());
                int pic = cell - (cell >= CELL ? 6 : 4);
                Gfx.push(g);
                Gfx.move(g, cx + cell / 2f, cy + cell / 2f);
                float sc = 1f + 0.16f * k;   // hover zoom
                Gfx.scale(g, sc, sc);
                Library.draw(g, s, -pic / 2, -pic / 2, pic, pic, a);
                Gfx.pop(g);
                if (over) { hovered = s; hx = cx; hy = cy; }
                if (tab != FAVORITES && Library.isFavorite(s)) {   // favourite badge in the top-right corner
                    Gfx.push(g);
                    // The extra z lifts the badge above the zoomed sticker.
                    Gfx.move(g, cx + cell - 10, cy + 2, 10f);
                    Gfx.scale(g, 0.5f, 0.5f);
                    icon(g, ICON_STAR, 0, 0, 16, a);
                    Gfx.pop(g);
                }
            }
            ry += row.h();
        }
        Gfx.unscissor(g);
        Gfx.fade(g, a);
        int maxS = maxScroll(rows);
        if (maxS > 0) {   // scrollbar
            // Thumb length is proportional to visible rows over total rows, at least 12 px;
            // Math.max(1,…) guards against division by zero.
            int barH = Math.max(12, GRID_H * fitting(rows, rowScroll) / Math.max(1, rows.size()));
            int barY = gy + (GRID_H - barH) * rowScroll / maxS;
            round(g, x + w - 5, barY, 3, barH, 1, 0x50FFFFFF);
        }
        Gfx.fade(g, 1f);
        drawSmileMenu(g, font, mx, my, sw, sh);
        // Once the press has been held for HOLD_MS with no preview up yet, the preview starts and
        // its pop-in clock begins.
        if (pressed != null && preview == null && now - pressMs >= HOLD_MS) {
            preview = pressed;
            previewMs = now;
        }
        if (preview != null) {
            if (hovered != null) preview = hovered;   // sliding over the grid swaps the previewed sticker
            drawPreview(g, sw, sh, now);
        }
        Gfx.pop(g);
    }

    private static void drawPreview(GuiGraphicsExtractor g, int sw, int sh, long now) {
        float t = Math.min(1f, (now - previewMs) / 160f);
        float e = 1f - (1f - t) * (1f - t) * (1f - t);   // ease-out cubic
        Gfx.blur(g, Gfx.partialTick());   // frost the scene behind the preview
        Gfx.push(g);
        Gfx.raise(g, 400f);   // above the panel
        // dimming backdrop fades in
        g.fill(0, 0, sw, sh, (int) (e * 96f) << 24);
        // The preview is sized to whichever screen dimension is tighter and capped at 220 px.
        int size = (int) Math.min(Math.min(sh * 0.55f, sw * 0.45f), 220);
        float scale = 0.8f + 0.2f * e;   // pop in by scale
        Gfx.move(g, sw / 2f, sh / 2f);
        Gfx.scale(g, scale, scale);
        int x0 = -size / 2, y0 = -size / 2;
        // soft drop shadow: eight faint black copies offset in a ring and shifted
        // down, then the sticker on top
        for (int i = 0; i < 8; i++) {
            double ang = i * Math.PI / 4;
            int ox = (int) Math.round(Math.cos(ang) * 4), oy = (int) Math.round(Math.sin(ang) * 4) + 5;
            Library.drawTinted(g, preview, x0 + ox, y0 + oy, size, size, 0f, 0f, 0f, 0.07f * e);
        }
        Library.draw(g, preview, x0, y0, size, size, e);
        Gfx.pop(g);
    }

    /** Pin/unpin menu shown above the chat-row button after a right-click; never
     *  when the panel is centered. */
    private static void drawSmileMenu(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font,
                                      int mx, int my, int sw, int sh) {
        if (!smileMenu || centered) return;
        int[] r = smileMenuRect(font, sw, sh);
        Gfx.push(g);
        Gfx.raise(g, 50f);
        round(g, r[0] - 1, r[1] - 1, r[2] + 2, r[3] + 2, 7, GLASS_EDGE);
        round(g, r[0], r[1], r[2], r[3], 6, 0xF81B1F2A);
        boolean over = mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
        if (over) round(g, r[0] + 1, r[1] + 1, r[2] - 2, r[3] - 2, 5, 0x1CFFFFFF);
        small(g, font, smileMenuLabel(), r[0] + 6,
                r[1] + (r[3] - Math.round(8f * smallScale())) / 2, over ? TEXT : 0xFFC8CCD8);
        Gfx.pop(g);
    }

    private static net.minecraft.network.chat.Component smileMenuLabel() {
        return net.minecraft.network.chat.Component.translatable(
                Prefs.pinned() ? "ingamemessenger.menu.unpin" : "ingamemessenger.menu.pin");
    }

    /** {x,y,w,h} for the pin button, anchored above the smiley. Shared by drawing
     *  and the click test so they cannot disagree. */
    private static int[] smileMenuRect(net.minecraft.client.gui.Font font, int sw, int sh) {
        int w = Math.round(font.width(smileMenuLabel()) * smallScale()) + 12;
        int h = 13;
        // clamp to the screen so the right-hand smiley can't push it off-edge
        int x = Math.min(btnX(sw) + BTN + 2, sw - 4) - w;
        int y = btnY(sh) - h - 6;
        return new int[] {x, y, w, h};
    }

    /** One header tab: hover plate (unless selected) and its icon. */
    private static void drawTab(GuiGraphicsExtractor g, int t, int tx, int ty,
                                int mx, int my, float k, boolean mouseHere) {
        boolean over = mouseHere && mx >= tx && mx < tx + TAB && my >= ty && my < ty + TAB;
        if (over && t != tab) round(g, tx, ty, TAB, TAB, 7, HOVER);
        int ix = tx + 4, iy = ty + 4;
        switch (t) {
            case RECENT -> Gfx.item(g, CLOCK, ix, iy);
            case FAVORITES -> icon(g, ICON_STAR, ix, iy, 16, k);
            case EMOJI -> ChatUi.emoji(g, 2, ix, iy, 16, k);
            default -> {
                Library.Pack p = Library.packs().get(t - 3);
                // An empty pack shows an empty tab with no icon.
                if (!p.stickers().isEmpty()) Library.draw(g, p.stickers().get(0), ix, iy, 16, 16, k);
            }
        }
    }

    private static String packTitle(String id) {
        for (Library.Pack p : Library.allPacks())
            if (p.id().equals(id)) return p.title();
        // An unknown id falls back to the id itself.
        return id;
    }

    /** Drop transient press, preview and menu state. */
    static void reset() { pressed = null; preview = null; smileMenu = false; }

    /** Open a fresh picker: first tab, grid scrolled to the top, and a clean
     *  pop-in (the tab pill snaps on its next frame). */
    static void openFresh() {
        open = true;
        openedMs = System.currentTimeMillis();
        pillX = -1;
        tab = RECENT;
        rowScroll = 0;
    }

    static boolean click(double mx, double my, int button, int sw, int sh) {
        // While the menu is up, every click is used by it; a click on the menu toggles pinning,
        // and any click closes the menu.
        if (smileMenu) {
            smileMenu = false;
            int[] r = smileMenuRect(Minecraft.getInstance().font, sw, sh);
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                Prefs.setPinned(!Prefs.pinned());
                // Pinning while closed opens the panel right away.
                if (Prefs.pinned() && !open) openFresh();
            }
            return true;   // this click belongs to the menu; any outside click just closes it
        }
        if (overButton(mx, my, sw, sh)) {
            if (button == 1) smileMenu = true;
            else if (button == 0) { if (open) open = false; else openFresh(); }
            return true;
        }
        if (!overPanel(mx, my, sw, sh)) return false;
        int tabsY = tabsY(sh);
        if (my >= tabsY && my < tabsY + TAB) {
            int t = -1;
            // Fixed tabs map directly from x; pack tabs add tabScroll, matching tabX().
            if (mx >= tabsX(sw) && mx < tabsX(sw) + 3 * TAB) t = (int) ((mx - tabsX(sw)) / TAB);
            else if (mx >= packTabsX(sw) && mx < packTabsX(sw) + packTabsW(sw))
                t = 3 + (int) ((mx - packTabsX(sw) + tabScroll) / TAB);
            // Re-clicking the current tab keeps the scroll position.
            if (t >= 0 && t < tabCount() && t != tab) { tab = t; rowScroll = 0; }
            return true;   // header area: never let a click fall through to chat
        }
        Library.Sticker s = stickerAt(mx, my, sw, sh);
        if (s != null) {
            if (button == 1) Library.toggleFavorite(s);
            else if (button == 0) { pressed = s; pressMs = System.currentTimeMillis(); preview = null; }
        }
        return true;   // inside the panel: swallow so chat underneath doesn't click
    }

    /** Mouse released: send the pressed sticker (unless a quick preview is up —
     *  then just dismiss it). Returns true if this release was ours to consume. */
    static boolean release(double mx, double my, int button, int sw, int sh) {
        if (button != 0 || pressed == null) return false;
        Library.Sticker was = pressed;
        // A release after the preview appeared only dismisses it and never sends.
        boolean held = preview != null;
        pressed = null;
        preview = null;
        // Sends only when the release lands on the same sticker that was pressed, so dragging off
        // cancels.
        if (!held && was.equals(stickerAt(mx, my, sw, sh))) {
            // emoji pack: insert the character at the chat caret instead of sending
            // a sticker, then refocus the field
            if (Library.isEmoji(was.pack())) {
                Library.used(was);
                Minecraft mc = Minecraft.getInstance();
                if (mc.gui.screen() instanceof ChatScreen s) {
                    net.minecraft.client.gui.components.EditBox input = ((ChatScreenAccessor) s).ingamemessenger$input();
                    input.insertText(ChatInput.emojiChar(was));
                    s.setFocused(input);
                } else {
                    // no chat screen yet: open one with the emoji already in the field
                    open = false;
                    ClientEvents.swallowHeldKeys();   // the chat keypress must not become game input
                    mc.gui.setScreen(Compat.chatScreen(ChatInput.emojiChar(was)));
                }
            } else send(was);
        }
        return true;
    }

    /** The sticker under the cursor, or null — mirrors the grid layout in rows(). */
    static Library.Sticker stickerAt(double mx, double my, int sw, int sh) {
        if (!overPanel(mx, my, sw, sh)) return null;
        int gy = gridY(sh); int x = left(sw); int w = width(sw);
        // Clicks in the padding above or below the grid don't reach into rows outside the visible
        // area.
        if (my < gy || my >= gy + GRID_H) return null;   // gutters don't land on the row below
        List<Row> rows = rows(sw);
        int ry = gy;
        for (int r = Math.max(0, rowScroll); r < rows.size() && ry < gy + GRID_H; r++) {
            Row row = rows.get(r);
            if (my >= ry && my < ry + row.h()) {
                if (row.heading() != null) return null;   // section header
                int cols = Math.max(1, (w - PAD * 2) / row.cell());
                int gx = x + (w - cols * row.cell()) / 2;
                // floor (not truncation) so clicks left of the grid give a negative column and
                // miss.
                int c = (int) Math.floor((mx - gx) / (double) row.cell());
                return (c >= 0 && c < row.items().size()) ? row.items().get(c) : null;
            }
            ry += row.h();
        }
        return null;
    }

    /** Post a sticker — the single transmit point: consumes the reply target so
     *  every send path replies automatically, records the sticker as recently used,
     *  and unless "keep open" is on inside the chat screen, closes the picker and
     *  the current screen. */
    static void send(Library.Sticker s) {
        Messenger.sendSticker(s.pack(), s.id(), Math.max(0, ChatInput.takeReply()));
        Library.used(s);
        Minecraft mc = Minecraft.getInstance();
        // With keep-open on inside chat, the screen and panel stay so several stickers can be sent
        // in a row.
        if (Prefs.keepOpen() && mc.gui.screen() instanceof net.minecraft.client.gui.screens.ChatScreen) return;
        open = false;
        mc.gui.setScreen(null);
    }

    static boolean scroll(double mx, double my, double delta, int sw, int sh) {
        if (!overPanel(mx, my, sw, sh)) return false;
        int tabsY = tabsY(sh);
        // Over the header a wheel notch moves the pack strip one tab width; render() clamps the
        // result.
        if (my >= tabsY && my < tabsY + TAB) tabScroll -= (int) Math.signum(delta) * TAB;   // pack strip only
        else rowScroll = Math.max(0, Math.min(rowScroll - (int) Math.signum(delta), maxScroll(rows(sw))));
        return true;
    }

    /** Floating window surface: the same glass as the panel. */
    static void window(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        glass(g, x, y, w, h);
    }

    /** Neutral shaded inset box. */
    static void inset(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        round(g, x, y, w, h, 7, 0x40000000);
    }
}
