// Stand-in for Minecraft's SharedConstants: the game's version.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() {
        return () -> "stand-in";
    }
}
