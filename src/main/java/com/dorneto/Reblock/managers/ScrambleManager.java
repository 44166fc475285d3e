/*
 * Keeps named copies of the block states inside box-shaped regions, saves them as pretty-printed
 * JSON under the server's world folder, and can scramble or restore those regions. One instance
 * per server is built through getInstance, which reads the file once; recordOriginalTerrain and
 * deleteSnapshot rewrite the whole file after each change. The bounds of each snapshot live only
 * in memory. randomizeBlocks swaps states between shuffled pairs of coordinates and may put in
 * blocks from a SetBlockManager set, while restoreSnapshot and the multi-name variants write
 * stored states back exactly.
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
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Holds all state for one server; every public method works on the two maps below, keyed by
 * snapshot name.
 */
public class ScrambleManager {
    private static ScrambleManager instance;
    /**
     * Snapshot name to recorded states; this is the only map written to and read from the JSON
     * file.
     */
    private final Map<String, BlockSnapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Filled only by recordOriginalTerrain, so snapshots that came from the file have no entry
     * here until recorded again in this session.
     */
    private final Map<String, class_2338[]> snapshotBounds = new ConcurrentHashMap<>(); // 存储快照边界
    private final Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(class_2338.class, new BlockPosSerializer())
            .registerTypeAdapter(class_2680.class, new BlockStateSerializer())
            .create();
    private final File saveFile;
    /**
     * Compared by identity in getInstance to spot that the running server has changed.
     */
    private final MinecraftServer server = Reblock.getServer(); // 创建时的服务器，换世界后重新创建

    private ScrambleManager() {
        // The file sits in a reblock subfolder of the directory the server returns for
        // field_24188, so each world keeps its own snapshots.
        this.saveFile = new File(Reblock.getServer().method_27050(class_5218.field_24188).toFile(), "reblock/block_snapshots.json");
        loadSnapshots();
    }

    /**
     * Creation is lazy and synchronized, so the save file is read once per server (world), on the
     * first call.
     */
    public static synchronized ScrambleManager getInstance() {
        // A different server object means a different world, so a fresh instance is built and its
        // file loaded instead of reusing maps from the old world.
        if (instance == null || instance.server != Reblock.getServer()) {
            instance = new ScrambleManager();
        }
        return instance;
    }

    private void loadSnapshots() {
        if (!saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
        }

        // A missing file is a normal first run: the maps stay empty and saveSnapshots creates the
        // file later.
        if (!saveFile.exists()) {
            Reblock.LOGGER.info("Reblock模组: 未找到区块快照文件，将在首次保存时创建");
            return;
        }

        try (FileReader reader = new FileReader(saveFile, StandardCharsets.UTF_8)) {
            Type type = new TypeToken<Map<String, BlockSnapshot>>(){}.getType();
            Map<String, BlockSnapshot> loadedSnapshots = gson.fromJson(reader, type);
            // Gson yields null for an empty file, so only a real map is merged into the existing
            // entries.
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

    private void saveSnapshots() {
        // The whole map is written each time, replacing the file contents; a failed write is only
        // logged and the in-memory data is kept.
        try (FileWriter writer = new FileWriter(saveFile, StandardCharsets.UTF_8)) {
            gson.toJson(snapshots, writer);
            Reblock.LOGGER.info("Reblock模组: 保存了 " + snapshots.size() + " 个区块快照");
        } catch (IOException e) {
            Reblock.LOGGER.error("Reblock模组: 保存区块快照失败: " + e.getMessage());
        }
    }

    /**
     * Corners may be given in any order; min and max are taken per axis, so (5,70,2) and (3,64,8)
     * cover X 3..5, Y 64..70, Z 2..8.
     */
    public boolean recordOriginalTerrain(class_3218 world, String name, class_2338 pos1, class_2338 pos2) {
        // 计算正确的边界
        int minX = Math.min(pos1.method_10263(), pos2.method_10263());
        int maxX = Math.max(pos1.method_10263(), pos2.method_10263());
        int minY = Math.min(pos1.method_10264(), pos2.method_10264());
        int maxY = Math.max(pos1.method_10264(), pos2.method_10264());
        int minZ = Math.min(pos1.method_10260(), pos2.method_10260());
        int maxZ = Math.max(pos1.method_10260(), pos2.method_10260());

        Reblock.LOGGER.info("记录快照 {}: 从 {} 到 {}", name, pos1, pos2);
        Reblock.LOGGER.info("快照边界计算: X[{}->{}], Y[{}->{}], Z[{}->{}]",
                minX, maxX, minY, maxY, minZ, maxZ);

        // Reading every cell, air included, lets a later restore also clear blocks that were
        // placed after the snapshot.
        BlockSnapshot snapshot = new BlockSnapshot(name);
        int recordedCount = 0;

        // 记录整个区域的所有方块，包括空气
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    class_2338 currentPos = new class_2338(x, y, z);
                    class_2680 state = world.method_8320(currentPos);
                    snapshot.addBlock(currentPos, state);
                    recordedCount++;
                }
            }
        }

