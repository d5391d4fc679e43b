package net.zennoto.live;

import bwapi.Game;
import bwapi.Player;
import bwapi.Position;
import bwapi.TechType;
import bwapi.TilePosition;
import bwapi.Unit;
import bwapi.UnitType;
import bwapi.UpgradeType;
import bwapi.WeaponType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Carries live operator commands out on the running game.
 *
 * Mode model: operator verbs lay MODES over units; units nobody
 * commands get a default mode so automation owns them. Task verbs
 * (build, scout, repair) claim a unit and re-drive it until the
 * task's condition is met.
 */
public final class LiveExecutor {

    private final Game game;
    private final Player self;
    private final RaceKit kit;
    private final LiveControl live;

    private int ourArmySupply = 0;
    private int enemyArmySupply = 0;
    private boolean enoughArmy = true;

    private int lastColonyFrame = -999;
    private int lastDefenceFailNote = -100000;
    private int lastBuildFrame = -999;
    private TilePosition lastBuildTile = null;
    private UnitType pendingBuildType = null;
    private TilePosition pendingBuildTile = null;
    private int pendingBuildFrame = -999;
    private Unit pendingBuilder = null;
    private int pendingAffordableFrames = 0;
    private boolean mapPublished = false;

    /** One operator command laid over a unit. */
    private static final class Mode {
        boolean attackMove;
        boolean warned;
        boolean preempt;
        boolean acting;
        String micro = "none";  // reflex micro script for this unit
        UnitType buildType;
        int buildOrderFrame;
        /** Waypoint route. */
        final List<Position> waypoints = new ArrayList<>();
        int leg;
        String name;
        Position dest;
        int lastProgressFrame;
        double lastDist = Double.MAX_VALUE; // last distance-to-waypoint seen
        Position lastPos;       // last observed position
        int lastMoveFrame;
        boolean stuckReported;  // one `stuck` notice per stall episode
        boolean manualControl;

        Mode(String name) {
            this.name = name;
        }
    }

    private final List<UpgradeType> wantUpgrades = new ArrayList<>();
    private final List<TechType> wantTech = new ArrayList<>();
    private final Map<Integer, Mode> modes = new LinkedHashMap<>();

    /**
     * TASK VERBS: a task = one command plus a real-time CONDITION. The
     * bot claims a free unit and re-drives it until the condition is met.
     *
     *   build <Type>                 one more; auto-placed near our start
     *   build <Type> <tx> <ty>       until one stands at this tile
     *   scout <x> <y>                until a unit gets there
     *   repair #<id>                 repair target until full health
     *   clear                        drop every task
     */
    private static final class Task {
        final String verb;      // build | scout | repair
        final UnitType what;
        final TilePosition tile;
        final Position where;   // scout target
        final int targetId;     // repair target id
        int assignee = -1;
        int assignedFrame;
        /** build-anywhere (tile==null, what!=null): the count of this
         * type captured when work started; the task completes when one
         * MORE exists. `chosen` = the spot picked for it. */
        int satisfiedCount = -1;
        TilePosition chosen;
        int affordableFrames;
        Task(String verb, UnitType what, TilePosition tile,
                Position where, int targetId) {
            this.verb = verb;
            this.what = what;
            this.tile = tile;
            this.where = where;
            this.targetId = targetId;
        }
    }
    private final List<Task> tasks = new ArrayList<>();

