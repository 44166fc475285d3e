/*
 * Keeps each player's chosen resource pack and, per pack, a map from an original block id to a
 * replacement id, and uses both to swap the block id or class_2680 a player is shown. getInstance
 * builds one shared instance, whose constructor creates the "reblock" config folder and loads
 * player selections and rules from two JSON files. scanResourcePacks, run by initialize and
 * rescanResourcePacks, rebuilds the pack list from the resourcepacks folders, reloads saved rules,
 * merges in generated rules and writes the rules file back. getTexturedBlock resolves pack, then
 * rule, then checks the replacement against class_7923.field_41175; the apply methods build on it.
 * Setting a selection or adding or removing a rule rewrites the matching file at once.
 */
package com.dorneto.Reblock.managers;

import com.dorneto.Reblock.Reblock;
import com.dorneto.Reblock.util.ResourcePackReader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * 材质包管理器
 */
public class TexturePackManager {
    /**
     * Built on the first getInstance call; getInstance is synchronized so two threads cannot each
     * build one.
     */
    private static TexturePackManager instance;
    private final Gson gson;
    private final Path configDir;

    // 材质包数据
    private final Map<String, ResourcePackReader.ResourcePackInfo> resourcePacks = new ConcurrentHashMap<>();
    /**
     * Keyed by the player UUID string, valued by a normalized pack name; a player with no entry
     * counts as "default".
     */
    private final Map<String, String> playerSelections = new ConcurrentHashMap<>();
    /**
     * Pack name to (original block id to replacement block id); the outer map is concurrent, each
     * inner map is a plain HashMap.
     */
    private final Map<String, Map<String, String>> replacementRules = new ConcurrentHashMap<>();

    /**
     * Null until initialize is called; while null, only the game directory's resourcepacks folder
     * is scanned.
     */
    private MinecraftServer server;

    /**
     * If creating the folder throws, loadConfig is skipped and selections and rules stay empty
     * until a scan reloads the rules file.
     */
    private TexturePackManager() {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.configDir = FabricLoader.getInstance().getConfigDir().resolve("reblock");

        try {
            if (!Files.exists(configDir)) {
                Files.createDirectories(configDir);
            }
            loadConfig();
        } catch (IOException e) {
            Reblock.LOGGER.error("初始化材质包管理器失败", e);
        }
    }

    public static synchronized TexturePackManager getInstance() {
        if (instance == null) {
            instance = new TexturePackManager();
        }
        return instance;
    }

    /**
     * Rules saved to file, the ones added through addReplacementRule included, are kept by the
     * scan that follows; generated rules only fill in blocks that have no rule yet.
     */
    public void initialize(MinecraftServer server) {
        // Set before scanning so the server's own resourcepacks folder is part of the first scan.
        this.server = server;
        scanResourcePacks();
    }

    /**
     * 扫描所有材质包
     */
    public void scanResourcePacks() {
        // Clearing first drops packs that are no longer on disk. The rules are read back from the
        // rules file, so rules added through addReplacementRule are kept.
        resourcePacks.clear();
        replacementRules.clear();
        loadReplacementRules();

        // 扫描服务器资源包
        if (server != null) {
            // The server's resourcepacks folder is read first, so on a name clash its pack wins
            // over the game directory's.
            Path serverResourcePacks = server.method_3831().toPath().resolve("resourcepacks");
            scanResourcePacksDirectory(serverResourcePacks);
        }

        // 扫描客户端资源包
        Path clientResourcePacks = FabricLoader.getInstance().getGameDir().resolve("resourcepacks");
        // When both paths resolve to the same folder it is read only once.
        if (server == null || !clientResourcePacks.equals(server.method_3831().toPath().resolve("resourcepacks"))) {
            scanResourcePacksDirectory(clientResourcePacks);
        }

        // 自动分析材质包的替换规则
        analyzeReplacementRules();

        // The second count is the number of packs with a rules entry, which includes rules loaded
        // from file for packs that were not found in this scan.
        Reblock.LOGGER.info("扫描到 {} 个材质包，生成 {} 个替换规则集",
                resourcePacks.size(), replacementRules.size());
    }

