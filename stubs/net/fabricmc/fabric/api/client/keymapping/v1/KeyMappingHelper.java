// Stand-in for Fabric API's KeyMappingHelper: adds a mod's key mapping to the game's controls (a
// stand-in KeyMapping is live once made, so there is nothing more to add).
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

/**
 * Returns the mapping unchanged here, while Fabric API adds it to the controls.
 */
public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) { return mapping; }
}
