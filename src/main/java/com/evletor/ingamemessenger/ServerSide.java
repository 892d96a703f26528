/*
 * Implements ServerPlatform over one MinecraftServer so the Hub can list players, resolve names,
 * send packets and messages, and run tasks on the server thread. start opens the database and blob
 * store, wraps them in threaded Storage, builds the Hub, publishes it in the static hub field and
 * loads stickers. stop clears the field before closing, so relays see null rather than a closed
 * hub. Most per-player methods look the player up by UUID and do nothing when that player is
 * offline.
 */
package com.evletor.ingamemessenger;

import com.evletor.ingamemessenger.core.hub.Hub;
import com.evletor.ingamemessenger.core.protocol.Packet;
import com.evletor.ingamemessenger.core.server.ServerPlatform;
import com.evletor.ingamemessenger.core.server.ServerSettings;
import com.evletor.ingamemessenger.core.storage.BlobStore;
import com.evletor.ingamemessenger.core.storage.Database;
import com.evletor.ingamemessenger.core.storage.LocalBlobStore;
import com.evletor.ingamemessenger.core.storage.S3BlobStore;
import com.evletor.ingamemessenger.core.storage.Storage;
import com.evletor.ingamemessenger.core.storage.Store;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** The loader-neutral server wiring: the mod Hub over whatever MinecraftServer the loader gives. */
final class ServerSide implements ServerPlatform {

    /** Null while no server runs or its database could not be opened. */
    static volatile Hub hub;

    private final MinecraftServer server;

    private ServerSide(MinecraftServer server) {
        this.server = server;
    }

    static void start(MinecraftServer minecraftServer) {
        ServerSide side = new ServerSide(minecraftServer);
        // settings() and worldDir() both go through Platform.get(), and worldDir also creates the
        // mod's folder inside the world.
        ServerSettings s = side.settings();
        Path data = side.worldDir();
        Storage storage;
        Database db = null;
        try {
            // The database is opened with a libs folder under the config directory and logs its
            // progress at info level.
            db = Database.open(s.database(), data,
                    Platform.get().configDir().resolve("libs"), InGameMessenger.LOG::info);
            // The storage settings choose S3; otherwise blobs are stored in the world's mod
            // folder.
            BlobStore files = s.storage().s3() ? new S3BlobStore(s.storage()) : new LocalBlobStore(data);
            storage = Storage.threaded(new Store(db), files);
        } catch (Exception e) {
            // The database may have opened before the blob store failed; it is closed again.
            if (db != null) db.close();
            // Never let the mod take the whole server down with it - it runs off, loudly.
            InGameMessenger.LOG.error(
                    "InGame Messenger is OFF: can't open the {} database ({}). Check [database] in {}",
                    s.database().type(), e.toString(), Platform.get().configDir().resolve("server.toml"));
            return;
        }
        Hub h = new Hub(side, storage);
        // The hub is published only after construction succeeded, so a failed start leaves the
        // field null and the mod off.
        hub = h;
        h.reloadStickers();
    }

    static void stop() {
        Hub h = hub;
        // The field is cleared before close, so hooks that run during shutdown see no hub.
        hub = null;
        if (h != null) h.close();
    }

    /** Serialize a chat component against this server's registries. */
    static String json(MinecraftServer server, Component component) {
        return ServerCompat.toJson(component, server.registryAccess());
    }

    @Override
    public Collection<ChatPlayer> online() {
        List<ChatPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            out.add(new ChatPlayer(p.getUUID(), p.getGameProfile().name()));
        }
        return out;
    }

    @Override
    public String nameOf(UUID id) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) return p.getGameProfile().name();
        // Offline players are resolved through ServerCompat.knownName.
        return ServerCompat.knownName(server, id);
    }

    @Override
    public String shownName(UUID id) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p == null) return null;
        MutableComponent out = Component.empty();
        // A one-element array is used because the lambda cannot assign a local. It records whether
        // any part of the name carries colour, bold or italic.
        boolean[] styled = {false};
        p.getDisplayName().visit((style, part) -> {
            styled[0] |= style.getColor() != null || style.isBold() || style.isItalic();
            // Click, hover and insertion are dropped so they do not follow the name to other clients.
            out.append(Component.literal(part)
                    .withStyle(style.withClickEvent(null).withHoverEvent(null).withInsertion(null)));
            return Optional.empty();
        }, Style.EMPTY);
        // Returns null when the name is unstyled and identical to the profile name, for example a
        // plain "Steve" for profile Steve. A coloured name or a prefix such as "[Admin] Steve" is
        // returned as JSON.
        return !styled[0] && out.getString().equals(p.getGameProfile().name())
                ? null : json(server, out);
    }

    @Override
    public boolean isOperator(UUID id) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        return p != null && ServerCompat.isOperator(p);
    }

    @Override
    public void send(UUID player, Packet packet) {
        ServerPlayer p = server.getPlayerList().getPlayer(player);
        if (p != null) Net.toPlayer(p, packet);
    }

    @Override
    public void tell(UUID player, String translationKey) {
        ServerPlayer p = server.getPlayerList().getPlayer(player);
        if (p != null) p.sendSystemMessage(Component.translatable(translationKey));
    }

    @Override
    public void say(UUID player, String translationKey, String fallback, String... args) {
        ServerPlayer p = server.getPlayerList().getPlayer(player);
        if (p != null) {
            // The cast passes the strings as the format-argument array rather than as one
            // argument.
            p.sendSystemMessage(Component.translatableWithFallback(translationKey, fallback, (Object[]) args)
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    public void sayAs(UUID player, UUID sender, String senderName, String bodyKey, String bodyFallback, String... args) {
        ServerPlayer p = server.getPlayerList().getPlayer(player);
        if (p == null) return;
        ServerPlayer s = server.getPlayerList().getPlayer(sender);
        // When the sender is offline, their stored name is shown unstyled.
        Component name = s != null ? s.getDisplayName() : Component.literal(senderName);
        Component body = Component.translatableWithFallback(bodyKey, bodyFallback, (Object[]) args);
        // The standard chat.type.text format makes the line read like an ordinary chat message
        // from the sender.
        p.sendSystemMessage(Component.translatable("chat.type.text", name, body));
    }

    @Override
    public String motd() {
        String m = server.getMotd();
        // A null MOTD is reported as an empty string.
        return m == null ? "" : m;
    }

    @Override
    public String modVersion() {
        return Platform.get().modVersion();
    }

    @Override
    public void execute(Runnable task) {
        // The task is queued to run on the server's main thread.
        server.execute(task);
    }

    @Override
    public Path worldDir() {
        // Every call makes sure the folder exists before returning it.
        return Platform.ensureDir(server.getWorldPath(LevelResource.ROOT)
                .resolve("ingamemessenger"));
    }

    @Override
    public Path configDir() {
        return Platform.get().configDir();
    }

    @Override
    public ServerSettings settings() {
        return Platform.get().settings();
    }

    @Override
    public void info(String message) {
        InGameMessenger.LOG.info(message);
    }

    @Override
    public void warn(String message) {
        InGameMessenger.LOG.warn(message);
    }
}
