// Stand-in for Blaze3D's InputConstants: keys as the game names them (SDL scancodes) and their kinds.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_G = 10;

    private InputConstants() {}

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    /** A key or mouse button (mouse buttons numbered as SDL does: 1 left, 2 middle, 3 right). */
    public record Key(Type type, int value) {}
}
