/*
 * Exercises the /texture and /textureadmin commands against a folder resource pack that is written
 * into the test directory before the server starts. The tests cover scanning, listing and info,
 * choosing a pack per player, and replacement rules saved to
 * config/reblock/texturepack_rules.json. They also check how the pack chosen by the player changes
 * what /reblock play places. INFO and LIST_FOOTER hold the expected output, including § color
 * codes, and info() fills in the pack path.
 */
package com.dorneto.Reblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextureTest {
    @TempDir
    Path dir;

    /**
     * The texture count 2 and pack format 15 come from the files writePack creates, and %s takes
     * the absolute pack path.
     */
    private static final String INFO = "§6=== 材质包信息 ===\n"
            + "§e名称: §amypack\n"
            + "§e描述: §fMy pack\n"
            + "§e纹理数量: §d2个\n"
            + "§e文件路径: §7%s\n"
            + "§ePack格式: §b15\n";

    /**
     * The final scan line carries a click action, which the output renders as [run: ...].
     */
    private static final String LIST_FOOTER = "\n§6使用:\n"
            + "§7/texture use <名称> §8- 使用材质包\n"
            + "§7/texture info <名称> §8- 查看详情\n"
            + "§7/texture scan §8- 重新扫描材质包 [run: /texture info mypack]\n";

    /** A folder pack with textures for stone and cobblestone, present before the server starts. */
    @BeforeEach
    void writePack() throws Exception {
        Path pack = dir.resolve("resourcepacks/mypack");
        // The textures sit under assets/minecraft/textures/block; the two files here give the
        // texture count of 2.
        Path textures = Files.createDirectories(pack.resolve("assets/minecraft/textures/block"));
        // pack.mcmeta provides the format 15 and the "My pack" description that INFO expects.
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"My pack\"}}");
        // Zero-byte files are enough for these tests.
        Files.write(textures.resolve("stone.png"), new byte[0]);
        Files.write(textures.resolve("cobblestone.png"), new byte[0]);
    }

    private String info() {
        // INFO prints the absolute path, so the expected text uses the same absolute form.
        return String.format(INFO, dir.resolve("resourcepacks/mypack").toAbsolutePath());
    }

    @Test
    void playPlacesThePlayersPackBlocksAndVanillaOtherwise() throws Exception {
        // Three plays of the same record: by the player with mypack chosen, by the console, and by
        // the player after switching back to default.
        String out = ConsoleServer.run(dir,
                "/setblock 0 -60 0 minecraft:cobblestone",
                "/setblock 1 -60 0 minecraft:bricks",
                "/setblock 2 -60 0 minecraft:stone",
                "/reblock record r 0 -60 0 2 -60 0",
                "/texture use mypack",
                "/reblock play r 10 -60 0 1 3",
                "console reblock play r 20 -60 0 1 3",
                "tick 25",
                "/texture default",
                "/reblock play r 30 -60 0 1 3",
                "tick 25",
                "show 10 -60 0 32 -60 0");
        // Only the player's first play uses the pack. Cobblestone becomes a reblock: mypack block,
        // stone becomes mypack_polished_andesite through the pack's stone rule, and bricks, which
        // has no mapping, stays vanilla. Task ids are replaced with ID before the compare.
        assertTrue(out.replaceAll("task_r_\\d+_\\d+", "ID").endsWith("§a✓ 已切换到默认材质包 (原版)\n"
                + "Generation task started (ID: ID)\n"
                + "10 -60 0 reblock:mypack_cobblestone\n"
                + "11 -60 0 minecraft:bricks\n"
                + "12 -60 0 reblock:mypack_polished_andesite\n"
                + "20 -60 0 minecraft:cobblestone\n21 -60 0 minecraft:bricks\n22 -60 0 minecraft:stone\n"
                + "30 -60 0 minecraft:cobblestone\n31 -60 0 minecraft:bricks\n32 -60 0 minecraft:stone\n"), out);
    }

    @Test
    void playAppliesAddedRulesAndKeepsTheStateOfBlocksThePackDoesNotMap() throws Exception {
        // An added bricks rule is set before the pack is chosen, and the record also holds an oak
        // log with axis=z.
        String out = ConsoleServer.run(dir,
                "/textureadmin addrule mypack minecraft:bricks minecraft:gold_block",
                "/setblock 0 -60 0 minecraft:bricks",
                "/setblock 1 -60 0 minecraft:oak_log[axis=z]",
                "/setblock 2 -60 0 minecraft:cobblestone",
                "/reblock record r 0 -60 0 2 -60 0",
                "/texture use mypack",
                "/reblock play r 10 -60 0 1 0",
                "tick 30",
                "show 10 -60 0 12 -60 0");
        // The added rule places the vanilla gold_block. The oak log, which the pack does not map,
        // keeps its axis=z state, and cobblestone still gets the pack block.
        assertTrue(out.endsWith("10 -60 0 minecraft:gold_block\n11 -60 0 minecraft:oak_log[axis=z]\n"
                + "12 -60 0 reblock:mypack_cobblestone\n"), out);
    }

    @Test
    void listScanInfoAndUseDescribeThePack() throws Exception {
        // The whole output is compared as one string: status with no pack, list, info, use, status
        // again, list with the current pack marked, scan, and info run from the console.
        String out = ConsoleServer.run(dir,
                "/texture",
                "/texture list",
                "/texture info mypack",
                "/texture use mypack",
                "/texture info",
                "/texture list",
                "/texture scan",
                "console texture info mypack");
        assertEquals("§6当前使用: §a默认材质包 (原版)\n§7未应用任何材质包替换规则\n"
                + "§6=== 可用材质包 (§e1§6个) ===\n\n§7• mypack §7(2个纹理)\n" + LIST_FOOTER
                + info() + "\n[点击使用] [run: /texture use mypack]\n"
                + "§a✓ 已切换到材质包: §emypack\n§7下次使用 §e/reblock play §7时会应用材质包效果\n\n"
                + "§a✔ 已配置 §e1 §a个替换规则\n"
                + info() + "\n"
                + "§6=== 可用材质包 (§e1§6个) ===\n\n§a✓ mypack §7(2个纹理) §a[当前]\n" + LIST_FOOTER
                + "§a✓ 已扫描材质包文件夹\n§7找到 §e1 §7个材质包\n§7使用 §e/texture list §7查看列表\n"
                + info() + "\n", out);
    }

    @Test
    void packAndRuleArgumentsSuggestTheScannedPacksAndRules() throws Exception {
        String out = ConsoleServer.run(dir,
                "suggest /texture use ",
                "chat rules",
                "suggest /textureadmin removerule mypack ",
                "suggest /textureadmin removerule other ");
        // use suggests default and the scanned pack. removerule for mypack suggests its rule key,
        // and for an unknown pack it suggests nothing.
        assertEquals("default\nmypack\n<Steve> rules\nminecraft:stone\n", out);
    }

    @Test
    void useRefusesAnUnknownPackAndTheConsole() throws Exception {
        // An unknown pack is refused by use and by info, and the console may not use or reset a
        // pack. The final status therefore still shows default.
        String out = ConsoleServer.run(dir,
                "/texture use nopack",
                "/texture info nopack",
                "console texture use mypack",
                "console texture default",
                "/texture");
        assertEquals("[error] §c材质包不存在: nopack\n§7使用 §e/texture list §7查看可用材质包\n"
                + "[error] §c材质包不存在: nopack\n"
                + "[error] 只有玩家可以使用此命令\n"
                + "[error] 只有玩家可以使用此命令\n"
                + "§6当前使用: §a默认材质包 (原版)\n§7未应用任何材质包替换规则\n", out);
    }

    @Test
    void adminAddsListsAndRemovesRules() throws Exception {
        // Rules are listed, added, added to an unknown pack, listed again, removed twice, and
        // listed for a pack with none; the admin reload is then run with and without permission.
        String out = ConsoleServer.run(dir,
                "/texture rules mypack",
                "/textureadmin addrule mypack minecraft:bricks minecraft:gold_block",
                "/textureadmin addrule nopack minecraft:bricks minecraft:gold_block",
                "/texture rules mypack",
                "/textureadmin removerule mypack minecraft:bricks",
                "/textureadmin removerule mypack minecraft:bricks",
                "/texture rules nopack",
                "/textureadmin reload",
                "op 0",
                "/textureadmin reload");
        // After op 0, the admin command is reported as unknown rather than refused.
        assertEquals("§6=== mypack 替换规则 (1个) ===\n\n§e1. §fminecraft:stone §7-> §aminecraft:polished_andesite\n\n"
                + "§a✓ 已添加替换规则: §fminecraft:bricks §7-> §aminecraft:gold_block\n"
                + "[error] §c添加失败: 材质包不存在或规则已存在\n"
                + "§6=== mypack 替换规则 (2个) ===\n\n§e1. §fminecraft:bricks §7-> §aminecraft:gold_block\n"
                + "§e2. §fminecraft:stone §7-> §aminecraft:polished_andesite\n\n"
                + "§a✓ 已删除替换规则: §fminecraft:bricks\n"
                + "[error] §c删除失败: 规则不存在\n"
                + "§6材质包 §enopack §6暂无替换规则\n§7使用 §e/textureadmin addrule §7添加规则\n"
                + "§a✓ 已重新加载材质包管理器\n§7加载了 §e1 §7个材质包\n"
                + "[error] Unknown command\n", out);
        // The rules file holds the pack's stone rule in JSON.
        assertTrue(Files.readString(dir.resolve("config/reblock/texturepack_rules.json"))
                .contains("\"minecraft:stone\": \"minecraft:polished_andesite\""));
    }

    @Test
    void scanKeepsAddedRules() throws Exception {
        // A rule is added and then a rescan runs, before the rules are listed.
        String out = ConsoleServer.run(dir,
                "/textureadmin addrule mypack minecraft:bricks minecraft:gold_block",
                "/texture scan",
                "chat rules",
                "/texture rules mypack");
        // The added bricks rule survives the scan next to the stone rule.
        assertEquals("§6=== mypack 替换规则 (2个) ===\n\n§e1. §fminecraft:bricks §7-> §aminecraft:gold_block\n"
                + "§e2. §fminecraft:stone §7-> §aminecraft:polished_andesite\n\n", ConsoleServer.after(out, "rules"));
        // The scan also leaves the added rule in the saved rules file.
        assertTrue(Files.readString(dir.resolve("config/reblock/texturepack_rules.json"))
                .contains("\"minecraft:bricks\": \"minecraft:gold_block\""));
    }
}
