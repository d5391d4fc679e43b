package net.zennoto.live;

import bwapi.Game;
import bwapi.Order;
import bwapi.Player;
import bwapi.Position;
import bwapi.Race;
import bwapi.TilePosition;
import bwapi.Unit;
import bwapi.UnitType;
import bwapi.WeaponType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LiveExecutor {
    private final Game game;
    private final Player self;
    private final LiveControl live;

    // --- modes --------------------------------------------------------------

    /** What one unit is doing this frame. Not a BWAPI order: a record of intent. */
    private static final class Mode {
        String name;                 // e.g. "proxy", "scout"
        boolean manualControl;       // taken out of the normal control loop
        final List<Position> waypoints = new java.util.ArrayList<Position>();
        int leg = 0;                 // how many waypoints are already done
        boolean attackMove;          // false = plain move
        boolean warned = false;
        boolean preempt = false;
        boolean acting = false;
        String micro = "none";       // what the last micro pass decided
        bwapi.UnitType buildType;    // the building this worker is trying to place
        int buildOrderFrame;         // frame the build order went in
        Position dest;               // where the current leg ends
        int lastProgressFrame;       // last time a unit in this mode made headway on `dest`
        double lastDist = Double.MAX_VALUE;
        Position lastPos;
        int lastMoveFrame;
        boolean stuckReported;       // already reported as stuck
        Mode(String name) { this.name = name; }
    }
    private final java.util.Map<Integer, Mode> modes = new java.util.LinkedHashMap<Integer, Mode>();

    // --- the ordered build list ---------------------------------------------

    /** One thing to put into the world. */
    private static final class Task {
        final String verb;       // e.g. "build"
        final bwapi.UnitType what;
        final TilePosition tile; // null = no fixed tile
        final Position where;
        final int targetId;      // a target unit, or -1
        int assignee = -1;
        int assignedFrame;
        int satisfiedCount = -1;
        TilePosition chosen;     // remembered once we find a free spot
        int affordableFrames;    // frames with the money in hand
        Task(String verb, bwapi.UnitType what, TilePosition tile, Position where, int targetId) {
            this.verb = verb; this.what = what; this.tile = tile; this.where = where; this.targetId = targetId;
        }
    }
    private final List<Task> tasks = new java.util.ArrayList<Task>();

    private TilePosition expandTarget = null;

    /** Race-specific unit types (worker, supply, refinery, bases). */
    private final RaceKit kit;

    // --- army ratio ----------------------------------------------------------

    private static final boolean ARMY_GATE = !"false".equalsIgnoreCase(System.getProperty("basilbot.armyGate", "true"));
    private static final boolean RUSH_RESPONSE = !"false".equalsIgnoreCase(System.getProperty("basilbot.rushResponse", "true"));
    private int ourArmySupply = 0;
    private int ourUnitSupply = 0;
    private int ourSunkens = 0;
    private int enemyArmySupply = 0;
    private boolean enoughArmy = true;

    private static final boolean ARMY_MIX = !"false".equalsIgnoreCase(System.getProperty("basilbot.armyMix", "true"));

    /**
     * Queues Zerglings or Hydralisks when our army falls short of the enemy's
     * (scaled by {@code armyRatio()}), in an emergency, when the economy is
     * blocked, or to reach six Zerglings against an early rush.
     */
    private void reactiveArmy() {
        if (ARMY_GATE && kit.producesFromLarva()) {
            boolean rushFloor = earlyRush() && zerglingCount() < 6;
            boolean eco = ecoBlocked();
            if (!rushFloor && enoughArmy && !emergency() && !eco) return;
            boolean pool = false, den = false;
            int larvae = 0, pending = 0;
            for (Unit u : self.getUnits()) {
                UnitType t = u.getType();
                if (t == UnitType.Zerg_Spawning_Pool && u.isCompleted()) pool = true;
                if (t == UnitType.Zerg_Hydralisk_Den && u.isCompleted()) den = true;
                if (t == UnitType.Zerg_Larva) larvae++;
                if (t == UnitType.Zerg_Egg && kit.isCombat(u.getBuildType()))
                    pending += u.getBuildType().supplyRequired() * (u.getBuildType().isTwoUnitsInOneEgg() ? 2 : 1);
            }
            // combat units already queued count as pending too
            for (LiveControl.QueueItem q : live.queue()) {
                if (kit.isCombat(q.type))
                    pending += q.count * q.type.supplyRequired() * (q.type.isTwoUnitsInOneEgg() ? 2 : 1);
            }
            boolean zvz = live.enemy().race() == Race.Zerg;
            // Hydralisks need a finished den, 25 gas and no rush floor; during a rush only
            // Zerglings are made. Without a pool or a den the method returns without queuing.
            boolean hydra = den && self.gas() >= 25 && !rushFloor
                    && (ARMY_MIX ? hydraOverLing() > 0 : !zvz || live.enemy().hasSeen(UnitType.Zerg_Mutalisk));
            UnitType unit = hydra ? UnitType.Zerg_Hydralisk : pool ? UnitType.Zerg_Zergling : null;
            if (unit == null) return;
            // Deficit is the enemy army supply scaled by armyRatio, minus our army and combat
            // units already in eggs or in the queue. Supply here is BWAPI's doubled count: a
            // Zergling pair is one egg of 2, and the note halves the numbers for display.
            int deficit = (int) Math.ceil(armyRatio() * enemyArmySupply) - ourArmySupply - pending;
            // With the economy blocked and nothing pending, asks for at least one order per larva
            // so that no larva stays idle.
            if (eco && pending == 0)
                deficit = Math.max(deficit, larvae * unit.supplyRequired() * (unit.isTwoUnitsInOneEgg() ? 2 : 1));
            // Rush floor: each Zergling still missing below six adds one Zergling's supply, e.g.
            // two Zerglings gives 4 x 1 = 4.
            if (rushFloor)
                deficit = Math.max(deficit, (6 - zerglingCount()) * UnitType.Zerg_Zergling.supplyRequired());
            if (emergency() && pending == 0)
                deficit = Math.max(deficit, 2 * unit.supplyRequired());
            if (deficit <= 0) return;
            int perOrder = unit.isTwoUnitsInOneEgg() ? 2 : 1;
            // Converts supply into egg orders. Zerglings hatch two per egg, so a deficit of 5
            // gives ceil(5 / 2) = 3 orders. The count is capped at the larvae on hand, but never
            // below 1.
            int orders = (int) Math.ceil((double) deficit / (unit.supplyRequired() * perOrder));
            orders = Math.min(orders, Math.max(1, larvae));
            // Normal deficits go to the back of the queue. An emergency or a rush jumps to the
            // front.
            if (!emergency() && !rushFloor) live.enqueue(unit, orders);
            else live.enqueueFront(unit, orders);
            live.note("ARMY: +" + orders + "x " + LiveControl.shortName(unit) + " (" + (rushFloor
                    ? "rush: six Zerglings first"
                    : emergency() ? "emergency" : !enoughArmy ? "army short" : "economy ratio") + "; ours "
                    + ourArmySupply / 2 + " vs enemy " + enemyArmySupply / 2 + ")");
        }
    }

    private boolean expansionHeld() {
        if (emergency()) return true;
        if (!earlyRush()) return false;
        // Precedence reads as !enoughArmy || (ourUnitSupply < 6 && ourSunkens < 2).
        return !enoughArmy || ourUnitSupply < 6 && ourSunkens < 2;
    }

    /** Against an early rush, cancels an unfinished Hatchery, refinery or Evolution Chamber to afford the Spawning Pool. */
    private void cancelForPool() {
        if (earlyRush() && kit.producesFromLarva() && game.getFrameCount() % 24 == 0) {
            // With 150 minerals the Spawning Pool is affordable already, so nothing is cancelled.
            if (self.minerals() >= 150) return;
            for (Unit u : self.getUnits()) {
                // Stops if a Pool exists in any state or a worker is already ordered to morph into
                // one.
                if (u.getType() == UnitType.Zerg_Spawning_Pool
                        || u.getType() == kit.worker() && u.getBuildType() == UnitType.Zerg_Spawning_Pool) return;
            }
            for (Unit u : self.getUnits()) {
                UnitType t = u.getType();
                // Skips finished buildings, other types, and any building where both cancelMorph
                // and cancelConstruction fail. At most one building is cancelled per check.
                if (u.isCompleted() || (t != UnitType.Zerg_Hatchery && t != kit.refinery()
                        && t != UnitType.Zerg_Evolution_Chamber || !u.cancelMorph() && !u.cancelConstruction())) continue;
                live.note("RUSH: cancelled the unfinished " + LiveControl.shortName(t) + " to afford a Spawning Pool");
                return;
            }
        }
    }

    private int rushDefenceFloor() {
        EnemyModel.Plan p = live.enemy().plan();
        if (RUSH_RESPONSE && (p == EnemyModel.Plan.FAST_RUSH || p == EnemyModel.Plan.WORKER_RUSH)) {
            // Needs at least four workers before pulling one for rush defence.
            return workerCount() >= 4 ? 1 : 0;
        }
        return 0;
    }

    private static final boolean MACRO_HATCH = !"false".equalsIgnoreCase(System.getProperty("basilbot.macroHatch", "true"));
    private int lastMacroHatchFrame = -100000;

    /**
     * Macro Hatchery: adds a Hatchery build task when minerals pile up while
     * larvae are short, unless a rush or proxy is on or an expansion is pending.
     */
    private void macroHatch() {
        if (MACRO_HATCH && kit.producesFromLarva()) {
            if (earlyRush() && zerglingCount() < 6) return;
            if (live.enemy().plan() == EnemyModel.Plan.PROXY) return;
            if (expandTarget != null || expansionPending()) return;
            int now = game.getFrameCount();
            // At least 480 frames between macro Hatcheries.
            if (now - lastMacroHatchFrame < 480) return;
            int drones = 0, larvae = 0, hatches = 0, building = 0, refineries = 0, ordered = 0;
            for (Unit u : self.getUnits()) {
                UnitType t = u.getType();
                if (t == kit.worker() && u.isCompleted()) drones++;
                else if (t == UnitType.Zerg_Larva) larvae++;
                else if (t == kit.refinery() && u.isCompleted()) refineries++;
                if (kit.isBase(t)) {
                    hatches++;
                    if (!u.isCompleted() && t == UnitType.Zerg_Hatchery) building++;
                }
            }
            for (Task t : tasks) {
                if ("build".equals(t.verb) && t.what == UnitType.Zerg_Hatchery) ordered++;
            }
            int minerals = spendable();
            // Runs only when larvae are short relative to the bank: with 1,300 spendable minerals,
            // fewer than 3 larvae. Each Hatchery already ordered raises the mineral bar by another
            // 300.
            if (drones >= 9 && larvae < 1 + minerals / 600) {
                if (minerals < 300 + 300 * ordered) return;
                // Caps bases at about one per three Drones, minus one for each refinery.
                if (hatches + ordered >= drones / 3 - refineries) return;
                // Limits Hatcheries started or ordered at once: 1 below 20 Drones, 2 from 20 to
                // 29, 3 from 30 Drones on.
                if (building + ordered >= (drones >= 30 ? 3 : drones >= 20 ? 2 : 1)) return;
                tasks.add(new Task("build", UnitType.Zerg_Hatchery, null, null, -1));
                lastMacroHatchFrame = now;
                live.note("MACRO HATCH: " + larvae + " larva with " + minerals + " banked; " + hatches
                        + " Hatcheries for " + drones + " Drones");
            }
        }
    }

    private static final boolean PROXY_DEFENSE = !"false".equalsIgnoreCase(System.getProperty("basilbot.proxyDefense", "true"));
    private final Set<Integer> proxyDrones = new LinkedHashSet<>();
    private int lastProxyNote = -100000;

    /**
     * Proxy defence: pulls workers onto enemy Pylons, unfinished Cannons,
     * production buildings and early workers near our main, and sends nearby
     * idle army at the same target.
     */
    private void proxyDefense(List<Unit> army) {
        if (PROXY_DEFENSE && game.getFrameCount() % 8 == 0) {
            Position home = self.getStartLocation().toPosition();
            List<Unit> targets = new java.util.ArrayList<Unit>();
            int pylons = 0, cannonsBuilding = 0, producers = 0, workers = 0;
            for (Unit e : game.enemy().getUnits()) {
                // Counts only visible enemies within 576 pixels of our start. Enemy workers count
                // only during the first 8640 frames.
                if (!e.isVisible() || !e.exists() || e.getDistance(home) > 576) continue;
                bwapi.UnitType t = e.getType();
                if (t == UnitType.Protoss_Pylon) { pylons++; targets.add(e); }
                else if (t == UnitType.Protoss_Photon_Cannon && !e.isCompleted()) { cannonsBuilding++; targets.add(e); }
                else if (t == UnitType.Protoss_Gateway || t == UnitType.Terran_Barracks
                        || (t == UnitType.Terran_Bunker && !e.isCompleted())) { producers++; targets.add(e); }
                else if (t.isWorker() && game.getFrameCount() < 8640) { workers++; targets.add(e); }
            }
            boolean buildings = pylons + cannonsBuilding + producers > 0;
            // defenders wanted: none without proxy buildings, otherwise scaled by what is there
            int want = !buildings ? 0
                    : workers + (workers > 1 ? 1 : 0) + 3 * pylons + 3 * cannonsBuilding
                      + 4 * producers;
            // Drops dead, missing or morphed workers before the count is compared with want, so
            // the stand-down loop below never meets a null unit.
            proxyDrones.removeIf(id -> { Unit d = game.getUnit(id); return d == null || !d.exists() || d.getType() != kit.worker(); });
            // Hands defenders back one at a time while more are drafted than wanted; the one with
            // the fewest hit points is released first, so the healthiest stay on the target.
            while (proxyDrones.size() > want) { // stand down: the most battered defender goes first
                Unit weakest = null;
                for (Integer id : proxyDrones) { Unit d = game.getUnit(id);
                    if (weakest == null || d.getHitPoints() < weakest.getHitPoints()) weakest = d; }
                proxyDrones.remove(weakest.getID());
                modes.remove(weakest.getID());
                weakest.stop();
            }
            if (want == 0) return;
            Unit target = null;
            for (Unit e : targets) if (e.getType() == UnitType.Protoss_Photon_Cannon) { target = e; break; }
            if (target == null) for (Unit e : targets) if (e.getType() == UnitType.Protoss_Pylon) { target = e; break; }
            if (target == null) for (Unit e : targets) if (!e.getType().isWorker()) { target = e; break; }
            // Reached only when want is above zero, which needs at least one building in targets,
            // so targets is never empty here. Unfinished Cannons come first, then Pylons, then any
            // other building, then a worker.
            if (target == null) target = targets.get(0);
            while (proxyDrones.size() < want) { // draft the closest available workers
                Unit best = null; double bd = Double.MAX_VALUE;
                for (Unit d : self.getUnits()) {
                    if (d.getType() != kit.worker() || !d.isCompleted()) continue;
                    // Workers whose interruptCost is Integer.MAX_VALUE are never pulled.
                    if (proxyDrones.contains(d.getID()) || interruptCost(d) == Integer.MAX_VALUE) continue;
                    double dd = d.getDistance(target);
                    if (dd < bd) { bd = dd; best = d; }
                }
                // Drafting stops once no worker is left or the closest one is more than 960 pixels
                // away, so want may stay unmet.
                if (best == null || bd > 960.0) break;
                proxyDrones.add(best.getID());
                Mode m = new Mode("proxy"); m.manualControl = true;
                modes.put(best.getID(), m);
            }
            for (Integer id : proxyDrones) { Unit d = game.getUnit(id);
                // Re-issues attack only when the worker is not already on the target, so the order
                // is not repeated every eighth frame.
                if (d != null && !target.equals(d.getTarget()) && !target.equals(d.getOrderTarget())) d.attack(target); }
            for (Unit u : army) { // ground units near home that are not operator-owned and not busy
                if (operatorOwned(u.getID()) || u.isFlying() || u.getDistance(home) > 640) continue;
                if (u.isIdle() || u.getOrderTarget() == null && !u.isAttacking()) u.attack(target);
            }
            if (game.getFrameCount() - lastProxyNote > 240) {
                lastProxyNote = game.getFrameCount();
                live.note("PROXY: " + pylons + " Pylon, " + cannonsBuilding + " unfinished Cannon, " + producers
                        + " producer(s), " + workers + " worker(s) in our main -- " + proxyDrones.size()
                        + " " + LiveControl.shortName(kit.worker()) + "s on " + LiveControl.shortName(target.getType()));
            }
        }
    }

    // --- Lurker micro --------------------------------------------------------

    private static final boolean LURKER_MICRO = !"false".equalsIgnoreCase(System.getProperty("basilbot.lurkerMicro", "true"));

    /**
     * Burrows a Lurker near its chosen ground target (preferring armed enemies),
     * moves it closer otherwise, and unburrows it when nothing is in reach.
     *
     * @return true if it handled this unit; false = left to the caller.
     */
    private boolean lurkerMicro(Unit lurker) {
        Unit target = null; double best = Double.MAX_VALUE;
        boolean threatNear = false;   // a hard-hitting ground enemy has us in range
        for (Unit e : game.enemy().getUnits()) {
            if (!e.isVisible() || !e.exists() || e.isFlying()) continue;
            bwapi.UnitType t = e.getType();
            double d = lurker.getDistance(e);
            WeaponType gw = t.groundWeapon();
            boolean hardHitter = gw != WeaponType.None && gw.damageAmount() >= 20 || t == UnitType.Terran_Bunker
                    || t == UnitType.Protoss_Reaver;
            // A hard hitter within its weapon range plus 31 pixels keeps the Lurker burrowed.
            // Without a ground weapon, 192 pixels is used instead.
            if (hardHitter && d <= (gw == WeaponType.None ? 192 : gw.maxRange()) + 31) threatNear = true;
            if (d > 384.0) continue;
            boolean threat = gw != WeaponType.None && !t.isWorker() || t == UnitType.Terran_Missile_Turret
                    || t == UnitType.Terran_Bunker;
            // Armed units score 128 pixels closer than they are, so they win over nearer harmless
            // targets.
            double score = d - (threat ? 128 : 0);
            if (score < best) { best = score; target = e; }
        }
        int range = UnitType.Zerg_Lurker.groundWeapon().maxRange();
        // A Lurker that is still burrowing counts as burrowed, so no second order goes out while
        // the burrow completes.
        boolean burrowed = lurker.isBurrowed() || lurker.getOrder() == Order.Burrowing;
        if (target == null) {
            if (burrowed) {
                // Unburrows only every 25th frame, with more than 31 hit points and no threat in
                // reach.
                if (game.getFrameCount() % 25 == 0 && !threatNear && lurker.getHitPoints() > 31) lurker.unburrow();
                return true;
            }
            return false;
        }
        UnitType tt = target.getType();
        boolean isThreat = tt.groundWeapon() != WeaponType.None && !tt.isWorker()
                || tt == UnitType.Terran_Missile_Turret || tt == UnitType.Terran_Bunker;
        int dist = lurker.getDistance(target);
        // Within 66 pixels, or with an armed target within Lurker range, it burrows. Otherwise it
        // moves closer until it is out of the target's reach plus 31 pixels.
        if (dist > 66 && (!isThreat || dist > range)) {
            int theirRange = tt.groundWeapon() == WeaponType.None ? 0 : tt.groundWeapon().maxRange();
            boolean farEnough = !isThreat ? dist > range : dist > Math.max(range, 31 + theirRange);
            if (farEnough) {
                if (burrowed) {
                    if (game.getFrameCount() % 25 == 0 && lurker.getHitPoints() > 31 && !threatNear) lurker.unburrow();
                    return true;
                }
                // Re-issues move only when the order's destination is more than 64 pixels from the
                // target, so a moving target does not get a new order every frame.
                if (lurker.getOrderTargetPosition() == null
                        || lurker.getOrderTargetPosition().getDistance(target.getPosition()) > 64.0) {
                    lurker.move(target.getPosition());
                }
                return true;
            }
            // Between the Lurker's range and the threat's reach it holds still. A burrowed Lurker
            // stays down, and one above ground is handed back to the caller.
            return burrowed;
        }
        if (burrowed) {
            // Attack is given only after the burrow has finished; isBurrowed is false while the
            // burrow is still in progress.
            if (dist <= range && lurker.isBurrowed() && !target.equals(lurker.getTarget())) lurker.attack(target);
        } else if (lurker.canBurrow()) {
            lurker.burrow();
        }
        return true;
    }

    // --- Overlord scout ------------------------------------------------------

    private static final boolean OVERLORD_SCOUT = !"false".equalsIgnoreCase(System.getProperty("basilbot.overlordScout", "true"));
    private Unit overlordScout = null;
    private boolean overlordScoutDone = false;

    /** Sends one Overlord to watch the enemy start, and pulls it home for good once it is hit or anti-air shows up. */
    private void runOverlordScout() {
        if (OVERLORD_SCOUT && !overlordScoutDone && kit.supply() == UnitType.Zerg_Overlord) {
            int now = game.getFrameCount();
            // Runs the scout logic only on every twelfth frame.
            if (now % 12 != 0) return;
            if (overlordScout == null) {
                for (Unit u : self.getUnits()) {
                    if (u.getType() != UnitType.Zerg_Overlord || !u.isCompleted() || operatorOwned(u.getID())) continue;
                    overlordScout = u;
                    Mode m = new Mode("scout"); m.manualControl = true;
                    modes.put(u.getID(), m);
                    live.note("scout: Overlord#" + u.getID() + " flying to watch the enemy");
                    break;
                }
                if (overlordScout == null) return;
            }
            if (!overlordScout.exists()) {
                live.note("scout: the Overlord scout was killed");
                overlordScoutDone = true;
                return;
            }
            boolean danger = overlordScout.getHitPoints() < UnitType.Zerg_Overlord.maxHitPoints()
                    || live.enemy().hasMobileAntiAir() || live.enemy().hasAntiAirTech();
            for (Unit e : game.enemy().getUnits()) {
                // Once danger is set, the rest of the loop does nothing.
                if (!e.isVisible() || danger) continue;
                UnitType t = e.getType();
                boolean shootsUp = t.airWeapon() != WeaponType.None || t == UnitType.Terran_Bunker;
                if (shootsUp && e.getDistance(overlordScout) <= 288) danger = true;
            }
            if (danger) {
                live.note("scout: Overlord pulled back (" + (overlordScout.getHitPoints()
                        < UnitType.Zerg_Overlord.maxHitPoints() ? "hit" : "anti-air near") + ")");
                overlordScout.move(self.getStartLocation().toPosition());
                modes.remove(overlordScout.getID());
                overlordScoutDone = true;
                return;
            }
            TilePosition target = live.enemy().enemyStart();
            if (target == null) { // enemy start unknown: nearest unexplored candidate
                double best = Double.MAX_VALUE;
                for (TilePosition st : live.enemy().candidateStarts()) {
                    if (game.isExplored(st)) continue;
                    double d = overlordScout.getDistance(st.toPosition());
                    if (d < best) { best = d; target = st; }
                }
                // Waits when every candidate start is explored but the enemy start is still
                // unknown.
                if (target == null) return;
            }
            Position enemy = target.toPosition();
            Position home = self.getStartLocation().toPosition();
            double dx = home.getX() - enemy.getX();
            double dy = home.getY() - enemy.getY();
            double len = Math.max(1.0, Math.hypot(dx, dy));
            // once the start is known, hold a little back from it toward home
            int off = live.enemy().enemyStart() == null ? 0 : 192;
            // Worked example: with the enemy start known and home due west, dx / len = -1, so the
            // post is 192 pixels toward home. The +64 and +48 offsets apply in both cases.
            Position post = new Position(enemy.getX() + 64 + (int) (dx / len * off),
                    enemy.getY() + 48 + (int) (dy / len * off));
            // An off-map post falls back to the enemy start itself.
            if (!post.isValid(game)) post = enemy;
            // Skips the order within 48 pixels of the post, or when the current destination is
            // already within 64 pixels of it.
            if (overlordScout.getDistance(post) > 48 && (overlordScout.getOrderTargetPosition() == null
                    || overlordScout.getOrderTargetPosition().getDistance(post) > 64.0)) {
                overlordScout.move(post);
            }
        }
    }

    private Unit workerScout = null;
}
