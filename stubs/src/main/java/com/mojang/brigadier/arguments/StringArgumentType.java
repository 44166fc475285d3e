// Stand-in for Brigadier used by the stand-in server. Written for this project from the mod's calls; not Mojang's code.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean singleWord;

    private StringArgumentType(boolean singleWord) {
        this.singleWord = singleWord;
    }

    /** A quoted string ("..." or '...') or a single unquoted word. */
    public static StringArgumentType string() {
        return new StringArgumentType(false);
    }

    /** A single unquoted word. */
    public static StringArgumentType word() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return singleWord ? reader.readUnquotedString() : reader.readString();
    }
}