    /** What stealing a unit's hands costs (0 idle .. 4 other orders). */
    private int interruptCost(Unit u) {
        // Integer.MAX_VALUE means "never take this unit", and claimFor skips it entirely.
        // Operator-controlled units, units already constructing, task assignees, the expansion
        // drone, the pending builder and defending drones are all excluded this way.
        if (operatorOwned(u.getID()) || u.isConstructing()) {
            return Integer.MAX_VALUE;
        }
        for (Task t : tasks) {
            if (t.assignee == u.getID()) {
                return Integer.MAX_VALUE;
            }
        }
        if (u.equals(expandDrone) || u.equals(pendingBuilder)
                || defendingDrones.contains(u.getID())) {
            return Integer.MAX_VALUE;
        }
        // The expansion builder is protected only for 480 frames after the last expansion. After
        // that it may be claimed like any other worker.
        if (u.equals(expansionBuilder)
                && game.getFrameCount() - lastExpansionFrame < 480) {
            return Integer.MAX_VALUE;
        }
        // Lower cost means a cheaper interruption: idle 0, mining 1, gas 2, carrying cargo 3,
        // anything else 4. A worker carrying cargo ranks above one still gathering, so it is taken
        // later and its load is not dropped.
        if (u.isIdle()) {
            return 0;
        }
        if (u.isCarryingMinerals() || u.isCarryingGas()) {
            return 3;
        }
        if (u.isGatheringGas()) {
            return 2;
        }
        if (u.isGatheringMinerals()) {
            return 1;
        }
        return 4; // on other orders -- last resort
    }

    /** Re-drive every task, assigning and completing as conditions change. */
    private void runTasks() {
        // The summary is built before any task in this pass is assigned or removed. It therefore
        // shows the state at the start of the frame.
        List<String> summary = new ArrayList<>();
        for (Task t : tasks) {
            summary.add(t.verb + (t.what == null ? "" : " " + LiveControl.shortName(t.what))
                    + (t.assignee < 0 ? "(unclaimed)" : "#" + t.assignee));
        }
        live.setTaskSummary(String.join("  ", summary));
        Iterator<Task> it = tasks.iterator();
        while (it.hasNext()) {
            Task t = it.next();
            // A stale assignee is treated as unassigned: one that no longer exists, or no longer
            // belongs to us, is dropped here so the task can be claimed again in the same pass.
            Unit worker = t.assignee < 0 ? null : game.getUnit(t.assignee);
            if (worker != null && (!worker.exists() || worker.getPlayer() != self)) {
                worker = null;
                t.assignee = -1;
            }
            // An assignee that morphed into something else is no longer a
            // hand for build/repair tasks: unstick, re-staff.
            if (worker != null && (t.verb.equals("build") || t.verb.equals("repair"))
                    && worker.getType() != kit.worker()) {
                live.note("task " + t.verb + ": " + LiveControl.shortName(worker.getType())
                        + "#" + worker.getID() + " is no longer a worker -- re-staffing");
                worker = null;
                t.assignee = -1;
            }
            if (worker == null) {
                worker = claimFor(t);
                if (worker == null) {
                    // The task stays queued and is tried again on the next frame.
                    continue; // nobody free this frame (everyone busy/reserved)
                }
                t.assignee = worker.getID();
                t.assignedFrame = game.getFrameCount();
                // A new assignee starts with a new spot and a fresh affordability count, so
                // nothing chosen for the previous worker carries over.
                t.chosen = null;
                t.affordableFrames = 0;
                live.note("task " + t.verb + ": assigned " + LiveControl.shortName(worker.getType()) + "#" + worker.getID());
            }
            boolean done = driveTask(t, worker);
            if (done) {
                live.note("task " + t.verb + ": done");
                // The iterator's remove is used so the task can be deleted while the list is being
                // walked.
                it.remove();
            }
        }
    }

