// Stand-in for Fabric API's ScreenKeyboardEvents: a screen's allow-key-press event; a false answer
// keeps the key from the screen.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {}

    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ScreenEvents.of(screen, AllowKeyPress.class, () -> EventFactory.createArrayBacked(AllowKeyPress.class,
                cs -> (s, e) -> { for (AllowKeyPress c : cs) if (!c.allowKeyPress(s, e)) return false; return true; }));
    }

    @FunctionalInterface
    public interface AllowKeyPress { boolean allowKeyPress(Screen screen, KeyEvent event); }
}
