// Stand-in for Brigadier's Suggestions: the texts offered for a command line.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = list;
    }

    public List<Suggestion> getList() { return list; }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    /**
     * This only unions and sorts, while Brigadier's merge also takes the command text and aligns
     * the ranges.
     */
    public static Suggestions merge(List<Suggestions> all) {
        List<Suggestion> out = new ArrayList<>();
        all.forEach(s -> s.list.stream().filter(x -> !out.contains(x)).forEach(out::add));
        out.sort((a, b) -> a.text().compareToIgnoreCase(b.text()));
        return new Suggestions(out);
    }
}
