/*
 * Registers two Brigadier command trees on the given dispatcher, /reblock and /rbk, and turns each
 * parsed command into a call on the RecordManager, GenerationManager, SetBlockManager or
 * BlockRandomizerManager singletons. Each executes lambda reads its own arguments from the
 * context, checks that any named record or block set exists, calls one manager and replies through
 * the source, with error texts going through method_9213 and success and listing texts through
 * method_45068. Play and refill both end in GenerationManager.startNewTask and differ only in the
 * flags and numbers they pass. The rbk form first stores a terrain snapshot under the given name
 * and then randomizes, so rbk restore or /reblock clear can later put the area back by that same
 * name.
 */
package com.dorneto.Reblock.commands;

import com.dorneto.Reblock.managers.BlockRandomizerManager;
import com.dorneto.Reblock.managers.GenerationManager;
import com.dorneto.Reblock.managers.RecordManager;
import com.dorneto.Reblock.managers.SetBlockManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2232;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Every member is static and nothing here creates an instance, so the class keeps no per-command
 * state of its own. Records, tasks, block sets and snapshots all live in the managers reached
 * through getInstance, and each handler below looks them up again on every call rather than
 * holding references between commands.
 */
public class ReblockCommands {
    /**
     * Read by GenerationManager.handleSnapshotCreation through reflection; nothing switches it off.
     */
    private static boolean globalSnapshotEnabled = true;

