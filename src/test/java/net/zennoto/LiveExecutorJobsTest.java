/*
 * Each test plays one game of Main in a child JVM through Child.play, with operator console lines
 * as the script and basilbot.frameLimit as the cap, and then reads the files the bot left in
 * dir/live. entities.tsv shows what exists at the end, log.txt the decisions the bot announced,
 * state.txt its queue and bases, map.txt the base sites and ledger-events.txt the kills. Race and
 * map come from -Dstandin.* properties. Each assertion's message is the file that explains a
 * failure, most often the log.
 */
package net.zennoto;

import static net.zennoto.Child.live;
import static net.zennoto.Child.map;
import static net.zennoto.Child.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Buildings, supply, expansions, static defence and the army, as the operator's commands ask for them. */
class LiveExecutorJobsTest {

    /**
     * A row counts only if its first column is "own" and its third column (index 2) equals the
     * type exactly, so enemy rows and other types are skipped; an empty file gives 0.
     */
    private static long count(String entities, String type) {
        return entities.lines().filter(r -> r.startsWith("own\t") && r.split("\t")[2].equals(type)).count();
    }

    @Test
    void aQueuedPoolIsBuiltAndItsQueueItemCredited(@TempDir Path dir) throws Exception {
        // Nothing else is asked for, so within 3000 frames the single queued Spawning Pool must
        // exist, and the log must say its queue item was completed.
        play(dir, "make pool\n", "-Dbasilbot.frameLimit=3000");
        assertEquals(1, count(live(dir, "entities.tsv"), "Spawning_Pool"), live(dir, "log.txt"));
        assertTrue(live(dir, "log.txt").contains("queue complete: Spawning_Pool"), live(dir, "log.txt"));
        // Once the item is credited it must leave the queue, so any QUEUED line still in state.txt
        // fails the test.
        assertTrue(!live(dir, "state.txt").contains("QUEUED"), live(dir, "state.txt"));
    }

    @Test
    void terranBuildsSupplyDepotsOnItsOwn(@TempDir Path dir) throws Exception {
        // The script asks only for workers, so the "auto: Supply_Depot" line and the depot row can
        // only come from the bot's own supply handling.
        play(dir, "keep scv 14\n", "-Dstandin.race=Terran", "-Dbasilbot.frameLimit=3000");
        assertTrue(live(dir, "log.txt").contains("auto: Supply_Depot"), live(dir, "log.txt"));
        assertTrue(count(live(dir, "entities.tsv"), "Supply_Depot") >= 1, live(dir, "entities.tsv"));
    }

    @Test
    void expandFoundsABaseAtTheNearestFreeSite(@TempDir Path dir) throws Exception {
        // The test expects the nearest free site on the default map to be tile 10,39, which
        // MapTxtTest lists as free, beside our start at 10,10.
        play(dir, "keep drone 8\nexpand\n", "-Dbasilbot.frameLimit=3000");
        // The trailing tab ends the Y column, so "39" cannot match the start of a longer number.
        assertTrue(live(dir, "map.txt").contains("base\t10\t39\t"), live(dir, "map.txt"));
        assertTrue(live(dir, "log.txt").contains("expand: next base at [10, 39]"), live(dir, "log.txt"));
        // state.txt names a base by its main building and tile, as Type@X,Y.
        assertTrue(live(dir, "state.txt").contains("Hatchery@10,39"), live(dir, "state.txt"));
    }

    @Test
    void aTerranExpansionIsNotReportedAsNeverStarted(@TempDir Path dir) throws Exception {
        // "bases 2" asks for a second base by count instead of with expand; the Terran game gets
        // 5000 frames for its Command Center.
        play(dir, "keep scv 10\nbases 2\n", "-Dstandin.race=Terran", "-Dbasilbot.frameLimit=5000");
        String log = live(dir, "log.txt");
        // Both conditions share one assertion over the same log text, so a failure of either shows
        // the whole log.
        assertTrue(log.contains("expand: Command_Center ordered at [10, 39]") && !log.contains("never started"), log);
        assertTrue(live(dir, "state.txt").contains("Command_Center@10,39"), live(dir, "state.txt"));
    }

