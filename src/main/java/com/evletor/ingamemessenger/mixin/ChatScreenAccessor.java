/*
 * Gives read access to the chat screen's private text input box and its command suggestion helper,
 * so code outside the screen can reach them.
 */
package com.evletor.ingamemessenger.mixin;

import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChatScreen.class)
public interface ChatScreenAccessor {
    @Accessor("input")
    EditBox ingamemessenger$input();

    @Accessor("commandSuggestions")
    CommandSuggestions ingamemessenger$suggestions();
}