    /**
     * The /reblock tree is built as one chained expression and registered, then /rbk is built and
     * registered the same way. In Brigadier a command may end at any node that has executes, so
     * each optional trailing argument is a child node with its own lambda. That is why play,
     * refill, set and rbk repeat their earlier argument reads in every branch: each lambda sees
     * only the context of the node it is attached to.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // /reblock命令
        LiteralArgumentBuilder<class_2168> reblockCommand = class_2170.method_9247("reblock")
                .then(class_2170.method_9247("record")
                        .requires(source -> source.method_9259(2))
                        .then(class_2170.method_9244("name", StringArgumentType.string())
                                .then(class_2170.method_9244("pos1", class_2262.method_9698())
                                        .then(class_2170.method_9244("pos2", class_2262.method_9698())
                                                .executes(ctx -> {
                                                    // Both corners are read through method_48299 under
                                                    // the names given to the position arguments above.
                                                    // No ordering between the two corners is checked
                                                    // here, and any normalising of the box they span is
                                                    // left to recordArea.
                                                    class_2338 pos1 = class_2262.method_48299(ctx, "pos1");
                                                    class_2338 pos2 = class_2262.method_48299(ctx, "pos2");
                                                    String name = StringArgumentType.getString(ctx, "name");

                                                    // 检查两个位置是否相同
                                                    if (pos1.equals(pos2)) {
                                                        // Identical corners are refused before RecordManager
                                                        // is touched, so a record made by this command
                                                        // always comes from two distinct positions. The
                                                        // refusal text goes out through method_9213 and the
                                                        // handler returns 0, which Brigadier hands back as
                                                        // the command result.
                                                        ctx.getSource().method_9213(class_2561.method_43470("Two positions cannot be the same"));
                                                        return 0;
                                                    }

                                                    // recordArea receives the source's method_9225 world
                                                    // together with the name and both corners, and its
                                                    // return value is echoed as the block count. This
                                                    // handler does not check whether a record with the
                                                    // same name already exists, so what happens to an
                                                    // earlier record of that name is decided inside
                                                    // RecordManager.
                                                    int count = RecordManager.getInstance().recordArea(
                                                            ctx.getSource().method_9225(),
                                                            name, pos1, pos2);
                                                    ctx.getSource().method_45068(class_2561.method_43470(
                                                            "Recorded area: " + name + " (" + count + " blocks)"));
                                                    // Across this class, 1 marks a request that reached
                                                    // its manager and 0 marks one rejected by a check in
                                                    // the handler itself.
                                                    return 1;
                                                })))))
                .then(class_2170.method_9247("play")
                        .requires(source -> source.method_9259(2))
                        .then(class_2170.method_9244("name", StringArgumentType.string())
                                .then(class_2170.method_9244("pos", class_2262.method_9698())
                                        .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1))
                                                .then(class_2170.method_9244("patternId", IntegerArgumentType.integer(0, 7))
                                                        .executes(ctx -> {
                                                            // This lambda runs when the command stops right
                                                            // after patternId. The argument types already hold
                                                            // seconds to at least 1 and patternId to 0 through
                                                            // 7, so the body needs no range checks of its own,
                                                            // and a value outside those ranges never reaches it.
                                                            String name = StringArgumentType.getString(ctx, "name");
                                                            class_2338 targetPos = class_2262.method_48299(ctx, "pos");
                                                            int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                                                            int patternId = IntegerArgumentType.getInteger(ctx, "patternId");

                                                            // 检查记录是否存在
                                                            if (!RecordManager.getInstance().hasRecord(name)) {
                                                                // The record check runs before any task is created,
                                                                // so an unknown name yields a plain error and a
                                                                // result of 0 instead of reaching startNewTask.
                                                                ctx.getSource().method_9213(class_2561.method_43470(
                                                                        "Record not found: " + name));
                                                                return 0;
                                                            }

                                                            // 启动新的生成任务
                                                            String taskId = GenerationManager.getInstance().startNewTask(
                                                                    name, ctx.getSource().method_9225(), targetPos,
                                                                    seconds, patternId, false, 0, 20,
                                                                    null, true, false, playerUUID(ctx.getSource()));

                                                            // The call above passes patternId as the pattern,
                                                            // false for falling mode with the fixed values 0 and
                                                            // 20 in the falling pattern and height slots, no set
                                                            // name, true for useSetBlocks and false for
                                                            // two-phase, and the issuer's UUID from playerUUID.
                                                            // A null task id is the only failure signal checked
                                                            // here.
                                                            if (taskId != null) {
                                                                ctx.getSource().method_45068(class_2561.method_43470(
                                                                        "Generation task started (ID: " + taskId + ")"));
                                                            } else {
                                                                ctx.getSource().method_9213(class_2561.method_43470(
                                                                        "Failed to start"));
                                                            }
                                                            // The result is 1 whether or not a task id came
                                                            // back; only the missing-record path in this lambda
                                                            // returns 0.
                                                            return 1;
                                                        })
                                                        .then(class_2170.method_9244("setName", StringArgumentType.string())
                                                                .then(class_2170.method_9244("useSetBlocks", BoolArgumentType.bool())
                                                                        .executes(ctx -> {
                                                                            // This branch runs when setName and useSetBlocks
                                                                            // follow patternId. Every earlier argument is read
                                                                            // again because this lambda gets its own context,
                                                                            // and the reads must use exactly the names given to
                                                                            // the nodes above, or Brigadier throws when the
                                                                            // argument is missing.
                                                                            String name = StringArgumentType.getString(ctx, "name");
                                                                            class_2338 targetPos = class_2262.method_48299(ctx, "pos");
                                                                            int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                                                                            int patternId = IntegerArgumentType.getInteger(ctx, "patternId");
                                                                            String setName = StringArgumentType.getString(ctx, "setName");
                                                                            boolean useSetBlocks = BoolArgumentType.getBool(ctx, "useSetBlocks");
                                                                            // Tracing the two cases: with useSetBlocks true both
                                                                            // flags are true; with useSetBlocks false both are
                                                                            // false, so the set name is still passed to
                                                                            // startNewTask but single-phase generation is
                                                                            // requested.
                                                                            boolean useTwoPhaseGeneration = useSetBlocks; // 当使用方块集时，强制使用两阶段生成

                                                                            // 检查记录是否存在
                                                                            if (!RecordManager.getInstance().hasRecord(name)) {
                                                                                // The record is checked before the set, so when both
                                                                                // names are unknown only the record error is shown.
                                                                                ctx.getSource().method_9213(class_2561.method_43470(
                                                                                        "Record not found: " + name));
                                                                                return 0;
                                                                            }

                                                                            // 检查方块集是否存在
                                                                            if (!SetBlockManager.getInstance().hasSet(setName)) {
                                                                                // hasSet guards the set name before a task starts,
                                                                                // so startNewTask is only handed set names that
                                                                                // SetBlockManager reports as existing at this
                                                                                // moment.
                                                                                ctx.getSource().method_9213(class_2561.method_43470(
                                                                                        "Block set not found: " + setName));
                                                                                return 0;
                                                                            }

                                                                            // 启动新的生成任务
                                                                            String taskId = GenerationManager.getInstance().startNewTask(
                                                                                    name, ctx.getSource().method_9225(), targetPos,
                                                                                    seconds, patternId, false, 0, 20,
                                                                                    setName, useSetBlocks, useTwoPhaseGeneration, playerUUID(ctx.getSource()));

                                                                            // The confirmation names the set and picks its mode
                                                                            // word from useTwoPhaseGeneration: for example,
                                                                            // useSetBlocks true prints Two-phase and false
                                                                            // prints Single-phase.
                                                                            if (taskId != null) {
                                                                                ctx.getSource().method_45068(class_2561.method_43470(
                                                                                        "Generation task started (ID: " + taskId + "), using block set: " + setName + 
                                                                                        ", generation mode: " + (useTwoPhaseGeneration ? "Two-phase" : "Single-phase")));
                                                                            } else {
                                                                                ctx.getSource().method_9213(class_2561.method_43470(
                                                                                        "Failed to start"));
                                                                            }
                                                                            // As in the plain play branch, the result is 1 for
                                                                            // both a started task and a null task id.
                                                                            return 1;
                                                                        }))))))))
                .then(class_2170.method_9247("refill")
                        .requires(source -> source.method_9259(2))
                        .then(class_2170.method_9244("name", StringArgumentType.string())
                                .then(class_2170.method_9244("pos", class_2262.method_9698())
                                        .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1))
                                                .then(class_2170.method_9244("fallingPatternId", IntegerArgumentType.integer(0, 8))
                                                        .then(class_2170.method_9244("height", IntegerArgumentType.integer(1, 100))
                                                                .executes(ctx -> {
                                                                    // refill takes the same name, position and seconds
                                                                    // as play but replaces patternId with
                                                                    // fallingPatternId, which its argument type limits
                                                                    // to 0 through 8, and adds height, limited to 1
                                                                    // through 100. Per the help text, 7 means whole-area
                                                                    // and 8 center-out, one more value than play
                                                                    // accepts.
                                                                    String name = StringArgumentType.getString(ctx, "name");
                                                                    class_2338 targetPos = class_2262.method_48299(ctx, "pos");
                                                                    int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                                                                    int fallingPatternId = IntegerArgumentType.getInteger(ctx, "fallingPatternId");
                                                                    int height = IntegerArgumentType.getInteger(ctx, "height");

                                                                    // 检查记录是否存在
                                                                    if (!RecordManager.getInstance().hasRecord(name)) {
                                                                        // Only the record is checked in this branch; no set
                                                                        // is involved, so there is nothing else to validate
                                                                        // before the task starts.
                                                                        ctx.getSource().method_9213(class_2561.method_43470(
                                                                                "Record not found: " + name));
                                                                        return 0;
                                                                    }

                                                                    // 启动新的下落动画任务
                                                                    String taskId = GenerationManager.getInstance().startNewTask(
                                                                            name, ctx.getSource().method_9225(), targetPos,
                                                                            seconds, 0, true, fallingPatternId, height,
                                                                            null, true, false, playerUUID(ctx.getSource()));

                                                                    // Here startNewTask gets pattern 0 and true for
                                                                    // falling mode with the chosen falling pattern and
                                                                    // height, the reverse of play, which fixes falling
                                                                    // to false with 0 and 20. useSetBlocks is true and
                                                                    // two-phase false, the same as in plain play, and no
                                                                    // set name is given.
                                                                    if (taskId != null) {
                                                                        ctx.getSource().method_45068(class_2561.method_43470(
                                                                                "Falling animation task started (ID: " + taskId + ")"));
                                                                    } else {
                                                                        ctx.getSource().method_9213(class_2561.method_43470(
                                                                                "Failed to start"));
                                                                    }
                                                                    // The result is 1 for both outcomes of startNewTask;
                                                                    // the only 0 in this lambda comes from the
                                                                    // missing-record check.
                                                                    return 1;
                                                                })
                                                                .then(class_2170.method_9244("setName", StringArgumentType.string())
                                                                        .then(class_2170.method_9244("useSetBlocks", BoolArgumentType.bool())
                                                                                .executes(ctx -> {
                                                                                    // This branch repeats every refill read and adds
                                                                                    // setName and useSetBlocks, read by the same
                                                                                    // argument names as in the play set branch.
                                                                                    String name = StringArgumentType.getString(ctx, "name");
                                                                                    class_2338 targetPos = class_2262.method_48299(ctx, "pos");
                                                                                    int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                                                                                    int fallingPatternId = IntegerArgumentType.getInteger(ctx, "fallingPatternId");
                                                                                    int height = IntegerArgumentType.getInteger(ctx, "height");
                                                                                    String setName = StringArgumentType.getString(ctx, "setName");
                                                                                    boolean useSetBlocks = BoolArgumentType.getBool(ctx, "useSetBlocks");

                                                                                    // 检查记录是否存在
                                                                                    if (!RecordManager.getInstance().hasRecord(name)) {
                                                                                        // The order of the checks matches play: the record
                                                                                        // is checked first, then the set, and each missing
                                                                                        // name returns 0 before any task is created.
                                                                                        ctx.getSource().method_9213(class_2561.method_43470(
                                                                                                "Record not found: " + name));
                                                                                        return 0;
                                                                                    }

                                                                                    // 检查方块集是否存在
                                                                                    if (!SetBlockManager.getInstance().hasSet(setName)) {
                                                                                        // The set must exist at the moment of the call;
                                                                                        // nothing here keeps it from being deleted later
                                                                                        // with deleteset while the task runs.
                                                                                        ctx.getSource().method_9213(class_2561.method_43470(
                                                                                                "Block set not found: " + setName));
                                                                                        return 0;
                                                                                    }

                                                                                    // 启动新的下落动画任务
                                                                                    String taskId = GenerationManager.getInstance().startNewTask(
                                                                                            name, ctx.getSource().method_9225(), targetPos,
                                                                                            seconds, 0, true, fallingPatternId, height,
                                                                                            setName, useSetBlocks, true, playerUUID(ctx.getSource())); // 允许使用两阶段生成

                                                                                    if (taskId != null) {
                                                                                        // The mode word in this confirmation is chosen from
                                                                                        // useSetBlocks alone.
                                                                                        ctx.getSource().method_45068(class_2561.method_43470(
                                                                                                "Falling animation task started (ID: " + taskId + "), using block set: " + setName + 
                                                                                                ", generation mode: " + (useSetBlocks ? "Two-phase" : "Single-phase")));
                                                                                    } else {
                                                                                        ctx.getSource().method_9213(class_2561.method_43470(
                                                                                                "Failed to start"));
                                                                                    }
                                                                                    // A null task id still returns 1 here; only the two
                                                                                    // name checks above return 0.
                                                                                    return 1;
                                                                                })))))))))
                .then(class_2170.method_9247("set")
                        .requires(source -> source.method_9259(2))
                        .then(class_2170.method_9244("name", StringArgumentType.string())
                                .then(class_2170.method_9244("block1", class_2232.method_9441())
                                        .suggests(ReblockCommands::getUnifiedBlockSuggestions)
                                        .executes(ctx -> {
                                            // Each block argument gets its tab completion from
                                            // getUnifiedBlockSuggestions, which offers registry
                                            // ids whose full string form or method_12832 form
                                            // begins with the text typed so far. This first lambda
                                            // runs when exactly one block is given.
                                            String name = StringArgumentType.getString(ctx, "name");
                                            // The parsed value from method_9443 is turned into its
                                            // toString form, so the block set stores strings
                                            // rather than the parsed objects.
                                            String block1 = class_2232.method_9443(ctx, "block1").toString();
                                            // The array length equals the number of block
                                            // arguments actually typed, from one to eight.
                                            // Duplicates are not removed here, so the same block
                                            // typed twice is passed twice.
                                            return handleSetExecution(ctx, name, new String[]{block1});
                                        })
                                        .then(class_2170.method_9244("block2", class_2232.method_9441())
                                                .suggests(ReblockCommands::getUnifiedBlockSuggestions)
                                                .executes(ctx -> {
                                                    // Each deeper node repeats all earlier reads because
                                                    // Brigadier attaches one lambda per node. Adding a
                                                    // ninth block would mean another nested node and
                                                    // lambda built in this same shape.
                                                    String name = StringArgumentType.getString(ctx, "name");
                                                    String block1 = class_2232.method_9443(ctx, "block1").toString();
                                                    String block2 = class_2232.method_9443(ctx, "block2").toString();
                                                    // Array order follows argument order, with block1
                                                    // first, so createSet sees the blocks exactly as
                                                    // typed.
                                                    return handleSetExecution(ctx, name, new String[]{block1, block2});
                                                })
                                                .then(class_2170.method_9244("block3", class_2232.method_9441())
                                                        .suggests(ReblockCommands::getUnifiedBlockSuggestions)
                                                        .executes(ctx -> {
                                                            String name = StringArgumentType.getString(ctx, "name");
                                                            String block1 = class_2232.method_9443(ctx, "block1").toString();
                                                            String block2 = class_2232.method_9443(ctx, "block2").toString();
                                                            String block3 = class_2232.method_9443(ctx, "block3").toString();
                                                            // Three blocks: the same reads as the two-block
                                                            // branch plus block3, appended at the end of the
                                                            // array.
                                                            return handleSetExecution(ctx, name, new String[]{block1, block2, block3});
                                                        })
                                                        .then(class_2170.method_9244("block4", class_2232.method_9441())
                                                                .suggests(ReblockCommands::getUnifiedBlockSuggestions)
                                                                .executes(ctx -> {
                                                                    String name = StringArgumentType.getString(ctx, "name");
                                                                    String block1 = class_2232.method_9443(ctx, "block1").toString();
                                                                    String block2 = class_2232.method_9443(ctx, "block2").toString();
                                                                    String block3 = class_2232.method_9443(ctx, "block3").toString();
                                                                    String block4 = class_2232.method_9443(ctx, "block4").toString();

                                                                    // Four blocks; the names block1 to block4 must match
                                                                    // the argument nodes, since getting an argument by a
                                                                    // name that is absent from the context throws.
                                                                    return handleSetExecution(ctx, name, new String[]{block1, block2, block3, block4});
                                                                })
                                                                .then(class_2170.method_9244("block5", class_2232.method_9441())
                                                                        .suggests(ReblockCommands::getUnifiedBlockSuggestions)
                                                                        .executes(ctx -> {
                                                                            String name = StringArgumentType.getString(ctx, "name");
                                                                            String block1 = class_2232.method_9443(ctx, "block1").toString();
                                                                            String block2 = class_2232.method_9443(ctx, "block2").toString();
                                                                            String block3 = class_2232.method_9443(ctx, "block3").toString();
                                                                            String block4 = class_2232.method_9443(ctx, "block4").toString();
                                                                            String block5 = class_2232.method_9443(ctx, "block5").toString();

                                                                            // Five blocks are passed in typed order; this node
                                                                            // differs from the one above only by block5.
                                                                            return handleSetExecution(ctx, name, new String[]{block1, block2, block3, block4, block5});
                                                                        })
                                                                        .then(class_2170.method_9244("block6", class_2232.method_9441())
                                                                                .suggests(ReblockCommands::getUnifiedBlockSuggestions)
                                                                                .executes(ctx -> {
                                                                                    String name = StringArgumentType.getString(ctx, "name");
                                                                                    String block1 = class_2232.method_9443(ctx, "block1").toString();
                                                                                    String block2 = class_2232.method_9443(ctx, "block2").toString();
                                                                                    String block3 = class_2232.method_9443(ctx, "block3").toString();
                                                                                    String block4 = class_2232.method_9443(ctx, "block4").toString();
                                                                                    String block5 = class_2232.method_9443(ctx, "block5").toString();
                                                                                    String block6 = class_2232.method_9443(ctx, "block6").toString();

                                                                                    // Six blocks; every read here repeats the ones above
                                                                                    // and adds block6.
                                                                                    return handleSetExecution(ctx, name, new String[]{block1, block2, block3, block4, block5, block6});
                                                                                })
                                                                                .then(class_2170.method_9244("block7", class_2232.method_9441())
                                                                                        .suggests(ReblockCommands::getUnifiedBlockSuggestions)
                                                                                        .executes(ctx -> {
                                                                                            String name = StringArgumentType.getString(ctx, "name");
                                                                                            String block1 = class_2232.method_9443(ctx, "block1").toString();
                                                                                            String block2 = class_2232.method_9443(ctx, "block2").toString();
                                                                                            String block3 = class_2232.method_9443(ctx, "block3").toString();
                                                                                            String block4 = class_2232.method_9443(ctx, "block4").toString();
                                                                                            String block5 = class_2232.method_9443(ctx, "block5").toString();
                                                                                            String block6 = class_2232.method_9443(ctx, "block6").toString();
                                                                                            String block7 = class_2232.method_9443(ctx, "block7").toString();

                                                                                            // Seven blocks, passed in typed order like the
                                                                                            // smaller branches.
                                                                                            return handleSetExecution(ctx, name, new String[]{block1, block2, block3, block4, block5, block6, block7});
                                                                                        })
                                                                                        .then(class_2170.method_9244("block8", class_2232.method_9441())
                                                                                                .suggests(ReblockCommands::getUnifiedBlockSuggestions)
                                                                                                .executes(ctx -> {
                                                                                                    String name = StringArgumentType.getString(ctx, "name");
                                                                                                    String block1 = class_2232.method_9443(ctx, "block1").toString();
                                                                                                    String block2 = class_2232.method_9443(ctx, "block2").toString();
                                                                                                    String block3 = class_2232.method_9443(ctx, "block3").toString();
                                                                                                    String block4 = class_2232.method_9443(ctx, "block4").toString();
                                                                                                    String block5 = class_2232.method_9443(ctx, "block5").toString();
                                                                                                    String block6 = class_2232.method_9443(ctx, "block6").toString();
                                                                                                    String block7 = class_2232.method_9443(ctx, "block7").toString();
                                                                                                    String block8 = class_2232.method_9443(ctx, "block8").toString();

                                                                                                    // Eight is the deepest node, so this is the largest
                                                                                                    // set the command accepts, matching the up to 8
                                                                                                    // blocks in the help text; a ninth token leaves
                                                                                                    // nothing to parse it and the command fails.
                                                                                                    return handleSetExecution(ctx, name, new String[]{block1, block2, block3, block4, block5, block6, block7, block8});
                                                                                                })))))))))))
                .then(class_2170.method_9247("list")
                        .executes(ctx -> {
                            // list has no requires gate, so any source may read the record names.
                            // Each name is appended on its own line after the header, and an empty
                            // store prints just the header.
                            StringBuilder list = new StringBuilder("All records:\n");
                            // Names appear in whatever order listAllRecords yields them; nothing
                            // is sorted here.
                            RecordManager.getInstance().listAllRecords().forEach(name ->
                                    list.append("- ").append(name).append("\n"));
                            ctx.getSource().method_45068(class_2561.method_43470(list.toString()));
                            return 1;
                        }))
                .then(class_2170.method_9247("delete")
                        .requires(source -> source.method_9259(2))
                        .then(class_2170.method_9244("name", StringArgumentType.string())
                                .executes(ctx -> {
                                    // deleteRecord's boolean only selects the message. Both
                                    // outcomes return 1, so a missing name shows error text
                                    // without the command counting as failed.
                                    String name = StringArgumentType.getString(ctx, "name");
                                    if (RecordManager.getInstance().deleteRecord(name)) {
                                        ctx.getSource().method_45068(class_2561.method_43470("Deleted record: " + name));
                                    } else {
                                        ctx.getSource().method_9213(class_2561.method_43470("Record not found: " + name));
                                    }
                                    return 1;
                                })))
                .then(class_2170.method_9247("clear")
                        .requires(source -> source.method_9259(2))
                        .then(class_2170.method_9244("taskId", StringArgumentType.string())
                                .executes(ctx -> {
                                    // Brigadier tries a literal child whose word matches before
                                    // the taskId argument, so the words record and all after clear
                                    // reach the subcommands below rather than this branch. The
                                    // requires gate on clear covers all three forms.
                                    String taskId = StringArgumentType.getString(ctx, "taskId");
                                    // The string is first tried as a task id with the source's
                                    // world; only when cleanupTask returns false is the same
                                    // string looked up as a snapshot name.
                                    boolean success = GenerationManager.getInstance().cleanupTask(
                                            taskId, ctx.getSource().method_9225());
                                    // No task of that id: the golden axe's remove mode copies a
                                    // generation snapshot's name here, which clears the task that
                                    // took it and puts its terrain back.
                                    if (!success && BlockRandomizerManager.getInstance().hasSnapshot(taskId)) {
                                        // Tasks tied to the snapshot are cleaned up before the
                                        // terrain is restored, and the snapshot is deleted last
                                        // because restoreSnapshot needs it to still exist when it
                                        // runs.
                                        GenerationManager.getInstance().cleanupTasksForSnapshot(taskId, ctx.getSource().method_9225());
                                        BlockRandomizerManager.getInstance().restoreSnapshot(ctx.getSource().method_9225(), taskId);
                                        // The count returned by restoreSnapshot is ignored; on
                                        // this path success comes only from deleteSnapshot's
                                        // result.
                                        success = BlockRandomizerManager.getInstance().deleteSnapshot(taskId);
                                    }
                                    if (success) {
                                        ctx.getSource().method_45068(class_2561.method_43470("Cleared task: " + taskId));
                                    } else {
                                        // The not-found text is shown when neither a task nor a
                                        // snapshot matched, or when deleting the snapshot returned
                                        // false.
                                        ctx.getSource().method_9213(class_2561.method_43470("Task not found: " + taskId));
                                    }
                                    return 1;
                                }))
                        .then(class_2170.method_9247("record")
                                .then(class_2170.method_9244("name", StringArgumentType.string())
                                        .executes(ctx -> {
                                            // The record name is not checked against RecordManager
                                            // here; a false result from cleanupAllTasksForRecord
                                            // is reported as no tasks found for that record.
                                            String name = StringArgumentType.getString(ctx, "name");
                                            boolean success = GenerationManager.getInstance()
                                                    .cleanupAllTasksForRecord(name, ctx.getSource().method_9225());
                                            if (success) {
                                                ctx.getSource().method_45068(class_2561.method_43470(
                                                        "Cleared all generation tasks for record " + name));
                                            } else {
                                                ctx.getSource().method_9213(class_2561.method_43470(
                                                        "No generation tasks found for record " + name));
                                            }
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("all")
                                .executes(ctx -> {
                                    // Unlike the other clear forms, a false result here is also
                                    // sent through method_45068, so having nothing to clear is
                                    // reported as information rather than as an error.
                                    boolean success = GenerationManager.getInstance()
                                            .cleanupAllTasks(ctx.getSource().method_9225());
                                    if (success) {
                                        ctx.getSource().method_45068(class_2561.method_43470("Cleared all generation tasks"));
                                    } else {
                                        ctx.getSource().method_45068(class_2561.method_43470("No generation tasks to clear"));
                                    }
                                    return 1;
                                })))
                .then(class_2170.method_9247("tasks")
                        .executes(ctx -> {
                            // Only getTaskId is printed for each active task, and those are the
                            // ids that /reblock clear accepts. tasks has no requires gate, so any
                            // source can list them.
                            StringBuilder tasks = new StringBuilder("All generation tasks:\n");
                            GenerationManager.getInstance().getActiveTasks().forEach(task ->
                                    tasks.append("- ").append(task.getTaskId()).append("\n"));
                            ctx.getSource().method_45068(class_2561.method_43470(tasks.toString()));
                            return 1;
                        }))
                .then(class_2170.method_9247("sets")
                        .executes(ctx -> {
                            StringBuilder sets = new StringBuilder("All block sets:\n");
                            // Each set name triggers a separate getSetBlockCount call for the
                            // number shown in brackets, so the count reflects the manager's
                            // current data at the time of listing.
                            SetBlockManager.getInstance().listAllSets().forEach(name -> {
                                int count = SetBlockManager.getInstance().getSetBlockCount(name);
                                sets.append("- ").append(name).append(" (").append(count).append(" blocks)\n");
                            });
                            ctx.getSource().method_45068(class_2561.method_43470(sets.toString()));
                            return 1;
                        }))
                .then(class_2170.method_9247("deleteset")
                        .requires(source -> source.method_9259(2))
                        .then(class_2170.method_9244("name", StringArgumentType.string())
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    // deleteSet's boolean picks between the two messages; the
                                    // return is 1 either way, and no running task is checked for
                                    // use of the set.
                                    boolean success = SetBlockManager.getInstance().deleteSet(name);
                                    if (success) {
                                        ctx.getSource().method_45068(class_2561.method_43470("Deleted block set: " + name));
                                    } else {
                                        ctx.getSource().method_9213(class_2561.method_43470("Block set not found: " + name));
                                    }
                                    return 1;
                                })))
                .then(class_2170.method_9247("help")
                        .executes(ctx -> {
                            // The help text is a fixed string that is not generated from the tree,
                            // so any argument change above has to be mirrored here by hand. It
                            // lists the rbk mode range 0-5, which the rbk argument types
                            // themselves do not enforce.
                            ctx.getSource().method_45068(class_2561.method_43470(
                                    "Reblock command help:\n" +
                                            "/reblock record <name> <x1> <y1> <z1> <x2> <y2> <z2> - Record area\n" +
                                            "/reblock play <name> <x> <y> <z> <seconds> <patternId> [setName] [true/false] - Generate area\n" +
                                            "  patternId: 0=random,1=top-to-bottom,2=bottom-to-top,3=left-to-right,4=right-to-left,5=front-to-back,6=back-to-front,7=center-out\n" +
                                            "  [true/false]: true=two-phase, false=single-phase\n" +
                                            "/reblock refill <name> <x> <y> <z> <seconds> <fallingPatternId> <height> [setName] [true/false] - Falling animation\n" +
                                            "  fallingPatternId: 0=random,1=top-to-bottom,2=bottom-to-top,3=left-to-right,4=right-to-left,5=front-to-back,6=back-to-front,7=whole-area,8=center-out\n" +
                                            "  height: 1-100 blocks\n" +
                                            "  [true/false]: true=two-phase, false=single-phase\n" +
                                            "/reblock set <name> <block1> [block2] [block3] ... - Create block set (up to 8 blocks)\n" +
                                            "/reblock list - List all records\n" +
                                            "/reblock delete <name> - Delete record\n" +
                                            "/reblock tasks - List all generation tasks\n" +
                                            "/reblock clear <taskId> - Clear specific task\n" +
                                            "/reblock clear record <name> - Clear all tasks for record\n" +
                                            "/reblock clear all - Clear all tasks\n" +
                                            "/reblock sets - List all block sets\n" +
                                            "/reblock deleteset <name> - Delete block set\n" +
                                            "/reblock help - Show help\n" +
                                            "/rbk <name> <x1> <y1> <z1> <x2> <y2> <z2> <randomPercent> <replacePercent> <replaceAir> <randomReplace> [randomizationMode sectionSize] [setName] - Randomize blocks in area\n" +
                                            "  randomizationMode: 0-5 (default 0), sectionSize: default 4\n" +
                                            "/rbk restore <name> - Restore randomized area from snapshot"));
                            return 1;
                        }));

        // Brigadier builds the node from the builder at registration time, so anything chained
        // onto reblockCommand after this line would not be part of the registered command.
        dispatcher.register(reblockCommand);

        // 添加/rbk命令
        LiteralArgumentBuilder<class_2168> rbkCommand = class_2170.method_9247("rbk")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("name", StringArgumentType.string())
                        .then(class_2170.method_9244("x1", IntegerArgumentType.integer())
                                .then(class_2170.method_9244("y1", IntegerArgumentType.integer())
                                        .then(class_2170.method_9244("z1", IntegerArgumentType.integer())
                                                .then(class_2170.method_9244("x2", IntegerArgumentType.integer())
                                                        .then(class_2170.method_9244("y2", IntegerArgumentType.integer())
                                                                .then(class_2170.method_9244("z2", IntegerArgumentType.integer())
                                                                        .then(class_2170.method_9244("randomPercent", IntegerArgumentType.integer(0, 100))
                                                                                .then(class_2170.method_9244("replacePercent", IntegerArgumentType.integer(0, 100))
                                                                                        .then(class_2170.method_9244("replaceAir", BoolArgumentType.bool())
                                                                                                .then(class_2170.method_9244("randomReplace", BoolArgumentType.bool())
                                                                                                        .executes(ctx -> {
                                                                                                            // The corners arrive as six plain integer arguments
                                                                                                            // rather than position arguments, so relative
                                                                                                            // coordinate notation is not accepted and every
                                                                                                            // coordinate must be typed as a number.
                                                                                                            String name = StringArgumentType.getString(ctx, "name");
                                                                                                            int x1 = IntegerArgumentType.getInteger(ctx, "x1");
                                                                                                            int y1 = IntegerArgumentType.getInteger(ctx, "y1");
                                                                                                            int z1 = IntegerArgumentType.getInteger(ctx, "z1");
                                                                                                            int x2 = IntegerArgumentType.getInteger(ctx, "x2");
                                                                                                            int y2 = IntegerArgumentType.getInteger(ctx, "y2");
                                                                                                            int z2 = IntegerArgumentType.getInteger(ctx, "z2");
                                                                                                            // Both percentages are limited to 0 through 100 by
                                                                                                            // their argument types, so the randomizer never
                                                                                                            // receives values outside that range from this
                                                                                                            // command.
                                                                                                            int randomPercent = IntegerArgumentType.getInteger(ctx, "randomPercent");
                                                                                                            int replacePercent = IntegerArgumentType.getInteger(ctx, "replacePercent");
                                                                                                            boolean replaceAir = BoolArgumentType.getBool(ctx, "replaceAir");
                                                                                                            boolean randomReplace = BoolArgumentType.getBool(ctx, "randomReplace");

                                                                                                            // The two corners are built directly from the typed
                                                                                                            // integers; as with record, no ordering between them
                                                                                                            // is checked here, but unlike record, identical
                                                                                                            // corners are not refused.
                                                                                                            class_2338 pos1 = new class_2338(x1, y1, z1);
                                                                                                            class_2338 pos2 = new class_2338(x2, y2, z2);

                                                                                                            // This shortest form passes no set name and fixes
                                                                                                            // randomizationMode at 0 and sectionSize at 4, the
                                                                                                            // defaults named in the help text.
                                                                                                            return executeBlockRandomizer(
                                                                                                                    ctx.getSource(), name, pos1, pos2,
                                                                                                                    randomPercent, replacePercent, null, replaceAir, randomReplace, 0, 4
                                                                                                            );
                                                                                                        })
                                                                                                        .then(class_2170.method_9244("setName", StringArgumentType.string())
                                                                                                                .executes(ctx -> {
                                                                                                                    String name = StringArgumentType.getString(ctx, "name");
                                                                                                                    int x1 = IntegerArgumentType.getInteger(ctx, "x1");
                                                                                                                    int y1 = IntegerArgumentType.getInteger(ctx, "y1");
                                                                                                                    int z1 = IntegerArgumentType.getInteger(ctx, "z1");
                                                                                                                    int x2 = IntegerArgumentType.getInteger(ctx, "x2");
                                                                                                                    int y2 = IntegerArgumentType.getInteger(ctx, "y2");
                                                                                                                    int z2 = IntegerArgumentType.getInteger(ctx, "z2");
                                                                                                                    int randomPercent = IntegerArgumentType.getInteger(ctx, "randomPercent");
                                                                                                                    int replacePercent = IntegerArgumentType.getInteger(ctx, "replacePercent");
                                                                                                                    boolean replaceAir = BoolArgumentType.getBool(ctx, "replaceAir");
                                                                                                                    boolean randomReplace = BoolArgumentType.getBool(ctx, "randomReplace");
                                                                                                                    // The set name is passed as typed; unlike play and
                                                                                                                    // refill, this branch does not check hasSet before
                                                                                                                    // randomizing.
                                                                                                                    String setName = StringArgumentType.getString(ctx, "setName");

                                                                                                                    class_2338 pos1 = new class_2338(x1, y1, z1);
                                                                                                                    class_2338 pos2 = new class_2338(x2, y2, z2);

                                                                                                                    // Same defaults as the shorter form, mode 0 and
                                                                                                                    // section size 4, but with the typed set name.
                                                                                                                    return executeBlockRandomizer(
                                                                                                                            ctx.getSource(), name, pos1, pos2,
                                                                                                                            randomPercent, replacePercent, setName, replaceAir, randomReplace, 0, 4
                                                                                                                    );
                                                                                                                })
                                                                                                        )
                                                                                                        // The golden axe's randomizer wizard writes the mode and section size
                                                                                                        // before the set name.
                                                                                                        .then(class_2170.method_9244("randomizationMode", IntegerArgumentType.integer())
                                                                                                                .then(class_2170.method_9244("sectionSize", IntegerArgumentType.integer())
                                                                                                                        .executes(ctx -> executeBlockRandomizer(ctx, null))
                                                                                                                        .then(class_2170.method_9244("setName", StringArgumentType.string())
                                                                                                                                .executes(ctx -> executeBlockRandomizer(ctx,
                                                                                                                                        StringArgumentType.getString(ctx, "setName"))))))
                                                                                                )
                                                                                        )
                                                                                )
                                                                        )
                                                                )
                                                        )
                                                )
                                        )
                                )
                        )
                )
                .then(class_2170.method_9247("restore")
                        .then(class_2170.method_9244("name", StringArgumentType.string())
                                .executes(ctx -> {
                                    // restore is a literal under the rbk root, so it shares the
                                    // root's requires gate, and Brigadier prefers this literal
                                    // over the name argument when the first word is restore.
                                    String name = StringArgumentType.getString(ctx, "name");
                                    return executeRestore(ctx.getSource(), name);
                                })
                        )
                );

        // rbk is registered as its own root, independent of /reblock, so its permission gate and
        // arguments are separate from the /reblock tree.
        dispatcher.register(rbkCommand);
    }

    /**
     * The snapshot is taken under the given name before any block changes, so the area can later
     * be put back by rbk restore or by /reblock clear with the same name. If the snapshot cannot
     * be made, nothing is randomized and 0 is returned.
     */
    private static int executeBlockRandomizer(class_2168 source, String name, class_2338 pos1, class_2338 pos2,
                                              int randomPercent, int replacePercent, String setName,
                                              boolean replaceAir, boolean randomReplace,
                                              int randomizationMode, int sectionSize) {
        // The world comes from the command source, so the snapshot and the randomizing both act on
        // the world the command was issued in.
        class_3218 world = source.method_9225();

        // 创建地形快照
        boolean snapshotCreated = BlockRandomizerManager.getInstance()
                .createSnapshot(world, name, pos1, pos2);

        // Stopping here keeps the rule that no area is randomized without a snapshot to roll back
        // to.
        if (!snapshotCreated) {
            source.method_9213(class_2561.method_43470("创建地形快照失败"));
            return 0;
        }

        // 执行方块随机化
        int processed = BlockRandomizerManager.getInstance()
                .randomizeBlocks(world, pos1, pos2, randomPercent, replacePercent, setName,
                        replaceAir, randomReplace, randomizationMode, sectionSize, name);

        // randomizeBlocks also receives the name, after the snapshot already exists. Its return
        // value is reported as the number of blocks processed.
        source.method_45068(class_2561.method_43470(
                "区块随机化完成: " + name + " (" + processed + " 个方块已处理)"));
        return 1;
    }

