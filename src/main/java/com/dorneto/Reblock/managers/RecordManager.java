/*
 * Keeps named area snapshots in memory and in a JSON file under the current server's world
 * directory. getInstance hands out one shared manager per server object, and the constructor reads
 * the file into the map. recordArea scans a box of blocks into a new AreaRecord, and recordArea
 * and deleteRecord then rewrite the whole file. The lookup methods read only the map and never
 * touch the disk.
 */
package com.dorneto.Reblock.managers;

import com.dorneto.Reblock.Reblock;
import com.dorneto.Reblock.data.AreaRecord;
import com.dorneto.Reblock.data.BlockRecord;
import com.dorneto.Reblock.serializers.BlockPosSerializer;
import com.dorneto.Reblock.serializers.BlockStateSerializer;
import com.dorneto.Reblock.util.DataMigrationTool;
import com.dorneto.Reblock.util.Material;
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

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public class RecordManager {
    /**
     * Shared manager, replaced by getInstance whenever the current server differs from the one
     * this manager captured.
     */
    private static RecordManager instance;
    /**
     * Keyed by record name, so storing an existing name replaces the old record.
     */
    private final Map<String, AreaRecord> records = new ConcurrentHashMap<>();
    private final Gson gson;
    private final File saveFile;
    /**
     * Set before the constructor body runs and compared by identity in getInstance.
     */
    private final MinecraftServer server = Reblock.getServer(); // 创建时的服务器，换世界后重新创建
    
    /**
     * gson and saveFile must both be set before loadRecords, since that method uses both of them.
     */
    private RecordManager() {
        // 初始化Gson，注册自定义适配器
        this.gson = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(class_2338.class, new BlockPosSerializer())
            .registerTypeAdapter(class_2680.class, new BlockStateSerializer())
            .create();
            
        // 获取存储文件路径
        this.saveFile = new File(Reblock.getServer().method_27050(class_5218.field_24188).toFile(), "reblock/records.json");
            
        // 加载现有记录
        loadRecords();
    }
    
    /**
     * Synchronized so concurrent first calls create one instance and read the file only once. A
     * new server (another world) gets a new instance, which reads that world's file.
     */
    public static synchronized RecordManager getInstance() {
        if (instance == null || instance.server != Reblock.getServer()) {
            instance = new RecordManager();
        }
        return instance;
    }
    
    /**
     * The parent directory is created even when the file is missing, so the first saveRecords can
     * open the file for writing. An empty file makes fromJson return null, which leaves the map
     * empty without an error.
     */
    private void loadRecords() {
        // 确保目录存在
        if (!saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
        }
        
        if (!saveFile.exists()) {
            Reblock.LOGGER.info("Reblock模组: 未找到记录文件，将在首次保存时创建");
            return;
        }
        
        try (FileReader reader = new FileReader(saveFile, StandardCharsets.UTF_8)) {
            Type type = new TypeToken<Map<String, AreaRecord>>(){}.getType();
            Map<String, AreaRecord> loadedRecords = gson.fromJson(reader, type);
            if (loadedRecords != null) {
                records.putAll(loadedRecords);
                Reblock.LOGGER.info("Reblock模组: 加载了 " + loadedRecords.size() + " 条记录");
            }
        } catch (IOException | JsonParseException e) {
            // After a failed read the map stays empty, and the file is moved aside so the next
            // save does not write that empty state over it.
            Reblock.LOGGER.error("Reblock模组: 加载记录失败: " + e.getMessage());
            DataMigrationTool.moveAside(saveFile);
        }
    }
    
    /**
     * Writes the entire map over the file each time. An IOException is only logged, so the
     * caller's change stays in memory but is not on disk.
     */
    private void saveRecords() {
        try (FileWriter writer = new FileWriter(saveFile, StandardCharsets.UTF_8)) {
            gson.toJson(records, writer);
            Reblock.LOGGER.info("Reblock模组: 保存了 " + records.size() + " 条记录");
        } catch (IOException e) {
            Reblock.LOGGER.error("Reblock模组: 保存记录失败: " + e.getMessage());
        }
    }
    
    /**
     * The corners may be given in any order. For pos1 (5,0,5) and pos2 (3,2,4), the loops cover x
     * 3..5, y 0..2 and z 4..5, which is 18 positions. A block found at (3,1,4) is stored at
     * (-2,1,-1), because offsets are taken from pos1 rather than the min corner and can be
     * negative. The method returns the number of blocks stored, not the volume.
     */
    public int recordArea(class_3218 world, String name, class_2338 pos1, class_2338 pos2) {
        int minX = Math.min(pos1.method_10263(), pos2.method_10263());
        int maxX = Math.max(pos1.method_10263(), pos2.method_10263());
        int minY = Math.min(pos1.method_10264(), pos2.method_10264());
        int maxY = Math.max(pos1.method_10264(), pos2.method_10264());
        int minZ = Math.min(pos1.method_10260(), pos2.method_10260());
        int maxZ = Math.max(pos1.method_10260(), pos2.method_10260());
        
        // A record is always built fresh and later replaces any existing record with this name.
        AreaRecord areaRecord = new AreaRecord(name);
        int recordedCount = 0;
        
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    class_2338 currentPos = new class_2338(x, y, z);
                    class_2680 state = world.method_8320(currentPos);
                    
                    // 使用Material系统检查是否为空气或可替换方块
                    Material material = Material.fromBlockState(state);
                    // A position is skipped if method_26215 is true or if Material reports it as
                    // replaceable, so the count can be zero.
                    if (!state.method_26215() && !material.isReplaceable()) {
                        // 计算相对于第一个选择点的坐标
                        class_2338 relativePos = new class_2338(x - pos1.method_10263(), y - pos1.method_10264(), z - pos1.method_10260());
                        areaRecord.addBlock(new BlockRecord(relativePos, state));
                        recordedCount++;
                    }
                }
            }
        }
        
        records.put(name, areaRecord);
        // Every call rewrites the file, so the cost grows with all stored records, not just this
        // one.
        saveRecords(); // 记录后保存到文件
        return recordedCount;
    }
    
    /**
     * 获取所有记录的名称列表
     * @return 记录名称列表
     */
    public List<String> listAllRecords() {
        // A copy of the keys, so callers can change it freely; it has no defined order.
        return new ArrayList<>(records.keySet());
    }
    
    /**
     * 检查指定名称的记录是否存在
     * @param name 记录名称
     * @return 是否存在
     */
    public boolean hasRecord(String name) {
        return records.containsKey(name);
    }
    
    /**
     * 获取指定名称的记录
     * @param name 记录名称
     * @return 记录对象，不存在则返回null
     */
    public AreaRecord getRecord(String name) {
        return records.get(name);
    }
    
    /**
     * 删除指定名称的记录
     * @param name 记录名称
     * @return 是否删除成功
     */
    public boolean deleteRecord(String name) {
        // The file is saved only when something was removed, so deleting an unknown name writes
        // nothing.
        boolean removed = records.remove(name) != null;
        if (removed) {
            saveRecords(); // 删除后保存到文件
        }
        return removed;
    }
    
    /**
     * 获取记录的最小坐标，如果记录不存在则返回原点
     * @param name 记录名称
     * @return 最小坐标
     */
    public class_2338 getRecordMinCorner(String name) {
        AreaRecord record = records.get(name);
        // With the fallback constant, a missing record looks the same as one whose corner equals
        // that constant; use hasRecord to tell them apart.
        return record != null ? record.getMinCorner() : class_2338.field_10980;
    }
    
    /**
     * 获取记录的最大坐标，如果记录不存在则返回原点
     * @param name 记录名称
     * @return 最大坐标
     */
    public class_2338 getRecordMaxCorner(String name) {
        AreaRecord record = records.get(name);
        return record != null ? record.getMaxCorner() : class_2338.field_10980;
    }
    
    /**
     * 获取记录的尺寸，如果记录不存在则返回原点
     * @param name 记录名称
     * @return 尺寸
     */
    public class_2338 getRecordSize(String name) {
        AreaRecord record = records.get(name);
        // Falls back to the same constant as the corner getters when no record has this name.
        return record != null ? record.getSize() : class_2338.field_10980;
    }
}