    private void handleTask(String[] p) {
        String verb = p[1];
        if (verb.equals("clear")) {
            int n = tasks.size();
            tasks.clear();
            live.note("tasks cleared (" + n + ")");
            return;
        }
        try {
            // With exactly three words the build is auto-placed. Four words match no branch and
            // are reported as bad usage.
            if (verb.equals("build") && p.length == 3) {
                UnitType what = LiveControl.anyUnitByName(p[2], kit);
                if (what == null) {
                    live.note("task build: unknown type '" + p[2] + "'");
                    return;
                }
                tasks.add(new Task("build", what, null, null, -1));
                live.note("task queued: build " + LiveControl.shortName(what) + " (auto-placed)");
            } else if (verb.equals("build") && p.length >= 5) {
                UnitType what = LiveControl.anyUnitByName(p[2], kit);
                if (what == null) {
                    live.note("task build: unknown type '" + p[2] + "'");
                    return;
                }
                // Tile coordinates are parsed as integers. A non-number goes to the
                // NumberFormatException note below, and no task is queued.
                tasks.add(new Task("build", what, new TilePosition(Integer.parseInt(p[3]), Integer.parseInt(p[4])), null, -1));
                live.note("task queued: build " + LiveControl.shortName(what)
                        + " at [" + p[3] + ", " + p[4] + "]");
            } else if (verb.equals("scout") && p.length >= 4) {
                tasks.add(new Task("scout", null, null,
                        new Position(Integer.parseInt(p[2]), Integer.parseInt(p[3])), -1));
                live.note("task queued: scout [" + p[2] + ", " + p[3] + "]");
            } else if (verb.equals("repair") && p.length >= 3 && p[2].startsWith("#")) {
                tasks.add(new Task("repair", null, null, null, Integer.parseInt(p[2].substring(1))));
                live.note("task queued: repair " + p[2]);
            } else {
                live.note("task: bad usage '" + String.join(" ", p) + "'");
            }
        } catch (NumberFormatException nfe) {
            live.note("task: bad number in '" + String.join(" ", p) + "'");
        }
    }

    /** Pick a unit for a task: lowest interrupt cost, then nearest. */
    private Unit claimFor(Task t) {
        Position at = t.tile != null ? t.tile.toPosition() : t.where;
        Unit best = null;
        int bestCost = Integer.MAX_VALUE;
        int bestDist = Integer.MAX_VALUE;
        for (Unit u : self.getUnits()) {
            // Build and repair tasks need a worker of this race. Scouting accepts any unit that is
            // neither a building nor larva.
            boolean eligible = (t.verb.equals("build") || t.verb.equals("repair"))
                    ? u.getType() == kit.worker()
                    : (!u.getType().isBuilding() && u.getType() != UnitType.Zerg_Larva);
            if (!eligible) {
                continue;
            }
            int cost = interruptCost(u);
            if (cost == Integer.MAX_VALUE) {
                continue;
            }
            // Nearest within a cost band.
            int d = at == null ? 0 : u.getDistance(at);
            // Cost decides first and distance only breaks ties. An idle unit far away is chosen
            // over a nearby mining one. When the task has no position, every distance is 0 and the
            // first unit found at the lowest cost wins.
            if (cost < bestCost || (cost == bestCost && d < bestDist)) {
                best = u;
                bestCost = cost;
                bestDist = d;
            }
        }
        return best;
    }

