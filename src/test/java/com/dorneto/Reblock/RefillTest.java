/*
 * Tests /reblock refill, which drops each recorded block from a given height above its target cell
 * and moves it down one cell per tick until it lands, and compares the end result with /reblock
 * play. The arguments after the name read as x y z, seconds, pattern id, drop height, and an
 * optional block set with a two-phase flag. ROW supplies a three-block record that lines puts
 * ahead of each script, and at extracts the sorted output printed after one chat marker, so
 * positions can be compared per tick.
 */
package com.dorneto.Reblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RefillTest {
    @TempDir
    Path dir;

    /** A row of three blocks at x 0..2, y -60, z 0, recorded as "row". */
    private static final String[] ROW = {
            "/setblock 0 -60 0 minecraft:stone",
            "/setblock 1 -60 0 minecraft:bricks",
            "/setblock 2 -60 0 minecraft:cobblestone",
            "/reblock record row 0 -60 0 2 -60 0"};

    /**
     * ROW always comes first, so the record row exists before any refill line runs.
     */
    private static String[] lines(String... more) {
        List<String> all = new ArrayList<>(Arrays.asList(ROW));
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }

    /** The sorted lines printed after the chat marker, up to the next marker. */
    private static List<String> at(String out, String marker) {
        // "<Steve> " is 8 characters and the newline is 1 more, so adding marker.length() + 9
        // skips the whole marker line; for "t1", the substring starts 11 characters after the
        // match.
        String rest = out.substring(out.indexOf("<Steve> " + marker + "\n") + marker.length() + 9);
        // The section ends at the next chat line, or at the end of the output when no chat line
        // follows.
        int end = rest.indexOf("<Steve> ");
        List<String> shown = new ArrayList<>(Arrays.asList((end < 0 ? rest : rest.substring(0, end)).split("\n")));
        // Blank lines from the split are dropped, and natural sort makes comparisons independent
        // of print order. Because '-' sorts before digits and digits before 'A', a "- task..."
        // line comes first and "All generation tasks:" comes last.
        shown.removeIf(String::isEmpty);
        shown.sort(null);
        return shown;
    }

    @Test
    void blocksFallOneCellPerTickAndEndAsPlayBuildsThem() throws Exception {
        // With height 3, a block first appears 3 cells above its target at y -57. Each tick, every
        // falling block moves down one cell and pattern 3 releases the next block of the row.
        String out = ConsoleServer.run(dir, lines(
                "/reblock refill row 10 -60 0 1 3 3",
                "/reblock play row 20 -60 0 1 3",
                "tick 1", "chat t1", "show 10 -60 0 12 -50 0",
                "tick 1", "chat t2", "show 10 -60 0 12 -50 0",
                "tick 1", "chat t3", "show 10 -60 0 12 -50 0",
                "tick 1", "chat t4", "show 10 -60 0 12 -50 0",
                "tick 30", "chat end", "show 10 -60 0 12 -50 0",
                "chat play", "show 20 -60 0 22 -50 0"));
        // Tick 1: only stone has been released, at -60 + 3 = -57.
        assertEquals(List.of("10 -57 0 minecraft:stone"), at(out, "t1"));
        assertEquals(List.of("10 -58 0 minecraft:stone", "11 -57 0 minecraft:bricks"), at(out, "t2"));
        assertEquals(List.of("10 -59 0 minecraft:stone", "11 -58 0 minecraft:bricks",
                "12 -57 0 minecraft:cobblestone"), at(out, "t3"));
        // Tick 4: stone has fallen 3 cells to -60, bricks has fallen 2, and cobblestone has fallen
        // 1.
        assertEquals(List.of("10 -60 0 minecraft:stone", "11 -59 0 minecraft:bricks",
                "12 -58 0 minecraft:cobblestone"), at(out, "t4"));
        // After 34 ticks, every block has landed in the same cells that play fills at x 20..22.
        assertEquals(List.of("10 -60 0 minecraft:stone", "11 -60 0 minecraft:bricks",
                "12 -60 0 minecraft:cobblestone"), at(out, "end"));
        assertEquals(List.of("20 -60 0 minecraft:stone", "21 -60 0 minecraft:bricks",
                "22 -60 0 minecraft:cobblestone"), at(out, "play"));
    }

    @Test
    void wholeBlockReleasesAllAtOnceAndTheTaskLastsUntilTheyLand() throws Exception {
        // 1 second is 20 ticks, so the time limit (40 ticks) passes while the blocks still fall 50 cells.
        String out = ConsoleServer.run(dir, lines(
                "/reblock refill row 10 -60 0 1 7 50",
                "tick 1", "chat t1", "show 10 -60 0 12 0 0",
                "tick 44", "chat t45", "show 10 -60 0 12 0 0", "/reblock tasks",
                "tick 10", "chat t55", "show 10 -60 0 12 0 0", "/reblock tasks"));
        // Pattern 7 releases all three blocks on the first tick, at -60 + 50 = -10.
        assertEquals(List.of("10 -10 0 minecraft:stone", "11 -10 0 minecraft:bricks",
                "12 -10 0 minecraft:cobblestone"), at(out, "t1"));
        List<String> t45 = at(out, "t45");
        // At tick 45 the blocks have fallen 44 more cells, from -10 to -54. The section holds 3
        // block lines, the header, and the still-running task line, which makes 5.
        assertEquals(5, t45.size(), out);
        assertTrue(t45.containsAll(List.of("10 -54 0 minecraft:stone", "11 -54 0 minecraft:bricks",
                "12 -54 0 minecraft:cobblestone", "All generation tasks:")), out);
        // Sorting puts the task line first, ahead of the coordinate lines and the header.
        assertTrue(t45.get(0).startsWith("- task_row_0_"), out);
        // A fall of 50 cells lands by tick 51, so at tick 55 all three blocks sit at -60 and the
        // task list is empty.
        assertEquals(List.of("10 -60 0 minecraft:stone", "11 -60 0 minecraft:bricks",
                "12 -60 0 minecraft:cobblestone", "All generation tasks:"), at(out, "t55"));
    }

    @Test
    void fallingBlocksPassNonAirCellsWithoutReplacingThem() throws Exception {
        String out = ConsoleServer.run(dir, lines(
                "/setblock 11 -59 0 minecraft:glass",
                "/reblock refill row 10 -60 0 1 7 2",
                "tick 2", "chat t2", "show 10 -60 0 12 -50 0",
                "tick 1", "chat t3", "show 10 -60 0 12 -50 0"));
        // Glass at 11 -59 0 lies in the bricks' path. At tick 2 the blocks are at -59, and show
        // prints the glass in that cell, not bricks.
        assertEquals(List.of("10 -59 0 minecraft:stone", "11 -59 0 minecraft:glass",
                "12 -59 0 minecraft:cobblestone"), at(out, "t2"));
        // One tick later, bricks is below the glass at -60 and the glass is still in place.
        assertEquals(List.of("10 -60 0 minecraft:stone", "11 -59 0 minecraft:glass", "11 -60 0 minecraft:bricks",
                "12 -60 0 minecraft:cobblestone"), at(out, "t3"));
    }

    @Test
    void centerOutIsId8AndOtherIdsOrderLikePlay() throws Exception {
        // 3 seconds over 3 blocks: the first tick releases only the first block of the order.
        String out = ConsoleServer.run(dir, lines(
                "/reblock refill row 10 -60 0 3 8 3",
                "/reblock refill row 20 -60 0 3 4 3",
                "tick 1", "chat t1", "show 10 -60 0 22 -50 0"));
        // Pattern 8 released the middle block (bricks at x 11) first, and pattern 4 released the
        // row's last block (cobblestone at x 22) first, each at -57.
        assertEquals(List.of("11 -57 0 minecraft:bricks", "22 -57 0 minecraft:cobblestone"), at(out, "t1"));
    }

    @Test
    void twoPhaseSetRefillDropsSetBlocksThenSwapsInTheRecordedOnes() throws Exception {
        // Pattern 7 releases all three gold blocks at once from height 2. They are checked at tick
        // 1 at -58, landed at tick 3, and after 28 ticks.
        String out = ConsoleServer.run(dir, lines(
                "/reblock set gold minecraft:gold_block",
                "/reblock refill row 10 -60 0 1 7 2 gold true",
                "tick 1", "chat falling", "show 10 -60 0 12 -50 0",
                "tick 2", "chat landed", "show 10 -60 0 12 -50 0",
                "tick 25", "chat end", "show 10 -60 0 12 -50 0", "/reblock tasks"));
        assertTrue(out.contains("), using block set: gold, generation mode: Two-phase\n"), out);
        assertEquals(List.of("10 -58 0 minecraft:gold_block", "11 -58 0 minecraft:gold_block",
                "12 -58 0 minecraft:gold_block"), at(out, "falling"));
        assertEquals(List.of("10 -60 0 minecraft:gold_block", "11 -60 0 minecraft:gold_block",
                "12 -60 0 minecraft:gold_block"), at(out, "landed"));
        // By the end each gold block has been replaced by its recorded block and the task list is
        // empty.
        assertEquals(List.of("10 -60 0 minecraft:stone", "11 -60 0 minecraft:bricks",
                "12 -60 0 minecraft:cobblestone", "All generation tasks:"), at(out, "end"));
    }

    @Test
    void twoPhaseRefillEndsOnlyOnceItsLastBlockIsSwappedBack() throws Exception {
        // 27 blocks over 1 second: the last lands at tick 30 and is swapped at tick 50, past twice the duration.
        String out = ConsoleServer.run(dir,
                "/fill 0 -60 0 2 -58 2 minecraft:stone",
                "/reblock record tower 0 -60 0 2 -58 2",
                "/reblock set wools minecraft:white_wool",
                "/reblock refill tower 20 -60 0 1 2 10 wools true",
                "tick 150", "chat end", "show 20 -60 0 22 -40 2", "/reblock tasks");
        List<String> end = at(out, "end");
        // 27 stone lines plus the header give 28 lines, so the task is gone and no cell still
        // holds wool.
        assertEquals(28, end.size(), out);
        assertTrue(end.stream().allMatch(l -> l.endsWith(" minecraft:stone") || l.equals("All generation tasks:")), out);
    }

    @Test
    void refusesUnknownRecordOrSetAndOutOfRangeArguments() throws Exception {
        // Each bad line is refused on its own: an unknown record, an unknown set, pattern 9,
        // height 101, and 0 seconds. No task is started.
        String out = ConsoleServer.run(dir, lines(
                "/reblock refill nothing 10 -60 0 1 7 2",
                "/reblock refill row 10 -60 0 1 7 2 nothing true",
                "/reblock refill row 10 -60 0 1 9 2",
                "/reblock refill row 10 -60 0 1 7 101",
                "/reblock refill row 10 -60 0 0 7 2",
                "/reblock tasks"));
        // The messages show the limits: pattern ids run up to 8, heights up to 100, and seconds
        // start at 1.
        assertTrue(out.endsWith("Recorded area: row (3 blocks)\n"
                + "[error] Record not found: nothing\n"
                + "[error] Block set not found: nothing\n"
                + "[error] Integer must not be more than 8, found 9\n"
                + "[error] Integer must not be more than 100, found 101\n"
                + "[error] Integer must not be less than 1, found 0\n"
                + "All generation tasks:\n\n"), out);
    }

    @Test
    void clearDuringTheFallRemovesFallingBlocksAndRollsBackLandedOnes() throws Exception {
        String out = ConsoleServer.run(dir, lines(
                "/setblock 10 -60 0 minecraft:dirt",
                "/reblock refill row 10 -60 0 1 3 3",
                "tick 4",
                "chat before", "show 10 -60 0 12 -50 0",
                "chat clear", "/reblock clear {id}",
                "chat after", "show 10 -60 0 12 -50 0",
                "tick 10", "chat later", "show 10 -60 0 12 -50 0", "/reblock tasks"));
        // The first block has landed on the dirt; the other two are still in the air.
        assertEquals(List.of("10 -60 0 minecraft:stone", "11 -59 0 minecraft:bricks",
                "12 -58 0 minecraft:cobblestone"), at(out, "before"));
        // The clear section is the single confirmation line, and the toString of a one-element
        // list wraps it in brackets.
        assertTrue(at(out, "clear").toString().matches("\\[Cleared task: task_row_0_\\d+]"), out);
        // Clearing removes the two blocks still in the air and rolls back the landed stone to the
        // dirt it replaced.
        assertEquals(List.of("10 -60 0 minecraft:dirt"), at(out, "after"));
        // Ten ticks later nothing has reappeared and no task remains.
        assertEquals(List.of("10 -60 0 minecraft:dirt", "All generation tasks:"), at(out, "later"));
    }
}
