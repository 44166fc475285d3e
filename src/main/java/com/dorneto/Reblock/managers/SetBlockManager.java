/*
 * Keeps named lists of block IDs in memory and mirrors them to a pretty-printed JSON file under
 * the server's world directory. getInstance builds one manager per server, and its constructor
 * reads that file once. createSet and deleteSet rewrite the whole file after each change, while
 * hasSet, getSet, getSetBlockCount and getBlockFromSet read only the in-memory map. Block IDs are
 * checked against the registry when a set is created and turned into block objects only when
 * getBlockFromSet is called.
 */
package com.dorneto.Reblock.managers;

import com.dorneto.Reblock.Reblock;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * 管理方块集合，提供创建、存储和获取方块的功能
 */
public class SetBlockManager {
    /**
     * Created lazily like ScrambleManager, and likewise needs the server to exist at the first
     * call. A new server (another world) gets a new instance, which reads that world's file.
     */
    private static SetBlockManager instance;
    /**
     * Maps a set name to its block ID list. getSet hands out the stored list itself, not a copy,
     * so callers see the same list the manager saves.
     */
    private final Map<String, List<String>> blockSets = new ConcurrentHashMap<>(); // 存储方块集合
    private final Gson gson;
    private final File saveFile; // 保存文件
    /**
     * getInstance compares this by identity with the current server to decide whether a new
     * manager is needed.
     */
    private final MinecraftServer server = Reblock.getServer(); // 创建时的服务器，换世界后重新创建

    private SetBlockManager() {
        this.gson = new GsonBuilder().setPrettyPrinting().create();

        // The file lives at reblock/block_sets.json inside the directory the server returns for
        // class_5218.field_24188, so each world has its own sets.
        this.saveFile = new File(Reblock.getServer().method_27050(class_5218.field_24188).toFile(),
                "reblock/block_sets.json");

        loadBlockSets(); // 加载已保存的方块集合
    }

    public static synchronized SetBlockManager getInstance() {
        // Being synchronized keeps two threads from each building a manager and loading the file
        // twice for the same server.
        if (instance == null || instance.server != Reblock.getServer()) {
            instance = new SetBlockManager();
        }
        return instance;
    }

    /**
     * 加载所有保存的方块集合
     */
    private void loadBlockSets() {
        // 确保目录存在
        if (!saveFile.getParentFile().exists()) {
            // The directory is created even when no file exists yet, so the first saveBlockSets
            // call can open its writer.
            saveFile.getParentFile().mkdirs();
        }

        if (!saveFile.exists()) {
            Reblock.LOGGER.info("Reblock模组: 未找到方块集合文件，将在首次保存时创建");
            return;
        }

        // The reader is closed by try-with-resources even when parsing throws.
        try (FileReader reader = new FileReader(saveFile, StandardCharsets.UTF_8)) {
            Type type = new TypeToken<Map<String, List<String>>>() {
            }.getType();
            // An empty file yields null and no sets.
            Map<String, List<String>> loadedSets = gson.fromJson(reader, type);

            if (loadedSets != null) {
                // Loaded entries fill an empty map, so the file's contents become the whole
                // starting state.
                blockSets.putAll(loadedSets);
                Reblock.LOGGER.info("Reblock模组: 加载了 " + loadedSets.size() + " 个方块集合");
            }
        } catch (IOException | JsonParseException e) {
            Reblock.LOGGER.error("Reblock模组: 加载方块集合失败: " + e.getMessage());
            // The unreadable file is moved aside, so the next save does not write over it.
            DataMigrationTool.moveAside(saveFile);
        }
    }

    /**
     * 保存所有方块集合到文件
     */
    private void saveBlockSets() {
        // FileWriter truncates the file first and the whole map is written each time. On an
        // IOException the error is only logged, and the in-memory change stays.
        try (FileWriter writer = new FileWriter(saveFile, StandardCharsets.UTF_8)) {
            gson.toJson(blockSets, writer);
            Reblock.LOGGER.info("Reblock模组: 保存了 " + blockSets.size() + " 个方块集合");
        } catch (IOException e) {
            Reblock.LOGGER.error("Reblock模组: 保存方块集合失败: " + e.getMessage());
        }
    }

