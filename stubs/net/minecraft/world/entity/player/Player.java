// Stand-in for Minecraft's Player: a player's profile, display name and operator level.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.world.entity.EntityType;

public abstract class Player {
    private final GameProfile profile;
    protected volatile int permissionLevel;

    protected Player(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }

    public UUID getUUID() { return profile.id(); }

    /** The name with the player's hover card and insertion, as in chat. */
    public Component getDisplayName() {
        // No team formatting or click-to-message here, unlike Minecraft's display name.
        return Component.literal(profile.name()).withStyle(s -> s.withInsertion(profile.name()).withHoverEvent(
                new HoverEvent.ShowEntity(new HoverEvent.EntityTooltipInfo(EntityType.PLAYER, getUUID(), Component.literal(profile.name())))));
    }

    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    /** Stand-in: the operator level (0 none, 4 all). */
    public void setPermissionLevel(int level) { permissionLevel = level; }
}
