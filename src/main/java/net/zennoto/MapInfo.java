package net.zennoto;

import bwapi.Game;
import bwapi.Position;
import bwapi.TilePosition;
import bwapi.Unit;

import bwem.BWEM;
import bwem.BWMap;
import bwem.Base;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * BWEM wrapper for expansion placement.
 *
 *   1. {@link #main()} is the base nearest to our start tile.
 *   2. {@link #natural()} is the first expansion picked from the main.
 *   3. {@link #nextExpansion} is the nearest mineral-bearing base by ground
 *      that is not taken, is reachable by ground, and has no enemy building near it.
 */
public final class MapInfo {

    private final Game game;
    private final TilePosition mainTile;

	private BWMap map;
    private Base main;
    private Base natural;

    public MapInfo(Game game, TilePosition mainTile) {
        this.game = game;
        this.mainTile = mainTile;
        // This builds its own BWEM map, apart from any instance the bot holds.
        try {
            BWEM bwem = new BWEM(game);
            bwem.initialize();
            this.map = bwem.getMap();
            // main = nearest base to our spawn
            this.main = nearestBase(mainTile.toPosition());
            // The natural depends on main; both are null when BWEM fails, and ready() then reports
            // false.
            this.natural = pickNatural();
        } catch (Throwable t) {
            // Expansions will be skipped rather than crash the bot.
        	System.out.println("MapInfo: BWEM failed, expansions disabled: " + t);
            // main and natural are not reset here; ready() returns false on the null map alone.
            this.map = null;
        }
    }

    public boolean ready() { return map != null && main != null; }

    /** Our home Base. */
    public Base main() { return main; }

    /** The first expansion from the main, or null. */
    public Base natural() { return natural; }

    /** Ground path length in pixels, or -1 when with no ground path — the
     *  gate that keeps us off other islands */
    public int groundDistance(Position a, Position b) {
        if (map == null) return -1;
        int d = map.getPathLength(a, b);
        // Any negative path length from BWEM, meaning no ground path, comes back as -1.
        return d < 0 ? -1 : d;
    }

    /**
     * The next base to expand to: ground-connected, mineral-bearing, free,
     * and nearest by ground to the main. Pass the taken set (tile positions
     * we already hold); bases with enemy buildings near them are excluded too.
     */
    public Base nextExpansion(List<TilePosition> taken) {
        if (!ready()) return null;
        Position from = main.getCenter();
        List<Base> candidates = new ArrayList<Base>();
        for (Base b : map.getBases()) {
            if (b.getMinerals().isEmpty()) continue;            // not an expansion target
            if (isTaken(b, taken)) continue;                    // already ours
            // Checked before sorting so the comparator never sees an unreachable base's -1.
            if (groundDistance(from, b.getCenter()) < 0) continue; // other island
            if (enemyBuildingNear(b)) continue;                 // held by the enemy
            candidates.add(b);
        }
        // Distances are recomputed for each comparison; ties keep BWEM's base order, because the
        // sort is stable.
        candidates.sort(Comparator.comparingInt(b -> groundDistance(from, b.getCenter())));

        if (candidates.isEmpty()) return null;
        return candidates.get(0);
    }

    private Base pickNatural() {
        if (map == null || main == null) return null;
        List<TilePosition> taken = new ArrayList<TilePosition>();
        // The main counts as taken so the natural is never the main itself.
        taken.add(mainTile);
        return nextExpansion(taken);
    }

    private Base nearestBase(Position p) {
        Base best = null;
        int bestD = Integer.MAX_VALUE;
        for (Base b : map.getBases()) {
            // Straight-line distance, not ground distance: the main is just the base centre
            // closest to the start.
            int d = (int) b.getCenter().getDistance(p);
            if (d < bestD) { bestD = d; best = b; }
        }
        return best;
    }

    /** A base counts as taken when a taken tile lies within 6 tiles of its location. */
    private static boolean isTaken(Base b, List<TilePosition> taken) {
        for (TilePosition t : taken)
            if (t.getDistance(b.getLocation()) < 6) return true;
        return false;
    }

    private boolean enemyBuildingNear(Base b) {
        if (game.enemy() == null) return false;
        for (Unit u : game.enemy().getUnits())
            if (u.getType().isBuilding()
                    && u.getPosition().getDistance(b.getCenter()) < 320) return true;
        return false;
    }
}
