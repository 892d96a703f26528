// Stand-in for Minecraft's PlayerSkin: the texture a player is drawn with.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Identifier texture) {
}
