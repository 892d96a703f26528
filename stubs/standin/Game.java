// The stand-in game's start, the host that loads the mod: it loads the mods as Fabric Loader would (the
// fabric.mod.json files on the classpath, their "main" entrypoints), starts an integrated server on a
// world folder and reads the console from standard input: "join <name>" adds a player without the mod
// (what they are sent is printed as "[name] line"); any other line, with or without "/", is a server
// command run as the console. EOF or "stop" stops the server.
// Folders (system properties): game.dir (./run), game.world (<game>/world), game.config (<game>/config).
package standin;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

public final class Game {
    private static boolean booted;

    private Game() {}

    /** Loads the mods and runs their main entrypoints, once per JVM. */
    public static synchronized void boot(Path gameDir, Path configDir) throws Exception {
        if (booted) return;
        booted = true;
        FabricLoader.load(gameDir, configDir).getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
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
        // The client side joins here: the client entrypoints, and the local player with the mod over a
        // ClientEnd of its own (server.getPlayerList().placeNewPlayer), standard input then typing into its chat.
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String l = line.strip();
                    if (l.startsWith("join ")) {
                        String name = l.substring(5).strip();
                        server.getPlayerList().placeNewPlayer(new GameProfile(offlineId(name), name),
                                (message, overlay) -> System.out.println("[" + name + "] " + message.getString()));
                    } else if (!l.isEmpty()) {
                        server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), l));
                    }
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
            server.halt(false);
        }, "Console");
        console.setDaemon(true);
        console.start();
        server.awaitStop();
    }
}
