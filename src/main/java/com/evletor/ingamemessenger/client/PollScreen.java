/*
 * Collects a question, up to eight option rows and a multi-choice flag, then posts them through
 * Messenger.sendPoll and returns to the screen it came from. Each init rebuilds every widget, so
 * the typed text is first copied into kept and keptQuestion and then written back into the fresh
 * boxes. drawBackground paints input plates at offsets that must line up with where init places
 * the boxes. The Create button and the key shortcut act only once ready() holds.
 */
package com.evletor.ingamemessenger.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Create a poll in the open chat: question, options, multi-choice toggle.
 *  The panel grows with the option list, and everything typed survives a re-layout
 *  (adding a row rebuilds the widgets). */
final class PollScreen extends BaseScreen {
    private static final int W = 260, ROW = 22, MAX = 8;

    private final Screen back;
    private final int replyTo;
    private EditBox question;
    private final List<EditBox> options = new ArrayList<>();
    /**
     * Starts with two empty rows, the minimum ready() needs. The size of this list, not of
     * options, decides how many rows init builds.
     */
    private final List<String> kept = new ArrayList<>(List.of("", "")); // mirrored text, re-layouts eat it
    private String keptQuestion = "";
    private boolean multi;

    PollScreen(Screen back, int replyTo) {
        super(Component.translatable("ingamemessenger.poll.new"));
        this.back = back;
        this.replyTo = replyTo;
    }

    private int left() { return (width - W) / 2; }
    /**
     * With two options: 66+44+22+6+22+8+26 = 194 px. At eight options the add row is gone, giving
     * 304.
     */
    private int winH() { return 66 + kept.size() * ROW + (kept.size() < MAX ? ROW : 0) + 6 + ROW + 8 + 26; }
    /**
     * Clamped to 4, so a form taller than the window keeps its top edge on screen.
     */
    private int top() { return Math.max(4, (height - winH()) / 2); }

    @Override protected void init() {
        // Re-layout: remember what was typed before the widgets are eaten.
        if (question != null) keptQuestion = question.getValue();
        // Only rows that had boxes are copied: after an add, kept is one longer than options, so
        // the new row keeps its empty string.
        for (int i = 0; i < options.size() && i < kept.size(); i++) kept.set(i, options.get(i).getValue());
        options.clear();

        int x = left() + 10, y = top() + 30, w = W - 20;
        question = field(x, y, w, "ingamemessenger.poll.question", 200);
        question.setValue(keptQuestion);
        // The 36 leaves room for the answers label. Option boxes then start at top+66, which
        // drawBackground's plates at 30+ROW+14 must match.
        y += 36;
        for (int i = 0; i < kept.size(); i++) {
            EditBox o = field(x, y, w, "ingamemessenger.poll.option", 80);
            o.setValue(kept.get(i));
            options.add(o);
            y += ROW;
        }
        if (kept.size() < MAX) {
            addRenderableWidget(new Glass.Button(x, y + 2, w, 18,
                () -> Component.translatable("ingamemessenger.poll.add"), false, () -> {
                kept.add("");
                rebuildWidgets();
                // This runs after rebuildWidgets, so the last entry is the fresh row's box.
                setFocused(options.get(options.size() - 1)); // keep typing at the fresh row
            }));
            y += ROW;
        }
        y += 6;
        addRenderableWidget(new Glass.Switch(x, y, w, 22,
            () -> Component.translatable("ingamemessenger.poll.multi"), () -> multi, () -> true, () -> multi = !multi));

        int by = top() + winH() - 26;
        addRenderableWidget(new Glass.Button(x, by, 80, 20, () -> Component.translatable("gui.cancel"), false, this::onClose));
        addRenderableWidget(new Glass.Button(x + w - 100, by, 100, 20,
            () -> Component.translatable("ingamemessenger.poll.create"), true, this::create) {
            @Override void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
                // Recomputed every frame, so the button becomes inactive as soon as a field is
                // cleared.
                active = PollScreen.this.ready();
                super.draw(g, mx, my, pt);
            }
        });
        setInitialFocus(question);
    }

    private EditBox field(int x, int y, int w, String hint, int max) {
        EditBox b = new EditBox(font, x + 8, y + 6, w - 16, 10, Component.translatable(hint));
        b.setBordered(false); // the plate behind it is drawn in drawBackground
        b.setMaxLength(max);
        b.setHint(Component.translatable(hint).withStyle(s -> s.withColor(0x6C7386)));
        addRenderableWidget(b);
        return b;
    }

    // Test-facing probes.
    EditBox questionBox() { return question; }
    /** Every option row, top to bottom. */
    List<EditBox> optionBoxes() { return options; }
    /** Grow one row (re-layout). */
    void addRow() { kept.add(""); rebuildWidgets(); }
    /** The Create tap: posts the poll and closes. */
    void createNow() { create(); }

    /**
     * Blank rows are ignored: a question with options a, blank, b passes, while one with only a
     * fails.
     */
    private boolean ready() {
        return question != null && !question.getValue().isBlank()
            && options.stream().filter(o -> !o.getValue().isBlank()).count() >= 2;
    }

    private void create() {
        if (!ready()) return;
        List<String> opts = new ArrayList<>();
        for (EditBox o : options) if (!o.getValue().isBlank()) opts.add(o.getValue().strip());
        // A negative replyTo is sent as 0.
        Messenger.sendPoll(question.getValue().strip(), opts, multi, Math.max(0, replyTo));
        onClose();
    }

    @Override protected void drawBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0x50000000);
        int x = left(), y = top();
        Panel.window(g, x, y, W, winH());
        Gfx.text(g, font, getTitle(), x + 10, y + 10, 0xFFF2F3F7, false);
        // Field plates, so each hint row reads as an input.
        int fx = x + 10, fw = W - 20;
        Panel.round(g, fx, y + 30, fw, 20, 7, 0x40000000);
        ChatDates.small(g, Component.translatable("ingamemessenger.poll.answers").getString(), fx + 2, y + 30 + ROW + 3, 0xFF8E95A6);
        for (int i = 0; i < options.size(); i++)
            Panel.round(g, fx, y + 30 + ROW + 14 + i * ROW, fw, 20, 7, 0x40000000);
    }

    @Override protected boolean key(int key, int keycode, int mods) {
        // These keys create the poll once it's ready.
        if ((key == 40 || key == 88) && ready()) { create(); return true; }
        return false;
    }

    /**
     * Cancel, Create and any other close return to the screen that opened this one rather than to
     * the game.
     */
    @Override public void onClose() { minecraft.gui.setScreen(back); }
    @Override public boolean isPauseScreen() { return false; }
}
