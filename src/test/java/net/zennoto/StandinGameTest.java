package net.zennoto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Main plays on the stand-in game, in a child JVM (BasilBot reads its properties into static finals). */
class StandinGameTest {

    private static final String MAIN = "net.zennoto.Main";

    /** entities.tsv, or nothing in the moment the bot replaces it. */
    private static List<String> entities(Path live) throws Exception {
        // Only a missing file is tolerated, which happens while the bot replaces it. Other read
        // errors fail the test.
        try {
            return Files.readAllLines(live.resolve("entities.tsv"));
        } catch (NoSuchFileException e) {
            return List.of();
        }
    }

    @Test
    void operatorOrderThroughCommandFileMovesADrone(@TempDir Path dir) throws Exception {
        Path live = dir.resolve("live");
        Process p = Child.start(dir, MAIN, List.of("-Dbasilbot.liveDir=" + live, "-Dbasilbot.localSpeed=5", "-Dbasilbot.frameLimit=8000"));
        try {
            String id = null;
            boolean arrived = false;
            for (long end = System.currentTimeMillis() + 60_000; !arrived && System.currentTimeMillis() < end; Thread.sleep(100)) {
                for (String row : entities(live)) {
                    String[] c = row.split("\t");
                    // Skips short rows, enemy rows and other unit types.
                    if (c.length < 5 || !c[0].equals("own") || !c[2].equals("Drone")) continue;
                    // The first Drone seen gets the order; from then on only that id is followed.
                    if (id == null) {
                        id = c[1];
                        // Written aside and moved in, so the bot never reads a half-written file.
                        Files.writeString(live.resolve("command.tmp"), "order #" + id + " move 2000 2000\n");
                        Files.move(live.resolve("command.tmp"), live.resolve("command.txt"));
                    } else if (c[1].equals(id)) {
                        // Within 64 pixels of 2000,2000 counts as arrived.
                        arrived = Math.hypot(Integer.parseInt(c[3]) - 2000, Integer.parseInt(c[4]) - 2000) < 64;
                    }
                }
            }
            assertTrue(arrived, "drone #" + id + " never reached 2000,2000; log:\n" + Files.readString(live.resolve("log.txt")));
            // The operator owns it now: the bot does not send it back to mining.
            Thread.sleep(1000);
            String row = "own\t" + id + "\tDrone\t2000\t2000\t";
            List<String> now = List.of();
            // Up to 20 tries 50 ms apart, in case the file is being replaced.
            for (int i = 0; i < 20 && now.isEmpty(); i++, Thread.sleep(50)) now = entities(live);
            assertTrue(now.stream().anyMatch(r -> r.startsWith(row)), "drone #" + id + " left");
        } finally {
            // Stops the child even when an assertion fails, so it does not outlive the test.
            p.destroy();
            p.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void fightNearOurBaseFillsTheLedger(@TempDir Path dir) throws Exception {
        String map = Paths.get(getClass().getResource("/standin/fight.map").toURI()).toString();
        Path live = dir.resolve("live");
        String out = Child.run(dir, MAIN, List.of("-Dstandin.map=" + map, "-Dstandin.frames=1200", "-Dbasilbot.frameLimit=0",
                "-Dbasilbot.verbose=true", "-Dbasilbot.localSpeed=0", "-Dbasilbot.liveDir=" + live)).out;
        Matcher kills = Pattern.compile("LEDGER army=\\d+ lost=\\d+ kills=(\\d+) shots=(\\d+)").matcher(out);
        // The lazy .*? stops at the first ", killed", which is in the "us" part.
        Matcher killed = Pattern.compile("\\[stand-in] us: .*?, killed (\\d+),").matcher(out);
        assertTrue(kills.find() && killed.find() && kills.group(1).equals(killed.group(1)) && !killed.group(1).equals("0"), out);
        // A Marine takes eight Zergling bites (40 hit points, 5 damage a bite), each one a shot; the
        // lone Zergling dies to one volley of three Firebat shots, and that kill is counted too.
        assertTrue(Integer.parseInt(kills.group(2)) >= 8 * (Integer.parseInt(kills.group(1)) - 1) + 3, out);
        // Each shot has its line in ledger-events.txt, also one fired while the shooter was under fire.
        String events = Files.readString(live.resolve("ledger-events.txt"));
        // Split with -1 keeps trailing empty pieces, so length - 1 is the number of occurrences
        // even when the file ends with one.
        assertTrue(events.split("DID   fired", -1).length - 1 == Integer.parseInt(kills.group(2)), events);
        assertTrue(Pattern.compile("=== MATCH END === .* kills=" + killed.group(1) + " ").matcher(out).find(), out);
        // skip(1) drops the header row.
        assertTrue(Files.readAllLines(live.resolve("ledger.tsv")).stream().skip(1)
                .anyMatch(r -> !r.split("\t")[3].equals("-1")), "no death in ledger.tsv");
    }
}
