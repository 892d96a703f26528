// Stand-in for Minecraft's RegistryAccess: the game's registries; the stand-in has none to hold.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
