// Stand-in for Minecraft's Items: the items the mod shows.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item CLOCK = new Item(Identifier.withDefaultNamespace("clock"));

    private Items() {}
}