    /** Drive one task forward; return true when it is complete. */
    private boolean driveTask(Task t, Unit worker) {
        if (t.verb.equals("build")) {
            if (t.tile == null) {
                // Build-anywhere: completion = one MORE exists than when
                // work started.
                if (t.satisfiedCount >= 0) {
                    int have = 0;
                    for (Unit u : self.getUnits()) {
                        if (u.getType() == t.what) {
                            have++;
                        }
                    }
                    if (have > t.satisfiedCount) {
                        return true;
                    }
                } else {
                    int have = 0;
                    for (Unit u : self.getUnits()) {
                        if (u.getType() == t.what) {
                            have++;
                        }
                    }
                    t.satisfiedCount = have;
                }
                // Affordability counts against what we can actually spend.
                if (spendableFor(t) < t.what.mineralPrice()
                        || self.gas() < t.what.gasPrice()) {
                    t.assignedFrame = game.getFrameCount();
                    return false;
                }
                // Affordable for too long with nothing built: give up on
                // this spot and this worker.
                t.affordableFrames++;
                // After 480 frames in which the build was affordable but nothing was built, the
                // chosen tile is banned for 24*60 = 1440 frames and the builder is released. A
                // refinery tile is never banned because its geyser is the only place it can go.
                if (t.affordableFrames > 480) { // ~20s affordable, unbuilt
                    live.note("task build " + LiveControl.shortName(t.what)
                            + ": nothing built in 20s at " + t.chosen
                            + " -- another worker, another spot");
                    if (t.chosen != null && !t.what.isRefinery()) {
                        failedTiles.put(t.chosen, game.getFrameCount() + 24 * 60);
                    }
                    if (worker.getType() == kit.worker()) {
                        worker.stop();
                    }
                    t.assignee = -1;  // re-claim a (new) builder
                    t.chosen = null;
                    t.affordableFrames = 0;
                    return false;
                }
                if (t.chosen == null) {
                    boolean gas = t.what.isRefinery();
                    t.chosen = gas ? nearestGeyser()
                            : placeFor(t.what, self.getStartLocation());
                    if (t.chosen == null) {
                        // A refinery with no free geyser will never
                        // succeed -- drop it.
                        if (gas) {
                            live.note("task build " + LiveControl.shortName(t.what)
                                    + ": no free geyser at our bases -- dropped");
                            return true;
                        }
                        // Nowhere to put it now -- retry.
                        live.note("task build " + LiveControl.shortName(t.what)
                                + ": nowhere to place it (retrying)");
                        return false;
                    }
                    worker.build(t.what, t.chosen);
                    return false;
                }
                if (worker.isIdle() || !worker.isConstructing()) {
                    // The build order is re-issued only every 24th frame, about once per second,
                    // rather than on every frame.
                    if (game.getFrameCount() % 24 == 0) {
                        worker.build(t.what, t.chosen);
                    }
                }
                return false;
            }
            // A tile-bound build is finished only when a unit of exactly this type has this exact
            // top-left tile. Any other copy elsewhere does not count.
            for (Unit u : self.getUnits()) {
                if (u.getType() == t.what && u.getTilePosition().equals(t.tile)) {
                    return true;
                }
            }
            if (worker.isConstructing()) {
                return false; // building in progress IS the progress
            }
            // The build is not ordered onto a tile that has never been explored. The worker walks
            // there first.
            if (!game.isExplored(t.tile)) {
                if (game.getFrameCount() % 24 == 0) {
                    worker.move(t.tile.toPosition()); // walk there first
                }
                return false;
            }
            // Not affordable yet: keep the worker and reset the patience clock.
            if (spendableFor(t) < t.what.mineralPrice()) {
                t.assignedFrame = game.getFrameCount();
                return false;
            }
            // After 720 frames, about 30s, without progress the task is re-staffed. The same
            // worker may be claimed again if it is still the cheapest choice.
            if (game.getFrameCount() - t.assignedFrame > 720) { // 30s
                live.note("task build " + LiveControl.shortName(t.what) + " at " + t.tile
                        + ": " + LiveControl.shortName(worker.getType()) + "#" + worker.getID()
                        + " got nowhere in 30s -- re-staffing");
                t.assignee = -1;
                t.assignedFrame = game.getFrameCount();
                return false;
            }
            if (game.getFrameCount() % 24 == 0) {
                worker.build(t.what, t.tile);
            }
            return false;
        }
        if (t.verb.equals("scout")) {
            // Arrival means being within 160 pixels of the target, not standing exactly on it.
            if (worker.getDistance(t.where) <= 160) {
                return true;
            }
            if (game.getFrameCount() % 24 == 0) {
                worker.move(t.where);
            }
            return false;
        }
        if (t.verb.equals("repair")) {
            Unit hurt = game.getUnit(t.targetId);
            // A repair target that is gone or already at full hit points ends the task. Shields
            // are not considered.
            if (hurt == null || !hurt.exists() || hurt.getHitPoints() >= hurt.getType().maxHitPoints()) {
                return true;
            }
            if (game.getFrameCount() % 24 == 0) {
                worker.repair(hurt);
            }
            return false;
        }
        // An unknown verb counts as complete, so the task is removed.
        return true;
    }

