/*
 * Holds the state of one timed block-placement playback: fixed parameters set at construction and
 * progress counters that outside callers advance and read. Progress is driven by ticks:
 * incrementTick moves currentTick toward totalTicks, getTargetBlockCount turns that into how many
 * blocks should be down by now, and callers record what they placed through the
 * setLastPlaced*Index setters. In set mode with two phases, getBlockForPhase yields set blocks
 * first and then matches original blocks by world position, so setSortedBlocks and
 * setOriginalBlocks must run before it. The placed-position and original-state lists stay paired
 * by index, and the concurrent collections carry replacement scheduling that callers share through
 * the getters.
 */
package com.dorneto.Reblock.data;

import com.dorneto.Reblock.Reblock;
import com.dorneto.Reblock.managers.SetBlockManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_5321;

public class GenerationTask {
    private final String taskId;
    private final String recordName;
    private final class_2338 targetPos;
    private final int totalTicks; // 回放时长（游戏刻）
    private final int totalBlocks; // 区域方块总数
    private final class_5321<class_1937> worldKey;
    private final SpreadPattern spreadPattern;
    private final class_2338 centerPos; // 播放中心点
    private final AreaRecord areaRecord; // 区域记录

    private final String setName; // 方块集合名称
    private final boolean useSetBlocks; // 是否使用方块集合
    private final boolean useTwoPhaseGeneration; // 是否使用两阶段生成
    private final String playerUUID;
    private String snapshotName; // 生成的原始预览的名称
    private int currentTick = 0; // 当前tick
    /**
     * A value of -1 means nothing is placed yet; with totalBlocks 0, isAllBlocksPlaced already
     * returns true because -1 >= -1.
     */
    private int lastPlacedIndex = -1; // 上次放置的方块索引
    private boolean completed = false;
    // 排序后的方块列表（根据传播模式）
    private List<BlockRecord> sortedBlocks;
    private List<BlockRecord> originalBlocks; // 原始方块记录
    /**
     * Maps the world position of each original block to its index in originalBlocks; only
     * setOriginalBlocks rebuilds it.
     */
    private Map<class_2338, Integer> originalBlockPositionMap = new HashMap<>();

    // 已放置的方块列表（用于还原）
    private List<class_2338> placedBlocks = new ArrayList<>();
    private List<class_2680> originalStates = new ArrayList<>(); // 对应的原始状态
    private int lastPlacedSetIndex = -1; // 上次放置的集合方块索引
    private int lastPlacedOriginalIndex = -1; // 上次放置的原始方块索引
    private Map<Integer, Integer> setBlockPlacementTimes = new HashMap<>();

    /**
     * Built as concurrent sets and maps so these scheduling collections can be read and changed
     * from other threads without external locking.
     */
    private final Set<Integer> replacedBlocks = ConcurrentHashMap.newKeySet(); // 已替换方块
    /**
     * Block index to the tick passed to markBlockPlacedTime; a plain HashMap, unlike the
     * concurrent collections below.
     */
    private final Map<Integer, Long> blockPlacedTimes = new HashMap<>();

    private long taskStartTime = 0; // 任务开始时间戳

    private Map<Integer, class_2338> setBlockPositions = new HashMap<>();
    private final Set<class_2338> phase1BlockPositions = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by block index; hasScheduledReplacements and isReplacementScheduled check it together
     * with immediateReplaceQueue.
     */
    private final Map<Integer, Integer> blockReplaceSchedule = new ConcurrentHashMap<>();
    /**
     * The constructor lowers this for playbacks shorter than 20 ticks, and setReplaceDelayTicks
     * clamps any later value to 0..200.
     */
    private int replaceDelayTicks = 20; // 延迟放置时间，默认1秒
    private final Queue<Integer> immediateReplaceQueue = new ConcurrentLinkedQueue<>();
    private final Set<Integer> modifiedBlocks = ConcurrentHashMap.newKeySet();

    /**
     * Stays -1 until setCompleteTick is called.
     */
    private long completeTick = -1;

