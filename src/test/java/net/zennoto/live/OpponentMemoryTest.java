/*
 * Builds OpponentMemory over a temporary directory with a seeded Random and checks which records
 * it counts: the prepared history from test resources, or records stored under om_<name>.txt.
 */
package net.zennoto.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The prepared history (test data in src/test/resources/memory) stands in only for an unseen opponent. */
class OpponentMemoryTest {

    @Test
    void preparedHistoryIsUsedOnlyWithoutStoredRecords(@TempDir Path dir) throws Exception {
        // dir holds no om_prepared-foe.txt yet, so the prepared history is used and prepared()
        // reports it.
        OpponentMemory unseen = new OpponentMemory("prepared-foe", "Zerg", dir.toString(), new Random(1));
        assertTrue(unseen.prepared());
        assertEquals(2, unseen.games());          // its Protoss record is another race's
        assertTrue(unseen.proven("fourpool", 2, 0.6));
        // A single stored record, from a zvt game, hides the whole prepared history: afterwards
        // games() counts only it, and the same proven call turns false.
        Files.writeString(dir.resolve("om_prepared-foe.txt"),
                "v1\tZerg\tTerran\tdefault.map\tzvt\tunknown\tunknown\t0\t7000\tend\n");
        OpponentMemory seen = new OpponentMemory("prepared-foe", "Zerg", dir.toString(), new Random(1));
        assertFalse(seen.prepared());
        assertEquals(1, seen.games());
        assertFalse(seen.proven("fourpool", 2, 0.6));
    }

    @Test
    void recordingAGameKeepsAnotherRacesHistory(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("om_foe.txt");
        String zerg = "v1\tZerg\tTerran\tdefault.map\tzvt\tunknown\tunknown\t1\t7000\tend";
        Files.writeString(file, zerg + "\n");
        // Recording a Terran game rewrites the file; the Zerg line must survive it, while a Terran
        // memory counts only its own single game.
        new OpponentMemory("foe", "Terran", dir.toString(), new Random(1))
                .record("Terran", "default.map", "default", "unknown", "unknown", false, 9000);
        assertTrue(Files.readAllLines(file).contains(zerg));
        assertEquals(1, new OpponentMemory("foe", "Terran", dir.toString(), new Random(1)).games());
    }
}