    /**
     * 移除替换规则
     */
    public boolean removeReplacementRule(String packName, String originalBlock) {
        // Rules of a pack that is not in the current scan cannot be removed and give false.
        if (!resourcePacks.containsKey(packName)) {
            return false;
        }

        Map<String, String> rules = replacementRules.get(packName);
        if (rules != null && rules.containsKey(originalBlock)) {
            rules.remove(originalBlock);
            // If the pack still has a texture for this block, analyzeReplacementRules generates
            // the same rule again on the next scan.
            saveReplacementRules(); // 保存到文件
            return true;
        }

        return false;
    }

    /**
     * 扫描目录中的材质包
     */
    private void scanResourcePacksDirectory(Path resourcePacksDir) {
        // A missing folder is an expected case, so it is only logged at debug level.
        if (!Files.exists(resourcePacksDir)) {
            Reblock.LOGGER.debug("材质包文件夹不存在: {}", resourcePacksDir);
            return;
        }

        List<ResourcePackReader.ResourcePackInfo> packs =
                ResourcePackReader.readResourcePacksFromFolder(resourcePacksDir);

        for (ResourcePackReader.ResourcePackInfo pack : packs) {
            // Names are stored normalized, so two packs whose names differ only in case, spaces or
            // dashes map to one key and the first one read is kept.
            String packName = normalizePackName(pack.getName());
            if (!resourcePacks.containsKey(packName)) {
                resourcePacks.put(packName, pack);
                Reblock.LOGGER.debug("加载材质包: {} ({} 个纹理)",
                        packName, pack.getTextureCount());
            }
        }
    }

    /**
     * 规范化材质包名称
     */
    private String normalizePackName(String name) {
        // Example: "My Pack-v2.0" becomes "my pack-v2.0", then "my_pack-v2.0", then
        // "my_pack_v2.0", and finally "my_pack_v20" once the dot is dropped.
        return name.toLowerCase()
                .replace(" ", "_")
                .replace("-", "_")
                .replaceAll("[^a-z0-9_]", "");
    }

    /**
     * 分析材质包并生成替换规则
     */
    private void analyzeReplacementRules() {
        // Only packs found by the current scan get generated rules; saved rules of other packs are
        // left as loaded.
        for (Map.Entry<String, ResourcePackReader.ResourcePackInfo> entry : resourcePacks.entrySet()) {
            String packName = entry.getKey();
            ResourcePackReader.ResourcePackInfo pack = entry.getValue();

            Map<String, String> rules = new HashMap<>();

            // 石头相关替换
            if (pack.hasTextureForBlock("minecraft:stone")) {
                // There is a fixed list of five candidate rules, and each one is added only when
                // the pack has a texture for that block.
                rules.put("minecraft:stone", "minecraft:polished_andesite");
            }

            // 泥土相关替换
            if (pack.hasTextureForBlock("minecraft:dirt")) {
                rules.put("minecraft:dirt", "minecraft:coarse_dirt");
            }

            // 草方块替换
            if (pack.hasTextureForBlock("minecraft:grass_block")) {
                rules.put("minecraft:grass_block", "minecraft:mycelium");
            }

            // 木头相关替换
            if (pack.hasTextureForBlock("minecraft:oak_planks")) {
                rules.put("minecraft:oak_planks", "minecraft:spruce_planks");
            }

            // 玻璃替换
            if (pack.hasTextureForBlock("minecraft:glass")) {
                rules.put("minecraft:glass", "minecraft:cyan_stained_glass");
            }

            // Rules already there win over the generated ones. Packs with neither matching textures
            // nor saved rules get no entry at all, so getTexturedBlock returns the original id for
            // them.
            rules.putAll(replacementRules.getOrDefault(packName, new HashMap<>()));
            // Example: a pack with a stone texture and a saved rule stone to granite ends with
            // stone to granite, since the saved map is applied after the generated one.
            if (!rules.isEmpty()) {
                replacementRules.put(packName, rules);
            }
        }

        // Written even when nothing changed, so the file always holds the merged result of saved
        // and generated rules.
        saveReplacementRules(); // 保存自动生成的规则到文件
    }

