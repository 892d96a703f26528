// Stand-in for Minecraft's DefaultPlayerSkin: the skin of a player whose own skin is not known.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.Identifier;

public final class DefaultPlayerSkin {
    private static final PlayerSkin STEVE = new PlayerSkin(Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png"));

    private DefaultPlayerSkin() {}

    /**
     * Ignores id here; Minecraft's picks one of several default skins from it.
     */
    public static PlayerSkin get(UUID id) { return STEVE; }
}
