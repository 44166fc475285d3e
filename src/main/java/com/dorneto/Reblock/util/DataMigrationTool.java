/*
 * Converts an older on-disk JSON layout of saved records into a newer one, in place.
 * migrateOldDataFiles locates records.json and hands it to migrateRecordsFile. That method parses
 * the file, runs migrateRecord on each object-valued top-level entry, and rewrites the file only
 * when some field changed, keeping the prior copy as records.json.backup. The field converters
 * turn a primitive value into a JSON object, so a file already in the new layout produces no
 * change and is not rewritten. Failures are logged and reported as false rather than thrown;
 * moveAside is a separate helper that renames an unreadable file out of the way.
 */
package com.dorneto.Reblock.util;

import com.dorneto.Reblock.Reblock;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_2338;
import net.minecraft.class_5218;

/**
 * 数据迁移工具
 * 用于将旧格式的存档数据转换为新格式
 */
public class DataMigrationTool {
    
    /**
     * 执行数据迁移
     */
    public static boolean migrateOldDataFiles() {
        try {
            // 检查是否存在旧格式的数据文件
            File oldRecordsFile = new File(Reblock.getServer().method_27050(class_5218.field_24188).toFile(), "reblock/records.json");
            
            if (!oldRecordsFile.exists()) {
                return true; // 没有旧文件，不需要迁移
            }
            
            return migrateRecordsFile(oldRecordsFile);
            
        } catch (Exception e) {
            // Any exception, including one from resolving the server path, ends up here, so
            // callers only ever see a boolean.
            Reblock.LOGGER.error("数据迁移失败: " + e.getMessage(), e);
            return false;
        }
    }
    
