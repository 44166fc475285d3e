// Stand-in for Brigadier used by the stand-in server. Written for this project from the mod's calls; not Mojang's code.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;

/**
 * Holds the command tree and runs command lines against it. Words are separated by single
 * spaces; at each node literals are tried before arguments, and the first child through which
 * the whole line parses to a node with a command wins.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null, null);

    /** Adds a root literal; one with the same name as an earlier one is merged into it. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Runs a command line (without the leading '/') and returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Failure failure = new Failure();
        Match<S> match = findCommand(root, 0, input, source, new LinkedHashMap<>(), failure);
        if (match == null) {
            throw new CommandSyntaxException(failure.message);
        }
        return match.node.getCommand().run(new CommandContext<>(source, input, match.arguments));
    }

    /** Completions for the last, partly typed word of the line (the text after its last space). */
    public List<String> complete(String input, S source) {
        int partialStart = input.lastIndexOf(' ') + 1;
        String partial = input.substring(partialStart);
        List<Match<S>> reached = new ArrayList<>();
        collectNodesBefore(root, 0, partialStart, input, source, new LinkedHashMap<>(), reached);
        Set<String> result = new LinkedHashSet<>();
        for (Match<S> match : reached) {
            for (CommandNode<S> child : match.node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                if (child.isLiteral()) {
                    if (child.getName().toLowerCase().startsWith(partial.toLowerCase())) {
                        result.add(child.getName());
                    }
                } else if (child.getSuggestions() != null) {
                    CommandContext<S> context = new CommandContext<>(source, input, match.arguments);
                    try {
                        Suggestions suggestions = child.getSuggestions()
                                .getSuggestions(context, new SuggestionsBuilder(input, partialStart)).join();
                        for (Suggestion suggestion : suggestions.getList()) {
                            result.add(suggestion.getText());
                        }
                    } catch (CommandSyntaxException | CompletionException e) {
                        // A provider that fails simply offers nothing.
                    }
                }
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Where the children of a node that consumed input up to {@code end} begin, or -1 when the
     * node ends the line or is not followed by a space.
     */
    private int childStart(CommandNode<S> node, int end, String input) {
        if (node == root) {
            return end;
        }
        if (end >= input.length() || input.charAt(end) != ' ') {
            return -1;
        }
        return end + 1;
    }

    /** Position just after a child matched at {@code start}, or -1 (recording why in failure). */
    private int matchChild(CommandNode<S> child, int start, String input, Map<String, Object> arguments,
            Failure failure) {
        if (child.isLiteral()) {
            String name = child.getName();
            int end = start + name.length();
            if (input.startsWith(name, start) && (end == input.length() || input.charAt(end) == ' ')) {
                return end;
            }
            return -1;
        }
        StringReader reader = new StringReader(input);
        reader.setCursor(start);
        Object value;
        try {
            value = child.getType().parse(reader);
        } catch (CommandSyntaxException e) {
            failure.offer(start, 2, e.getMessage());
            return -1;
        }
        int end = reader.getCursor();
        if (end == start || (end < input.length() && input.charAt(end) != ' ')) {
            failure.offer(start, 1, "Incorrect argument for command");
            return -1;
        }
        arguments.put(child.getName(), value);
        return end;
    }

    private Match<S> findCommand(CommandNode<S> node, int end, String input, S source,
            Map<String, Object> arguments, Failure failure) {
        if (end == input.length() && node != root) {
            if (node.getCommand() != null) {
                return new Match<>(node, arguments);
            }
            failure.offer(end, 1, "Unknown or incomplete command");
            return null;
        }
        int start = childStart(node, end, input);
        if (start < 0) {
            failure.offer(end, 1, "Incorrect argument for command");
            return null;
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            Map<String, Object> next = new LinkedHashMap<>(arguments);
            int childEnd = matchChild(child, start, input, next, failure);
            if (childEnd < 0) {
                continue;
            }
            Match<S> match = findCommand(child, childEnd, input, source, next, failure);
            if (match != null) {
                return match;
            }
        }
        failure.offer(start, 0, node == root ? "Unknown command" : "Incorrect argument for command");
        return null;
    }

    private void collectNodesBefore(CommandNode<S> node, int end, int partialStart, String input, S source,
            Map<String, Object> arguments, List<Match<S>> reached) {
        int start = childStart(node, end, input);
        if (start < 0 || start > partialStart) {
            return;
        }
        if (start == partialStart) {
            reached.add(new Match<>(node, arguments));
            return;
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            Map<String, Object> next = new LinkedHashMap<>(arguments);
            int childEnd = matchChild(child, start, input, next, new Failure());
            if (childEnd >= 0) {
                collectNodesBefore(child, childEnd, partialStart, input, source, next, reached);
            }
        }
    }

    private static final class Match<S> {
        final CommandNode<S> node;
        final Map<String, Object> arguments;

        Match(CommandNode<S> node, Map<String, Object> arguments) {
            this.node = node;
            this.arguments = arguments;
        }
    }

    /** Keeps the error from the attempt that got furthest into the line. */
    private static final class Failure {
        int position = -1;
        int priority = -1;
        String message = "Unknown command";

        void offer(int position, int priority, String message) {
            if (position > this.position || (position == this.position && priority > this.priority)) {
                this.position = position;
                this.priority = priority;
                this.message = message;
            }
        }
    }
}
