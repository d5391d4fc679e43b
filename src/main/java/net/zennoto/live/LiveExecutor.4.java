package net.zennoto.live;

import bwapi.Game;
import bwapi.Player;
import bwapi.Position;
import bwapi.TilePosition;
import bwapi.Unit;
import bwapi.UnitType;
import bwapi.WeaponType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * This file shows part of the class LiveExecutor. The rest of the class lives in other files.
 * This part handles the scouting worker, home defence by pulling workers to fight,
 * and mineral-line management (gathering, balancing and transferring workers between bases).
 *
 * Members used here but declared elsewhere in the class:
 *   private int interruptCost(Unit u)
 *   private boolean operatorOwned(int id)
 *   private boolean reserved(Unit u)
 *   private Unit enemyFighterNear(Position at, int px)
 */
public final class LiveExecutor {
    private final Game game;
    private final Player self;
    private final LiveControl live;

    private Unit pendingBuilder = null;

    /** Per-unit control state, kept in modes by unit id. */
    private static final class Mode {
        String name;
        boolean manualControl;

        final List<Position> waypoints = new java.util.ArrayList<>();

        int leg;
        boolean attackMove;
        boolean warned;
        boolean preempt;

        boolean acting;
        String micro = "none";

        UnitType buildType;
        int buildOrderFrame;

        Position dest;

        int lastProgressFrame;
        double lastDist = Double.MAX_VALUE;
        Position lastPos;

        int lastMoveFrame;

        boolean stuckReported;

        Mode(String name) { this.name = name; }
    }
    private final java.util.Map<Integer, Mode> modes = new java.util.LinkedHashMap<>();

    /** A queued job for a worker; assignee is the worker's id, -1 while unassigned. */
    private static final class Task {
        final String verb;
        final UnitType what;
        final TilePosition tile;
        final Position where;
        final int targetId;
        int assignee = -1;
        int assignedFrame;
        int satisfiedCount = -1;
        TilePosition chosen;
        int affordableFrames;
        Task(String verb, UnitType what, TilePosition tile, Position where, int targetId)
        { this.verb = verb; this.what = what; this.tile = tile; this.where = where; this.targetId = targetId; }
    }
    private final java.util.List<Task> tasks = new java.util.ArrayList<>();

    /** The scout; home defence leaves it alone. */
    private Unit scout = null;

    /** The worker sent to expand; kept out of mining and home defence. */
    private Unit expandDrone = null;
    private final RaceKit kit;

    /** The scouting worker and its progress. */
    private Unit workerScout = null;
    private int workerScoutStart = 0;
    /**
     * Frame the circling began, or -1 while the scout is still walking to the enemy start.
     */
    private int workerScoutCircleStart = -1;
    private int workerScoutLeg = 0;

