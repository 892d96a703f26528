/*
 * Rounded translucent controls for settings screens. Pressable adapts the vanilla button's press
 * and render callbacks into press() and draw(); Button and Switch build on it, while Slider
 * extends the vanilla slider directly. Every control paints its body with Panel.round and its
 * label with Gfx.fittedText, and Button and Switch re-read their label, and Switch also its on and
 * enabled state, from suppliers on every draw, so they follow outside changes without being
 * rebuilt.
 */
package com.evletor.ingamemessenger.client;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * Rounded translucent controls: buttons, sliders and switches.
 */
final class Glass {

    /** Fill of primary buttons and of active accents. */
    static final int ACCENT = 0xFF7B68FF;

    /**
     * Fill of a hovered, active primary button in place of ACCENT.
     */
    static final int ACCENT_HOVER = 0xFF9285FF;

    /**
     * Label colour of active controls; the slider always uses it.
     */
    static final int TEXT = 0xFFF2F3F7;

    /** Text of inactive controls. */
    static final int MUTED = 0xFF8E95A6;

    /** Translucent fill of secondary controls. */
    static final int FILL = 0x1CFFFFFF;

    /** Hovered {@link #FILL}. */
    static final int FILL_HOVER = 0x30FFFFFF;

    private Glass() {}

    /** The pressables' one body: a label, and what it does when pressed. */
    abstract static class Pressable extends AbstractButton {
        Pressable(int x, int y, int w, int h, Component message) {
            super(x, y, w, h, message);
        }

        /** What the control does when pressed. */
        abstract void press();

        /** Paints the control. */
        abstract void draw(GuiGraphicsExtractor g, int mx, int my, float pt);

        /**
         * Final so subclasses implement press() instead; the input and its modifiers are dropped.
         */
        @Override
        public final void onPress(InputWithModifiers input) {
            press();
        }

