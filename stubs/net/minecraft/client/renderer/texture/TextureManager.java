// Stand-in for Minecraft's TextureManager: textures by id; an unknown id gets a blank 16x16 one.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) { textures.put(id, texture); }

    public void release(Identifier id) { textures.remove(id); }

    /**
     * Minecraft's loads an unknown id from the resources; this stub makes a blank texture.
     */
    public AbstractTexture getTexture(Identifier id) {
        return textures.computeIfAbsent(id, k -> new AbstractTexture(16, 16) {});
    }
}
