// Stand-in for Brigadier's ParseResults: how far a command line parsed, the nodes and arguments read,
// and the error that stopped it.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    final S source;
    final StringReader reader;
    final List<CommandNode<S>> nodes;
    final List<Integer> starts;
    final Map<String, Object> arguments;
    final CommandSyntaxException exception;

    ParseResults(S source, StringReader reader, List<CommandNode<S>> nodes, List<Integer> starts,
                 Map<String, Object> arguments, CommandSyntaxException exception) {
        this.source = source;
        this.reader = reader;
        this.nodes = nodes;
        this.starts = starts;
        this.arguments = arguments;
        this.exception = exception;
    }

    ParseResults<S> then(CommandNode<S> node, int start, StringReader at, Map<String, Object> args) {
        List<CommandNode<S>> n = new ArrayList<>(nodes);
        List<Integer> s = new ArrayList<>(starts);
        n.add(node);
        s.add(start);
        return new ParseResults<>(source, at, n, s, args, null);
    }

    ParseResults<S> fail(CommandSyntaxException e) {
        return new ParseResults<>(source, reader, nodes, starts, arguments, e);
    }

    public StringReader getReader() { return reader; }

    /**
     * Brigadier's getExceptions returns a map of errors per node, whereas this stub holds just one
     * error.
     */
    public CommandSyntaxException getException() { return exception; }

    /**
     * Brigadier returns a CommandContextBuilder here, while this stub builds a finished
     * CommandContext directly.
     */
    public CommandContext<S> getContext() { return new CommandContext<>(source, arguments); }
}