    private boolean operatorOwned(int id) {
        Mode m = modes.get(id);
        return m != null && m.manualControl;
    }

    private boolean onTask(int id) {
        for (Task t : tasks) {
            if (t.assignee == id) {
                return true;
            }
        }
        return false;
    }

    private boolean reserved(Unit u) {
        return operatorOwned(u.getID()) || onTask(u.getID());
    }

    /** Give every unit without a mode a default one so automation owns it. */
    private void assignDefaultModes() {
        for (Unit u : self.getUnits()) {
            UnitType t = u.getType();
            // Buildings, larva, eggs and units that already have a mode are skipped. An existing
            // mode, operator or default, is never overwritten here.
            if (t.isBuilding() || t == UnitType.Zerg_Larva
                    || t == UnitType.Zerg_Egg || modes.containsKey(u.getID())) {
                continue;
            }
            String role;
            if (t.isWorker()) {
                role = "mine";
            } else if (t == kit.supply()) {
                role = "supply";
            } else if (kit.isCombat(t)) {
                role = "army";
            } else {
                role = "idle";
            }
            Mode m = new Mode(role);
            m.manualControl = false;
            // Army defaults take micro: type override > global army setting.
            if ("army".equals(role)) {
                String typed = typeMicro.get(t);
                if (typed != null) {
                    m.micro = typed;
                } else if (armyMicro != null) {
                    m.micro = armyMicro;
                }
            }
            modes.put(u.getID(), m);
        }
    }

    private final Map<String, LinkedHashSet<Integer>> groups = new LinkedHashMap<>();
    private String armyMicro = null;
    private final Map<UnitType, String> typeMicro = new HashMap<>();

    /** The scout; after too many scout deaths scouting stops. */
    private Unit scout = null;
    private int scoutLeg = 0;
    private int scoutDeaths = 0;
    private int scoutRetryFrame = 0;
    private static final int SCOUT_RETRY = 24 * 90;
    private static final int SCOUT_MAX_DEATHS =
            Integer.getInteger("basilbot.scoutMaxDeaths", 3);

    private static final boolean DEFEND_MOVE =
            Boolean.getBoolean("basilbot.defendMove");

    private final Set<Integer> defendingDrones = new HashSet<>();

    /** The live expansion order: a drone heading to the target tile. */
    private int expandStartFrame = -1;
    private Unit expandDrone = null;
    private TilePosition expandTarget = null;
    private int lastExpansionFrame = -100000;

    private Unit expansionBuilder = null;
    private final Map<TilePosition, Integer> failedTiles = new HashMap<>();
    private final Map<TilePosition, Integer> pendingDefence = new HashMap<>();

    /** Interval between timeline lines. */
    private static final int TIMELINE_EVERY = 24 * 20; // 20 seconds

