// Stand-in for Blaze3D's GpuSampler: a texture sampler, by its filter.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter) {
}
