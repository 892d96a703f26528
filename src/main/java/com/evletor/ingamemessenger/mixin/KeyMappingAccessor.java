/*
 * Exposes the key mapping's private key field as a read-only accessor returning the stored key
 * object.
 */
package com.evletor.ingamemessenger.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(KeyMapping.class)
public interface KeyMappingAccessor {
    /** The raw bound key. */
    @Accessor("key")
    InputConstants.Key ingamemessenger$key();
}
