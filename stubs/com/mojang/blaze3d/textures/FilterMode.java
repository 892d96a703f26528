// Stand-in for Blaze3D's FilterMode: how a texture is sampled.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