        /**
         * Final so draw() is the one painting hook for subclasses.
         */
        @Override
        protected final void extractContents(GuiGraphicsExtractor g, int mx, int my,
                float pt) { draw(g, mx, my, pt); }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) { defaultButtonNarrationText(out); }
    }

    /** A rounded button; primary ones are filled with the accent. The label is
     * re-read every frame and after each press. */
    static class Button extends Pressable {
        private final Runnable onPress;
        private final boolean primary;
        private final Supplier<Component> label;

        Button(int x, int y, int w, int h, Supplier<Component> label, boolean primary, Runnable onPress) {
            // The label is read once here so the widget has a message before its first draw.
            super(x, y, w, h, label.get());
            this.label = label;
            this.primary = primary;
            this.onPress = onPress;
        }

        @Override
        void press() {
            onPress.run();
            // Refreshes the message right after the action runs, so a label that depends on the
            // toggled state is current at once.
            setMessage(label.get());
        }

        @Override
        void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
            setMessage(label.get());
            // A disabled button never shows the hover fill.
            boolean hover = isHovered() && active;
            int bg = primary ? hover ? ACCENT_HOVER : ACCENT : hover ? FILL_HOVER : FILL;
            Panel.round(g, getX(), getY(), width, height, 6, bg);
            if (primary) {
                // light line along the top edge
                g.fill(getX() + 5, getY(), getX() + width - 5, getY() + 1, 0x40FFFFFF);
            }
            Font font = Minecraft.getInstance().font;
            // Centred on the button; (height - 8) / 2 centres an 8px line, e.g. height 20 puts the
            // text at y + 6, and labels wider than width - 8 are scaled down.
            Gfx.fittedText(g, font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, width - 8,
                    active ? TEXT : MUTED, true, true);
        }
    }

    /** An integer slider between min and max with a rounded track and knob. */
    static final class Slider extends AbstractSliderButton {
        private final int min;
        private final int max;
        private final IntFunction<Component> label;
        private final IntConsumer set;

        Slider(int x, int y, int w, int h, int min, int max, int current, IntFunction<Component> label,
                IntConsumer set) {
            // The starting position is normalised to 0..1, e.g. min 0, max 10, current 5 gives
            // 0.5; min and max must differ.
            super(x, y, w, h, label.apply(current), (double) (current - min) / (max - min));
            this.min = min;
            this.max = max;
            this.label = label;
            this.set = set;
        }

        private int v() {
            // Maps the position back to the nearest integer, e.g. value 0.34 with range 0..10
            // gives 3.4, which rounds to 3.
            return min + (int) Math.round(value * (max - min));
        }

        @Override
        protected void updateMessage() {
            setMessage(label.apply(v()));
        }

        @Override
        protected void applyValue() {
            // The consumer receives the rounded integer, not the raw 0..1 position.
            set.accept(v());
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
            boolean hover = isHovered();
            int x = getX();
            int y = getY();
            Panel.round(g, x, y, width, height, 7, hover ? FILL_HOVER : FILL);
            Font font = Minecraft.getInstance().font;
            Gfx.fittedText(g, font, getMessage(), x + 8, y + 4, width - 16, TEXT, false, false);
            int tx = x + 8;
            int tw = width - 16;
            int ty = y + height - 8;
            Panel.round(g, tx, ty, tw, 3, 1, FILL_HOVER);
            // Knob centre in pixels, e.g. track width 100 at value 0.5 gives tx + 50.
            int kx = tx + (int) Math.round(value * tw);
            // The filled part is at least 3px wide so it stays visible at the minimum.
            Panel.round(g, tx, ty, Math.max(3, kx - tx), 3, 1, ACCENT);
            // A 9px knob centred on kx (kx - 4 to kx + 4) and 3px above the track top.
            Panel.round(g, kx - 4, ty - 3, 9, 9, 4, hover ? 0xFFFFFFFF : 0xFFE4E6EE);
        }
    }

    /** A labelled on/off toggle whose knob eases toward its state. */
    static class Switch extends Pressable {
        private final Supplier<Component> label;
        private final BooleanSupplier on;
        private final BooleanSupplier enabled;
        private final Runnable toggle;
        /**
         * A negative value marks a switch that has not been drawn yet.
         */
        private float knob = -1.0F;

        Switch(int x, int y, int w, int h, Supplier<Component> label, BooleanSupplier on, BooleanSupplier enabled,
                Runnable toggle) {
            super(x, y, w, h, label.get());
            this.label = label;
            this.on = on;
            this.enabled = enabled;
            this.toggle = toggle;
        }

        @Override
        void press() {
            // A disabled switch ignores presses.
            if (enabled.getAsBoolean()) {
                toggle.run();
            }
        }

        @Override
        void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
            // Enabled state is pulled from the supplier every frame, which also drives the hover
            // and colour choices below.
            active = enabled.getAsBoolean();
            boolean isOn = on.getAsBoolean();
            boolean hover = isHovered() && active;
            int x = getX();
            int y = getY();
            Panel.round(g, x, y, width, height, 7, hover ? FILL_HOVER : FILL);
            Font font = Minecraft.getInstance().font;
            int tw = 22;
            // The label width leaves room for 9px of left padding, the 22px track, 9px of right
            // padding and a 6px gap.
            Gfx.fittedText(g, font, label.get(), x + 9, y + (height - 8) / 2, width - 9 - tw - 9 - 6,
                    active ? TEXT : MUTED, false, false);
            int th = 12;
            int tx = x + width - 9 - tw;
            int ty = y + (height - th) / 2;
            float target = isOn ? 1.0F : 0.0F;
            // snap on the first frame, ease afterwards
            knob = knob < 0.0F ? target : knob + (target - knob) * 0.35F;
            // Accent when on and enabled, a muted purple when on but disabled, translucent white
            // when off.
            Panel.round(g, tx, ty, tw, th, th / 2, isOn ? active ? ACCENT : 0xFF5A5470 : 0x40FFFFFF);
            // The knob travels tw - th = 10px, so fully on places it at tx + 12 with an 8px knob.
            int kx = tx + 2 + Math.round(knob * (tw - th));
            Panel.round(g, kx, ty + 2, th - 4, th - 4, (th - 4) / 2, active ? 0xFFFFFFFF : 0xFFB0B4C0);
        }
    }
}
