package com.evletor.ingamemessenger;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * Thin facades over the game API members used by the messenger.
 */
public final class ServerCompat {

    private ServerCompat() {}

    /** Whether this player has operator permission level 2. */
    public static boolean isOperator(Player player) {
        // Level 2 is the same threshold used for command sources below, so both overloads agree on
        // who is an operator.
        return player.hasPermissions(2);
    }

    /** The UUID out of a GameProfile. */
    public static UUID id(GameProfile profile) {
        return profile.id();
    }

    /** The display name out of a GameProfile. */
    public static String name(GameProfile profile) {
        return profile.name();
    }

    /** Hover event showing this entity's UUID with a custom name. */
    public static HoverEvent showEntity(EntityType<?> type, UUID id, Component customName) {
        HoverEvent.EntityTooltipInfo content = new HoverEvent.EntityTooltipInfo(type, id, customName);
        return new HoverEvent.ShowEntity(content);
    }

    /** Serialize a text component to its JSON string form. */
    public static String toJson(Component text, HolderLookup.Provider lookup) {
        return Component.Serializer.toJson(text, lookup);
    }

    /** Parse a text component back out of its JSON string form. */
    public static Component fromJson(String json, HolderLookup.Provider lookup) {
        return Component.Serializer.fromJson(json, lookup);
    }

    /** A player's last-known display name via the server profile cache, or {@code null} if not found. */
    public static String knownName(MinecraftServer server, UUID uuid) {
        GameProfileCache cache = server.getProfileCache();
        // The profile cache may be absent, so a missing cache gives null just like an unknown
        // UUID.
        return cache == null
                ? null
                : cache.get(uuid).map(GameProfile::name).orElse(null);
    }

    /** Whether this command source has operator permission level 2. */
    public static boolean isOperator(CommandSourceStack source) {
        return source.hasPermission(2);
    }

    /** The UUID of the player shown by this hover event, or {@code null} if it does not show a player. */
    public static UUID hoverPlayer(HoverEvent hover) {
        // The lookup uses the same show-entity action that showEntity builds with, so hovers made
        // there can be read back here.
        HoverEvent.EntityTooltipInfo info = hover instanceof HoverEvent.ShowEntity e ? e.entity() : null;
        // Only a hover whose entity type is the player type counts; hovers for other entities, or
        // hovers that show no entity, give null.
        return info != null && info.type == EntityType.PLAYER ? info.uuid : null;
    }

    /** The running game's version name. */
    public static String gameVersion() {
        return SharedConstants.getCurrentVersion().name();
    }

}
