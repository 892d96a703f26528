// Stand-in for Blaze3D's GpuSampler: a texture sampler, by its filter.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter) {
}
