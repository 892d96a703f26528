package com.evletor.ingamemessenger.mixin;

import com.evletor.ingamemessenger.client.ChatHooks;
import com.evletor.ingamemessenger.client.ChatInput;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suggestion list and command usage hint positioned for our chat layout
 * while the chat screen is open and the feature is on.
 */
@Mixin(CommandSuggestions.class)
public abstract class CommandSuggestionsMixin {
    /**
     * Shadowed fields are read, never written, by this mixin.
     */
    @Shadow @Final private Screen screen;
    @Shadow @Final private List<FormattedCharSequence> commandUsage;
    @Shadow private int commandUsagePosition;
    @Shadow private int commandUsageWidth;
    /**
     * Only bottom-anchored suggestions are diverted; top-anchored ones keep vanilla drawing.
     */
    @Shadow @Final boolean anchorToBottom;

    // Replaces vanilla's bottom gap so the list sits above our input row.
    @ModifyConstant(method = "showSuggestions", constant = @Constant(intValue = 12))
    private int ingamemessenger$listAbove(int vanilla) {
        // Every constant 12 in showSuggestions is replaced, so a new 12 there would move too. For
        // a 240-pixel screen and a listBottom of 220, the gap becomes 20.
        return screen instanceof ChatScreen && ChatHooks.on()
                ? screen.height - ChatInput.listBottom(screen.height)
                : vanilla;
    }

    // Bottom-anchored usage hints in the chat screen are drawn by ChatInput.
    @Inject(method = "extractUsage", at = @At("HEAD"), cancellable = true)
    private void ingamemessenger$usage(GuiGraphicsExtractor g, CallbackInfo ci) {
        // Cancel comes first so vanilla skips the usage even if our drawing throws.
        if (anchorToBottom && screen instanceof ChatScreen && ChatHooks.on()) {
            ci.cancel();
            ChatInput.renderUsage(g, screen, commandUsage, commandUsagePosition, commandUsageWidth);
        }
    }
}
