/*
 * Static entry points that the loader-specific code calls into. Server start, stop and tick events
 * drive the Hub held in ServerSide.hub, and chat, command, join and leave hooks are passed on to
 * that hub by player UUID. Client-bound packets are routed to consumers that the UI can replace.
 * Each server-side relay reads ServerSide.hub once into a local variable. When it is null, the
 * relay does nothing or answers permissively, so hooks that fire before start, after stop or after
 * a failed database open have no effect.
 */
package com.evletor.ingamemessenger;

import com.mojang.brigadier.CommandDispatcher;
import com.evletor.ingamemessenger.core.hub.Hub;
import com.evletor.ingamemessenger.core.protocol.Packet;
import com.evletor.ingamemessenger.core.protocol.Packets;

import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InGameMessenger {

    public static final String MOD_ID = "ingamemessenger";
    public static final Logger LOG = LoggerFactory.getLogger("InGameMessenger");

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    private InGameMessenger() {}

    // ---- Server lifecycle, driven from the loader's events ----

    public static void serverStarted(MinecraftServer minecraftServer) {
        ServerSide.start(minecraftServer);
    }

    public static void serverStopped() {
        ServerSide.stop();
    }

    public static void serverTick(MinecraftServer minecraftServer) {
        Hub hub = ServerSide.hub;
        // The hub ticks only on every hundredth server tick (0, 100, 200, …), which is every five
        // seconds at the normal 20 ticks per second.
        if (hub != null && minecraftServer.getTickCount() % 100 == 0) {
            hub.tick();
        }
    }

    // ---- What the loader hooks are relayed to ----

    public static void chatLine(ServerPlayer player, Component message) {
        Hub hub = ServerSide.hub;
        // The hub receives plain text from getString, so any formatting in the chat component is
        // flattened here.
        if (hub != null) hub.chatLine(player.getUUID(), player.getGameProfile().name(), message.getString());
    }

    /** Asks the hub whether the player may chat; always true while the hub is off. */
    public static boolean mayChat(ServerPlayer player) {
        Hub hub = ServerSide.hub;
        return hub == null || hub.mayChat(player.getUUID());
    }

    public static boolean mayCommand(ServerPlayer player, String command) {
        Hub hub = ServerSide.hub;
        // Like mayChat, every command is allowed while the hub is off.
        return hub == null || hub.mayCommand(player.getUUID(), command);
    }

    public static void playerJoined(ServerPlayer player) {
        Hub hub = ServerSide.hub;
        if (hub != null) hub.joined(player.getUUID());
    }

    public static void playerLeft(ServerPlayer player) {
        Hub hub = ServerSide.hub;
        if (hub != null) hub.left(player.getUUID());
    }

    public static void systemMessage(Component message) {
        Hub hub = ServerSide.hub;
        // Platform.get throws if no platform has been installed, and server() is null while no
        // server runs, so both are checked before serializing.
        MinecraftServer server = Platform.get().server();
        if (hub != null && server != null) {
            // Unlike chatLine, system messages go to the hub as component JSON, so their styling
            // is kept.
            hub.systemLine(ServerSide.json(server, message));
        }
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        MessengerCommands.register(dispatcher);
    }

    /** Client channels arrived: the player runs the mod, so join them unless already known. */
    public static void channelsArrived(ServerPlayer player) {
        Hub hub = ServerSide.hub;
        // joined is skipped when the hub already counts the player as a client, so a player
        // reported both here and through playerJoined is not joined a second time by this path.
        if (hub != null && !hub.hasClient(player.getUUID())) hub.joined(player.getUUID());
    }

    public static boolean hasClient(ServerPlayer player) {
        Hub hub = ServerSide.hub;
        return hub != null && hub.hasClient(player.getUUID());
    }

    public static void toServer(ServerPlayer player, Packet packet) {
        Hub hub = ServerSide.hub;
        if (hub != null) hub.handle(player.getUUID(), packet);
    }

    // ---- Client entry: the loader's Net delivers here, the UI consumes ----

    public static volatile Consumer<Packets.Welcome> onWelcome = w -> {};
    public static volatile Consumer<Packets.StickerIndex> onStickerIndex = h -> {};
    public static volatile Consumer<Packets.StickerData> onStickerData = h -> {};
    public static volatile Consumer<Packets.Features> onFeatures = f -> {};
    public static volatile Consumer<Packets.VoiceData> onVoiceData = v -> {};
    public static volatile Consumer<Packets.ImageData> onImageData = v -> {};
    public static volatile Consumer<Packets.Names> onNames = v -> {};

    /** Other client-bound packets, those whose type id starts with "c_". */
    public static volatile Consumer<Packet> onProto = v -> {};

    /**
     * The concrete packet records are matched first, so one of them whose id also starts with "c_"
     * goes to its own consumer and not to onProto. Anything left over is only logged.
     */
    public static void toClient(Packet packet) {
        if (packet instanceof Packets.Welcome v) onWelcome.accept(v);
        else if (packet instanceof Packets.StickerIndex v) onStickerIndex.accept(v);
        else if (packet instanceof Packets.StickerData v) onStickerData.accept(v);
        else if (packet instanceof Packets.Features v) onFeatures.accept(v);
        else if (packet instanceof Packets.VoiceData v) onVoiceData.accept(v);
        else if (packet instanceof Packets.ImageData v) onImageData.accept(v);
        else if (packet instanceof Packets.Names v) onNames.accept(v);
        else if (packet.type().id().startsWith("c_")) onProto.accept(packet);
        else LOG.warn("Unexpected packet for the client: {}", packet.type().id());
    }
}
