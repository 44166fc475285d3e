/*
 * Creates, for each available texture pack, a copy of a fixed set of base blocks under the mod's
 * namespace, and keeps three lookups over them: pack to base id to block, pack block id to pack
 * name, and pack block id to base id. initialize builds these once at mod start. The getters then
 * translate between packs and base ids in both directions, and fall back to the plain registry
 * entry when no pack copy exists.
 */
package com.dorneto.Reblock.blocks;

import com.dorneto.Reblock.Reblock;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.object.builder.v1.block.FabricBlockSettings;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * 材质包方块管理类
 * 管理每个"材质包"的独立方块集合
 * 每个材质包有自己的方块实例
 */
public class TexturePackBlocks {
    
    // 材质包名称 -> (原始方块ID -> 方块实例)
    private static final Map<String, Map<class_2960, class_2248>> PACK_BLOCKS = new ConcurrentHashMap<>();
    
    // 方块ID -> 所属材质包名称
    private static final Map<class_2960, String> BLOCK_TO_PACK = new ConcurrentHashMap<>();
    
    // 方块ID -> 原始方块ID 映射
    private static final Map<class_2960, class_2960> PACK_BLOCK_ORIGINAL = new ConcurrentHashMap<>();
    
    // 基础方块类型映射（保持顺序：使用 LinkedHashMap）
    private static final Map<String, class_2960> BASE_BLOCK_MAPPING = new LinkedHashMap<>();
    
    static {
        // 初始化基础方块映射
        BASE_BLOCK_MAPPING.put("stone", class_2960.method_43902("minecraft", "stone"));
        // Insertion order fixes the order in which each pack's blocks are registered and stored in
        // its map.
        BASE_BLOCK_MAPPING.put("dirt", class_2960.method_43902("minecraft", "dirt"));
        BASE_BLOCK_MAPPING.put("grass_block", class_2960.method_43902("minecraft", "grass_block"));
        BASE_BLOCK_MAPPING.put("oak_planks", class_2960.method_43902("minecraft", "oak_planks"));
        BASE_BLOCK_MAPPING.put("glass", class_2960.method_43902("minecraft", "glass"));
        BASE_BLOCK_MAPPING.put("cobblestone", class_2960.method_43902("minecraft", "cobblestone"));
        BASE_BLOCK_MAPPING.put("andesite", class_2960.method_43902("minecraft", "andesite"));
        BASE_BLOCK_MAPPING.put("polished_andesite", class_2960.method_43902("minecraft", "polished_andesite"));
    }
    
    /**
     * 初始化材质包方块
     */
    public static void initialize() {
        // An exception stops creation for the remaining packs but is only logged, so mod start
        // continues and packs already processed keep their blocks.
        try {
            // 获取所有可用的材质包名称
            List<String> packs = com.dorneto.Reblock.managers.TexturePackManager.getInstance().getAvailableTexturePacks();
            
            for (String packName : packs) {
                createPackBlocks(packName);
            }
            
            Reblock.LOGGER.info("Initialized texture pack blocks for {} packs", PACK_BLOCKS.size());
        } catch (Exception e) {
            Reblock.LOGGER.error("Failed to initialize texture pack blocks", e);
        }
    }
    
    /**
     * 为指定材质包创建方块
     */
    private static void createPackBlocks(String packName) {
        // A pack name that appears twice is built only once.
        if (PACK_BLOCKS.containsKey(packName)) {
            return; // 已存在，跳过
        }
        
        Map<class_2960, class_2248> packBlocks = new LinkedHashMap<>();
        // Only lowercasing and space replacement are applied, so "My Pack" becomes my_pack and
        // gives ids such as reblock:my_pack_stone. Other characters pass into the id unchanged.
        // Two names that normalize alike, such as "My Pack" and "my pack", share ids, so the
        // second pack skips all of them.
        String normalizedName = packName.toLowerCase().replace(" ", "_");
        
        for (Map.Entry<String, class_2960> entry : BASE_BLOCK_MAPPING.entrySet()) {
            String baseName = entry.getKey();
            class_2960 baseId = entry.getValue();
            
            // 材质包方块ID格式: reblock:材质包名_基础方块名
            class_2960 packBlockId = class_2960.method_43902(Reblock.MOD_ID, normalizedName + "_" + baseName);
            // An id another pack already took ("x" + polished_andesite and "x_polished" + andesite)
            // is skipped, so this pack keeps the base block for it.
            if (class_7923.field_41175.method_10250(packBlockId)) {
                continue;
            }
            
            // 创建新的方块
            class_2248 baseBlock = class_7923.field_41175.method_10223(baseId);
            // A base id with no usable entry (null or class_2246.field_10124) is logged and left
            // out, so getPackBlock later falls back to the registry lookup for it.
            if (baseBlock != null && baseBlock != class_2246.field_10124) {
                // 从原方块复制属性创建新方块
                class_2248 packBlock = new class_2248(FabricBlockSettings.method_9630(baseBlock));
                
                // 直接注册到游戏中
                class_2378.method_10230(class_7923.field_41175, packBlockId, packBlock);
                
                // The pack map is keyed by the base id, not the new id, so getPackBlock can find a
                // copy directly from the block the caller names.
                packBlocks.put(baseId, packBlock);
                BLOCK_TO_PACK.put(packBlockId, packName);
                PACK_BLOCK_ORIGINAL.put(packBlockId, baseId);
                
                Reblock.LOGGER.debug("Registered pack block: {} -> {}", packBlockId, baseId);
            } else {
                Reblock.LOGGER.warn("Base block not found: {}", baseId);
            }
        }
        
        // Stored even when every id was skipped, so a later call for the same pack returns at the
        // guard instead of retrying.
        PACK_BLOCKS.put(packName, packBlocks);
    }
    
