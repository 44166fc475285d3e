/*
 * Runs timed block-generation tasks that rebuild a stored area record at a target position, a
 * share of its blocks each server tick. startNewTask sorts the record's blocks by a spread
 * pattern, builds a GenerationTask and registers it in activeTasks. tick, called with a world,
 * advances each task of that world: it places the blocks that are due, either directly or as
 * falling blocks, and for two-phase set tasks it later swaps each placed block to its original
 * state after a fixed delay. Per-task state lives in concurrent maps keyed by task id, which
 * cleanupTaskData drops when a task completes or is cleared. A completed task moves from
 * activeTasks to completedTasks, and cleanupTask can still roll its placed blocks back from there.
 */
package com.dorneto.Reblock.managers;

import com.dorneto.Reblock.Reblock;
import com.dorneto.Reblock.blocks.TexturePackBlocks;
import com.dorneto.Reblock.data.AreaRecord;
import com.dorneto.Reblock.data.BlockRecord;
import com.dorneto.Reblock.data.FallingPattern;
import com.dorneto.Reblock.data.GenerationTask;
import com.dorneto.Reblock.data.SpreadPattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

/**
 * Process-wide singleton reached through getInstance; per-task progress advances inside tick and
 * the handlers it calls.
 */
public class GenerationManager {
    /**
     * Created lazily by getInstance on first use.
     */
    private static GenerationManager instance;

    private static final int BASE_BLOCKS_PER_TICK = 2000;
    private static final int BASE_REPLACEMENTS_PER_TICK = 3000;
    /**
     * Ticks between placing a block and its scheduled replacement: 20 ticks is one second at the
     * 20 ticks per second that startNewTask uses to convert seconds. Falling tasks also add it to
     * their time limit.
     */
    private static final int DEFAULT_REPLACE_DELAY_TICKS = 20;
    /**
     * An index whose retry count exceeds this is skipped. The count rises only when
     * replaceSingleBlock throws and is reset on success.
     */
    private static final int MAX_RETRY_COUNT = 20;
    private static final int MISSING_BLOCK_SCAN_INTERVAL = 100;
    private static final float PROGRESS_TOLERANCE = 0.01f;

    /**
     * Tasks still advanced by tick, keyed by task id.
     */
    private final Map<String, GenerationTask> activeTasks = new ConcurrentHashMap<>();
    /**
     * Finished tasks, kept so getTask and cleanupTask can still find them and roll them back until
     * they are cleared.
     */
    private final Map<String, GenerationTask> completedTasks = new ConcurrentHashMap<>();
    /**
     * Counter part of each task id, so two tasks for the same record started in the same
     * millisecond still get distinct ids.
     */
    private final AtomicInteger taskIdGenerator = new AtomicInteger(0);

    /**
     * Per task: block index to the game tick at or after which that index is due for replacement.
     * Entries leave once the index is replaced.
     */
    private final Map<String, Map<Integer, Integer>> taskScheduleMap = new ConcurrentHashMap<>();
    /**
     * Per task: indexes already replaced. Its size is the replaced count that tick compares with
     * totalBlocks.
     */
    private final Map<String, Set<Integer>> taskReplacedMap = new ConcurrentHashMap<>();
    /**
     * Per task: block index to the number of failed replacement attempts.
     */
    private final Map<String, Map<Integer, Integer>> taskRetryMap = new ConcurrentHashMap<>();
    /**
     * Per task: name of the snapshot taken at start, if one was taken.
     */
    private final Map<String, String> taskSnapshotMap = new ConcurrentHashMap<>();
    /**
     * Falling (refill) tasks only: taskId to the drop height, to the falling pattern, to the number
     * of blocks released so far, to block index to its height above its target while it falls, and
     * to the cells its falling blocks are drawn in.
     */
    private final Map<String, Integer> taskFallingHeights = new ConcurrentHashMap<>();
    private final Map<String, FallingPattern> taskFallingPatterns = new ConcurrentHashMap<>();
    private final Map<String, Integer> taskFallingReleased = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, Integer>> taskFallingBlocks = new ConcurrentHashMap<>();
    private final Map<String, Set<class_2338>> taskFallingCells = new ConcurrentHashMap<>();

    /**
     * Two daemon worker threads for chunk preloading at task start, so they never keep the JVM
     * alive on their own; shutdown stops them.
     */
    private final ExecutorService asyncExecutor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Reblock-Async-Worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Wall-clock start per task, used for the duration that completeTask logs.
     */
    private final Map<String, Long> taskStartTimes = new ConcurrentHashMap<>();

    /**
     * Absolute position of each record block at the target, in record order, as computed at start.
     */
    private final Map<String, List<class_2338>> taskCachedAbsPositions = new ConcurrentHashMap<>();

    /**
     * Log templates; the logger fills the {} slots in argument order.
     */
    private static final String LOG_TASK_START = "[双阶段调试] 任务 {} 启动: 模式={}, 集合={}, 双阶段={}, 时长={}s, 总方块={}";
    private static final String LOG_TASK_PROGRESS = "[双阶段调试] 任务 {} 进度: 放置 {}/{} | 替换 {}/{} | 待替换 {} | 当前Tick {} / {}";
    private static final String LOG_SCHEDULE_REPLACE = "[双阶段调试] 任务 {} 安排替换 index={} → Tick {} (放置Tick {})";
    private static final String LOG_ENTER_REPLACE = "[双阶段调试] 任务 {} 进入替换流程: 待替换{}个 | 已替换{}个";
    private static final String LOG_REPLACE_SUCCESS = "[双阶段调试] 任务 {} 成功替换 index={} @ {} (原始方块: {})";
    private static final String LOG_REPLACE_BATCH = "[双阶段调试] 任务 {} 批量替换: 成功{}个 / 尝试{}个 | 剩余待替换{}个";
    private static final String LOG_TASK_COMPLETE = "[双阶段调试] 任务 {} 完成: 放置{}个 | 替换{}个 | 耗时{}秒";
    private static final String ERR_TASK_NO_RECORD = "任务启动失败：记录 {} 不存在或无方块";

    private static final String LOG_SORT_VALIDATE = "[排序验证] 任务 {} {}: {}";
    private static final String LOG_PATTERN_INFO = "[模式信息] 任务 {} 使用模式: {} (ID: {})";
    private static final String LOG_BLOCK_ORDER_SAMPLE = "[方块顺序] 任务 {} 前{}个方块相对位置: ";
    private static final String LOG_POS_CONSISTENCY = "[位置一致性] 任务 {} 验证: {}";
    private static final String LOG_REBUILD_LIST = "[列表重建] 任务 {} 重建{}列表，新长度={}";
    private static final String LOG_TEXTURE_PACK_APPLY = "[材质包] 任务 {} 玩家 {}: 方块 {} → {} (材质包: {})";
   private static final String LOG_TEXTURE_PACK_DEFAULT = "[材质包] 任务 {} 玩家 {} 使用默认材质包";
   
   /**
    * Private, so the only instance comes from getInstance.
    */
   private GenerationManager() {}

