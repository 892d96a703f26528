// Stand-in for Fabric API's ClientTickEvents: fired by the stand-in client around each tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;

/**
 * Fabric API's class also has world tick events, which this stub lacks.
 */
public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = EventFactory.createArrayBacked(StartTick.class,
            cs -> mc -> { for (StartTick c : cs) c.onStartTick(mc); });
    public static final Event<EndTick> END_CLIENT_TICK = EventFactory.createArrayBacked(EndTick.class,
            cs -> mc -> { for (EndTick c : cs) c.onEndTick(mc); });

    private ClientTickEvents() {}

    @FunctionalInterface
    public interface StartTick { void onStartTick(Minecraft client); }

    @FunctionalInterface
    public interface EndTick { void onEndTick(Minecraft client); }
}
