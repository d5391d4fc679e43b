/*
 * Runs a fixed list of small fights through CombatSim, prints one line per fight and exits with
 * the number of fights called the wrong way. Each fight builds a fresh sim, places both sides in
 * grids, runs it, and reads a non-negative score as attack.
 */
package net.zennoto.tools;

import bwapi.UnitType;

import net.zennoto.live.CombatSim;

/**
 * Checks the combat sim against fights whose outcome is not in dispute.
 *
 * <p>Exit status is the number of fights called the wrong way.
 */
public final class SimCheck {

    /**
     * Incremented by fight and read by main as the exit status.
     */
    private static int failures = 0;

    public static void main(String[] args) {
        // name, ours, theirs, expected (+1 attack, -1 retreat)
        fight("8 ling vs 4 zealot", UnitType.Zerg_Zergling, 8, UnitType.Protoss_Zealot, 4, -1);
        fight("24 ling vs 4 zealot", UnitType.Zerg_Zergling, 24, UnitType.Protoss_Zealot, 4, 1);
        fight("8 hydra vs 8 ling", UnitType.Zerg_Hydralisk, 8, UnitType.Zerg_Zergling, 8, 1);
        fight("4 ling vs 12 ling", UnitType.Zerg_Zergling, 4, UnitType.Zerg_Zergling, 12, -1);
        fight("12 ling vs 4 ling", UnitType.Zerg_Zergling, 12, UnitType.Zerg_Zergling, 4, 1);
        fight("6 ling vs 2 sunken", UnitType.Zerg_Zergling, 6, UnitType.Zerg_Sunken_Colony, 2, -1);
        fight("12 hydra vs 1 cannon", UnitType.Zerg_Hydralisk, 12, UnitType.Protoss_Photon_Cannon, 1, +1);
        fight("6 marine vs 12 ling", UnitType.Terran_Marine, 6, UnitType.Zerg_Zergling, 12, -1);
        // With zero Drones no enemy is added, so a zero score still passes as attack through the
        // rule at the check below.
        fight("4 ling vs nothing armed", UnitType.Zerg_Zergling, 4, UnitType.Zerg_Drone, 0, +1);
        System.out.println(failures == 0 ? "OK -- every fight called the expected way"
                : failures + " fight(s) called the WRONG way");
        System.exit(failures);
    }

    private static void fight(String name, UnitType a, int na, UnitType b, int nb, int expected) {
        CombatSim sim = new CombatSim();
        for (int i = 0; i < na; i += 1) {
            // Rows of six, 20 pixels apart: unit 7 goes to (1020, 1020).
            sim.addOursType(a, 1000 + (i % 6) * 20, 1000 + (i / 6) * 20);
        }
        for (int i = 0; i < nb; i += 1) {
            // The enemy grid starts 192 pixels further along y than ours.
            sim.addTheirs(b, 1000 + (i % 6) * 20, 1192 + (i / 6) * 20, null);
        }
        double score = sim.run();
        // A zero score counts as attack: expected +1 passes, expected -1 fails.
        boolean ok = (int) Math.signum(score) == expected || expected > 0 && score >= 0;
        if (!ok) {
            failures += 1;
        }
        System.out.printf("  %-26s score %+8.1f  -> %-9s %s%n", name, score, score >= 0 ? "attack" : "fall back",
                ok ? "ok" : "WRONG (expected " + (expected > 0 ? "attack" : "fall back") + ")");
    }
}
