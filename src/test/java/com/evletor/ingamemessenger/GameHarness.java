package com.evletor.ingamemessenger;

import com.evletor.ingamemessenger.core.protocol.Packet;
import com.evletor.ingamemessenger.core.protocol.PacketType;
import com.evletor.ingamemessenger.core.protocol.Packets;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.evletor.ingamemessenger.core.protocol.Protocol;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.ClientEnd;
import standin.Game;

/**
 * The stand-in game for tests, as standin.Game starts it: the mod loaded once per JVM on one game folder
 * (dev mode on), a server per start on a world folder of its own, clients with the mod (channels
 * registered, payloads through the registered codecs) and plain players, and the console.
 */
public final class GameHarness implements AutoCloseable {
    /** The game folder of this JVM; the mod's config folder is config/ingamemessenger in it. */
    public static final Path GAME;
    /**
     * Counts worlds across the JVM so each start(String) gets a fresh folder: world1, world2, and
     * so on.
     */
    private static final AtomicInteger WORLDS = new AtomicInteger();

    static {
        // Set before Game.boot loads the mod, so both properties are already in place when it
        // loads.
        System.setProperty("ingamemessenger.dev", "true");
        // AutoTest plays only once its order file is in GAME; the mic reads GAME's test WAV when there is one.
        System.setProperty("ingamemessenger.autotest", "true");
        try {
            // One temporary game folder per JVM; every world and the mod's config live under it.
            GAME = Files.createTempDirectory("igm-game");
            Game.boot(GAME, GAME.resolve("config"));
        } catch (Exception e) {
            // A failed boot fails class initialisation; every later use of GameHarness then throws
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    public final MinecraftServer server;
    public final Path world;

    private GameHarness(Path world) throws InterruptedException {
        this.world = world;
        server = new MinecraftServer(world);
        server.start();
    }

    /** The mod's config folder (server.toml, libs/, stickers/, emoji/). */
    public static Path config() {
        return Platform.get().configDir();
    }

    /** Writes server.toml (null: none) and starts a server on a new world. */
    public static GameHarness start(String serverToml) throws Exception {
        return start(serverToml, GAME.resolve("world" + WORLDS.incrementAndGet()));
    }

    /** Writes server.toml (null: none) and starts a server on this world. */
    public static GameHarness start(String serverToml, Path world) throws Exception {
        Path toml = config().resolve("server.toml");
        if (serverToml == null) Files.deleteIfExists(toml);
        else Files.writeString(toml, serverToml);
        // Settings are one cached object per Platform, so without this reload the previous start's
        // server.toml would still apply.
        Platform.get().settings().reload();
        return new GameHarness(world);
    }

    /** Runs a command as the console; its answers, one per line. */
    public String console(String command) {
        List<String> out = new CopyOnWriteArrayList<>();
        // Run on the server's executor and joined, so the command runs on the server thread. Level
        // 4 gives full operator rights. Replies arrive through the callback, hence the thread-safe
        // list.
        CompletableFuture.runAsync(() -> server.getCommands().performPrefixedCommand(new CommandSourceStack(server, null,
                "Server", Component.literal("Server"), 4, c -> out.add(c.getString())), command), server).join();
        return String.join("\n", out);
    }

    /** A client with the mod that has said hello and got its snapshot. */
    public Client join(String name) {
        Client c = connect(name, true);
        // The handshake order: the server sends Welcome first, the client answers Hello, then the
        // Snapshot follows.
        c.await(Packets.Welcome.class, w -> true);
        c.send(new Packets.Hello(Protocol.VERSION, Platform.get().modVersion()));
        c.await(Proto.Snapshot.class, s -> true);
        return c;
    }

    /** A client joins; with the mod it registers the mod's channels, and says nothing more. */
    public Client connect(String name, boolean mod) {
        Client c = new Client(name, mod);
        // The Client is the connection's far end, so whatever the server sends lands in its lists.
        c.player = server.getPlayerList().placeNewPlayer(new GameProfile(Game.offlineId(name), name), c);
        if (mod) {
            List<Identifier> ids = new ArrayList<>();
            // Only TO_CLIENT types are registered, since those are the channels the server may
            // send on to this client.
            for (PacketType<?> t : Protocol.ALL) if (t.direction() == PacketType.Direction.TO_CLIENT) ids.add(Net.id(t));
            c.player.connection.handleRegister(ids);
        }
        return c;
    }

    /** Waits (up to 15 s) until the condition holds. */
    public static void until(BooleanSupplier condition) {
        // Polls every 20 ms. A condition that never holds fails after 15 s with an AssertionError,
        // and so does an interrupt.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs SQL on this world's H2 database; a query's rows, columns joined by "|". */
    public List<String> rows(String sql, Object... params) {
        List<String> out = new ArrayList<>();
        // Opens the same file the mod uses, the world's ingamemessenger/chat (H2 adds .mv.db).
        // DB_CLOSE_ON_EXIT=FALSE stops H2 from closing the database in its own shutdown hook.
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:"
                + world.resolve("ingamemessenger/chat").toAbsolutePath() + ";DB_CLOSE_ON_EXIT=FALSE", "sa", "");
             PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC parameters count from 1.
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            // execute() is false for UPDATE and the like, which then return an empty list.
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        List<String> cols = new ArrayList<>();
                        // A NULL column becomes the text "null" through String.valueOf.
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) cols.add(String.valueOf(rs.getObject(i)));
                        out.add(String.join("|", cols));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Stops the server and waits for it. */
    @Override
    public void close() {
        server.halt(true);
    }

    /** A player's client: records the lines and (with the mod) the packets it is sent. */
    public static final class Client implements ClientEnd {
        public final String name;
        public final boolean mod;
        public ServerPlayer player;
        public final List<Packet> packets = new CopyOnWriteArrayList<>();
        public final List<String> lines = new CopyOnWriteArrayList<>();
        public volatile Set<Identifier> serverChannels = Set.of();

        Client(String name, boolean mod) {
            this.name = name;
            this.mod = mod;
        }

        @Override public void channels(Set<Identifier> channels) { serverChannels = channels; }

        @Override public void payload(Identifier channel, byte[] data) {
            // A player without the mod ignores payloads, as its client would. A mod client decodes
            // through the registered codec, so a codec mismatch fails here.
            if (mod) packets.add(((Net.Payload) PayloadTypeRegistry.clientboundPlay().decode(channel, data)).packet());
        }

        @Override public void system(Component message, boolean overlay) { lines.add(message.getString()); }

        /** Sends a packet as the mod's client does, through its channel's registered codec. */
        public void send(Packet p) {
            // Encoded through the registry, so the packet crosses the same codec as in play rather
            // than passing as an object.
            player.connection.handleCustomPayload(Net.id(p.type()), PayloadTypeRegistry.serverboundPlay().encode(new Net.Payload(p)));
        }

        public void chat(String text) { player.connection.handleChat(text); }

        /** A command line as typed, "/" or not. */
        public void command(String line) { player.connection.handleChatCommand(new ServerboundChatCommandPacket(line)); }

        public void leave() { player.connection.disconnect(); }

        public Client op() {
            player.setPermissionLevel(4);
            return this;
        }

        /** Waits for a packet of this type that passes the test. */
        public <T extends Packet> T await(Class<T> type, Predicate<T> test) {
            // A lambda can't assign a local, so the match is kept in this one-element array.
            Object[] hit = new Object[1];
            try {
                until(() -> packets.stream().filter(type::isInstance).map(type::cast).filter(test)
                        .peek(p -> hit[0] = p).findFirst().isPresent());
            } catch (AssertionError e) {
                // Rethrown with the packets seen so far, so a failure shows what did arrive.
                throw new AssertionError(name + " got no such " + type.getSimpleName() + " among " + packets);
            }
            return type.cast(hit[0]);
        }

        /** Waits for a message (Proto.Msg) whose JSON passes the test; its JSON. */
        public JsonObject msg(Predicate<JsonObject> test) {
            // The JSON is parsed once for the test and again for the return value.
            return json(await(Proto.Msg.class, m -> test.test(json(m.json()))).json());
        }

        /** Waits for a line containing the text. */
        public String line(String part) {
            try {
                until(() -> lines.stream().anyMatch(l -> l.contains(part)));
            } catch (AssertionError e) {
                throw new AssertionError(name + " got no line with \"" + part + "\" among " + lines);
            }
            // Returns the first matching line, which may be an earlier one than the line the wait
            // saw.
            return lines.stream().filter(l -> l.contains(part)).findFirst().orElseThrow();
        }
    }

    public static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }
}