        // Recording under an existing name replaces that snapshot and its bounds.
        snapshots.put(name, snapshot);
        // 存储精确的边界信息
        snapshotBounds.put(name, new class_2338[]{
                new class_2338(minX, minY, minZ),
                new class_2338(maxX, maxY, maxZ)
        });
        saveSnapshots();
        Reblock.LOGGER.info("创建区块快照: " + name + " (" + recordedCount + " 个方块)");
        // Because the loops always run at least once, this is true for any box the counter can
        // hold.
        return recordedCount > 0;
    }

    /**
     * Returns how many cells were actually changed in the world, not how many were swapped or
     * picked for replacement.
     */
    public int randomizeBlocks(class_3218 world, class_2338 pos1, class_2338 pos2, int randomPercent, int replacePercent, String setName) {
        // 计算边界
        int minX = Math.min(pos1.method_10263(), pos2.method_10263());
        int maxX = Math.max(pos1.method_10263(), pos2.method_10263());
        int minY = Math.min(pos1.method_10264(), pos2.method_10264());
        int maxY = Math.max(pos1.method_10264(), pos2.method_10264());
        int minZ = Math.min(pos1.method_10260(), pos2.method_10260());
        int maxZ = Math.max(pos1.method_10260(), pos2.method_10260());

        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        int depth = maxZ - minZ + 1;
        // Example: corners (0,0,0) and (3,1,4) give 4x2x5 = 40 cells.
        int totalBlocks = width * height * depth;

        Reblock.LOGGER.info("开始区块随机化: 区域大小 {}x{}x{}, 共 {} 个方块",
                width, height, depth, totalBlocks);

        List<class_2338> positions = new ArrayList<>();
        List<class_2680> states = new ArrayList<>();

        // 收集方块数据
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    class_2338 pos = new class_2338(x, y, z);
                    class_2680 state = world.method_8320(pos);
                    positions.add(pos);
                    states.add(state);
                }
            }
        }

        // 随机交换位置
        int randomizeCount = (int) (totalBlocks * randomPercent / 100.0);
        Random random = new Random();

        Reblock.LOGGER.info("随机化参数: 随机化百分比 {}, 替换百分比 {}, 预计随机化 {} 个方块",
                randomPercent, replacePercent, randomizeCount);

        if (randomizeCount > 0) {
            List<Integer> randomIndices = new ArrayList<>();
            for (int i = 0; i < totalBlocks; i++) {
                randomIndices.add(i);
            }
            Collections.shuffle(randomIndices, random);

            // Index i is paired with the index at the other end of the shuffled list, and the cap
            // of half the total keeps pairs from overlapping, so each cell moves at most once;
            // with 40 cells and 12 swaps, 24 cells take part.
            for (int i = 0; i < Math.min(randomizeCount, totalBlocks / 2); i++) {
                int idx1 = randomIndices.get(i);
                int idx2 = randomIndices.get(totalBlocks - 1 - i);
                class_2680 temp = states.get(idx1);
                states.set(idx1, states.get(idx2));
                states.set(idx2, temp);
            }
        }

        // 应用方块集替换
        List<String> setBlocks = null;
        // An unknown or null set name simply turns replacement off, and the swap result is used as
        // is.
        if (setName != null && SetBlockManager.getInstance().hasSet(setName)) {
            setBlocks = SetBlockManager.getInstance().getSet(setName);
            Reblock.LOGGER.info("使用方块集 {} 进行替换，包含 {} 种方块", setName, setBlocks.size());
        }

        int replaceCount = 0;
        int processed = 0;

        // positions and states share the same index order from the collection loops, so index i
        // pairs a coordinate with its new state.
        for (int i = 0; i < totalBlocks; i++) {
            class_2338 pos = positions.get(i);
            // The world is read again here so the no-change check below compares against what is
            // in place right now.
            class_2680 originalState = world.method_8320(pos);
            class_2680 newState = states.get(i);

            // nextInt(100) gives 0..99, so replacePercent 0 never replaces, 100 or more always
            // does, and 25 replaces about one cell in four.
            if (setBlocks != null && random.nextInt(100) < replacePercent) {
                int setIndex = random.nextInt(setBlocks.size());
                class_2248 block = SetBlockManager.getInstance().getBlockFromSet(setName, setIndex);
                if (block != null) {
                    newState = block.method_9564();
                    replaceCount++;
                }
            }

            // 设置新方块（除了空气方块，空气不会被放置但会占据位置）
            if (!newState.method_26215() && !newState.equals(originalState)) {
                world.method_8652(pos, newState, 3);
                processed++;
            }
        }

        Reblock.LOGGER.info("区块随机化完成: 实际处理 {} 个方块, 替换 {} 个方块", processed, replaceCount);
        return processed;
    }

    public int restoreSnapshot(class_3218 world, String name) {
        BlockSnapshot snapshot = snapshots.get(name);
        if (snapshot == null) {
            Reblock.LOGGER.warn("尝试还原不存在的快照: {}", name);
            return 0;
        }

        // 获取快照边界用于调试
        class_2338[] bounds = getSnapshotBounds(name);
        // Bounds are only for the log here; restoring works from the recorded states alone, so a
        // snapshot loaded from file still restores.
        if (bounds != null) {
            Reblock.LOGGER.info("还原快照 {}: 从 {} 到 {}", name, bounds[0], bounds[1]);
        } else {
            Reblock.LOGGER.warn("快照 {} 没有边界信息", name);
        }

        int restored = 0;
        // Every recorded state, air included, is written back, so the count equals the snapshot
        // size whether or not a cell had changed.
        for (Map.Entry<class_2338, class_2680> entry : snapshot.getBlocks().entrySet()) {
            world.method_8652(entry.getKey(), entry.getValue(), 3);
            restored++;

            if (restored % 1000 == 0) {
                Reblock.LOGGER.debug("快照 {} 还原进度: {} 个方块", name, restored);
            }
        }

        Reblock.LOGGER.info("还原区块快照: " + name + " (" + restored + " 个方块)");
        return restored;
    }

    public class_2338[] getSnapshotBounds(String name) {
        return snapshotBounds.get(name);
    }

    public boolean hasSnapshot(String name) {
        boolean exists = snapshots.containsKey(name);
        Reblock.LOGGER.debug("检查快照 {} 存在性: {}", name, exists);
        return exists;
    }

    public List<String> listAllSnapshots() {
        List<String> result = new ArrayList<>(snapshots.keySet());
        Reblock.LOGGER.debug("列出所有快照，共 {} 个", result.size());
        return result;
    }

    public boolean deleteSnapshot(String name) {
        boolean removed = snapshots.remove(name) != null;
        if (removed) {
            snapshotBounds.remove(name); // 同时删除边界信息
            saveSnapshots();
            Reblock.LOGGER.info("已删除快照: {}", name);
        } else {
            Reblock.LOGGER.warn("尝试删除不存在的快照: {}", name);
        }
        return removed;
    }

    // 根据区域位置查找快照
    public String findSnapshotAtPosition(class_2338 pos1, class_2338 pos2) {
        for (Map.Entry<String, class_2338[]> entry : snapshotBounds.entrySet()) {
            class_2338[] bounds = entry.getValue();
            if (bounds != null && bounds.length == 2) {
                // Matching needs exact equality with the stored min and max corners in that order,
                // so callers must pass normalized corners; snapshots without bounds in memory are
                // never found.
                if (bounds[0].equals(pos1) && bounds[1].equals(pos2)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    // 获取相关快照（基础名称和带编号的版本）
    public List<String> getRelatedSnapshots(String baseName) {
        List<String> related = new ArrayList<>();

        for (String snapshot : snapshots.keySet()) {
            // 检查是否是基础名称或基础名称_编号格式
            if (snapshot.equals(baseName) || snapshot.startsWith(baseName + "_")) {
                related.add(snapshot);
            }
        }

        return related;
    }

    // 还原多个相关快照
    public int restoreRelatedSnapshots(class_3218 world, String baseName) {
        List<String> relatedSnapshots = getRelatedSnapshots(baseName);
        int totalRestored = 0;

        // Order follows the map's key set, so where related regions overlap the last one written
        // decides the final blocks.
        for (String snapshot : relatedSnapshots) {
            totalRestored += restoreSnapshot(world, snapshot);
        }

        return totalRestored;
    }

    // 获取所有匹配前缀的快照
    public List<String> getSnapshotsByPrefix(String prefix) {
        List<String> result = new ArrayList<>();

        for (String snapshotName : snapshots.keySet()) {
            if (snapshotName.equals(prefix) || snapshotName.startsWith(prefix + "_")) {
                result.add(snapshotName);
            }
        }

        return result;
    }

    // 还原多个快照
    public int restoreMultipleSnapshots(class_3218 world, List<String> snapshotNames) {
        int totalRestored = 0;

        // Unknown names add 0 via restoreSnapshot, so the total counts only snapshots that
        // existed.
        for (String snapshotName : snapshotNames) {
            totalRestored += restoreSnapshot(world, snapshotName);
        }

        return totalRestored;
    }
}
