// The stand-in game's start, the host that loads the mod: it loads the mods as Fabric Loader would (the
// fabric.mod.json files on the classpath, their "main" and "client" entrypoints), starts an integrated
// server on a world folder, joins the local player with the mod (LocalClient, 20 ticks a second) and reads
// its keyboard from standard input: each line is typed into the chat screen and sent with Enter; an empty
// line prints what the last frame drew. Lines starting with "!" go to the server: "!join <name>" adds a
// player without the mod (what they are sent is printed as "[name] line"), "!as <name> <line>" has them
// type a line, any other "!line" is a server command run as the console. EOF or "!stop" stops the game.
// Folders (system properties): game.dir (./run), game.world (<game>/world), game.config (<game>/config);
// game.name names the local player (Player).
package standin;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Game {
    private static boolean booted;

    private Game() {}

    /** Loads the mods and runs their main and client entrypoints, once per JVM. */
    public static synchronized void boot(Path gameDir, Path configDir) throws Exception {
        if (booted) return;
        booted = true;
        FabricLoader.load(gameDir, configDir).getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        Path game = Path.of(System.getProperty("game.dir", "run"));
        boot(game, Path.of(System.getProperty("game.config", game.resolve("config").toString())));
        MinecraftServer server = new MinecraftServer(Path.of(System.getProperty("game.world", game.resolve("world").toString())));
        server.start();
        Minecraft mc = LocalClient.minecraft();
        LocalClient.join(server, System.getProperty("game.name", "Player"));
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String l = line.strip(), name = l.replaceFirst("^!(join|as) (\\S+).*", "$2"), said = l.replaceFirst("^!as \\S+ ?", "");
                    if (l.startsWith("!join ")) {
                        server.getPlayerList().placeNewPlayer(new GameProfile(offlineId(name), name),
                                (message, overlay) -> System.out.println("[" + name + "] " + message.getString()));
                    } else if (l.startsWith("!as ")) {
                        ServerPlayer p = server.getPlayerList().getPlayer(offlineId(name));
                        if (p != null && said.startsWith("/")) p.connection.handleChatCommand(new ServerboundChatCommandPacket(said.substring(1)));
                        else if (p != null) p.connection.handleChat(said);
                    } else if (l.startsWith("!")) {
                        server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), l.substring(1)));
                    } else if (l.isEmpty()) {
                        mc.execute(() -> System.out.println(LocalClient.frame == null ? "" : LocalClient.frame.shown()));
                    } else {
                        mc.execute(() -> { LocalClient.type(l); LocalClient.key(40); });
                    }
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
            server.halt(false);
        }, "Console");
        console.setDaemon(true);
        console.start();
        Thread watch = new Thread(() -> {
            try {
                server.awaitStop();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mc.stop();
        }, "Stop");
        watch.setDaemon(true);
        watch.start();
        for (long next = System.nanoTime(); mc.isRunning(); next += 50_000_000L) {
            LocalClient.step();
            Thread.sleep(Math.max(0, (next + 50_000_000L - System.nanoTime()) / 1_000_000));
        }
        // The game closed (Minecraft.stop, as AutoTest does when done): its integrated server stops with it.
        server.halt(true);
    }
}
