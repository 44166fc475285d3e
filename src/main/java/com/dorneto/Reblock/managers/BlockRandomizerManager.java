/*
 * Keeps named snapshots of box-shaped regions of a server world and rearranges the blocks inside
 * such a box in one of six ways, with optional replacement from a named block set. createSnapshot
 * records every position of a box into the snapshots map and rewrites the JSON file, and a later
 * restoreSnapshot writes those recorded states back. randomizeBlocks puts the two corners in min
 * and max order and calls the mode method for the given id. Boundary-break applies the set inline
 * and stores where it put each block, so restoreSnapshot can clear those spots first; the other
 * modes finish with applyBlockReplacements. That map and the box bounds live only in memory, in an
 * instance that getInstance replaces when the server changes.
 */
package com.dorneto.Reblock.managers;

import com.dorneto.Reblock.Reblock;
import com.dorneto.Reblock.data.BlockSnapshot;
import com.dorneto.Reblock.serializers.BlockPosSerializer;
import com.dorneto.Reblock.serializers.BlockStateSerializer;
import com.dorneto.Reblock.util.DataMigrationTool;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * One instance per server: the constructor reads the snapshot file once, and callers reach the
 * instance through getInstance. The snapshot maps are ConcurrentHashMaps, which reject null keys
 * and values, so a null name fails when it is put.
 */
public class BlockRandomizerManager {
    /**
     * Replaced, not reused, when Reblock.getServer() returns a different server object than the
     * one held in server.
     */
    private static BlockRandomizerManager instance;
    /**
     * Name to recorded box contents; this is the only map written to and read from the JSON file.
     */
    private final Map<String, BlockSnapshot> snapshots;
    /**
     * Built with adapters for class_2338 and class_2680 so snapshot keys and states can round-trip
     * through JSON; pretty printing only changes the file layout.
     */
    private final Gson gson;
    /**
     * Resolved once from the server that built the instance, so each server gets its own file.
     */
    private final File saveFile;
    /**
     * getInstance compares this by reference, not with equals.
     */
    private final MinecraftServer server = Reblock.getServer(); // 创建时的服务器，换世界后重新创建
    
    // 随机化模式枚举
public enum RandomizationMode {
    /**
     * The ids 0 to 5 are what the command argument carries; randomizeBlocks switches on the
     * constant, so each id leads to one private mode method.
     */
    INDIVIDUAL_BLOCKS(0, "单个方块随机偏移"),
    SECTION_SHUFFLE(1, "竖向拆分区块，随机分布"),
    LAYER_ROTATION(2, "按层旋转偏移"),
    GRID_SHUFFLE(3, "横向拆分区块，随机分布"),
    PATTERN_BASED(4, "模式化随机偏移"),
    BOUNDARY_BREAK(5, "突破边界分散");
    
    private final int id;
    private final String description;
    
    RandomizationMode(int id, String description) {
        this.id = id;
        this.description = description;
    }
    
    public int getId() {
        return id;
    }
    
    public String getDescription() {
        return description;
    }
    
    /**
     * Linear scan of the six constants; an id with no match, such as 7 or -1, yields
     * INDIVIDUAL_BLOCKS rather than an error, so out-of-range ids are refused only in
     * validateCommandParameters.
     */
    public static RandomizationMode fromId(int id) {
        for (RandomizationMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        return INDIVIDUAL_BLOCKS; // 默认值
    }
}
    
    // 边界分散模式的相关数据
    /**
     * Maps an rbk name to where mode 5 placed each block (original position to new position), so
     * a restore of that name also clears the blocks scattered outside the box. It is never saved.
     */
    private final Map<String, Map<class_2338, class_2338>> boundaryBreakMappings = new ConcurrentHashMap<>();
    /**
     * Maps a name to its {min, max} corners. It is filled by createSnapshot and is never saved,
     * so after a restart it is empty.
     */
    private final Map<String, class_2338[]> snapshotBounds = new ConcurrentHashMap<>();
    
    /**
     * Runs only from getInstance. Reblock.getServer() must already return a server, since both the
     * saveFile path and the server field are taken from it.
     */
    private BlockRandomizerManager() {
        this.snapshots = new ConcurrentHashMap<>();
        // The two adapters must read what they wrote; a file they cannot parse sends loadSnapshots
        // into its catch, which moves the file aside.
        this.gson = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(class_2338.class, new BlockPosSerializer())
            .registerTypeAdapter(class_2680.class, new BlockStateSerializer())
            .create();
        // The file sits at reblock/block_snapshots.json under the directory that call returns;
        // loadSnapshots creates the reblock folder if it is absent.
        this.saveFile = new File(Reblock.getServer().method_27050(class_5218.field_24188).toFile(), "reblock/block_snapshots.json");
        // Loading happens in the constructor, so the map is filled before getInstance hands the
        // instance out.
        loadSnapshots();
    }
    
    /**
     * Synchronized so that two threads cannot build two instances, each loading the file on its
     * own. A new server (another world) gets a new instance, which reads that world's file.
     */
    public static synchronized BlockRandomizerManager getInstance() {
        // Checked on every call: the first call builds the instance, and a call after the server
        // object changes throws the old one away together with its in-memory mode-5 mappings and
        // bounds.
        if (instance == null || instance.server != Reblock.getServer()) {
            instance = new BlockRandomizerManager();
        }
        return instance;
    }
    
    /**
     * Merges the file's map into snapshots. A missing file leaves the map empty; a file that
     * parses to null, such as an empty one, adds nothing.
     */
    private void loadSnapshots() {
        // The folder is made here so that the first saveSnapshots can open its writer without
        // failing on a missing parent.
        if (!saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
        }
        if (!saveFile.exists()) {
            Reblock.LOGGER.info("Reblock模组: 未找到区块快照文件，将在首次保存时创建");
            return;
        }
        try (FileReader reader = new FileReader(saveFile, StandardCharsets.UTF_8)) {
            Type type = new TypeToken<Map<String, BlockSnapshot>>(){}.getType();
            // Gson returns null rather than a map when the reader holds no JSON value, which is
            // why the result is checked below.
            Map<String, BlockSnapshot> loadedSnapshots = gson.fromJson(reader, type);
            if (loadedSnapshots != null) {
                snapshots.putAll(loadedSnapshots);
                Reblock.LOGGER.info("Reblock模组: 加载了 " + loadedSnapshots.size() + " 个区块快照");
            }
        } catch (IOException | JsonParseException e) {
            Reblock.LOGGER.error("Reblock模组: 加载区块快照失败: " + e.getMessage());
            // The unreadable file is moved aside, so the next save does not write over it.
            DataMigrationTool.moveAside(saveFile);
        }
    }
    
    /**
     * Writes the whole snapshots map each time, replacing the file's contents; it runs after every
     * create and every successful delete. On an IOException only a log line is written and the
     * in-memory map stays as it is.
     */
    private void saveSnapshots() {
        try (FileWriter writer = new FileWriter(saveFile, StandardCharsets.UTF_8)) {
            gson.toJson(snapshots, writer);
            Reblock.LOGGER.info("Reblock模组: 保存了 " + snapshots.size() + " 个区块快照");
        } catch (IOException e) {
            Reblock.LOGGER.error("Reblock模组: 保存区块快照失败: " + e.getMessage());
        }
    }
    
