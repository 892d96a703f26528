/*
 * Shows a three-tab settings window (Chat, Sound, Packs) whose widgets read and write Prefs and
 * Audio through suppliers and callbacks. init builds only the selected tab's widgets, and draw
 * adds the tab strip plus per-tab extras such as the mic level meter, the muted count and the pack
 * scrollbar. Every position comes from helpers like left, top and contentY that are recomputed
 * from the screen size, so init, click, draw and drawBackground agree only while those helpers
 * match the stacking in init. Switching tabs or closing the device picker calls rebuildWidgets,
 * which runs init again.
 */
package com.evletor.ingamemessenger.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Settings window with Chat, Sound and Packs tabs. */
final class SettingsScreen extends BaseScreen {

    /**
     * Window is WIN_W wide but content uses the narrower COL, leaving 8 px of frame on each side;
     * ROW and GAP set the vertical step between stacked rows (ROW + GAP = 27).
     */
    private static final int WIN_W = 326, COL = 310, MAX_H = 392, ROW = 22, GAP = 5;
    private static final int TITLE_COLOR = 0xF2F3F7, DARK = 0x8E95A6;
    private static final int TEXT = 0xFFFFFF, MUTED = 0xA0A0A0;

    /**
     * Tab ids are not in display order: tabX places SOUND between CHAT and PACKS, and openOn
     * clamps to 0..2, which are the three valid ids.
     */
    private static final int CHAT = 0, PACKS = 1, SOUND = 2, TABS = 3;
    /**
     * Being static, the choice outlives the screen instance, so a new SettingsScreen opens on
     * whichever tab was last selected or set through openOn.
     */
    private static int tab = CHAT; // remembered across openings
    /** Selects the tab the next opening starts on. */
    static void openOn(int t) { tab = Math.max(0, Math.min(2, t)); }

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    private PackList list;
    /**
     * Hash of the pack list last loaded into the list; -1 until the Packs tab is built, and only
     * compared in tick while list is non-null.
     */
    private int shownVersion = -1;
    private static final int TAB_W = 52, TAB_H = 18;

    SettingsScreen(Screen parent) {
        super(Component.translatable("ingamemessenger.screen.title"));
        this.parent = parent;
    }

    private int left() { return (this.width - COL) / 2; }
    /**
     * Height never exceeds MAX_H but shrinks to leave 8 px above and below on short screens; top
     * centres it vertically.
     */
    private int winH() { return Math.min(this.height - 16, MAX_H); }
    private int top() { return (this.height - winH()) / 2; }
    private int contentY() { return top() + 30; }
    private int listY() { return contentY() + 30; }
    /**
     * Repeats init's Chat stacking: five switch rows (the last followed by ROW + 9, i.e. 5 * 27 +
     * 4 = 139) and three slider steps of 33, plus 4, giving contentY + 242, which is 9 px below
     * the third slider's bottom at contentY + 233.
     */
    private int mutedY() { return contentY() + 5 * (ROW + GAP) + 4 + 3 * (28 + GAP) + 4; }
    private int tabX(int i) {
        // left-to-right order: Chat, Sound, Packs
        int order = (i == SOUND) ? 1 : (i == CHAT) ? 0 : (i == PACKS) ? 2 : 3;
        // Tabs are right-aligned with 3 px between them: order 0 starts at left + 148 and order 2
        // at left + 258, so the last tab ends 6 px inside the right edge of the frame.
        return left() + COL - TABS * TAB_W - 6 + order * (TAB_W + 3);
    }

