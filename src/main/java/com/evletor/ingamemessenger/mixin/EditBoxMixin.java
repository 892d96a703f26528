/*
 * Injects at the start of every EditBox's charTyped and passes each typed code point to
 * ChatHooks.searchChar. When that returns true, the method is cancelled with a true result, so the
 * box never inserts the character.
 */
package com.evletor.ingamemessenger.mixin;

import com.evletor.ingamemessenger.client.ChatHooks;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Characters typed while the chat searches go to the query, not the line.
 */
@Mixin(EditBox.class)
public abstract class EditBoxMixin {
    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void ingamemessenger$searchChar(CharacterEvent event, CallbackInfoReturnable<Boolean> cir) {
        if (ChatHooks.searchChar(event.codepoint())) cir.setReturnValue(true);
    }
}