    private void noteTimeline(int larva, int workers, List<Unit> army) {
        Map<String, Integer> comp = new TreeMap<>();
        int armySupply = 0;
        double sx = 0;
        double sy = 0;
        for (Unit u : army) {
            comp.merge(LiveControl.shortName(u.getType()).toLowerCase(), 1, Integer::sum);
            armySupply += u.getType().supplyRequired();
            sx += u.getX();
            sy += u.getY();
        }
        StringBuilder b = new StringBuilder("T bank ")
                .append(self.minerals()).append('/').append(self.gas());
        // Income is the mineral total gathered since the previous timeline line, about every
        // TIMELINE_EVERY frames. Example: 1200 gathered now and 800 last time gives +400.
        int income = self.gatheredMinerals() - lastTimelineGathered;
        lastTimelineGathered = self.gatheredMinerals();
        b.append(" +").append(income).append("min/20s");
        int hatches = 0;
        int sunk = 0;
        for (Unit u : self.getUnits()) {
            if (kit.isBase(u.getType())) {
                hatches++;
            }
            if (u.getType() == kit.defence()
                    || u.getType() == kit.defencePrerequisite()) {
                sunk++;
            }
        }
        b.append(" | wrk ").append(workers)
                .append(" larva ").append(larva)
                .append(" supply ").append(self.supplyUsed() / 2).append('/')
                .append(self.supplyTotal() / 2)
                .append(" bases ").append(Bases.count(self, true))
                .append(" hatch ").append(hatches)
                .append(" | army ").append(armySupply / 2)
                .append(" sup ").append(comp);
        if (!army.isEmpty()) {
            Position c = new Position((int) (sx / army.size()),
                    (int) (sy / army.size()));
            Unit front = frontBase();
            b.append(" at ").append(front == null ? "?"
                    : (int) (c.getDistance(front.getPosition()) / 32) + "t from front");
        }
        // Visible enemy units near our bases.
        Map<String, Integer> near = new TreeMap<>();
        int nearSupply = 0;
        for (Unit e : game.enemy().getUnits()) {
            if (!e.isVisible() || e.getType().isBuilding()) {
                continue;
            }
            boolean close = false;
            for (Unit h : self.getUnits()) {
                // An enemy is "near" when it is within 640 px (20 tiles) of any of our bases.
                if (kit.isBase(h.getType()) && h.getDistance(e) < 640) {
                    close = true;
                    break;
                }
            }
            if (close) {
                near.merge(LiveControl.shortName(e.getType()).toLowerCase(), 1, Integer::sum);
                nearSupply += e.getType().supplyRequired();
            }
        }
        b.append(" | enemy@bases ").append(nearSupply / 2)
                .append(" sup ").append(near)
                .append(" | sunk ").append(sunk)
                .append(" | ").append(live.stance())
                .append(" | plan ").append(live.enemy().plan().word)
                .append(" army ").append(ourArmySupply / 2).append('v')
                .append(enemyArmySupply / 2)
                .append(enoughArmy ? " ok" : " SHORT")
                .append(emergency() ? " EMERGENCY" : "");
        live.note(b.toString());
    }

    private int lastTimelineGathered = 0;

    private int lastReclaimNoted = -1;

    /**
     * EXPANSION SAFETY: expansions can be held for a while after a death
     * or when enemy fighters are near the target.
     * Off-switch: -Dbasilbot.expandSafety=false.
     */
    private int expandHoldUntil = 0;
    private static final boolean EXPAND_SAFETY = !"false".equalsIgnoreCase(
            System.getProperty("basilbot.expandSafety", "true"));
    private static final int EXPAND_HOLD_AFTER_DEATH = 24 * 45;
    private static final int EXPAND_HOLD_DANGER = 24 * 20;

    /** EXPAND ESCORT: when enemy fighters threaten the expansion, the army
     * attack-moves to the target to clear it. Off-switch:
     * -Dbasilbot.expandEscort=false. */
    private static final boolean EXPAND_ESCORT = !"false".equalsIgnoreCase(
            System.getProperty("basilbot.expandEscort", "true"));
    private int lastEscortNote = -100000;