    @Override
    protected void init() {
        int x = left(), top = top();
        // Cleared first so tick and draw never touch a list from a previously shown tab.
        list = null;
        if (tab == CHAT) {
            int by = contentY();
            addRenderableWidget(new Glass.Switch(x, by, COL, ROW, () -> Component.translatable("ingamemessenger.screen.show_typing2"), Prefs::showMyTyping, () -> Typing.serverOn, Prefs::toggleShowTyping));
            by += ROW + GAP;
            addRenderableWidget(new Glass.Switch(x, by, COL, ROW, () -> Component.translatable("ingamemessenger.screen.see_typing2"), Prefs::seeTyping, () -> Typing.serverOn, Prefs::toggleSeeTyping));
            by += ROW + GAP;
            addRenderableWidget(new Glass.Switch(x, by, COL, ROW, () -> Component.translatable("ingamemessenger.screen.own_right"), Prefs::ownRight, () -> true, Prefs::toggleOwnRight));
            by += ROW + GAP;
            addRenderableWidget(new Glass.Switch(x, by, COL, ROW, () -> Component.translatable("ingamemessenger.screen.hide_hotbar"), Prefs::hideHotbar, () -> true, Prefs::toggleHideHotbar));
            by += ROW + GAP;
            addRenderableWidget(new Glass.Switch(x, by, COL, ROW, () -> Component.translatable("ingamemessenger.screen.keep_open"), Prefs::keepOpen, () -> true, Prefs::toggleKeepOpen));
            by += ROW + 9;
            addRenderableWidget(new Glass.Slider(x, by, COL, 28, Prefs.MIN_SCALE, Prefs.MAX_SCALE, Prefs.chatScale(), v -> Component.translatable("ingamemessenger.screen.scale", v), Prefs::setChatScale));
            by += 28 + GAP;
            addRenderableWidget(new Glass.Slider(x, by, COL, 28, Prefs.MIN_LINES, Prefs.MAX_LINES, Prefs.stickerLines(), v -> Component.translatable("ingamemessenger.screen.size", v), Prefs::setStickerLines));
            by += 28 + GAP;
            addRenderableWidget(new Glass.Slider(x, by, COL, 28, Prefs.MIN_HEIGHT, Prefs.MAX_HEIGHT, Prefs.chatHeight(), v -> Component.translatable("ingamemessenger.screen.height", v), Prefs::setChatHeight));
            // The button sits inside the muted row that drawBackground paints at mutedY,
            // right-aligned with 4 px spare.
            addRenderableWidget(new Glass.Button(x + COL - 108, mutedY() + 3, 104, 16, () -> Component.translatable("ingamemessenger.screen.unmute"), false, Prefs::unmuteAll) {
                @Override void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
                    // Recomputed on every frame so the button greys out as soon as nothing is
                    // muted, without a rebuild.
                    this.active = Prefs.mutedCount() > 0; super.draw(g, mx, my, pt);
                }
            });
        } else if (tab == SOUND) {
            int y = contentY();
            // Opens the device picker instead of acting directly; the actual choice is made in
            // pickDevice on the next click.
            addRenderableWidget(new Glass.Button(x, y, COL, ROW, () -> Component.translatable("ingamemessenger.sound.mic", shortName(Prefs.micDevice(), "ingamemessenger.sound.default")), false, () -> picking = PICK_MIC));
            y += ROW + GAP;
            // Label gets an explicit "+" only for positive gains, so 0 dB shows as "0" and
            // negatives keep their own minus sign.
            addRenderableWidget(new Glass.Slider(x, y, COL, 28, -10, 20, Prefs.micGainDb(), v -> Component.translatable("ingamemessenger.sound.gain", (v > 0 ? "+" : "") + v), Prefs::setMicGainDb));
            y += 28 + GAP;
            addRenderableWidget(new Glass.Slider(x, y, COL, 28, 0, 100, Prefs.noiseGate(), v -> Component.translatable("ingamemessenger.sound.gate", v), Prefs::setNoiseGate));
            y += 28 + GAP;
            addRenderableWidget(new Glass.Button(x, y, 150, ROW, () -> Component.translatable(Audio.testing() ? "ingamemessenger.sound.test_stop" : "ingamemessenger.sound.test"), true, Audio::toggleTest));
            addRenderableWidget(new Glass.Switch(x + 150 + 6, y, COL - 150 - 6, ROW, () -> Component.translatable("ingamemessenger.sound.hear"), Audio::hearSelf, () -> true, () -> Audio.setHearSelf(!Audio.hearSelf())));
            // Leaves extra room below the test row for the mic level meter that draw paints at
            // testY + 30.
            y += ROW + 19;
            addRenderableWidget(new Glass.Button(x, y, COL, ROW, () -> Component.translatable("ingamemessenger.sound.speakers", shortName(Prefs.speakerDevice(), "ingamemessenger.sound.as_mc")), false, () -> picking = PICK_SPEAKER));
            y += ROW + GAP;
            addRenderableWidget(new Glass.Slider(x, y, COL, 28, 0, Prefs.MAX_VOICE_VOLUME, Prefs.voiceVolume(), v -> Component.translatable("ingamemessenger.screen.voice_volume", v), Prefs::setVoiceVolume));
        } else { // PACKS
            // Height stretches to the window bottom minus room for the Done button at top + winH -
            // 26, but never below 30 px even on very short screens.
            list = new PackList(this.minecraft, COL, Math.max(30, top + winH() - 34 - listY()), listY());
            list.setX(x);
            addRenderableWidget(list);
            list.fill();
            // Records the hash of the packs just loaded so tick does not refill immediately.
            shownVersion = Library.allPacks().hashCode();
        }
        // Added after the tab-specific widgets on every tab, always at the window's bottom-right.
        addRenderableWidget(new Glass.Button(x + COL - 100, top + winH() - 26, 100, 20, () -> Component.translatable("gui.done"), true, this::onClose));
    }

    // ── Clicks on the tab strip and on the open device picker ──
    @Override
    protected boolean click(double mx, double my, int button) {
        int ty = top() + 6;
        // While the picker is open every click, from any button and anywhere on screen, goes to
        // pickDevice and is consumed, so widgets underneath never receive it.
        if (picking != PICK_NONE) { pickDevice(mx, my); return true; } // while a device list is open
        for (int i = 0; i < TABS; i++) {
            // Only the left button switches tabs; the hit box uses the same tabX and TAB_H as the
            // strip drawn in draw.
            if (button == 0 && mx >= tabX(i) && mx < tabX(i) + TAB_W && my >= ty && my < ty + TAB_H) {
                // Clicking the active tab is consumed but skips the rebuild.
                if (tab != i) { tab = i; this.rebuildWidgets(); }
                return true;
            }
        }
        return false;
    }

    private static final int PICK_NONE = 0, PICK_MIC = 1, PICK_SPEAKER = 2;
    /**
     * One of PICK_NONE, PICK_MIC or PICK_SPEAKER; it also decides which device list devices()
     * returns and where pickerRect places the box.
     */
    private int picking = PICK_NONE; // device list open under the Sound tab

    /** "OpenAL Soft on X" shortened for the button; plain system default when empty. */
    private static Component shortName(String d, String defaultKey) {
        // An empty name is the "Default" entry inserted by devices(), so storing "" shows the
        // default label again.
        if (d == null || d.isEmpty()) return Component.translatable(defaultKey);
        return Component.literal(d.replaceFirst("^OpenAL Soft on ", ""));
    }

    /** "Default" first, then the system's devices of the requested direction. */
    private List<String> devices() {
        // Index 0 is always the empty "default" entry, so the real devices start at index 1.
        List<String> l = new ArrayList<>(); l.add("");
        l.addAll(picking == PICK_MIC ? Audio.microphones() : Audio.speakers());
        return l;
    }
    private static final int MAX_PICKER_ITEMS = 10;
    /** Picker rect = [px, py, pw, ph], opening beneath whichever button was pressed. */
    private int[] pickerRect() {
        // At most MAX_PICKER_ITEMS rows are shown; further devices cannot be picked from this box.
        int n = Math.min(MAX_PICKER_ITEMS, devices().size());
        // Mic picker opens 2 px below the mic button at contentY; the speaker offset sums to
        // contentY + 156, the bottom of the speaker button placed at contentY + 134 by init.
        int y = (picking == PICK_MIC ? contentY() + ROW : testY() + ROW + GAP + 14 + ROW) + 2;
        int h = n * 16 + 6;
        // Example: with 4 entries h = 70, so on a 200 px screen the box is pulled up to y = 124 at
        // most.
        y = Math.min(y, this.height - h - 6); // fits in the view
        return new int[]{left(), y, COL, h};
    }
    private void drawPicker(GuiGraphicsExtractor g, int mx, int my) {
        int[] r = pickerRect();
        // Raised so the box covers the sliders and buttons below it.
        Gfx.push(g); Gfx.raise(g, 500);
        ChatInput.glassBox(g, r[0], r[1], r[2], r[3]);
        List<String> l = devices(); String now = picking == PICK_MIC ? Prefs.micDevice() : Prefs.speakerDevice();
        for (int i = 0; i < l.size() && i < MAX_PICKER_ITEMS; i++) {
            int iy = r[1] + 3 + i * 16;
            // The current device gets the accent fill and the hovered row a faint one; comparing
            // with equals makes "" match the empty default preference.
            boolean over = mx >= r[0] && mx < r[0] + r[2] && my >= iy && my < iy + 16, on = l.get(i).equals(now);
            if (over || on) Panel.round(g, r[0] + 3, iy, r[2] - 6, 16, 5, on ? 0x605B4BD6 : 0x1CFFFFFF);
            Component name = shortName(l.get(i), picking == PICK_MIC ? "ingamemessenger.sound.default" : "ingamemessenger.sound.as_mc");
            Gfx.text(g, font, font.plainSubstrByWidth(name.getString(), r[2] - 16), r[0] + 8, iy + 4, over ? 0xFFFFFFFF : 0xFFC8CCD8, false);
        }
        Gfx.pop(g);
    }
    private void pickDevice(double mx, double my) {
        int[] r = pickerRect(); List<String> l = devices();
        // Uses the same 3 px inset and 16 px row height as drawPicker, e.g. a click 40 px below
        // the box top gives floor(37 / 16) = 2.
        int i = (int) Math.floor((my - r[1] - 3) / 16);
        if (mx >= r[0] && mx < r[0] + r[2] && i >= 0 && i < Math.min(MAX_PICKER_ITEMS, l.size())) {
            // A new microphone stops any running test.
            if (picking == PICK_MIC) { Prefs.setMicDevice(l.get(i)); if (Audio.testing()) Audio.toggleTest(); }
            else Prefs.setSpeakerDevice(l.get(i));
        }
        // Reached on every click, hit or miss, so any click closes the picker; the rebuild
        // refreshes the button labels.
        picking = PICK_NONE; this.rebuildWidgets();
    }

    @Override
    public void tick() {
        // pack set changed → refill the list
        int v = Library.allPacks().hashCode();
        // Refills whenever the hash of allPacks differs from the one shown; on other tabs list is
        // null and nothing happens.
        if (list != null && v != shownVersion) { shownVersion = v; list.fill(); }
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
        drawScreen(g, mx, my, pt);
        int x = left(), top = top();
        Gfx.text(g, font, this.title, x, top + 11, TITLE_COLOR, false);

        // tab strip on the window border
        int ty = top + 6;
        for (int i = 0; i < TABS; i++) {
            int tx = tabX(i);
            boolean over = mx >= tx && mx < tx + TAB_W && my >= ty && my < ty + TAB_H, on = i == tab;
            // Active tab takes the accent fill; a hovered inactive tab gets the lighter hover
            // fill.
            if (on) Panel.round(g, tx, ty, TAB_W, TAB_H, 9, Glass.ACCENT);
            else if (over) Panel.round(g, tx, ty, TAB_W, TAB_H, 9, Glass.FILL_HOVER);
            Component name = Component.translatable(i == CHAT ? "ingamemessenger.tab.chat"
                    : i == SOUND ? "ingamemessenger.tab.sound" : "ingamemessenger.tab.packs");
            Gfx.fittedText(g, font, name, tx + TAB_W / 2, ty + 5, TAB_W - 6, on ? TEXT : 0xC8CCD8, true, true);
        }

        if (tab == SOUND) {
            // mic level meter under the "test mic" row
            int ly = testY() + ROW + GAP + 3;
            Panel.round(g, x, ly, COL, 5, 2, 0x40000000);
            float lv = Audio.testLevel();
            // Bar width follows the level with a 5 px minimum, e.g. level 0.5 gives 155 px; above
            // 0.85 it turns red.
            if (lv > 0) Panel.round(g, x, ly, Math.max(5, Math.round(COL * lv)), 5, 2, lv > 0.85f ? 0xFFE0475A : 0xFF4CD98A);
            // noise-gate threshold marker
            int gx = x + Math.round(COL * Math.min(1f, Prefs.noiseGate() / 2000f * 4f));
            g.fill(gx, ly - 2, gx + 1, ly + 7, 0xC0FFFFFF);
            // Drawn last on this tab so the open picker is above the meter and the widgets.
            if (picking != PICK_NONE) drawPicker(g, mx, my);
            return;
        }
        if (tab == CHAT) {
            Gfx.text(g, font, Component.translatable("ingamemessenger.screen.muted_row", Prefs.mutedCount()), x + 9, mutedY() + 8, Prefs.mutedCount() > 0 ? TITLE_COLOR : DARK, false);
            // Explains why the two typing switches are disabled when the server has turned typing
            // off.
            if (!Typing.serverOn)
                Gfx.text(g, font, Component.translatable("ingamemessenger.screen.typing_off"), x, top + winH() - 20, DARK, false);
            return;
        }
        Gfx.text(g, font, Component.translatable("ingamemessenger.screen.packs", Library.allPacks().size()), x, contentY(), TITLE_COLOR, false);
        Gfx.text(g, font, Component.translatable("ingamemessenger.screen.packs_hint"), x, contentY() + 13, DARK, false);
        // custom scrollbar; the native one is moved off-screen
        int max = list.maxScrollAmount(); double scrolled = list.scrollAmount();
        if (max > 0) {
            // Thumb shrinks with content size but never below 14 px, e.g. list height 200 and max
            // scroll 100 give 40000 / 300 = 133 px.
            int lh = list.h(); int barH = Math.max(14, lh * lh / (lh + max));
            // Thumb travels the list height minus its own; in that example, scroll 50 places it 33
            // px down.
            int barY = listY() + (int) ((lh - barH) * scrolled / max);
            Panel.round(g, x + COL - 5, barY + 2, 3, barH - 4, 1, 0x60FFFFFF);
        }

        if (Library.allPacks().isEmpty()) {
            Gfx.centeredText(g, font, Component.translatable("ingamemessenger.screen.no_packs"), this.width / 2, listY() + 20, TEXT);
        }
    }

    // top of the mic-test row on the Sound tab
    private int testY() { return contentY() + (ROW + GAP) + 2 * (28 + GAP); }

    @Override
    protected void drawBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.fill(0, 0, this.width, this.height, 0x50000000);
        Panel.window(g, (this.width - WIN_W) / 2, top() - 2, WIN_W, winH() + 2);
        // Packs gets a recessed frame one pixel around the list, Chat a rounded strip behind the
        // muted-count row.
        if (tab == PACKS && list != null)
            Panel.inset(g, left() - 1, listY() - 1, COL + 2, list.h() + 2);
        else if (tab == CHAT) Panel.round(g, left(), mutedY(), COL, ROW, 7, Glass.FILL);
    }

    private final class PackList extends ObjectSelectionList<PackEntry> {

        PackList(Minecraft mc, int width, int height, int y) {
            // Rows are ROW + 4 = 26 px tall, enough for the 22 px sticker preview plus a little
            // spacing.
            super(mc, width, height, y, ROW + 4);
        }

        int h() { return this.getHeight(); }

        /**
         * Rebuilds from scratch in Library order.
         */
        void fill() {
            this.clearEntries();
            for (Library.Pack p : Library.allPacks()) this.addEntry(new PackEntry(p));
        }

        @Override public int getRowWidth() { return COL; }
        /**
         * Both overrides are empty, so the list draws no background and no separators of its own
         * on top of the inset drawn in drawBackground.
         */
        @Override protected void extractListBackground(GuiGraphicsExtractor g) { }
        @Override protected void extractListSeparators(GuiGraphicsExtractor g) { }
        // native scrollbar moved off-screen (drawn ourselves)
        @Override protected int scrollBarX() { return -1000; }
    }

    private final class PackEntry extends ObjectSelectionList.Entry<PackEntry> {

        private final Library.Pack pack;

        PackEntry(Library.Pack pack) { this.pack = pack; }

        @Override public Component getNarration() { return Component.literal(pack.title()); }

        @Override
        public void extractContent(GuiGraphicsExtractor g, int mx, int my, boolean hovering, float pt) {
            draw(g, this.getContentY(), this.getContentX(), this.getContentWidth(), this.getContentHeight(), mx, my, hovering);
        }

        /**
         * The preview is the pack's first sticker and is skipped for an empty pack; the title is
         * cut to the row width minus 80 px.
         */
        private void draw(GuiGraphicsExtractor g, int top, int left, int width, int height, int mx, int my, boolean hovering) {
            if (hovering) Panel.round(g, left, top - 1, width - 2, height + 2, 6, 0x12FFFFFF);
            if (!pack.stickers().isEmpty())
                Library.draw(g, pack.stickers().get(0), left + 2, top + 1, 22, 22, 1f);

            Gfx.text(g, font, font.plainSubstrByWidth(pack.title(), width - 80), left + 30, top + 3, TEXT);
            Gfx.text(g, font, pack.emoji()
                    ? Component.translatable("ingamemessenger.screen.count_emoji", pack.stickers().size())
                    : Component.translatable("ingamemessenger.screen.count", pack.stickers().size()),
                    left + 30, top + 13, MUTED);
        }
        @Override
        public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
            return true; // clicks are consumed without any action
        }
    }

    @Override
    public void onClose() {
        // Stopping here means the test ends however the screen is left.
        if (Audio.testing()) Audio.toggleTest(); // don't let the mic test run in the background
        this.minecraft.gui.setScreen(parent);
    }

    /**
     * Not a pause screen, so the game keeps running while settings are open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