    /**
     * Synchronized so two first-time callers cannot create two instances.
     */
    public static synchronized GenerationManager getInstance() {
        if (instance == null) instance = new GenerationManager();
        return instance;
    }

    /**
     * Advances by one tick every active task whose world key matches this world. Each tick it logs
     * progress every 40 ticks, places the blocks due, runs the replacements due, and completes the
     * task once the rule below holds. It loops over a copy of activeTasks because completeTask
     * removes entries during the loop.
     */
    public void tick(class_3218 world) {
        List<GenerationTask> tasks = new ArrayList<>(activeTasks.values());

        for (GenerationTask task : tasks) {
            // Tasks of other worlds are skipped and not advanced by this call.
            if (!task.getWorldKey().equals(world.method_27983())) continue;

            // The counter is incremented before it is read, so the first tick sees currentTick 1
            // and the linear schedule already places its first share.
            task.incrementTick();
            int currentTick = task.getCurrentTick();
            int totalTicks = task.getTotalTicks();
            int totalBlocks = task.getTotalBlocks();

            // Placed count is the last placed index plus one: index 49 means blocks 0 to 49, 50 in
            // all.
            int placedSoFar = task.getLastPlacedIndex() + 1;
            int replacedSoFar = getReplacedBlocksCount(task);
            // Scheduled but not yet replaced indexes; this count only feeds the log.
            int pendingReplace = getTaskScheduleMap(task.getTaskId()).size();
            // Every 40 ticks, two seconds at 20 ticks per second.
            if (currentTick % 40 == 0) {
                Reblock.LOGGER.info(LOG_TASK_PROGRESS,
                        task.getTaskId(),
                        placedSoFar, totalBlocks,
                        replacedSoFar, totalBlocks,
                        pendingReplace,
                        currentTick, totalTicks);
            }

            // A task is a falling refill exactly when the falling overload of startNewTask stored
            // a height for it.
            if (taskFallingHeights.containsKey(task.getTaskId())) {
                handleFallingGeneration(world, task);
            } else {
                handleNormalGeneration(world, task);
            }

            // Replacement needs two-phase mode, set blocks and a set name. processReplacements
            // then chooses the two-phase path.
            boolean hasReplacementPass = task.useTwoPhaseGeneration() && task.useSetBlocks() && task.getSetName() != null;
            if (hasReplacementPass) {
                processReplacements(world, task);
            }

            // These flags use the counts read at the start of this tick, before this tick's
            // placement and replacement. A task therefore completes at the earliest on the tick
            // after its last block lands. The time limit is twice the planned duration: 5 s gives
            // 100 ticks, so the cutoff is 200 game ticks after the start (currentTick stops at
            // totalTicks, so game time counts it). A two-phase refill's last block lands up to its
            // drop height after release and is swapped the replacement delay after that, so its
            // limit counts both. Even then, the task completes only once every block is placed.
            // A task without the replacement pass counts as replaced.
            boolean isAllPlaced = placedSoFar >= totalBlocks;
            boolean isAllReplaced = replacedSoFar >= totalBlocks || !hasReplacementPass;
            long timeLimit = totalTicks * 2L;
            if (task.useTwoPhaseGeneration() && taskFallingHeights.containsKey(task.getTaskId())) {
                timeLimit += taskFallingHeights.get(task.getTaskId()) + DEFAULT_REPLACE_DELAY_TICKS;
            }
            boolean isTimeUp = world.method_8510() - task.getTaskStartTime() >= timeLimit;

            // A task that is still placing never completes on time alone; isTimeUp only stops the
            // wait for replacements.
            if ((isAllPlaced && isAllReplaced) || (isTimeUp && isAllPlaced)) {
                completeTask(task, world);
            }
        }
    }

    /**
     * Places the blocks due on a linear schedule: by tick t of T, floor(total * t / T) blocks
     * should be down. For example, 1000 blocks over 100 ticks at tick 37 give a target of 370;
     * with 350 placed, indexes 350 to 369 are placed this tick.
     */
    private void handleNormalGeneration(class_3218 world, GenerationTask task) {
        int total = task.getTotalBlocks();
        int placed = task.getLastPlacedIndex() + 1;
        if (placed >= total) return;

        int currentTick = task.getCurrentTick();
        // Guards the division even though startNewTask already makes totalTicks at least 1.
        int totalTicks = Math.max(1, task.getTotalTicks());
        // Double arithmetic keeps total * currentTick from overflowing int on large records.
        int targetIndex = (int) ((double) total * currentTick / totalTicks);
        int endIndex = Math.min(targetIndex, total);
        // Forces at least one block per tick while any remain, so a target that rounds to the
        // placed count still progresses. For example, 10 blocks over 100 ticks place one per tick
        // and finish by tick 10.
        if (endIndex <= placed) endIndex = placed + 1;

        if (endIndex > placed) {
            placeBlocksNormal(world, task, placed, endIndex);
        }
    }

    /**
     * Releases blocks in play's order and on play's linear schedule (WHOLE_BLOCK all on the first
     * tick). A released block shows height cells above its target and moves down one cell a tick,
     * drawn only into air; on reaching its target it is placed as play places it. All fall the same
     * height, so they land in the order they were released.
     */
    private void handleFallingGeneration(class_3218 world, GenerationTask task) {
        String taskId = task.getTaskId();
        List<BlockRecord> sortedBlocks = task.getSortedBlocks();
        int total = Math.min(task.getTotalBlocks(), sortedBlocks.size());
        // Index to remaining height above the target, for each block released but not yet landed.
        Map<Integer, Integer> falling = taskFallingBlocks.computeIfAbsent(taskId, k -> new ConcurrentHashMap<>());
        // Last tick's drawn cells are cleared first, so each block can be redrawn one cell lower
        // below and no stale copies remain.
        removeFallingBlocks(world, taskId);

        int landed = 0;
        Iterator<Map.Entry<Integer, Integer>> it = falling.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            // A block at height 1 or less lands this tick. Height 5 released on tick 3 is drawn at
            // 5, 4, 3, 2, 1 on ticks 3 to 7 and placed on tick 8.
            if (entry.getValue() <= 1) {
                it.remove();
                landed++;
            } else {
                entry.setValue(entry.getValue() - 1);
            }
        }
        // Only a count of landed blocks is kept. Placing indexes placed to placed + landed relies
        // on landings following release order, which matches index order, so these are exactly the
        // entries removed above.
        if (landed > 0) {
            int placed = task.getLastPlacedIndex() + 1;
            placeBlocksNormal(world, task, placed, placed + landed);
        }

        // Released count persists across ticks; every index below it is either falling or already
        // landed.
        int released = taskFallingReleased.getOrDefault(taskId, 0);
        if (released < total) {
            // WHOLE_BLOCK releases everything at once. Other patterns follow play's floor(total *
            // tick / totalTicks) curve.
            int targetIndex = taskFallingPatterns.get(taskId) == FallingPattern.WHOLE_BLOCK ? total
                    : (int) ((double) total * task.getCurrentTick() / Math.max(1, task.getTotalTicks()));
            // Releases at least one block per tick while any remain, and never goes past total.
            int endIndex = Math.min(Math.max(targetIndex, released + 1), total);
            for (int i = released; i < endIndex; i++) {
                // New blocks start at the full drop height and are drawn at that height on this
                // same tick.
                falling.put(i, taskFallingHeights.get(taskId));
            }
            taskFallingReleased.put(taskId, endIndex);
        }

