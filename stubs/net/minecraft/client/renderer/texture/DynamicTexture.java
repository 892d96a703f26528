// Stand-in for Minecraft's DynamicTexture: a texture made from an image in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(String label, NativeImage pixels) {
        super(pixels.getWidth(), pixels.getHeight());
        this.pixels = pixels;
    }

    public void setPixels(NativeImage pixels) { this.pixels = pixels; }
}
