package com.evletor.ingamemessenger.core.server;

import com.evletor.ingamemessenger.core.protocol.Packet;

import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;

/** What the hub needs from the game server it runs in. */
public interface ServerPlatform {

    record ChatPlayer(UUID id, String name) {}

    Collection<ChatPlayer> online();

    String nameOf(UUID id);

    String shownName(UUID id);

    boolean isOperator(UUID id);

    void send(UUID player, Packet packet);

    void tell(UUID player, String translationKey);

    void say(UUID player, String translationKey, String fallback, String... args);

    void sayAs(UUID player, UUID sender, String senderName, String bodyKey, String bodyFallback, String... args);

    String motd();

    String modVersion();

    void execute(Runnable task);

    Path worldDir();

    Path configDir();

    ServerSettings settings();

    void info(String message);

    void warn(String message);

    /** An online player by name, any case; null when nobody online has it. */
    default UUID idOf(String name) {
        // The first match in online()'s order wins.
        for (ChatPlayer p : online()) {
            if (p.name().equalsIgnoreCase(name)) return p.id();
        }
        return null;
    }

    /** Whether something outside the mod mutes this player; nothing does on this platform. */
    default boolean mutedElsewhere(UUID player) {
        // Platforms with their own mute can override this.
        return false;
    }
}