        Set<class_2338> cells = taskFallingCells.computeIfAbsent(taskId, k -> ConcurrentHashMap.newKeySet());
        for (Map.Entry<Integer, Integer> entry : falling.entrySet()) {
            // A falling block shows the state it will be placed with; null or air states draw
            // nothing.
            class_2680 state = getSetBlockState(task, entry.getKey());
            if (state == null || state.method_26215()) continue;
            class_2338 cell = task.getTargetPos().method_10081(sortedBlocks.get(entry.getKey()).getRelativePos())
                    .method_10069(0, entry.getValue(), 0);
            // Only cells that are air and accept the write are recorded, so removeFallingBlocks,
            // which sets every recorded cell to air, touches only cells this task filled.
            if (world.method_8320(cell).method_26215() && world.method_8652(cell, getTexturedBlockState(task, state), 3)) {
                cells.add(cell);
            }
        }
    }

    /**
     * Turns the cells a falling task's blocks are drawn in back to air.
     */
    private void removeFallingBlocks(class_3218 world, String taskId) {
        // The set is removed rather than just read, so a second call before the next redraw finds
        // nothing to clear.
        Set<class_2338> cells = taskFallingCells.remove(taskId);
        if (cells == null) return;
        for (class_2338 cell : cells) {
            // Flag 3 matches the flag used when placing, notifying neighbors and clients.
            world.method_8652(cell, class_2246.field_10124.method_9564(), 3);
        }
    }

    /**
     * Places sorted indexes from startIndex up to endIndex, exclusive and clipped to the list
     * size. For each index it records the cell's prior state on the task for rollback, writes the
     * set or record state with the player's texture pack applied, and schedules the index for
     * replacement. Both the linear and the falling handler call it with startIndex equal to the
     * placed count.
     */
    private void placeBlocksNormal(class_3218 world, GenerationTask task, int startIndex, int endIndex) {
        List<BlockRecord> sortedBlocks = task.getSortedBlocks();
        if (sortedBlocks == null || sortedBlocks.isEmpty()) {
            Reblock.LOGGER.info(LOG_SORT_VALIDATE, task.getTaskId(), "sortedBlocks为空", "跳过放置");
            return;
        }

        int actualEnd = Math.min(endIndex, sortedBlocks.size());
        long currentTick = world.method_8510();
        String taskId = task.getTaskId();

        SpreadPattern pattern = task.getSpreadPattern();

        // Pattern and the first ten relative positions are logged once, on the call that starts at
        // index 0.
        if (startIndex == 0) {
            Reblock.LOGGER.info(LOG_PATTERN_INFO,
                    taskId, pattern.name(), pattern.getId());

            StringBuilder samplePositions = new StringBuilder();
            for (int i = 0; i < Math.min(10, sortedBlocks.size()); i++) {
                class_2338 relPos = sortedBlocks.get(i).getRelativePos();
                samplePositions.append(String.format("(%d,%d,%d) ",
                        relPos.method_10263(), relPos.method_10264(), relPos.method_10260()));
            }
            Reblock.LOGGER.info(LOG_BLOCK_ORDER_SAMPLE + samplePositions.toString(),
                    taskId, Math.min(10, sortedBlocks.size()));
        }

        int placedCount = 0;

        for (int i = startIndex; i < actualEnd; i++) {
            BlockRecord blockRecord = sortedBlocks.get(i);
            class_2338 relativePos = blockRecord.getRelativePos();
            class_2338 absolutePos = task.getTargetPos().method_10081(relativePos);

            try {
                // Prior state is captured before the write so cleanupTask can restore it; the cell
                // is recorded even when the write below is skipped.
                class_2680 originalState = world.method_8320(absolutePos);
                task.addPlacedBlock(absolutePos, originalState);

                // With a set, set blocks cycle by index; otherwise the record's own state is used.
                class_2680 setState = getSetBlockState(task, i);
                if (setState != null && !setState.method_26215()) {
                    setState = getTexturedBlockState(task, setState);
                }

                // Null and air states are not written and the cell keeps its state, but the index
                // is still scheduled and counted as placed.
                if (setState != null && !setState.method_26215()) {
                    world.method_8652(absolutePos, setState, 3);
                }

                // Scheduled from world game time rather than the task's tick counter, because
                // processReplacements compares against game time.
                scheduleBlockReplacement(task, i, currentTick);
                placedCount++;

                if (placedCount % 100 == 0) {
                    Reblock.LOGGER.debug("任务 {} 已放置 {} 个方块 (索引: {})",
                            taskId, placedCount, i);
                }

            } catch (Exception e) {
                Reblock.LOGGER.error("任务 {} 放置方块失败 index={} @ {}",
                        taskId, i, absolutePos, e);
            }
        }

        // lastPlacedIndex advances to the highest index tried, so an index whose placement threw
        // is skipped and no placed cell is placed, or recorded for rollback, a second time.
        task.setLastPlacedIndex(actualEnd - 1);

        // When every index from startIndex to the end of the list succeeded, markAllBlocksPlaced
        // moves the placed index to totalBlocks - 1.
        if (startIndex + placedCount >= sortedBlocks.size()) {
            markAllBlocksPlaced(task);
            Reblock.LOGGER.info("任务 {} 所有方块放置完成，总数量={}",
                    taskId, sortedBlocks.size());
        }
    }

    /**
     * Starts a play task from a stored record and returns the new task id, or null when the record
     * is missing or has no blocks. It converts seconds to ticks and sorts the record's blocks by
     * the pattern; two-phase set tasks also get their originals sorted the same way. It may then
     * take a snapshot of the target box, and it registers the task only after all of that, so tick
     * never sees it half built.
     */
    public String startNewTask(String recordName, class_3218 world, class_2338 targetPos,
                               float seconds, int patternId, String setName,
                               boolean useSetBlocks, boolean useTwoPhaseGeneration, String playerUUID) {

        AreaRecord record = RecordManager.getInstance().getRecord(recordName);
        if (record == null || record.getBlockCount() == 0) {
            Reblock.LOGGER.error(ERR_TASK_NO_RECORD, recordName);
            return null;
        }

        // Center of the record's bounding box at the target, by integer halves: min 0 and max 9 on
        // an axis give an offset of 4.
        class_2338 center = new class_2338(
                targetPos.method_10263() + (record.getMaxX() + record.getMinX()) / 2,
                targetPos.method_10264() + (record.getMaxY() + record.getMinY()) / 2,
                targetPos.method_10260() + (record.getMaxZ() + record.getMinZ()) / 2
        );

        // Id joins the record name, the counter and wall-clock milliseconds.
        String taskId = "task_" + recordName + "_" + taskIdGenerator.getAndIncrement() + "_" + System.currentTimeMillis();

        int totalBlocks = record.getBlockCount();
        // 20 ticks per second, rounded, at least 1: 2.5 s gives 50 ticks and 0.01 s gives 1.
        int totalTicks = Math.max(1, Math.round(seconds * 20));
        SpreadPattern pattern = SpreadPattern.fromId(patternId);
        List<BlockRecord> allBlocks = new ArrayList<>(record.getBlocks());
        List<class_2338> absPositions = new ArrayList<>();
        for (BlockRecord br : allBlocks) {
            absPositions.add(targetPos.method_10081(br.getRelativePos()));
        }

        // Chunk loading runs on a worker thread and is not awaited; setup continues at once.
        asyncExecutor.submit(() -> {
            preLoadChunks(world, absPositions);
        });
        taskCachedAbsPositions.put(taskId, absPositions);
        // Second copy of the record's blocks. Unless the two-phase branch replaces it, it stays in
        // record order and becomes the task's original list.
        List<BlockRecord> originalBlocks = new ArrayList<>(record.getBlocks());
        List<BlockRecord> sortedBlocks;

        // Two-phase set tasks need two lists in one position order: the set list drives placement
        // and the original list drives replacement, both read at the same sorted index.
        if (useTwoPhaseGeneration && useSetBlocks) {
            Reblock.LOGGER.info("任务 {} 双阶段生成，原始方块也按模式 {} 排序", taskId, patternId);
            // Sorted with no set and set blocks off, so the list keeps the record's own states.
            List<BlockRecord> sortedOriginalBlocks = PatternProcessor.sortBlocksForNormal(
                    new ArrayList<>(originalBlocks), record, patternId, null, false);
            List<BlockRecord> sortedSetBlocks = PatternProcessor.sortBlocksForNormal(
                    new ArrayList<>(originalBlocks), record, patternId, setName, useSetBlocks);

            // Both sorts must yield the same position order, otherwise the lists are rebuilt from the original order
            boolean orderConsistent = true;
            // Only the common prefix of the two lists is compared.
            int compareSize = Math.min(sortedOriginalBlocks.size(), sortedSetBlocks.size());
            for (int i = 0; i < compareSize; i++) {
                class_2338 origPos = sortedOriginalBlocks.get(i).getRelativePos();
                class_2338 setPos = sortedSetBlocks.get(i).getRelativePos();
                if (!origPos.equals(setPos)) {
                    orderConsistent = false;
                    Reblock.LOGGER.warn(LOG_POS_CONSISTENCY, taskId,
                            String.format("index=%d 位置不一致: 原始=%s, 集合=%s", i, origPos, setPos));
                }
            }

            if (!orderConsistent) {
                Reblock.LOGGER.error(LOG_POS_CONSISTENCY, taskId, "位置顺序不一致，强制重新构建列表");
                // The rebuild takes the original sort's position order as the order for both
                // lists.
                List<class_2338> positionOrder = new ArrayList<>();
                for (BlockRecord br : sortedOriginalBlocks) {
                    positionOrder.add(br.getRelativePos());
                }
                // Relative position to record block; if two records share a position, the later
                // one wins.
                Map<class_2338, BlockRecord> originalPosMap = new HashMap<>();
                for (BlockRecord br : originalBlocks) {
                    originalPosMap.put(br.getRelativePos(), br);
                }
                List<BlockRecord> rebuiltOriginal = new ArrayList<>();
                for (class_2338 pos : positionOrder) {
                    BlockRecord br = originalPosMap.get(pos);
                    if (br != null) rebuiltOriginal.add(br);
                }
                List<BlockRecord> rebuiltSetBlocks = new ArrayList<>();
                List<String> setBlockList = SetBlockManager.getInstance().getSet(setName);
                for (int i = 0; i < positionOrder.size(); i++) {
                    class_2338 pos = positionOrder.get(i);
                    BlockRecord originalBr = originalPosMap.get(pos);
                    if (originalBr != null) {
                        class_2680 setState;
                        if (setBlockList == null || setBlockList.isEmpty()) {
                            setState = originalBr.getState();
                        } else {
                            // Set blocks cycle with the sorted index: a 3-entry set gives indexes
                            // 0, 1, 2, 3 the entries 0, 1, 2, 0.
                            int setIndex = i % setBlockList.size();
                            class_2248 block = SetBlockManager.getInstance().getBlockFromSet(setName, setIndex);
                            // A set entry that yields no block falls back to the record's own
                            // state.
                            setState = (block != null) ? block.method_9564() : originalBr.getState();
                        }
                        rebuiltSetBlocks.add(new BlockRecord(pos, setState));
                    }
                }
                sortedOriginalBlocks = rebuiltOriginal;
                sortedSetBlocks = rebuiltSetBlocks;
                Reblock.LOGGER.info(LOG_REBUILD_LIST, taskId, "原始方块", sortedOriginalBlocks.size());
                Reblock.LOGGER.info(LOG_REBUILD_LIST, taskId, "集合方块", sortedSetBlocks.size());
            }

            originalBlocks = sortedOriginalBlocks;
            sortedBlocks = sortedSetBlocks;
        } else {
            // Single sort of a copy; originalBlocks keeps the record order.
            sortedBlocks = PatternProcessor.sortBlocksForNormal(
                    new ArrayList<>(originalBlocks), record, patternId, setName, useSetBlocks);
        }

        // totalBlocks is the record's block count, which can differ from the sorted list size;
        // placement clips to the list.
        GenerationTask task = new GenerationTask(
                taskId, recordName, targetPos, totalTicks, totalBlocks,
                world.method_27983(), pattern, center, record,
                setName, useSetBlocks, useTwoPhaseGeneration, playerUUID
        );


        task.setSortedBlocks(sortedBlocks);
        task.setOriginalBlocks(originalBlocks);

        // Diagnostic log of the first five positions of each list, used to compare both orders.
        if (!sortedBlocks.isEmpty()) {
            Reblock.LOGGER.info("=== 任务 {} 排序验证 ===", taskId);
            Reblock.LOGGER.info("模式: {} (ID: {})", pattern.name(), patternId);
            Reblock.LOGGER.info("生成模式: {}", useTwoPhaseGeneration && useSetBlocks ? "双阶段" : "普通");
            Reblock.LOGGER.info("方块总数: {}", sortedBlocks.size());
            Reblock.LOGGER.info("发起玩家UUID: {}", playerUUID != null ? playerUUID : "无");
            Reblock.LOGGER.info("--- 集合方块位置（前5个） ---");
            for (int i = 0; i < Math.min(5, sortedBlocks.size()); i++) {
                class_2338 pos = sortedBlocks.get(i).getRelativePos();
                Reblock.LOGGER.info("index {}: ({}, {}, {})", i, pos.method_10263(), pos.method_10264(), pos.method_10260());
            }
            if (useTwoPhaseGeneration && useSetBlocks && !originalBlocks.isEmpty()) {
                Reblock.LOGGER.info("--- 原始方块位置（前5个） ---");
                for (int i = 0; i < Math.min(5, originalBlocks.size()); i++) {
                    class_2338 pos = originalBlocks.get(i).getRelativePos();
                    Reblock.LOGGER.info("index {}: ({}, {}, {})", i, pos.method_10263(), pos.method_10264(), pos.method_10260());
                }
            }
            Reblock.LOGGER.info("=== 排序验证结束 ===");
        }

        // The snapshot is taken before the task is registered, so it captures the area before any
        // block is placed.
        handleSnapshotCreation(world, task, record, taskId);

        Reblock.LOGGER.info(LOG_TASK_START,
                taskId, pattern.name(), setName,
                useTwoPhaseGeneration, seconds, totalBlocks);
        taskStartTimes.put(taskId, System.currentTimeMillis());
        // Game-time start tick; tick measures its time limit from this value.
        task.setTaskStartTime(world.method_8510());
        // Registered last, so the task reaches tick only after its lists and snapshot are set.
        activeTasks.put(taskId, task);

        return taskId;
    }


    /**
     * Play, or with falling set a refill: started like play, ordered by the falling pattern of the
     * same name (CENTER_OUT is 8 there and 7 in SpreadPattern), its blocks dropped from height.
     */
    public String startNewTask(String recordName, class_3218 world, class_2338 targetPos,
                               float seconds, int patternId, boolean falling, int fallingPatternId, int height,
                               String setName, boolean useSetBlocks, boolean useTwoPhaseGeneration, String playerUUID) {
        if (!falling) {
            return startNewTask(recordName, world, targetPos, seconds, patternId, setName,
                    useSetBlocks, useTwoPhaseGeneration, playerUUID);
        }
        FallingPattern fallingPattern = FallingPattern.fromId(fallingPatternId);
        // Any falling pattern other than CENTER_OUT passes its own id unchanged as the sort
        // pattern id.
        int sortPattern = fallingPattern == FallingPattern.CENTER_OUT ? SpreadPattern.CENTER_OUT.getId() : fallingPattern.getId();
        String taskId = startNewTask(recordName, world, targetPos, seconds, sortPattern, setName,
                useSetBlocks, useTwoPhaseGeneration, playerUUID);
        // Falling state is attached only after a successful start; tick reads the height map to
        // choose falling generation.
        if (taskId != null) {
            taskFallingHeights.put(taskId, height);
            taskFallingPatterns.put(taskId, fallingPattern);
        }
        return taskId;
    }

    /**
     * Same as the main overload with no player, so the texture pack step returns states unchanged.
     */
    public String startNewTask(String recordName, class_3218 world, class_2338 targetPos,
                               float seconds, int patternId, String setName,
                               boolean useSetBlocks, boolean useTwoPhaseGeneration) {
        return startNewTask(recordName, world, targetPos, seconds, patternId, setName,
                useSetBlocks, useTwoPhaseGeneration, null);
    }

    /**
     * Logs the first five sorted positions next to the expected direction. For ids 1 and 2 it
     * warns when the first and last blocks' Y values run against the pattern: id 1 expects first Y
     * >= last Y, and id 2 expects first Y <= last Y. Lists with fewer than two blocks are not
     * checked.
     */
    private void validatePatternSorting(String taskId, int patternId, List<BlockRecord> sortedBlocks) {
        if (sortedBlocks.size() < 2) return;

        List<String> positions = new ArrayList<>();
        for (int i = 0; i < Math.min(5, sortedBlocks.size()); i++) {
            class_2338 pos = sortedBlocks.get(i).getRelativePos();
            positions.add(String.format("(%d,%d,%d)", pos.method_10263(), pos.method_10264(), pos.method_10260()));
        }

        String expectedDirection = getPatternDirection(patternId);
        Reblock.LOGGER.info("模式{} 期望方向: {}，实际前5个位置: {}",
                patternId, expectedDirection, String.join(" → ", positions));

        if (patternId == 1 || patternId == 2) {
            int firstY = sortedBlocks.get(0).getRelativePos().method_10264();
            int lastY = sortedBlocks.get(sortedBlocks.size() - 1).getRelativePos().method_10264();

            if (patternId == 1) {
                if (firstY < lastY) {
                    Reblock.LOGGER.warn("警告：TOP_DOWN模式但Y值从{}到{}（应该从高到低）", firstY, lastY);
                }
            } else {
                if (firstY > lastY) {
                    Reblock.LOGGER.warn("警告：BOTTOM_UP模式但Y值从{}到{}（应该从低到高）", firstY, lastY);
                }
            }
        }
    }

    /**
     * Direction label per pattern id 0 to 7 for the validation log; any other id gets a fallback
     * label.
     */
    private String getPatternDirection(int patternId) {
        switch (patternId) {
            case 0: return "随机扩散";
            case 1: return "从上到下 (Y递减)";
            case 2: return "从下到上 (Y递增)";
            case 3: return "从左到右 (X递增)";
            case 4: return "从右到左 (X递减)";
            case 5: return "从前往后 (Z递增)";
            case 6: return "从后往前 (Z递减)";
            case 7: return "从中心向外";
            default: return "未知";
        }
    }




    /**
     * A block placed at game tick 1000 is due at 1020. The sum is narrowed to int, and scheduling
     * an index again overwrites its earlier due tick.
     */
    private void scheduleBlockReplacement(GenerationTask task, int blockIndex, long placementTick) {
        String taskId = task.getTaskId();
        int scheduleTick = (int) (placementTick + DEFAULT_REPLACE_DELAY_TICKS);
        getTaskScheduleMap(taskId).put(blockIndex, scheduleTick);
        if (Reblock.LOGGER.isDebugEnabled()) {
            Reblock.LOGGER.debug(LOG_SCHEDULE_REPLACE, taskId, blockIndex, scheduleTick, placementTick);
        }
    }


    /**
     * Collects the scheduled indexes whose due tick has passed, swaps them through the two-phase
     * or the normal path, then removes from the schedule the ones that reached the replaced set.
     */
    private void processReplacements(class_3218 world, GenerationTask task) {
        long currentTick = world.method_8510();
        String taskId = task.getTaskId();
        Map<Integer, Integer> schedule = getTaskScheduleMap(taskId);
        Set<Integer> replaced = getTaskReplacedSet(taskId);

        Reblock.LOGGER.info(LOG_ENTER_REPLACE, taskId, schedule.size(), replaced.size());

        if (schedule.isEmpty()) return;

        List<Integer> toReplace = new ArrayList<>();
        Iterator<Map.Entry<Integer, Integer>> it = schedule.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            int index = entry.getKey();
            int scheduledTick = entry.getValue();
            // Stale entries for indexes that are already replaced are dropped here.
            if (replaced.contains(index)) { it.remove(); continue; }
            if (scheduledTick <= currentTick) toReplace.add(index);
        }
        if (toReplace.isEmpty()) return;

        int successful = 0;
        if (task.useTwoPhaseGeneration() && task.useSetBlocks()) {
            successful = processTwoPhaseReplacements(world, task, toReplace);
        } else {
            successful = processNormalReplacements(world, task, toReplace);
        }

        // Only indexes in the replaced set leave the schedule; a failed index stays due and is
        // tried again next tick.
        toReplace.stream().filter(replaced::contains).forEach(schedule::remove);

        Reblock.LOGGER.info(LOG_REPLACE_BATCH, taskId, successful, toReplace.size(), schedule.size());
    }

    /**
     * Replaces each due index with the original list's state at that index, at that original
     * block's own relative position. Indexes beyond the list are logged and skipped.
     */
    private int processTwoPhaseReplacements(class_3218 world, GenerationTask task, List<Integer> toReplace) {
        String taskId = task.getTaskId();
        List<BlockRecord> originalBlocks = task.getOriginalBlocks();
        int successful = 0;

        Reblock.LOGGER.debug("任务 {} 双阶段替换: 使用排序后的原始方块列表，大小={}", taskId, originalBlocks.size());

        for (int index : toReplace) {
            if (index >= originalBlocks.size()) {
                Reblock.LOGGER.warn("任务 {} index={} 超出原始方块列表长度({})", taskId, index, originalBlocks.size());
                continue;
            }

            BlockRecord origRecord = originalBlocks.get(index);
            class_2338 absPos = task.getTargetPos().method_10081(origRecord.getRelativePos());

            if (Reblock.LOGGER.isDebugEnabled()) {
                Reblock.LOGGER.debug("任务 {} 替换 index={} @ {} → {}",
                        taskId, index, absPos, origRecord.getState().method_26204().method_9518().getString());
            }

            if (replaceSingleBlock(world, task, index, absPos, origRecord.getState())) {
                successful++;
            }
        }

        return successful;
    }

    /**
     * Replaces each due index with the sorted list's own state; processReplacements chooses this
     * path when the task is not both two-phase and set-based.
     */
    private int processNormalReplacements(class_3218 world, GenerationTask task, List<Integer> toReplace) {
        String taskId = task.getTaskId();
        List<BlockRecord> sortedBlocks = task.getSortedBlocks();
        int successful = 0;

        for (int index : toReplace) {
            if (index >= sortedBlocks.size()) {
                Reblock.LOGGER.warn("任务 {} index={} 超出排序方块列表长度({})", taskId, index, sortedBlocks.size());
                continue;
            }

            BlockRecord blockRecord = sortedBlocks.get(index);
            class_2338 absPos = task.getTargetPos().method_10081(blockRecord.getRelativePos());

            if (replaceSingleBlock(world, task, index, absPos, blockRecord.getState())) {
                successful++;
            }
        }

        return successful;
    }

    /**
     * Writes the textured target state at pos and marks the index replaced. Once an index has
     * failed more than MAX_RETRY_COUNT times, that is 21 failures, it returns false without
     * trying; an exception increments the count. A null or air target is not written but still
     * counts as replaced.
     */
    private boolean replaceSingleBlock(class_3218 world, GenerationTask task, int index, class_2338 pos, class_2680 targetState) {
        String taskId = task.getTaskId();
        try {
            if (getRetryCount(taskId, index) > MAX_RETRY_COUNT) {
                Reblock.LOGGER.warn("任务 {} index={} 重试次数超限，跳过", taskId, index);
                return false;
            }

            // The texture pack applies to the replacement too, so the final block follows the
            // player's pack.
            class_2680 texturedState = getTexturedBlockState(task, targetState);

            if (texturedState != null && !texturedState.method_26215()) {
                // 19 = notify neighbors and clients (3) plus force state (16)
                world.method_8652(pos, texturedState, 19);
            }

            getTaskReplacedSet(taskId).add(index);
            resetRetryCount(taskId, index);

            if (Reblock.LOGGER.isDebugEnabled()) {
                Reblock.LOGGER.debug(LOG_REPLACE_SUCCESS, taskId, index, pos,
                        texturedState.method_26204().method_9518().getString());
            }
            return true;
        } catch (Exception e) {
            incrementRetryCount(taskId, index);
            Reblock.LOGGER.error("任务 {} 替换index={}失败: {}", taskId, index, e.getMessage());
            return false;
        }
    }

    /**
     * Any exception while reading the id yields null, which getTexturedBlockState treats as no
     * player.
     */
    private String getPlayerUUIDFromTask(GenerationTask task) {
        try {
            return task.getPlayerUUID();
        } catch (Exception e) {
            Reblock.LOGGER.debug("任务 {} 未找到关联的玩家UUID", task.getTaskId());
            return null;
        }
    }

    /**
     * Maps a state to the player's texture-pack block. Null and air pass through, and with no
     * player or a pack that is null or "default" the state is kept. Otherwise the player's rules
     * are applied first, and the pack's block for the result is used; if the pack has none, the
     * rule result is kept. The pack block's state comes fresh from that block and does not take
     * the input's properties. Any exception falls back to the input state.
     */
    private class_2680 getTexturedBlockState(GenerationTask task, class_2680 originalState) {
        if (originalState == null || originalState.method_26215()) {
            return originalState;
        }

        String playerUUID = getPlayerUUIDFromTask(task);
        if (playerUUID == null) {
            Reblock.LOGGER.debug(LOG_TEXTURE_PACK_DEFAULT, task.getTaskId(), "未知玩家");
            return originalState;
        }

        try {
            TexturePackManager textureManager = TexturePackManager.getInstance();
            String packName = textureManager.getPlayerTexturePack(playerUUID);

            if (packName == null || packName.equals("default")) {
                Reblock.LOGGER.debug(LOG_TEXTURE_PACK_DEFAULT, task.getTaskId(), playerUUID);
                return originalState;
            }

            // The player's replacement rules apply first; the pack block is looked up for the
            // result, keyed by its registry id string.
            class_2680 ruledState = textureManager.applyTexturePackToBlockState(playerUUID, originalState);
            String originalId = class_7923.field_41175.method_10221(ruledState.method_26204()).toString();
            class_2248 packBlock = TexturePackBlocks.getPackBlock(packName, originalId);

            // getPackBlock hands back the block itself when the pack has none for it.
            if (packBlock == null || packBlock == ruledState.method_26204()) {
                Reblock.LOGGER.debug("[材质包] 任务 {} 材质包 {} 未找到方块 {} 的替换，使用原版",
                        task.getTaskId(), packName, originalId);
                return ruledState;
            }

            class_2680 newState = packBlock.method_9564();

            Reblock.LOGGER.debug(LOG_TEXTURE_PACK_APPLY,
                    task.getTaskId(), playerUUID,
                    originalState.method_26204().method_9518().getString(),
                    newState.method_26204().method_9518().getString(),
                    packName);

            return newState;

        } catch (Exception e) {
            Reblock.LOGGER.error("获取材质包方块失败，使用原版方块", e);
            return originalState;
        }
    }

    /**
     * Returns the list replacements read from: the original list for two-phase set tasks,
     * otherwise the sorted list. A null or empty list is logged and a new empty list is returned.
     */
    private List<BlockRecord> getValidOriginalBlocks(GenerationTask task) {
        if (task.useTwoPhaseGeneration() && task.useSetBlocks()) {
            List<BlockRecord> blocks = task.getOriginalBlocks();
            if (blocks == null || blocks.isEmpty()) {
                Reblock.LOGGER.error("任务 {} 原始方块列表为空！这会导致双阶段替换失效", task.getTaskId());
                return new ArrayList<>();
            }
            return blocks;
        }
        List<BlockRecord> sortedBlocks = task.getSortedBlocks();
        if (sortedBlocks == null || sortedBlocks.isEmpty()) {
            Reblock.LOGGER.error("任务 {} sortedBlocks为空！", task.getTaskId());
            return new ArrayList<>();
        }
        return sortedBlocks;
    }

    /**
     * State to place at a sorted index. With a set, the set cycles by index, so index 7 of a
     * 3-entry set takes entry 1. An empty or unknown set falls back to the sorted record state,
     * and an entry that yields no block gives null, which callers skip. Without a set, it returns
     * the sorted list's state, or null past the list's end.
     */
    private class_2680 getSetBlockState(GenerationTask task, int index) {
        if (task.useSetBlocks() && task.getSetName() != null) {
            List<String> setBlocks = SetBlockManager.getInstance().getSet(task.getSetName());
            if (setBlocks == null || setBlocks.isEmpty()) {
                List<BlockRecord> sortedBlocks = task.getSortedBlocks();
                if (sortedBlocks != null && index < sortedBlocks.size()) {
                    return sortedBlocks.get(index).getState();
                }
                return null;
            }
            int setIndex = index % setBlocks.size();
            class_2248 block = SetBlockManager.getInstance().getBlockFromSet(task.getSetName(), setIndex);
            return block != null ? block.method_9564() : null;
        } else {
            List<BlockRecord> sortedBlocks = task.getSortedBlocks();
            if (sortedBlocks != null && index < sortedBlocks.size()) {
                return sortedBlocks.get(index).getState();
            }
            return null;
        }
    }

    /**
     * Moves the task to completedTasks, stamps the completion game tick, logs placed and replaced
     * counts with the wall-clock duration, then drops all per-task maps. The task object keeps its
     * own placed-block record for cleanupTask.
     */
    private void completeTask(GenerationTask task, class_3218 world) {
        task.complete();
        task.setCompleteTick(world.method_8510());
        completedTasks.put(task.getTaskId(), task);
        activeTasks.remove(task.getTaskId());
        // A missing start time gives a duration of about zero.
        long startTime = taskStartTimes.getOrDefault(task.getTaskId(), System.currentTimeMillis());
        double duration = (System.currentTimeMillis() - startTime) / 1000.0;
        Reblock.LOGGER.info(LOG_TASK_COMPLETE,
                task.getTaskId(), task.getLastPlacedIndex() + 1,
                getReplacedBlocksCount(task), String.format("%.2f", duration));
        cleanupTaskData(task.getTaskId());
    }

    private int getReplacedBlocksCount(GenerationTask task) {
        return getTaskReplacedSet(task.getTaskId()).size();
    }

    /**
     * These getters create an empty map or set on first use, so callers never get null.
     */
    private Map<Integer, Integer> getTaskScheduleMap(String taskId) {
        return taskScheduleMap.computeIfAbsent(taskId, k -> new ConcurrentHashMap<>());
    }

    private Set<Integer> getTaskReplacedSet(String taskId) {
        return taskReplacedMap.computeIfAbsent(taskId, k -> ConcurrentHashMap.newKeySet());
    }

    private Map<Integer, Integer> getTaskRetryMap(String taskId) {
        return taskRetryMap.computeIfAbsent(taskId, k -> new ConcurrentHashMap<>());
    }

    private int getRetryCount(String taskId, int index) {
        return getTaskRetryMap(taskId).getOrDefault(index, 0);
    }

    /**
     * Counts from 0 for an index with no entry.
     */
    private void incrementRetryCount(String taskId, int index) {
        getTaskRetryMap(taskId).put(index, getRetryCount(taskId, index) + 1);
    }

    private void resetRetryCount(String taskId, int index) {
        getTaskRetryMap(taskId).remove(index);
    }

    /**
     * Drops every per-task map entry for the id; the caller removes the task itself from
     * activeTasks or completedTasks.
     */
    private void cleanupTaskData(String taskId) {
        taskScheduleMap.remove(taskId);
        taskReplacedMap.remove(taskId);
        taskRetryMap.remove(taskId);
        taskSnapshotMap.remove(taskId);
        taskCachedAbsPositions.remove(taskId);
        taskStartTimes.remove(taskId);
        taskFallingHeights.remove(taskId);
        taskFallingPatterns.remove(taskId);
        taskFallingReleased.remove(taskId);
        taskFallingBlocks.remove(taskId);
        taskFallingCells.remove(taskId);
    }

    /**
     * Marks the whole record placed by index, so tick's placed count equals totalBlocks.
     */
    private void markAllBlocksPlaced(GenerationTask task) {
        task.setLastPlacedIndex(task.getTotalBlocks() - 1);
    }

    /**
     * Collects the distinct chunks that cover the positions and requests each one from the world.
     * A failing chunk is logged at debug level and the rest continue.
     */
    private void preLoadChunks(class_3218 world, List<class_2338> positions) {
        Set<class_1923> chunks = new HashSet<>();
        for (class_2338 pos : positions) {
            // The set holds each chunk once, however many positions fall inside it.
            chunks.add(new class_1923(pos));
        }
        for (class_1923 cp : chunks) {
            try {
                world.method_8497(cp.field_9181, cp.field_9180);
            } catch (Exception e) {
                Reblock.LOGGER.debug("预加载区块失败 {}:{}", cp.field_9181, cp.field_9180, e);
            }
        }
    }



    /**
     * When the command class's global switch is on, snapshots the record's bounding box at the
     * target under a fresh name and ties that name to the task. Any failure, including the
     * reflective lookup, is logged at debug level and the task starts without a snapshot.
     */
    private void handleSnapshotCreation(class_3218 world, GenerationTask task, AreaRecord record, String taskId) {
        try {
            // The snapshot switch lives in the command class and is read reflectively
            Class<?> cmdClass = Class.forName("com.dorneto.Reblock.commands.ReblockCommands");
            java.lang.reflect.Field field = cmdClass.getDeclaredField("globalSnapshotEnabled");
            field.setAccessible(true);
            boolean enabled = field.getBoolean(null);
            if (enabled) {
                // Box corners are the target plus the record's minimum and maximum offsets.
                class_2338 p1 = new class_2338(
                        task.getTargetPos().method_10263() + record.getMinX(),
                        task.getTargetPos().method_10264() + record.getMinY(),
                        task.getTargetPos().method_10260() + record.getMinZ()
                );
                class_2338 p2 = new class_2338(
                        task.getTargetPos().method_10263() + record.getMaxX(),
                        task.getTargetPos().method_10264() + record.getMaxY(),
                        task.getTargetPos().method_10260() + record.getMaxZ()
                );
                String snapName = generateSnapshotName(record.getName());
                if (BlockRandomizerManager.getInstance().createSnapshot(world, snapName, p1, p2)) {
                    task.setSnapshotName(snapName);
                    taskSnapshotMap.put(taskId, snapName);
                }
            }
        } catch (Exception e) {
            Reblock.LOGGER.debug("快照创建失败", e);
        }
    }

    /**
     * Next free numbered name: one above the highest base_N among existing snapshots, or base_0 if
     * there is none. With base_0 and base_3 present it returns base_4. The base is regex-quoted so
     * its characters match literally.
     */
    private synchronized String generateSnapshotName(String base) {
        int count = 0;
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("^" + java.util.regex.Pattern.quote(base) + "_(\\d+)$");
        for (String s : BlockRandomizerManager.getInstance().listAllSnapshots()) {
            java.util.regex.Matcher m = p.matcher(s);
            if (m.matches()) count = Math.max(count, Integer.parseInt(m.group(1)) + 1);
        }
        return base + "_" + count;
    }

    /**
     * Removes every active and completed task of this world built from recordName. It clears
     * falling cells and per-task data but does not roll placed blocks back, and it returns whether
     * any task matched.
     */
    public boolean cleanupAllTasksForRecord(String recordName, class_3218 world) {
        class_5321<class_1937> worldKey = world.method_27983();
        boolean cleaned = false;

        // Ids are collected first and removed afterwards, so nothing is removed while the map is
        // being iterated.
        List<String> activeTaskIds = new ArrayList<>();
        for (Map.Entry<String, GenerationTask> entry : activeTasks.entrySet()) {
            GenerationTask task = entry.getValue();
            if (task.getWorldKey().equals(worldKey) && recordName.equals(task.getRecordName())) {
                activeTaskIds.add(entry.getKey());
                cleaned = true;
                Reblock.LOGGER.info("清理活跃任务: {}", entry.getKey());
            }
        }
        for (String taskId : activeTaskIds) {
            removeFallingBlocks(world, taskId);
            activeTasks.remove(taskId);
            cleanupTaskData(taskId);
        }

        List<String> completedTaskIds = new ArrayList<>();
        for (Map.Entry<String, GenerationTask> entry : completedTasks.entrySet()) {
            GenerationTask task = entry.getValue();
            if (task.getWorldKey().equals(worldKey) && recordName.equals(task.getRecordName())) {
                completedTaskIds.add(entry.getKey());
                cleaned = true;
                Reblock.LOGGER.info("清理完成任务: {}", entry.getKey());
            }
        }
        for (String taskId : completedTaskIds) {
            completedTasks.remove(taskId);
            cleanupTaskData(taskId);
        }
        return cleaned;
    }

    /**
     * Does the same as cleanupAllTasksForRecord for every task of this world, whatever its record,
     * and logs only when something was cleared.
     */
    public boolean cleanupAllTasks(class_3218 world) {
        class_5321<class_1937> worldKey = world.method_27983();
        boolean cleaned = false;
        List<String> activeTaskIds = new ArrayList<>();
        for (Map.Entry<String, GenerationTask> entry : activeTasks.entrySet()) {
            if (entry.getValue().getWorldKey().equals(worldKey)) {
                activeTaskIds.add(entry.getKey());
                cleaned = true;
            }
        }
        for (String taskId : activeTaskIds) {
            removeFallingBlocks(world, taskId);
            activeTasks.remove(taskId);
            cleanupTaskData(taskId);
        }
        List<String> completedTaskIds = new ArrayList<>();
        for (Map.Entry<String, GenerationTask> entry : completedTasks.entrySet()) {
            if (entry.getValue().getWorldKey().equals(worldKey)) {
                completedTaskIds.add(entry.getKey());
                cleaned = true;
            }
        }
        for (String taskId : completedTaskIds) {
            completedTasks.remove(taskId);
            cleanupTaskData(taskId);
        }
        if (cleaned) Reblock.LOGGER.info("已清理世界 {} 的所有任务", worldKey.method_29177());
        return cleaned;
    }

    /**
     * Rolls a task back and forgets it. Each recorded position is restored to its captured state
     * in recording order, but only when both lists exist and have equal length. A rollback
     * exception is logged and the task is removed anyway. Returns false when the id is unknown or
     * belongs to another world.
     */
    public boolean cleanupTask(String taskId, class_3218 world) {
        GenerationTask task = activeTasks.get(taskId);
        if (task == null) task = completedTasks.get(taskId);
        if (task == null || !task.getWorldKey().equals(world.method_27983())) return false;
        // Blocks still falling are taken away; the landed ones are rolled back below.
        removeFallingBlocks(world, taskId);
        try {
            List<class_2338> placedBlocks = task.getPlacedBlocks();
            List<class_2680> originalStates = task.getOriginalStates();
            if (placedBlocks != null && originalStates != null && placedBlocks.size() == originalStates.size()) {
                for (int i = 0; i < placedBlocks.size(); i++) {
                    world.method_8652(placedBlocks.get(i), originalStates.get(i), 3);
                }
                Reblock.LOGGER.info("任务 {} 已回滚 {} 个方块", taskId, placedBlocks.size());
            }
        } catch (Exception e) {
            Reblock.LOGGER.error("清理任务 {} 时回滚失败", taskId, e);
        }
        activeTasks.remove(taskId);
        completedTasks.remove(taskId);
        cleanupTaskData(taskId);
        taskStartTimes.remove(taskId);
        Reblock.LOGGER.info("任务 {} 已清理", taskId);
        return true;
    }

    /**
     * Clears, as cleanupTask does, each task of this world that took the generation snapshot of
     * that name, so it places nothing more into the restored area.
     */
    public void cleanupTasksForSnapshot(String snapshotName, class_3218 world) {
        // getActiveTasks returns a fresh list, so adding completed tasks to it leaves activeTasks
        // untouched, and cleanupTask can remove tasks while this loop runs.
        List<GenerationTask> tasks = getActiveTasks();
        tasks.addAll(completedTasks.values());
        for (GenerationTask task : tasks) {
            if (snapshotName.equals(task.getSnapshotName())) cleanupTask(task.getTaskId(), world);
        }
    }

    /**
     * Both getters return copies, so callers can change the lists without touching the registries.
     */
    public List<GenerationTask> getActiveTasks() { return new ArrayList<>(activeTasks.values()); }
    public List<GenerationTask> getCompletedTasks() { return new ArrayList<>(completedTasks.values()); }
    /**
     * An active task wins over a completed one with the same id.
     */
    public GenerationTask getTask(String taskId) {
        GenerationTask task = activeTasks.get(taskId);
        return task != null ? task : completedTasks.get(taskId);
    }
    public boolean hasActiveTasks() { return !activeTasks.isEmpty(); }
    public int getActiveTaskCount() { return activeTasks.size(); }

    /**
     * Stops the worker pool, waiting up to 3 s for chunk preloading before interrupting it, then
     * clears the task registries. An interrupt during the wait forces shutdown and restores the
     * thread's interrupt flag.
     */
    public void shutdown() {
        asyncExecutor.shutdown();
        try {
            if (!asyncExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                asyncExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            asyncExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        activeTasks.clear();
        completedTasks.clear();
        taskScheduleMap.clear();
        taskReplacedMap.clear();
        taskRetryMap.clear();
        taskSnapshotMap.clear();
        taskStartTimes.clear();
        taskCachedAbsPositions.clear();
        Reblock.LOGGER.info("GenerationManager 已关闭");
    }

}
