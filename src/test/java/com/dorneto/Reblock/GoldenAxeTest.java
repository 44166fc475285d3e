/*
 * Drives a golden axe through a scripted server console to check each of its modes end to end:
 * sneak-use cycles through six modes, and plain use, block breaking and chat answers then act
 * according to the current mode. Each test builds a list of console lines and runs them in one
 * server start against a fresh temporary folder through ConsoleServer.run. It then matches the
 * printed output exactly, as ordered runs of adjacent lines, or by its ending. Chat lines that a
 * prompt takes come back as "Reblock:" echoes instead of "<Steve>" lines, which several tests use
 * to tell whether chat was captured.
 */
package com.dorneto.Reblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GoldenAxeTest {
    /**
     * JUnit gives each test its own new folder, so records and sets made in one test never reach
     * another.
     */
    @TempDir
    Path dir;

    /** Holds a golden axe, sneak-uses it {@code mode} times, stops sneaking, then types the lines. */
    private String runInMode(int mode, String... lines) throws Exception {
        // Sneaking is turned off before the caller's lines, so their first use acts in the chosen
        // mode instead of cycling again. Mode counts follow the cycle order checked in the first
        // test: 1 selection, 2 remove, 3 generate, 4 block set, 5 randomizer, and 0 leaves the axe
        // disabled.
        List<String> all = new ArrayList<>(List.of("hold minecraft:golden_axe", "sneak on"));
        for (int i = 0; i < mode; i++) {
            all.add("use");
        }
        all.add("sneak off");
        all.addAll(Arrays.asList(lines));
        // Converting to an array with an empty array yields a String[] sized to the list, which is
        // what the varargs of run take.
        return ConsoleServer.run(dir, all.toArray(new String[0]));
    }

    @Test
    void sneakUseCyclesSixModesAndTooltipFollows() throws Exception {
        // The first use without sneaking is followed by a tooltip in the disabled state. Each
        // sneak use then prints the new mode on the action bar. Each tooltip shows the name, the
        // mode line and the switch hint, plus one usage hint for every mode but disabled. Six
        // sneak uses bring the axe back to disabled, so the cycle is six long.
        String out = ConsoleServer.run(dir, "hold minecraft:golden_axe", "use", "tooltip", "sneak on",
                "use", "tooltip", "use", "tooltip", "use", "tooltip",
                "use", "tooltip", "use", "tooltip", "use", "tooltip");
        // Stripping drops the trailing newline so the whole output is compared exactly, which also
        // shows that the plain use while disabled printed nothing.
        assertEquals(String.join("\n",
                "Golden Axe", "Reblock模式: 禁用", "潜行+右键切换模式",
                "[actionbar] §a选择模式",
                "Golden Axe", "Reblock模式: 选择模式", "潜行+右键切换模式", "选择两个点后在聊天框输入名称",
                "[actionbar] §4移除模式",
                "Golden Axe", "Reblock模式: 移除模式", "潜行+右键切换模式", "点击生成区块后在聊天框输入last移除",
                "[actionbar] §b生成模式",
                "Golden Axe", "Reblock模式: 生成模式", "潜行+右键切换模式", "右键选择生成位置，配置参数生成指令",
                "[actionbar] §d方块集合模式",
                "Golden Axe", "Reblock模式: 方块集合模式", "潜行+右键切换模式", "右键从物品栏选择方块创建集合",
                "[actionbar] §6区块随机化模式",
                "Golden Axe", "Reblock模式: 区块随机化模式", "潜行+右键切换模式", "右键选择区域，配置区块随机化参数",
                "[actionbar] §c禁用",
                "Golden Axe", "Reblock模式: 禁用", "潜行+右键切换模式"), out.strip());
    }

    @Test
    void selectionRecordsAreaNamedInChat() throws Exception {
        // The fill makes a 3 by 2 by 3 stone box, and the two corners select all of it: 3 * 2 * 3
        // = 18 blocks, the count the record reports.
        String out = runInMode(1, "/fill 0 -60 0 2 -59 2 minecraft:stone",
                "/tp 0 -60 0", "use", "/tp 2 -59 2", "use", "chat tower", "chat hello", "/reblock list");
        // After the name prompt, the next chat line becomes the record name and the one after it
        // is plain chat again, which is why hello appears as a player line.
        ConsoleServer.assertHas(out,
                "§aReblock：已选择第一个点: 0 -60 0 [copy: 0 -60 0]",
                "[particles] 10 minecraft:end_rod",
                "Teleported Steve to 2, -59, 2",
                "§6Reblock：已选择第二个点: 2 -59 2 [copy: 2 -59 2]",
                "§e输入区域名称:",
                "[particles] 18 minecraft:end_rod",
                "§a记录成功: tower 18 方块",
                "§aReblock: tower",
                "<Steve> hello",
                "All records:",
                "- tower");
        // Taken as the name, tower must never reach chat.
        assertFalse(out.contains("<Steve> tower"), out);
    }

    @Test
    void thirdUseAndModeChangeRestartSelection() throws Exception {
        // Three uses at x 0, 1 and 2: the third starts a new selection from x 2 instead of adding
        // a third point. The name prompt from the second use still takes chat late, but with only
        // a first point the record fails. The six sneak uses are a full cycle back to selection
        // mode.
        String out = runInMode(1, "/tp 0 -60 0", "use", "/tp 1 -60 0", "use", "/tp 2 -60 0", "use", "chat late",
                "sneak on", "use", "use", "use", "use", "use", "use", "sneak off", "use");
        ConsoleServer.assertHas(out,
                "§aReblock：重新选择第一个点: 2 -60 0 [copy: 2 -60 0]",
                "[particles] 10 minecraft:end_rod",
                "§c记录失败",
                "§aReblock: late");
        // Back in selection mode after a full cycle, the next use is a first point again.
        assertTrue(out.strip().endsWith(String.join("\n",
                "[actionbar] §a选择模式",
                "§aReblock：已选择第一个点: 2 -60 0 [copy: 2 -60 0]",
                "[particles] 10 minecraft:end_rod")), out);
    }

    @Test
    void modeChangeDropsPendingNameAndGeneratePrompts() throws Exception {
        // Two points open the name prompt, then two sneak uses move to generate mode before any
        // name is given. A plain use there opens the generate prompt, and one more sneak use moves
        // on to block set mode.
        String out = runInMode(1, "/tp 0 -60 0", "use", "/tp 1 -60 0", "use", "sneak on", "use", "use", "sneak off",
                "chat hello", "use", "sneak on", "use", "sneak off", "chat a");
        ConsoleServer.assertHas(out, "§e输入区域名称:");
        // Hello shows as player chat right after the mode change, so the change dropped the
        // pending name.
        ConsoleServer.assertHas(out, "[actionbar] §b生成模式", "<Steve> hello");
        // Ending on a player line shows the generate prompt was dropped as well and nothing
        // reacted to a.
        assertTrue(out.strip().endsWith("[actionbar] §d方块集合模式\n<Steve> a"), out);
    }

    @Test
    void breakingGivesCommandBlockOnlyInSelectionMode() throws Exception {
        // The first break happens while the axe is disabled and the second in selection mode, and
        // only the second prints the command block message.
        String out = ConsoleServer.run(dir, "/setblock 5 -60 5 minecraft:stone", "/setblock 6 -60 5 minecraft:stone",
                "hold minecraft:golden_axe", "break 5 -60 5", "sneak on", "use", "sneak off", "break 6 -60 5",
                "show 5 -60 5 6 -60 5");
        // The show over both positions lists no block, so both stones were broken.
        assertEquals(String.join("\n",
                "Changed the block at 5, -60, 5",
                "Changed the block at 6, -60, 5",
                "[actionbar] §a选择模式",
                "§aReblock：已获取命令方块",
                "[particles] 10 minecraft:end_rod"), out.strip());
    }

    @Test
    void generateWizardBuildsPlayCommandThatRuns() throws Exception {
        // Mode 3 is generate. The wizard answers are record a, type 1, mode 2, n for no block set
        // and duration 1, so the command carries duration 1 and then mode 2 after the target.
        String out = runInMode(3, "/fill 0 -60 0 1 -60 1 minecraft:stone", "/reblock record a 0 -60 0 1 -60 1",
                "/tp 10 -60 0", "use", "chat a", "chat 1", "chat 2", "chat n", "chat 1",
                "/reblock play a 10 -60 0 1 2", "tick 40", "show 10 -60 0 11 -60 1");
        // The task id goes on past the record name and a counter, so only that prefix is matched.
        ConsoleServer.assertHas(out,
                "§aReblock：=== 生成配置完成 ===",
                "§aReblock：可复制的指令:",
                "/reblock play a 10 -60 0 1 2 [copy: /reblock play a 10 -60 0 1 2]",
                "§aReblock: 1",
                "Generation task started (ID: task_a_0_");
        // Typed again by hand, the command places the record's four stone cells at the target
        // after 40 ticks.
        assertTrue(out.strip().endsWith(String.join("\n",
                "10 -60 0 minecraft:stone", "10 -60 1 minecraft:stone",
                "11 -60 0 minecraft:stone", "11 -60 1 minecraft:stone")), out);
        // Every chat answer was taken by the wizard, so none reached chat.
        assertFalse(out.contains("<Steve>"), out);
    }

    @Test
    void generateWizardAsksAgainAfterBadAnswers() throws Exception {
        // The answers are nope, a, 3, 1, 8, x, 2, maybe, n, 0 and 5: each bad answer sits before
        // the good answer to the same question.
        String out = runInMode(3, "/fill 0 -60 0 1 -60 1 minecraft:stone", "/reblock record a 0 -60 0 1 -60 1",
                "/tp 10 -60 0", "use", "chat nope", "chat a", "chat 3", "chat 1", "chat 8", "chat x", "chat 2",
                "chat maybe", "chat n", "chat 0", "chat 5", "use");
        // Each pair below checks that an error is followed at once by the same question again, so
        // a bad answer never moves the wizard on.
        ConsoleServer.assertHas(out, "§cReblock：记录不存在: nope", "§eReblock：=== 生成配置向导 ===");
        ConsoleServer.assertHas(out, "§cReblock：请输入 1 或 2", "§aReblock：请选择生成类型:");
        // Type 1 allows modes 0 to 7, so 8 is refused, and x is refused as not a number.
        ConsoleServer.assertHas(out, "§cReblock：请输入 0-7 之间的数字", "§aReblock：请选择生成模式:");
        ConsoleServer.assertHas(out, "§cReblock：请输入有效的数字", "§aReblock：请选择生成模式:");
        ConsoleServer.assertHas(out, "§cReblock：请输入 y 或 n", "§aReblock：是否使用方块集合? (y/n):");
        // A duration of 0 is refused; 5 is then taken, giving play a at the target with duration 5
        // and mode 2.
        ConsoleServer.assertHas(out, "§cReblock：请输入大于0的数字", "§aReblock：请输入生成时长 (秒):");
        // The finished wizard forgets its target, so the next use opens a new one.
        ConsoleServer.assertHas(out,
                "/reblock play a 10 -60 0 5 2 [copy: /reblock play a 10 -60 0 5 2]",
                "§aReblock: 5",
                "§bReblock：已选择生成位置: 10 -60 0 [copy: 10 -60 0]",
                "§eReblock：=== 生成配置向导 ===");
    }

    @Test
    void generateWizardBuildsRefillWithBlockSetAtMovedTarget() throws Exception {
        // Answers: a, type 2, mode 9 refused, 8, height 0 and 101 refused, 30, y for a block set,
        // nosuch refused, mix, yes refused, y for two phases, and duration 5.
        String out = runInMode(3, "/reblock set mix minecraft:dirt",
                "/fill 0 -60 0 1 -60 1 minecraft:stone", "/reblock record a 0 -60 0 1 -60 1",
                "/tp 10 -60 0", "use", "/tp 20 -60 0", "use", "chat a", "chat 2", "chat 9", "chat 8",
                "chat 0", "chat 101", "chat 30", "chat y", "chat nosuch", "chat mix", "chat yes", "chat y", "chat 5",
                "/reblock refill a 20 -60 0 5 8 30 mix true", "tick 300", "show 20 -60 0 21 -60 1");
        // A second use in generate mode moves the target, so the command uses x 20 and not 10.
        ConsoleServer.assertHas(out, "§bReblock：重新选择生成位置: 20 -60 0 [copy: 20 -60 0]");
        // Type 2 allows mode 8, one more than type 1, and the menu asked again starts from option
        // 0.
        ConsoleServer.assertHas(out, "§cReblock：请输入 0-8 之间的数字", "§aReblock：请选择生成模式:", "§60. §b随机掉落");
        // Height must be 1 to 100: 0 and 101 are both refused, with the echo of 0 between the two
        // errors.
        ConsoleServer.assertHas(out, "§cReblock：请输入 1-100 之间的数字", "§aReblock：请输入掉落高度 (1-100):",
                "§aReblock: 0", "§cReblock：请输入 1-100 之间的数字");
        ConsoleServer.assertHas(out, "§cReblock：方块集合不存在: nosuch", "§aReblock：请输入方块集合名称:");
        ConsoleServer.assertHas(out, "§cReblock：请输入 y 或 n", "§aReblock：是否使用双阶段生成? (y/n):");
        // The command reads duration 5, mode 8, height 30, set mix and two-phase true, in the
        // order the answers came.
        ConsoleServer.assertHas(out, "/reblock refill a 20 -60 0 5 8 30 mix true [copy: /reblock refill a 20 -60 0 5 8 30 mix true]");
        // The running refill reports the set and the two-phase mode taken from its last two
        // arguments.
        ConsoleServer.assertHas(out, "using block set: mix, generation mode: Two-phase");
        // After 300 ticks the record's four stone cells stand at the moved target.
        assertTrue(out.strip().endsWith(String.join("\n",
                "20 -60 0 minecraft:stone", "20 -60 1 minecraft:stone",
                "21 -60 0 minecraft:stone", "21 -60 1 minecraft:stone")), out);
    }

    @Test
    void blockSetMenuCreatesListsAndDeletesSets() throws Exception {
        // Mode 4 is block set, with menu options 1 create, 2 list and 3 delete. The gives put
        // stone twice and dirt once in the inventory.
        String out = runInMode(4, "/give minecraft:stone", "/give minecraft:dirt", "/give minecraft:stone",
                "use", "chat 1", "chat mix", "chat 2", "/reblock sets", "chat 3", "chat mix", "chat 2");
        // The detected list shows stone and then dirt, each once, and the set later counts 2
        // blocks, so the repeated stone is counted once.
        ConsoleServer.assertHas(out,
                "§e检测到方块:", "§7- minecraft:stone", "§7- minecraft:dirt", "§a输入集合名称:",
                "§aReblock: 1",
                "§a创建成功: mix");
        // Option 2 lists the sets and then shows the menu again.
        ConsoleServer.assertHas(out, "§aReblock: mix", "§7- mix", "§e=== 方块集合管理 ===");
        ConsoleServer.assertHas(out, "- mix (2 blocks)");
        ConsoleServer.assertHas(out, "§a输入删除的集合名:", "§aReblock: 3", "§a已删除");
        // After the delete, listing again finds no set.
        ConsoleServer.assertHas(out, "§aReblock: mix", "§c无集合");
        assertFalse(out.contains("<Steve>"), out);
    }

    @Test
    void blockSetMenuRefusesBadInputAndEndsOnModeChange() throws Exception {
        // An empty inventory refuses option 1, 7 lies outside 1 to 3, a second mix is refused as
        // existing and ghost can't be deleted. The final sneak use moves to the randomizer mode.
        String out = runInMode(4, "use", "chat 1", "/give minecraft:stone", "chat 7", "chat 1", "chat mix",
                "chat 1", "chat mix", "chat 3", "chat ghost", "sneak on", "use", "chat 2");
        ConsoleServer.assertHas(out, "§c物品栏无方块", "§e=== 方块集合管理 ===");
        ConsoleServer.assertHas(out, "§c输入 1-3", "§e=== 方块集合管理 ===");
        ConsoleServer.assertHas(out, "§c已存在", "§e=== 方块集合管理 ===");
        ConsoleServer.assertHas(out, "§c不存在", "§e=== 方块集合管理 ===");
        // Ending on a player line shows the mode change closed the menu, so the last 2 was plain
        // chat.
        assertTrue(out.strip().endsWith("[actionbar] §6区块随机化模式\n<Steve> 2"), out);
    }

    @Test
    void randomizerWizardBuildsRbkCommandThatRuns() throws Exception {
        // Mode 5 is the randomizer. Two uses pick the corners of a 2 by 1 by 2 area, 4 blocks. The
        // answers are ruin, 100, 0, 3, a section size of 20 refused for being over 16, 2 and
        // false.
        String out = runInMode(5, "/fill 0 -60 0 1 -60 1 minecraft:stone",
                "/tp 0 -60 0", "use", "/tp 1 -60 1", "use", "chat ruin", "chat 100", "chat 0", "chat 3",
                "chat 20", "chat 2", "chat false", "/rbk ruin 0 -60 0 1 -60 1 100 0 false false 3 2");
        ConsoleServer.assertHas(out, "§aReblock：请输入区块快照名称:", "[particles] 4 minecraft:end_rod",
                "§eReblock：=== 区块随机化配置 ===");
        ConsoleServer.assertHas(out, "§c1-16", "§6输入分块大小 (1-16):");
        // Typed again, the generated command processes all 4 blocks of the area.
        ConsoleServer.assertHas(out,
                "§a指令生成完成！",
                "/rbk ruin 0 -60 0 1 -60 1 100 0 false false 3 2 [copy: /rbk ruin 0 -60 0 1 -60 1 100 0 false false 3 2]",
                "§aReblock: false",
                "区块随机化完成: ruin (4 个方块已处理)");
        // Every answer was taken by the configuration prompts, so none reached chat.
        assertFalse(out.contains("<Steve>"), out);
    }

    @Test
    void randomizerAsksSetAndTypeQuestionsAndReasks() throws Exception {
        // Answers: ruin, 101 refused, 40, 30, nosuch refused, mix, x refused as an ID, 1, yes
        // refused, TRUE, maybe refused, false.
        String out = runInMode(5, "/reblock set mix minecraft:dirt",
                "/tp 0 -60 0", "use", "/tp 1 -60 1", "use", "chat ruin", "chat 101", "chat 40", "chat 30",
                "chat nosuch", "chat mix", "chat x", "chat 1", "chat yes", "chat TRUE", "chat maybe", "chat false");
        ConsoleServer.assertHas(out, "§c输入 0-100", "§eReblock：=== 区块随机化配置 ===");
        ConsoleServer.assertHas(out, "§c集合不存在", "§6输入方块集合名 或 none:");
        ConsoleServer.assertHas(out, "§c输入ID", "§6选择随机化模式 ID (0-5):");
        // TRUE is taken and becomes true in the command, while yes is refused, so these answers
        // accept only true or false, in any case.
        ConsoleServer.assertHas(out, "§c输入 true/false", "§6替换空气？true/false:");
        ConsoleServer.assertHas(out, "§c输入 true/false", "§6按类型替换？true/false:");
        // The command carries 4 in the section size place though no answer gave 4, and ends with
        // the set name mix.
        ConsoleServer.assertHas(out, "/rbk ruin 0 -60 0 1 -60 1 40 30 true false 1 4 mix "
                + "[copy: /rbk ruin 0 -60 0 1 -60 1 40 30 true false 1 4 mix]");
    }

    @Test
    void removeModeListsGeneratedAreaAndClearRestoresTerrain() throws Exception {
        // Mode 2 is remove. The first use, before anything is generated, finds no snapshot. Play
        // then puts the 2 by 2 stone record over the dirt at x 10, and a use from 12 -60 3 lists
        // it.
        String out = runInMode(2, "/fill 0 -60 0 1 -60 1 minecraft:stone", "/reblock record my_tower 0 -60 0 1 -60 1",
                "/fill 10 -60 0 11 -60 1 minecraft:dirt", "use", "/reblock play my_tower 10 -60 0 1 0", "tick 40",
                "show 10 -60 0 10 -60 0", "/tp 12 -60 3", "use", "/reblock clear my_tower_0",
                "show 10 -60 0 11 -60 1", "use");
        ConsoleServer.assertHas(out, "§cReblock：当前世界没有找到任何生成区块快照", "Generation task started");
        // The distance from 12 -60 3 to 10 -60 0 is sqrt(2² + 3²) = sqrt(13), printed as 3.6. The
        // clear command offered names the snapshot after the record with _0.
        ConsoleServer.assertHas(out, "10 -60 0 minecraft:stone", "Teleported Steve to 12, -60, 3",
                "§eReblock：=== 找到 1 个生成区块 ===",
                "§61. §a传送至区块 §7(记录: my_tower, 距离: 3.6格) §c[清除区块] [run: /tp 10 -60 0] "
                        + "[copy: /reblock clear my_tower_0]");
        // Clearing puts the dirt back, and the last use again finds no snapshot, so clearing also
        // removes the snapshot.
        assertTrue(out.strip().endsWith(String.join("\n",
                "10 -60 0 minecraft:dirt", "10 -60 1 minecraft:dirt",
                "11 -60 0 minecraft:dirt", "11 -60 1 minecraft:dirt",
                "§cReblock：当前世界没有找到任何生成区块快照")), out);
    }
}