    public GenerationTask(String taskId, String recordName, class_2338 targetPos,
                          int totalTicks, int totalBlocks, class_5321<class_1937> worldKey,
                          SpreadPattern spreadPattern, class_2338 centerPos, AreaRecord areaRecord,
                          String setName, boolean useSetBlocks, boolean useTwoPhaseGeneration, String playerUUID) {
        this.taskId = taskId;
        this.recordName = recordName;
        this.targetPos = targetPos;
        this.totalTicks = totalTicks;
        this.totalBlocks = totalBlocks;
        this.worldKey = worldKey;
        this.spreadPattern = spreadPattern;
        this.centerPos = centerPos;
        this.areaRecord = areaRecord;
        this.setName = setName;
        this.useSetBlocks = useSetBlocks;
        this.useTwoPhaseGeneration = useTwoPhaseGeneration;
        this.playerUUID = playerUUID;  // 设置玩家UUID

        // 初始化originalBlocks
        this.originalBlocks = new ArrayList<>();

        // 如果播放时间很短，调整延迟放置时间
        if (totalTicks < 20) {
            // Halves the duration but never goes below one tick: totalTicks 10 gives 5, while
            // totalTicks 1 gives 0, which is raised to 1.
            this.replaceDelayTicks = Math.max(1, totalTicks / 2);
        }
    }
    public GenerationTask(String taskId, String recordName, class_2338 targetPos,
                          int totalTicks, int totalBlocks, class_5321<class_1937> worldKey,
                          SpreadPattern spreadPattern, class_2338 centerPos, AreaRecord areaRecord,
                          String setName, boolean useSetBlocks, boolean useTwoPhaseGeneration) {
        this(taskId, recordName, targetPos, totalTicks, totalBlocks, worldKey,
                spreadPattern, centerPos, areaRecord, setName, useSetBlocks,
                useTwoPhaseGeneration, null);  // playerUUID为null

    }

    /**
     * 获取当前应放置的方块数量
     */
    public int getTargetBlockCount() {
        // With zero blocks the count is 0 whatever the tick.
        if (totalBlocks == 0) return 0;
        // The float cast keeps integer division from truncating progress to 0 before the last
        // tick.
        float progress = (float) currentTick / totalTicks;
        // Rounding up means the first tick already asks for a block: currentTick 5, totalTicks 20
        // and totalBlocks 10 give 0.25 * 10 = 2.5, so 3.
        return (int) Math.ceil(progress * totalBlocks);
    }

    /**
     * 检查是否所有方块都已放置
     */
    public boolean isAllBlocksPlaced() {
        // Two-phase mode tracks set and original placements in separate counters, so whichever has
        // reached the higher index decides completion.
        if (useSetBlocks && useTwoPhaseGeneration) {
            // 两阶段模式：集合方块或原始方块中较大的已放置索引达到最后索引
            int lastPlaced = Math.max(lastPlacedSetIndex, lastPlacedOriginalIndex);
            return lastPlaced >= totalBlocks - 1;
        } else {
            // 单阶段模式
            return lastPlacedIndex >= totalBlocks - 1;
        }
    }


    /**
     * 获取当前应该处于哪个阶段
     * @return 当前阶段，始终为0
     */
    public int getCurrentPhase() {
        // Returns 0 whatever the task state.
        return 0;
    }

    /**
     * 检查是否需要进入原始方块填充阶段
     * @return 是否应该进入第二阶段
     */
    public boolean shouldStartSecondPhase() {
        if (!useSetBlocks || !useTwoPhaseGeneration) {
            return false;
        }

        // Example: with totalTicks 100, the result is true from tick 40 on, and only until a
        // positive lastPlacedOriginalIndex is recorded.
        float progress = (float) currentTick / totalTicks;
        float setPlacementEndTime = 0.4f; // 集合方块放置阶段占总时间的40%

        // 在进入第二阶段且还没放置任何原始方块时返回true
        return progress >= setPlacementEndTime &&
                getLastPlacedOriginalIndex() < 0;
    }

