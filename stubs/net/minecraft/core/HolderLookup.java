// Stand-in for Minecraft's HolderLookup: the registries a component's JSON is read and written against.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}
