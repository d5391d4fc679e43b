/*
 * Builds a CombatSim directly and checks the sign of run(); the messages read a negative result as
 * the enemy side winning.
 */
package net.zennoto.live;

import static org.junit.jupiter.api.Assertions.assertTrue;

import bwapi.UnitType;

import org.junit.jupiter.api.Test;

/** Fights that a multi-hit volley decides: a Zealot's two blades, a Bunker's four Marines. */
class CombatSimTest {

    /**
     * Our units stand in rows of six, 20 apart, from 1000,1000; theirs stand in one row at y=1192,
     * 192 further on, so 5 Zerglings fill part of one row.
     */
    private static double fight(UnitType ours, int n, UnitType theirs, int m) {
        CombatSim sim = new CombatSim();
        for (int i = 0; i < n; i++) sim.addOursType(ours, 1000 + (i % 6) * 20, 1000 + (i / 6) * 20);
        for (int i = 0; i < m; i++) sim.addTheirs(theirs, 1000 + i * 20, 1192, null);
        return sim.run();
    }

    @Test
    void everyHitOfAVolleyCounts() {
        assertTrue(fight(UnitType.Zerg_Zergling, 5, UnitType.Protoss_Zealot, 2) < 0, "2 Zealots beat 5 Zerglings");
        assertTrue(fight(UnitType.Terran_Marine, 4, UnitType.Terran_Bunker, 1) < 0, "a manned Bunker beats 4 Marines");
    }
}
