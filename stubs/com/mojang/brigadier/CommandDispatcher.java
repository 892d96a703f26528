// Stand-in for Brigadier's CommandDispatcher: the command tree; parses a line against it, runs it and
// suggests what may follow.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * This stub has no redirects, forks or result consumers, whereas Brigadier follows redirects
     * and can run one command for several sources.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader r = parse.reader;
        // Only the last failing child's error is kept, so it is thrown even when several children
        // failed; Brigadier throws the stored error only when exactly one node failed.
        if (r.canRead() && parse.exception != null) throw parse.exception;
        CommandNode<S> last = parse.nodes.isEmpty() ? null : parse.nodes.get(parse.nodes.size() - 1);
        if (r.canRead() || last == null || last.getCommand() == null) {
            throw new CommandSyntaxException(last != null && r.canRead() ? "Incorrect argument for command"
                    : "Unknown or incomplete command, see below for error", r.getString(), r.getCursor());
        }
        return last.getCommand().run(parse.getContext());
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new ParseResults<>(source, new StringReader(command), List.of(), List.of(), Map.of(), null));
    }

    /** Tries the children that fit the next word (the literal of that name, else the arguments); the longest clean parse wins. */
    private ParseResults<S> parseNodes(CommandNode<S> node, ParseResults<S> at) {
        StringReader reader = at.reader;
        int start = reader.getCursor();
        CommandNode<S> named = node.getChild(reader.getRemaining().split(" ", 2)[0]);
        List<CommandNode<S>> relevant = named instanceof LiteralCommandNode ? List.of(named)
                : node.getChildren().stream().filter(c -> c instanceof ArgumentCommandNode).toList();
        ParseResults<S> best = null;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : relevant) {
            if (!child.canUse(at.source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> args = new HashMap<>(at.arguments);
            try {
                child.parse(r, args);
                if (r.canRead() && r.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            r.getString(), r.getCursor());
                }
            } catch (CommandSyntaxException e) {
                error = e;
                continue;
            }
            ParseResults<S> next = at.then(child, start, r, args);
            if (r.canRead(2)) {
                r.skip();
                next = parseNodes(child, next);
            }
            if (best == null || best.reader.canRead() && !next.reader.canRead()) best = next;
        }
        return best != null ? best : at.fail(error);
    }

    /** What may come at the end of the line: the next node's options, or the last word's other options. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        StringReader r = parse.reader;
        int n = parse.nodes.size();
        boolean inLast = n > 0 && !r.canRead() && !r.getString().endsWith(" ");
        CommandNode<S> parent = inLast ? (n > 1 ? parse.nodes.get(n - 2) : root) : (n > 0 ? parse.nodes.get(n - 1) : root);
        int start = inLast ? parse.starts.get(n - 1) : r.getCursor() + (r.canRead() && r.peek() == ' ' ? 1 : 0);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.source)) continue;
            try {
                // This stub joins each child's suggestions one at a time, while Brigadier collects
                // all the futures and completes when every one of them has.
                all.add(child.listSuggestions(parse.getContext(), new SuggestionsBuilder(r.getString(), start)).join());
            } catch (CommandSyntaxException ignored) {
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }
}
