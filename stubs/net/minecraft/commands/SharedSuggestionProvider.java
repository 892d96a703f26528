// Stand-in for Minecraft's SharedSuggestionProvider: what command suggestions know (the online names).
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    /** The strings that start with what was typed, any case. */
    static CompletableFuture<Suggestions> suggest(Iterable<String> strings, SuggestionsBuilder builder) {
        // Skip
        for (String s : strings) if (s.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) builder.suggest(s);
        return builder.buildFuture();
    }
}
