/*
 * The contract each loader implements for paths, mod detection, settings, the running server and
 * packet sending. A single instance is installed with set and fetched with get, which throws until
 * set has been called. ensureDir is a shared helper that creates a directory and returns it.
 */
package com.evletor.ingamemessenger;

import com.evletor.ingamemessenger.core.protocol.Packet;
import com.evletor.ingamemessenger.core.server.ModSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * What differs between the loaders: paths, the server instance, packet sending, settings.
 */
public interface Platform {

    String loader();

    String modVersion();

    Path configDir();

    Path gameDir();

    boolean isModLoaded(String modId);

    ModSettings settings();

    /** Null while no server runs. */
    MinecraftServer server();

    void sendToServer(Packet packet);

    void sendToPlayer(ServerPlayer player, Packet packet);

    static Path ensureDir(Path dir) {
        // A failure is only logged and the path is still returned, so callers carry on and any
        // error surfaces when the directory is used.
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            InGameMessenger.LOG.warn("Can't create {}", dir, e);
        }
        return dir;
    }

    static Platform get() {
        Platform p = Holder.current;
        if (p == null) throw new IllegalStateException("InGame Messenger: no platform yet");
        return p;
    }

    static void set(Platform p) {
        Holder.current = p;
    }

    /**
     * Interface fields are implicitly static final, so the mutable volatile reference lives in
     * this nested class instead.
     */
    final class Holder {
        private static volatile Platform current;

        private Holder() {}
    }
}
