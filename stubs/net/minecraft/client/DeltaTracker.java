// Stand-in for Minecraft's DeltaTracker: frames are drawn on whole ticks, so no partial tick.
package net.minecraft.client;

public class DeltaTracker {
    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 0f; }
}