    /** Send a worker to find the enemy: it heads for the nearest unexplored candidate start,
     *  circles the enemy start once it is known, and comes home when hurt, done looking, the
     *  enemy plan is seen or time runs out, saying why. */
    private void runWorkerScout() {
        int now = game.getFrameCount();

        if (live.consumeWorkerScout() && workerScout == null) {
            Unit best = null;
            int bestCost = Integer.MAX_VALUE;
            for (Unit d : self.getUnits())
                if (d.getType() == kit.worker() && d.isCompleted()) {
                    int c = interruptCost(d);
                    if (c < bestCost) { bestCost = c; best = d; }
                }
            // A candidate whose interrupt cost is Integer.MAX_VALUE is never picked, so if every
            // worker costs that much no scout is sent this call.
            if (best != null && bestCost != Integer.MAX_VALUE) {
                workerScout = best; workerScoutStart = now;
                workerScoutCircleStart = -1; workerScoutLeg = 0;
                Mode m = new Mode("scout");
                m.manualControl = true;
                modes.put(best.getID(), m);
                live.note("scout: " + LiveControl.shortName(kit.worker()) + "#" + best.getID()
                    + " heading for the enemy base");
            }
        }
        // The request is taken on any frame, but the scout is steered only every eighth frame.
        if (workerScout == null || now % 8 != 0) return;

        if (!workerScout.exists()) {
            live.note("scout: the worker scout died");
            // The dead unit's id is still read here so its mode entry can be dropped before the
            // reference is cleared.
            modes.remove(workerScout.getID()); workerScout = null;
            return;
        }
        // Hurt means below 60% of full hit points plus shields; a worker with 40 hit points and no
        // shields turns back under 24.
        boolean hurt = workerScout.getHitPoints() + workerScout.getShields()
            < 0.6 * (kit.worker().maxHitPoints() + kit.worker().maxShields());
        // 480 frames after arriving is one lap; 3600 frames from the start is the overall time
        // limit.
        boolean lapDone = workerScoutCircleStart >= 0 && now - workerScoutCircleStart > 480;
        if (hurt || lapDone || live.enemy().plan().locks() || now - workerScoutStart > 3600) {
            live.note("scout: coming home ("
                + (hurt ? "hurt" : lapDone ? "looked around"
                   : live.enemy().plan().locks() ? "plan seen: " + live.enemy().plan().word : "timed out") + ")");
            modes.remove(workerScout.getID());
            Unit patch = null;
            int bestD = Integer.MAX_VALUE;
            for (Unit m : game.getMinerals()) {
                // Picks the mineral patch nearest our own start location, so a returning scout
                // mines at the main base whatever base it left from.
                int dd = m.getDistance(self.getStartLocation().toPosition());
                if (dd < bestD) { bestD = dd; patch = m; }
            }
            if (patch != null) workerScout.gather(patch);
            else workerScout.move(self.getStartLocation().toPosition());
            workerScout = null;
            return;
        }

        TilePosition start = live.enemy().enemyStart();
        if (start == null) {
            // Enemy start unknown: head for the nearest unexplored candidate start.
            TilePosition next = null; double nd = Double.MAX_VALUE;
            for (TilePosition st : live.enemy().candidateStarts())
                if (!game.isExplored(st)) {
                    double dd = workerScout.getDistance(st.toPosition());
                    if (dd < nd) { nd = dd; next = st; }
                }
            if (next == null) return;
            // A new move is issued only when the current order is missing or aims more than 64
            // pixels away, so the order is not re-sent every eighth frame.
            if (workerScout.getOrderTargetPosition() == null
                || workerScout.getOrderTargetPosition().getDistance(next.toPosition()) > 64)
                workerScout.move(next.toPosition());
            return;
        }
        // Walk to the enemy start, then circle it in eight legs of radius seven tiles.
        TilePosition ct = start;
        // The circle centre is the start tile shifted 64 by 48 pixels, 2 by 1.5 tiles from the
        // tile's top-left corner.
        Position c = new Position(ct.toPosition().getX() + 64, ct.toPosition().getY() + 48);
        if (workerScoutCircleStart < 0) {
            // Circling starts once the scout is within 256 pixels, 8 tiles, of the centre.
            if (workerScout.getDistance(c) > 256) { workerScout.move(c); return; }
            workerScoutCircleStart = now;
        }
        // Leg k sits at k times 45 degrees on a 224-pixel radius; leg 2 lies straight below the
        // centre, since y grows downward.
        double a = workerScoutLeg * Math.PI / 4;
        Position wp = new Position(c.getX() + (int) (Math.cos(a) * 7 * 32),
            c.getY() + (int) (Math.sin(a) * 7 * 32));
        // The scout moves on when its waypoint is off the map, within 64 pixels, or it has
        // stopped; an off-map next waypoint is skipped, and the check comes round again eight
        // frames later.
        if (!wp.isValid(game) || workerScout.getDistance(wp) < 64 || workerScout.isIdle()) {
            workerScoutLeg = (workerScoutLeg + 1) % 8;
            a = workerScoutLeg * Math.PI / 4;
            wp = new Position(c.getX() + (int) (Math.cos(a) * 7 * 32),
                c.getY() + (int) (Math.sin(a) * 7 * 32));
            if (wp.isValid(game)) workerScout.move(wp);
        }
    }

    /**
     * Each switch is on unless its system property is set to "false" in any case; any other value
     * leaves it on.
     */
    private static final boolean GAS_GUARD =
        !"false".equalsIgnoreCase(System.getProperty("basilbot.gasGuard", "true"));

