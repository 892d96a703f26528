// Stand-in for Blaze3D's GpuTextureView: a texture as shapes sample it, by its size.
package com.mojang.renderpearl.api.textures;

public record GpuTextureView(int width, int height) {
}
