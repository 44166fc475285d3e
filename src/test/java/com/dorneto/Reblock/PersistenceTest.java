/*
 * Checks that what the mod saves under world/reblock survives a server restart. Each test either
 * runs ConsoleServer.run twice on the same temporary folder or writes a file first and then starts
 * the server. It covers records, block sets and snapshots being read back, deletions staying
 * deleted, records in an older layout being converted with a backup kept, and unreadable files
 * being moved aside as .broken copies while the matching commands keep working. Chat marker lines
 * split the output so ConsoleServer.after can compare one part at a time.
 */
package com.dorneto.Reblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceTest {
    /**
     * Records in an older layout, with positions saved as text strings and block states as bare
     * ids: two stone cells side by side along x.
     */
    private static final String OLD_RECORDS = """
            {"old": {"name": "old", "blocks": [
              {"relativePos": "class_2338{x=0, y=0, z=0}", "state": "minecraft:stone"},
              {"relativePos": "class_2338{x=1, y=0, z=0}", "state": "minecraft:stone"}],
             "minX": 0, "maxX": 1, "minY": 0, "maxY": 0, "minZ": 0, "maxZ": 0}}
            """;

    @TempDir
    Path dir;

    @Test
    void recordsSetsAndSnapshotsAreReadBackAfterRestart() throws Exception {
        // The first start lays a 2 by 2 stone floor with an x-axis log above one corner, records
        // it as r, makes set s with two blocks and takes snapshot snap of the same box with both
        // percentages 0.
        ConsoleServer.run(dir,
                "/fill 0 -60 0 1 -60 1 minecraft:stone",
                "/setblock 1 -59 1 minecraft:oak_log[axis=x]",
                "/reblock record r 0 -60 0 1 -59 1",
                "/reblock set s minecraft:gold_block minecraft:dirt",
                "/rbk snap 0 -60 0 1 -59 1 0 0 false false");
        // The second start must find all three without anything being recorded again.
        String out = ConsoleServer.run(dir,
                "chat list", "/reblock list", "/reblock sets", "chat play",
                "/reblock play r 10 -60 0 1 2",
                "tick 25",
                "chat played", "show 10 -60 0 11 -59 1",
                "chat restored", "/rbk restore snap", "show 0 -60 0 1 -59 1");
        // The list marker covers both listings, records and then sets, and s still counts its two
        // blocks.
        assertEquals("All records:\n- r\n\nAll block sets:\n- s (2 blocks)\n\n", ConsoleServer.after(out, "list"));
        // Played at 10 -60 0, r places all five blocks, and the log keeps its axis, so block
        // states and not just blocks were saved.
        assertEquals("""
                10 -60 0 minecraft:stone
                10 -60 1 minecraft:stone
                11 -60 0 minecraft:stone
                11 -60 1 minecraft:stone
                11 -59 1 minecraft:oak_log[axis=x]
                """, ConsoleServer.after(out, "played"));
        // Restore counts 8, the whole 2 by 2 by 2 box with its air cells, while show lists only
        // the 5 solid blocks.
        assertEquals("""
                地形还原完成: snap (8 个方块已还原)
                0 -60 0 minecraft:stone
                0 -60 1 minecraft:stone
                1 -60 0 minecraft:stone
                1 -60 1 minecraft:stone
                1 -59 1 minecraft:oak_log[axis=x]
                """, ConsoleServer.after(out, "restored"));
    }

    @Test
    void deletionsAreReadBackAfterRestart() throws Exception {
        ConsoleServer.run(dir,
                "/fill 0 -60 0 1 -60 1 minecraft:stone",
                "/reblock record r 0 -60 0 1 -60 1",
                "/reblock set s minecraft:gold_block",
                "/reblock delete r",
                "/reblock deleteset s");
        String out = ConsoleServer.run(dir, "/reblock list", "/reblock sets");
        // After deleting both, the restart lists nothing under either heading.
        assertEquals("All records:\n\nAll block sets:\n\n", out);
    }

    @Test
    void oldRecordsFileIsMigratedAtStart() throws Exception {
        Path records = dir.resolve("world/reblock/records.json");
        Files.createDirectories(records.getParent());
        Files.writeString(records, OLD_RECORDS);
        // Playing old places both stone cells, so the older file was read.
        String out = ConsoleServer.run(dir,
                "/reblock play old 5 -60 5 1 3",
                "tick 25",
                "chat played", "show 5 -60 5 6 -60 5");
        assertEquals("5 -60 5 minecraft:stone\n6 -60 5 minecraft:stone\n", ConsoleServer.after(out, "played"));
        // The original text is kept unchanged beside the file with a .backup suffix.
        assertEquals(OLD_RECORDS, Files.readString(dir.resolve("world/reblock/records.json.backup")));
        String json = Files.readString(records);
        assertFalse(json.contains("class_2338"), json);
        // The rewritten file stores positions as x, y, z objects and states as objects with a
        // block field; whitespace is removed so only structure is compared.
        assertTrue(json.replaceAll("\\s", "").contains(
                "{\"relativePos\":{\"x\":1,\"y\":0,\"z\":0},\"state\":{\"block\":\"minecraft:stone\"}}"), json);
    }

    @Test
    void malformedSetsFileIsKeptAsideAndSetsStillWork() throws Exception {
        Path sets = dir.resolve("world/reblock/block_sets.json");
        Files.createDirectories(sets.getParent());
        // The JSON stops before its closing brackets.
        Files.writeString(sets, "{\"s\": [\"minecraft:stone\"");
        String out = ConsoleServer.run(dir, "/reblock set t minecraft:dirt", "chat sets", "/reblock sets");
        // Only t is listed, so the broken s was not read, and the new set was still saved.
        assertEquals("All block sets:\n- t (1 blocks)\n\n", ConsoleServer.after(out, "sets"));
        // One entry means exactly one .broken file was made, holding the original text.
        assertEquals(List.of("{\"s\": [\"minecraft:stone\""), brokenFiles(sets));
    }

    @Test
    void malformedRecordsFileIsKeptAsideAndNewRecordsAreSaved() throws Exception {
        Path records = dir.resolve("world/reblock/records.json");
        Files.createDirectories(records.getParent());
        Files.writeString(records, "{\"r\": {\"name\": \"r\", \"blocks\": [");
        ConsoleServer.run(dir, "/fill 0 -60 0 1 -60 0 minecraft:stone", "/reblock record q 0 -60 0 1 -60 0");
        // The second start sees q alone, so the new record was written over the broken file.
        assertEquals("All records:\n- q\n\n", ConsoleServer.run(dir, "/reblock list"));
        assertEquals(List.of("{\"r\": {\"name\": \"r\", \"blocks\": ["), brokenFiles(records));
    }

    @Test
    void recordWithAnUnregisteredBlockIsNotReadAsAir() throws Exception {
        String saved = """
                {"r": {"name": "r", "blocks": [
                  {"relativePos": {"x": 0, "y": 0, "z": 0}, "state": {"block": "othermod:gone"}}],
                 "minX": 0, "maxX": 0, "minY": 0, "maxY": 0, "minZ": 0, "maxZ": 0}}
                """;
        Path records = dir.resolve("world/reblock/records.json");
        Files.createDirectories(records.getParent());
        Files.writeString(records, saved);
        // A block id the game doesn't know makes the whole file count as broken, so r isn't loaded
        // at all instead of loading with air in that cell.
        assertEquals("All records:\n\n", ConsoleServer.run(dir, "/reblock list"));
        assertEquals(List.of(saved), brokenFiles(records));
    }

    @Test
    void malformedSnapshotsFileIsKeptAsideAndRbkStillWorks() throws Exception {
        Path snapshots = dir.resolve("world/reblock/block_snapshots.json");
        Files.createDirectories(snapshots.getParent());
        Files.writeString(snapshots, "{\"old\": {");
        String out = ConsoleServer.run(dir, "/fill 0 -60 0 2 -60 0 minecraft:stone",
                "/rbk m 0 -60 0 2 -60 0 0 0 false false", "/rbk restore m");
        // With both percentages 0 no block is processed, yet m is still saved and restore puts
        // back all 3 cells.
        assertTrue(out.endsWith("区块随机化完成: m (0 个方块已处理)\n地形还原完成: m (3 个方块已还原)\n"), out);
        assertEquals(List.of("{\"old\": {"), brokenFiles(snapshots));
    }

    /** What each file moved aside as `<name>.<time>.broken` beside the given file holds. */
    private static List<String> brokenFiles(Path file) throws Exception {
        // Reads every file in the folder whose name ends in .broken, whichever file it came from,
        // in the order the listing gives.
        List<String> contents = new ArrayList<>();
        // Files.list keeps the folder open until the stream is closed, so it sits in a
        // try-with-resources.
        try (var files = Files.list(file.getParent())) {
            for (Path p : files.filter(p -> p.toString().endsWith(".broken")).toList()) {
                contents.add(Files.readString(p));
            }
        }
        return contents;
    }
}