    private static final boolean SUPPLY_AHEAD =
        !"false".equalsIgnoreCase(System.getProperty("basilbot.supplyAhead", "true"));
    private int lastSupplyOrderFrame = -100;

    private static final boolean GAS_BALANCE =
        !"false".equalsIgnoreCase(System.getProperty("basilbot.gasBalance", "true"));
    private boolean gasPaused = false;

    /** Pull workers to fight when enemies are at our base. */
    private static final boolean HOME_DEFENSE =
        !"false".equalsIgnoreCase(System.getProperty("basilbot.homeDefense", "true"));
    private static final int DEFENSE_RADIUS = 448;   // ~14 tiles: around our own depots
    private final java.util.Set<Integer> defendingDrones = new java.util.HashSet<>();
    private int lastDefenseNoteSize = -1;

    /** Sends nearby army and, against a worker rush, pulled workers at enemies near our depots.
     *  Returns the army units left free. */
    private java.util.List<Unit> homeDefense(java.util.List<Unit> army, java.util.List<Unit> drones) {
        java.util.List<Unit> depots = new java.util.ArrayList<>();
        for (Unit u : self.getUnits()) if (u.getType().isResourceDepot()) depots.add(u);

        java.util.List<Unit> threats = new java.util.ArrayList<>();
        int enemyValue = 0;
        boolean attacking = false;
        for (Unit e : game.enemy().getUnits()) {
            // Only visible, existing ground units count, and buildings and units without a ground
            // weapon are skipped below.
            if (!e.isVisible() || !e.exists() || e.isFlying()) continue;   // ground threats only
            UnitType t = e.getType();
            if (t.isBuilding()) continue;
            if (t.groundWeapon() == WeaponType.None) continue;
            boolean near = false;
            for (Unit d : depots) if (d.getDistance(e) <= DEFENSE_RADIUS) { near = true; break; }
            if (!near) continue;
            threats.add(e);
            enemyValue += unitValue(t);
            // The threat counts as attacking if any invader is attacking or has one of our units
            // as its order target.
            if (e.isAttacking() || (e.getOrderTarget() != null && e.getOrderTarget().getPlayer() == self))
                attacking = true;
        }
        // With no threat every pulled worker is released, and the whole army is returned free.
        if (threats.isEmpty()) { releaseDrones(); return army; }

        // A lone worker that is not attacking is only a scout.
        if (threats.size() == 1 && threats.get(0).getType().isWorker() && !attacking) {
            releaseDrones();
            return army;
        }

        Position centre = centreOf(threats);
        java.util.List<Unit> free = new java.util.ArrayList<>();
        int ourValue = 0;
        for (Unit u : army) {
            // Units that are the scout, flying, unable to hit ground, or over 960 pixels from the
            // threat centre stay free; the rest are committed to the fight and left out of the
            // returned list.
            if (u.equals(scout) || u.isFlying() || u.getType().groundWeapon() == WeaponType.None
                || u.getDistance(centre) > 960) { free.add(u); continue; }
            ourValue += unitValue(u.getType());
            engage(u, threats);
        }
        // Completed static defence near the fight counts as 200 each.
        for (Unit s : self.getUnits())
            if (s.getType() == kit.defence() && s.isCompleted() && s.getDistance(centre) <= 288)
                ourValue += 200;
        // A threat that is mostly workers is answered with workers, in proportion to its value.
        int workerValue = 0;
        for (Unit e : threats) if (e.getType().isWorker()) workerValue += e.getType().mineralPrice();
        // Workers count at their mineral price; for example, five workers at 50 make 250 out of a
        // 400 total value, which is a worker rush.
        boolean workerRush = workerValue * 2 >= enemyValue;   // at least half the threat value is workers
        int need = 0;
        if (attacking && workerRush && enemyValue > ourValue) {
            int perDrone = kit.worker().mineralPrice();
            // Pulls enough workers to beat the invaders by 30%: invaders worth 300 against 100 of
            // ours need ceil((390 - 100) / 50) = 6 workers at 50 minerals each.
            need = (int) Math.ceil((enemyValue * 1.3 - ourValue) / perDrone);
            // Capped at three quarters of the worker list, rounded down; with 9 workers at most 6
            // are pulled.
            need = Math.min(need, (int) (drones.size() * 0.75));
        }
        // Drop dead defenders and release those beyond what is needed.
        defendingDrones.removeIf(id -> {
            Unit d = game.getUnit(id); return d == null || !d.exists(); });
        // When need falls, as it does once the rush rule stops holding, the surplus defenders are
        // released.
        if (defendingDrones.size() > need)
            releaseDrones(defendingDrones.size() - need);
        // Recruit the nearest free workers: not building, not expanding, not operator-owned, not on a task.
        if (defendingDrones.size() < need) {
            java.util.List<Unit> candidates = new java.util.ArrayList<>();
            for (Unit d : drones) {
                if (defendingDrones.contains(d.getID()) || d.isConstructing() || d.equals(expandDrone)
                    || d.equals(pendingBuilder) || operatorOwned(d.getID())) continue;
                boolean onTask = false;
                for (Task t : tasks) if (t.assignee == d.getID()) { onTask = true; break; }
                if (onTask) continue;
                candidates.add(d);
            }
            // The closest workers to the threat centre are recruited first.
            candidates.sort(java.util.Comparator.comparingDouble(d -> d.getDistance(centre)));
            for (int i = 0; i < candidates.size() && defendingDrones.size() < need; i++)
                defendingDrones.add(candidates.get(i).getID());
        }
        for (Integer id : defendingDrones) {
            Unit d = game.getUnit(id);
            if (d != null && d.exists()) engage(d, threats);
        }
        // A note is logged only when the number of pulled workers changes, so a lasting fight does
        // not repeat it every frame.
        if (defendingDrones.size() != lastDefenseNoteSize) {
            live.note("DEFENCE: " + threats.size() + " enemy (value " + enemyValue + ") at our base"
                + (attacking ? ", attacking" : "")
                + "; defending value " + ourValue + "; " + defendingDrones.size()
                + " " + LiveControl.shortName(kit.worker()) + "(s) pulled");
            lastDefenseNoteSize = defendingDrones.size();
        }
        return free;
    }

