// Stand-in for Minecraft's KeyMapping: a named action bound to a key, down while the key is held in game.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyMapping {
    /** Stand-in for where a key mapping is listed in the controls. */
    public enum Category { MISC }

    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final InputConstants.Key key;
    private volatile boolean isDown;

    public KeyMapping(String name, int scancode, Category category) {
        // The int is bound as a scancode here; Minecraft binds it as a key code.
        this.key = new InputConstants.Key(InputConstants.Type.SCANCODE, scancode);
        ALL.add(this);
    }

    public boolean isDown() { return isDown; }

    /** A key went down or up: every mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : ALL) if (m.key.equals(key)) m.isDown = down;
    }

    public static void releaseAll() {
        for (KeyMapping m : ALL) m.isDown = false;
    }
}