    /**
     * Records every position of the inclusive box, air included, so a restore rewrites the full
     * box. For corners (0,0,0) and (2,1,3) that is 3 by 2 by 4, 24 positions. A snapshot already
     * stored under the same name is replaced without warning, and the file is rewritten before
     * returning.
     */
    public boolean createSnapshot(class_3218 world, String name, class_2338 pos1, class_2338 pos2) {
        int minX = Math.min(pos1.method_10263(), pos2.method_10263());
        int maxX = Math.max(pos1.method_10263(), pos2.method_10263());
        int minY = Math.min(pos1.method_10264(), pos2.method_10264());
        int maxY = Math.max(pos1.method_10264(), pos2.method_10264());
        int minZ = Math.min(pos1.method_10260(), pos2.method_10260());
        int maxZ = Math.max(pos1.method_10260(), pos2.method_10260());
        
        BlockSnapshot snapshot = new BlockSnapshot(name);
        int recordedCount = 0;
        
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // The x, then y, then z loop order decides the order in which addBlock
                    // receives positions.
                    class_2338 currentPos = new class_2338(x, y, z);
                    class_2680 state = world.method_8320(currentPos);
                    snapshot.addBlock(currentPos, state);
                    recordedCount++;
                }
            }
        }
        
        // Bounds are kept beside the snapshot so restoreBoundaryBreakSnapshot can clear the same
        // box later; unlike the snapshot they are not written to the file.
        snapshots.put(name, snapshot);
        snapshotBounds.put(name, new class_2338[]{new class_2338(minX, minY, minZ), new class_2338(maxX, maxY, maxZ)});
        // Saving here means every create rewrites all snapshots, a cost that grows with the total
        // number of recorded positions.
        saveSnapshots();
        Reblock.LOGGER.info("创建区块快照: " + name + " (" + recordedCount + " 个方块)");
        return recordedCount > 0;
    }
    
    /**
     * Checks a raw argument array whose entries 1 to 12 hold, in order, the two corners, the two
     * percentages, two booleans, the mode id and the section size; entry 0 is not examined. Any
     * failure is logged and reported as false rather than thrown.
     */
    public boolean validateCommandParameters(String[] args) {
        // With fewer than 13 entries, index 12 would be out of bounds, so the length is checked
        // before any parse.
        if (args.length < 13) {
            Reblock.LOGGER.error("命令参数不足，需要至少13个参数，实际收到: " + args.length);
            return false;
        }
        
        try {
            // 验证基本参数
            Integer.parseInt(args[1]); // x1
            Integer.parseInt(args[2]); // y1  
            Integer.parseInt(args[3]); // z1
            Integer.parseInt(args[4]); // x2
            Integer.parseInt(args[5]); // y2
            Integer.parseInt(args[6]); // z2
            Integer.parseInt(args[7]); // randomPercent
            Integer.parseInt(args[8]); // replacePercent
            // Boolean.parseBoolean never throws: any text other than a case-insensitive true reads
            // as false, so these two entries always pass.
            Boolean.parseBoolean(args[9]); // replaceAir
            Boolean.parseBoolean(args[10]); // randomReplace
            Integer.parseInt(args[11]); // randomizationMode
            Integer.parseInt(args[12]); // sectionSize
            
            // 验证范围参数
            int randomPercent = Integer.parseInt(args[7]);
            int replacePercent = Integer.parseInt(args[8]);
            
            // Both percentages must lie in 0 to 100 inclusive; 0 and 100 themselves are accepted.
            if (randomPercent < 0 || randomPercent > 100) {
                Reblock.LOGGER.error("随机百分比必须在0-100之间，实际值: " + randomPercent);
                return false;
            }
            
            if (replacePercent < 0 || replacePercent > 100) {
                Reblock.LOGGER.error("替换百分比必须在0-100之间，实际值: " + replacePercent);
                return false;
            }
            
            // 验证随机化模式参数
            int mode = Integer.parseInt(args[11]);
            // values().length is 6, so ids 0 to 5 pass; this is stricter than fromId, which would
            // map any other id to INDIVIDUAL_BLOCKS.
            if (mode < 0 || mode >= RandomizationMode.values().length) {
                Reblock.LOGGER.error("无效的随机化模式: " + mode + "，有效范围0-" + (RandomizationMode.values().length - 1));
                return false;
            }
            
            // 验证区域坐标有效性
            int x1 = Integer.parseInt(args[1]);
            int x2 = Integer.parseInt(args[4]);
            int y1 = Integer.parseInt(args[2]);
            int y2 = Integer.parseInt(args[5]);
            int z1 = Integer.parseInt(args[3]);
            int z2 = Integer.parseInt(args[6]);
            
            // Only the case where all three coordinates coincide is refused; a box one block thick
            // on two axes, such as (0,0,0) to (0,0,5), still passes. sectionSize gets no range
            // check here; randomizeBlocks replaces values of 0 or less.
            if (x1 == x2 && y1 == y2 && z1 == z2) {
                Reblock.LOGGER.error("区域坐标不能是同一点");
                return false;
            }
            
            return true;
        } catch (NumberFormatException e) {
            Reblock.LOGGER.error("命令参数格式错误: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Corners may be given in any order. The box is inclusive on every axis. Returns the chosen
     * mode's count, or -1 when an exception escapes the mode. snapshotName is the name the area's
     * snapshot was taken under; mode 5 keeps where it placed the blocks under it for the restore.
     */
    public int randomizeBlocks(class_3218 world, class_2338 pos1, class_2338 pos2, 
                              int randomPercent, int replacePercent, String setName, 
                              boolean replaceAir, boolean randomReplace, int randomizationMode, int sectionSize, String snapshotName) {
        // Every mode receives the box as min and max per axis, so each mode loop can run from min
        // to max inclusive.
        try {
            int minX = Math.min(pos1.method_10263(), pos2.method_10263());
            int maxX = Math.max(pos1.method_10263(), pos2.method_10263());
            int minY = Math.min(pos1.method_10264(), pos2.method_10264());
            int maxY = Math.max(pos1.method_10264(), pos2.method_10264());
            int minZ = Math.min(pos1.method_10260(), pos2.method_10260());
            int maxZ = Math.max(pos1.method_10260(), pos2.method_10260());
            
            // 对于大范围区域添加警告
            int blockCount = (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
            // blockCount is the box volume, air included; for example 101 by 100 by 100 gives
            // 1,010,000, which is above the threshold and only logs a warning, the work still goes
            // ahead.
            if (blockCount > 1000000) {
                Reblock.LOGGER.warn("处理的区域过大（{}个方块），可能导致性能问题", blockCount);
            }
            
            // 获取随机化模式
            RandomizationMode mode = RandomizationMode.fromId(randomizationMode);
            Reblock.LOGGER.info("开始随机化 - 模式: " + mode.name() + ", 区域大小: " + blockCount + "方块");
            
            // Each case returns directly, so no mode falls through into another.
            switch (mode) {
                case INDIVIDUAL_BLOCKS:
                    return randomizeIndividualBlocks(world, minX, maxX, minY, maxY, minZ, maxZ, 
                                                   randomPercent, replacePercent, setName, replaceAir, randomReplace);
                case SECTION_SHUFFLE:
                    // A sectionSize of 0 or less becomes 4 before the mode runs, so the mode sees
                    // at least 1.
                    int validVerticalSize = sectionSize <= 0 ? 4 : sectionSize; // 默认分块大小为4
                    return verticalSectionShuffle(world, minX, maxX, minY, maxY, minZ, maxZ, validVerticalSize,
                                                randomPercent, replacePercent, setName, replaceAir, randomReplace);
                case LAYER_ROTATION:
                    return randomizeByLayers(world, minX, maxX, minY, maxY, minZ, maxZ, 
                                           randomPercent, replacePercent, setName, replaceAir, randomReplace);
                case GRID_SHUFFLE:
                    // 横向拆分区块模式
                    int validHorizontalSize = sectionSize <= 0 ? 4 : sectionSize; // 默认分块大小为4
                    return horizontalGridShuffle(world, minX, maxX, minY, maxY, minZ, maxZ, validHorizontalSize,
                                               randomPercent, replacePercent, setName, replaceAir, randomReplace);
                case PATTERN_BASED:
                    return randomizeByPattern(world, minX, maxX, minY, maxY, minZ, maxZ, 
                                           randomPercent, replacePercent, setName, replaceAir, randomReplace);
                case BOUNDARY_BREAK:
                    // 突破边界分散模式
                    int validSpreadSize = sectionSize <= 0 ? 4 : sectionSize; // 默认分块大小为4
                    // The spread range handed to mode 6 is twice the section size, so the default
                    // 4 becomes 8 and a size of 1 becomes 2.
                    return randomizeWithBoundaryBreak(world, minX, maxX, minY, maxY, minZ, maxZ, 
                                                   randomPercent, replacePercent, setName, replaceAir, randomReplace, validSpreadSize * 2, snapshotName);
                default:
                    // 默认使用单个方块随机偏移
                    return randomizeIndividualBlocks(world, minX, maxX, minY, maxY, minZ, maxZ, 
                                                   randomPercent, replacePercent, setName, replaceAir, randomReplace);
            }
        } catch (Exception e) {
            Reblock.LOGGER.error("区块随机化过程中发生错误: " + e.getMessage(), e);
            return -1;
        }
    }
    /**
     * 模式1：单个方块随机偏移
     * 将所有方块位置打乱（随机排列），实现全局方块置换效果
     */
    private int randomizeIndividualBlocks(class_3218 world, int minX, int maxX, int minY, int maxY, int minZ, int maxZ, 
                                       int randomPercent, int replacePercent, String setName, boolean replaceAir, boolean randomReplace) {
    // Collects qualifying positions in x, y, z order with their states in a parallel list,
    // optionally shuffles only the state list, and writes to each position the state now at its
    // index. Positions never move, so the result is a permutation of the box's own states.
    try {
        // 1. 收集区域所有有效方块的坐标和状态
        List<class_2338> positions = new ArrayList<>();
        // Index i of states starts as the state at index i of positions; the shuffle breaks that
        // pairing, which is what produces the permutation.
        List<class_2680> states = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    class_2338 pos = new class_2338(x, y, z);
                    class_2680 state = world.method_8320(pos);
                    
                    // 跳过空气方块（根据replaceAir参数决定是否保留空气）
                    if (!replaceAir && state.method_26215()) continue;
                    
                    positions.add(pos);
                    states.add(state);
                }
            }
        }
        
        // When air is excluded and the box is all air, nothing is collected and 0 is returned
        // before any write.
        int totalBlocks = positions.size();
        if (totalBlocks == 0) {
            Reblock.LOGGER.info("【模式1】未找到符合条件的方块（可能全为空气或区域无效）");
            return 0;
        }
        Reblock.LOGGER.info("【模式1】开始处理：区域 X[{},{}], Y[{},{}], Z[{},{}]，共 {} 个方块", 
            minX, maxX, minY, maxY, minZ, maxZ, totalBlocks);
        
        // 2. 全局方块置换（随机打乱顺序）
        int processed = 0;
        int replaced = 0;
        
        // Any positive randomPercent shuffles every collected state; the size of the value above
        // zero makes no difference. At 0 the lists keep their pairing, so the loop below writes
        // nothing.
        if (randomPercent > 0) {
            Reblock.LOGGER.info("【模式1】执行随机打乱（randomPercent={}%%）", randomPercent);
            Collections.shuffle(states, new Random()); // 随机打乱状态列表
        }
        
        // 3. 按打乱后的顺序放置回原坐标
        for (int i = 0; i < positions.size(); i++) {
            class_2338 pos = positions.get(i);
            // Reading the world here still gives the pre-shuffle state, because each position
            // appears once and is written only at its own index, so no earlier write in this loop
            // has touched it.
            class_2680 originalState = world.method_8320(pos); // 获取原状态用于对比
            class_2680 newState = states.get(i);
            
            // Only differing states are written and counted, so processed counts real changes. For
            // example, shuffling stone, stone, dirt into dirt, stone, stone changes two positions
            // and leaves one alone.
            if (!newState.equals(originalState)) {
                // 3 | 16 is 19, the same flag value that the clearing writes elsewhere in this
                // class pass as a literal.
                world.method_8652(pos, newState, 3 | 16);
                processed++;
                Reblock.LOGGER.debug("【模式1】方块变化: {} <- {}", pos, newState);
            } else {
                Reblock.LOGGER.debug("【模式1】方块未变化（跳过）: {} -> {}", pos, newState);
            }
        }
        
        // 4. 应用方块替换（可选）
        if (replacePercent > 0 && setName != null && !setName.trim().isEmpty()) {
            // The guard means a replacement pass runs only with a positive percent and a non-blank
            // set name; applyBlockReplacements still returns 0 if that set is missing or empty.
            Reblock.LOGGER.info("【模式1】执行额外方块替换（replacePercent={}%%, set={})...", replacePercent, setName);
            replaced = applyBlockReplacements(world, minX, maxX, minY, maxY, minZ, maxZ, replacePercent, setName, randomReplace, replaceAir);
        }
        
        Reblock.LOGGER.info("【模式1】完成！处理方块: {} 个变化，{} 个替换", processed, replaced);
        // A position can be counted twice: once for the permutation and again if the replacement
        // pass then changes it.
        return processed + replaced;
    } catch (Exception e) {
        Reblock.LOGGER.error("【模式1】随机化出错: " + e.getMessage(), e);
        return 0;
    }
}
    
    /**
     * 模式2：方向性分区块随机分布
     */
    private int verticalSectionShuffle(class_3218 world, int minX, int maxX, int minY, int maxY, int minZ, int maxZ, 
                                       int sectionSize, int randomPercent, 
                                       int replacePercent, String setName, 
                                       boolean replaceAir, boolean randomReplace) {
    // Splits the box along X into slabs sectionSize wide, spanning the full Y and Z range, and
    // swaps blocks only inside each slab, so no block leaves its slab. randomPercent is not read
    // here; every slab with two or more qualifying blocks is fully paired up.
    try {
        Reblock.LOGGER.info("【竖向拆分修复版】开始处理 - 区域: X[{}, {}], Y[{}, {}], Z[{}, {}], 分块大小: {}", 
                minX, maxX, minY, maxY, minZ, maxZ, sectionSize);

        // 1. 强制最小分块大小为1（避免无效分块）
        sectionSize = Math.max(1, sectionSize);

        // sectionSize is already at least 1 after the clamp above, so the X loop always advances.
        int totalSwapped = 0;
        int totalBlocks = 0;
        int processedSections = 0;

        // 2. 遍历 X 轴，按 sectionSize 拆分分块
        for (int x = minX; x <= maxX; x += sectionSize) {
            // 计算当前 X 分块的实际范围（避免越界）
            int sectionMaxX = Math.min(x + sectionSize - 1, maxX);
            // sectionMaxX caps the last slab at maxX: with minX 0, maxX 9 and size 4 the slabs are
            // 0 to 3, 4 to 7 and 8 to 9.
            Reblock.LOGGER.debug("【竖向拆分修复版】处理 X 分块: {} ~ {}", x, sectionMaxX);

            // 3. 收集当前 X 分块内的所有方块
            List<class_2338> sectionPositions = new ArrayList<>();
            for (int sx = x; sx <= sectionMaxX; sx++) {
                for (int y = minY; y <= maxY; y++) { // 暂不拆分 Y 轴（固定为一块，若需拆分可类似处理）
                    for (int z = minZ; z <= maxZ; z++) {
                        class_2338 pos = new class_2338(sx, y, z);
                        class_2680 state = world.method_8320(pos);

                        // 跳过空气方块（根据 replaceAir 参数决定）
                        if (!replaceAir && state.method_26215()) continue;

                        sectionPositions.add(pos);
                    }
                }
            }

            int sectionBlockCount = sectionPositions.size();
            // A slab with fewer than two qualifying blocks has nothing to swap and is left out of
            // the totals.
            if (sectionBlockCount < 2) {
                Reblock.LOGGER.debug("【竖向拆分修复版】跳过 X 分块 {}~{}，方块数不足 2（仅 {} 个）", 
                    x, sectionMaxX, sectionBlockCount);
                continue;
            }
            totalBlocks += sectionBlockCount;
            processedSections++;

            Reblock.LOGGER.info("【竖向拆分修复版】处理 X 分块 {}~{}，共 {} 个方块，开始随机交换...", 
                x, sectionMaxX, sectionBlockCount);

            // 4. 在当前分块内随机交换方块
            Random random = new Random();
            List<class_2338> positionsCopy = new ArrayList<>(sectionPositions);
            // Shuffling a copy and then pairing neighbours gives a random pairing: entries 0 and 1
            // swap, 2 and 3 swap, and so on.
            Collections.shuffle(positionsCopy, random); // 随机排列坐标顺序

            // 两两交换坐标上的方块
            for (int i = 0; i < positionsCopy.size(); i += 2) {
                // With an odd count the last shuffled position has no partner and keeps its block.
                if (i + 1 >= positionsCopy.size()) {
                    Reblock.LOGGER.debug("【竖向拆分修复版】X 分块 {}~{}：剩余 1 个方块，未交换（奇数）", 
                        x, sectionMaxX);
                    break;
                }

                class_2338 posA = positionsCopy.get(i);
                class_2338 posB = positionsCopy.get(i + 1);

                // 交换两个坐标上的方块
                class_2680 stateA = world.method_8320(posA);
                // Both states are read before either write, so the second write uses the first
                // position's old state. The pairs share no position, so these reads never see a
                // block already moved in this slab.
                class_2680 stateB = world.method_8320(posB);
                world.method_8652(posA, stateB, 3 | 16);
                world.method_8652(posB, stateA, 3 | 16);

                // Counts 2 per pair even when the two states are equal and the swap changes
                // nothing visible.
                totalSwapped += 2;
                Reblock.LOGGER.debug("【竖向拆分修复版】交换方块: {} <-> {}", posA, posB);
            }
        }

        // 应用方块替换
        totalSwapped += applyBlockReplacements(world, minX, maxX, minY, maxY, minZ, maxZ,
                                              replacePercent, setName, randomReplace, replaceAir);

        Reblock.LOGGER.info("【竖向拆分修复版】完成！处理分块数: {}, 总交换方块数: {}, 总方块数: {}", 
            processedSections, totalSwapped, totalBlocks);
        // The result is 2 per swapped pair, plus the replaced positions, and does not include the
        // lone leftover position.
        return totalSwapped;
    } catch (Exception e) {
        Reblock.LOGGER.error("【竖向拆分修复版】执行出错: " + e.getMessage(), e);
        return 0;
    }
}
    
    /**
     * 模式3：按层旋转偏移
     */
    private int randomizeByLayers(class_3218 world, int minX, int maxX, int minY, int maxY, int minZ, int maxZ, 
                               int randomPercent, int replacePercent, 
                               String setName, boolean replaceAir, boolean randomReplace) {
    // Permutes blocks within each Y layer on its own: a layer's qualifying positions are shuffled,
    // and each position receives the state that stood at its shuffled partner before the layer was
    // touched. Blocks never change height.
    try {
        Reblock.LOGGER.info("【模式3-小方块版】开始按层随机乱序 - 区域: X[{}, {}], Y[{}, {}], Z[{}, {}]", 
            minX, maxX, minY, maxY, minZ, maxZ);
        
        int totalSwapped = 0;
        Random random = new Random();

        // 遍历每一 Y 层
        for (int y = minY; y <= maxY; y++) {
            // 收集当前层的方块坐标（根据replaceAir决定是否包含空气）
            List<class_2338> layerPositions = new ArrayList<>();
            // States are captured in this map before any write because the loop below overwrites
            // positions as it goes; reading the partner position from the world instead could
            // return a state already moved there.
            Map<class_2338, class_2680> layerStates = new HashMap<>();
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    class_2338 pos = new class_2338(x, y, z);
                    class_2680 state = world.method_8320(pos);
                    // The same filter as the other modes, written positively: air is kept only
                    // when replaceAir is set.
                    if (replaceAir || !state.method_26215()) {
                        layerPositions.add(pos);
                        layerStates.put(pos, state);
                    }
                }
            }

            int layerSize = layerPositions.size();
            // A layer with one qualifying block or none cannot be permuted, so it is skipped.
            if (layerSize < 2) {
                Reblock.LOGGER.debug("【模式3-小方块版】跳过 Y={} 层，方块数 < 2（仅 {} 个）", y, layerSize);
                continue;
            }

            Reblock.LOGGER.info("【模式3-小方块版】处理 Y={} 层，共 {} 个方块，开始全局随机乱序...", y, layerSize);

            // 随机打乱整个层的坐标列表
            List<class_2338> shuffledPositions = new ArrayList<>(layerPositions);
            Collections.shuffle(shuffledPositions, random); // 随机打乱所有坐标

            // 将乱序后坐标上的方块状态写入原坐标
            for (int i = 0; i < layerPositions.size(); i++) {
                // layerPositions and shuffledPositions hold the same positions in different
                // orders, so every position is written exactly once per layer.
                class_2338 originalPos = layerPositions.get(i);
                class_2338 newPos = shuffledPositions.get(i);

                // 获取原方块状态
                class_2680 originalState = world.method_8320(originalPos);
                // 获取乱序坐标上写入前的方块状态
                class_2680 newState = layerStates.get(newPos);

                // 若原方块与目标方块不同，则替换
                if (!newState.equals(originalState)) {
                    world.method_8652(originalPos, newState, 3 | 16);
                    // This branch and the else branch both write and add one, so each layer adds
                    // its full qualifying count whether or not a state changed.
                    totalSwapped++;
                    Reblock.LOGGER.debug("【模式3-小方块版】方块变化: {} <- {}", originalPos, newState.method_26204());
                } else {
                    // 方块相同，同样写入
                    world.method_8652(originalPos, newState, 3 | 16);
                    totalSwapped++;
                }
            }
        }

        // 应用方块替换
        totalSwapped += applyBlockReplacements(world, minX, maxX, minY, maxY, minZ, maxZ,
                                              replacePercent, setName, randomReplace, replaceAir);

        // The first logged number is the box volume including air, not a count of collected
        // blocks.
        Reblock.LOGGER.info("【模式3-小方块版】完成！总共处理方块数: {}, 实际交换方块数: {}", 
            (maxY - minY + 1) * (maxX - minX + 1) * (maxZ - minZ + 1), totalSwapped);
        return totalSwapped;
    } catch (Exception e) {
        Reblock.LOGGER.error("【模式3-小方块版】按层随机乱序出错: " + e.getMessage(), e);
        return 0;
    }
}
    
    /**
     * 模式4：横向拆分区块随机分布
     * 沿Z轴按sectionSize拆分区块，打乱区块顺序后依次沿Z轴重新放置
     */
    private int horizontalGridShuffle(class_3218 world, int minX, int maxX, int minY, int maxY, int minZ, int maxZ, 
                                    int sectionSize, int randomPercent, 
                                    int replacePercent, String setName,
                                    boolean replaceAir, boolean randomReplace) {
    // Cuts the box into Z slabs of sectionSize, each spanning full X and Y, may shuffle their
    // order, clears the box, then lays the slabs back end to end from minZ in the new order, each
    // keeping its inner layout. The box is cleared and rewritten even when the order is unchanged.
    // Unlike the other mode methods this one has no catch of its own, so an exception reaches
    // randomizeBlocks, which returns -1.
    sectionSize = Math.max(1, sectionSize);

    // 1. 沿Z轴拆分区块并收集方块
    List<Section> sections = new ArrayList<>();
    // With minZ 0, maxZ 9 and size 4 the slabs cover 0 to 3, 4 to 7 and 8 to 9, the last one
    // shorter.
    for (int z = minZ; z <= maxZ; z += sectionSize) {
        int sectionMaxZ = Math.min(z + sectionSize - 1, maxZ);
        // The three leading zeros only label Section's log lines; the remaining arguments are the
        // slab's real bounds.
        Section section = new Section(0, 0, 0, sectionSize, minX, minY, z, maxX, maxY, sectionMaxZ);
        section.collectBlocks(world, replaceAir);
        // A slab is empty only when air is excluded and the slab is all air; it is dropped, the
        // remaining slabs close up toward minZ when laid back, and the trailing positions end up
        // air.
        if (!section.positions.isEmpty()) {
            sections.add(section);
        }
    }
    Reblock.LOGGER.info(String.format("横向拆分完成 - 总区块数: %d, 分块大小: %d", sections.size(), sectionSize));

    // 2. 打乱区块顺序
    int randomizeCount = (int) (sections.size() * randomPercent / 100.0);
    // randomizeCount only gates the shuffle: with 5 slabs, 10% gives 0 and keeps the order, while
    // 20% gives 1 and shuffles all slabs. A single slab is never shuffled.
    if (randomizeCount > 0 && sections.size() > 1) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < sections.size(); i++) {
            indices.add(i);
        }
        // Shuffling an index list and rebuilding from it has the same effect as shuffling the
        // slabs directly; the rebuilt list replaces sections.
        Collections.shuffle(indices, new Random());

        List<Section> shuffledSections = new ArrayList<>();
        for (int idx : indices) {
            shuffledSections.add(sections.get(idx));
        }
        sections = shuffledSections;
        Reblock.LOGGER.info("横向区块随机化完成 - 已打乱所有区块顺序");
    }

    // 3. 先清空原区域（根据replaceAir参数决定是否清空空气）
    for (int x = minX; x <= maxX; x++) {
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                class_2338 pos = new class_2338(x, y, z);
                // The clearing filter matches collection: with replaceAir false only non-air
                // positions are cleared, which are exactly the positions that were collected.
                if (replaceAir || !world.method_8320(pos).method_26215()) {
                    // 19 equals 3 | 16, the flag value the placing writes use as well.
                    world.method_8652(pos, class_2246.field_10124.method_9564(), 19);
                }
            }
        }
    }

    // 4. 按打乱后的顺序沿Z轴依次放置各区块
    int processed = 0;
    // currentZ is where the next slab's first layer goes. Tracing slabs 0 to 3, 4 to 7 and 8 to 9
    // placed in the order 8 to 9, 0 to 3, 4 to 7: offset -8 puts the first at 0 to 1, then offsets
    // 2 and 2 put the others at 2 to 5 and 6 to 9.
    int currentZ = minZ;
    for (Section section : sections) {
        // Once the laid slabs have reached past maxZ, the remaining slabs are not placed.
        if (currentZ > maxZ) {
            break;
        }
        // The slices are laid end to end: currentZ advances by the depth of the slice placed.
        int sectionDepth = section.maxZ - section.minZ + 1;
        // zOffset shifts the slab so its minZ lands on currentZ; X and Y stay unchanged.
        int zOffset = currentZ - section.minZ;

        for (int i = 0; i < section.positions.size(); i++) {
            class_2338 originalPos = section.positions.get(i);
            class_2680 state = section.states.get(i);
            class_2338 newPos = originalPos.method_10069(0, 0, zOffset);

            // 只放置在原区域范围内的方块
            if (newPos.method_10263() >= minX && newPos.method_10263() <= maxX
                    && newPos.method_10264() >= minY && newPos.method_10264() <= maxY
                    && newPos.method_10260() >= minZ && newPos.method_10260() <= maxZ) {
                world.method_8652(newPos, state, 3 | 16);
                processed++;
            }
        }
        currentZ += sectionDepth;
    }

    // 5. 应用方块替换（可选）
    int replaced = applyBlockReplacements(world, minX, maxX, minY, maxY, minZ, maxZ,
                                         replacePercent, setName, randomReplace, replaceAir);
    // processed counts placements and the replacement pass is added on top, so a position can be
    // counted twice.
    processed += replaced;

    Reblock.LOGGER.info("横向拆分模式处理完成 - 总方块数: " + processed);
    return processed;
}
    
    /**
     * 模式5：模式化随机偏移
     * 基于预设的模式（如螺旋、对角线等）进行偏移
     */
    private int randomizeByPattern(class_3218 world, int minX, int maxX, int minY, int maxY, 
                                 int minZ, int maxZ, int randomPercent, 
                                 int replacePercent, String setName, 
                                 boolean replaceAir, boolean randomReplace) {
        // Collects qualifying positions, reorders each Y layer by horizontal distance from the box
        // centre with states following their positions, then swaps some states a short way along
        // that order and writes every collected position. With randomPercent 0 the sort alone
        // moves nothing, since each state stays paired with its own position.
        try {
            // 收集所有方块并按模式排序
            List<class_2338> positions = new ArrayList<>();
            List<class_2680> states = new ArrayList<>();
            
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        class_2338 pos = new class_2338(x, y, z);
                        class_2680 state = world.method_8320(pos);
                        if (replaceAir || !state.method_26215()) {
                            positions.add(pos);
                            states.add(state);
                        }
                    }
                }
            }
            
            int totalBlocks = positions.size();
            // An empty collection returns before the sort and before any write.
            if (totalBlocks == 0) return 0;
            
            // After this call positions and states are still paired one to one; only their order
            // in the lists has changed.
            sortInSpiralPattern(positions, states, minX, maxX, minZ, maxZ, minY, maxY);
            
            // 应用随机偏移
            int randomizeCount = (int)(positions.size() * randomPercent / 100.0);
            Random random = new Random();
            
            if (randomizeCount > 0) {
                // 随机偏移一部分方块
                for (int i = 0; i < randomizeCount; i++) {
                    // offset runs from 1 to max(1, n/4), so a state moves at most a quarter of the
                    // list ahead, wrapping at the end. With n 8 and randomPercent 50,
                    // randomizeCount is 4 and each of the first four states swaps 1 or 2 places
                    // ahead.
                    int offset = random.nextInt(Math.max(1, positions.size() / 4)) + 1;
                    int newIndex = (i + offset) % positions.size();
                    // Later swaps can carry a state that an earlier swap already moved, so the
                    // final arrangement is not a set of separate pairs.
                    Collections.swap(states, i, newIndex);
                }
            }
            
            // 重新放置方块
            int processed = 0;
            // Every collected position is written and counted, including those whose state did not
            // change, so processed equals the collected count.
            for (int i = 0; i < positions.size(); i++) {
                world.method_8652(positions.get(i), states.get(i), 3 | 16);
                processed++;
            }
            
            // 应用方块替换
            int replaced = applyBlockReplacements(world, minX, maxX, minY, maxY, minZ, maxZ, 
                                                 replacePercent, setName, randomReplace, replaceAir);
            
            Reblock.LOGGER.info("模式化随机偏移完成 - 处理方块数: " + (processed + replaced));
            return processed + replaced;
        } catch (Exception e) {
            Reblock.LOGGER.error("模式化随机偏移模式出错: " + e.getMessage(), e);
            return 0;
        }
    }
    
    /**
     * 模式6：突破边界分散模式
     * 让每个方块位置的偏移量突破创建快照时的边界限制，实现真正的分散效果
     */
    private int randomizeWithBoundaryBreak(class_3218 world, int minX, int maxX, int minY, int maxY, 
                                        int minZ, int maxZ, int randomPercent, 
                                        int replacePercent, String setName, 
                                        boolean replaceAir, boolean randomReplace, 
                                        int spreadRange, String snapshotName) {
        // Moves each qualifying block to a new spot pushed away from the box centre, so blocks can
        // land outside the box. Originals are cleared first, then states, optionally swapped and
        // replaced from the set, are written at the new spots, and the original-to-new map of
        // placed blocks is stored under snapshotName for restoreSnapshot. snapshotName must not be
        // null: ConcurrentHashMap rejects null keys, the throw would come after all writes, and
        // the catch then returns 0.
        try {
            // 收集所有方块位置
            List<class_2338> originalPositions = new ArrayList<>();
            List<class_2680> originalStates = new ArrayList<>();
            
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        class_2338 pos = new class_2338(x, y, z);
                        class_2680 state = world.method_8320(pos);
                        if (replaceAir || !state.method_26215()) {
                            originalPositions.add(pos);
                            originalStates.add(state);
                        }
                    }
                }
            }
            
            int totalBlocks = originalPositions.size();
            // An empty collection returns 0 before any position is chosen or written.
            if (totalBlocks == 0) return 0;
            
            // 计算中心点（区域中心）
            int centerX = (minX + maxX) / 2;
            // Integer division truncates toward zero: minX -5 and maxX 0 give centreX -2, while
            // minX 0 and maxX 5 give 2.
            int centerY = (minY + maxY) / 2;
            int centerZ = (minZ + maxZ) / 2;
            
            // 生成突破边界的新位置
            List<class_2338> newPositions = new ArrayList<>();
            Random random = new Random();
            
            // 为方块生成新位置（突破边界限制）
            Set<class_2338> usedPositions = new HashSet<>();
            
            // Each original position gets at most ten tries at a new spot; a try is accepted when
            // no earlier block claimed that spot and, unless replaceAir is set, the spot is air at
            // this moment, before any original is cleared.
            for (class_2338 originalPos : originalPositions) {
                class_2338 newPos;
                int attempts = 0;
                boolean positionFound = false;
                
                // 尝试找到合适的新位置（最多10次尝试）
                do {
                    // 计算相对于中心的原始偏移
                    int relX = originalPos.method_10263() - centerX;
                    int relY = originalPos.method_10264() - centerY;
                    int relZ = originalPos.method_10260() - centerZ;
                    
                    // 应用随机放大系数（突破边界的关键）
                    float spreadFactor = 1.0f + (random.nextFloat() * 2.0f); // 1x to 3x spread
                    
                    // 计算新位置（突破原始边界）
                    int newX = centerX + (int)(relX * spreadFactor) + random.nextInt(spreadRange * 2 + 1) - spreadRange;
                    // nextInt(spreadRange) needs spreadRange of at least 1. randomizeBlocks turns a
                    // sectionSize of 0 or less into 4, so spreadRange is at least 2.
                    int newY = centerY + (int)(relY * spreadFactor * 0.5f) + random.nextInt(spreadRange) - spreadRange/2; // Y轴偏移较小
                    // X and Z each get the scaled offset plus a jitter from -spreadRange to
                    // +spreadRange. With centreX 10, an original X of 14, factor 2.5 and
                    // spreadRange 8, the offset is 10, so newX lands between 12 and 28.
                    int newZ = centerZ + (int)(relZ * spreadFactor) + random.nextInt(spreadRange * 2 + 1) - spreadRange;
                    
                    // 确保在世界边界内
                    newY = Math.max(world.method_31607() + 1, Math.min(world.method_31600() - 2, newY));
                    
                    // Y was spread at half strength with a jitter of -4 to 3 for spreadRange 8,
                    // then clamped to the range from one above the first world value to two below
                    // the second.
                    newPos = new class_2338(newX, newY, newZ);
                    
                    // 新位置未被占用，且为空气（或允许覆盖非空气方块）
                    if (!usedPositions.contains(newPos) && (replaceAir || world.method_8320(newPos).method_26215())) {
                        positionFound = true;
                        // Claimed spots are remembered, so two accepted tries never share a spot.
                        usedPositions.add(newPos);
                    }
                    
                    attempts++;
                } while (!positionFound && attempts < 10);
                
                if (positionFound) {
                    newPositions.add(newPos);
                } else {
                    // 作为后备方案，使用原始位置
                    newPositions.add(originalPos);
                }
            }
            
            // 应用随机打乱（如果需要）
            int randomizeCount = (int)(totalBlocks * randomPercent / 100.0);
            // The swap moves states between blocks while each block keeps its chosen spot. Pairs
            // are taken from both ends of a shuffled index list; with 10 blocks and 50%,
            // randomizeCount is 5 and 5 / 2 gives 2 pairs, so four states change hands.
            if (randomizeCount > 0 && totalBlocks > 1) {
                // 创建随机排列
                List<Integer> indices = new ArrayList<>();
                for (int i = 0; i < totalBlocks; i++) {
                    indices.add(i);
                }
                Collections.shuffle(indices, random);
                
                // 交换方块状态（但保持位置）
                List<class_2680> swappedStates = new ArrayList<>(originalStates);
                for (int i = 0; i < Math.min(randomizeCount / 2, totalBlocks / 2); i++) {
                    int idx1 = indices.get(i);
                    int idx2 = indices.get(totalBlocks - 1 - i);
                    class_2680 temp = swappedStates.get(idx1);
                    swappedStates.set(idx1, swappedStates.get(idx2));
                    swappedStates.set(idx2, temp);
                }
                // Replacing the list keeps index i of originalStates lined up with index i of
                // originalPositions and newPositions for the placing loop.
                originalStates = swappedStates;
            }
            
            // 移除原方块
            // Every original position is set to air (flags 19) before placing. A new position
            // inside the old box therefore reads as air in the placement check below.
            for (class_2338 originalPos : originalPositions) {
                world.method_8652(originalPos, class_2246.field_10124.method_9564(), 19);
            }
            
            // 在新位置放置方块
            int processed = 0;
            
            // 获取方块集合（如果需要替换）
            List<String> setBlocks = null;
            // Unlike applyBlockReplacements, a missing set here just turns replacement off for
            // this run, without a log line.
            if (setName != null && SetBlockManager.getInstance().hasSet(setName)) {
                setBlocks = SetBlockManager.getInstance().getSet(setName);
            }
            
            Random replaceRandom = new Random();
            Map<class_2338, class_2338> placedPositions = new HashMap<>();
            for (int i = 0; i < originalStates.size(); i++) {
                class_2338 newPos = newPositions.get(i);
                class_2680 originalState = originalStates.get(i);
                class_2680 newState = originalState;
                
                // 应用方块替换（如果启用）
                if (setBlocks != null && !setBlocks.isEmpty() && replaceRandom.nextInt(100) < replacePercent) {
                    if (randomReplace) {
                        // 随机选择
                        int setIndex = replaceRandom.nextInt(setBlocks.size());
                        class_2248 block = SetBlockManager.getInstance().getBlockFromSet(setName, setIndex);
                        if (block != null) {
                            newState = block.method_9564();
                        }
                    } else {
                        // 固定映射
                        String originalBlockId = class_7923.field_41175.method_10221(originalState.method_26204()).toString();
                        // The fixed mapping uses the block id's string hash, so every block of one
                        // type maps to the same set index: an id whose absolute hash is 7, with a
                        // set of 3, gives index 1.
                        int setIndex = Math.abs(originalBlockId.hashCode()) % setBlocks.size();
                        class_2248 block = SetBlockManager.getInstance().getBlockFromSet(setName, setIndex);
                        if (block != null) {
                            newState = block.method_9564();
                        }
                    }
                }
                
                // 除非允许替换，否则只在空气方块位置放置方块（避免覆盖其他建筑）
                class_2680 currentState = world.method_8320(newPos);
                // The spot is read again at write time, after the clearing and after earlier
                // placements in this loop; the class_2246.field_10124 test matches the block whose
                // default state the clearing writes used. A block whose spot fails this check is
                // neither placed nor recorded in placedPositions.
                if (replaceAir || currentState.method_26215() || currentState.method_26204() == class_2246.field_10124) {
                    world.method_8652(newPos, newState, 19);
                    // Keyed by original position; only placed blocks are recorded, so
                    // restoreSnapshot clears exactly the spots this loop wrote.
                    placedPositions.put(originalPositions.get(i), newPos);
                    processed++;
                }
            }
            // Replaces any earlier mapping under the same name, so a restore clears only the
            // latest mode-6 run's spots.
            boundaryBreakMappings.put(snapshotName, placedPositions);
            
            Reblock.LOGGER.info("突破边界分散完成 - 处理方块数: " + processed);
            // processed counts placed blocks; replacements made in the loop are not counted
            // separately.
            return processed;
        } catch (Exception e) {
            Reblock.LOGGER.error("突破边界分散模式出错: " + e.getMessage(), e);
            return 0;
        }
    }
    
    /**
     * 按螺旋模式排序方块位置
     */
    private void sortInSpiralPattern(List<class_2338> positions, List<class_2680> states, 
                                  int minX, int maxX, int minZ, int maxZ, int minY, int maxY) {
        // Reorders positions and states together layer by layer, writing each sorted layer back
        // into the list slots that layer already occupied, so layers keep their places relative to
        // each other. The full list is scanned twice for every Y from minY to maxY. An exception
        // is logged and leaves the lists partly reordered.
        try {
            // 按层处理
            for (int y = minY; y <= maxY; y++) {
                List<class_2338> layerPositions = new ArrayList<>();
                List<class_2680> layerStates = new ArrayList<>();
                
                // 分离当前层
                for (int i = 0; i < positions.size(); i++) {
                    // Extracting by Y keeps the layer's entries in the order they have in the
                    // list, which for the caller is x, then z order.
                    if (positions.get(i).method_10264() == y) {
                        layerPositions.add(positions.get(i));
                        layerStates.add(states.get(i));
                    }
                }
                
                // 按螺旋模式排序（这里简化实现）
                spiralSortLayer(layerPositions, layerStates, minX, maxX, minZ, maxZ);
                
                // 将排序后的当前层放回原列表
                int j = 0;
                for (int i = 0; i < positions.size(); i++) {
                    if (positions.get(i).method_10264() == y) {
                        // j walks the sorted layer in step with the slots found by the same Y
                        // test, so both sides have the same count.
                        positions.set(i, layerPositions.get(j));
                        states.set(i, layerStates.get(j++));
                    }
                }
            }
        } catch (Exception e) {
            Reblock.LOGGER.error("螺旋模式排序出错: " + e.getMessage(), e);
        }
    }
    
    /**
     * 按螺旋模式排序单层方块
     */
    private void spiralSortLayer(List<class_2338> positions, List<class_2680> states, 
                               int minX, int maxX, int minZ, int maxZ) {
        // 简化的螺旋排序：按到区域中心的水平距离排序，状态随坐标一起重排
        Map<class_2338, class_2680> stateAt = new HashMap<>();
        // Positions are unique within a layer, so the map holds one state per position and lets
        // the states be rebuilt after the sort.
        for (int i = 0; i < positions.size(); i++) {
            stateAt.put(positions.get(i), states.get(i));
        }
        // Sorts by straight-line X and Z distance to the integer box centre: with centre (2,2), a
        // block at (2,3), distance 1, comes before one at (3,3), about 1.41. List.sort is stable,
        // so equal distances keep their earlier order.
        positions.sort((a, b) -> {
            int centerX = (minX + maxX) / 2;
            int centerZ = (minZ + maxZ) / 2;
            double distA = Math.sqrt(Math.pow(a.method_10263() - centerX, 2) + Math.pow(a.method_10260() - centerZ, 2));
            double distB = Math.sqrt(Math.pow(b.method_10263() - centerX, 2) + Math.pow(b.method_10260() - centerZ, 2));
            return Double.compare(distA, distB);
        });
        // Rebuilding states from the map pairs each state again with its own position after the
        // sort moved the positions.
        for (int i = 0; i < positions.size(); i++) {
            states.set(i, stateAt.get(positions.get(i)));
        }
    }
    
    /**
     * 应用方块替换
     */
    private int applyBlockReplacements(class_3218 world, int minX, int maxX, int minY, int maxY, 
                                     int minZ, int maxZ, int replacePercent, 
                                     String setName, boolean randomReplace, boolean replaceAir) {
        // Runs after a mode has written the box, so it replaces the rearranged states. Each
        // qualifying position is picked with chance replacePercent out of 100, since nextInt(100)
        // yields 0 to 99: 0 never picks and 100 always does. Only positions whose state is
        // actually replaced are written and counted.
        try {
            int processed = 0;
            Random random = new Random();
            
            // 获取方块集合
            List<String> setBlocks = null;
            // A null or blank name, an unknown set or an empty set each return 0 before any
            // position is visited, so callers can pass any name without checking it first.
            if (setName != null && !setName.trim().isEmpty()) {
                if (SetBlockManager.getInstance().hasSet(setName)) {
                    setBlocks = SetBlockManager.getInstance().getSet(setName);
                    Reblock.LOGGER.info("使用方块集合: " + setName + " (" + setBlocks.size() + "个方块)");
                    if (setBlocks.isEmpty()) {
                        Reblock.LOGGER.warn("方块集合 {} 为空，将跳过方块替换操作", setName);
                        return 0; // 如果集合为空，直接返回0（表示没有替换操作）
                    }
                } else {
                    Reblock.LOGGER.warn("方块集合 {} 不存在，将跳过方块替换操作", setName);
                    return 0; // 如果集合不存在，直接返回0（表示没有替换操作）
                }
            } else {
                Reblock.LOGGER.warn("方块集合名称为空，将跳过方块替换操作");
                return 0; // 如果集合名称为空，直接返回0（表示没有替换操作）
            }
            
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        class_2338 pos = new class_2338(x, y, z);
                        class_2680 originalState = world.method_8320(pos);
                        
                        // 检查是否应该处理此方块
                        if (!replaceAir && originalState.method_26215()) {
                            continue;
                        }
                        
                        if (random.nextInt(100) < replacePercent) {
                            class_2680 newState = originalState;
                            
                            // 使用方块集合替换
                            if (randomReplace) {
                                // 随机选择
                                int setIndex = random.nextInt(setBlocks.size());
                                // Random selection can pick a different set entry for each
                                // position, even for identical blocks.
                                class_2248 block = SetBlockManager.getInstance().getBlockFromSet(setName, setIndex);
                                // A null block from the set leaves newState as the original, and
                                // the check below then skips the write.
                                if (block != null) {
                                    newState = block.method_9564();
                                }
                            } else {
                                // 固定映射（基于原方块类型的哈希）
                                String originalBlockId = class_7923.field_41175.method_10221(originalState.method_26204()).toString();
                                // Fixed selection depends only on the block id string, so one
                                // block type always maps to the same entry of a given set.
                                int setIndex = Math.abs(originalBlockId.hashCode()) % setBlocks.size();
                                class_2248 block = SetBlockManager.getInstance().getBlockFromSet(setName, setIndex);
                                if (block != null) {
                                    newState = block.method_9564();
                                }
                            }
                            
                            // This compares references: a chosen block whose default state is the
                            // very object already there is not rewritten or counted.
                            if (newState != originalState) {
                                world.method_8652(pos, newState, 3 | 16);
                                processed++;
                            }
                        }
                    }
                }
            }
            return processed;
        } catch (Exception e) {
            Reblock.LOGGER.error("应用方块替换时出错: " + e.getMessage(), e);
            return 0;
        }
    }
    
    // 分区块类
    private static class Section {
        /**
         * sectionX, sectionY and sectionZ only label the log lines of collectBlocks.
         */
        private final int sectionX, sectionY, sectionZ, sectionSize;
        /**
         * Public so horizontalGridShuffle can read a slab's Z bounds when laying it back.
         */
        public final int minX, minY, minZ, maxX, maxY, maxZ;
        /**
         * positions and states are parallel: index i of each describes the same block, in x, y, z
         * collection order.
         */
        private final List<class_2338> positions = new ArrayList<>();
        private final List<class_2680> states = new ArrayList<>();
        
        public Section(int sx, int sy, int sz, int size, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            this.sectionX = sx;
            this.sectionY = sy;
            this.sectionZ = sz;
            this.sectionSize = size;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
        
        /**
         * Appends qualifying positions and their states for the inclusive box, so calling it twice
         * would append the box again. An exception is logged and keeps whatever was collected up
         * to that point.
         */
        public void collectBlocks(class_3218 world, boolean replaceAir) {
            try {
                // 严格计算当前区块的实际范围，确保minX <= maxX
                int startX = this.minX;
                int endX = this.maxX;
                int startY = this.minY;
                int endY = this.maxY;
                int startZ = this.minZ;
                int endZ = this.maxZ;
                
                // 确保起始值小于等于结束值
                startX = Math.min(startX, endX);
                startY = Math.min(startY, endY);
                startZ = Math.min(startZ, endZ);
                
                // 如果边界无效，跳过该区块
                if (startX > endX || startY > endY || startZ > endZ) {
                    Reblock.LOGGER.warn(String.format("分块(%d,%d,%d)边界无效: X[%d-%d], Y[%d-%d], Z[%d-%d]",
                            sectionX, sectionY, sectionZ, startX, endX, startY, endY, startZ, endZ));
                    return;
                }
                
                Reblock.LOGGER.debug(String.format("分块(%d,%d,%d)范围: X[%d-%d], Y[%d-%d], Z[%d-%d]",
                        sectionX, sectionY, sectionZ, startX, endX, startY, endY, startZ, endZ));
                
                // 收集方块
                int collectedCount = 0;
                int skippedAirCount = 0;
                for (int x = startX; x <= endX; x++) {
                    for (int y = startY; y <= endY; y++) {
                        for (int z = startZ; z <= endZ; z++) {
                            class_2338 pos = new class_2338(x, y, z);
                            class_2680 state = world.method_8320(pos);
                            
                            // 如果不替换空气且当前是空气，则跳过
                            if (!replaceAir && state.method_26215()) {
                                skippedAirCount++;
                                continue;
                            }
                            
                            positions.add(pos);
                            states.add(state);
                            collectedCount++;
                        }
                    }
                }
                
                Reblock.LOGGER.debug(String.format("分块(%d,%d,%d)收集完成 - 收集: %d 个方块, 跳过空气: %d",
                        sectionX, sectionY, sectionZ, collectedCount, skippedAirCount));
            } catch (Exception e) {
                Reblock.LOGGER.error("收集分块方块时出错: " + e.getMessage(), e);
            }
        }
        
        public int applyToWorld(class_3218 world, int replacePercent, 
                               List<String> setBlocks, boolean randomReplace, String setName) {
            try {
                int processed = 0;
                Random random = new Random();
                
                // 放置所有方块
                for (int i = 0; i < positions.size(); i++) {
                    class_2338 pos = positions.get(i);
                    class_2680 state = states.get(i);
                    
                    // 应用替换（如果启用）
                    if (setBlocks != null && !setBlocks.isEmpty() && random.nextInt(100) < replacePercent) {
                        if (randomReplace) {
                            int setIndex = random.nextInt(setBlocks.size());
                            class_2248 block = SetBlockManager.getInstance().getBlockFromSet(setName, setIndex);
                            if (block != null) {
                                state = block.method_9564();
                            }
                        } else {
                            String originalBlockId = class_7923.field_41175.method_10221(state.method_26204()).toString();
                            int setIndex = Math.abs(originalBlockId.hashCode()) % setBlocks.size();
                            class_2248 block = SetBlockManager.getInstance().getBlockFromSet(setName, setIndex);
                            if (block != null) {
                                state = block.method_9564();
                            }
                        }
                    }
                    
                    world.method_8652(pos, state, 3 | 16);
                    processed++;
                }
                
                return processed;
            } catch (Exception e) {
                Reblock.LOGGER.error("应用分块到世界时出错: " + e.getMessage(), e);
                return 0;
            }
        }
    }
    
    // 还原快照（支持突破边界模式）
    public int restoreSnapshot(class_3218 world, String name) {
        // Clears any mode-6 spots recorded for this name, then writes the stored states back.
        // Returns the number of snapshot entries written, or 0 for an unknown name or an
        // exception.
        try {
            BlockSnapshot snapshot = snapshots.get(name);
            if (snapshot == null) {
                Reblock.LOGGER.warn("尝试还原不存在的快照: " + name);
                return 0;
            }
            
            int restored = 0;
            
            // 先清除突破边界模式分散到的位置（区域外的方块不在快照中）
            Map<class_2338, class_2338> scattered = boundaryBreakMappings.remove(name);
            // remove rather than get, so a second restore of the same name does not clear those
            // spots again.
            if (scattered != null) {
                // These spots go to air before the snapshot is written, so a spot inside the box
                // ends up with its recorded state rather than air.
                for (class_2338 pos : scattered.values()) {
                    world.method_8652(pos, class_2246.field_10124.method_9564(), 19);
                }
            }
            
            // 检查是否为突破边界模式的快照
            boolean isBoundaryBreak = name.contains("_break_");
            
            // The choice rests only on the name containing _break_, not on whether mode 6 was
            // actually run.
            if (isBoundaryBreak) {
                // 突破边界模式：清空原区域后还原记录的方块
                restored = restoreBoundaryBreakSnapshot(world, name);
            } else {
                // 普通模式：直接还原记录的方块
                for (Map.Entry<class_2338, class_2680> entry : snapshot.getBlocks().entrySet()) {
                    // Entries are written in map iteration order; the count is one per recorded
                    // position.
                    world.method_8652(entry.getKey(), entry.getValue(), 3 | 16);
                    restored++;
                }
            }
            
            Reblock.LOGGER.info("还原区块快照: " + name + " (" + restored + " 个方块)");
            return restored;
        } catch (Exception e) {
            Reblock.LOGGER.error("还原快照时出错: " + e.getMessage(), e);
            return 0;
        }
    }
    
    /**
     * 还原突破边界模式的快照
     */
    private int restoreBoundaryBreakSnapshot(class_3218 world, String snapshotName) {
        // With bounds for the name, the box is first set to air and then every recorded state is
        // written; without bounds, as after a restart, only the recorded states are written.
        try {
            int restored = 0;
            
            // 获取原始记录的边界信息
            class_2338[] bounds = snapshotBounds.get(snapshotName);
            // bounds[0] is the min corner and bounds[1] the max, as createSnapshot stores them.
            if (bounds != null && bounds.length == 2) {
                class_2338 minPos = bounds[0];
                class_2338 maxPos = bounds[1];
                
                // 清除原始区域内的所有方块（设置为空气）
                for (int x = minPos.method_10263(); x <= maxPos.method_10263(); x++) {
                    for (int y = minPos.method_10264(); y <= maxPos.method_10264(); y++) {
                        for (int z = minPos.method_10260(); z <= maxPos.method_10260(); z++) {
                            world.method_8652(new class_2338(x, y, z), class_2246.field_10124.method_9564(), 19);
                        }
                    }
                }
                
                // 还原记录的方块
                BlockSnapshot snapshot = snapshots.get(snapshotName);
                if (snapshot != null) {
                    for (Map.Entry<class_2338, class_2680> entry : snapshot.getBlocks().entrySet()) {
                        world.method_8652(entry.getKey(), entry.getValue(), 3 | 16);
                        restored++;
                    }
                }
            } else {
                // 如果没有边界信息，回退到普通模式
                BlockSnapshot snapshot = snapshots.get(snapshotName);
                if (snapshot != null) {
                    for (Map.Entry<class_2338, class_2680> entry : snapshot.getBlocks().entrySet()) {
                        world.method_8652(entry.getKey(), entry.getValue(), 3 | 16);
                        restored++;
                    }
                }
            }
            
            return restored;
        } catch (Exception e) {
            Reblock.LOGGER.error("还原突破边界模式快照时出错: " + e.getMessage(), e);
            return 0;
        }
    }
    
    /**
     * Returns null for an unknown name, and for every name once the instance has been rebuilt,
     * since bounds are not loaded from the file.
     */
    public class_2338[] getSnapshotBounds(String name) {
        return snapshotBounds.get(name);
    }

    public boolean hasSnapshot(String name) {
        return snapshots.containsKey(name);
    }
    
    /**
     * A new list, so callers can change it without touching the map; ConcurrentHashMap gives no
     * fixed key order.
     */
    public List<String> listAllSnapshots() {
        return new ArrayList<>(snapshots.keySet());
    }
    
    public boolean deleteSnapshot(String name) {
        try {
            // Bounds are removed even when no snapshot had the name; the file is rewritten only
            // when a snapshot was removed.
            boolean removed = snapshots.remove(name) != null;
            snapshotBounds.remove(name); // 同时删除边界信息
            if (removed) {
                saveSnapshots();
                Reblock.LOGGER.info("已删除区块快照: " + name);
            }
            return removed;
        } catch (Exception e) {
            Reblock.LOGGER.error("删除快照时出错: " + e.getMessage(), e);
            return false;
        }
    }
}