    /** Mineral plus gas cost; units that hatch two per egg count half. */
    private static int unitValue(UnitType t) {
        int v = t.mineralPrice() + t.gasPrice();
        // Integer halving: a 75-cost pair is valued 37 each.
        return t.isTwoUnitsInOneEgg() ? v / 2 : v;
    }

    /** Send a defender at the nearest invader, unless it is already attacking one. */
    private void engage(Unit u, java.util.List<Unit> threats) {
        Unit cur = u.getOrderTarget();
        // A defender already attacking one of the threats keeps its target, so repeated calls do
        // not reset its attack.
        if (cur != null && threats.contains(cur) && u.isAttacking()) return;
        Unit best = null; double bd = Double.MAX_VALUE;
        for (Unit e : threats) {
            double d = u.getDistance(e);
            if (d < bd) { bd = d; best = e; }
        }
        // The attack order is re-sent only when the nearest threat differs from the current
        // target.
        if (best != null && !best.equals(cur)) u.attack(best);
    }

    private void releaseDrones() { releaseDrones(defendingDrones.size()); }

    /** Release up to n defenders and stop them. */
    private void releaseDrones(int n) {
        java.util.Iterator<Integer> it = defendingDrones.iterator();
        // n is checked after hasNext, so n is not decremented once the set runs out; n of zero or
        // less releases nobody.
        while (it.hasNext() && n-- > 0) {
            Unit d = game.getUnit(it.next());
            it.remove();
            if (d != null && d.exists()) d.stop();
        }
        // The all-clear note is logged only if workers had been pulled since the last one.
        if (defendingDrones.isEmpty()) {
            if (lastDefenseNoteSize > 0) live.note("DEFENCE: base clear, workers back to mining");
            lastDefenseNoteSize = 0;
        }
    }