    /**
     * 获取可用的材质包列表
     */
    public List<String> getAvailableTexturePacks() {
        // A new list is returned, so sorting it or changing it leaves the pack map untouched.
        List<String> packs = new ArrayList<>(resourcePacks.keySet());
        packs.sort(String::compareToIgnoreCase);
        return packs;
    }

    /**
     * 获取材质包信息
     */
    public ResourcePackReader.ResourcePackInfo getTexturePack(String name) {
        // Expects the normalized name; null for any name not in the current scan.
        return resourcePacks.get(name);
    }

    /**
     * 设置玩家材质包
     */
    public void setPlayerTexturePack(String playerUUID, String packName) {
        // A null, empty or unknown pack name clears the selection instead of storing it, so the
        // player falls back to "default".
        if (packName != null && !packName.isEmpty() && resourcePacks.containsKey(packName)) {
            playerSelections.put(playerUUID, packName);
        } else {
            playerSelections.remove(playerUUID);
        }

        saveConfig();
    }

    /**
     * 获取玩家材质包
     */
    public String getPlayerTexturePack(String playerUUID) {
        // "default" stands for no selection and never matches a stored choice.
        return playerSelections.getOrDefault(playerUUID, "default");
    }

    /**
     * 获取玩家的实际显示方块
     */
    public String getTexturedBlock(String playerUUID, String originalBlockId) {
        String packName = getPlayerTexturePack(playerUUID);

        // 如果玩家没有选择材质包，或者使用默认材质包
        if (packName.equals("default") || !replacementRules.containsKey(packName)) {
            return originalBlockId;
        }

        Map<String, String> rules = replacementRules.get(packName);
        if (rules == null) {
            return originalBlockId;
        }

        // 检查是否有替换规则
        if (rules.containsKey(originalBlockId)) {
            String replacement = rules.get(originalBlockId);

            // 验证替换方块是否存在
            class_2960 id = class_2960.method_12829(replacement);
            // method_12829 gives null for a malformed id; a rule pointing at a malformed or
            // unregistered id falls back to the original rather than failing.
            if (id != null && class_7923.field_41175.method_10250(id)) {
                return replacement;
            }
        }

        return originalBlockId;
    }

    /**
     * 应用材质包到方块ID
     */
    public String applyTexturePackToBlockId(String playerUUID, String originalBlockId) {
        // Same result as getTexturedBlock.
        return getTexturedBlock(playerUUID, originalBlockId);
    }

    /**
     * 应用材质包到方块状态
     */
    public class_2680 applyTexturePackToBlockState(String playerUUID, class_2680 originalState) {
        // Turns the state's block (method_26204) into its registry id string, such as
        // "minecraft:stone", so it can be matched against the rule keys.
        String originalId = class_7923.field_41175.method_10221(originalState.method_26204()).toString();
        String texturedId = applyTexturePackToBlockId(playerUUID, originalId);

        // With no replacement, the same state object is returned, so its properties are kept.
        if (texturedId.equals(originalId)) {
            return originalState;
        }

        // 获取替换方块的状态
        class_2960 newId = class_2960.method_12829(texturedId);
        if (newId != null && class_7923.field_41175.method_10250(newId)) {
            class_2248 newBlock = class_7923.field_41175.method_10223(newId);
            // The result is the new block's method_9564 state; no property of originalState is
            // carried over.
            return newBlock.method_9564();
        }

        return originalState;
    }

