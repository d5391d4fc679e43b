/*
 * Runs Main in child JVMs to check which opening script the bot picks: the built-in one for each
 * matchup, the fallback for a missing script file, and one chosen from opponent memory. The checks
 * read the console output for the SCRIPT line and the census the game prints at the end, and read
 * log.txt where a live directory is set.
 */
package net.zennoto;

import static net.zennoto.Child.live;
import static net.zennoto.Child.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening scripts, the script file knob and opponent memory, through Main on the stand-in game. */
class OpeningsTest {

    @Test
    void eachMatchupRunsItsBuiltInOpening(@TempDir Path dir) throws Exception {
        // Each case gives our race, the enemy race, the expected built-in script and the name our
        // worker type has in the census line.
        String[][] cases = {
                {"Zerg", "Terran", "zerg-zvt", "Zerg_Drone"}, {"Zerg", "Protoss", "zerg-zvp", "Zerg_Drone"},
                {"Zerg", "Zerg", "zerg-zvz", "Zerg_Drone"}, {"Terran", "Zerg", "terran-default", "Terran_SCV"},
                {"Protoss", "Zerg", "protoss-default", "Protoss_Probe"}};
        for (String[] c : cases) {
            // Child.run is called directly, not play, so no live directory is set and only the
            // console output is checked; the five runs share dir, and run deletes out.txt after
            // each.
            String out = Child.run(dir, "net.zennoto.Main", List.of("-Dbasilbot.verbose=true", "-Dbasilbot.localSpeed=0",
                    "-Dbasilbot.frameLimit=1500", "-Dbasilbot.memoryDir=" + dir.resolve("mem"),
                    "-Dstandin.race=" + c[0], "-Dstandin.enemyRace=" + c[1])).out;
            assertTrue(out.contains("=== MATCH START ===") && out.contains("=== MATCH END ==="), out);
            // The rule count may be any number, but the error count must be 0.
            assertTrue(Pattern.compile("SCRIPT built-in/scripts/" + c[2] + ".txt: \\d+ rules, 0 errors").matcher(out).find(), out);
            // The opening's first line keeps workers coming: more than the four we start with.
            Matcher workers = Pattern.compile("\\[stand-in] us: [^;]*" + c[3] + " (\\d+)").matcher(out);
            // group(1) is the number after our worker type in the "us:" census; [^;]* keeps the
            // match before "; enemy:", so an enemy worker count is never read.
            assertTrue(workers.find() && Integer.parseInt(workers.group(1)) > 4, out);
        }
    }

    @Test
    void theTerranDefaultAttacksAndTheZvTOpeningGetsRangeOnALair(@TempDir Path dir) throws Exception {
        // The stand-in enemy never comes: only an attack wins.
        String out = play(dir, null, "-Dstandin.race=Terran", "-Dstandin.enemyRace=Zerg", "-Dstandin.frames=12000",
                "-Dbasilbot.frameLimit=0").out;
        assertTrue(out.contains("won (the enemy has no buildings left)"), out);
        // The second game uses the defaults, Zerg against Terran, so the ZvT opening runs, and the
        // log must show the Grooved_Spines upgrade.
        play(dir, null, "-Dstandin.frames=12000", "-Dbasilbot.frameLimit=0");
        assertTrue(live(dir, "log.txt").contains("UPGRADING Grooved_Spines"), live(dir, "log.txt"));
    }

    @Test
    void aStrictComparisonDoesNotHoldAtItsBound(@TempDir Path dir) throws Exception {
        // We start with four workers, and nothing here makes more or uses one up.
        play(dir, "when workers >= 4 -> make overlord\nwhen workers > 4 -> make pool\nwhen workers < 4 -> make hatchery\n",
                "-Dbasilbot.frameLimit=300");
        String log = live(dir, "log.txt");
        // At the bound of 4 workers, ">= 4" holds while "> 4" and "< 4" do not, so only the
        // overlord rule may fire.
        assertTrue(log.contains("SCRIPT fired: 'make overlord'") && !log.contains("'make pool'")
                && !log.contains("'make hatchery'"), log);
    }

    @Test
    void aMissingScriptFileFallsBackToTheDefault(@TempDir Path dir) throws Exception {
        // none.txt is never created, so the property names a missing file.
        String out = play(dir, null, "-Dbasilbot.script=" + dir.resolve("none.txt"), "-Dbasilbot.frameLimit=30").out;
        assertTrue(out.contains("SCRIPT built-in/scripts/zerg-default.txt: "), out);
        assertTrue(live(dir, "log.txt").contains("SCRIPT: '" + dir.resolve("none.txt") + "' not found, using the built-in default"),
                live(dir, "log.txt"));
    }

    @Test
    void memoryKeepsEachGameAndPicksTheProvenFourPool(@TempDir Path dir) throws Exception {
        // The default enemy's name is "Standin" plus its race, so both 600-frame games are stored
        // in om_StandinTerran.txt, one line each.
        play(dir, null, "-Dstandin.games=2", "-Dstandin.frames=600", "-Dbasilbot.frameLimit=0");
        Path file = dir.resolve("mem/om_StandinTerran.txt");
        assertEquals(2, Files.readAllLines(file).size());
        // The real history is replaced with three identical fourpool records, which the log must
        // read as 3-0.
        Files.writeString(file, "v1\tZerg\tTerran\tdefault.map\tfourpool\tunknown\tunknown\t1\t5000\tend\n".repeat(3));
        String out = play(dir, null, "-Dbasilbot.frameLimit=30").out;
        assertTrue(out.contains("SCRIPT: builtin:zerg-fourpool"), out);
        assertTrue(live(dir, "log.txt").contains("opening fourpool (the 4-Pool is 3-0 against this opponent)"));
    }

    @Test
    void aHeadlessGameLeavesNoFileBehind(@TempDir Path dir) throws Exception {
        // The child's working directory gets no liveDir and its memory goes to dir/mem outside it;
        // Child.run deletes out.txt, so any entry left in work was written by the game.
        Path work = Files.createDirectory(dir.resolve("work"));
        Child.run(work, "net.zennoto.Main", List.of("-Dbasilbot.localSpeed=0", "-Dbasilbot.frameLimit=500",
                "-Dbasilbot.memoryDir=" + dir.resolve("mem")));
        try (Stream<Path> left = Files.list(work)) {
            assertEquals(List.of(), left.toList());
        }
    }
}
