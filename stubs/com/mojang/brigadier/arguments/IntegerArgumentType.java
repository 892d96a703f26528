// Stand-in for Brigadier's IntegerArgumentType: a whole number within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum, maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /**
     * Only the two-bound factory exists here; Brigadier also offers integer() and integer(min).
     */
    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int v = reader.readInt();
        if (v < minimum || v > maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Integer must not be " + (v < minimum ? "less than " + minimum : "more than " + maximum)
                    + ", found " + v, reader.getString(), start);
        }
        return v;
    }
}
