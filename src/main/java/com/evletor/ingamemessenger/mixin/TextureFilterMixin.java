/*
 * Targets the abstract texture class but adds no members or injections.
 */
package com.evletor.ingamemessenger.mixin;

import net.minecraft.client.renderer.texture.AbstractTexture;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(AbstractTexture.class)
public abstract class TextureFilterMixin {}
