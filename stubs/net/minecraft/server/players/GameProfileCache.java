// Stand-in for Minecraft's GameProfileCache: the profiles of players seen since the server started.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GameProfileCache {
    /**
     * Kept in memory only, unlike Minecraft's cache, which is saved to usercache.json.
     */
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();

    public void add(GameProfile profile) { byId.put(profile.id(), profile); }

    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }
}
