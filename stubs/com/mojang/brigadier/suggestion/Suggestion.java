// Stand-in for Brigadier's Suggestion: a text offered from a place in the command line on.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
    public String getText() { return text; }
}