    /** Send the army to clear the expansion target when it outvalues the
     * threat by half again; returns true if it was sent. */
    private boolean clearWayForExpansion(Unit firstThreat) {
        Position at = expandTarget.toPosition();
        int enemyValue = 0;
        for (Unit e : game.enemy().getUnits()) {
            // A threat is counted within 448 px of the target, or within 320 px of a live
            // expansion drone.
            if (e.isVisible() && !e.getType().isWorker()
                    && e.getType().groundWeapon() != WeaponType.None
                    && (e.getDistance(at) <= 448
                    || (expandDrone != null
                    && expandDrone.exists()
                    && e.getDistance(expandDrone) <= 320))) {
                enemyValue += unitValue(e.getType());
            }
        }
        List<Unit> escort = new ArrayList<>();
        int ourValue = 0;
        for (Unit u : self.getUnits()) {
            if (kit.isCombat(u.getType()) && u.isCompleted()
                    && !u.isFlying() && !u.equals(scout)
                    && !operatorOwned(u.getID())
                    && u.getType().groundWeapon() != WeaponType.None) {
                escort.add(u);
                ourValue += unitValue(u.getType());
            }
        }
        // The army is sent only when a threat exists and our value is at least 1.5 times the
        // enemy's. Example: enemy 200 needs ours to be 300 or more.
        if (enemyValue == 0 || ourValue < enemyValue * 1.5) {
            return false;
        }
        for (Unit u : escort) {
            // A unit already fighting or already there is left alone.
            if (u.isAttacking()
                    || u.getDistance(at) <= 192) {
                continue;
            }
            Position going = u.getOrderTargetPosition();
            if (going != null && going.getDistance(at) <= 64) {
                continue;
            }
            u.attack(at);
        }
        // The note is rate-limited to once per 24*20 frames. The escort itself is re-driven on
        // every call.
        if (game.getFrameCount() - lastEscortNote > 24 * 20) {
            lastEscortNote = game.getFrameCount();
            live.note("expand: enemy " + LiveControl.shortName(firstThreat.getType())
                    + " near " + expandTarget + " (value " + enemyValue
                    + ") -- sending army (value " + ourValue + ") to clear it");
        }
        return true;
    }

    /** Drop the current expansion and hold new ones for the given frames. */
    private void holdExpansions(String why, int frames) {
        live.note("expand: " + why + " -- holding expansions " + frames / 24 + "s");
        expandTarget = null;
        expandDrone = null;
        // Clearing expandTarget and expandDrone drops the current expansion. No new expansion is
        // allowed before expandHoldUntil.
        expandHoldUntil = game.getFrameCount() + frames;
    }

    /** First visible enemy non-worker with a ground weapon within px of at. */
    private Unit enemyFighterNear(Position at, int px) {
        for (Unit e : game.enemy().getUnits()) {
            if (e.isVisible() && e.exists()) {
                UnitType t = e.getType();
                if (!t.isWorker() && t.groundWeapon() != WeaponType.None
                        && e.getDistance(at) <= px) {
                    return e;
                }
            }
        }
        return null;
    }

    private static final boolean EXPAND_RESERVE = !"false".equalsIgnoreCase(
            System.getProperty("basilbot.expandReserve", "true"));
    private int supplyReserveFrame = -100000;
    /** The build task whose price other spending should leave untouched. */
    private Task reservedTask = null;

    /** Pick the reserved build: the first build task whose assignee is
     * still a worker (or unassigned); a hatchery is skipped during an
     * emergency or early rush. */
    private void pickReservedTask() {
        reservedTask = null;
        // When the reserve is off, reservedTask stays null.
        if (!BUILD_RESERVE) {
            return;
        }
        for (Task t : tasks) {
            // Only build tasks are reserved. A hatchery is passed over during an emergency or an
            // early rush, so the next build task is reserved instead.
            if (!"build".equals(t.verb) || t.what == null
                    || t.what == UnitType.Zerg_Hatchery && (emergency() || earlyRush())) {
                continue;
            }
            Unit w = t.assignee < 0 ? null : game.getUnit(t.assignee);
            // A build task whose assignee has morphed out of the worker type is skipped.
            if (w != null && w.exists() && w.getType() != kit.worker()) {
                continue;
            }
            reservedTask = t;
            return;
        }
    }

    /** Opt-in build reserve, off by default. */
    private static final boolean BUILD_RESERVE =
            Boolean.getBoolean("basilbot.buildReserve");
}
