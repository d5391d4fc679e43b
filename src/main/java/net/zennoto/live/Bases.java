package net.zennoto.live;

import bwapi.Game;
import bwapi.Player;
import bwapi.Unit;
import bwapi.UnitType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The planner's view of its bases. Depots within {@value #SAME_BASE_PX}px of
 * each other count as one base.
 */
public final class Bases {
    /** Depots or patches within this distance belong to the same base. */
    public static final int SAME_BASE_PX = 384;
    /** A base with fewer minerals left than this counts as mined out. */
    public static final int MINED_OUT_BELOW = 1500;

    private Bases() {}

    /** Complete, or a lair or hive (morphing from an already complete hatchery). */
    public static boolean ready(Unit u) {
        UnitType t = u.getType();
        return u.isCompleted() || t == UnitType.Zerg_Lair || t == UnitType.Zerg_Hive;
    }

    // last known remaining mineral count per patch ID, used while the patch is in fog
    private static final Map<Integer, Integer> lastSeen = new HashMap<>();
    private static int lastFrame = -1;

    private static int remaining(Game game, Unit m) {
        // A frame count lower than the last call means a new game, so remembered counts from the
        // old game are dropped.
        if (game.getFrameCount() < lastFrame) lastSeen.clear();
        lastFrame = game.getFrameCount();
        if (m.exists() && m.isVisible()) {
            lastSeen.put(m.getID(), m.getResources());
            return m.getResources();
        }
        // the patch's tile is visible but the patch is not: it is mined out
        if (game.isVisible(m.getInitialTilePosition())) return 0;
        // A patch never seen falls back to its starting amount.
        return lastSeen.getOrDefault(m.getID(), m.getInitialResources());
    }

    private static boolean nearDepot(Unit m, Unit depot) {
        // Distance is measured from the patch's initial position, so a mined-out patch that no
        // longer exists still maps to its base.
        return m.getInitialPosition().getDistance(depot.getPosition()) <= SAME_BASE_PX;
    }

    /** Minerals remaining in patches within {@value #SAME_BASE_PX}px of this depot. */
    public static int mineralsLeft(Game game, Unit depot) {
        int sum = 0;
        for (Unit m : game.getStaticMinerals()) {
            if (nearDepot(m, depot)) sum += remaining(game, m);
        }
        return sum;
    }

    /** Mineral patches within {@value #SAME_BASE_PX}px of this depot that hold anything. */
    public static int patchCount(Game game, Unit depot) {
        int n = 0;
        for (Unit m : game.getStaticMinerals()) if (nearDepot(m, depot) && remaining(game, m) > 0) n++;
        return n;
    }

    /** Bases not mined out, each location counted once ({@value #SAME_BASE_PX}px dedup). */
    public static int countMining(Game game, Player self, boolean completedOnly) {
        // The first depot found at a location represents it. Later depots within the distance of
        // any counted one are skipped.
        List<Unit> counted = new ArrayList<>();
        for (Unit u : self.getUnits()) {
            if (!u.getType().isResourceDepot()) continue;
            if (completedOnly && !ready(u)) continue;                 // morphing lairs and hives still count
            // The mined-out test uses each depot's own patch sum, so a mined-out depot never
            // blocks a live depot at the same location.
            if (mineralsLeft(game, u) < MINED_OUT_BELOW) continue;    // mined out
            boolean same = false;
            for (Unit c : counted) if (c.getDistance(u) <= SAME_BASE_PX) { same = true; break; }
            if (!same) counted.add(u);
        }
        return counted.size();
    }

    /**
     * Bases counted once per location, regardless of minerals left. With
     * {@code completedOnly}, only complete depots and lairs or hives count.
     */
    public static int count(Player self, boolean completedOnly) {
        List<Unit> counted = new ArrayList<>();
        for (Unit u : self.getUnits()) {
            if (!u.getType().isResourceDepot()) continue;
            boolean upgrading = u.getType() == UnitType.Zerg_Lair || u.getType() == UnitType.Zerg_Hive;
            // A lair or hive counts as complete even while morphing, matching ready().
            if (completedOnly && !u.isCompleted() && !upgrading) continue;
            boolean sameAsCounted = false;
            for (Unit c : counted) if (c.getDistance(u) <= SAME_BASE_PX) { sameAsCounted = true; break; }
            if (!sameAsCounted) counted.add(u);
        }
        return counted.size();
    }
}
