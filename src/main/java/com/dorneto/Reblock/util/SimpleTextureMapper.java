/*
 * Builds and reads a fixed block-to-texture table for packs that Reblock names
 * "reblock:<pack>_<block>". createSimplePack writes the table as JSON config under
 * config/reblock/texturepacks/<pack>. getTextureForBlock and getOriginalBlockId take such an id
 * apart again by splitting at the first underscore after "reblock:".
 */
package com.dorneto.Reblock.util;

import com.dorneto.Reblock.Reblock;
import com.google.gson.JsonObject;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * 简化的材质映射工具
 * 用于将原版材质映射到自定义方块
 */
public class SimpleTextureMapper {
    
    // 默认的材质映射表
    private static final Map<String, String> DEFAULT_TEXTURE_MAP = new HashMap<>();
    
    static {
        // Keys are block names and values are texture names; grass_block and mycelium point at
        // their _top textures.
        DEFAULT_TEXTURE_MAP.put("stone", "stone");
        DEFAULT_TEXTURE_MAP.put("dirt", "dirt");
        DEFAULT_TEXTURE_MAP.put("grass_block", "grass_block_top");
        DEFAULT_TEXTURE_MAP.put("oak_planks", "oak_planks");
        DEFAULT_TEXTURE_MAP.put("glass", "glass");
        DEFAULT_TEXTURE_MAP.put("cobblestone", "cobblestone");
        DEFAULT_TEXTURE_MAP.put("andesite", "andesite");
        DEFAULT_TEXTURE_MAP.put("polished_andesite", "polished_andesite");
        DEFAULT_TEXTURE_MAP.put("coarse_dirt", "coarse_dirt");
        DEFAULT_TEXTURE_MAP.put("mycelium", "mycelium_top");
        DEFAULT_TEXTURE_MAP.put("spruce_planks", "spruce_planks");
        DEFAULT_TEXTURE_MAP.put("cyan_stained_glass", "cyan_stained_glass");
    }
    
    /**
     * 创建简单的材质包配置
     */
    public static void createSimplePack(String packName) {
        try {
            // The path is relative, so it resolves against the process working directory.
            Path packDir = Paths.get("config/reblock/texturepacks/" + packName);
            packDir.toFile().mkdirs();
            
            // 创建配置文件
            createPackConfig(packDir, packName);
            
            Reblock.LOGGER.info("创建简单材质包配置: {}", packName);
            
        } catch (Exception e) {
            Reblock.LOGGER.error("创建材质包配置失败", e);
        }
    }
    
    private static void createPackConfig(Path packDir, String packName) throws IOException {
        JsonObject config = new JsonObject();
        config.addProperty("pack_name", packName);
        config.addProperty("type", "simple");
        config.addProperty("description", "Reblock材质包: " + packName);
        
        // 添加默认映射
        JsonObject blockMapping = new JsonObject();
        for (Map.Entry<String, String> entry : DEFAULT_TEXTURE_MAP.entrySet()) {
            // For pack "autumn", the grass_block entry becomes "reblock:autumn_grass_block":
            // "minecraft:block/grass_block_top".
            blockMapping.addProperty("reblock:" + packName + "_" + entry.getKey(), 
                "minecraft:block/" + entry.getValue());
        }
        
        config.add("block_textures", blockMapping);
        
        // An existing pack_config.json is overwritten.
        try (FileWriter writer = new FileWriter(packDir.resolve("pack_config.json").toFile())) {
            writer.write(config.toString());
        }
    }
    
    /**
     * 根据方块名获取材质路径
     */
    public static String getTextureForBlock(String packName, String blockName) {
        String baseName = getBaseName(blockName);
        // "reblock:autumn_grass_block" gives "grass_block_top"; a base name that is not in the
        // table is returned unchanged as its own texture name.
        return DEFAULT_TEXTURE_MAP.getOrDefault(baseName, baseName);
    }
    
    /**
     * 提取基础名称
     */
    private static String getBaseName(String blockId) {
        if (blockId.startsWith("reblock:")) {
            // 去掉 "reblock:<包名>_" 前缀，保留完整的方块名
            String withoutPrefix = blockId.substring(8);
            int underscoreIndex = withoutPrefix.indexOf('_');
            // The split is at the first underscore, so "reblock:my_pack_stone" gives "pack_stone";
            // with no underscore, or one at position 0, the full id, prefix included, falls
            // through to the final return.
            if (underscoreIndex > 0) {
                return withoutPrefix.substring(underscoreIndex + 1);
            }
        } else if (blockId.contains(":")) {
            // "minecraft:stone" gives "stone"; only the segment after the first colon is kept.
            return blockId.split(":")[1];
        }
        return blockId;
    }
    
    /**
     * 根据材质包方块ID获取原版方块ID
     */
    public static String getOriginalBlockId(String packBlockId) {
        // Uses the same first-underscore split as getBaseName: "reblock:autumn_oak_planks" becomes
        // "minecraft:oak_planks", and any other id is returned unchanged.
        if (packBlockId.startsWith("reblock:")) {
            String withoutPrefix = packBlockId.substring(8);
            int underscoreIndex = withoutPrefix.indexOf('_');
            if (underscoreIndex > 0) {
                String blockName = withoutPrefix.substring(underscoreIndex + 1);
                return "minecraft:" + blockName;
            }
        }
        return packBlockId;
    }
}
