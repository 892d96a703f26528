// Stand-in for Minecraft's Mth: the math helpers the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(float v) { return (int) Math.floor(v); }

    public static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }

    public static double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }
}
