/*
 * Turns right-clicks with one item into a per-player mode machine. A sneaking click cycles a mode
 * number stored in the stack's NBT under ReblockMode, and a plain server-side click acts on that
 * mode. In selection mode, clicks store the player's standing block as the first and then the
 * second corner, show particles, and queue a chat callback that records the area through
 * RecordManager. In removal mode, a click picks the closest generation task and waits for a chat
 * confirmation. The static maps keyed by player UUID carry this pending state between calls,
 * handleChatMessage consumes it for each chat line, and getMode and getSelectionState expose it to
 * other code.
 */
package com.dorneto.Reblock.item;

import com.dorneto.Reblock.data.GenerationTask;
import com.dorneto.Reblock.managers.GenerationManager;
import com.dorneto.Reblock.managers.RecordManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class WoodenAxeModeHandler implements UseItemCallback {
    /**
     * NBT integer key holding the mode 0 to 3; a missing key reads as 0, which is treated as the
     * disabled mode.
     */
    private static final String NBT_KEY = "ReblockMode";

    /**
     * Corners keyed by player UUID. A second corner is only stored while a first one exists, and
     * every removal of the first also removes the second, so secondPositions never holds a player
     * that firstPositions lacks.
     */
    private static final Map<UUID, class_2338> firstPositions = new HashMap<>();
    private static final Map<UUID, class_2338> secondPositions = new HashMap<>();
    /**
     * At most one pending chat action of each kind per player; handleChatMessage checks removals
     * first, so a pending removal takes the next chat line before a pending name does.
     */
    private static final Map<UUID, Consumer<String>> pendingNameCallbacks = new HashMap<>();
    private static final Map<UUID, String> pendingRemoveTaskIds = new HashMap<>();

    @Override
    public class_1271<class_1799> interact(class_1657 player, class_1937 world, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);

        // Both branches run only when the world is not client-side, which is what the casts to the
        // server player class rely on; the sneak branch must be tested first because the plain
        // branch matches the same item.
        if (!world.method_8608() && stack.method_7909() == class_1802.field_8406 && player.method_5715()) {
            cycleMode((class_3222) player, stack);
            return class_1271.method_22427(stack);
        }

        if (!world.method_8608() && stack.method_7909() == class_1802.field_8406) {
            handlePositionRecording((class_3222) player, stack, world);
            return class_1271.method_22427(stack);
        }



        // Other items, and every client-side call, get the pass-through result with the stack
        // unchanged.
        return class_1271.method_22430(stack);
    }

    private void cycleMode(class_3222 player, class_1799 stack) {
        class_2487 nbt = stack.method_7948();
        // An absent key reads as 0, so the first cycle on a fresh stack gives 1; from 3 the sum is
        // 4 and 4 % 4 wraps back to 0.
        int currentMode = nbt.method_10550(NBT_KEY);

        int newMode = (currentMode + 1) % 4;
        nbt.method_10569(NBT_KEY, newMode);

        String modeName;
        switch (newMode) {
            case 0: modeName = "§c禁用"; break;
            case 1: modeName = "§a选择模式"; break;
            case 2: modeName = "§6命名模式"; break;
            case 3: modeName = "§4移除模式"; break;
            default: modeName = "§c未知";
        }

        player.method_7353(class_2561.method_43470("木斧模式: " + modeName), true);

        // Changing mode drops any half-made selection, any pending name prompt and any pending
        // removal, so a later click or chat line cannot act on them.
        UUID playerId = player.method_5667();
        firstPositions.remove(playerId);
        secondPositions.remove(playerId);
        pendingNameCallbacks.remove(playerId);
        pendingRemoveTaskIds.remove(playerId);
    }

    private void handlePositionRecording(class_3222 player, class_1799 stack, class_1937 world) {
        class_2487 nbt = stack.method_7969();
        // A stack without NBT or in mode 0 ignores the click; mode 2 matches neither branch below,
        // so a plain click in that mode also does nothing here.
        if (nbt == null || nbt.method_10550(NBT_KEY) == 0) return;

        int mode = nbt.method_10550(NBT_KEY);
        // The position used is the block the player stands at, not a block they are looking at.
        class_2338 currentPos = player.method_24515();

        if (mode == 1) {
            handleSelectionMode(player, currentPos);
        } else if (mode == 3) {
            handleRemoveMode(player, currentPos);
        }
    }
    private void handleSelectionMode(class_3222 player, class_2338 currentPos) {
        UUID playerId = player.method_5667();
        // Clicks move through three states: no corner, one corner, two corners. A click in the
        // two-corner state restarts with this position as the new first corner.
        if (!firstPositions.containsKey(playerId)) {
            firstPositions.put(playerId, currentPos);
            player.method_7353(class_2561.method_43470("§a已选择第一个点: " + formatPos(currentPos)), false);

            startShowingSelection(player, currentPos, null);
        } else if (!secondPositions.containsKey(playerId)) {
            class_2338 firstPos = firstPositions.get(playerId);
            secondPositions.put(playerId, currentPos);
            player.method_7353(class_2561.method_43470("§6已选择第二个点: " + formatPos(currentPos)), false);

            startShowingSelection(player, firstPos, currentPos);

            // The next chat line finishes the recording; the two corners stay stored until then.
            openNameInputScreen(player, name -> completeRecording(player, name));
        } else {
            // A name callback registered by the earlier second click stays in place, so a chat
            // line sent now reaches completeRecording with one corner and is refused there.
            firstPositions.put(playerId, currentPos);
            secondPositions.remove(playerId);
            player.method_7353(class_2561.method_43470("§a重新选择第一个点: " + formatPos(currentPos)), false);

            startShowingSelection(player, currentPos, null);
        }
    }

    private void handleRemoveMode(class_3222 player, class_2338 currentPos) {
        UUID playerId = player.method_5667();

        // Only a match arms the confirmation; a miss leaves any earlier pending removal for this
        // player untouched.
        String nearestTask = findNearestGenerationTask(player, currentPos);
        if (nearestTask != null) {
            pendingRemoveTaskIds.put(playerId, nearestTask);
            player.method_7353(class_2561.method_43470("§6找到生成任务: " + nearestTask), false);
            player.method_7353(class_2561.method_43470( "§e请在聊天框中输入 'last' 确认移除"), false);
            player.method_7353(class_2561.method_43470("§7或输入其他内容取消"), false);
        } else {
            player.method_7353(class_2561.method_43470("§c当前位置附近没有找到生成任务"), false);
        }
    }

    private String findNearestGenerationTask(class_3222 player, class_2338 pos) {
        GenerationManager genManager = GenerationManager.getInstance();

        // 查找半径内的生成任务
        String nearestTask = null;
        // minDistance carries across both loops, so the closest task among active and completed
        // ones wins; the strict comparison keeps the first-seen task on a tie, which favours
        // active tasks. A task at offset (3, 4, 0) gives 9 + 16 = 25 and qualifies, while an
        // offset of exactly 10 gives 100.0 and is excluded.
        double minDistance = Double.MAX_VALUE;

        for (GenerationTask task : genManager.getActiveTasks()) {
            // Tasks in other dimensions are skipped by comparing the task's world key with the
            // player's current world key.
            if (task.getWorldKey().equals(player.method_37908().method_27983())) {
                double distance = task.getTargetPos().method_10262(pos);
                if (distance < 100.0 && distance < minDistance) { // 平方距离，即10格范围内
                    minDistance = distance;
                    nearestTask = task.getTaskId();
                }
            }
        }

        for (GenerationTask task : genManager.getCompletedTasks()) {
            if (task.getWorldKey().equals(player.method_37908().method_27983())) {
                double distance = task.getTargetPos().method_10262(pos);
                if (distance < 100.0 && distance < minDistance) {
                    minDistance = distance;
                    nearestTask = task.getTaskId();
                }
            }
        }

        return nearestTask;
    }

    private void startShowingSelection(class_3222 player, class_2338 pos1, class_2338 pos2) {
        if (pos2 != null) {
            showSelectionArea(player, pos1, pos2);
        } else {
            showSinglePoint(player, pos1);
        }
    }

    private void showSinglePoint(class_3222 player, class_2338 pos) {
        class_3218 world = player.method_51469();

        // Each call spawns one particle at the block centre with zero spread and zero speed, so
        // the ten repeats all land on the same point.
        for (int i = 0; i < 10; i++) {
            world.method_14199(
                    class_2398.field_11207,
                    pos.method_10263() + 0.5,
                    pos.method_10264() + 0.5,
                    pos.method_10260() + 0.5,
                    1,
                    0.0, 0.0, 0.0,
                    0.0
            );
        }
    }

    /**
     * Spawns one particle at the centre of each block on the box's six faces by walking the whole
     * volume and skipping interior cells. With corners 10 apart on every axis, the loops visit
     * 11^3 = 1331 cells, and 1331 - 9^3 = 602 of them get a particle.
     */
    private void showSelectionArea(class_3222 player, class_2338 pos1, class_2338 pos2) {
        int minX = Math.min(pos1.method_10263(), pos2.method_10263());
        int maxX = Math.max(pos1.method_10263(), pos2.method_10263());
        int minY = Math.min(pos1.method_10264(), pos2.method_10264());
        int maxY = Math.max(pos1.method_10264(), pos2.method_10264());
        int minZ = Math.min(pos1.method_10260(), pos2.method_10260());
        int maxZ = Math.max(pos1.method_10260(), pos2.method_10260());

        class_3218 world = player.method_51469();

        // 显示选择区域的边界
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // 只显示边界
                    if (x == minX || x == maxX || y == minY || y == maxY || z == minZ || z == maxZ) {
                        world.method_14199(
                                class_2398.field_11211,
                                x + 0.5,
                                y + 0.5,
                                z + 0.5,
                                1,
                                0.0, 0.0, 0.0,
                                0.0
                        );
                    }
                }
            }
        }
    }

    private void openNameInputScreen(class_3222 player, Consumer<String> callback) {
        UUID playerId = player.method_5667();
        // Replaces any callback already waiting for this player, so only the newest selection is
        // named.
        pendingNameCallbacks.put(playerId, callback);
        player.method_7353(class_2561.method_43470("§e请在聊天框中输入区域名称并回车"), false);
        player.method_7353(class_2561.method_43470("§a等待输入区域名称..."), false);
    }

    /**
     * Returns true when a pending removal or name took the line and false when nothing was waiting
     * for this player, which lets the caller decide what to do with unclaimed chat.
     */
    public static boolean handleChatMessage(class_3222 player, String message) {
        UUID playerId = player.method_5667();

        // 处理移除命令
        if (pendingRemoveTaskIds.containsKey(playerId)) {
            String taskId = pendingRemoveTaskIds.get(playerId);

            // The word is matched after trimming and ignoring case, so " LAST " also confirms; any
            // other text cancels, and in both cases the pending id is cleared below.
            if ("last".equalsIgnoreCase(message.trim())) {
                // 执行移除
                boolean success = GenerationManager.getInstance().cleanupTask(taskId, player.method_51469());
                if (success) {
                    player.method_7353(class_2561.method_43470("§a成功移除生成任务: " + taskId), false);
                } else {
                    player.method_7353(class_2561.method_43470("§c移除失败，任务不存在或已完成"), false);
                }
            } else {
                player.method_7353(class_2561.method_43470("§7移除操作已取消"), false);
            }

            pendingRemoveTaskIds.remove(playerId);
            return true;
        }

        // 处理命名
        if (pendingNameCallbacks.containsKey(playerId)) {
            // Removing before calling means completeRecording can register a fresh callback for a
            // blank name without it being deleted afterwards.
            Consumer<String> callback = pendingNameCallbacks.remove(playerId);
            if (callback != null) {
                callback.accept(message.trim());
                return true;
            }
        }

        return false;
    }

    private String formatPos(class_2338 pos) {
        return String.format("(%d, %d, %d)", pos.method_10263(), pos.method_10264(), pos.method_10260());
    }


    /**
     * The checks run in this order: both points present, points distinct, name not blank. Each
     * early return keeps the points, and a blank name waits for another name. Once recordArea has
     * been called, the state is cleared whatever count it returned.
     */
    private void completeRecording(class_3222 player, String name) {
        UUID playerId = player.method_5667();

        if (!firstPositions.containsKey(playerId) || !secondPositions.containsKey(playerId)) {
            player.method_7353(class_2561.method_43470("§c请先使用木斧选择两个点"), false);
            return;
        }

        class_2338 pos1 = firstPositions.get(playerId);
        class_2338 pos2 = secondPositions.get(playerId);

        if (pos1.equals(pos2)) {
            player.method_7353(class_2561.method_43470("§c两个点不能相同"), false);
            return;
        }

        if (name == null || name.trim().isEmpty()) {
            player.method_7353(class_2561.method_43470("§c请输入有效的区域名称"), false);
            pendingNameCallbacks.put(playerId, n -> completeRecording(player, n));
            return;
        }

        class_3218 serverWorld = player.method_51469();
        // The corners are passed in the order they were clicked; RecordManager receives them
        // unsorted.
        int count = RecordManager.getInstance().recordArea(serverWorld, name, pos1, pos2);

        if (count > 0) {
            player.method_7353(class_2561.method_43470("§a成功记录区域: " + name + " (" + count + " 个方块)"), false);
        } else {
            player.method_7353(class_2561.method_43470("§c记录失败，请确保选择了有效的区域"), false);
        }
        firstPositions.remove(playerId);
        secondPositions.remove(playerId);
        pendingNameCallbacks.remove(playerId);
    }
    /**
     * Returns 0 for any other item and for a stack without NBT, so callers see both as the
     * disabled mode.
     */
    public static int getMode(class_1799 stack) {
        if (stack.method_7909() != class_1802.field_8406) return 0;
        class_2487 nbt = stack.method_7969();
        return nbt != null ? nbt.method_10550(NBT_KEY) : 0;
    }

    /**
     * Either corner may be null; hasSelection is true only when both are set.
     */
    public static SelectionState getSelectionState(UUID playerId) {
        boolean hasFirst = firstPositions.containsKey(playerId);
        boolean hasSecond = secondPositions.containsKey(playerId);
        return new SelectionState(
                hasFirst ? firstPositions.get(playerId) : null,
                hasSecond ? secondPositions.get(playerId) : null
        );
    }

    public static class SelectionState {
        public final class_2338 firstPos;
        public final class_2338 secondPos;

        public SelectionState(class_2338 firstPos, class_2338 secondPos) {
            this.firstPos = firstPos;
            this.secondPos = secondPos;
        }

        public boolean hasSelection() {
            return firstPos != null && secondPos != null;
        }
    }
}