    /**
     * The rbk forms that carry randomizationMode and sectionSize, read in the order the golden axe's
     * wizard writes them.
     */
    private static int executeBlockRandomizer(CommandContext<class_2168> ctx, String setName) {
        // Every argument is read by its node name, so this helper only works from contexts under
        // the sectionSize node; called from a context without randomizationMode or sectionSize,
        // getInteger throws. No range is applied to the mode or section size before they are
        // passed on.
        return executeBlockRandomizer(ctx.getSource(), StringArgumentType.getString(ctx, "name"),
                new class_2338(IntegerArgumentType.getInteger(ctx, "x1"), IntegerArgumentType.getInteger(ctx, "y1"),
                        IntegerArgumentType.getInteger(ctx, "z1")),
                new class_2338(IntegerArgumentType.getInteger(ctx, "x2"), IntegerArgumentType.getInteger(ctx, "y2"),
                        IntegerArgumentType.getInteger(ctx, "z2")),
                IntegerArgumentType.getInteger(ctx, "randomPercent"), IntegerArgumentType.getInteger(ctx, "replacePercent"),
                setName, BoolArgumentType.getBool(ctx, "replaceAir"), BoolArgumentType.getBool(ctx, "randomReplace"),
                IntegerArgumentType.getInteger(ctx, "randomizationMode"), IntegerArgumentType.getInteger(ctx, "sectionSize"));
    }

