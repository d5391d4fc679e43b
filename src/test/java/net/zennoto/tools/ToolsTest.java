/*
 * Runs ScriptCheck and SimCheck in child JVMs as separate programs, since they end with
 * System.exit, and checks their exit status and output. UnitTable.main runs in this JVM and writes
 * units.csv and docs/units.md under the directory it is given.
 */
package net.zennoto.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bwapi.Race;
import bwapi.UnitType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zennoto.Child;
import net.zennoto.live.LiveControl;
import net.zennoto.live.RaceKit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The three offline tools, run as the README runs them. */
class ToolsTest {

    @Test
    void scriptCheckCountsBadLinesAndWarnsOfALoweredTarget(@TempDir Path dir) throws Exception {
        Path bad = dir.resolve("bad.txt");
        // The script mixes good and bad lines: an unknown condition, an "at" line with no time
        // (reported as the condition 'time >= '), a Terran unit for a Zerg bot, and two sunken
        // rules asking for totals of 1 and 3.
        Files.writeString(bad, "make drone 2\nwhen nonsense >= 3 -> make ling 4\nmake marine 2\nat -> say x\n"
                + "when time >= 3:00 -> sunken 1\nwhen army >= 5 -> sunken 3\n");
        Child.Result r = Child.run(dir, "net.zennoto.tools.ScriptCheck", List.of(), bad.toString(), "Zerg");
        // The exit status must be 3.
        assertEquals(3, r.exit, r.out);
        assertTrue(r.out.contains("cannot parse condition 'nonsense >= 3'"), r.out);
        assertTrue(r.out.contains("cannot parse condition 'time >= '"), r.out);
        assertTrue(r.out.contains("asks a Zerg bot to produce a Terran unit (Terran_Marine)"), r.out);
        assertTrue(r.out.contains("LOWER the target from 3 to 1"), r.out);
    }

    @Test
    void everyShippedScriptChecksCleanForItsRace(@TempDir Path dir) throws Exception {
        // The race argument is the part of the name before the first '-', for example "zerg" from
        // "zerg-zvt".
        for (String s : List.of("zerg-default", "zerg-zvt", "zerg-zvp", "zerg-zvz", "zerg-fourpool",
                "terran-default", "protoss-default")) {
            Path file = dir.resolve(s + ".txt");
            // Each script is copied out of the class path to a file, because ScriptCheck takes a
            // path.
            Files.copy(getClass().getResourceAsStream("/scripts/" + s + ".txt"), file);
            Child.Result r = Child.run(dir, "net.zennoto.tools.ScriptCheck", List.of(), file.toString(), s.split("-")[0]);
            assertEquals(0, r.exit, r.out);
            assertTrue(r.out.contains("0 bad line(s)") && !r.out.contains("WARN"), r.out);
        }
    }

    @Test
    void simCheckCallsEveryFightTheExpectedWay(@TempDir Path dir) throws Exception {
        Child.Result r = Child.run(dir, "net.zennoto.tools.SimCheck", List.of());
        assertEquals(0, r.exit, r.out);
        assertTrue(r.out.contains("OK -- every fight called the expected way"), r.out);
    }

    @Test
    void unitTableListsEveryUnitWithWhatItWorksOut(@TempDir Path dir) throws Exception {
        // UnitTable writes its output under the directory it is given, so dir here holds
        // src/main/resources/units.csv and docs/units.md.
        UnitTable.main(new String[] {dir.toString()});
        List<String> csv = Files.readAllLines(dir.resolve("src/main/resources/units.csv"));
        List<String> columns = List.of(csv.get(0).split(","));
        Map<String, Map<String, String>> rows = new HashMap<>();
        for (String line : csv.subList(1, csv.size())) {
            // The split is on commas outside double quotes: the lookahead requires an even number
            // of quotes after the comma. a,"b c",d gives three cells, and -1 keeps trailing empty
            // cells.
            String[] cells = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < columns.size(); i++) row.put(columns.get(i), cells[i]);
            // put returns null only for a new race-plus-name key, so any duplicate row fails the
            // test.
            assertTrue(rows.put(row.get("race") + " " + row.get("name"), row) == null, line);
        }
        // Every unit and building the console can name has its one row.
        for (Race race : new Race[] {Race.Zerg, Race.Terran, Race.Protoss})
            for (UnitType t : RaceKit.forRace(race).aliases().values())
                assertTrue(rows.containsKey(t.getRace() + " " + LiveControl.shortName(t).replace('_', ' ')), t.toString());
        // What UnitTable works out itself: two hits of the Zealot's blades, half supply per Zergling.
        assertRow(rows.get("Zerg Zergling"), "twoPerEgg=true supply=0.5");
        assertRow(rows.get("Protoss Zealot"), "gDamage=16");
        // Every alias is listed, also one that is part of a longer one.
        String bay = rows.get("Protoss Robotics Support Bay").get("aliases");
        // "bay" must appear as a whole word in the aliases cell, with quotes around the cell
        // allowed.
        assertTrue(bay.matches("\"?(.* )?bay( .*)?\"?"), bay);
        String md = Files.readString(dir.resolve("docs/units.md"));
        assertTrue(md.contains("## Zerg") && md.contains("## Terran") && md.contains("## Protoss"), md);
    }

    /**
     * Each "key=value" pair is compared as an exact string, so a supply of "0.50" would not match
     * "0.5".
     */
    private static void assertRow(Map<String, String> row, String expected) {
        for (String kv : expected.split(" ")) {
            String[] p = kv.split("=");
            assertEquals(p[1], row.get(p[0]), p[0] + " in " + row);
        }
    }
}
