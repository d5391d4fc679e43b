package net.zennoto.live;

import bwapi.Game;
import bwapi.Player;
import bwapi.Position;
import bwapi.TilePosition;
import bwapi.Unit;
import bwapi.UnitType;
import bwapi.WeaponType;

import bwem.BWEM;
import bwem.Base;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class LiveExecutor {

    private final Game game;
    private final Player self;
    private final RaceKit kit;
    private BWEM bwem;
    private final LiveControl live;

    private boolean mapPublished = false;

    /**
	 * Write the map's base locations once, as a static file.
	 */
    private void publishMap() {
        // The flag is set before writing, so even a failed write is never retried.
        if (mapPublished || bwem == null) return;
        mapPublished = true;
        StringBuilder b = new StringBuilder(2048);
        b.append("# map bases (static, written once). px/py are pixels: tile * 32.\n");
        b.append("size\t").append(game.mapWidth()).append('\t').append(game.mapHeight())
         .append('\t').append(game.mapWidth() * 32).append('\t').append(game.mapHeight() * 32)
         .append('\t').append(game.mapFileName()).append('\n');
        b.append("kind\ttileX\ttileY\tpx\tpy\tflags\n");
        for (Base base : bwem.getMap().getBases()) {
            TilePosition t = base.getLocation();
            b.append("base\t").append(t.getX()).append('\t').append(t.getY()).append('\t')
             .append(t.toPosition().getX()).append('\t')
             .append(t.toPosition().getY()).append('\t')
             .append(base.isStartingLocation() ? "start" : "-")
             .append(t.equals(self.getStartLocation()) ? " ours" : "")
             .append('\n');
        }
        live.writeStatic("map.txt", b.toString());
    }

    /** Defend with a plain move instead of an attack-move. */
    private static final boolean DEFEND_MOVE = Boolean.getBoolean("basilbot.defendMove");

    private boolean enoughArmy = true;

    private int lastProgressFrame = 0;

    /** progress = new score, new building known, or an enemy on screen. */
    private int lastKillScore = -1;
    private int lastKnownBuildings = -1;

    /** the search rotates to new targets periodically. */
    private int searchAssignFrame = -99999;
    private int searchRotation = 0;

    /** Whether the current search has already been announced. */
    private boolean searchAnnounced = false;

    /**
     * Notice progress. It counts if the kill score moved, the number of known
     * buildings changed, or an enemy is on screen now.
     */
    private void trackProgress() {
        int kills = self.getKillScore();
        int known = live.knownBuildingCount();
        boolean visible = anyEnemyVisible();
        if (visible) everSawEnemy = true;
        // A visible enemy counts as progress on every tick, so stalled cannot trigger while any
        // enemy is in sight.
        if (kills != lastKillScore || known != lastKnownBuildings || visible) {
            lastKillScore = kills;
            lastKnownBuildings = known;
            lastProgressFrame = game.getFrameCount();
            searchAnnounced = false;
        }
    }

    private boolean anyEnemyVisible() {
        if (game.enemy() == null) return false;
        for (Unit e : game.enemy().getUnits())
            if (e.isVisible() && e.exists()) return true;
        return false;
    }

    /** The attack marker's age is only meaningful while attacking. */
    private boolean everSawEnemy = false;
    private int attackSinceFrame = -1;
    private String prevStance = "";

    private boolean stalled() {
        // Stalling needs both an enemy seen at least once and an attack stance. Before first
        // contact the army keeps walking to its target instead of sweeping.
        if (!everSawEnemy || attackSinceFrame < 0) return false;
        // The clock starts at whichever is later, the last progress or entering attack, so a
        // stance change resets the 90-second (2160-frame) wait.
        int since = Math.max(lastProgressFrame, attackSinceFrame);
        return game.getFrameCount() - since > 90 * 24;
    }

    /** every place an enemy could be: all start locations except our own, plus
		every other base on the map. */
    private List<TilePosition> searchPoints() {
        List<TilePosition> out = new ArrayList<>();
        for (TilePosition t : game.getStartLocations())
            if (!t.equals(self.getStartLocation())) out.add(t);
        if (bwem != null) for (Base b : bwem.getMap().getBases()) {
            TilePosition t = b.getLocation();
            // Duplicates are skipped so one place does not take two slots in the rotation.
            if (!t.equals(self.getStartLocation()) && !out.contains(t)) out.add(t);
        }
        return out;
    }

    /**
     * Fan the army out over the search points. Each time the assignments are
     * refreshed they advance one place, so the army reaches every base in turn.
     */
    private void searchSweep(List<Unit> army) {
        List<TilePosition> points = searchPoints();
        if (points.isEmpty()) return;
        // Assignments refresh every 20 seconds (480 frames). Between refreshes, only idle units
        // get new orders.
        boolean reassign = game.getFrameCount() - searchAssignFrame > 20 * 24;
        if (reassign) {
            searchAssignFrame = game.getFrameCount();
            searchRotation++;
            // The committed target is cleared so that when progress resumes, enemyBase picks from
            // the army's position rather than the old target.
            committedTarget = null;   // pick again from where we actually stand
        }
        if (!searchAnnounced) {
            searchAnnounced = true;
            live.note("SEARCH: nothing has happened for "
                + (game.getFrameCount() - lastProgressFrame) / 24
                + "s -- fanning " + army.size() + " unit(s) out over "
                + points.size() + " location(s)");
        }
        for (int i = 0; i < army.size(); i++) {
            Unit u = army.get(i);
            if (!reassign && !u.isIdle()) continue;
            // The rotation offset shifts every unit one point per refresh. With 3 points, unit 0
            // goes to points 1, 2 and 0 over successive rotations.
            TilePosition t = points.get((i + searchRotation) % points.size());
            issueSearch(u, t.toPosition());
        }
    }

    /** Attack-move there if the unit can attack, otherwise move. */
    private void issueSearch(Unit u, Position p) {
        if (u.canAttack()) u.attack(p);
        else u.move(p);
    }

    /** per-unit memory of what we last ordered it to do ({kind, frame, frame of the last
		kind switch}), so we re-issue only when something actually changed. */
    private final java.util.Map<Integer, int[]> lastClusterOrder = new java.util.HashMap<>();
    /** smoothed attack-or-fall-back vote per unit id, so the decision doesn't flap every tick. */
    private final java.util.Map<Integer, Double> attackVote = new java.util.HashMap<>();
    private int lastClusterNote = -100000;

    private void commandArmy(List<Unit> army) {
        String stance = live.stance();

        trackProgress();
        // The attack timer starts only on the transition into attack. Staying in attack does not
        // restart it.
        if ("attack".equals(stance) && !"attack".equals(prevStance))
            attackSinceFrame = game.getFrameCount();
        prevStance = stance;

        if (army.isEmpty()) return;
        if ("attack".equals(stance)) {
            if (stalled()) { searchSweep(army); return; }
            Position target = orderedAttackPoint();
            // An ordered point, if there is one, comes before the automatic choice.
            if (target == null) target = enemyBase();
            if (target != null) {
                // announce only when the target really changes
                if (lastAttackTarget == null
                    || lastAttackTarget.getDistance(target) > 200) {
                    int heldFor = attackTargetFrame < 0 ? 0
                        : (game.getFrameCount() - attackTargetFrame) / 24;
                    live.note("target: army -> " + target
                        + (orderedAttackPoint() != null ? " (ordered)" : " (auto)")
                        + (heldFor > 0 ? " -- previous target held " + heldFor + "s" : ""));
                    lastAttackTarget = target;
                    attackTargetFrame = game.getFrameCount();
                }

                if (CLUSTER_SIM) {
                    clusterAttack(army, target);
                } else {
                    for (Unit u : army)
                        if (u.isIdle()) u.attack(target);
                }
            }
        } else if ("defend".equals(stance)) {
            Unit front = frontBase();
            Position home = front == null ? self.getStartLocation().toPosition() : front.getPosition();
            for (Unit u : army) {
                if (!u.isIdle()) continue;
                // Units already within 300 pixels of home are left alone, so the defenders do not
                // keep shuffling.
                if (u.getDistance(home) <= 300) continue;
                if (DEFEND_MOVE) u.move(home);
                else u.attack(home);
            }
        }
    }

    /** Cluster-by-cluster fight decisions; turned off with -Dbasilbot.clusterSim=false. */
    private static final boolean CLUSTER_SIM =
        !"false".equalsIgnoreCase(System.getProperty("basilbot.clusterSim", "true"));

    /**
     * Group the army into clusters and decide for each cluster whether to attack
     * or fall back. Clusters with no enemy near them gather toward a cluster
     * further forward, or head for the target.
     */
    private void clusterAttack(List<Unit> army, Position target) {
        int now = game.getFrameCount();
        // Only frames divisible by 8 run, which is three times a second at 24 fps. The 48-frame
        // staleness and 144-frame switch windows are counted in these same frames.
        if (now % 8 != 0) return; // re-evaluate fights a few times a second, not every frame
        List<List<Unit>> clusters = clusters(army, /*link*/ 192);
        // Forget attack/fall-back votes and orders for units that no longer exist.
        attackVote.keySet().removeIf(id -> { Unit u = game.getUnit(id); return u == null || !u.exists(); });
        lastClusterOrder.keySet().removeIf(id -> { Unit u = game.getUnit(id); return u == null || !u.exists(); });

        for (List<Unit> c : clusters) {
            Position cc = centreOf(c);
            // the group's vanguard: the unit nearest the target.
            Unit vanguard = c.get(0);
            // Ties keep the first unit, so the vanguard is c.get(0) when all units are equally far
            // from the target.
            for (Unit u : c) if (u.getDistance(target) < vanguard.getDistance(target)) vanguard = u;
            Unit wall = nearestOwnBase(vanguard.getPosition());

            // armed enemies near the group.
            List<Unit> enemies = new ArrayList<>();
            for (Unit e : game.enemy().getUnits()) {
                if (!e.isVisible() || !e.exists()) continue;
                UnitType t = e.getType();
                boolean armed = t.groundWeapon() != WeaponType.None || t.airWeapon() != WeaponType.None
                    || t == UnitType.Terran_Bunker || t == UnitType.Protoss_Reaver
                    || t == UnitType.Protoss_Carrier;
                if (!armed) continue;
                // Workers are armed but count only while attacking, so a mining worker next to the
                // army does not trigger a fight.
                if (t.isWorker() && !e.isAttacking()) continue; // a drone harvesting is not a threat
                boolean near = false;
                // A unit counts as near within 352 pixels, which is 256 plus 96 of extra reach.
                for (Unit u : c) if (u.getDistance(e) <= 256 + 96) {
                    near = true; break;
                }
                if (near) enemies.add(e);
            }

            if (enemies.isEmpty()) {
                // Move toward the nearest other group that is more forward.
                List<Unit> lead = null;
                double leadD = Double.MAX_VALUE;
                for (List<Unit> o : clusters) {
                    if (o == c) continue;
                    Position oc = centreOf(o);
                    // Another cluster leads only if it is at least 128 pixels closer to the target
                    // and within 1280 pixels of us. Without the 128 margin, two clusters at about
                    // the same distance could each pick the other and trade places.
                    if (oc.getDistance(target) < cc.getDistance(target) - 128 // it is forward of us
                        && oc.getDistance(cc) < leadD && oc.getDistance(cc) < 5 * 256) {
                        leadD = oc.getDistance(cc);
                        lead = o;
                    }
                }
                Position go = lead != null ? centreOf(lead) : target;
                // not enough army, or an emergency: go to the front base instead.
                if (!enoughArmy || emergency()) {
                    Unit home = frontBase();
                    go = home == null ? self.getStartLocation().toPosition() : home.getPosition();
                }
                for (Unit u : c) clusterOrder(u, /*ATTACK*/ 1, go, now);
                continue;
            }

            // Only static defence nearby: there is no base to hold against it.
            int mobile = 0;
            for (Unit e : enemies) if (!e.getType().isBuilding()) mobile++;
            // With only buildings nearby, back-to-the-wall no longer applies, so the sim or the
            // static-defence check decides instead.
            if (mobile == 0) wall = null;

            boolean fight;
            String why;
            Position holdAt = null; // where to attack, or null = the centre of the enemies
            // Within 224 pixels of one of our ready bases, the cluster always fights and attacks
            // at the base itself rather than chasing.
            if (wall != null && vanguard.getDistance(wall) <= 224) {
                // The fight is at one of our bases: hold there.
                fight = true; why = "back to the wall"; holdAt = wall.getPosition();
            } else if (mobile > 0 && sunkenFighting(vanguard)) {
                // Our own static defence is already in the fight.
                fight = true; why = "beside our static defence";
            } else {
                CombatSim s = new CombatSim();
                for (Unit u : c) if (u.isCompleted()) s.addOurs(u, self);
                // Simulate the enemy group around the enemy closest to our vanguard,
                // plus static defence near the vanguard.
                Unit nearestE = enemies.get(0);
                for (Unit e : enemies) if (e.getDistance(vanguard) < nearestE.getDistance(vanguard)) nearestE = e;
                for (Unit e : enemies) {
                    // Only enemies within 256 of the one nearest our vanguard are simulated, plus
                    // buildings within 320 of the vanguard. Distant enemy groups that happen to be
                    // near some other cluster member are left out.
                    boolean inGroup = e.getDistance(nearestE) <= 256;
                    boolean staticNear = e.getType().isBuilding() && e.getDistance(vanguard) <= 320;
                    if (inGroup || staticNear) s.addTheirs(e, game.enemy());
                }
                double score = s.run();
                // Units with no order yet count as attacking.
                int nowHolding = 0;
                for (Unit u : c) {
                    int[] lo = lastClusterOrder.get(u.getID());
                    if (lo == null || lo[0] > 0) nowHolding++;
                }
                boolean chosen;
                double ourValue = s.ourStartValue();
                double margin = 0.1 * ourValue; // deadband: ~10% of our value at the fight
                // The cluster counts as attacking when at least half its units last had an attack
                // order. A unit with no order yet counts as attacking, so a fresh cluster starts
                // from attack.
                boolean wasAttacking = nowHolding * 2 >= c.size();
                // Keep the current choice near break-even; count only a clearly different result.
                chosen = wasAttacking ? score >= -margin : score >= margin;
                // Don't switch again soon after the last switch unless the result is clear.
                int lastSwitch = 0;
                for (Unit u : c) { int[] lo = lastClusterOrder.get(u.getID()); if (lo != null) lastSwitch = Math.max(lastSwitch, lo[2]); }
                // After a recent switch (144 frames, 6 seconds at 24 fps), a reversal needs a
                // result beyond 30% of our value. With ourValue 1000, a score of -250 cannot undo
                // an attack chosen 3 seconds ago, but -350 can.
                if (chosen != wasAttacking && now - lastSwitch < 144 && Math.abs(score) < 0.3 * ourValue)
                    chosen = wasAttacking;
                fight = chosen;
                why = String.format("sim %+.0f", score);
            }

            // smooth the choice across frames so a near-break-even won't flip every tick.
            double sum = 0;
            for (Unit u : c) {
                // A unit with no vote yet starts at the current decision, so a new unit does not
                // pull the cluster toward the other choice.
                double v = attackVote.getOrDefault(u.getID(), fight ? 1.0 : 0.0);
                // This is an exponential average with half weight on the new result. Starting from
                // 0, three fight results in a row give 0.5, 0.75 and 0.875, so one opposite tick
                // out of several cannot flip the mean below 0.5.
                v = 0.5 * v + 0.5 * (fight ? 1.0 : 0.0);
                attackVote.put(u.getID(), v);
                sum += v;
            }
            boolean attackNow = sum / c.size() >= 0.5;
            // Note the decision when it switches, and periodically otherwise.
            int wereAttacking = 0;
            for (Unit u : c) {
                int[] lo0 = lastClusterOrder.get(u.getID());
                if (lo0 == null || lo0[0] > 0) wereAttacking++;
            }
            // Comparing with the last orders, not with the smoothed vote, notes a switch exactly
            // when the orders about to be issued change kind.
            boolean switching = attackNow != (wereAttacking * 2 >= c.size());
            if (switching || now - lastClusterNote > 240) {
                lastClusterNote = now;
                live.note("FIGHT: cluster of " + c.size() + " vs " + enemies.size()
                    + " enemy -> " + (attackNow ? "attack" : "fall back") + " (" + why + ")");
            }
            if (attackNow) {
                Position at = holdAt != null ? holdAt : centreOf(enemies);
                for (Unit u : c) clusterOrder(u, 1, at, now);
            } else {
                Unit home = frontBase();
                Position back = home == null ? self.getStartLocation().toPosition() : home.getPosition();
                for (Unit u : c) clusterOrder(u, -1, back, now);
            }
        }
    }

    /** give one unit its order (kind > 0 attack-move, otherwise move), re-issuing only
		when the kind changes or the unit is idle; an idle unit on a move order is
		re-sent only once the last order is older than 48 frames. */
    private void clusterOrder(Unit u, int kind, Position to, int now) {
        int[] last = lastClusterOrder.get(u.getID());
        boolean changed = last == null || last[0] != kind;
        boolean stale = last == null || now - last[1] > 48;
        // Re-issue only when the order kind changed, when an idle unit's last order is older than
        // 48 frames, or whenever an attacking unit is idle. An idle attacker is always re-sent at
        // once, so it never waits for the 48-frame staleness check.
        if (!changed && !(stale && u.isIdle()) && !(kind > 0 && u.isIdle())) return;
        if (kind > 0) u.attack(to);
        else u.move(to);
        // The third slot keeps the frame of the last change of kind, not of the last send. The
        // hysteresis in clusterAttack reads it to hold a choice for 144 frames after a switch.
        int switched = changed ? now : last[2];
        lastClusterOrder.put(u.getID(), new int[]{kind, now, switched});
    }

    /** transitive (single-linkage) grouping by unit proximity. */
    private static List<List<Unit>> clusters(List<Unit> units, int link) {
        // Each unit is taken out once via the done set, so every unit ends up in exactly one
        // cluster. The scan is O(n²) over the unit list.
        List<List<Unit>> out = new ArrayList<>();
        Set<Integer> done = new java.util.HashSet<>();
        for (Unit seed : units) {
            if (done.contains(seed.getID())) continue;
            List<Unit> c = new ArrayList<>();
            java.util.ArrayDeque<Unit> open = new java.util.ArrayDeque<>();
            open.add(seed); done.add(seed.getID());
            while (!open.isEmpty()) {
                Unit u = open.poll(); c.add(u);
                for (Unit o : units)
                    if (!done.contains(o.getID()) && u.getDistance(o) <= link) {
                        done.add(o.getID()); open.add(o);
                    }
            }
            out.add(c);
        }
        return out;
    }

    private Unit nearestOwnBase(Position p) {
        Unit best = null; double bd = Double.MAX_VALUE;
        for (Unit u : self.getUnits()) {
            if (!kit.isBase(u.getType()) || !Bases.ready(u)) continue;
            double d = u.getDistance(p);
            if (d < bd) { bd = d; best = u; }
        }
        return best;
    }

    /** Is a finished static defence of ours near this unit, with a ground enemy in its reach? */
    private boolean sunkenFighting(Unit u) {
        for (Unit s : self.getUnits()) {
            // The static defence must be completed and within 160 pixels of the unit, and it only
            // counts against ground enemies within 224 pixels.
            if (s.getType() != kit.defence() || !s.isCompleted()) continue;
            if (s.getDistance(u) > 160) continue;
            for (Unit e : game.enemy().getUnits())
                if (e.isVisible() && !e.isFlying() && s.getDistance(e) <= 224) return true;
        }
        return false;
    }

    /** Start locations and bases already seen empty, so the army stops heading back to them. */
    private final java.util.Set<TilePosition> clearedStarts = new java.util.HashSet<>();

    /** the target we last reported, so the target note fires on change, not per send. */
    private Position lastAttackTarget = null;
    private int attackTargetFrame = -1;

    /** the target the army is currently committed to. */
    private Position committedTarget = null;
    /** frame of the last "is clear" note, so the notes don't flood. */
    private int lastClearNote = -100000;

    private Position enemyBase() {
        Position from = armyCentre();
        if (committedTarget != null) {
            if (enemyBuildingNear(committedTarget, 200)) {
                return committedTarget;   // the enemy is really here
            }
            // An unseen target is kept until stalled triggers. Once stalled, it is given up and
            // treated as clear below.
            if (!game.isVisible(committedTarget.toTilePosition())) {
               // An area we cannot see keeps its standing target until stalled() triggers search.
                if (!stalled()) return committedTarget;
                live.note("target: " + committedTarget + " unreachable or already dead -- giving up on it");
            }
            // The place is empty: rule out every base near it as well.
            if (bwem != null) for (Base b : bwem.getMap().getBases())
                if (b.getLocation().toPosition().getDistance(committedTarget) <= 320)
                    clearedStarts.add(b.getLocation());
            clearedStarts.add(committedTarget.toTilePosition());
            // Clear notes are throttled to one per 5 seconds (120 frames).
            if (game.getFrameCount() - lastClearNote > 5 * 24) {
                lastClearNote = game.getFrameCount();
                live.note("target: " + committedTarget + " is clear -- picking a new one");
            }
            committedTarget = null;   // Clear reached; choose the next target.
        }
        committedTarget = pickTarget(from);
        return committedTarget;
    }

    /**
     * The next thing to attack, most-specific first:
	 * 1) the nearest enemy building we can see right now;
     * 2) the nearest enemy building we remember;
     * 3) the nearest start location not yet seen empty;
     * 4) the nearest base not yet seen empty.
     * When everything is cleared, the cleared non-start bases are forgotten and
     * searched again.
     */
    private Position pickTarget(Position from) {
        if (game.enemy() != null) {
            Unit best = null; double bestD = Double.MAX_VALUE;
            for (Unit e : game.enemy().getUnits()) {
                if (!e.isVisible() || !e.getType().isBuilding()) continue;
                double d = e.getDistance(from);
                if (d < bestD) { bestD = d; best = e; }
            }
            if (best != null) return best.getPosition();
        }

        Position remembered = live.nearestKnownBuilding(from);
        if (remembered != null) return remembered;

        // Rule out start locations we can see that hold no enemy building.
        for (TilePosition t : game.getStartLocations())
            if (!t.equals(self.getStartLocation()) && !clearedStarts.contains(t)
                && game.isVisible(t) && !enemyBuildingNear(t.toPosition(), 384)) {
                clearedStarts.add(t);
                live.note("target: start " + t + " is empty -- ruled out ("
                    + clearedStarts.size() + " checked)");
            }

        TilePosition next = nearestUncleared(from, /*startsOnly*/ true);
        if (next == null) next = nearestUncleared(from, false);
        if (next == null && bwem != null) {
            // Nothing left uncleared: forget the cleared non-start bases and look again.
            clearedStarts.removeIf(t -> !game.getStartLocations().contains(t));
            next = nearestUncleared(from, false);
        }
        return next == null ? null : next.toPosition();
    }

    /** nearest candidate not yet shown empty. {@code startsOnly} skips
		bwem's non-start bases. */
    private TilePosition nearestUncleared(Position from, boolean startsOnly) {
        List<TilePosition> candidates = new ArrayList<>();
        for (TilePosition t : game.getStartLocations())
            if (!t.equals(self.getStartLocation())) candidates.add(t);
        if (!startsOnly && bwem != null) for (Base b : bwem.getMap().getBases()) {
            // Starting bases come from the game's start locations. Skipping them here keeps each
            // place from being listed twice.
            if (b.isStartingLocation()) continue;   // already covered by game start locations
            candidates.add(b.getLocation());
        }
        TilePosition best = null; double bestD = Double.MAX_VALUE;
        for (TilePosition t : candidates) {
            if (clearedStarts.contains(t)) continue;
            double d = t.toPosition().getDistance(from);
            if (d < bestD) { bestD = d; best = t; }
        }
        return best;
    }

    /** an enemy building, visible or remembered, within r of p. */
    private boolean enemyBuildingNear(Position p, int r) {
        if (game.enemy() != null)
            for (Unit e : game.enemy().getUnits())
                if (e.isVisible() && e.getType().isBuilding() && e.getDistance(p) <= r) return true;

        Position known = live.nearestKnownBuilding(p);
        return known != null && known.getDistance(p) <= r;
    }

    /** average position of our combat units not under operator control; our start
		location if there are none. */
    private Position armyCentre() {
        int n = 0; int sx = 0, sy = 0;
        for (Unit u : self.getUnits()) {
            if (!kit.isCombat(u.getType()) || operatorOwned(u.getID())) continue;
            sx += u.getPosition().getX(); sy += u.getPosition().getY(); n++;
        }
        // This uses integer division. With no eligible units, the start location stands in for the
        // centre.
        return n == 0 ? self.getStartLocation().toPosition() : new Position(sx / n, sy / n);
    }
}
