/*
 * Exercises the /rbk command, which snapshots a box, replaces or moves its blocks according to a
 * mode and restores it by name, and checks that its snapshots share one store with those /reblock
 * play takes. Tests build small stone rows or a layered box, run one or two server starts through
 * ConsoleServer.run, and compare the processed and restored counts printed, the blocks show lists
 * afterwards and the names saved in block_snapshots.json. Where a mode moves blocks at random, the
 * checks compare counts per layer or per block before and after instead of exact positions.
 */
package com.dorneto.Reblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomizerTest {
    @TempDir
    Path dir;

    /**
     * A three-block stone row from x 0 to 2, so tests that reach x 3 have an air cell there.
     */
    private static final String STONE_ROW = "/fill 0 -60 0 2 -60 0 minecraft:stone";
    private static final String GOLD_SET = "/reblock set gold minecraft:gold_block";

    /**
     * Reads the top-level keys of the saved snapshots file, one per snapshot name; it throws if
     * the file was never written.
     */
    private Set<String> snapshotNames() throws Exception {
        Path file = dir.resolve("world/reblock/block_snapshots.json");
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject().keySet();
    }

    @Test
    void rbkSnapshotsRandomizesAndRestoresTheArea() throws Exception {
        // x 3 stays air; replaceAir false keeps it air.
        String out = ConsoleServer.run(dir, STONE_ROW, GOLD_SET,
                "/rbk r 0 -60 0 3 -60 0 0 100 false false gold",
                "show 0 -60 0 3 -60 0",
                "/rbk restore r",
                "show 0 -60 0 3 -60 0");
        // Only the 3 stones count as processed, but restore puts back 4, the air cell included, so
        // the snapshot covers the whole box.
        assertTrue(out.endsWith("区块随机化完成: r (3 个方块已处理)\n"
                + "0 -60 0 minecraft:gold_block\n1 -60 0 minecraft:gold_block\n2 -60 0 minecraft:gold_block\n"
                + "地形还原完成: r (4 个方块已还原)\n"
                + "0 -60 0 minecraft:stone\n1 -60 0 minecraft:stone\n2 -60 0 minecraft:stone\n"), out);
        // Only r is stored, so making the set adds no snapshot.
        assertEquals(Set.of("r"), snapshotNames());
    }

    @Test
    void modeAndSectionSizeAreParsedAndUsed() throws Exception {
        // Mode 1 with sections 3 wide over 4 blocks swaps one pair (2) and leaves the lone block.
        // Mode 3 places the 3 blocks again (3) and then replaces them from the set (3).
        String out = ConsoleServer.run(dir, STONE_ROW, "/setblock 3 -60 0 minecraft:bricks", GOLD_SET,
                "/rbk a 0 -60 0 3 -60 0 100 0 false false 1 3",
                "/rbk b 0 -60 0 2 -60 0 100 100 false false 3 1 gold",
                "show 0 -60 0 2 -60 0");
        // The final show lists gold in all three cells, from b's second percentage of 100 with set
        // gold.
        assertTrue(out.endsWith("区块随机化完成: a (2 个方块已处理)\n"
                + "区块随机化完成: b (6 个方块已处理)\n"
                + "0 -60 0 minecraft:gold_block\n1 -60 0 minecraft:gold_block\n2 -60 0 minecraft:gold_block\n"), out);
    }

    @Test
    void sectionAndLayerModesReplaceFromTheSet() throws Exception {
        // Mode 1 swaps one pair (2) and mode 2 rewrites its row (3); each then replaces its 3 blocks.
        String out = ConsoleServer.run(dir, STONE_ROW, "/fill 0 -60 1 2 -60 1 minecraft:stone", GOLD_SET,
                "/rbk s 0 -60 0 2 -60 0 0 100 false false 1 2 gold",
                "/rbk l 0 -60 1 2 -60 1 0 100 false false 2 2 gold",
                "chat after", "show 0 -60 0 2 -60 1");
        assertTrue(out.contains("区块随机化完成: s (5 个方块已处理)\n区块随机化完成: l (6 个方块已处理)\n"), out);
        // The key is layer and block, so 6 gold at -60 means all six cells of both rows ended
        // gold.
        assertEquals(Map.of("-60 minecraft:gold_block", 6L), layerCounts(out, "after"));
    }

    /** The box of the layer and boundary tests: dirt, glass, stone, gold and one log over three layers. */
    private static final String[] BOX = {
            "/fill 0 -60 0 4 -58 6 minecraft:stone",
            "/fill 0 -60 0 4 -60 6 minecraft:dirt",
            "/fill 0 -59 0 1 -59 6 minecraft:glass",
            "/fill 2 -58 3 4 -58 6 minecraft:gold_block",
            "/setblock 3 -59 3 minecraft:oak_log[axis=z]"};

    /** How often each block stands in each layer in what `show` printed after the chat marker. */
    private static Map<String, Long> layerCounts(String out, String marker) {
        // Keeps lines of three integer coordinates and a block, then drops x and z: for "3 -59 3
        // minecraft:oak_log[axis=z]" splitting with a limit of 2 leaves "-59 3
        // minecraft:oak_log[axis=z]", and replaceFirst turns " 3 " into a space, giving "-59
        // minecraft:oak_log[axis=z]".
        return ConsoleServer.after(out, marker).lines().filter(l -> l.matches("-?\\d+ -?\\d+ -?\\d+ .+"))
                .collect(Collectors.groupingBy(l -> l.split(" ", 2)[1].replaceFirst(" -?\\d+ ", " "), Collectors.counting()));
    }

    /** How often each block stands in the box in what `show` printed after the chat marker. */
    private static Map<String, Long> blockCounts(String out, String marker) {
        // Splitting with a limit of 4 keeps the block with its properties as the fourth part, so
        // the log line counts under "minecraft:oak_log[axis=z]".
        return ConsoleServer.after(out, marker).lines().filter(l -> l.matches("-?\\d+ -?\\d+ -?\\d+ .+"))
                .collect(Collectors.groupingBy(l -> l.split(" ", 4)[3], Collectors.counting()));
    }

    @Test
    void layerModePermutesEachLayerWithoutLosingBlocks() throws Exception {
        List<String> lines = new ArrayList<>(List.of(BOX));
        lines.addAll(List.of("chat before", "show 0 -60 0 4 -58 6",
                "/rbk t 0 -60 0 4 -58 6 100 0 false true 2 4",
                "chat after", "show 0 -60 0 4 -58 6"));
        String out = ConsoleServer.run(dir, lines.toArray(new String[0]));
        // 105 is the whole 5 by 3 by 7 box; the first fill leaves no air, so every cell counts.
        assertTrue(out.contains("区块随机化完成: t (105 个方块已处理)\n"), out);
        // Equal counts per layer show mode 2 keeps each block in its own layer.
        assertEquals(layerCounts(out, "before"), layerCounts(out, "after"));
    }

    @Test
    void patternModeMovesBlocksWithoutLosingAny() throws Exception {
        List<String> lines = new ArrayList<>(List.of(BOX));
        lines.addAll(List.of("chat before", "show 0 -60 0 4 -58 6",
                "/rbk p 0 -60 0 4 -58 6 100 0 false true 4 4",
                "chat after", "show 0 -60 0 4 -58 6"));
        String out = ConsoleServer.run(dir, lines.toArray(new String[0]));
        assertTrue(out.contains("区块随机化完成: p (105 个方块已处理)\n"), out);
        // Here only the totals per block are compared, not their layers.
        assertEquals(blockCounts(out, "before"), blockCounts(out, "after"));
    }

    @Test
    void gridModeLaysTheSlicesEndToEnd() throws Exception {
        // Slices 2 deep over 21 cells: the short one is laid last only by chance, once in 11.
        String out = ConsoleServer.run(dir, "/fill 0 -60 0 0 -60 20 minecraft:stone",
                "/rbk g 0 -60 0 0 -60 20 100 0 false false 3 2",
                "/rbk h 0 -60 0 0 -60 20 100 0 false false 3 2",
                "chat after", "show 0 -60 0 0 -60 20");
        assertTrue(out.contains("区块随机化完成: g (21 个方块已处理)\n区块随机化完成: h (21 个方块已处理)\n"), out);
        // All 21 cells of the row are still stone after both runs, so no slice left a gap.
        assertEquals(Map.of("-60 minecraft:stone", 21L), layerCounts(out, "after"));
    }

    @Test
    void boundaryModeWithoutASetCountsTheBlocksPlaced() throws Exception {
        List<String> lines = new ArrayList<>(List.of(BOX));
        // Mode 5 with no set name still counts all 105 cells of the box.
        lines.add("/rbk b 0 -60 0 4 -58 6 100 0 false true 5 2");
        String out = ConsoleServer.run(dir, lines.toArray(new String[0]));
        assertTrue(out.endsWith("区块随机化完成: b (105 个方块已处理)\n"), out);
    }

    @Test
    void restoreAfterBoundaryModeAlsoClearsTheBlocksScatteredOutsideTheBox() throws Exception {
        // The show box reaches 20 blocks past the 3 by 3 floor on each side and spans -64 to -40,
        // so a block left anywhere near would be counted.
        String out = ConsoleServer.run(dir, "/fill 0 -60 0 2 -60 2 minecraft:stone",
                "/rbk b 0 -60 0 2 -60 2 0 0 false false 5 2",
                "/rbk restore b",
                "chat after", "show -20 -64 -20 22 -40 22");
        // Only the nine floor stones remain, all at -60.
        assertEquals(Map.of("-60 minecraft:stone", 9L), layerCounts(out, "after"));
    }

    @Test
    void clearWithASnapshotNameMidPlayAlsoClearsTheTaskThatTookIt() throws Exception {
        // Play starts a 3-second task, and one tick later clearing its snapshot name rec_0 stops
        // it; 100 more ticks, 5 seconds at 20 per second, outlast the task.
        String out = ConsoleServer.run(dir, STONE_ROW,
                "/reblock record rec 0 -60 0 2 -60 0",
                "/fill 10 -60 0 12 -60 0 minecraft:sand",
                "/reblock play rec 10 -60 0 3 2", "tick 1",
                "/reblock clear rec_0",
                "tick 100",
                "show 10 -60 0 12 -60 0",
                "/reblock tasks");
        // The sand is back and the task list is empty, so the task is gone as well.
        assertTrue(out.endsWith("Cleared task: rec_0\n"
                + "10 -60 0 minecraft:sand\n11 -60 0 minecraft:sand\n12 -60 0 minecraft:sand\n"
                + "All generation tasks:\n\n"), out);
    }

    @Test
    void unknownRestoreAndPercentOver100AreRefused() throws Exception {
        String out = ConsoleServer.run(dir, STONE_ROW,
                "/rbk restore x",
                "/rbk p 0 -60 0 2 -60 0 101 0 false false",
                "/rbk p 0 -60 0 2 -60 0 0 101 false false",
                "/rbk restore p");
        // A percentage of 101 in either place is refused by the argument range before any snapshot
        // is taken, so restore p fails and no snapshots file is ever created.
        assertTrue(out.endsWith("[error] 地形还原失败，快照不存在: x\n"
                + "[error] Integer must not be more than 100, found 101\n"
                + "[error] Integer must not be more than 100, found 101\n"
                + "[error] 地形还原失败，快照不存在: p\n"), out);
        assertFalse(Files.exists(dir.resolve("world/reblock/block_snapshots.json")));
    }

    @Test
    void playAndRbkSnapshotsShareOneStoreThatSurvivesARestart() throws Exception {
        // Each play of rec takes a snapshot named by the record and a counter, rec_0 and then
        // rec_1, while the /rbk between them uses the name it is given.
        ConsoleServer.run(dir, STONE_ROW, GOLD_SET,
                "/reblock record rec 0 -60 0 2 -60 0",
                "/setblock 11 -60 0 minecraft:dirt",
                "/reblock play rec 10 -60 0 1 3", "tick 25",
                "/rbk mix 10 -60 0 12 -60 0 0 100 false false gold",
                "/reblock play rec 20 -60 0 1 3", "tick 25");
        // All three names sit in the same file.
        assertEquals(Set.of("rec_0", "mix", "rec_1"), snapshotNames());
        // The second start restores in reverse order: rec_1 at x 20, then mix back to the stone
        // rec_0 had placed, then rec_0 back to air and the one dirt.
        String out = ConsoleServer.run(dir,
                "/rbk restore rec_1",
                "/rbk restore mix",
                "show 10 -60 0 12 -60 0",
                "/rbk restore rec_0",
                "show 10 -60 0 22 -60 0");
        // The last show over x 10 to 22 lists only the dirt at 11, so both played areas are back
        // to their first state.
        assertEquals("地形还原完成: rec_1 (3 个方块已还原)\n"
                + "地形还原完成: mix (3 个方块已还原)\n"
                + "10 -60 0 minecraft:stone\n11 -60 0 minecraft:stone\n12 -60 0 minecraft:stone\n"
                + "地形还原完成: rec_0 (3 个方块已还原)\n"
                + "11 -60 0 minecraft:dirt\n", out);
    }

    @Test
    void clearWithAPlaySnapshotNameRestoresTheTerrainAndDeletesTheSnapshot() throws Exception {
        // Clearing a finished play restores its area and deletes its snapshot, so the second clear
        // finds no task and restore finds no snapshot.
        String out = ConsoleServer.run(dir, STONE_ROW,
                "/reblock record rec 0 -60 0 2 -60 0",
                "/setblock 11 -60 0 minecraft:dirt",
                "/reblock play rec 10 -60 0 1 3", "tick 25",
                "/reblock clear rec_0",
                "show 10 -60 0 12 -60 0",
                "/reblock clear rec_0",
                "/rbk restore rec_0");
        assertTrue(out.endsWith("Cleared task: rec_0\n"
                + "11 -60 0 minecraft:dirt\n"
                + "[error] Task not found: rec_0\n"
                + "[error] 地形还原失败，快照不存在: rec_0\n"), out);
        // The snapshots file still exists but holds no names.
        assertEquals(Set.of(), snapshotNames());
    }
}