    @Test
    void aRefusedExpansionSiteIsFollowedByTheNextOne(@TempDir Path dir) throws Exception {
        // On refused.map the first site tried is [10, 38]; after the log records its refusal, the
        // Hatchery must end up at the next site, 38,8.
        play(dir, "keep drone 8\nexpand\n", map("refused.map"), "-Dbasilbot.frameLimit=4000");
        assertTrue(live(dir, "log.txt").contains("expand: [10, 38] refused -- trying another site"), live(dir, "log.txt"));
        assertTrue(live(dir, "state.txt").contains("Hatchery@38,8"), live(dir, "log.txt"));
    }

    @Test
    void burrowIsResearchedAtTheLairTheHatcheryBecame(@TempDir Path dir) throws Exception {
        // The when rules chain from pool and extractor to the Lair morph and then the research, so
        // "RESEARCHING Burrowing" appears only if the research was started at the building that
        // changed type.
        play(dir, "keep drone 10\nmake pool\nmake extractor\nwhen have pool >= 1 -> make lair\n"
                + "when have lair >= 1 -> research burrow\n", "-Dbasilbot.macroHatch=false", "-Dbasilbot.frameLimit=5500");
        assertTrue(live(dir, "log.txt").contains("RESEARCHING Burrowing"), live(dir, "log.txt"));
    }

    @Test
    void aLurkerWithoutLurkerAspectSaysWhyItWaits(@TempDir Path dir) throws Exception {
        // The chain reaches a Hydralisk Den but nothing researches Lurker Aspect, so the Lurker
        // order cannot start, and state.txt must give that as the reason it waits.
        play(dir, "keep drone 10\nmake pool\nmake extractor\nwhen have extractor >= 1 -> make den\n"
                + "when have den >= 1 -> make lurker\n", "-Dbasilbot.frameLimit=5000");
        assertTrue(live(dir, "state.txt").contains("1xLurker <- Lurker Aspect not researched"), live(dir, "state.txt"));
    }

    @Test
    void basesAutoExpandsOnceWorkersOutnumberPatches(@TempDir Path dir) throws Exception {
        // "keep drone 12" lets the workers outgrow the patches; the log must state the rule
        // applied, 9 workers against 8 patches, one worker more than there are patches.
        play(dir, "keep drone 12\nbases auto\n", "-Dbasilbot.frameLimit=3000");
        assertTrue(live(dir, "log.txt").contains("AUTO-EXPAND: 9 workers > 8 patches"), live(dir, "log.txt"));
        assertTrue(live(dir, "state.txt").contains("Hatchery@10,39"), live(dir, "state.txt"));
    }

    @Test
    void defenceAndSporeStandAtTheOperatorsTotals(@TempDir Path dir) throws Exception {
        // The rules fire as the worker count grows: pool at 9, two sunkens at 12, the Evolution
        // Chamber at 13, then one spore once it exists. assertEquals makes the totals exact, so
        // building more than the operator asked for fails as well.
        play(dir, "keep drone 14\nwhen workers >= 9 -> make pool\nwhen workers >= 12 -> defence 2\n"
                + "when workers >= 13 -> make evo\nwhen have evo >= 1 -> spore 1\n", "-Dbasilbot.frameLimit=6500");
        String entities = live(dir, "entities.tsv");
        assertEquals(2, count(entities, "Sunken_Colony"), live(dir, "log.txt"));
        assertEquals(1, count(entities, "Spore_Colony"), live(dir, "log.txt"));
    }

