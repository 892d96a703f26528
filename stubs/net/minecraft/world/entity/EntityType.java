// Stand-in for Minecraft's EntityType: only the player type, named by its id.
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T> {
    public static final EntityType<Player> PLAYER = new EntityType<>(Identifier.withDefaultNamespace("player"));

    private final Identifier id;

    private EntityType(Identifier id) {
        this.id = id;
    }

    public Identifier id() { return id; }

    /** The type with this id, or null. */
    public static EntityType<?> byId(String id) {
        return PLAYER.id.equals(Identifier.parse(id)) ? PLAYER : null;
    }
}
