// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2232;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_2262;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/** The vanilla commands the stand-in server offers: setblock, fill, tp and give (level 2). */
public final class VanillaCommands {
    private static final int FILL_LIMIT = 32768;

    private VanillaCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("setblock")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("pos", class_2262.method_9698())
                        .then(class_2170.method_9244("block", new BlockStateArgument())
                                .suggests((ctx, builder) -> suggestIds(class_7923.field_41175, builder))
                                .executes(VanillaCommands::setblock))));
        dispatcher.register(class_2170.method_9247("fill")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("from", class_2262.method_9698())
                        .then(class_2170.method_9244("to", class_2262.method_9698())
                                .then(class_2170.method_9244("block", new BlockStateArgument())
                                        .suggests((ctx, builder) -> suggestIds(class_7923.field_41175, builder))
                                        .executes(VanillaCommands::fill)))));
        // Only a block position form exists here, unlike vanilla /tp, which also takes entity
        // targets, fractional coordinates and rotation; setblock and fill above likewise lack
        // vanilla's destroy, keep and replace modes.
        dispatcher.register(class_2170.method_9247("tp")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("location", class_2262.method_9698())
                        .executes(VanillaCommands::teleport)));
        // Unlike vanilla, which reads /give <targets> <item> [<count>], this stub has no targets
        // argument and always gives to the player running the command, and its plain id argument
        // takes no item NBT.
        dispatcher.register(class_2170.method_9247("give")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("item", class_2232.method_9441())
                        .suggests((ctx, builder) -> suggestIds(class_7923.field_41178, builder))
                        .executes(ctx -> give(ctx, 1))
                        .then(class_2170.method_9244("count", IntegerArgumentType.integer(1))
                                .executes(ctx -> give(ctx, IntegerArgumentType.getInteger(ctx, "count"))))));
    }

    private static int setblock(CommandContext<class_2168> ctx) {
        class_2338 pos = class_2262.method_48299(ctx, "pos");
        class_2680 state = ctx.getArgument("block", class_2680.class);
        if (!ctx.getSource().method_9225().method_8652(pos, state, 3)) {
            ctx.getSource().method_9213(class_2561.method_43470("Could not set the block"));
            return 0;
        }
        ctx.getSource().method_45068(class_2561.method_43470("Changed the block at "
                + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260()));
        return 1;
    }

    private static int fill(CommandContext<class_2168> ctx) {
        class_2338 a = class_2262.method_48299(ctx, "from");
        class_2338 b = class_2262.method_48299(ctx, "to");
        class_2680 state = ctx.getArgument("block", class_2680.class);
        int minX = Math.min(a.method_10263(), b.method_10263());
        int minY = Math.min(a.method_10264(), b.method_10264());
        int minZ = Math.min(a.method_10260(), b.method_10260());
        int maxX = Math.max(a.method_10263(), b.method_10263());
        int maxY = Math.max(a.method_10264(), b.method_10264());
        int maxZ = Math.max(a.method_10260(), b.method_10260());
        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (volume > FILL_LIMIT) {
            ctx.getSource().method_9213(class_2561.method_43470("Too many blocks in the specified area (maximum "
                    + FILL_LIMIT + ", specified " + volume + ")"));
            return 0;
        }
        class_3218 world = ctx.getSource().method_9225();
        int changed = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (world.method_8652(new class_2338(x, y, z), state, 3)) {
                        changed++;
                    }
                }
            }
        }
        if (changed == 0) {
            ctx.getSource().method_9213(class_2561.method_43470("No blocks were filled"));
            return 0;
        }
        ctx.getSource().method_45068(class_2561.method_43470("Successfully filled " + changed + " block(s)"));
        return changed;
    }

    private static int teleport(CommandContext<class_2168> ctx) {
        class_3222 player = ctx.getSource().method_44023();
        if (player == null) {
            ctx.getSource().method_9213(class_2561.method_43470("A player is required to run this command here"));
            return 0;
        }
        class_2338 pos = class_2262.method_48299(ctx, "location");
        player.setPosition(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
        ctx.getSource().method_45068(class_2561.method_43470("Teleported " + MinecraftServer.PLAYER_NAME + " to "
                + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260()));
        return 1;
    }

    private static int give(CommandContext<class_2168> ctx, int count) {
        class_3222 player = ctx.getSource().method_44023();
        if (player == null) {
            ctx.getSource().method_9213(class_2561.method_43470("A player is required to run this command here"));
            return 0;
        }
        class_2960 id = class_2232.method_9443(ctx, "item");
        if (!class_7923.field_41178.method_10250(id)) {
            ctx.getSource().method_9213(class_2561.method_43470("Unknown item '" + id + "'"));
            return 0;
        }
        class_1792 item = class_7923.field_41178.method_10223(id);
        // The whole count goes into one stack, with no split into stacks of the item's maximum
        // size and no upper limit, whereas vanilla splits the count and refuses more than 100
        // stacks.
        class_1799 stack = new class_1799(item, count);
        if (!player.method_31548().method_7394(stack)) {
            player.method_7328(stack, false);
        }
        ctx.getSource().method_45068(class_2561.method_43470("Gave " + count + " [" + item.getName().getString()
                + "] to " + MinecraftServer.PLAYER_NAME));
        return count;
    }

    private static CompletableFuture<Suggestions> suggestIds(class_2378<?> registry, SuggestionsBuilder builder) {
        String typed = builder.getRemaining();
        for (class_2960 id : registry.method_10235()) {
            if (id.toString().startsWith(typed) || id.method_12832().startsWith(typed)) {
                builder.suggest(id.toString());
            }
        }
        return builder.buildFuture();
    }

    /** The text form of a state, {@code minecraft:oak_log[axis=y]}. */
    public static String describe(class_2680 state) {
        StringBuilder text = new StringBuilder(class_7923.field_41175.method_10221(state.method_26204()).toString());
        String separator = "[";
        for (class_2769<?> property : state.method_28501()) {
            text.append(separator).append(property.method_11899()).append('=').append(valueName(state, property));
            separator = ",";
        }
        return state.method_28501().isEmpty() ? text.toString() : text.append(']').toString();
    }

    private static <T extends Comparable<T>> String valueName(class_2680 state, class_2769<T> property) {
        return property.method_11901(state.method_11654(property));
    }

    /** A block state argument: {@code id} or {@code id[prop=value,...]}. */
    private static final class BlockStateArgument implements ArgumentType<class_2680> {
        /**
         * Only an id with optional bracketed properties is read here; vanilla also accepts block
         * tags and NBT in braces.
         */
        @Override
        public class_2680 parse(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            class_2960 id = class_2232.method_9441().parse(reader);
            if (!class_7923.field_41175.method_10250(id)) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Unknown block type '" + id + "'");
            }
            class_2680 state = class_7923.field_41175.method_10223(id).method_9564();
            if (!reader.canRead() || reader.peek() != '[') {
                return state;
            }
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                String name = readWord(reader);
                if (!reader.canRead() || reader.read() != '=') {
                    throw new CommandSyntaxException("Expected value for property '" + name + "' on block " + id);
                }
                // A property given twice simply overrides its earlier value here, while vanilla
                // rejects the repeat with an error.
                state = withProperty(state, id, name, readWord(reader));
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                }
            }
            if (!reader.canRead()) {
                throw new CommandSyntaxException("Expected closing ] for block state properties");
            }
            reader.skip();
            return state;
        }

        private static String readWord(StringReader reader) {
            int start = reader.getCursor();
            while (reader.canRead() && "=,] ".indexOf(reader.peek()) < 0) {
                reader.skip();
            }
            return reader.getString().substring(start, reader.getCursor());
        }

        private static class_2680 withProperty(class_2680 state, class_2960 id, String name, String value)
                throws CommandSyntaxException {
            for (class_2769<?> property : state.method_28501()) {
                if (property.method_11899().equals(name)) {
                    return withValue(state, id, property, value);
                }
            }
            throw new CommandSyntaxException("Block " + id + " does not accept '" + name + "' property");
        }

        private static <T extends Comparable<T>> class_2680 withValue(class_2680 state, class_2960 id,
                class_2769<T> property, String value) throws CommandSyntaxException {
            Optional<T> parsed = property.method_11900(value);
            if (parsed.isEmpty()) {
                throw new CommandSyntaxException("Block " + id + " does not accept '" + value + "' for "
                        + property.method_11899() + " property");
            }
            return state.method_11657(property, parsed.get());
        }
    }
}
