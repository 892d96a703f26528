/*
 * Exposes the edit box's private displayPos field through a read-only accessor.
 */
package com.evletor.ingamemessenger.mixin;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EditBox.class)
public interface EditBoxAccessor {
    @Accessor("displayPos")
    int ingamemessenger$displayPos();
}
