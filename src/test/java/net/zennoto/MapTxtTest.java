/*
 * Plays 30 frames of Main with an empty script and checks the base list that map.txt holds for the
 * default map.
 */
package net.zennoto;

import static net.zennoto.Child.live;
import static net.zennoto.Child.play;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** map.txt lists one base per resource site, with the start bases and ours marked. */
class MapTxtTest {

    /**
     * Each base row becomes "X,Y marks" from columns 1, 2 and 5, sorted as strings so that the
     * file's order does not matter; "114,115" sorts before "114,86" because '1' < '8'.
     */
    private static List<String> bases(Path dir) throws Exception {
        return live(dir, "map.txt").lines().filter(l -> l.startsWith("base\t"))
                .map(l -> l.split("\t")[1] + "," + l.split("\t")[2] + " " + l.split("\t")[5])
                .sorted().collect(Collectors.toList());
    }

    @Test
    void everyResourceSiteIsOneBaseOnTheDefaultMap(@TempDir Path dir) throws Exception {
        play(dir, "", "-Dbasilbot.frameLimit=30");
        // Six sites; only the two start bases carry "start", and the one at 10,10 is also "ours";
        // "-" marks a site with no mark.
        assertEquals(List.of("10,10 start ours", "10,39 -", "114,115 start", "114,86 -", "60,9 -", "64,116 -"),
                bases(dir));
    }
}
