/*
 * Scans resource packs, either folders or .zip archives, and records for each pack its name, the
 * description and pack_format from pack.mcmeta, and a block-id-to-texture map built from the PNG
 * files under assets/minecraft/textures/block. readResourcePacksFromFolder lists candidate entries
 * and calls readResourcePack on each one. readResourcePack picks the folder or zip reader pair and
 * fills a ResourcePackInfo. Both reader pairs share parsePackMcMeta and texturePathToBlockName,
 * which turns a texture path into a block id or null. Errors are logged per pack, so one bad pack
 * does not stop the scan.
 */
package com.dorneto.Reblock.util;

import com.dorneto.Reblock.Reblock;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 材质包读取器
 * 从文件夹或压缩包读取材质包信息
 */
public class ResourcePackReader {
    
    /**
     * 读取材质包文件夹中的所有材质包
     */
    public static List<ResourcePackInfo> readResourcePacksFromFolder(Path resourcePacksDir) {
        // The returned list is never null; it is empty when the folder is missing or cannot be
        // listed.
        List<ResourcePackInfo> packs = new ArrayList<>();
        
        if (!Files.exists(resourcePacksDir)) {
            Reblock.LOGGER.warn("材质包文件夹不存在: {}", resourcePacksDir);
            return packs;
        }
        
        try (Stream<Path> files = Files.list(resourcePacksDir)) {
            files
                .filter(path -> path.toString().endsWith(".zip") || Files.isDirectory(path))
                .forEach(path -> {
                    // Per-entry try, so one failing pack is logged and skipped while the rest are
                    // still read; readResourcePack also returns null on its own failures, and
                    // those are dropped here.
                    try {
                        ResourcePackInfo pack = readResourcePack(path);
                        if (pack != null) {
                            packs.add(pack);
                        }
                    } catch (Exception e) {
                        Reblock.LOGGER.error("读取材质包失败 {}: {}", path, e.getMessage());
                    }
                });
            
            Reblock.LOGGER.info("从 {} 读取了 {} 个材质包", resourcePacksDir, packs.size());
            
        } catch (IOException e) {
            Reblock.LOGGER.error("读取材质包文件夹失败: {}", e.getMessage());
        }
        
        return packs;
    }
    
    /**
     * 读取单个材质包
     */
    public static ResourcePackInfo readResourcePack(Path packPath) {
        try {
            // A zip's name loses its extension ("mypack.zip" becomes "mypack"); a folder name is
            // kept unchanged.
            String packName = packPath.getFileName().toString();
            if (packName.endsWith(".zip")) {
                packName = packName.substring(0, packName.length() - 4);
            }
            
            // The constructor defaults, with the description equal to the name and packFormat at
            // -1, stay in place when pack.mcmeta is missing or unreadable.
            ResourcePackInfo pack = new ResourcePackInfo(packName, packPath);
            
            // Anything that is not a directory is opened as a zip; a file that is not a valid
            // archive throws, which is caught below and returns null.
            if (Files.isDirectory(packPath)) {
                readPackMcMeta(packPath, pack);
                readBlockTextures(packPath, pack);
            } else {
                // The archive stays open for both reads and is closed once they finish.
                try (ZipFile zipFile = new ZipFile(packPath.toFile())) {
                    readPackMcMetaFromZip(zipFile, pack);
                    readBlockTexturesFromZip(zipFile, pack);
                }
            }
            
            return pack;
            
        } catch (Exception e) {
            Reblock.LOGGER.error("读取材质包 {} 失败: {}", packPath, e.getMessage());
            return null;
        }
    }
    
    private static void readPackMcMeta(Path packPath, ResourcePackInfo pack) throws IOException {
        Path mcmetaPath = packPath.resolve("pack.mcmeta");
        // When there is no pack.mcmeta, the defaults are kept.
        if (Files.exists(mcmetaPath)) {
            String content = Files.readString(mcmetaPath);
            parsePackMcMeta(content, pack);
        }
    }
    