    /**
     * Needs a non-empty list, since an empty one divides by zero; the only call comes after the
     * empty case has returned. Sums are long so many large coordinates do not overflow.
     */
    private static Position centreOf(java.util.List<Unit> us) {
        long x = 0, y = 0;
        for (Unit u : us) { x += u.getX(); y += u.getY(); }
        return new Position((int) (x / us.size()), (int) (y / us.size()));
    }

    /** Send idle workers to mine, skipping the expansion worker, defenders and reserved ones. */
    private void keepMining(java.util.List<Unit> idleDrones) {
        for (Unit d : idleDrones) {
            if (d.equals(expandDrone) || defendingDrones.contains(d.getID()) || reserved(d)) continue;
            // Prefer the least saturated patch when balancing is on; otherwise the nearest patch.
            Unit best = MINERAL_BALANCE ? leastSaturatedPatch(d) : null;
            if (best == null) {
                int bestD = Integer.MAX_VALUE;
                for (Unit m : game.getMinerals()) {
                    int dist = d.getDistance(m);
                    if (dist < bestD) { bestD = dist; best = m; }
                }
            }
            if (best != null) d.gather(best);
        }
        // Workers are moved between bases at most once every 240 frames, and only on a frame when
        // this runs.
        if (MINERAL_BALANCE && game.getFrameCount() % 240 == 0) transferWorkers();
    }

    // ── even mining across bases ──

    /** Spread mining over our bases instead of sending workers to the nearest patch. */
    private static final boolean MINERAL_BALANCE =
        !"false".equalsIgnoreCase(System.getProperty("basilbot.mineralBalance", "true"));

    /** Mineral patches within 320 of a depot. */
    private java.util.List<Unit> patchesOf(Unit depot) {
        java.util.List<Unit> out = new java.util.ArrayList<>();
        for (Unit m : game.getMinerals())
            if (m.getDistance(depot) <= 320) out.add(m);
        return out;
    }

    /** Mining workers per base: each is counted at the depot nearest its patch, if within 384. */
    private Map<Integer, Integer> minersPerBase(java.util.List<Unit> depots) {
        Map<Integer, Integer> n = new java.util.HashMap<>();
        for (Unit w : self.getUnits()) {
            if (w.getType() != kit.worker() || !w.isGatheringMinerals()) continue;
            // Uses the current target, or else the order target, or else the worker's own spot, to
            // place the miner at a base.
            Unit t = w.getTarget() != null ? w.getTarget() : w.getOrderTarget();
            Position at = t != null ? t.getPosition() : w.getPosition();
            Unit near = null; double nd = Double.MAX_VALUE;
            for (Unit d : depots) {
                double dd = d.getDistance(at);
                if (dd < nd) { nd = dd; near = d; }
            }
            if (near != null && nd <= 384) n.merge(near.getID(), 1, Integer::sum);
        }
        return n;
    }

    /** Depots with no enemy fighter near; with none safe, the first depot alone. */
    private java.util.List<Unit> safeDepots(java.util.List<Unit> depots) {
        // With one depot or none, the list is returned unchanged without checking for enemies.
        if (depots.size() <= 1) return depots;
        java.util.List<Unit> safe = new java.util.ArrayList<>();
        for (Unit d : depots)
            if (enemyFighterNear(d.getPosition(), 384) == null) safe.add(d);
        // If enemies are near every depot, the first depot is still used so mining goes on.
        return safe.isEmpty() ? depots.subList(0, 1) : safe;
    }

    /** Ready resource depots, one per neighbourhood (within 384 of each other). */
    private java.util.List<Unit> readyDepots() {
        java.util.List<Unit> out = new java.util.ArrayList<>();
        for (Unit u : self.getUnits()) {
            if (!u.getType().isResourceDepot() || !Bases.ready(u)) continue;
            boolean same = false;
            // A depot within 384 of one already kept is taken as the same base, so only the first
            // one found counts.
            for (Unit o : out) if (o.getDistance(u) <= 384) { same = true; break; }
            if (!same) out.add(u);
        }
        return out;
    }

