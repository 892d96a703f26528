/*
 * Implements the mod's Platform interface using Fabric Loader calls: the loader name, the version
 * from this mod's metadata, the config and game folders, loaded-mod checks, the settings object,
 * the running server, and packet sending in both directions. The two package-private volatile
 * fields are written from outside this class, so calls here see the latest server and client
 * sender. Settings are built on first use and the same object is returned afterwards.
 */
package com.evletor.ingamemessenger.fabric;

import com.evletor.ingamemessenger.InGameMessenger;
import com.evletor.ingamemessenger.Net;
import com.evletor.ingamemessenger.Platform;
import com.evletor.ingamemessenger.core.protocol.Packet;
import com.evletor.ingamemessenger.core.server.ModSettings;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The Platform on Fabric Loader. */
public final class FabricPlatform implements Platform {

    /** Set and cleared by FabricMod. */
    volatile MinecraftServer server;
    /** Set by FabricClient; drops packets until then. */
    volatile Consumer<Packet> toServer = p -> {};
    /**
     * Only settings() assigns this field, under this object's lock, so it is built at most once
     * per platform instance.
     */
    private ModSettings settings;

    @Override
    public String loader() {
        return "fabric";
    }

    @Override
    public String modVersion() {
        // If no mod container is found for MOD_ID, this returns "?" instead of throwing.
        return FabricLoader.getInstance().getModContainer(InGameMessenger.MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }

    /** The mod's own folder in the game's config folder. */
    @Override
    public Path configDir() {
        // Each call resolves the path again and passes it through Platform.ensureDir.
        return Platform.ensureDir(FabricLoader.getInstance().getConfigDir().resolve(InGameMessenger.MOD_ID));
    }

    @Override
    public Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public synchronized ModSettings settings() {
        // The null check runs inside the lock, so two threads calling at once cannot build two
        // ModSettings; the file is server.toml in configDir().
        if (settings == null) settings = new ModSettings(configDir().resolve("server.toml"));
        return settings;
    }

    @Override
    public MinecraftServer server() {
        // Returns null until a server has been set.
        return server;
    }

    @Override
    public void sendToServer(Packet packet) {
        toServer.accept(packet);
    }

    @Override
    public void sendToPlayer(ServerPlayer player, Packet packet) {
        // Wraps the packet in Net.Payload, and Fabric's ServerPlayNetworking sends it to this
        // player.
        ServerPlayNetworking.send(player, new Net.Payload(packet));
    }
}
