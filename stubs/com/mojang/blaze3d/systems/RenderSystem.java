// Stand-in for Blaze3D's RenderSystem: only its sampler cache.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public final class RenderSystem {
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {}

    public static SamplerCache getSamplerCache() { return SAMPLERS; }

    /** Stand-in for the sampler cache: one clamped sampler per filter. */
    public static final class SamplerCache {
        public GpuSampler getClampToEdge(FilterMode filter) { return new GpuSampler(filter); }
    }
}
