package com.evletor.ingamemessenger.mixin;

import com.evletor.ingamemessenger.client.ChatHooks;

import net.minecraft.client.gui.screens.ChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Every line the chat screen sends passes through the messenger first.
 */
@Mixin(ChatScreen.class)
public abstract class ChatScreenMixin {
    // The screen drops an empty line itself, so a post, an edit or a caption sends nothing more.
    @ModifyVariable(method = "handleChatInput", at = @At("HEAD"), argsOnly = true)
    private String ingamemessenger$send(String line) {
        // The returned string replaces the typed line at the head of handleChatInput, before the
        // screen checks or sends it.
        return ChatHooks.send(line);
    }
}
