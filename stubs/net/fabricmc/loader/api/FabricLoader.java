// Stand-in for Fabric Loader's FabricLoader: the game and config folders, and the mods found by their
// fabric.mod.json on the classpath with their entrypoints. The host (standin.Game) loads it once.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Path configDir;
    private final Map<String, Mod> mods = new LinkedHashMap<>();

    private record Mod(String getId, JsonObject json) implements ModContainer, ModMetadata {
        @Override public ModMetadata getMetadata() { return this; }

        @Override public Version getVersion() { return () -> json.get("version").getAsString(); }
    }

    private FabricLoader(Path gameDir, Path configDir) throws Exception {
        this.gameDir = gameDir;
        this.configDir = configDir;
        for (URL u : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (var r = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                // A second fabric.mod.json with the same id silently replaces the first here;
                // Fabric Loader refuses to start on duplicate mods.
                mods.put(json.get("id").getAsString(), new Mod(json.get("id").getAsString(), json));
            }
        }
    }

    /** Stand-in: the host's part; the first call sets the folders and finds the mods. */
    public static synchronized FabricLoader load(Path gameDir, Path configDir) throws Exception {
        if (instance == null) instance = new FabricLoader(gameDir, configDir);
        return instance;
    }

    public static FabricLoader getInstance() {
        if (instance == null) throw new IllegalStateException("the loader has not run");
        return instance;
    }

    public Path getGameDir() { return gameDir; }

    public Path getConfigDir() { return configDir; }

    public boolean isModLoaded(String id) { return mods.containsKey(id); }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    /** Stand-in: the host counts a mod in (without its jar) or out, for joins with other mods. */
    public void setLoaded(String id, boolean loaded) {
        if (loaded) mods.putIfAbsent(id, new Mod(id, new JsonObject()));
        else mods.remove(id);
    }

    /** A new instance of each class the mods name for this entrypoint. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Mod m : mods.values()) {
            JsonObject e = m.json().getAsJsonObject("entrypoints");
            if (e == null || !e.has(key)) continue;
            for (JsonElement c : e.getAsJsonArray(key)) {
                try {
                    // Each call makes fresh instances here; Fabric Loader makes each entrypoint
                    // once and hands back the same one.
                    out.add(type.cast(Class.forName(c.getAsString(), true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("can't make the " + key + " entrypoint " + c, ex);
                }
            }
        }
        return out;
    }
}
