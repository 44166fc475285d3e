/*
 * Drives the /reblock record, play, set, list, delete, clear, tasks and help commands by handing
 * ConsoleServer.run a scripted list of lines and asserting on the text it prints back. Most tests
 * start from the CUBE script so that record r exists, then advance time with tick lines. Chat
 * markers are placed before show, list or tasks lines so that ConsoleServer.after can cut out one
 * section of the output for an exact comparison. The helpers only build the script and pull a
 * generated task id back out of the output.
 */
package com.dorneto.Reblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordCommandsTest {
    /** A 2x2x2 stone cube at 0 -60 0 whose top corner (1 -59 1) is an x-axis oak log. */
    private static final String[] CUBE = {
            "/fill 0 -60 0 1 -59 1 minecraft:stone",
            "/setblock 1 -59 1 minecraft:oak_log[axis=x]",
            "/reblock record r 0 -60 0 1 -59 1"};

    /** The cube as `show 10 -60 0 11 -59 1` prints it after `/reblock play r 10 -60 0 ...`. */
    private static final String CUBE_AT_10 = """
            10 -60 0 minecraft:stone
            10 -60 1 minecraft:stone
            10 -59 0 minecraft:stone
            10 -59 1 minecraft:stone
            11 -60 0 minecraft:stone
            11 -60 1 minecraft:stone
            11 -59 0 minecraft:stone
            11 -59 1 minecraft:oak_log[axis=x]
            """;

    /**
     * JUnit injects a new directory for each test, so every run starts with no records, sets or
     * logs from another test; the log test later reads logs/latest.log from it.
     */
    @TempDir
    Path dir;

    /**
     * Runs the lines in order against a server rooted in the per-test directory and returns the
     * printed output as one string.
     */
    private String run(String... lines) throws Exception {
        return ConsoleServer.run(dir, lines);
    }

    /**
     * Copies setup first and lines after it into a new array, so the setup commands always run
     * first; for example, the three CUBE lines plus four more give a seven-line script with the
     * record command at index 2.
     */
    private static String[] with(String[] setup, String... lines) {
        String[] all = new String[setup.length + lines.length];
        System.arraycopy(setup, 0, all, 0, setup.length);
        System.arraycopy(lines, 0, all, setup.length, lines.length);
        return all;
    }

    /**
     * Finds the first id of the form task_<name>_<n>_<digits>; the lazy \w+? stops the name at the
     * first _<n>_ that is followed by digits, so a call with n 0 on "task_r_0_123" returns the
     * whole id. If nothing matches, assertTrue fails with the full output as its message.
     */
    private static String taskId(String out, int n) {
        Matcher m = Pattern.compile("task_\\w+?_" + n + "_\\d+").matcher(out);
        assertTrue(m.find(), out);
        return m.group();
    }

    @Test
    void recordKeepsSolidBlocksAndLeavesOutPlants() throws Exception {
        // The all box spans y -60 to -58, which is 2x3x2 = 12 cells: the 8 cube blocks plus a
        // poppy and grass on top. The plants box holds only the top layer, and the same box has
        // identical corners.
        String out = run(with(CUBE,
                "/setblock 0 -58 0 minecraft:poppy",
                "/setblock 1 -58 1 minecraft:grass",
                "/reblock record all 0 -60 0 1 -58 1",
                "/reblock record plants 0 -58 0 1 -58 1",
                "/reblock play plants 10 -60 0 1 1",
                "/reblock record same 0 -60 0 0 -60 0",
                "/reblock list"));
        assertTrue(out.contains("Recorded area: r (8 blocks)\n"), out);
        // The count stays 8 although the box is wider than r, because the two plants are not kept.
        assertTrue(out.contains("Recorded area: all (8 blocks)\n"), out);
        // A box holding only plants still saves a record with 0 blocks, and playing that record
        // immediately prints the start failure.
        assertTrue(out.contains("Recorded area: plants (0 blocks)\n[error] Failed to start\n"), out);
        assertTrue(out.contains("[error] Two positions cannot be the same\n"), out);
        // A record refused for equal corners must not be stored, so it cannot appear in the list.
        assertFalse(out.contains("- same\n"), out);
    }

    @Test
    void playBuildsTheRecordInPatternOrder() throws Exception {
        // The copy at x 10 uses pattern 2 and the copy at x 20 uses pattern 1, both over 1 second.
        // The markers split the output so that each show can be checked separately after 3 ticks
        // and again after 25.
        String out = run(with(CUBE,
                "/reblock play r 10 -60 0 1 2",
                "/reblock play r 20 -60 0 1 1",
                "tick 3",
                "chat up", "show 10 -60 0 11 -59 1",
                "chat down", "show 20 -60 0 21 -59 1",
                "tick 22",
                "chat done", "show 10 -60 0 11 -59 1",
                "chat end",
                "/reblock play nope 10 -60 0 1 2"));
        String up = ConsoleServer.after(out, "up");
        String down = ConsoleServer.after(out, "down");
        // After 3 ticks the pattern-2 copy has three blocks, all on the bottom layer y -60.
        assertEquals(3, up.lines().count(), up);
        assertTrue(up.lines().allMatch(l -> l.contains(" -60 ")), up);
        // The pattern-1 copy instead starts from the top layer y -59, so the two patterns build in
        // opposite vertical order.
        assertEquals(3, down.lines().count(), down);
        assertTrue(down.lines().allMatch(l -> l.contains(" -59 ")), down);
        // The finished copy matches CUBE_AT_10 exactly, including the axis=x state of the oak log.
        assertEquals(CUBE_AT_10, ConsoleServer.after(out, "done"));
        // Only the error line follows the last play, because no record named nope exists.
        assertTrue(out.endsWith("[error] Record not found: nope\n"), out);
    }

    @Test
    void playPlacesBlocksRelativeToTheFirstCorner() throws Exception {
        // The record back lists its corners in reverse, starting at 1 -59 1. Playing it at 11 -59
        // 1 places that first corner there, so the copy fills x 10..11, y -60..-59, z 0..1, the
        // same cells as CUBE_AT_10.
        String out = run(with(CUBE,
                "/reblock record back 1 -59 1 0 -60 0",
                "/reblock play back 11 -59 1 1 3",
                "tick 25",
                "chat done", "show 10 -60 0 11 -59 1"));
        assertTrue(out.contains("Recorded area: back (8 blocks)\n"), out);
        assertEquals(CUBE_AT_10, ConsoleServer.after(out, "done"));
    }

    @Test
    void playWithBlockSetInOneOrTwoPhases() throws Exception {
        // Set gold has one block. Its two plays differ only in the last argument: false gives
        // single-phase and true gives two-phase.
        String out = run(with(CUBE,
                "/reblock set gold minecraft:gold_block",
                "/reblock play r 10 -60 0 1 2 gold false",
                "/reblock play r 20 -60 0 1 2 gold true",
                "tick 3",
                "chat early", "show 20 -60 0 21 -59 1",
                "tick 60",
                "chat single", "show 10 -60 0 11 -59 1",
                "chat two", "show 20 -60 0 21 -59 1",
                "chat end",
                "/reblock play r 10 -60 0 1 2 nope true"));
        assertTrue(out.contains(", using block set: gold, generation mode: Single-phase\n"), out);
        assertTrue(out.contains(", using block set: gold, generation mode: Two-phase\n"), out);
        String early = ConsoleServer.after(out, "early");
        assertEquals(3, early.lines().count(), early);
        // Three ticks into the two-phase copy, only gold blocks from the set are in place.
        assertTrue(early.lines().allMatch(l -> l.endsWith(" minecraft:gold_block")), early);
        String single = ConsoleServer.after(out, "single");
        // Single-phase places the set block in every one of the 8 cells and never swaps in the
        // recorded blocks.
        assertEquals(8, single.lines().count(), single);
        assertTrue(single.lines().allMatch(l -> l.endsWith(" minecraft:gold_block")), single);
        // Two-phase ends with the recorded blocks. Replacing "10 " and "11 " moves CUBE_AT_10 to x
        // 20 and 21; no y or z value there ends in 10 or 11, so only the x column changes.
        assertEquals(CUBE_AT_10.replace("10 ", "20 ").replace("11 ", "21 "), ConsoleServer.after(out, "two"));
        // An unknown set name is refused even though the record exists.
        assertTrue(out.endsWith("[error] Block set not found: nope\n"), out);
    }

    @Test
    void setDropsInvalidIdsAndSetsListAndDeleteThem() throws Exception {
        // Set s has one valid and one unknown block id, while set bad has only the unknown one. s
        // is deleted twice, and the last line asks for completions after a block argument.
        String out = run(
                "/reblock set s minecraft:gold_block minecraft:not_a_block",
                "/reblock set bad minecraft:not_a_block",
                "chat listed", "/reblock sets", "chat deleting",
                "/reblock deleteset s",
                "/reblock deleteset s",
                "chat after", "/reblock sets",
                "chat suggested", "suggest /reblock set t minecraft:gold_block ");
        // The block argument suggests ids, minecraft:stone among them.
        assertTrue(ConsoleServer.after(out, "suggested").contains("\nminecraft:stone\n"), out);
        // Creation of s reports 2 blocks, the argument count, while a set with no valid id is
        // refused outright.
        assertTrue(out.contains("Created block set: s (2 blocks)\n[error] Failed to create block set\n"), out);
        // The stored set s has 1 block, because the unknown id was dropped.
        assertEquals("All block sets:\n- s (1 blocks)\n\n", ConsoleServer.after(out, "listed"));
        // The second deleteset of s finds nothing.
        assertTrue(out.contains("Deleted block set: s\n[error] Block set not found: s\n"), out);
        assertEquals("All block sets:\n\n", ConsoleServer.after(out, "after"));
    }

    @Test
    void listAndDeleteRecords() throws Exception {
        // Record r is listed, deleted twice and listed again, and then played after deletion.
        String out = run(with(CUBE,
                "chat listed", "/reblock list", "chat deleting",
                "/reblock delete r",
                "/reblock delete r",
                "chat after", "/reblock list",
                "/reblock play r 10 -60 0 1 2"));
        assertEquals("All records:\n- r\n\n", ConsoleServer.after(out, "listed"));
        assertTrue(out.contains("Deleted record: r\n[error] Record not found: r\n"), out);
        // No marker follows "after", so that section also holds the error from playing the deleted
        // record.
        assertEquals("All records:\n\n[error] Record not found: r\n", ConsoleServer.after(out, "after"));
    }

    @Test
    void clearRollsBackATaskAndClearsByRecordOrAll() throws Exception {
        // Dirt at 10 -60 0 marks a pre-existing block inside the play area. The {id} line must
        // reach the task started just before it, since the output then holds Cleared task with
        // that task's id. The rest of the script walks each clear form through its empty and
        // non-empty cases.
        String out = run(with(CUBE,
                "/setblock 10 -60 0 minecraft:dirt",
                "/reblock play r 10 -60 0 1 1",
                "tick 10",
                "/reblock clear {id}",
                "chat rolled", "show 10 -60 0 11 -59 1",
                "chat cleared", "/reblock tasks",
                "chat rest",
                "/reblock clear nope",
                "/reblock clear record r",
                "/reblock play r 10 -60 0 1 1",
                "/reblock clear record r",
                "/reblock clear all",
                "/reblock play r 10 -60 0 1 1",
                "/reblock clear all",
                "/reblock tasks"));
        String id = taskId(out, 0);
        assertTrue(out.contains("Cleared task: " + id + "\n"), out);
        // Clearing the task rolls it back: the placed cube blocks are gone and the dirt under them
        // is restored, so show prints only that cell.
        assertEquals("10 -60 0 minecraft:dirt\n", ConsoleServer.after(out, "rolled"));
        assertEquals("All generation tasks:\n\n", ConsoleServer.after(out, "cleared"));
        // Generated ids are replaced with ID, so the exact sequence of messages can be compared
        // regardless of the numeric suffix.
        String rest = ConsoleServer.after(out, "rest").replaceAll("task_r_\\d+_\\d+", "ID");
        assertEquals("""
                [error] Task not found: nope
                [error] No generation tasks found for record r
                Generation task started (ID: ID)
                Cleared all generation tasks for record r
                No generation tasks to clear
                Generation task started (ID: ID)
                Cleared all generation tasks
                All generation tasks:

                """, rest);
    }

    @Test
    void logKeepsInfoLinesUnderMavenQuietAndTheCompletionLineCountsTheSwaps() throws Exception {
        // mvn -q gives the JVM that exec:java shares this level.
        ConsoleServer.run(List.of("-Dorg.slf4j.simpleLogger.defaultLogLevel=error"), dir, with(CUBE,
                "/reblock set wools minecraft:white_wool",
                "/reblock play r 10 -60 0 1 0 wools true",
                "tick 80"));
        // The log in the test directory must still hold the info-level load message even with the
        // default level raised to error.
        String log = Files.readString(dir.resolve("logs/latest.log"));
        assertTrue(log.contains("Reblock模组加载完成！"), log);
        // In a two-phase play of 8 blocks, the 8 set blocks are placed and then all 8 are replaced
        // by recorded ones, so both counts read 8. The elapsed time is printed with two decimals.
        assertTrue(Pattern.compile(" 完成: 放置8个 \\| 替换8个 \\| 耗时\\d+\\.\\d\\d秒\n").matcher(log).find(), log);
    }

    @Test
    void finishedPlayLeavesTheTaskList() throws Exception {
        // A 1-second pattern-2 play is checked once after 7 ticks and again after 9 ticks in
        // total.
        String out = run(with(CUBE,
                "/reblock play r 10 -60 0 1 2",
                "tick 7",
                "chat running", "/reblock tasks",
                "tick 2",
                "chat finished", "/reblock tasks"));
        // While it runs, the task list holds exactly that one id.
        assertEquals("All generation tasks:\n- " + taskId(out, 0) + "\n\n", ConsoleServer.after(out, "running"));
        // Once the play finishes, its task is removed from the list without any clear command.
        assertEquals("All generation tasks:\n\n", ConsoleServer.after(out, "finished"));
    }

    @Test
    void helpListsTheCommands() throws Exception {
        String out = run("/reblock help");
        assertTrue(out.startsWith("Reblock command help:\n/reblock record <name> <x1> <y1> <z1> <x2> <y2> <z2> - Record area\n"), out);
        // Each expected help line must appear whole, bounded by newlines, so an extra or missing
        // word at either end fails the check.
        for (String line : new String[] {
                "/reblock play <name> <x> <y> <z> <seconds> <patternId> [setName] [true/false] - Generate area",
                "/reblock set <name> <block1> [block2] [block3] ... - Create block set (up to 8 blocks)",
                "/reblock list - List all records", "/reblock delete <name> - Delete record",
                "/reblock tasks - List all generation tasks", "/reblock clear <taskId> - Clear specific task",
                "/reblock clear record <name> - Clear all tasks for record", "/reblock clear all - Clear all tasks",
                "/reblock sets - List all block sets", "/reblock deleteset <name> - Delete block set",
                "/rbk <name> <x1> <y1> <z1> <x2> <y2> <z2> <randomPercent> <replacePercent> <replaceAir> <randomReplace>"
                        + " [randomizationMode sectionSize] [setName] - Randomize blocks in area",
                "/rbk restore <name> - Restore randomized area from snapshot"}) {
            assertTrue(out.contains("\n" + line + "\n"), line);
        }
    }

    @Test
    void withoutPermissionRecordIsRefusedButListWorks() throws Exception {
        // op 0 runs after r is recorded, so only r exists. Without permission, record q prints
        // only an argument error, while list is still accepted.
        String out = run(with(CUBE,
                "op 0",
                "/reblock record q 0 -60 0 1 -59 1",
                "/reblock list"));
        assertTrue(out.endsWith("Recorded area: r (8 blocks)\n"
                + "[error] Incorrect argument for command\n"
                + "All records:\n- r\n\n"), out);
    }
}
