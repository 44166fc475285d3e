/*
 * Turns one specific held item into a tool with several modes. A sneaking use cycles through six
 * modes stored per player UUID. A plain use acts in the current mode at the player's position from
 * method_24515. Most modes run chat-driven wizards: each step registers a one-shot callback in a
 * pending map, handleChatMessage hands the next chat line to it, and the callback either stores
 * the answer and registers the next step or re-registers itself on bad input. Wizards end by
 * printing a clickable /reblock or /rbk command, or by calling RecordManager.recordArea or
 * SetBlockManager directly. All per-player state sits in static maps keyed by UUID, and cycling
 * the mode clears every one of them except playerModes.
 */
package com.dorneto.Reblock.item;

import com.dorneto.Reblock.data.AreaRecord;
import com.dorneto.Reblock.managers.RecordManager;
import com.dorneto.Reblock.managers.BlockRandomizerManager;
import com.dorneto.Reblock.managers.SetBlockManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_124;
import net.minecraft.class_1271;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public class GoldenAxeModeHandler {

    /**
     * Current mode per player UUID; a missing entry means MODE_DISABLED. This map, not the stack
     * NBT, decides what a use does, so the mode follows the player across different stacks of the
     * tool.
     */
    private static final Map<UUID, Integer> playerModes = new HashMap<>();
    /**
     * Selection-mode corners. A player with only a first point is mid-selection. With both set,
     * the name prompt is pending, and the next use restarts from a new first point.
     */
    private static final Map<UUID, class_2338> firstPositions = new HashMap<>();
    private static final Map<UUID, class_2338> secondPositions = new HashMap<>();
    /**
     * Target for generate mode. Its presence tells handleGenerateMode that a wizard is already
     * running, so later uses only move the target.
     */
    private static final Map<UUID, class_2338> generatePositions = new HashMap<>();

    /**
     * One-shot chat callbacks. handleChatMessage removes an entry before calling it, so a callback
     * can put the next step's consumer under the same UUID without that consumer being erased
     * afterwards.
     */
    private static final Map<UUID, Consumer<String>> pendingNameCallbacks = new HashMap<>();
    private static final Map<UUID, Consumer<String>> pendingGenerateCallbacks = new HashMap<>();
    private static final Map<UUID, Consumer<String>> pendingRandomizerCallbacks = new HashMap<>();

    /**
     * Block-set menu state. Unlike the pending maps, an entry stays after its callback runs and is
     * only replaced by a new session, so while one exists it keeps taking chat input.
     */
    private static final Map<UUID, SetCreationSession> setCreationSessions = new HashMap<>();
    /**
     * Answers collected by the generate wizard. Each wizard step re-reads this map and stops
     * quietly when the entry is gone, for instance after a mode cycle.
     */
    private static final Map<UUID, GenerationParams> generationParams = new HashMap<>();

    /**
     * Corners and answers for the randomizer wizard, removed once confirmRandomization prints its
     * command.
     */
    private static final Map<UUID, BlockRandomizerSession> blockRandomizerSessions = new HashMap<>();

    /**
     * Mode ids must stay 0 to 5 and contiguous: cycleMode advances modulo 6, and both switches map
     * these ids to names and handlers.
     */
    private static final int MODE_DISABLED = 0;
    private static final int MODE_SELECTION = 1;
    private static final int MODE_REMOVE = 2;
    private static final int MODE_GENERATE = 3;
    private static final int MODE_BLOCK_SET = 4;
    private static final int MODE_BLOCK_RANDOMIZER = 5;
    /**
     * Int NBT key that cycleMode writes and getMode(class_1799) reads.
     */
    private static final String NBT_KEY = "ReblockMode";
    /**
     * Splits off a final underscore followed only by digits. The greedy first group makes
     * "my_house_3" yield base "my_house"; names without such a suffix don't match.
     */
    private static final Pattern SNAPSHOT_PATTERN = Pattern.compile("^(.*)_(\\d+)$");

    // --- 内部类 ---
    static class SnapshotInfo {
        /**
         * Snapshot name exactly as BlockRandomizerManager lists it, reused verbatim in the
         * /reblock clear command. centerPos is the integer midpoint of bounds, and baseName is the
         * prefix taken by SNAPSHOT_PATTERN.
         */
        String snapshotName;
        class_2338 centerPos;
        class_2338[] bounds;
        String baseName;

        public SnapshotInfo(String snapshotName, class_2338 centerPos, class_2338[] bounds, String baseName) {
            this.snapshotName = snapshotName;
            this.centerPos = centerPos;
            this.bounds = bounds;
            this.baseName = baseName;
        }
    }

    /**
     * Block-set menu state. Every session created in this class gets a nameCallback, which is why
     * handleChatMessage treats any stored session as pending input.
     */
    static class SetCreationSession {
        public List<String> selectedBlocks = new ArrayList<>();
        public Consumer<String> nameCallback;
        public boolean isFromInventory = false;
    }

    /**
     * Generate wizard answers with defaults. A default only survives for a step the chosen path
     * skips; for example, height stays 20 on a plain run, where generateCommand doesn't print it.
     */
    static class GenerationParams {
        public String recordName;
        public class_2338 targetPos;
        public int seconds = 10;
        public int patternId = 0;
        public boolean isFalling = false;
        public int fallingPatternId = 0;
        public int height = 20;
        public String setName = null;
        public boolean useSetBlocks = false;
        public boolean useTwoPhase = false;
    }

    /**
     * Randomizer wizard answers. pos1 and pos2 come from successive uses, the rest from the ask
     * steps. Defaults survive for skipped steps, e.g. sectionSize stays 4 when the mode id is
     * below 3.
     */
    static class BlockRandomizerSession {
        public class_2338 pos1;
        public class_2338 pos2;
        public String snapshotName;
        public int randomizePercent = 50;   // 百分比
        public int replacePercent = 50;     // 百分比
        public String setName;
        public boolean replaceAir = true;
        public boolean useTypeBasedReplacement = false;
        public int randomizationMode = 0;
        public int sectionSize = 4;
    }

    // --- 模块注册 ---

    public static void register() {
        // If world.method_8608() is true, the callback returns before any handling. For the
        // checked item held by a class_3222, a use with method_5715() true cycles the mode, and
        // any other use acts on the current mode; both return method_22427's result, while
        // everything else returns method_22430's.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            class_1799 stack = player.method_5998(hand);
            if (world.method_8608()) return class_1271.method_22430(stack);

            if (stack.method_7909() == class_1802.field_8825 && player instanceof class_3222 serverPlayer) {
                if (player.method_5715()) {
                    cycleMode(serverPlayer, stack);
                } else {
                    handlePositionRecording(serverPlayer, world);
                }
                return class_1271.method_22427(stack);
            }
            return class_1271.method_22430(stack);
        });

        // Always returns true, so the break itself goes ahead; the handler only adds a side
        // effect, and only in selection mode.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, entity) -> {
            if (player instanceof class_3222 serverPlayer) {
                handleBlockBreak(serverPlayer, pos, world);
            }
            return true;
        });
    }

    /**
     * Mode that drives behaviour, read from playerModes rather than from any stack.
     */
    public static int getMode(class_3222 player) {
        return playerModes.getOrDefault(player.method_5667(), MODE_DISABLED);
    }

    /**
     * The mode last written to the stack by a sneak-use; other items and untagged stacks read as 0.
     */
    public static int getMode(class_1799 stack) {
        if (stack.method_7909() != class_1802.field_8825) return MODE_DISABLED;
        class_2487 nbt = stack.method_7969();
        return nbt != null ? nbt.method_10550(NBT_KEY) : MODE_DISABLED;
    }

    // 返回 true 表示该聊天消息已被当作输入处理
    public static boolean handleChatMessage(class_3222 player, String message) {
        // Checks the maps in a fixed order: randomizer, name, generate, then set session. Only one
        // consumer receives a message, so if several maps hold entries for the same player, the
        // earliest in this order wins and the others keep waiting.
        UUID playerId = player.method_5667();
        try {
            if (pendingRandomizerCallbacks.containsKey(playerId)) {
                Consumer<String> callback = pendingRandomizerCallbacks.get(playerId);
                pendingRandomizerCallbacks.remove(playerId);
                callback.accept(message);
                return true;
            }
            if (pendingNameCallbacks.containsKey(playerId)) {
                Consumer<String> callback = pendingNameCallbacks.get(playerId);
                pendingNameCallbacks.remove(playerId);
                callback.accept(message);
                return true;
            }
            if (pendingGenerateCallbacks.containsKey(playerId)) {
                Consumer<String> callback = pendingGenerateCallbacks.get(playerId);
                pendingGenerateCallbacks.remove(playerId);
                callback.accept(message);
                return true;
            }
            // The set session is not removed here; its callback replaces it when moving to another
            // menu step, or reopens the menu.
            if (setCreationSessions.containsKey(playerId)) {
                SetCreationSession session = setCreationSessions.get(playerId);
                if (session.nameCallback != null) {
                    session.nameCallback.accept(message);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            player.method_7353(class_2561.method_43470("§cReblock：处理输入时发生错误: " + e.getMessage()), false);
            e.printStackTrace();
            pendingRandomizerCallbacks.remove(playerId);
            pendingNameCallbacks.remove(playerId);
            pendingGenerateCallbacks.remove(playerId);
            setCreationSessions.remove(playerId);
            return true;
        }
    }

    /**
     * Sneaking use: stores the next mode in the map and on the stack, shows its name, then drops
     * all selection and wizard state of the player.
     */
    private static void cycleMode(class_3222 player, class_1799 stack) {
        UUID playerId = player.method_5667();
        int currentMode = playerModes.getOrDefault(playerId, MODE_DISABLED);
        // Advances modulo 6, so MODE_BLOCK_RANDOMIZER (5) wraps to MODE_DISABLED (0). From
        // MODE_SELECTION, four sneaking uses reach 5 and a fifth returns to 0.
        int newMode = (currentMode + 1) % 6;
        playerModes.put(playerId, newMode);
        // The held stack carries the mode too, for its tooltip.
        stack.method_7948().method_10569(NBT_KEY, newMode);

        String modeName;
        switch (newMode) {
            case MODE_DISABLED: modeName = "§c禁用"; break;
            case MODE_SELECTION: modeName = "§a选择模式"; break;
            case MODE_REMOVE: modeName = "§4移除模式"; break;
            case MODE_GENERATE: modeName = "§b生成模式"; break;
            case MODE_BLOCK_SET: modeName = "§d方块集合模式"; break;
            case MODE_BLOCK_RANDOMIZER: modeName = "§6区块随机化模式"; break;
            default: modeName = "§c未知";
        }
        // Sent with true as the second argument, unlike the other method_7353 calls in this class,
        // which pass false.
        player.method_7353(class_2561.method_43470(modeName), true);

        // 重置该玩家的选择与会话状态
        firstPositions.remove(playerId);
        secondPositions.remove(playerId);
        generatePositions.remove(playerId);
        generationParams.remove(playerId);
        setCreationSessions.remove(playerId);
        blockRandomizerSessions.remove(playerId);
        pendingRandomizerCallbacks.remove(playerId);
        pendingNameCallbacks.remove(playerId);
        pendingGenerateCallbacks.remove(playerId);
    }

    /**
     * Dispatches a plain use to the handler of the player's current mode.
     */
    private static void handlePositionRecording(class_3222 player, class_1937 world) {
        int mode = getMode(player);
        // Disabled mode ignores plain uses. Block-set mode ignores the position and only opens its
        // menu.
        if (mode == MODE_DISABLED) return;

        // The position is read once here and passed on, so each use acts at method_24515() as of
        // that moment.
        class_2338 currentPos = player.method_24515();

        switch (mode) {
            case MODE_SELECTION: handleSelectionMode(player, currentPos); break;
            case MODE_REMOVE: handleRemoveMode(player, currentPos); break;
            case MODE_GENERATE: handleGenerateMode(player, currentPos); break;
            case MODE_BLOCK_SET: handleSetCreationMode(player); break;
            case MODE_BLOCK_RANDOMIZER: handleBlockRandomizerMode(player, currentPos); break;
        }
    }

    // --- 选择模式 ---

    private static void handleSelectionMode(class_3222 player, class_2338 currentPos) {
        // Three-state cycle driven by which maps hold the player: neither stores the first point;
        // first only stores the second and asks for a name; both restart with this position as the
        // new first point.
        UUID playerId = player.method_5667();
        if (!firstPositions.containsKey(playerId)) {
            firstPositions.put(playerId, currentPos);
            player.method_7353(createClickablePositionText("§aReblock：已选择第一个点: ", currentPos), false);
            startShowingSelection(player, currentPos, null);
        } else if (!secondPositions.containsKey(playerId)) {
            class_2338 firstPos = firstPositions.get(playerId);
            secondPositions.put(playerId, currentPos);
            player.method_7353(createClickablePositionText("§6Reblock：已选择第二个点: ", currentPos), false);
            startShowingSelection(player, firstPos, currentPos);
            // The reply reaches completeRecording through pendingNameCallbacks, and
            // completeRecording reads both corners at that time. Another use before the reply
            // removes the second point, and the recording then reports failure.
            openNameInputScreen(player, name -> completeRecording(player, name));
        } else {
            firstPositions.put(playerId, currentPos);
            secondPositions.remove(playerId);
            player.method_7353(createClickablePositionText("§aReblock：重新选择第一个点: ", currentPos), false);
            startShowingSelection(player, currentPos, null);
        }
    }

    // 选择模式下破坏方块时，给予一个放置该方块的 setblock 命令方块
    private static void handleBlockBreak(class_3222 player, class_2338 blockPos, class_1937 world) {
        // Only the block's registry id is used, without state properties. For example, breaking
        // minecraft:stone at (1, 64, -2) yields "/setblock 1 64 -2 minecraft:stone".
        if (getMode(player) != MODE_SELECTION) return;
        String blockId = class_7923.field_41175.method_10221(world.method_8320(blockPos).method_26204()).toString();
        String setblockCommand = String.format("/setblock %d %d %d %s", blockPos.method_10263(), blockPos.method_10264(), blockPos.method_10260(), blockId);
        // The command goes under Command in a BlockEntityTag compound, and a display Name is set
        // as a JSON text string.
        class_1799 commandBlock = new class_1799(class_1802.field_8866);
        class_2487 itemNbt = commandBlock.method_7948();
        class_2487 blockEntityTag = new class_2487();
        blockEntityTag.method_10582("Command", setblockCommand);
        itemNbt.method_10566("BlockEntityTag", blockEntityTag);
        class_2487 display = new class_2487();
        display.method_10582("Name", "{\"text\":\"§bSetblock命令方块\"}");
        itemNbt.method_10566("display", display);
        // When method_7394 returns false, the stack is handed to method_7328 instead.
        if (!player.method_31548().method_7394(commandBlock)) {
            player.method_7328(commandBlock, false);
        }
        player.method_7353(class_2561.method_43470("§aReblock：已获取命令方块"), false);
        // Particles are centred on the broken block by adding 0.5 to each coordinate, and they are
        // only spawned when the world is a class_3218.
        if (world instanceof class_3218 serverWorld) {
            serverWorld.method_14199(class_2398.field_11207, blockPos.method_10263() + 0.5, blockPos.method_10264() + 0.5, blockPos.method_10260() + 0.5, 10, 0.5, 0.5, 0.5, 0.1);
        }
    }

    // --- 生成模式 ---

    private static void handleGenerateMode(class_3222 player, class_2338 currentPos) {
        // Only the first use starts the wizard. Later uses just move generatePositions, which
        // generateCommand reads at the end, so the printed target is the last position chosen
        // before the duration answer.
        UUID playerId = player.method_5667();
        if (!generatePositions.containsKey(playerId)) {
            generatePositions.put(playerId, currentPos);
            player.method_7353(createClickablePositionText("§bReblock：已选择生成位置: ", currentPos), false);
            showGeneratePosition(player, currentPos);
            startGenerationConfig(player);
        } else {
            generatePositions.put(playerId, currentPos);
            player.method_7353(createClickablePositionText("§bReblock：重新选择生成位置: ", currentPos), false);
            showGeneratePosition(player, currentPos);
        }
    }

    /**
     * First wizard step. It lists the records from RecordManager and waits for a name; an empty
     * list still leaves the prompt open.
     */
    private static void startGenerationConfig(class_3222 player) {
        UUID playerId = player.method_5667();
        // A fresh GenerationParams replaces any previous one, and the record callback below writes
        // into this captured instance.
        GenerationParams params = new GenerationParams();
        generationParams.put(playerId, params);

        player.method_7353(class_2561.method_43470("§eReblock：=== 生成配置向导 ==="), false);
        player.method_7353(class_2561.method_43470("§aReblock：请选择要生成的记录名称:"), false);
        player.method_7353(class_2561.method_43470("§7可用记录:"), false);
        List<String> records = RecordManager.getInstance().listAllRecords();
        for (String recordName : records) {
            player.method_7353(class_2561.method_43470("§7- " + recordName), false);
        }

        pendingGenerateCallbacks.put(playerId, recordName -> {
            // An unknown name restarts this whole step, which also creates new params. A known
            // name previews the record's extent around the target and moves on.
            if (RecordManager.getInstance().hasRecord(recordName)) {
                params.recordName = recordName;
                player.method_7353(class_2561.method_43470("§aReblock：已选择记录: " + recordName), false);
                AreaRecord record = RecordManager.getInstance().getRecord(recordName);
                // The target may have been removed by a mode cycle, in which case the preview is
                // skipped.
                if (record != null && generatePositions.containsKey(playerId)) {
                    class_2338 targetPos = generatePositions.get(playerId);
                    showRecordArea(player, targetPos, record);
                }
                selectGenerationType(player);
            } else {
                player.method_7353(class_2561.method_43470("§cReblock：记录不存在: " + recordName), false);
                startGenerationConfig(player);
            }
        });
    }

    /**
     * Second step: plain or falling. Params is fetched again when the reply arrives, because a
     * mode cycle may have removed it in between.
     */
    private static void selectGenerationType(class_3222 player) {
        UUID playerId = player.method_5667();
        player.method_7353(class_2561.method_43470("§aReblock：请选择生成类型:"), false);
        player.method_7353(class_2561.method_43470("§61. §b普通生成 (play) §7- 直接放置方块"), false);
        player.method_7353(class_2561.method_43470("§62. §b掉落动画 (refill) §7- 方块掉落方式"), false);

        // Only the exact strings "1" and "2" are accepted. Any other reply, including one with
        // spaces, re-registers this same prompt.
        pendingGenerateCallbacks.put(playerId, choice -> {
            GenerationParams params = generationParams.get(playerId);
            // Missing params means a mode cycle ended the wizard. The reply then gets an expiry
            // message, and no further callback is registered.
            if (params == null) {
                player.method_7353(class_2561.method_43470("§cReblock：配置已过期，请重新选择位置"), false);
                return;
            }
            if (choice.equals("1")) {
                params.isFalling = false;
                player.method_7353(class_2561.method_43470("§aReblock：已选择: 普通生成"), false);
                selectPattern(player, false);
            } else if (choice.equals("2")) {
                params.isFalling = true;
                player.method_7353(class_2561.method_43470("§aReblock：已选择: 掉落动画"), false);
                selectPattern(player, true);
            } else {
                player.method_7353(class_2561.method_43470("§cReblock：请输入 1 或 2"), false);
                selectGenerationType(player);
            }
        });
    }

    /**
     * Prints the pattern menu for the chosen kind and waits for an id. Returns without prompting
     * if params is already gone.
     */
    private static void selectPattern(class_3222 player, boolean isFalling) {
        UUID playerId = player.method_5667();
        GenerationParams params = generationParams.get(playerId);
        if (params == null) return;
        player.method_7353(class_2561.method_43470("§aReblock：请选择生成模式:"), false);
        // The menus differ in size: the falling list has ids 0 to 8 and the plain list 0 to 7,
        // matching maxPattern below.
        if (isFalling) {
            player.method_43496(class_2561.method_43470("§60. §b随机掉落"));
            player.method_43496(class_2561.method_43470("§61. §b从上到下"));
            player.method_43496(class_2561.method_43470("§62. §b从下到上"));
            player.method_43496(class_2561.method_43470("§63. §b从左到右"));
            player.method_43496(class_2561.method_43470("§64. §b从右到左"));
            player.method_43496(class_2561.method_43470("§65. §b从前往后"));
            player.method_43496(class_2561.method_43470("§66. §b从后往前"));
            player.method_43496(class_2561.method_43470("§67. §b整个区块同时掉落"));
            player.method_43496(class_2561.method_43470("§68. §b从中心向外掉落"));
        } else {
            player.method_43496(class_2561.method_43470("§60. §b随机"));
            player.method_43496(class_2561.method_43470("§61. §b从上到下"));
            player.method_43496(class_2561.method_43470("§62. §b从下到上"));
            player.method_43496(class_2561.method_43470("§63. §b从左到右"));
            player.method_43496(class_2561.method_43470("§64. §b从右到左"));
            player.method_43496(class_2561.method_43470("§65. §b从前往后"));
            player.method_43496(class_2561.method_43470("§66. §b从后往前"));
            player.method_43496(class_2561.method_43470("§67. §b从中心向外"));
        }
        pendingGenerateCallbacks.put(playerId, patternIdStr -> {
            GenerationParams p = generationParams.get(playerId);
            if (p == null) return;
            try {
                int patternId = Integer.parseInt(patternIdStr);
                // The same flag sets the bound. For example, 8 is accepted for falling but
                // rejected for plain, which prints "0-7" and asks again.
                int maxPattern = isFalling ? 8 : 7;
                if (patternId >= 0 && patternId <= maxPattern) {
                    // Falling and plain ids go to separate fields so generateCommand prints the
                    // right one. Falling runs continue to the height question; plain runs skip it.
                    if (isFalling) p.fallingPatternId = patternId;
                    else p.patternId = patternId;
                    player.method_7353(class_2561.method_43470("§aReblock：已选择模式: " + patternId), false);
                    if (isFalling) selectDropHeight(player);
                    else selectUseBlockSet(player);
                } else {
                    player.method_7353(class_2561.method_43470("§cReblock：请输入 0-" + maxPattern + " 之间的数字"), false);
                    selectPattern(player, isFalling);
                }
            } catch (NumberFormatException e) {
                player.method_7353(class_2561.method_43470("§cReblock：请输入有效的数字"), false);
                selectPattern(player, isFalling);
            }
        });
    }

    /**
     * Only reached for falling runs; the height ends up as the last number of the refill command.
     */
    private static void selectDropHeight(class_3222 player) {
        UUID playerId = player.method_5667();
        GenerationParams params = generationParams.get(playerId);
        if (params == null) return;
        player.method_7353(class_2561.method_43470("§aReblock：请输入掉落高度 (1-100):"), false);
        pendingGenerateCallbacks.put(playerId, heightStr -> {
            GenerationParams p = generationParams.get(playerId);
            if (p == null) return;
            try {
                int height = Integer.parseInt(heightStr);
                // Heights outside 1 to 100, or non-numeric input, re-ask the question.
                if (height >= 1 && height <= 100) {
                    p.height = height;
                    player.method_7353(class_2561.method_43470("§aReblock：掉落高度: " + height), false);
                    selectUseBlockSet(player);
                } else {
                    player.method_7353(class_2561.method_43470("§cReblock：请输入 1-100 之间的数字"), false);
                    selectDropHeight(player);
                }
            } catch (NumberFormatException e) {
                player.method_7353(class_2561.method_43470("§cReblock：请输入有效的数字"), false);
                selectDropHeight(player);
            }
        });
    }

    /**
     * Lists SetBlockManager's sets before the y/n question so the player can pick a name in the
     * next step.
     */
    private static void selectUseBlockSet(class_3222 player) {
        UUID playerId = player.method_5667();
        GenerationParams params = generationParams.get(playerId);
        if (params == null) return;
        player.method_7353(class_2561.method_43470("§aReblock：是否使用方块集合? (y/n):"), false);
        player.method_7353(class_2561.method_43470("§7可用方块集合:"), false);
        List<String> sets = SetBlockManager.getInstance().listAllSets();
        for (String setName : sets) {
            player.method_7353(class_2561.method_43470("§7- " + setName), false);
        }
        pendingGenerateCallbacks.put(playerId, choice -> {
            GenerationParams p = generationParams.get(playerId);
            if (p == null) return;
            // Accepts y or n in any letter case. y leads to choosing a set name; n goes to the
            // two-phase step, which then passes straight on because useSetBlocks is false.
            if (choice.equalsIgnoreCase("y")) {
                p.useSetBlocks = true;
                player.method_7353(class_2561.method_43470("§aReblock：使用方块集合"), false);
                selectBlockSetName(player);
            } else if (choice.equalsIgnoreCase("n")) {
                p.useSetBlocks = false;
                player.method_7353(class_2561.method_43470("§aReblock：不使用方块集合"), false);
                selectTwoPhaseGeneration(player);
            } else {
                player.method_7353(class_2561.method_43470("§cReblock：请输入 y 或 n"), false);
                selectUseBlockSet(player);
            }
        });
    }

    private static void selectBlockSetName(class_3222 player) {
        UUID playerId = player.method_5667();
        GenerationParams params = generationParams.get(playerId);
        if (params == null) return;
        player.method_7353(class_2561.method_43470("§aReblock：请输入方块集合名称:"), false);
        pendingGenerateCallbacks.put(playerId, setName -> {
            GenerationParams p = generationParams.get(playerId);
            if (p == null) return;
            // The name must exist in SetBlockManager; otherwise the question repeats until a known
            // name arrives or the mode is cycled.
            if (SetBlockManager.getInstance().hasSet(setName)) {
                p.setName = setName;
                player.method_7353(class_2561.method_43470("§aReblock：已选择方块集合: " + setName), false);
                selectTwoPhaseGeneration(player);
            } else {
                player.method_7353(class_2561.method_43470("§cReblock：方块集合不存在: " + setName), false);
                selectBlockSetName(player);
            }
        });
    }

    private static void selectTwoPhaseGeneration(class_3222 player) {
        UUID playerId = player.method_5667();
        GenerationParams params = generationParams.get(playerId);
        if (params == null) return;
        // The two-phase question is only asked when a set is used. Without one, control passes
        // directly to selectDuration and useTwoPhase keeps its value.
        if (params.useSetBlocks) {
            player.method_7353(class_2561.method_43470("§aReblock：是否使用双阶段生成? (y/n):"), false);
            player.method_43496(class_2561.method_43470("§7y: 先放置集合方块，再替换为原方块"));
            player.method_43496(class_2561.method_43470("§7n: 只使用集合方块"));
            pendingGenerateCallbacks.put(playerId, choice -> {
                GenerationParams p = generationParams.get(playerId);
                if (p == null) return;
                if (choice.equalsIgnoreCase("y")) {
                    p.useTwoPhase = true;
                    player.method_7353(class_2561.method_43470("§aReblock：使用双阶段生成"), false);
                } else if (choice.equalsIgnoreCase("n")) {
                    p.useTwoPhase = false;
                    player.method_7353(class_2561.method_43470("§aReblock：不使用双阶段生成"), false);
                } else {
                    player.method_7353(class_2561.method_43470("§cReblock：请输入 y 或 n"), false);
                    selectTwoPhaseGeneration(player);
                    // Returning here keeps an invalid answer from also moving on to the duration
                    // step after re-asking.
                    return;
                }
                selectDuration(player);
            });
        } else {
            selectDuration(player);
        }
    }

    /**
     * Last step: a valid answer builds and prints the command at once.
     */
    private static void selectDuration(class_3222 player) {
        UUID playerId = player.method_5667();
        GenerationParams params = generationParams.get(playerId);
        if (params == null) return;
        player.method_7353(class_2561.method_43470("§aReblock：请输入生成时长 (秒):"), false);
        pendingGenerateCallbacks.put(playerId, secondsStr -> {
            GenerationParams p = generationParams.get(playerId);
            if (p == null) return;
            try {
                int seconds = Integer.parseInt(secondsStr);
                // Any positive int is accepted. Zero, negatives and non-numbers re-ask.
                if (seconds > 0) {
                    p.seconds = seconds;
                    player.method_7353(class_2561.method_43470("§aReblock：生成时长: " + seconds + "秒"), false);
                    generateCommand(player);
                } else {
                    player.method_7353(class_2561.method_43470("§cReblock：请输入大于0的数字"), false);
                    selectDuration(player);
                }
            } catch (NumberFormatException e) {
                player.method_7353(class_2561.method_43470("§cReblock：请输入有效的数字"), false);
                selectDuration(player);
            }
        });
    }

    /**
     * Builds the copyable command from params and the stored target, then ends the wizard.
     */
    private static void generateCommand(class_3222 player) {
        UUID playerId = player.method_5667();
        GenerationParams params = generationParams.get(playerId);
        class_2338 targetPos = generatePositions.get(playerId);
        // Either value can be gone after a mode cycle, and then nothing is printed but an error.
        if (targetPos == null || params == null) {
            player.method_7353(class_2561.method_43470("§cReblock：错误: 未选择生成位置或配置已过期"), false);
            return;
        }
        StringBuilder command = new StringBuilder();
        // Falling runs use the refill form with height last: record tower at (10, 64, -3), 10 s,
        // pattern 4 and height 20 give "/reblock refill tower 10 64 -3 10 4 20".
        if (params.isFalling) {
            command.append(String.format("/reblock refill %s %d %d %d %d %d %d",
                    params.recordName, targetPos.method_10263(), targetPos.method_10264(), targetPos.method_10260(),
                    params.seconds, params.fallingPatternId, params.height));
            // The set name and two-phase flag are appended, as in " stone true", only when a set
            // was chosen; the boolean prints as true or false.
            if (params.useSetBlocks && params.setName != null) {
                command.append(String.format(" %s %s", params.setName, params.useTwoPhase));
            }
        } else {
            // Plain runs have no height: "/reblock play tower 10 64 -3 10 2".
            command.append(String.format("/reblock play %s %d %d %d %d %d",
                    params.recordName, targetPos.method_10263(), targetPos.method_10264(), targetPos.method_10260(),
                    params.seconds, params.patternId));
            if (params.useSetBlocks && params.setName != null) {
                command.append(String.format(" %s %s", params.setName, params.useTwoPhase));
            }
        }
        player.method_7353(class_2561.method_43470("§aReblock：=== 生成配置完成 ==="), false);
        player.method_7353(class_2561.method_43470("§aReblock：可复制的指令:"), false);
        player.method_7353(createClickableCommandText(command.toString()), false);
        // The command is only printed, not executed. Clearing both maps means the next use in this
        // mode starts a new wizard.
        generatePositions.remove(playerId);
        generationParams.remove(playerId);
    }

    // --- 移除模式：列出所有生成区块 ---

    private static void handleRemoveMode(class_3222 player, class_2338 currentPos) {
        // Lists every snapshot BlockRandomizerManager knows, not just nearby ones, each with its
        // distance from the player's position.
        List<SnapshotInfo> allSnapshotInfos = findAllSnapshotInfos(player);
        if (!allSnapshotInfos.isEmpty()) {
            player.method_7353(class_2561.method_43470("§eReblock：=== 找到 " + allSnapshotInfos.size() + " 个生成区块 ==="), false);
            for (int i = 0; i < allSnapshotInfos.size(); i++) {
                SnapshotInfo info = allSnapshotInfos.get(i);
                // Distance is the square root of method_10262's result, printed with one decimal.
                double distance = Math.sqrt(info.centerPos.method_10262(currentPos));
                String tpCmd = String.format("/tp %d %d %d", info.centerPos.method_10263(), info.centerPos.method_10264(), info.centerPos.method_10260());
                // Each line joins a teleport link, the base name and distance, and a clear-command
                // link. The index shown starts at 1.
                class_2561 tpText = createClickableTeleportText("§6" + (i + 1) + ". §a传送至区块", tpCmd);
                String clearCmd = "/reblock clear " + info.snapshotName;
                class_2561 clearText = createClickableCopyText(" §c[清除区块]", clearCmd);
                class_2561 fullMsg = class_2561.method_43473().method_10852(tpText).method_10852(class_2561.method_43470(" §7(记录: " + info.baseName + ", 距离: " + String.format("%.1f", distance) + "格)")).method_10852(clearText);
                player.method_7353(fullMsg, false);
            }
        } else {
            player.method_7353(class_2561.method_43470("§cReblock：当前世界没有找到任何生成区块快照"), false);
        }
    }

    /**
     * Builds a SnapshotInfo for each snapshot whose bounds have at least two entries, then sorts
     * the list by name.
     */
    private static List<SnapshotInfo> findAllSnapshotInfos(class_3222 player) {
        BlockRandomizerManager manager = BlockRandomizerManager.getInstance();
        List<SnapshotInfo> list = new ArrayList<>();
        for (String name : manager.listAllSnapshots()) {
            class_2338[] bounds = manager.getSnapshotBounds(name);
            // bounds[0] and bounds[1] are taken as min and max; a snapshot with null or shorter
            // bounds is left out.
            if (bounds != null && bounds.length >= 2) {
                Matcher m = SNAPSHOT_PATTERN.matcher(name);
                // Names that don't match SNAPSHOT_PATTERN get a fixed placeholder label as their
                // base.
                String base = m.matches() ? m.group(1) : "未知";
                class_2338 min = bounds[0]; class_2338 max = bounds[1];
                // The midpoint uses int division, which truncates toward zero: x from -5 to 0
                // gives -2, and x from 0 to 5 gives 2.
                class_2338 center = new class_2338((min.method_10263() + max.method_10263()) / 2, (min.method_10264() + max.method_10264()) / 2, (min.method_10260() + max.method_10260()) / 2);
                list.add(new SnapshotInfo(name, center, bounds, base));
            }
        }
        // Plain string order, so "a_10" sorts before "a_2".
        list.sort(Comparator.comparing(i -> i.snapshotName));
        return list;
    }

    // --- 区块随机化模式 ---

    private static void handleBlockRandomizerMode(class_3222 player, class_2338 currentPos) {
        // The session is created on the first use and kept across uses until confirmRandomization
        // or a mode cycle removes it.
        UUID playerId = player.method_5667();
        BlockRandomizerSession session = blockRandomizerSessions.get(playerId);
        if (session == null) {
            session = new BlockRandomizerSession();
            blockRandomizerSessions.put(playerId, session);
        }

        // The same three-state cycle as selection mode, but the corners live in the session
        // instead of firstPositions and secondPositions.
        if (session.pos1 == null) {
            session.pos1 = currentPos;
            player.method_7353(createClickablePositionText("§6Reblock：已选择第一个点: ", currentPos), false);
            startShowingSelection(player, currentPos, null);
        }
        else if (session.pos2 == null) {
            session.pos2 = currentPos;
            player.method_7353(createClickablePositionText("§6Reblock：已选择第二个点: ", currentPos), false);
            startShowingSelection(player, session.pos1, currentPos);
            player.method_7353(class_2561.method_43470("§aReblock：请输入区块快照名称:"), false);
            BlockRandomizerSession finalSession = session;
            // A blank name clears pos2 and re-enters this method with the same position, which
            // stores it again as pos2 and repeats the name prompt. A valid name is trimmed and
            // starts the randomizer questions.
            pendingNameCallbacks.put(playerId, name -> {
                if (name.isBlank()) {
                    player.method_7353(class_2561.method_43470("§cReblock：名称不能为空"), false);
                    finalSession.pos2 = null;
                    handleBlockRandomizerMode(player, currentPos);
                    return;
                }
                finalSession.snapshotName = name.trim();
                startBlockRandomizerConfig(player);
            });
        }
        else {
            // A use after both corners restarts from a new pos1 but keeps the session's other
            // answers.
            session.pos1 = currentPos;
            session.pos2 = null;
            player.method_7353(createClickablePositionText("§6Reblock：重新选择第一个点: ", currentPos), false);
            startShowingSelection(player, currentPos, null);
        }
    }

    /**
     * Asks for the randomize percent (0 to 100) after trimming. Any exception, not only
     * NumberFormatException, leads to the question being asked again.
     */
    private static void startBlockRandomizerConfig(class_3222 player) {
        player.method_7353(class_2561.method_43470("§eReblock：=== 区块随机化配置 ==="), false);
        player.method_7353(class_2561.method_43470("§aReblock：请输入随机化程度 (0-100):"), false);
        pendingRandomizerCallbacks.put(player.method_5667(), input -> {
            try {
                int p = Integer.parseInt(input.trim());
                if (p < 0 || p > 100) { player.method_7353(class_2561.method_43470("§c输入 0-100"), false); startBlockRandomizerConfig(player); return; }
                BlockRandomizerSession session = blockRandomizerSessions.get(player.method_5667());
                if (session != null) session.randomizePercent = p;
                askReplacePercent(player);
            } catch (Exception e) { player.method_7353(class_2561.method_43470("§c输入数字"), false); startBlockRandomizerConfig(player); }
        });
    }

    private static void askReplacePercent(class_3222 player) {
        player.method_7353(class_2561.method_43470("§6请输入替换百分比 (0-100):"), false);
        pendingRandomizerCallbacks.put(player.method_5667(), input -> {
            try {
                int p = Integer.parseInt(input.trim());
                if (p < 0 || p > 100) { player.method_7353(class_2561.method_43470("§c输入 0-100"), false); askReplacePercent(player); return; }
                BlockRandomizerSession session = blockRandomizerSessions.get(player.method_5667());
                if (session != null) {
                    session.replacePercent = p;
                    // A replace percent of 0 skips the set question. askReplaceAir then also skips
                    // the replacement-type step, since that step needs replacePercent above 0.
                    if (p > 0) askSetName(player); else askRandomizationMode(player);
                }
            } catch (Exception e) { player.method_7353(class_2561.method_43470("§c输入数字"), false); askReplacePercent(player); }
        });
    }

    /**
     * "none" in any letter case clears the set. Other text must name an existing set, or the
     * question repeats.
     */
    private static void askSetName(class_3222 player) {
        player.method_7353(class_2561.method_43470("§6输入方块集合名 或 none:"), false);
        pendingRandomizerCallbacks.put(player.method_5667(), input -> {
            String t = input.trim();
            BlockRandomizerSession session = blockRandomizerSessions.get(player.method_5667());
            if (session == null) return;
            if (t.equalsIgnoreCase("none")) { session.setName = null; askRandomizationMode(player); }
            else if (SetBlockManager.getInstance().hasSet(t)) { session.setName = t; askRandomizationMode(player); }
            else { player.method_7353(class_2561.method_43470("§c集合不存在"), false); askSetName(player); }
        });
    }

    /**
     * Mode id must be 0 to 5; the prompt repeats until it is.
     */
    private static void askRandomizationMode(class_3222 player) {
        player.method_7353(class_2561.method_43470("§6选择随机化模式 ID (0-5):"), false);
        pendingRandomizerCallbacks.put(player.method_5667(), input -> {
            try {
                int id = Integer.parseInt(input.trim());
                if (id < 0 || id > 5) { player.method_7353(class_2561.method_43470("§c输入 0-5"), false); askRandomizationMode(player); return; }
                BlockRandomizerSession session = blockRandomizerSessions.get(player.method_5667());
                if (session == null) return;
                // Ids 3 to 5 lead to the section-size question; lower ones keep the default size
                // of 4.
                session.randomizationMode = id;
                if (id >= 3) askSectionSize(player); else askReplaceAir(player);
            } catch (Exception e) { player.method_7353(class_2561.method_43470("§c输入ID"), false); askRandomizationMode(player); }
        });
    }

    /**
     * Reached only for mode ids 3 to 5; accepts a size from 1 to 16.
     */
    private static void askSectionSize(class_3222 player) {
        player.method_7353(class_2561.method_43470("§6输入分块大小 (1-16):"), false);
        pendingRandomizerCallbacks.put(player.method_5667(), input -> {
            try {
                int sz = Integer.parseInt(input.trim());
                if (sz < 1 || sz > 16) { player.method_7353(class_2561.method_43470("§c1-16"), false); askSectionSize(player); return; }
                BlockRandomizerSession session = blockRandomizerSessions.get(player.method_5667());
                if (session != null) session.sectionSize = sz;
                askReplaceAir(player);
            } catch (Exception e) { player.method_7353(class_2561.method_43470("§c输入数字"), false); askSectionSize(player); }
        });
    }

    /**
     * Only "true" or "false", in any letter case, are accepted here.
     */
    private static void askReplaceAir(class_3222 player) {
        player.method_7353(class_2561.method_43470("§6替换空气？true/false:"), false);
        pendingRandomizerCallbacks.put(player.method_5667(), input -> {
            BlockRandomizerSession session = blockRandomizerSessions.get(player.method_5667());
            if (session == null) return;
            if (input.equalsIgnoreCase("true")) session.replaceAir = true;
            else if (input.equalsIgnoreCase("false")) session.replaceAir = false;
            else { player.method_7353(class_2561.method_43470("§c输入 true/false"), false); askReplaceAir(player); return; }
            // Replacement type is only asked when something will be replaced from a named set.
            // Otherwise useTypeBasedReplacement keeps its value and the command is built at once.
            if (session.replacePercent > 0 && session.setName != null) askReplacementType(player);
            else confirmRandomization(player);
        });
    }

    /**
     * Last optional question; any valid answer leads straight to the command.
     */
    private static void askReplacementType(class_3222 player) {
        player.method_7353(class_2561.method_43470("§6按类型替换？true/false:"), false);
        pendingRandomizerCallbacks.put(player.method_5667(), input -> {
            BlockRandomizerSession session = blockRandomizerSessions.get(player.method_5667());
            if (session == null) return;
            if (input.equalsIgnoreCase("true")) session.useTypeBasedReplacement = true;
            else if (input.equalsIgnoreCase("false")) session.useTypeBasedReplacement = false;
            else { player.method_7353(class_2561.method_43470("§c输入 true/false"), false); askReplacementType(player); return; }
            confirmRandomization(player);
        });
    }

    private static void confirmRandomization(class_3222 player) {
        BlockRandomizerSession s = blockRandomizerSessions.get(player.method_5667());
        // Re-checked because a callback can run after a mode cycle removed the session.
        if (s == null || s.pos1 == null || s.pos2 == null) {
            player.method_7353(class_2561.method_43470("§c配置无效，请重新开始"), false);
            return;
        }

        StringBuilder cmd = new StringBuilder();
        // Thirteen space-separated values follow /rbk in a fixed order. For example, snapshot
        // ruin, corners (0,60,0) and (9,70,9), 50 and 50 percent, air replaced, no type
        // replacement, mode 0 and size 4 give "/rbk ruin 0 60 0 9 70 9 50 50 true false 0 4".
        cmd.append(String.format("/rbk %s %d %d %d %d %d %d %d %d %s %s %d %d",
                s.snapshotName,
                s.pos1.method_10263(), s.pos1.method_10264(), s.pos1.method_10260(),
                s.pos2.method_10263(), s.pos2.method_10264(), s.pos2.method_10260(),
                s.randomizePercent,
                s.replacePercent,
                s.replaceAir,
                s.useTypeBasedReplacement,
                s.randomizationMode,
                s.sectionSize
        ));
        // The set name is an optional trailing argument, added only when one was chosen.
        if (s.setName != null) {
            cmd.append(" ").append(s.setName);
        }

        player.method_7353(class_2561.method_43470("§a指令生成完成！"), false);
        player.method_7353(createClickableCommandText(cmd.toString()), false);
        // With the session gone, the next use in this mode picks a fresh first corner.
        blockRandomizerSessions.remove(player.method_5667());
    }

    // --- 方块集合创建模式 ---

    private static void handleSetCreationMode(class_3222 player) {
        // Each call discards the old session and offers the menu again. Every finished menu action
        // loops back here, so the menu keeps taking chat until the mode changes.
        UUID id = player.method_5667();
        setCreationSessions.remove(id);
        player.method_7353(class_2561.method_43470("§e=== 方块集合管理 ==="), false);
        player.method_7353(class_2561.method_43470("§61. 从物品栏创建"), false);
        player.method_7353(class_2561.method_43470("§62. 查看集合"), false);
        player.method_7353(class_2561.method_43470("§63. 删除集合"), false);
        SetCreationSession s = new SetCreationSession();
        s.nameCallback = (c) -> handleSetCreationChoice(player, c);
        setCreationSessions.put(id, s);
    }

    private static void handleSetCreationChoice(class_3222 player, String c) {
        // Input is trimmed. "2" prints the sets and reopens the menu; "3" swaps in a session whose
        // callback deletes; anything else reprints the menu.
        switch (c.trim()) {
            case "1": handleInventorySetCreation(player); break;
            case "2":
                List<String> sets = SetBlockManager.getInstance().listAllSets();
                if (sets.isEmpty()) player.method_7353(class_2561.method_43470("§c无集合"), false);
                else sets.forEach(n -> player.method_7353(class_2561.method_43470("§7- " + n), false));
                handleSetCreationMode(player);
                break;
            case "3":
                player.method_7353(class_2561.method_43470("§a输入删除的集合名:"), false);
                SetCreationSession s = new SetCreationSession();
                s.nameCallback = (n) -> handleDeleteSet(player, n);
                setCreationSessions.put(player.method_5667(), s);
                break;
            default: player.method_7353(class_2561.method_43470("§c输入 1-3"), false); handleSetCreationMode(player);
        }
    }

    private static void handleInventorySetCreation(class_3222 player) {
        List<String> blocks = detectBlocksInInventory(player);
        // With no block items, the menu reopens instead of asking for a name.
        if (blocks.isEmpty()) { player.method_7353(class_2561.method_43470("§c物品栏无方块"), false); handleSetCreationMode(player); return; }
        player.method_7353(class_2561.method_43470("§e检测到方块:"), false);
        blocks.forEach(b -> player.method_7353(class_2561.method_43470("§7- " + b), false));
        player.method_7353(class_2561.method_43470("§a输入集合名称:"), false);
        SetCreationSession s = new SetCreationSession();
        s.selectedBlocks = blocks; s.isFromInventory = true;
        // The captured list is what handleInventorySetName passes on to createSet.
        s.nameCallback = (name) -> handleInventorySetName(player, name, blocks);
        setCreationSessions.put(player.method_5667(), s);
    }

    private static void handleInventorySetName(class_3222 player, String name, List<String> blocks) {
        // A blank or already-used name returns to the menu rather than re-asking, so the inventory
        // scan has to be started again.
        if (name.isBlank()) { player.method_7353(class_2561.method_43470("§c名称不能为空"), false); handleSetCreationMode(player); return; }
        if (SetBlockManager.getInstance().hasSet(name)) { player.method_7353(class_2561.method_43470("§c已存在"), false); handleSetCreationMode(player); return; }
        // Block ids are passed as an array in inventory order, with duplicates removed.
        SetBlockManager.getInstance().createSet(name, blocks.toArray(new String[0]));
        player.method_7353(class_2561.method_43470("§a创建成功: " + name), false);
        handleSetCreationMode(player);
    }

    private static List<String> detectBlocksInInventory(class_3222 player) {
        List<String> list = new ArrayList<>();
        // Scans each stack in field_7547 and keeps items that are class_1747. list.contains keeps
        // only the first occurrence of each id, so stone, dirt, stone yields [stone, dirt].
        for (class_1799 s : player.method_31548().field_7547) {
            if (s.method_7909() instanceof class_1747 bi) {
                String id = getBlockId(bi, player.method_51469());
                if (id != null && !list.contains(id)) list.add(id);
            }
        }
        return list;
    }

    private static String getBlockId(class_1747 blockItem, class_3218 world) {
        // Any exception from the registry lookup becomes null, which detectBlocksInInventory
        // skips.
        try { return class_7923.field_41175.method_10221(blockItem.method_7711()).toString(); } catch (Exception e) { return null; }
    }

    private static void handleDeleteSet(class_3222 player, String name) {
        // The menu reopens whatever deleteSet returns, so a missing name only prints a notice.
        boolean ok = SetBlockManager.getInstance().deleteSet(name);
        player.method_7353(ok ? class_2561.method_43470("§a已删除") : class_2561.method_43470("§c不存在"), false);
        handleSetCreationMode(player);
    }

    // --- 选框与粒子显示 ---

    private static void startShowingSelection(class_3222 player, class_2338 p1, class_2338 p2) {
        // One point gets a small burst; two points get the outline of their box.
        if (p2 == null) showSinglePoint(player, p1); else showSelectionArea(player, p1, p2);
    }

    private static void showGeneratePosition(class_3222 player, class_2338 pos) {
        player.method_51469().method_14199(class_2398.field_11207, pos.method_10263()+0.5, pos.method_10264()+0.5, pos.method_10260()+0.5, 20, 0.5, 0.5, 0.5, 0.1);
    }

    private static void showRecordArea(class_3222 player, class_2338 t, AreaRecord r) {
        // The record's min and max values are offsets from the target, so the outline shows where
        // a generation at t would land.
        class_2338 min = t.method_10069(r.getMinX(), r.getMinY(), r.getMinZ());
        class_2338 max = t.method_10069(r.getMaxX(), r.getMaxY(), r.getMaxZ());
        showSelectionArea(player, min, max);
    }

    private static void showSinglePoint(class_3222 player, class_2338 pos) {
        player.method_51469().method_14199(class_2398.field_11207, pos.method_10263()+0.5, pos.method_10264()+0.5, pos.method_10260()+0.5, 10, 0, 0, 0, 0);
    }

    // 只在选区的外表面上生成粒子
    private static void showSelectionArea(class_3222 player, class_2338 a, class_2338 b) {
        // Corners are sorted per axis, so a and b may come in any order. The loop visits the whole
        // volume but emits a particle only for cells on a face: a 3×3×3 box visits 27 cells and
        // shows 26, and a box two cells wide on any axis shows every cell.
        int minX = Math.min(a.method_10263(), b.method_10263()), maxX = Math.max(a.method_10263(), b.method_10263());
        int minY = Math.min(a.method_10264(), b.method_10264()), maxY = Math.max(a.method_10264(), b.method_10264());
        int minZ = Math.min(a.method_10260(), b.method_10260()), maxZ = Math.max(a.method_10260(), b.method_10260());
        class_3218 w = player.method_51469();
        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
            if (x==minX||x==maxX||y==minY||y==maxY||z==minZ||z==maxZ)
                w.method_14199(class_2398.field_11207, x+0.5, y+0.5, z+0.5, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Replaces any earlier pending name callback of the player.
     */
    private static void openNameInputScreen(class_3222 player, Consumer<String> cb) {
        player.method_7353(class_2561.method_43470("§e输入区域名称:"), false);
        pendingNameCallbacks.put(player.method_5667(), cb);
    }

    private static void completeRecording(class_3222 player, String name) {
        UUID id = player.method_5667();
        class_2338 p1 = firstPositions.get(id);
        class_2338 p2 = secondPositions.get(id);
        // Recording needs both corners and a non-blank name. After a blank name both corners stay,
        // so the next use starts a new first point.
        if (p1 != null && p2 != null && !name.isBlank()) {
            int cnt = RecordManager.getInstance().recordArea(player.method_51469(), name, p1, p2);
            // A count of 0 from recordArea is reported as no blocks, and the corners are cleared
            // in both cases.
            player.method_7353(cnt > 0 ? class_2561.method_43470("§a记录成功: " + name + " " + cnt + " 方块") : class_2561.method_43470("§c无方块"), false);
            firstPositions.remove(id); secondPositions.remove(id);
        } else player.method_7353(class_2561.method_43470("§c记录失败"), false);
    }

    // --- 文本工具 ---

    private static class_2561 createClickablePositionText(String pre, class_2338 pos) {
        // The coordinates become a separate styled segment whose field_21462 click event carries
        // the same "x y z" string, plus a hover hint.
        String c = pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
        return class_2561.method_43470(pre).method_10852(class_2561.method_43470(c).method_10862(class_2583.field_24360.method_10958(new class_2558(class_2558.class_2559.field_21462, c)).method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("点击复制坐标")))));
    }

    private static class_2561 createClickableCommandText(String cmd) {
        // The whole command is one segment coloured field_1060, with the command itself as its
        // field_21462 click value.
        return class_2561.method_43470(cmd).method_10862(class_2583.field_24360.method_10977(class_124.field_1060).method_10958(new class_2558(class_2558.class_2559.field_21462, cmd)).method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("点击复制指令"))));
    }

    private static class_2561 createClickableTeleportText(String text, String cmd) {
        // Uses click action field_11750 with the /tp command, while the other helpers use
        // field_21462.
        return class_2561.method_43470(text).method_10862(class_2583.field_24360.method_10977(class_124.field_1060).method_10958(new class_2558(class_2558.class_2559.field_11750, cmd)).method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("点击传送"))));
    }

    private static class_2561 createClickableCopyText(String text, String cmd) {
        // Coloured field_1061, with the /reblock clear command as its field_21462 click value.
        return class_2561.method_43470(text).method_10862(class_2583.field_24360.method_10977(class_124.field_1061).method_10958(new class_2558(class_2558.class_2559.field_21462, cmd)).method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("点击复制清除指令"))));
    }
}