    /**
     * Restores by snapshot name and uses the restored count as the outcome: above zero is success
     * and returns 1, while zero or below gets the missing-snapshot message and returns 0. This
     * path does not delete the snapshot, unlike the /reblock clear fallback, which deletes it
     * after restoring.
     */
    private static int executeRestore(class_2168 source, String name) {
        class_3218 world = source.method_9225();

        // The world again comes from the command source, so a snapshot is restored into whichever
        // world the command was issued in.
        int restored = BlockRandomizerManager.getInstance()
                .restoreSnapshot(world, name);

        if (restored > 0) {
            source.method_45068(class_2561.method_43470(
                    "地形还原完成: " + name + " (" + restored + " 个方块已还原)"));
            return 1;
        } else {
            source.method_9213(class_2561.method_43470("地形还原失败，快照不存在: " + name));
            return 0;
        }
    }

    // 统一的方块建议提供器
    static CompletableFuture<Suggestions> getUnifiedBlockSuggestions(CommandContext<class_2168> context, SuggestionsBuilder builder) {
        // 返回所有可用方块，提供完整的方块选择
        class_7923.field_41175.method_10235().stream()
                .filter(id -> id.toString().startsWith(builder.getRemaining()) || id.method_12832().startsWith(builder.getRemaining()))
                .forEach(id -> builder.suggest(id.toString()));
        // Only ids that start with the text already typed, with or without their namespace, are
        // added.
        return builder.buildFuture();
    }

    /**
     * The issuing player's UUID, so a play or refill uses that player's texture pack; null from the
     * console.
     */
    private static String playerUUID(class_2168 source) {
        // method_44023 is called twice rather than stored. When it returns null, the task is
        // started with a null UUID, which the play and refill calls pass as their last argument.
        return source.method_44023() != null ? source.method_44023().method_5845() : null;
    }

    /**
     * createSet receives the name and the id strings in argument order. Whatever it decides about
     * an existing name or an unknown id shows up here only as its boolean result.
     */
    private static int handleSetExecution(CommandContext<class_2168> context, String name, String[] blocks) {
        boolean success = SetBlockManager.getInstance().createSet(name, blocks);
        if (success) {
            // The reported count is blocks.length, the number typed, not a value read back from
            // SetBlockManager.
            context.getSource().method_45068(class_2561.method_43470("Created block set: " + name + " (" + blocks.length + " blocks)"));
        } else {
            context.getSource().method_9213(class_2561.method_43470("Failed to create block set"));
        }
        // Both outcomes return 1, so a refused set shows error text without the command counting
        // as failed.
        return 1;
    }
}