    /**
     * 获取指定材质包对应的方块
     * @param packName 材质包名称
     * @param originalBlockId 原始方块ID
     * @return 对应材质包的方块实例，如果材质包或方块不存在则返回原始方块
     */
    public static class_2248 getPackBlock(String packName, class_2960 originalBlockId) {
        // "default", null and empty names bypass the pack maps and return the registry entry for
        // the id unchanged.
        if (packName == null || packName.isEmpty() || packName.equals("default")) {
            return class_7923.field_41175.method_10223(originalBlockId);
        }
        
        Map<class_2960, class_2248> packBlocks = PACK_BLOCKS.get(packName);
        if (packBlocks != null) {
            class_2248 block = packBlocks.get(originalBlockId);
            if (block != null) {
                return block;
            }
        }
        
        // 返回原始方块
        return class_7923.field_41175.method_10223(originalBlockId);
    }
    
    /**
     * 获取指定材质包对应的方块（通过方块ID字符串）
     * @param packName 材质包名称
     * @param originalBlockId 原始方块ID字符串
     * @return 对应材质包的方块实例
     */
    public static class_2248 getPackBlock(String packName, String originalBlockId) {
        if (originalBlockId == null) {
            return class_2246.field_10124;
        }
        
        // With limit 2, "minecraft:stone" splits into namespace and path, while a bare "stone"
        // gives one part and is read as minecraft:stone.
        String[] parts = originalBlockId.split(":", 2);
        class_2960 id = parts.length == 2 ? class_2960.method_43902(parts[0], parts[1]) : class_2960.method_43902("minecraft", originalBlockId);
        
        return getPackBlock(packName, id);
    }
    
    /**
     * 检查方块是否是材质包方块
     */
    public static boolean isPackBlock(class_2248 block) {
        class_2960 id = class_7923.field_41175.method_10221(block);
        // Any block whose id is in the mod's namespace counts, whether or not createPackBlocks
        // recorded it.
        return id != null && Reblock.MOD_ID.equals(id.method_12836());
    }
    
    /**
     * 获取方块所属的材质包名称
     */
    public static String getPackNameFromBlock(class_2248 block) {
        class_2960 id = class_7923.field_41175.method_10221(block);
        if (id != null && Reblock.MOD_ID.equals(id.method_12836())) {
            // 优先使用注册时记录的原始材质包名称
            String registeredPack = BLOCK_TO_PACK.get(id);
            if (registeredPack != null) {
                return registeredPack;
            }
            // The fallback for unrecorded mod blocks returns only the text before the first
            // underscore, so reblock:my_pack_stone yields "my", not "my_pack". A path with no
            // underscore, or one starting with an underscore, falls through to "default".
            String path = id.method_12832();
            int underscoreIndex = path.indexOf('_');
            if (underscoreIndex > 0) {
                return path.substring(0, underscoreIndex);
            }
        }
        return "default";
    }
    
    /**
     * 获取原始方块ID
     */
    public static class_2960 getOriginalBlockId(class_2248 block) {
        class_2960 id = class_7923.field_41175.method_10221(block);
        if (id == null) {
            return class_2960.method_43902("minecraft", "air");
        }
        // Ids not recorded as pack blocks map to themselves, so passing an ordinary block returns
        // its own id.
        return PACK_BLOCK_ORIGINAL.getOrDefault(id, id);
    }
    
    /**
     * 获取原始方块ID（从方块ID字符串）
     */
    public static class_2960 getOriginalBlockId(String packBlockId) {
        if (packBlockId == null) {
            return class_2960.method_43902("minecraft", "air");
        }
        
        String[] parts = packBlockId.split(":", 2);
        class_2960 id = parts.length == 2 ? class_2960.method_43902(parts[0], parts[1]) : class_2960.method_43902("minecraft", packBlockId);
        
        return PACK_BLOCK_ORIGINAL.getOrDefault(id, id);
    }
    
    /**
     * 清除所有材质包方块
     */
    public static void clear() {
        // Only the lookup maps are emptied; nothing here removes the blocks from
        // class_7923.field_41175. A later createPackBlocks call would therefore find every id
        // already present and store an empty map for the pack.
        PACK_BLOCKS.clear();
        BLOCK_TO_PACK.clear();
        PACK_BLOCK_ORIGINAL.clear();
    }
}