    private static boolean migrateRecordsFile(File recordsFile) {
        try {
            // 读取旧格式数据
            try (FileReader reader = new FileReader(recordsFile, StandardCharsets.UTF_8)) {
                // The whole file is parsed into a tree first; if the top-level value is not an
                // object (for example an array), nothing is migrated and the method still returns
                // true.
                JsonElement element = JsonParser.parseReader(reader);
                
                if (element.isJsonObject()) {
                    JsonObject root = element.getAsJsonObject();
                    boolean migrated = false;
                    
                    // 遍历所有记录并迁移
                    for (String key : root.keySet()) {
                        JsonElement recordElement = root.get(key);
                        if (recordElement.isJsonObject()) {
                            JsonObject record = recordElement.getAsJsonObject();
                            // Uses |= rather than || so that every record is still visited and
                            // converted after an earlier one has already reported a change.
                            migrated |= migrateRecord(record);
                        }
                    }
                    
                    // When nothing changed, no backup is made and the file is left byte-for-byte
                    // as it was, so running the migration again on converted data is a no-op.
                    if (migrated) {
                        // 备份原文件
                        File backupFile = new File(recordsFile.getParent(), "records.json.backup");
                        // The rename runs before the writer opens the same path, because opening a
                        // FileWriter truncates the file. A failed rename leaves the original
                        // untouched and fails the migration.
                        if (!recordsFile.renameTo(backupFile)) {
                            throw new IOException("无法备份原文件: " + backupFile.getName());
                        }
                        
                        // 写入新格式
                        try (FileWriter writer = new FileWriter(recordsFile, StandardCharsets.UTF_8)) {
                            // root was mutated in place by the converters, so serialising it
                            // writes the converted records; pretty printing only affects layout.
                            Gson gson = new GsonBuilder().setPrettyPrinting().create();
                            gson.toJson(root, writer);
                        }
                        
                        Reblock.LOGGER.info("成功迁移记录文件，原文件已备份为: " + backupFile.getName());
                    }
                }
            }
            // Also reached when the root is not an object or no record needed changes, both of
            // which count as success.
            return true;
            
        } catch (Exception e) {
            Reblock.LOGGER.error("迁移记录文件失败: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Moves a save file that failed to load aside as <name>.<time>.broken, so the next save does
     * not write over it.
     */
    public static void moveAside(File file) {
        // The new name appends the current time in milliseconds, giving "<path>.<millis>.broken"
        // next to the original file.
        File brokenFile = new File(file.getPath() + "." + System.currentTimeMillis() + ".broken");
        // Logs only when the rename succeeds; if it fails, the file stays where it is and nothing
        // is logged.
        if (file.renameTo(brokenFile)) {
            Reblock.LOGGER.error("Reblock模组: 无法读取的文件已改名为 " + brokenFile.getName());
        }
    }
    
    /**
     * Edits the record object in place and reports whether any of its fields were rewritten.
     */
    private static boolean migrateRecord(JsonObject record) {
        boolean migrated = false;
        
        // 迁移BlockPos格式
        migrated |= migrateBlockPosField(record, "minCorner");
        migrated |= migrateBlockPosField(record, "maxCorner");
        
        // 迁移方块数据
        if (record.has("blocks") && record.get("blocks").isJsonArray()) {
            JsonArray blocks = record.getAsJsonArray("blocks");
            for (JsonElement blockElement : blocks) {
                if (blockElement.isJsonObject()) {
                    JsonObject block = blockElement.getAsJsonObject();
                    migrated |= migrateBlockPosField(block, "relativePos");
                    migrated |= migrateBlockStateField(block, "state");
                }
            }
        }
        
        return migrated;
    }
    
    private static boolean migrateBlockPosField(JsonObject obj, String fieldName) {
        if (obj.has(fieldName)) {
            JsonElement posElement = obj.get(fieldName);
            
            // Only a primitive value can be old-style; an object value means the field is already
            // in the new layout, so the method returns false.
            if (posElement.isJsonPrimitive()) {
                String str = posElement.getAsString();
                
                // 检查是否是旧格式 "class_2338{x=1, y=2, z=3}"
                if (str.contains("class_2338")) {
                    class_2338 pos = parseLegacyBlockPos(str);
                    // When parsing fails, the old string stays in place and the field is reported
                    // as unchanged.
                    if (pos != null) {
                        JsonObject newPos = new JsonObject();
                        newPos.addProperty("x", pos.method_10263());
                        newPos.addProperty("y", pos.method_10264());
                        newPos.addProperty("z", pos.method_10260());
                        // add replaces the existing member of the same name, so the string is
                        // swapped for {"x":…, "y":…, "z":…}.
                        obj.add(fieldName, newPos);
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    private static boolean migrateBlockStateField(JsonObject obj, String fieldName) {
        if (obj.has(fieldName)) {
            JsonElement stateElement = obj.get(fieldName);
            
            // Any primitive is converted, not only strings; "minecraft:stone" becomes
            // {"block":"minecraft:stone"}, and a number is wrapped as its text form.
            if (stateElement.isJsonPrimitive()) {
                String blockId = stateElement.getAsString();
                
                // 转换旧格式的方块状态为新格式
                JsonObject newState = new JsonObject();
                newState.addProperty("block", blockId);
                
                obj.add(fieldName, newState);
                return true;
            }
        }
        
        return false;
    }
    
    private static class_2338 parseLegacyBlockPos(String str) {
        try {
            // 旧格式: "class_2338{x=1, y=2, z=3}"
            if (!str.contains("{") || !str.contains("}")) {
                return null;
            }
            
            // Takes the text between the first "{" and the first "}"; "class_2338{x=1, y=-2, z=3}"
            // yields "x=1, y=-2, z=3", which parses to x=1, y=-2, z=3.
            String coords = str.substring(str.indexOf("{") + 1, str.indexOf("}"));
            String[] parts = coords.split(",");
            
            // Axes missing from the text stay 0, keys other than x, y and z are ignored, and
            // pieces that do not split into exactly one key and one value are skipped.
            int x = 0, y = 0, z = 0;
            
            for (String part : parts) {
                String[] keyValue = part.trim().split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0].trim();
                    String value = keyValue[1].trim();
                    
                    switch (key) {
                        case "x":
                            x = Integer.parseInt(value);
                            break;
                        case "y":
                            y = Integer.parseInt(value);
                            break;
                        case "z":
                            z = Integer.parseInt(value);
                            break;
                    }
                }
            }
            
            return new class_2338(x, y, z);
            
        } catch (Exception e) {
            Reblock.LOGGER.warn("解析旧格式BlockPos失败: " + str);
            return null;
        }
    }
}
