// Stand-in for Minecraft's Gui: the open screen and the HUD under it.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    public final Hud hud;
    private Screen screen;
    private int guiTicks;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public Screen screen() { return screen; }

    /** Closes the open screen (its remove event, then removed()) and opens the new one. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) {
            ScreenEvents.remove(old).invoker().onRemove(old);
            old.removed();
        }
        // Null only closes the screen here; with no world loaded the game opens the title screen
        // instead.
        screen = next;
        if (next != null) next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    public int getGuiTicks() { return guiTicks; }

    public void tick() {
        guiTicks++;
        hud.tick();
        if (screen != null) screen.tick();
    }

    /** A frame: the HUD, then the open screen with its after-extract event. */
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my) {
        hud.extractRenderState(g, guiTicks, mx, my);
        if (screen == null) return;
        screen.extractBackground(g, mx, my, 0f);
        screen.extractRenderState(g, mx, my, 0f);
        ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, g, mx, my, 0f);
    }
}