    /**
     * 添加自定义替换规则
     */
    public boolean addReplacementRule(String packName, String originalBlock, String replacementBlock) {
        // Same rule as removal: the pack must be in the current scan.
        if (!resourcePacks.containsKey(packName)) {
            return false;
        }

        // computeIfAbsent creates the inner map for a pack with no rules yet; put overwrites any
        // earlier rule for the same block.
        Map<String, String> rules = replacementRules.computeIfAbsent(packName, k -> new HashMap<>());
        rules.put(originalBlock, replacementBlock);
        saveReplacementRules();
        return true;
    }

    /**
     * 获取材质包的替换规则
     */
    public Map<String, String> getReplacementRules(String packName) {
        // For a known pack this is the live inner map, so edits by the caller change lookups
        // without being saved; for an unknown pack a new empty map is returned and not stored.
        return replacementRules.getOrDefault(packName, new HashMap<>());
    }

    /**
     * 重新扫描材质包
     */
    public void rescanResourcePacks() {
        // Same effect as scanResourcePacks.
        scanResourcePacks();
    }

    /**
     * The whole map is rewritten each time, wrapped as {"replacementRules": {...}}; write failures
     * are only logged.
     */
    private void saveReplacementRules() {
        Path rulesFile = configDir.resolve("texturepack_rules.json");
        Map<String, Object> data = new HashMap<>();
        data.put("replacementRules", replacementRules);

        try (Writer writer = new FileWriter(rulesFile.toFile())) {
            gson.toJson(data, writer);
        } catch (Exception e) {
            Reblock.LOGGER.error("保存替换规则失败", e);
        }
    }

    private void loadReplacementRules() {
        Path rulesFile = configDir.resolve("texturepack_rules.json");
        if (!Files.exists(rulesFile)) {
            return;
        }

        try (Reader reader = new FileReader(rulesFile.toFile())) {
            // Read first as a raw Map, then the "replacementRules" value is turned back into JSON
            // and parsed with a TypeToken, so the nested values arrive as String maps.
            Map<String, Object> data = gson.fromJson(reader, Map.class);
            if (data != null && data.containsKey("replacementRules")) {
                Type type = new TypeToken<Map<String, Map<String, String>>>(){}.getType();
                Map<String, Map<String, String>> rules = gson.fromJson(gson.toJson(data.get("replacementRules")), type);
                if (rules != null) {
                    // Merged into the current map, so packs in the file replace same-named entries
                    // and other entries stay.
                    replacementRules.putAll(rules);
                }
            }
        } catch (Exception e) {
            Reblock.LOGGER.error("加载替换规则失败", e);
        }
    }

    /**
     * Same layout as the rules file, wrapped as {"playerSelections": {...}}.
     */
    private void saveConfig() {
        Path configFile = configDir.resolve("texturepack_config.json");
        Map<String, Object> data = new HashMap<>();
        data.put("playerSelections", playerSelections);

        try (Writer writer = new FileWriter(configFile.toFile())) {
            gson.toJson(data, writer);
        } catch (Exception e) {
            Reblock.LOGGER.error("保存配置失败", e);
        }
    }

    private void loadConfig() {
        Path configFile = configDir.resolve("texturepack_config.json");
        if (!Files.exists(configFile)) {
            // Rules are loaded even when no selections file exists yet.
            loadReplacementRules(); // 没有玩家选择文件时也加载替换规则
            return;
        }

        try (Reader reader = new FileReader(configFile.toFile())) {
            Map<String, Object> data = gson.fromJson(reader, Map.class);
            if (data != null && data.containsKey("playerSelections")) {
                Type type = new TypeToken<Map<String, String>>(){}.getType();
                Map<String, String> selections = gson.fromJson(gson.toJson(data.get("playerSelections")), type);
                if (selections != null) {
                    // Added on top of any selections already in memory.
                    playerSelections.putAll(selections);
                }
            }
        } catch (Exception e) {
            Reblock.LOGGER.error("加载配置失败", e);
        }

        // 加载替换规则
        loadReplacementRules();
    }
}
