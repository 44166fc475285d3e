/*
 * Tests the wooden-axe modes. Each use while sneaking advances through four modes, which are
 * reported in the action bar and in the item tooltip. In select mode, two uses mark the player's
 * positions as corners and the next chat line becomes the record name. In remove mode, a use finds
 * a nearby generation task, and chat "last" removes and rolls it back. runInMode reaches a mode by
 * repeated sneaking uses before the script runs.
 */
package com.dorneto.Reblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WoodenAxeTest {
    @TempDir
    Path dir;

    /**
     * Record a is a 2x2 stone layer. The dirt at x 10..11 fills the cells where a is later played,
     * so a rollback shows dirt again.
     */
    private static final String[] PLAYED_AREA = {
        "/fill 0 -60 0 1 -60 1 minecraft:stone", "/reblock record a 0 -60 0 1 -60 1",
        "/fill 10 -60 0 11 -60 1 minecraft:dirt"};

    /** Holds a wooden axe, sneak-uses it {@code mode} times, stops sneaking, then types the lines. */
    private String runInMode(int mode, String... lines) throws Exception {
        // Sneaking is turned off after the mode uses, so later use lines act in that mode instead
        // of advancing it.
        List<String> all = new ArrayList<>(List.of("hold minecraft:wooden_axe", "sneak on"));
        for (int i = 0; i < mode; i++) {
            all.add("use");
        }
        all.add("sneak off");
        all.addAll(Arrays.asList(lines));
        return ConsoleServer.run(dir, all.toArray(new String[0]));
    }

    /**
     * Returns first followed by rest as a new array.
     */
    private static String[] with(String[] first, String... rest) {
        List<String> all = new ArrayList<>(Arrays.asList(first));
        all.addAll(Arrays.asList(rest));
        return all.toArray(new String[0]);
    }

    /**
     * Every test here plays record a once, so the id always contains a_0.
     */
    private static String taskId(String out) {
        Matcher m = Pattern.compile("task started \\(ID: (task_a_0_\\d+)\\)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void sneakUseCyclesFourModesAndTooltipFollows() throws Exception {
        // A use without sneaking does not change the mode, so the tooltip still reads the first
        // mode. The sneaking uses then step through the modes and back to the first. The unsneaked
        // use made in the third mode prints nothing, which is why only four action-bar lines
        // appear.
        String out = ConsoleServer.run(dir, "hold minecraft:wooden_axe", "use", "tooltip", "sneak on",
                "use", "tooltip", "use", "tooltip", "sneak off", "use", "sneak on", "use", "tooltip", "use", "tooltip");
        assertEquals(String.join("\n",
                "Wooden Axe", "Reblock模式: 禁用", "潜行+右键切换模式",
                "[actionbar] 木斧模式: §a选择模式",
                "Wooden Axe", "Reblock模式: 选择模式", "潜行+右键切换模式", "选择两个点后在聊天框输入名称",
                "[actionbar] 木斧模式: §6命名模式",
                "Wooden Axe", "Reblock模式: 命名模式", "潜行+右键切换模式",
                "[actionbar] 木斧模式: §4移除模式",
                "Wooden Axe", "Reblock模式: 移除模式", "潜行+右键切换模式", "点击生成区块后在聊天框输入last移除",
                "[actionbar] 木斧模式: §c禁用",
                "Wooden Axe", "Reblock模式: 禁用", "潜行+右键切换模式"), out.strip());
    }

    @Test
    void selectionRecordsAreaNamedInChat() throws Exception {
        // After the fill, the corners 0 -60 0 and 2 -59 1 enclose 3x2x2 = 12 cells, of which the 4
        // stone blocks are recorded. The chat line w1 is taken as the name, and hi is ordinary
        // chat.
        String out = runInMode(1, "/fill 0 -60 0 1 -60 1 minecraft:stone",
                "/tp 0 -60 0", "use", "/tp 2 -59 1", "use", "chat w1", "chat hi", "/reblock list");
        ConsoleServer.assertHas(out,
                "§a已选择第一个点: (0, -60, 0)",
                "[particles] 10 minecraft:end_rod",
                "Teleported Steve to 2, -59, 1",
                "§6已选择第二个点: (2, -59, 1)",
                "§e请在聊天框中输入区域名称并回车",
                "§a等待输入区域名称...",
                "[particles] 12 minecraft:happy_villager",
                "§a成功记录区域: w1 (4 个方块)",
                "§aReblock: w1",
                "<Steve> hi",
                "All records:",
                "- w1");
        // The name line is consumed by the axe and never shown as player chat.
        assertFalse(out.contains("<Steve> w1"), out);
    }

    @Test
    void selectionRefusesSamePointsAndBlankName() throws Exception {
        // The same cell is used twice, then corners 1 -60 0 and 2 -60 0 are chosen, followed by a
        // blank name and then z.
        String out = runInMode(1, "/tp 0 -60 0", "use", "use", "chat x", "chat y",
                "/tp 1 -60 0", "use", "/tp 2 -60 0", "use", "chat", "chat z");
        ConsoleServer.assertHas(out, "§c两个点不能相同", "§aReblock: x", "<Steve> y");
        // After the refusal, the next use starts a fresh first point.
        ConsoleServer.assertHas(out, "§a重新选择第一个点: (1, -60, 0)");
        ConsoleServer.assertHas(out, "§c请输入有效的区域名称", "§aReblock: ", "§c记录失败，请确保选择了有效的区域", "§aReblock: z");
        // Neither attempt records an area.
        assertFalse(out.contains("成功记录区域"), out);
    }

    @Test
    void removeModeCancelsOrRemovesNearbyRunningTask() throws Exception {
        // A 10-second play has placed only part of the stone after 4 ticks. Standing at 12 -60 2
        // finds the task; chat nah cancels the removal, and the second use with chat last confirms
        // it.
        String out = runInMode(3, with(PLAYED_AREA, "/reblock play a 10 -60 0 10 0", "tick 4",
                "show 10 -60 0 11 -60 1", "/tp 12 -60 2", "use", "chat nah", "/reblock tasks",
                "use", "chat last", "show 10 -60 0 11 -60 1", "/reblock tasks"));
        String id = taskId(out);
        ConsoleServer.assertHas(out, "11 -60 1 minecraft:stone", "Teleported Steve to 12, -60, 2",
                "§6找到生成任务: " + id,
                "§e请在聊天框中输入 'last' 确认移除",
                "§7或输入其他内容取消",
                "§7移除操作已取消",
                "§aReblock: nah",
                "All generation tasks:",
                "- " + id);
        // The removal restores all four dirt cells and empties the task list.
        ConsoleServer.assertHas(out,
                "§a成功移除生成任务: " + id,
                "§aReblock: last",
                "10 -60 0 minecraft:dirt", "10 -60 1 minecraft:dirt",
                "11 -60 0 minecraft:dirt", "11 -60 1 minecraft:dirt",
                "All generation tasks:");
        assertTrue(out.strip().endsWith("All generation tasks:"), out);
    }

    @Test
    void removeModeFindsOnlyTasksWithinTenBlocksAndModeChangeDropsIt() throws Exception {
        // The first use finds no task. From the play position 10 -60 0, the player at 16 -60 8 is
        // 10 blocks away (6 along x, 8 along z) and finds nothing, while at 16 -60 7 (about 9.2
        // away) the finished task is found. Four sneaking uses then go round the modes back to
        // remove mode.
        String out = runInMode(3, with(PLAYED_AREA, "use", "/reblock play a 10 -60 0 1 0", "tick 40",
                "/tp 16 -60 8", "use", "/tp 16 -60 7", "use",
                "sneak on", "use", "use", "use", "use", "sneak off", "chat last", "show 10 -60 0 10 -60 0"));
        String id = taskId(out);
        ConsoleServer.assertHas(out, "Successfully filled 4 block(s)", "§c当前位置附近没有找到生成任务");
        ConsoleServer.assertHas(out, "Teleported Steve to 16, -60, 8", "§c当前位置附近没有找到生成任务",
                "Teleported Steve to 16, -60, 7", "§6找到生成任务: " + id);
        // The finished task is still found, but a mode change drops the pending removal.
        assertTrue(out.strip().endsWith(String.join("\n",
                "[actionbar] 木斧模式: §4移除模式", "<Steve> last", "10 -60 0 minecraft:stone")), out);
    }
}