    private static void readPackMcMetaFromZip(ZipFile zipFile, ResourcePackInfo pack) throws IOException {
        // Only an entry named exactly "pack.mcmeta" at the archive root is found; one inside a
        // subfolder of the zip is not.
        ZipEntry entry = zipFile.getEntry("pack.mcmeta");
        if (entry != null) {
            try (InputStream is = zipFile.getInputStream(entry);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators; the JSON still parses because line
                    // breaks between tokens are only whitespace.
                    content.append(line);
                }
                
                parsePackMcMeta(content.toString(), pack);
            }
        }
    }
    
    private static void parsePackMcMeta(String content, ResourcePackInfo pack) {
        try {
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();
            // Gson's getAsJsonObject returns null for a missing "pack" member, which the next
            // check handles; a "pack" that is not an object throws and is caught below.
            JsonObject packObj = json.getAsJsonObject("pack");
            
            if (packObj != null) {
                if (packObj.has("description")) {
                    // A description that is not a primitive, such as an object, throws inside
                    // getAsString; the catch then leaves the description as the pack name and
                    // pack_format unread, because that line is never reached.
                    pack.setDescription(packObj.get("description").getAsString());
                }
                if (packObj.has("pack_format")) {
                    pack.setPackFormat(packObj.get("pack_format").getAsInt());
                }
            }
        } catch (Exception e) {
            // Parse failures are logged only at debug level and otherwise leave the pack
            // unchanged.
            Reblock.LOGGER.debug("解析 pack.mcmeta 失败: {}", e.getMessage());
        }
    }
    
    private static void readBlockTextures(Path packPath, ResourcePackInfo pack) {
        // Only textures under assets/minecraft/textures/block are considered.
        Path texturesPath = packPath.resolve("assets").resolve("minecraft").resolve("textures").resolve("block");
        if (Files.exists(texturesPath)) {
            // walk is recursive, so subfolders are included, and "white/white_concrete.png" is
            // reached as well as top-level files.
            try (Stream<Path> files = Files.walk(texturesPath)) {
                files
                    .filter(path -> path.toString().endsWith(".png"))
                    .forEach(path -> {
                        try {
                            // Backslashes become forward slashes so that paths found on a folder
                            // match the same form the zip reader produces.
                            String texturePath = texturesPath.relativize(path).toString().replace('\\', '/');
                            // Every ".png" in the path is removed, not only the suffix:
                            // "stone.png" becomes "stone".
                            texturePath = texturePath.replace(".png", "");
                            
                            // 映射材质名称到方块名称
                            String blockName = texturePathToBlockName(texturePath);
                            if (blockName != null) {
                                pack.addTexture(blockName, texturePath);
                            }
                        } catch (Exception e) {
                            // 跳过处理失败的文件
                        }
                    });
            } catch (IOException e) {
                Reblock.LOGGER.debug("读取纹理文件失败: {}", e.getMessage());
            }
        }
    }
    
    private static void readBlockTexturesFromZip(ZipFile zipFile, ResourcePackInfo pack) {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            
            // The prefix test restricts the scan to the same block-texture folder the folder
            // reader uses, including its subfolders.
            if (name.startsWith("assets/minecraft/textures/block/") && name.endsWith(".png")) {
                // For "assets/minecraft/textures/block/red/red_wool.png" this leaves
                // "red/red_wool".
                String texturePath = name.substring("assets/minecraft/textures/block/".length())
                    .replace(".png", "");
                
                String blockName = texturePathToBlockName(texturePath);
                if (blockName != null) {
                    pack.addTexture(blockName, texturePath);
                }
            }
        }
    }
    
    /**
     * 将材质路径转换为方块ID
     */
    private static String texturePathToBlockName(String texturePath) {
        // 常见的材质到方块映射
        Map<String, String> textureToBlock = new HashMap<>();
        // The lookup map is rebuilt on every call; exact names are tried first, before any pattern
        // rule.
        textureToBlock.put("stone", "minecraft:stone");
        textureToBlock.put("cobblestone", "minecraft:cobblestone");
        textureToBlock.put("dirt", "minecraft:dirt");
        textureToBlock.put("grass_block_top", "minecraft:grass_block");
        textureToBlock.put("grass_block_side", "minecraft:grass_block");
        textureToBlock.put("oak_planks", "minecraft:oak_planks");
        textureToBlock.put("glass", "minecraft:glass");
        textureToBlock.put("andesite", "minecraft:andesite");
        textureToBlock.put("polished_andesite", "minecraft:polished_andesite");
        textureToBlock.put("diorite", "minecraft:diorite");
        textureToBlock.put("granite", "minecraft:granite");
        textureToBlock.put("sand", "minecraft:sand");
        textureToBlock.put("gravel", "minecraft:gravel");
        textureToBlock.put("iron_block", "minecraft:iron_block");
        textureToBlock.put("gold_block", "minecraft:gold_block");
        textureToBlock.put("diamond_block", "minecraft:diamond_block");
        textureToBlock.put("emerald_block", "minecraft:emerald_block");
        textureToBlock.put("bricks", "minecraft:bricks");
        textureToBlock.put("stone_bricks", "minecraft:stone_bricks");
        textureToBlock.put("mossy_stone_bricks", "minecraft:mossy_stone_bricks");
        textureToBlock.put("cracked_stone_bricks", "minecraft:cracked_stone_bricks");
        textureToBlock.put("chiseled_stone_bricks", "minecraft:chiseled_stone_bricks");
        textureToBlock.put("podzol_top", "minecraft:podzol");
        textureToBlock.put("mycelium_top", "minecraft:mycelium");
        textureToBlock.put("coarse_dirt", "minecraft:coarse_dirt");
        
        // Both "grass_block_top" and "grass_block_side" give "minecraft:grass_block", so
        // addTexture keeps whichever of the two is seen last.
        if (textureToBlock.containsKey(texturePath)) {
            return textureToBlock.get(texturePath);
        }
        
        // 尝试通用映射
        String baseName = texturePath;
        // Drops the text after the last underscore for these four suffixes: "oak_log_top" becomes
        // "oak_log".
        if (texturePath.endsWith("_top") || texturePath.endsWith("_side") || texturePath.endsWith("_bottom") || texturePath.endsWith("_end")) {
            baseName = texturePath.substring(0, texturePath.lastIndexOf('_'));
        }
        
        // 特殊处理带颜色的材质
        try {
            if (baseName.contains("/")) {
                // A two-level path uses its folder as the colour: "red/red_wool" becomes
                // "minecraft:red_wool"; segments past the second are ignored.
                String[] parts = baseName.split("/");
                if (parts.length >= 2) {
                    String color = parts[0];
                    String block = parts[1];
                    
                    if (block.endsWith("_concrete")) {
                        return "minecraft:" + color + "_concrete";
                    } else if (block.endsWith("_wool")) {
                        return "minecraft:" + color + "_wool";
                    } else if (block.endsWith("_terracotta")) {
                        return "minecraft:" + color + "_terracotta";
                    } else if (block.endsWith("_stained_glass")) {
                        return "minecraft:" + color + "_stained_glass";
                    }
                }
            }
            
            // 尝试直接映射
            if (!baseName.contains("_")) {
                // Only names without an underscore are mapped directly: "bedrock" becomes
                // "minecraft:bedrock", while "oak_log" reaches the final return and yields null.
                return "minecraft:" + baseName;
            }
            
        } catch (Exception e) {
            // 忽略映射错误
        }
        
        return null;
    }
    
    /**
     * 材质包信息类
     */
    public static class ResourcePackInfo {
        /**
         * Name and path are fixed at construction; description and pack format are filled in
         * afterwards by the mcmeta parser.
         */
        private final String name;
        private final Path path;
        private String description;
        /**
         * -1 means no pack_format was read.
         */
        private int packFormat = -1;
        /**
         * Holds one texture path per block id; a later addTexture for the same id replaces the
         * earlier one.
         */
        private final Map<String, String> textures = new HashMap<>();
        /**
         * Keeps every texture path ever added, including ones whose block entry in textures was
         * later replaced.
         */
        private final Set<String> availableTextures = new HashSet<>();
        
        public ResourcePackInfo(String name, Path path) {
            this.name = name;
            this.path = path;
            this.description = name;
        }
        
        public String getName() { return name; }
        public Path getPath() { return path; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public int getPackFormat() { return packFormat; }
        public void setPackFormat(int packFormat) { this.packFormat = packFormat; }
        /**
         * The live collections are returned, so changes made by callers affect this pack.
         */
        public Map<String, String> getTextures() { return textures; }
        public Set<String> getAvailableTextures() { return availableTextures; }
        
        public void addTexture(String blockId, String texturePath) {
            // The map and the set are updated together, which is why the set can hold more entries
            // than the map.
            textures.put(blockId, texturePath);
            availableTextures.add(texturePath);
        }
        
        public boolean hasTextureForBlock(String blockId) {
            return textures.containsKey(blockId);
        }
        
        public String getTextureForBlock(String blockId) {
            return textures.get(blockId);
        }
        
        public int getTextureCount() {
            return textures.size();
        }
        
        @Override
        public String toString() {
            return String.format("ResourcePack{name='%s', textures=%d}", 
                name, textures.size());
        }
    }
}
