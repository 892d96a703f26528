// Stand-in for Minecraft's Language: the en_us texts from the lang files on the classpath
// (assets/ingamemessenger/lang/en_us.json), over the few game texts the stand-in shows.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static Language instance;

    /**
     * Only these five game keys exist here, and lang files found later replace them; any other
     * game key gives getOrDefault's fallback, where the game's Language has its own text.
     */
    private final Map<String, String> texts = new HashMap<>(Map.of(
            "chat.type.text", "<%s> %s",
            "chat.type.emote", "* %s %s",
            "chat.type.announcement", "[%s] %s",
            "multiplayer.player.joined", "%s joined the game",
            "multiplayer.player.left", "%s left the game"));

    private Language() {
        try {
            var urls = Language.class.getClassLoader().getResources("assets/ingamemessenger/lang/en_us.json");
            for (URL u : java.util.Collections.list(urls)) {
                try (var r = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) {
                    JsonParser.parseReader(r).getAsJsonObject().entrySet()
                            .forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("can't read the lang files", e);
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    public String getOrDefault(String key, String fallback) { return texts.getOrDefault(key, fallback); }
}
