package com.evletor.ingamemessenger;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_155;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3312;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * Thin facades over the game API members used by the messenger.
 */
public final class ServerCompat {

    private ServerCompat() {}

    /** Whether this player has operator permission level 2. */
    public static boolean isOperator(class_1657 player) {
        // Level 2 is the same threshold used for command sources below, so both overloads agree on
        // who is an operator.
        return player.method_64475(2);
    }

    /** The UUID out of a GameProfile. */
    public static UUID id(GameProfile profile) {
        return profile.getId();
    }

    /** The display name out of a GameProfile. */
    public static String name(GameProfile profile) {
        return profile.getName();
    }

    /** Hover event showing this entity's UUID with a custom name. */
    public static class_2568 showEntity(class_1299<?> type, UUID id, class_2561 customName) {
        // The raw cast lets an entity type of any wildcard type pass to the constructor.
        class_2568.class_5248 content = new class_2568.class_5248((class_1299) type, id, customName);
        return new class_2568(class_2568.class_5247.field_24344, content);
    }

    /** Serialize a text component to its JSON string form. */
    public static String toJson(class_2561 text, class_7225.class_7874 lookup) {
        return class_2561.class_2562.method_10867(text, lookup);
    }

    /** Parse a text component back out of its JSON string form. */
    public static class_2561 fromJson(String json, class_7225.class_7874 lookup) {
        return class_2561.class_2562.method_10877(json, lookup);
    }

    /** A player's last-known display name via the server profile cache, or {@code null} if not found. */
    public static String knownName(MinecraftServer server, UUID uuid) {
        class_3312 cache = server.method_3793();
        // The profile cache may be absent, so a missing cache gives null just like an unknown
        // UUID.
        return cache == null
                ? null
                : cache.method_14512(uuid).map(GameProfile::getName).orElse(null);
    }

    /** Whether this command source has operator permission level 2. */
    public static boolean isOperator(class_2168 source) {
        return source.method_9259(2);
    }

    /** The UUID of the player shown by this hover event, or {@code null} if it does not show a player. */
    public static UUID hoverPlayer(class_2568 hover) {
        // The lookup uses the same show-entity action that showEntity builds with, so hovers made
        // there can be read back here.
        class_2568.class_5248 info = (class_2568.class_5248) hover.method_10891(class_2568.class_5247.field_24344);
        // Only a hover whose entity type is the player type counts; hovers for other entities, or
        // hovers that show no entity, give null.
        return info != null && info.field_24351 == class_1299.field_6097 ? info.field_24352 : null;
    }

    /** The running game's version name. */
    public static String gameVersion() {
        return class_155.method_16673().method_48019();
    }

}
