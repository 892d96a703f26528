// Stand-in for Fabric API's ScreenEvents: AFTER_INIT, fired by the stand-in screen once it is set up,
// and the per-screen extract and remove events, made afresh each time a screen is set up.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
            cs -> (mc, s, w, h) -> { for (AfterInit c : cs) c.afterInit(mc, s, w, h); });
    private static final Map<Screen, Map<Class<?>, Event<?>>> PER_SCREEN = new WeakHashMap<>();

    private ScreenEvents() {}

    public static Event<AfterExtract> afterExtract(Screen screen) {
        return of(screen, AfterExtract.class, () -> EventFactory.createArrayBacked(AfterExtract.class,
                cs -> (s, g, mx, my, d) -> { for (AfterExtract c : cs) c.afterExtract(s, g, mx, my, d); }));
    }

    public static Event<Remove> remove(Screen screen) {
        return of(screen, Remove.class, () -> EventFactory.createArrayBacked(Remove.class,
                cs -> s -> { for (Remove c : cs) c.onRemove(s); }));
    }

    /** The screen is being set up (again): its own events start empty. */
    public static synchronized void reset(Screen screen) { PER_SCREEN.remove(screen); }

    @SuppressWarnings("unchecked")
    static synchronized <T> Event<T> of(Screen screen, Class<T> kind, Supplier<Event<T>> make) {
        return (Event<T>) PER_SCREEN.computeIfAbsent(screen, k -> new java.util.HashMap<>()).computeIfAbsent(kind, k -> make.get());
    }

    @FunctionalInterface
    public interface AfterInit { void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight); }

    @FunctionalInterface
    public interface AfterExtract { void afterExtract(Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY, float tickDelta); }

    @FunctionalInterface
    public interface Remove { void onRemove(Screen screen); }
}