    /**
     * 创建新的方块集合
     * 
     * @param name   集合名称
     * @param blocks 方块ID数组
     * @return 是否创建成功
     */
    public boolean createSet(String name, String[] blocks) {
        // Only the name is checked here. A null blocks array would throw a NullPointerException in
        // the loop below.
        if (name == null || name.trim().isEmpty()) {
            Reblock.LOGGER.error("创建方块集合失败：集合名称不能为空");
            return false;
        }

        List<String> validBlocks = new ArrayList<>();

        // 仅收集有效的方块ID
        for (String blockId : blocks) {
            // For example, ["minecraft:stone", ""] keeps only "minecraft:stone", so the set is
            // stored with one block and the empty ID is logged as ignored.
            if (isValidBlock(blockId)) {
                validBlocks.add(blockId);
            } else {
                Reblock.LOGGER.warn("忽略无效方块ID: " + blockId);
            }
        }

        // 检查是否有足够的有效方块
        if (validBlocks.isEmpty()) {
            Reblock.LOGGER.error("创建方块集合失败：没有有效的方块ID");
            return false;
        }

        // 存储方块集合
        blockSets.put(name, validBlocks);

        // 保存到文件
        saveBlockSets();

        Reblock.LOGGER.info("创建方块集合成功：" + name + "，包含 " + validBlocks.size() + " 个方块");
        return true;
    }

    /**
     * 检查方块ID是否有效
     * 
     * @param blockId 方块ID
     * @return 是否有效
     */
    private boolean isValidBlock(String blockId) {
        if (blockId == null || blockId.trim().isEmpty()) {
            return false;
        }

        try {
            // An ID string that cannot be parsed throws, and the catch below turns any exception
            // into false.
            class_2960 id = new class_2960(blockId);
            return class_7923.field_41175.method_10250(id);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检查方块集合是否存在
     * 
     * @param name 集合名称
     * @return 集合是否存在
     */
    public boolean hasSet(String name) {
        return name != null && blockSets.containsKey(name);
    }

    /**
     * 获取方块集合列表
     * 
     * @param name 集合名称
     * @return 方块ID列表
     */
    public List<String> getSet(String name) {
        if (name == null) {
            return null;
        }
        return blockSets.get(name);
    }

    /**
     * 获取方块集合中的方块数量
     * 
     * @param name 集合名称
     * @return 方块数量
     */
    public int getSetBlockCount(String name) {
        if (name == null) {
            return 0;
        }
        // A missing name gives 0, the same result as a null name.
        return blockSets.containsKey(name) ? blockSets.get(name).size() : 0;
    }

    /**
     * 列出所有方块集合名称
     * 
     * @return 集合名称列表
     */
    public List<String> listAllSets() {
        // A snapshot copy, so later changes to the map don't affect the returned list. Its order
        // is whatever the map's key iteration gives.
        return new ArrayList<>(blockSets.keySet());
    }

    /**
     * 删除方块集合
     * 
     * @param name 集合名称
     * @return 是否成功删除
     */
    public boolean deleteSet(String name) {
        if (name == null) {
            return false;
        }
        // The file is rewritten only when a set was actually removed.
        boolean removed = blockSets.remove(name) != null;
        if (removed) {
            saveBlockSets();
        }
        return removed;
    }

    /**
     * 从方块集合中获取特定索引的方块
     * 
     * @param setName 集合名称
     * @param index   方块索引
     * @return 方块，如果集合不存在或索引无效则返回null
     */
    public class_2248 getBlockFromSet(String setName, int index) {
        if (setName == null) {
            Reblock.LOGGER.warn("获取方块失败：集合名称为null");
            return null;
        }

        if (!hasSet(setName)) {
            return null;
        }

        List<String> blocks = getSet(setName);

        // 检查索引是否有效
        if (index < 0 || index >= blocks.size()) {
            return null;
        }

        try {
            class_2960 id = new class_2960(blocks.get(index));
            // Any exception while parsing or looking up the ID makes the method return null
            // instead of throwing.
            return class_7923.field_41175.method_10223(id);
        } catch (Exception e) {
            return null;
        }
    }
}
