// Stand-in for Minecraft's MouseHandler: the pointer (in window pixels), and the clicks and wheel the
// stand-in game gives at GUI positions: to the open screen after Fabric API's allow events, or, in
// game, to the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos, ypos;

    MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    /** Moves the pointer to a GUI position. */
    public void move(double x, double y) {
        xpos = x * minecraft.getWindow().getGuiScale();
        ypos = y * minecraft.getWindow().getGuiScale();
    }

    public void press(MouseButtonEvent event) {
        move(event.x(), event.y());
        Screen s = minecraft.gui.screen();
        if (s == null) KeyMapping.set(new InputConstants.Key(InputConstants.Type.MOUSE, event.button()), true);
        else if (ScreenMouseEvents.allowMouseClick(s).invoker().allowMouseClick(s, event)) s.mouseClicked(event, false);
    }

    public void release(MouseButtonEvent event) {
        move(event.x(), event.y());
        KeyMapping.set(new InputConstants.Key(InputConstants.Type.MOUSE, event.button()), false);
        Screen s = minecraft.gui.screen();
        if (s != null && ScreenMouseEvents.allowMouseRelease(s).invoker().allowMouseRelease(s, event)) s.mouseReleased(event);
    }

    public void scroll(double x, double y, double dy) {
        move(x, y);
        Screen s = minecraft.gui.screen();
        // The horizontal amount is always 0 here; the game passes the wheel's own.
        if (s != null && ScreenMouseEvents.allowMouseScroll(s).invoker().allowMouseScroll(s, x, y, 0, dy))
            s.mouseScrolled(x, y, 0, dy);
    }
}
