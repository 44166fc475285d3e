/*
 * Writes a resource-pack folder under generated_texturepacks/<packName> containing a pack.mcmeta
 * and one cube_all block model per texture rule. Each rule maps a block id, whose namespace is
 * dropped in the model file name, to a vanilla texture name, which becomes the model's "all"
 * texture. IOExceptions from creating directories or writing files are logged, and they end the
 * run early.
 */
package com.dorneto.Reblock.util;

import com.dorneto.Reblock.Reblock;
import com.google.gson.JsonObject;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * 生成客户端资源包
 */
public class TexturePackGenerator {
    
    /**
     * 生成一个新的资源包文件夹，包含 pack.mcmeta 和方块模型文件
     */
    public static void generateClientPack(String packName, Map<String, String> textureRules) {
        // Relative path, resolved against the process working directory.
        Path packsDir = Paths.get("generated_texturepacks");
        Path packDir = packsDir.resolve(packName);
        
        try {
            // The directories are created before any writer opens a file in them;
            // createDirectories succeeds when they already exist.
            Files.createDirectories(packDir.resolve("assets/reblock/models/block"));
            Files.createDirectories(packDir.resolve("assets/reblock/textures/block"));
            
            // 创建pack.mcmeta
            createPackMcMeta(packDir, packName);
            
            // 创建方块模型
            for (Map.Entry<String, String> rule : textureRules.entrySet()) {
                String originalBlock = rule.getKey();
                String replacementTexture = rule.getValue();
                createBlockModel(packDir, packName, originalBlock, replacementTexture);
            }
            
            copyTextures(packDir, packName, textureRules);
            
            Reblock.LOGGER.info("已生成客户端资源包: {}", packName);
            
        } catch (IOException e) {
            Reblock.LOGGER.error("生成客户端资源包失败", e);
        }
    }
    
    private static void createPackMcMeta(Path packDir, String packName) throws IOException {
        JsonObject packMeta = new JsonObject();
        JsonObject pack = new JsonObject();
        // pack_format is fixed at 15 whatever the contents.
        pack.addProperty("pack_format", 15);
        pack.addProperty("description", "Reblock Texture Pack: " + packName);
        packMeta.add("pack", pack);
        
        try (FileWriter writer = new FileWriter(packDir.resolve("pack.mcmeta").toFile())) {
            writer.write(packMeta.toString());
        }
    }
    
    private static void createBlockModel(Path packDir, String packName, String originalBlock, String texture) throws IOException {
        String baseName = getBaseBlockName(originalBlock);
        
        JsonObject model = new JsonObject();
        model.addProperty("parent", "block/cube_all");
        JsonObject textures = new JsonObject();
        textures.addProperty("all", getTexturePath(texture));
        model.add("textures", textures);
        
        // Ids with the same name in different namespaces, such as "a:stone" and "b:stone", map to
        // one file, and the rule written last wins.
        Path modelFile = packDir.resolve("assets/reblock/models/block").resolve(packName + "_" + baseName + ".json");
        try (FileWriter writer = new FileWriter(modelFile.toFile())) {
            writer.write(model.toString());
        }
    }
    
    private static String getBaseBlockName(String blockId) {
        if (blockId.contains(":")) {
            // Keeps only the segment after the first colon.
            return blockId.split(":")[1];
        }
        return blockId;
    }
    
    /**
     * The texture name is used as given, prefixed with "minecraft:block/" and not checked.
     */
    private static String getTexturePath(String textureName) {
        // 映射原版材质到纹理
        return "minecraft:block/" + textureName;
    }
    
    private static void copyTextures(Path packDir, String packName, Map<String, String> textureRules) {
    }
}
