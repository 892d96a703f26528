// Stand-in for Minecraft's TextureSetup: which texture (if any) a shape is sampled from.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texture, GpuSampler sampler) {
    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler);
    }

    public static TextureSetup noTexture() { return new TextureSetup(null, null); }
}
