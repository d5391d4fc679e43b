package net.zennoto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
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

    @Test
    void headlessGameEndsAndTheBotMakesDrones(@TempDir Path dir) throws Exception {
        String out = Child.run(dir, MAIN, List.of("-Dbasilbot.verbose=true", "-Dbasilbot.localSpeed=0", "-Dbasilbot.frameLimit=3000")).out;
        assertTrue(out.contains("=== MATCH START ===") && out.contains("=== MATCH END ==="), out);
        Matcher drones = Pattern.compile("\\[stand-in] us: [^;]*Zerg_Drone (\\d+)").matcher(out);
        assertTrue(drones.find() && Integer.parseInt(drones.group(1)) > 5, out);   // started with 4
    }

    @Test
    void operatorOrderThroughCommandFileMovesADrone(@TempDir Path dir) throws Exception {
        Path live = dir.resolve("live");
        Process p = Child.start(dir, MAIN, List.of("-Dbasilbot.liveDir=" + live, "-Dbasilbot.localSpeed=5", "-Dbasilbot.frameLimit=8000"));
        try {
            String id = null;
            boolean onTheWay = false;   // the bot sends an idle drone back to mining once it arrives
            for (long end = System.currentTimeMillis() + 60_000; !onTheWay && System.currentTimeMillis() < end; Thread.sleep(100)) {
                if (!Files.exists(live.resolve("entities.tsv"))) continue;
                for (String row : Files.readAllLines(live.resolve("entities.tsv"))) {
                    String[] c = row.split("\t");
                    if (c.length < 5 || !c[0].equals("own") || !c[2].equals("Drone")) continue;
                    if (id == null) {
                        id = c[1];
                        Files.writeString(live.resolve("command.txt"), "order #" + id + " move 2000 2000\n");
                    } else if (c[1].equals(id)) {
                        onTheWay = c[7].equals("Move") && Integer.parseInt(c[3]) > 1200 && Integer.parseInt(c[4]) > 1200;
                    }
                }
            }
            assertTrue(onTheWay, "drone #" + id + " never went toward 2000,2000; log:\n" + Files.readString(live.resolve("log.txt")));
        } finally {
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
        Matcher kills = Pattern.compile("LEDGER army=\\d+ lost=\\d+ kills=(\\d+)").matcher(out);
        assertTrue(kills.find() && Integer.parseInt(kills.group(1)) > 0, out);
        assertTrue(Files.readAllLines(live.resolve("ledger.tsv")).stream().skip(1)
                .anyMatch(r -> !r.split("\t")[3].equals("-1")), "no death in ledger.tsv");
    }
}
