package com.evletor.ingamemessenger.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The hold-to-pick overlay: the centered panel, closed when the hold key is released. */
final class PickScreen extends BaseScreen {
    private final KeyMapping holdKey;

    PickScreen(KeyMapping holdKey) {
        super(Component.translatable("ingamemessenger.screen.title"));
        this.holdKey = holdKey;
    }

    @Override protected void init() {
        // centered is set before openFresh so the panel opens in the overlay layout; removed()
        // sets it back.
        Panel.centered = true;
        Panel.openFresh();
    }

    /** The game keeps running under the overlay. */
    @Override public boolean isPauseScreen() { return false; }

    @Override protected void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
        drawScreen(g, mx, my, pt);
        int panelTop = (height - Panel.panelHeight()) / 2;
        Gfx.centeredText(g, font, Component.translatable("ingamemessenger.pick.hint"), width / 2, panelTop + Panel.panelHeight() + 8, 0xA0A0A0);
        Panel.render(g, mx, my, width, height);
    }

    @Override protected boolean click(double mx, double my, int button) {
        // The mouse button that opened the overlay reaches here as a click, and it must not close
        // the overlay or hit the panel.
        if (Compat.isMouse(holdKey, button)) return true; // the hold button itself is swallowed
        // Only a left click that the panel doesn't take closes the overlay.
        if (!Panel.click(mx, my, button, width, height) && button == 0) onClose(); // click outside closes
        return true; // nothing under a pick-overlay is clickable
    }

    /** Scrolling goes to the panel only. */
    @Override public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        Panel.scroll(mx, my, dy, width, height);
        return true;
    }

    @Override protected boolean release(double mx, double my, int button) {
        if (Compat.isMouse(holdKey, button)) { onClose(); return true; }
        if (Panel.release(mx, my, button, width, height)) return true;
        return false;
    }

    /** Releasing the hold key closes the overlay. */
    @Override protected boolean keyUp(int key, int keycode, int mods) {
        if (Compat.isKey(holdKey, key, keycode)) { onClose(); return true; }
        return false;
    }

    /** Presses of the hold key are swallowed. */
    @Override protected boolean key(int key, int keycode, int mods) {
        if (Compat.isKey(holdKey, key, keycode)) return true;
        return false;
    }

    @Override public void removed() {
        Panel.centered = false;
        Panel.open = false;
        Panel.reset();
        // The key may still be down after closing; without this flag the overlay would open again
        // straight away.
        ClientEvents.waitRelease = true; // next opening comes from a fresh key press
    }
}
