/*
 * Reads and writes the suggestion helper's commandsOnly flag. @Mutable is what lets the generated
 * setter assign the field if it is declared final.
 */
package com.evletor.ingamemessenger.mixin;

import net.minecraft.client.gui.components.CommandSuggestions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CommandSuggestions.class)
public interface CommandSuggestionsAccessor {
    @Accessor("commandsOnly")
    boolean ingamemessenger$commandsOnly();

    @Mutable
    @Accessor("commandsOnly")
    void ingamemessenger$setCommandsOnly(boolean v);
}
