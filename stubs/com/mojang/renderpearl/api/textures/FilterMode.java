// Stand-in for Blaze3D's FilterMode: how a texture is sampled.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