    @Test
    void aBunkerIsMannedAndItsMarinesFireFromInside(@TempDir Path dir) throws Exception {
        // For Terran, "defence 1" must give exactly one Bunker on bunker.map.
        play(dir, "defence 1\n", map("bunker.map"), "-Dstandin.race=Terran", "-Dbasilbot.frameLimit=2000");
        String entities = live(dir, "entities.tsv");
        assertEquals(1, count(entities, "Bunker"), live(dir, "log.txt"));
        // Inside the Bunker the four Marines are off the map, where BWAPI shows a loaded unit.
        assertEquals(4, entities.lines().filter(r -> r.startsWith("own\t") && r.contains("\tMarine\t32000\t32032\t")).count(),
                entities);
        // The enemy Supply_Depot on bunker.map must die, and the ledger records that as a KILLED
        // event.
        assertTrue(live(dir, "ledger-events.txt").contains("KILLED Supply_Depot"), live(dir, "ledger-events.txt"));
    }

    @Test
    void leavingTheAttackStanceEndsTheSearchForAStalledTarget(@TempDir Path dir) throws Exception {
        // The army attacks from the start, and at 2:00 game time the script switches it to defend.
        play(dir, "attack\nat 2:00 -> defend\n", map("stall.map"), "-Dbasilbot.frameLimit=4500");
        String log = live(dir, "log.txt");
        // The attack stalls (nothing seen for 90 s) and gives its targets up; once defending, it stops.
        int defend = log.indexOf("SCRIPT fired: 'defend'"), first = log.indexOf("giving up on it");
        // The first give-up must exist and come before the defend line, and a search from the
        // defend line on must find none. If defend never fired, defend is -1, so first < defend
        // fails and the test fails too.
        assertTrue(first >= 0 && first < defend && log.indexOf("giving up on it", defend) < 0, log);
    }

    @Test
    void mutalisksWeighATurretByItsOwnRateOfFire(@TempDir Path dir) throws Exception {
        // "attack 976 976" sends the army to that point on turret.map; the fight log must count
        // the cluster of 6 against the single turret, choose to attack, and the turret must then
        // die.
        play(dir, "attack 976 976\n", map("turret.map"), "-Dbasilbot.frameLimit=1500");
        assertTrue(live(dir, "log.txt").contains("FIGHT: cluster of 6 vs 1 enemy -> attack"), live(dir, "log.txt"));
        assertTrue(live(dir, "ledger-events.txt").contains("KILLED Missile_Turret"), live(dir, "ledger-events.txt"));
    }

    @Test
    void anAttackOnARememberedBuildingGoesToWhereItWasSeen(@TempDir Path dir) throws Exception {
        // At 0:40 the Zerglings are ordered at unit #21 by id; the log must show that the order
        // was resolved to its remembered position [1328, 352], and the kill of Supply_Depot#21
        // shows they went there.
        play(dir, "at 0:40 -> order type=ling attack #21\n", map("remembered.map"), "-Dbasilbot.frameLimit=3000");
        assertTrue(live(dir, "log.txt").contains("order type=ling attack remembered #21 [1328, 352] -> 2/2"), live(dir, "log.txt"));
        assertTrue(live(dir, "ledger-events.txt").contains("KILLED Supply_Depot#21"), live(dir, "ledger-events.txt"));
    }

    @Test
    void anEnemyAtTheSiteHoldsTheExpansionUnlessTheArmyCanClearIt(@TempDir Path dir) throws Exception {
        // Two short games run in the same directory: on guarded.map an enemy Marine near the site
        // holds expansions for 20 s, while on escorted.map the army, valued at 250, is sent to
        // clear it.
        play(dir, "expand\n", map("guarded.map"), "-Dbasilbot.frameLimit=600");
        assertTrue(live(dir, "log.txt").contains("expand: enemy Marine near [10, 39] -- holding expansions 20s"),
                live(dir, "log.txt"));
        play(dir, "expand\n", map("escorted.map"), "-Dbasilbot.frameLimit=600");
        assertTrue(live(dir, "log.txt").contains("-- sending army (value 250) to clear it"), live(dir, "log.txt"));
    }
}