    /** The patch with the fewest workers (nearer the depot on ties) at the nearest safe base
     *  below two workers per patch, else at the nearest safe base with patches. */
    private Unit leastSaturatedPatch(Unit worker) {
        java.util.List<Unit> depots = safeDepots(readyDepots());
        if (depots.isEmpty()) return null;
        Map<Integer, Integer> miners = minersPerBase(depots);
        java.util.List<Unit> byDistance = new java.util.ArrayList<>(depots);
        byDistance.sort(java.util.Comparator.comparingDouble(d -> worker.getDistance(d)));
        Unit bestDepot = null; java.util.List<Unit> bestPatches = null;
        for (Unit d : byDistance) {
            java.util.List<Unit> patches = patchesOf(d);
            if (patches.isEmpty()) continue;       // no minerals left here
            // The nearest base with minerals is kept as the fallback; the loop stops at the first
            // base below two miners per patch.
            if (bestDepot == null) { bestDepot = d; bestPatches = patches; }   // fallback: nearest with minerals
            if (miners.getOrDefault(d.getID(), 0) < 2 * patches.size()) {
                bestDepot = d; bestPatches = patches; break;
            }
        }
        if (bestDepot == null) return null;
        Map<Integer, Integer> perPatch = new HashMap<>();
        for (Unit w : self.getUnits())
            if (w.getType() == kit.worker() && w.isGatheringMinerals()) {
                Unit t = w.getTarget() != null ? w.getTarget() : w.getOrderTarget();
                if (t != null) perPatch.merge(t.getID(), 1, Integer::sum);
            }
        Unit best = null; int fewest = Integer.MAX_VALUE;
        for (Unit m : bestPatches) {
            int c = perPatch.getOrDefault(m.getID(), 0);
            // On equal counts the patch nearer the depot wins; the first patch is always taken,
            // since fewest starts at the maximum.
            if (c < fewest || (c == fewest && best != null
                && m.getDistance(bestDepot) < best.getDistance(bestDepot))) {
                fewest = c; best = m;
            }
        }
        return best;
    }

    /** Move up to four workers from the most over-saturated base to the least saturated one. */
    private void transferWorkers() {
        java.util.List<Unit> depots = safeDepots(readyDepots());
        if (depots.size() < 2) return;
        Map<Integer, Integer> miners = minersPerBase(depots);

        Unit rich = null, poor = null; double richR = 0, poorR = Double.MAX_VALUE;
        Map<Integer, Integer> patchCount = new HashMap<>();
        for (Unit d : depots) {
            int p = patchesOf(d).size();
            if (p == 0) continue;
            patchCount.put(d.getID(), p);
            double r = (double) miners.getOrDefault(d.getID(), 0) / p;
            if (r > richR) { richR = r; rich = d; }
            if (r < poorR) { poorR = r; poor = d; }
        }
        if (rich == null || poor == null || rich == poor) return;
        // Moves only when one base is above two per patch and another below it; for example, 20
        // miners on 8 patches (2.5) and 6 on 8 patches (0.75) give a surplus of 4 and room for 10,
        // so 4 move.
        if (richR <= 2.0 || poorR >= 2.0) return;   // only move toward the 2-per-patch cap, never past it

        int surplus = miners.getOrDefault(rich.getID(), 0) - 2 * patchCount.get(rich.getID());
        int room    = 2 * patchCount.get(poor.getID()) - miners.getOrDefault(poor.getID(), 0);
        int move = Math.min(4, Math.min(surplus, room));
        if (move <= 0) return;

        java.util.List<Unit> poorPatches = patchesOf(poor);
        int moved = 0, i = 0;
        for (Unit w : self.getUnits()) {
            if (moved >= move) break;
            // Workers carrying minerals are left alone so no load is lost in the move, and
            // reserved or defending workers are skipped.
            if (w.getType() == kit.worker() && w.isGatheringMinerals() && !w.isCarryingMinerals()
                && !reserved(w) && !defendingDrones.contains(w.getID()) && w.getDistance(rich) <= 384) {
                // Moved workers are spread round-robin over the poorer base's patches.
                w.gather(poorPatches.get(i++ % poorPatches.size()));
                moved++;
            }
        }
        if (moved > 0) live.note("workers: " + moved + " moved to the base at " + poor.getTilePosition()
            + String.format(" (%.1f vs %.1f per patch)", richR, poorR));
    }

}
