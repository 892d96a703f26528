// Stand-in for Fabric API's ServerTickEvents: the start and end of each server tick.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

/**
 * Lacks the per-world tick events that Fabric API's ServerTickEvents also has.
 */
public final class ServerTickEvents {
    private ServerTickEvents() {}

    public static final Event<StartTick> START_SERVER_TICK = EventFactory.createArrayBacked(StartTick.class,
            cs -> server -> { for (StartTick c : cs) c.onStartTick(server); });
    public static final Event<EndTick> END_SERVER_TICK = EventFactory.createArrayBacked(EndTick.class,
            cs -> server -> { for (EndTick c : cs) c.onEndTick(server); });

    public interface StartTick { void onStartTick(MinecraftServer server); }

    public interface EndTick { void onEndTick(MinecraftServer server); }
}