    /**
     * 添加已放置方块信息（用于还原）
     */
    public void addPlacedBlock(class_2338 pos, class_2680 originalState) {
        // Appends to both lists together so that index i in each refers to the same block.
        placedBlocks.add(pos);
        originalStates.add(originalState);
    }

    /**
     * 更新任务tick
     */
    public void incrementTick() {
        if (!completed) {
            // Clamped so currentTick never passes totalTicks; after complete() the tick stops
            // changing.
            currentTick = Math.min(currentTick + 1, totalTicks);
        }
    }

    /**
     * 根据阶段获取对应的方块
     * @param index 方块索引
     * @param isSecondPhase 是否为第二阶段（放置原始方块）
     * @return 对应的方块记录
     */
    private BlockRecord getBlockForPhase(int index, boolean isSecondPhase) {
        // Without both set blocks and two phases, the phase flag is ignored and the sorted record
        // is used as is.
        if (!useSetBlocks || !useTwoPhaseGeneration) {
            return sortedBlocks.get(index);
        }

        if (isSecondPhase) {
            // 第二阶段：使用原始方块
            // 按世界坐标查找对应的原始方块
            class_2338 targetPos = this.targetPos.method_10081(sortedBlocks.get(index).getRelativePos());
            Integer originalIndex = originalBlockPositionMap.get(targetPos);

            // 返回原始方块，如果找不到则使用集合方块
            if (originalIndex != null && originalIndex < originalBlocks.size()) {
                return originalBlocks.get(originalIndex);
            } else {
                Reblock.LOGGER.warn("任务 {} 无法找到位置 {} 对应的原始方块，使用集合方块替代", taskId, targetPos);
                return sortedBlocks.get(index);
            }
        } else {
            // 第一阶段：使用集合方块
            List<String> setBlocks = SetBlockManager.getInstance().getSet(setName);
            if (setBlocks != null && !setBlocks.isEmpty()) {
                // Cycles through the set by index: index 7 with a set of 3 blocks uses set entry
                // 1.
                int setIndex = index % setBlocks.size();
                class_2248 block = SetBlockManager.getInstance().getBlockFromSet(setName, setIndex);
                if (block != null) {
                    // The new record keeps the sorted block's relative position but takes the
                    // state from the set block's method_9564.
                    return new BlockRecord(
                            sortedBlocks.get(index).getRelativePos(),
                            block.method_9564()
                    );
                }
            }
            // 如果无法从集合中获取方块，使用排序列表中的方块
            return sortedBlocks.get(index);
        }
    }

    public void setOriginalBlocks(List<BlockRecord> blocks) {
        // Stores the given list itself, so later changes to that list show through
        // getOriginalBlocks.
        this.originalBlocks = blocks;
        // 预构建位置映射
        originalBlockPositionMap.clear();
        for (int i = 0; i < blocks.size(); i++) {
            // If two records share a position, the later index overwrites the earlier one in the
            // map.
            class_2338 pos = this.targetPos.method_10081(blocks.get(i).getRelativePos());
            originalBlockPositionMap.put(pos, i);
        }
    }

    /**
     * 记录方块放置时间
     * @param index 方块索引
     * @param currentTick 当前tick
     */
    public void markBlockPlacedTime(int index, long currentTick) {
        // 记录方块放置时间
        blockPlacedTimes.put(index, currentTick);
    }

    /**
     * 获取替换计划
     */
    public Map<Integer, Integer> getBlockReplaceSchedule() {
        // Returns the live concurrent map, so callers schedule and remove replacements directly on
        // it.
        return blockReplaceSchedule;
    }

    /**
     * 设置延迟放置时间
     * @param ticks 延迟时间（tick）
     */
    public void setReplaceDelayTicks(int ticks) {
        // Example: 300 becomes 200 and -5 becomes 0.
        this.replaceDelayTicks = Math.max(0, Math.min(ticks, 200)); // 限制在0-10秒之间
    }

    public int getReplaceDelayTicks() {
        return replaceDelayTicks;
    }

    public Queue<Integer> getImmediateReplaceQueue() {
        return immediateReplaceQueue;
    }
    /**
     * 获取需要修改的方块索引
     */
    public Set<Integer> getModifiedBlocks() {
        return modifiedBlocks;
    }

