// Stand-in for Minecraft's AbstractTexture: a texture by its size and sampler; no GPU behind it.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class AbstractTexture {
    protected GpuTextureView textureView;
    protected GpuSampler sampler = new GpuSampler(FilterMode.NEAREST);

    protected AbstractTexture(int width, int height) {
        textureView = new GpuTextureView(width, height);
    }

    public GpuSampler getSampler() { return sampler; }

    public GpuTextureView getTextureView() { return textureView; }
}
