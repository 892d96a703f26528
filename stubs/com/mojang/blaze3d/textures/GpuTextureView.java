// Stand-in for Blaze3D's GpuTextureView: a texture as shapes sample it, by its size.
package com.mojang.blaze3d.textures;

public record GpuTextureView(int width, int height) {
}