    /**
     * 检查是否有计划中的替换
     */
    public boolean hasScheduledReplacements() {
        // True while either a delayed or an immediate replacement is still pending.
        return !blockReplaceSchedule.isEmpty() || !immediateReplaceQueue.isEmpty();
    }

    /**
     * 检查特定索引是否有计划中的替换
     */
    public boolean isReplacementScheduled(int blockIndex) {
        // contains on the queue scans it element by element.
        return blockReplaceSchedule.containsKey(blockIndex) ||
                immediateReplaceQueue.contains(blockIndex);
    }

    public String getSnapshotName() {
        return snapshotName;
    }
    public void setSnapshotName(String name) {
        this.snapshotName = name;
    }
    public float getDurationSeconds() {
        // Counts 20 ticks per second: 100 ticks give 5.0 seconds.
        return totalTicks / 20.0f;
    }
    public long getTaskStartTime() {
        return taskStartTime;
    }

    public void setTaskStartTime(long startTime) {
        this.taskStartTime = startTime;
    }
    public Map<Integer, class_2338> getSetBlockPositions() {
        // The field is not final, so this guard recreates it if it is ever null, and callers
        // always get a map.
        if (setBlockPositions == null) {
            setBlockPositions = new HashMap<>();
        }
        return setBlockPositions;
    }
    public Set<class_2338> getPhase1BlockPositions() {
        return phase1BlockPositions;
    }
    // Getters and setters
    public String getTaskId() { return taskId; }

    public String getRecordName() { return recordName; }

    public class_2338 getTargetPos() { return targetPos; }

    public int getTotalTicks() { return totalTicks; }

    public int getCurrentTick() { return currentTick; }

    public int getTotalBlocks() { return totalBlocks; }

    public int getLastPlacedIndex() { return lastPlacedIndex; }

    public boolean isCompleted() { return completed; }

    /**
     * Once set, incrementTick stops advancing currentTick.
     */
    public void complete() { this.completed = true; }

    public SpreadPattern getSpreadPattern() { return spreadPattern; }

    public class_5321<class_1937> getWorldKey() { return worldKey; }

    public String getSetName() { return setName; }

    public boolean useSetBlocks() { return useSetBlocks; }

    public boolean useTwoPhaseGeneration() { return useTwoPhaseGeneration; }

    /**
     * Must be set before getBlockForPhase runs, since every path there reads sortedBlocks.
     */
    public void setSortedBlocks(List<BlockRecord> blocks) { this.sortedBlocks = blocks; }

    public List<BlockRecord> getSortedBlocks() { return sortedBlocks; }

    public List<BlockRecord> getOriginalBlocks() { return originalBlocks; }

    public long getCompleteTick() { return completeTick; }
    public void setCompleteTick(long tick) { this.completeTick = tick; }

    public List<class_2338> getPlacedBlocks() { return placedBlocks; }

    public List<class_2680> getOriginalStates() { return originalStates; }

    public void setLastPlacedIndex(int index) { this.lastPlacedIndex = index; }
    public Map<Integer, Integer> getSetBlockPlacementTimes() {
        if (setBlockPlacementTimes == null) {
            setBlockPlacementTimes = new HashMap<>();
        }
        return setBlockPlacementTimes;
    }
    public int getLastPlacedSetIndex() {
        return lastPlacedSetIndex;
    }

    public void setLastPlacedSetIndex(int index) {
        this.lastPlacedSetIndex = index;
    }

    public int getLastPlacedOriginalIndex() {
        return lastPlacedOriginalIndex;
    }

    public void setLastPlacedOriginalIndex(int index) {
        this.lastPlacedOriginalIndex = index;
    }

    public Set<Integer> getReplacedBlocks() {
        return replacedBlocks;
    }
    public Map<Integer, Long> getBlockPlacedTimes() { return blockPlacedTimes; }
    public class_2338 getCenterPos() { return centerPos; }

    public AreaRecord getAreaRecord() { return areaRecord; }

    public String getPlayerUUID() {
        return playerUUID;
    }
}
