// Stand-in for Fabric API's ScreenMouseEvents: a screen's allow-click, allow-release and allow-scroll
// events; a false answer keeps the input from the screen.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {}

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ScreenEvents.of(screen, AllowMouseClick.class, () -> EventFactory.createArrayBacked(AllowMouseClick.class,
                cs -> (s, e) -> { for (AllowMouseClick c : cs) if (!c.allowMouseClick(s, e)) return false; return true; }));
    }

    public static Event<AllowMouseRelease> allowMouseRelease(Screen screen) {
        return ScreenEvents.of(screen, AllowMouseRelease.class, () -> EventFactory.createArrayBacked(AllowMouseRelease.class,
                cs -> (s, e) -> { for (AllowMouseRelease c : cs) if (!c.allowMouseRelease(s, e)) return false; return true; }));
    }

    public static Event<AllowMouseScroll> allowMouseScroll(Screen screen) {
        return ScreenEvents.of(screen, AllowMouseScroll.class, () -> EventFactory.createArrayBacked(AllowMouseScroll.class,
                cs -> (s, x, y, dx, dy) -> { for (AllowMouseScroll c : cs) if (!c.allowMouseScroll(s, x, y, dx, dy)) return false; return true; }));
    }

    @FunctionalInterface
    public interface AllowMouseClick { boolean allowMouseClick(Screen screen, MouseButtonEvent event); }

    @FunctionalInterface
    public interface AllowMouseRelease { boolean allowMouseRelease(Screen screen, MouseButtonEvent event); }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }
}
