package net.zennoto.live;

import bwapi.Game;
import bwapi.Order;
import bwapi.Player;
import bwapi.Position;
import bwapi.Race;
import bwapi.TechType;
import bwapi.TilePosition;
import bwapi.Unit;
import bwapi.UnitType;
import bwapi.UpgradeType;
import bwapi.WeaponType;

import bwem.BWEM;
import bwem.Base;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.zennoto.FrameClock;

/**
 * Carries live operator commands out on the running game.
 *
 * Mode model: operator verbs lay MODES over units; units nobody
 * commands get a default mode so automation owns them. Task verbs
 * (build, scout, repair) claim a unit and re-drive it until the
 * task's condition is met.
 *
 * <p>Drives the scout, expansions, upgrades and <b>your</b> units.
 *
 * <p>Your units are driven by <b>orders</b> from the shell ({@code
 * move}, {@code attack}, {@code gather}, {@code hold}, {@code stop}) or
 * by a <b>mode</b> (tour, patrol, guard, raid) that keeps them cycling on their own.
 *
 * <p>Carries out the operator's commands on the live match: build placement and its
 * follow-up, per-unit modes (patrol, guard, raid), named groups and unit selectors.
 */
public final class LiveExecutor {

    private final Game game;
    private final Player self;
    /** Race-specific unit and building types. */
    /** The race kit this executor names its buildings through. */
    /** Race-specific unit types (worker, supply, refinery, bases). */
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

    // --- modes --------------------------------------------------------------

    /** What one unit is doing this frame. Not a BWAPI order: a record of intent. */
    /** Per-unit standing orders: a route of waypoints walked leg by leg, the micro
     *  policy, a pending build, and stuck detection. */
    /** Per-unit control state, kept in modes by unit id. */
    /**
     * What a unit is being asked to do beyond sitting still.
     */
    /** One operator command laid over a unit. */
    private static final class Mode {
        boolean attackMove;          // false = plain move
        boolean warned;
        // — what the bot is doing for it —
        boolean preempt;
        /** A guard unit has been sent back to its anchor and is not there yet. */
        boolean returning;
        // what the last micro pass decided
        /**
         * Per-unit micro policy ({@link Micro}); {@code "none"} is the default.
         */
        String micro = "none";  // reflex micro script for this unit
        // the building this worker is trying to place
        /** What this worker was ordered to build. */
        /** If a build ORDER is issued, the type to watch: the worker must begin
         *  this type within a window, or the order failed (bad tile, blocked). */
        UnitType buildType;                  // drones only: the thing being built, while an order waits on minerals
        // frame the build order went in
        /** Frame at which the build order was given. */
        int buildOrderFrame;                 //   ...and when it was ordered
        // — points and the place it is heading —
        /** Waypoint route. */
        final List<Position> waypoints = new ArrayList<>();
        /** Index into {@link #waypoints} of the next leg. */
        int leg;                // how many waypoints are already done
        /** Label of the mode: {@code manual}, {@code army}, or a movement verb. */
        String name;                 // e.g. "proxy", "scout"
        //   ...and the building's site
        /** Where the unit is heading. */
        /** A move whose progress we watch; {@code dest} null when nothing to watch. */
        Position dest;               // where the current leg ends
        // — watching whether it is getting anywhere —
        // stuck detection (a unit that cannot reach its target would otherwise walk forever)
        int lastProgressFrame;       // last time a unit in this mode made headway on `dest`
        double lastDist = Double.MAX_VALUE; // last distance-to-waypoint seen
        Position lastPos;       // last observed position
        int lastMoveFrame;
        // already reported as stuck
        boolean stuckReported;  // one `stuck` notice per stall episode
        // taken out of the normal control loop
        /** Whether the unit is under manual control. */
        boolean manualControl;            // the operator has taken this unit back

        Mode(String name) {
            this.name = name;
        }
    }

    // — standing requests waiting on the economy —
    private final List<UpgradeType> wantUpgrades = new ArrayList<>();
    private final List<TechType> wantTech = new ArrayList<>();
    // — orders and modes, keyed by unit id —
    private final Map<Integer, Mode> modes = new LinkedHashMap<>();

    // --- the ordered build list ---------------------------------------------

    /** One thing to put into the world. */
    /** A queued job: a verb with its unit type, place and target, and who is doing it. */
    /** A queued job for a worker; assignee is the worker's id, -1 while unassigned. */
    /** A standing order: a verb with its unit type, place or target, and who carries it out. */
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
        // e.g. "build"
        final String verb;      // build | scout | repair
        final UnitType what;
        final TilePosition tile; // null = no fixed tile
        final Position where;   // scout target
        // a target unit, or -1
        final int targetId;     // repair target id
        int assignee = -1;
        int assignedFrame;
        /** build-anywhere (tile==null, what!=null): the count of this
         * type captured when work started; the task completes when one
         * MORE exists. `chosen` = the spot picked for it. */
        int satisfiedCount = -1;
        TilePosition chosen;     // remembered once we find a free spot
        int affordableFrames;    // frames with the money in hand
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
            if (spendableFor(t) < t.what.mineralPrice() || self.gas() < t.what.gasPrice()) {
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
            if (worker.getDistance(t.where) <= ARRIVED) {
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

    /** Named unit selectors (operator-assembled fleets), by group name. */
    private final Map<String, LinkedHashSet<Integer>> groups = new LinkedHashMap<>();
    /** The army's blanket micro, or {@code null} for the default. */
    private String armyMicro = null;
    /** Per-unit-type micro that overrides the army-wide policy. */
    private final Map<UnitType, String> typeMicro = new HashMap<>();

    /** The scout; home defence leaves it alone. */
    /** The unit currently scouting, or {@code null} before one is assigned. */
    /** The scout; after too many scout deaths scouting stops. */
    private Unit scout = null;
    /** Index into the scouting tour. */
    private int scoutLeg = 0;
    private int scoutDeaths = 0;
    /** Earliest frame the next scout may be assigned. */
    private int scoutRetryFrame = 0;
    private static final int SCOUT_RETRY = 24 * 90;
    /** After this many deaths, stop assigning scouts. */
    private static final int SCOUT_MAX_DEATHS =
            Integer.getInteger("basilbot.scoutMaxDeaths", 3);

    /** Defend with a plain move instead of an attack-move. */
    private static final boolean DEFEND_MOVE =
            Boolean.getBoolean("basilbot.defendMove");

    private final Set<Integer> defendingDrones = new HashSet<>();

    /** The live expansion order: a drone heading to the target tile. */
    private int expandStartFrame = -1;
    /** The drone on its way to found a base. */
    /** The worker sent to expand; kept out of mining and home defence. */
    private Unit expandDrone = null;
    /** Where that drone is being sent. */
    private TilePosition expandTarget = null;
    /** When we last started an expansion attempt; paces the next one. */
    private int lastExpansionFrame = -100000;

    /** The worker the last expansion order was given to, checked before ordering another. */
    private Unit expansionBuilder = null;
    /** The site of that order. */
    private TilePosition expansionSite = null;
    /** Tiles where a build failed, with the frame until which they are avoided. */
    private final Map<TilePosition, Integer> failedTiles = new HashMap<>();
  /** Defensive buildings ordered but not yet standing, by site. Each one's price is
   *  held back from spendable(). */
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

    // — reclaim de-noising —
    /** Count of army modes last reclaimed, so the reclaim note fires only when it changes. */
    private int lastReclaimNoted = -1;

    /**
     * EXPANSION SAFETY: expansions can be held for a while after a death
     * or when enemy fighters are near the target.
     * Off-switch: -Dbasilbot.expandSafety=false.
     */
    /** No new base is ordered before this frame. */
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
    /** Frame supply starvation was last seen without larvae or minerals for an Overlord. */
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

  private static final boolean LURKER_MICRO = !"false"
      .equalsIgnoreCase(System.getProperty("basilbot.lurkerMicro", "true"));
    /** Pull workers to fight when enemies are at our base. */
  private static final boolean HOME_DEFENSE = !"false"
      .equalsIgnoreCase(System.getProperty("basilbot.homeDefense", "true"));

  private final Set<TilePosition> sporeTiles = new HashSet<>();
    /** Map analysis; null until set. */
    /** Map topology, or {@code null} when not available. */
  private BWEM bwem;

  /** A unit within this of its target has arrived. */
  private static final int ARRIVED = 160;

  /** Spendable minerals for a task, counting back its own reservation. */
  private int spendableFor(Task t) { return spendable() + (t == reservedTask ? t.what.mineralPrice() : 0); }

  /** Minerals left once the reserved task, pending defence, a recent Overlord and the
   *  expansion fund are set aside. */
  private int spendable() {
    int m = self.minerals();
    // The reserved task's price comes off the bank here; spendableFor adds it back for that task
    // alone, so only the reserved job may spend it.
    if (reservedTask != null) m -= reservedTask.what.mineralPrice();
    UnitType placedDefence = kit.defencePrerequisite() != null ? kit.defencePrerequisite() : kit.defence();
    // Every pending defence site holds back one price. When the kit has a prerequisite it is that
    // building's price that is held, since it is what gets placed first.
    if (placedDefence != null) m -= placedDefence.mineralPrice() * pendingDefence.size();
    // For 48 frames after a supply reservation, one Overlord's price stays held so other spending
    // cannot take the minerals it needs.
    if (game.getFrameCount() - supplyReserveFrame < 48) m -= UnitType.Zerg_Overlord.mineralPrice();
    // The base price is held while a drone is walking to an expansion target, or while a recently
    // sent builder is still a worker.
    if (EXPAND_RESERVE && ((expandTarget != null && expandDrone != null) || expansionPending()))
      m -= kit.mainBase().mineralPrice();
    return m;
  }

  /** An expansion builder was sent recently and has not started its base, so the base is
   *  not yet paid for. */
  private boolean expansionPending() {
    // After 480 frames the hold lapses even if the base was never started.
    return expansionUnstarted() && game.getFrameCount() - lastExpansionFrame < 480;
  }

  /** The last expansion's builder is alive and its base not started: a Zerg builder is still a
   *  worker (it becomes the base); a worker that is not consumed has no base at the site yet. */
  private boolean expansionUnstarted() {
    return expansionBuilder != null && expansionBuilder.exists() && expansionBuilder.getType() == kit.worker()
        && (kit.workerConsumedByBuild() || !occupied(expansionSite));
  }

    /** Verbs that move a selection; buildings are filtered out of these. */
  private static final Set<String> MOVEMENT_VERBS = new HashSet<>(Arrays.asList(
      "move", "attack", "raid", "tour", "patrol", "guard", "gather"));
  private UnitLedger ledger;
  private final Micro micro;

  public LiveExecutor(Game game, Player self, LiveControl live, BWEM bwem, RaceKit kit) {
    this.game = game; this.self = self; this.live = live;
    this.bwem = bwem;
    this.kit = kit;
    this.micro = new Micro(game, self);
  }
  public void setLedger(UnitLedger l) { this.ledger = l; micro.setLedger(l); }
  private void logOrder(Unit u, String what) { if (ledger != null) ledger.order(u.getID(), what); }

  public void tick() {
    // One pass over our units, sorted into the lists below.
    publishMap();
    FrameClock.section("publishMap");
    List<Unit> larvae = new ArrayList<>();
    List<Unit> idleDrones = new ArrayList<>();
    List<Unit> allDrones = new ArrayList<>();
    List<Unit> army = new ArrayList<>();
    Unit extractor = null, pool = null, den = null, hatch = null;
    for (Unit u : self.getUnits()) {
      UnitType t = u.getType();
      if (t == UnitType.Zerg_Larva) larvae.add(u);
      else if (t == kit.worker()) {
        allDrones.add(u);
        if (u.isIdle()) idleDrones.add(u);
      }
      else if (t == kit.refinery() && u.isCompleted()) extractor = u;
      else if (t == UnitType.Zerg_Spawning_Pool && u.isCompleted()) pool = u;
      else if (t == UnitType.Zerg_Hydralisk_Den && u.isCompleted()) den = u;
      else if (kit.isBase(t) && Bases.ready(u)) { if (hatch == null) hatch = u; }
      else if (kit.isCombat(t)) army.add(u);
    }
    FrameClock.section("units");
    // The enemy model must observe before the rest of the frame reads it.
    live.enemy().tick();
    FrameClock.section("enemyModel");
    updateBalance();
    FrameClock.section("balance");
    if (game.getFrameCount() % TIMELINE_EVERY == 0) noteTimeline(larvae.size(), allDrones.size(), army);
    // Mechanics: mining, supply, gas, pending builds.
    cancelForPool();
    keepMining(idleDrones);
    if (live.autoSupply()) keepSupplyUp(larvae);
    if (live.autoGas()) staffGas(extractor, allDrones);
    checkPendingBuild();
    FrameClock.section("mechanics");
    manageSunkens(pool);
    manageSpores();
    FrameClock.section("defence");
    pickReservedTask();
    runStandingProduction();
    runProductionQueue(larvae, pool, den);
    runExpansion(allDrones, idleDrones);
    FrameClock.section("production");
    runScout(army);
    runWorkerScout();
    runOverlordScout();
    proxyDefense(army);
    FrameClock.section("scouts");
    applyOrders();
    runUpgrades();
    runTasks();
    assignDefaultModes();
    runModes();
    FrameClock.section("orders+modes");
    // Combat micro runs first and owns every unit it acts on; commandArmy gets the rest.
    // Units the operator owns are skipped.
    micro.beginFrame();
    Position rally = null;
    boolean rallyResolved = false;
    List<Unit> autopilot = new ArrayList<>();
    for (Unit u : army) {
      if (operatorOwned(u.getID())) continue;
      // A Lurker that lurkerMicro handles is finished for this frame, and neither micro nor the
      // army command touches it.
      if (u.getType() == UnitType.Zerg_Lurker && LURKER_MICRO && lurkerMicro(u)) continue;
      Mode m = modes.get(u.getID());
      String policy = m == null ? "none" : m.micro;
      if ("none".equals(policy)) { autopilot.add(u); continue; }
      // The rally point is computed lazily, at most once per frame, and only if some unit has a
      // micro policy.
      if (!rallyResolved) {
        rally = orderedAttackPoint();
        if (rally == null && "attack".equals(live.stance())) rally = enemyBase();
        rallyResolved = true;
      }
      // A unit that micro declines falls back to the army command.
      if (!micro.run(u, policy, rally)) autopilot.add(u);
    }
    FrameClock.section("micro");
    if (HOME_DEFENSE) autopilot = homeDefense(autopilot, allDrones);
    FrameClock.section("homeDefense");
    commandArmy(autopilot);
    FrameClock.section("commandArmy");
  }

  // ---------- self-manage ----------

  /** Army balance gate: holds Drones while our army is short or the front is in an
   *  emergency. On unless the property is "false". */
  private static final boolean ARMY_GATE = !"false"
      .equalsIgnoreCase(System.getProperty("basilbot.armyGate", "true"));
  private static final boolean RUSH_RESPONSE = !"false"
      .equalsIgnoreCase(System.getProperty("basilbot.rushResponse", "true"));
  private int emergencyUntil = -1;
    /** When a drone was last let through while drone production is blocked. */
  private int lastTrickleFrame = -100000;
  private int lastArmyNote = -100000;
  private int cachedMaxDrones = 99;

  /** Enemy ground force is at the front: army first, no Drones until it passes. */
  private boolean emergency() { return ARMY_GATE && game.getFrameCount() < emergencyUntil; }

  /** The enemy's plan reads as an early rush. */
  private boolean earlyRush() { return RUSH_RESPONSE && live.enemy().plan().isEarlyRush(); }

  /** Fraction of the known enemy ground supply our army must match. */
  private double armyRatio() { return game.enemy() != null && game.enemy().getRace() == Race.Protoss ? 0.65 : 0.75; }

  private void updateBalance() {
    int now = game.getFrameCount();
    // The balance is recomputed only every 12 frames; the fields keep their last values in
    // between.
    if (now % 12 != 0) return;
    int army = 0, sunk = 0, sunkAll = 0, hatches = 0;
    for (Unit u : self.getUnits()) {
      UnitType t = u.getType();
      if (kit.isCombat(t) && u.isCompleted()) army += t.supplyRequired();
      else if (t == kit.defence()) { sunkAll++; if (u.isCompleted()) sunk++; }
      else if (t == kit.defencePrerequisite() && t != null && !sporeTiles.contains(u.getTilePosition())) sunkAll++;
      if (kit.isBase(t)) hatches++;
    }
    ourUnitSupply = army; ourSunkens = sunk;
    ourArmySupply = army + 4 * sunk;                       // a finished Sunken counts as four supply
    enemyArmySupply = live.enemy().groundSupply();

    boolean was = enoughArmy;
    // Since ourArmySupply is an int, 0 >= ratio * 0 holds, and with no known enemy supply the army
    // is always enough.
    enoughArmy = ourArmySupply >= armyRatio() * enemyArmySupply;
    // The change is logged at most once per 240 frames, so a balance that flips back and forth
    // does not flood the notes.
    if (was != enoughArmy && now - lastArmyNote > 240) {
      lastArmyNote = now;
      live.note("ARMY: " + (enoughArmy ? "enough" : "SHORT") + " -- ours "
          + ourArmySupply / 2.0 + " (Sunkens included) vs enemy " + enemyArmySupply / 2.0 + " known"
          + (enoughArmy ? "; Drones again" : "; larvae go to army"));
    }

    Unit front = frontBase();
    if (ARMY_GATE && front != null) {
      int near = live.enemy().groundSupplyNear(front.getPosition(), 1500, 720);
      // Here an unfinished sunken counts as five supply and every base as one, so the front's own
      // defences are weighed against the enemy nearby.
      int power = army + 5 * sunkAll + hatches;
      if (near > power) {
        if (!emergency()) live.note("EMERGENCY: enemy supply " + near / 2
            + " near the front vs our " + power / 2 + " -- army first, no Drones or expansions, for 15s");
        // Each sighting moves the deadline 360 frames ahead, so the emergency lasts as long as
        // enemies keep showing and ends 15 s after the last one.
        emergencyUntil = now + 360;
      }
    }
    if (now % 24 == 0) {
      // The drone cap is refreshed only every 24 frames. droneBlock and spendSurplus read this
      // cached value.
      cachedMaxDrones = maxDrones();
      String block = droneBlock();
      live.setBalanceSummary("army ours " + ourArmySupply / 2.0 + " vs enemy " + enemyArmySupply / 2.0
          + (enoughArmy ? " ok" : " SHORT") + (emergency() ? " EMERGENCY" : "")
          + " | drones " + (block == null ? "allowed" : "held: " + block)
          + " (cap " + cachedMaxDrones + ")");
    }
  }

  /** One resource depot per base: depots close together count once. */
  private List<Unit> allBaseDepots() {
    List<Unit> out = new ArrayList<>();
    for (Unit u : self.getUnits()) {
      if (!u.getType().isResourceDepot()) continue;
      boolean same = false;
      // Depots within 384 pixels of one already kept count as the same base, so a second depot at
      // a base adds no patches.
      for (Unit other : out) if (other.getDistance(u) <= Bases.SAME_BASE_PX) { same = true; break; }
      if (!same) out.add(u);
    }
    return out;
  }

  /** The Drone ceiling: mineral patches at our bases plus three per finished refinery,
   *  capped. */
  private int maxDrones() {
    int patches = 0, refineries = 0;
    for (Unit depot : allBaseDepots()) patches += Bases.patchCount(game, depot);
    for (Unit u : self.getUnits())
      if (u.getType() == kit.refinery() && u.isCompleted()) refineries++;
    // Each patch allows 1.6 drones, each finished refinery three, plus one. For example, 2 bases
    // with 8 patches each and 1 refinery give 1 + 25 + 3 = 29. The result is capped at 60 for
    // larva races and 70 for the others.
    return Math.min(kit.producesFromLarva() ? 60 : 70, 1 + (int) (1.6 * patches) + 3 * refineries);
  }

  private int workerCount() {
    int n = 0;
    for (Unit u : self.getUnits())
      if (u.getType() == kit.worker() || (u.getType() == UnitType.Zerg_Egg && u.getBuildType() == kit.worker())) n++;
    return n;
  }

  // ---------- eco ratio ----------

  private static final boolean ECO_RATIO = !"false".equalsIgnoreCase(System.getProperty("basilbot.ecoRatio", "true"));
  /** Frame from which the economy ratio applies. */
  private static final int ECO_FROM = 180 * 24;
    /** Larva production after the opening: drones made, and everything made except supply. */
  private int economyDrones = 0;
  private int economyTotal = 0;
  private Race economyRace = Race.Unknown;

  /** Target share of Drones for the enemy race; the counts restart when the race changes. */
  private double economyRatio() {
    // When the enemy race changes, for example from Unknown to a scouted race, both counters
    // restart so the old counts do not skew the new ratio.
    Race r = live.enemy().race();
    if (r != economyRace) {
      economyRace = r;
      economyDrones = 0;
      economyTotal = 0;
    }
    // Unknown or Random races get the lowest share, 0.2.
    return r == Race.Zerg ? 0.25 : r == Race.Terran ? 0.45 : r == Race.Protoss ? 0.35 : 0.2;
  }

  // ---------- army mix ----------

  private static final boolean ARMY_MIX = !"false".equalsIgnoreCase(System.getProperty("basilbot.armyMix", "true"));

  /** Positive when Hydralisks suit what the enemy has shown, negative when Zerglings do. */
  private int hydraOverLing() {
    EnemyModel em = live.enemy();
    Race r = em.race();
    // Against Zerg, seeing a Mutalisk alone decides the mix.
    if (r == Race.Zerg) return em.hasSeen(UnitType.Zerg_Mutalisk) ? +10 : -10;
    int ling = 0, hydra = 0;
    if (r == Race.Terran) {
      int medics = em.shown(UnitType.Terran_Medic);
      ling -= medics + 2 * em.shown(UnitType.Terran_Firebat) + 3 * em.shown(UnitType.Terran_Vulture)
          + 3 * em.shown(UnitType.Terran_Goliath);
      hydra -= 2 * medics;
      hydra += 2 * em.shown(UnitType.Terran_Vulture) + 3 * em.shown(UnitType.Terran_Goliath)
          + 5 * em.shown(UnitType.Terran_Wraith) + 3 * em.shown(UnitType.Terran_Valkyrie)
          + 10 * em.shown(UnitType.Terran_Battlecruiser);
      int tanks = em.shown(UnitType.Terran_Siege_Tank_Tank_Mode) + em.shown(UnitType.Terran_Siege_Tank_Siege_Mode);
      // Tanks push toward Zerglings: ling goes up by one per tank, and the result subtracts it.
      ling += tanks;
      hydra -= 5 * tanks;
    } else if (r == Race.Protoss) {
      // Against Protoss Hydralisks start ahead, and each unit seen adds half its supply plus one.
      // For example, a Dragoon (supply 4, doubled) adds 3.
      hydra = 11;
      for (UnitType t : new UnitType[]{ UnitType.Protoss_Zealot, UnitType.Protoss_Dragoon,
           UnitType.Protoss_Dark_Templar, UnitType.Protoss_Archon, UnitType.Protoss_Reaver,
           UnitType.Protoss_Corsair, UnitType.Protoss_Scout, UnitType.Protoss_Carrier })
        hydra += em.shown(t) * (t.supplyRequired() / 2 + 1);
    }
    return hydra - ling;
  }

  /** Against Terran only: Zerglings are a poor pick once enough of their counters
   *  have been seen. */
  private boolean lingsBad() {
    if (!ARMY_MIX) return false;
    Race r = live.enemy().race();
    if (r != Race.Terran) return false;
    EnemyModel em = live.enemy();
    int lingScore = -(em.shown(UnitType.Terran_Medic) + 2 * em.shown(UnitType.Terran_Firebat)
        + 3 * em.shown(UnitType.Terran_Vulture) + 3 * em.shown(UnitType.Terran_Goliath));
    // The score is the same sum as the Terran ling term in hydraOverLing, before tanks. For
    // example, two Vultures give -6, which is enough to rule Zerglings out.
    return lingScore <= -6;
  }

  /** Drones allowed beyond the ratio: for the enemy's extra bases, our Sunkens and the
   *  enemy's static defence; halved against Zerg. */
  private double extraDrones() {
    EnemyModel em = live.enemy();
    // The enemy's static defence is priced in minerals and divided by 75, which converts it into a
    // drone count.
    double staticDef = (em.count(UnitType.Zerg_Sunken_Colony) * 175
        + em.count(UnitType.Protoss_Photon_Cannon) * 150
        + em.count(UnitType.Terran_Bunker) * 100) / 75.0;
    double extra = 4.0 * Math.max(0, em.bases() - 1) + 1.8 * ourSunkens + staticDef;
    return live.enemy().race() == Race.Zerg ? extra / 2.0 : extra;
  }

  private boolean ecoBlocked() {
    // This applies only to larva races, and only after 180 seconds of game time.
    if (!ECO_RATIO || !kit.producesFromLarva() || game.getFrameCount() < ECO_FROM) return false;
    double ratio = economyRatio();
    // The 1.0 keeps the division defined when no units have been counted yet. Extra drones are
    // subtracted from the drone count before the ratio is compared.
    return (economyDrones - extraDrones()) / (1.0 + economyTotal) >= ratio;
  }

  /** Why Drones are held right now, or null if they are allowed. */
  private String droneBlock() {
    // With the gate off, drones are never held, not even by the economy ratio or the cap.
    if (!ARMY_GATE) return null;
    if (ecoBlocked())
      return String.format("economy ratio %.2f vs %s (%d of %d)", economyRatio(),
          live.enemy().race(), economyDrones, economyTotal);
    if (workerCount() >= cachedMaxDrones) return "drone cap " + cachedMaxDrones;
    if (emergency()) return "emergency";
    // During an early rush larvae are saved while the Pool builds, except against a worker rush.
    if (earlyRush() && live.enemy().plan() != EnemyModel.Plan.WORKER_RUSH && poolBuilding())
      return "rush: larvae saved while the Pool builds";
    if (earlyRush() && kit.producesFromLarva() && zerglingCount() < 6 && poolDone())
      return "rush: six Zerglings first";
    if (!enoughArmy) return "army short";
    return null;
  }

  private boolean trickleReady() { return game.getFrameCount() - lastTrickleFrame > 192; }

  private boolean poolDone() {
    for (Unit u : self.getUnits())
      if (u.getType() == UnitType.Zerg_Spawning_Pool && u.isCompleted()) return true;
    return false;
  }

  /** A Spawning Pool exists and none is finished. */
  private boolean poolBuilding() {
    boolean building = false;
    for (Unit u : self.getUnits()) {
      if (u.getType() != UnitType.Zerg_Spawning_Pool) continue;
      // One finished Pool anywhere means no Pool is still being built.
      if (u.isCompleted()) return false;
      building = true;
    }
    return building;
  }

  /** Zerglings out, in eggs (two per egg) and queued (two per order). */
  private int zerglingCount() {
    int n = 0;
    for (Unit u : self.getUnits()) {
      if (u.getType() == UnitType.Zerg_Zergling) n++;
      else if (u.getType() == UnitType.Zerg_Egg && u.getBuildType() == UnitType.Zerg_Zergling) n += 2;
    }
    // A Zergling egg holds two, and each queued order is counted as two.
    return n + 2 * live.queuedCount(UnitType.Zerg_Zergling);
  }

  private int lastSurplusNote = -100000;

  /** With a large mineral bank and an empty queue, turn spare larvae into Drones,
   *  Hydralisks or Zerglings. */
  private void spendSurplus() {
    // Surplus spending needs a 600-mineral bank and an empty queue, so it never competes with
    // orders already queued.
    if (!ARMY_GATE || !kit.producesFromLarva() || self.minerals() < 600) return;
    if (!live.queue().isEmpty()) return;
    int larvae = 0;
    boolean pool = false, den = false;
    for (Unit u : self.getUnits()) {
      UnitType t = u.getType();
      if (t == UnitType.Zerg_Larva) larvae++;
      if (t == UnitType.Zerg_Spawning_Pool && u.isCompleted()) pool = true;
      if (t == UnitType.Zerg_Hydralisk_Den && u.isCompleted()) den = true;
    }
    // At least two larvae and four free supply slots must be available.
    if (larvae < 2 || self.supplyUsed() + 4 > self.supplyTotal()) return;
    UnitType unit;
    // Drones come first whenever nothing blocks them. Hydralisks need a finished den and 50 gas,
    // and with the army mix on they also need to suit the enemy, unless there is no pool.
    if (droneBlock() == null && workerCount() < cachedMaxDrones) unit = kit.worker();
    else if (den && self.gas() >= 50 && (!ARMY_MIX || hydraOverLing() > 0 || !pool)) unit = UnitType.Zerg_Hydralisk;
    else {
      if (!pool) return;
      unit = UnitType.Zerg_Zergling;
    }
    // Half the larvae are used, at least one, so some are left for the next decision.
    int n = Math.max(1, larvae / 2);
    live.enqueue(unit, n);
    // The surplus note is written at most once per 720 frames.
    if (game.getFrameCount() - lastSurplusNote > 720) {
      lastSurplusNote = game.getFrameCount();
      live.note("SURPLUS: " + self.minerals() + " banked, " + larvae + " larvae -- +" + n + "x "
          + LiveControl.shortName(unit));
    }
  }

    // --- army ratio ----------------------------------------------------------

    private int ourUnitSupply = 0;
    private int ourSunkens = 0;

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
            // With the Spawning Pool's price in hand it is affordable already, so nothing is cancelled.
            if (self.minerals() >= UnitType.Zerg_Spawning_Pool.mineralPrice()) return;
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
            List<Unit> targets = new ArrayList<>();
            int pylons = 0, cannonsBuilding = 0, producers = 0, workers = 0;
            for (Unit e : game.enemy().getUnits()) {
                // Counts only visible enemies within 576 pixels of our start. Enemy workers count
                // only during the first 8640 frames.
                if (!e.isVisible() || !e.exists() || e.getDistance(home) > 576) continue;
                UnitType t = e.getType();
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
            UnitType t = e.getType();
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

    /*
     * The scouting worker, home defence by pulling workers to fight,
     * and mineral-line management (gathering, balancing and transferring workers between bases).
     */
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
        // The circle centre is the start tile shifted 64 by 48 pixels, 2 by 1.5 tiles from the
        // tile's top-left corner.
        Position c = new Position(start.toPosition().getX() + 64, start.toPosition().getY() + 48);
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
    /** Caps gas workers by drone count; off with -Dbasilbot.gasGuard=false. */
    private static final boolean GAS_GUARD =
        !"false".equalsIgnoreCase(System.getProperty("basilbot.gasGuard", "true"));

    /** Counts supply still in production and orders supply ahead of need. */
    private static final boolean SUPPLY_AHEAD =
        !"false".equalsIgnoreCase(System.getProperty("basilbot.supplyAhead", "true"));
    private int lastSupplyOrderFrame = -100;

    /** Pulls workers off gas while gas is banked far beyond minerals. */
    private static final boolean GAS_BALANCE =
        !"false".equalsIgnoreCase(System.getProperty("basilbot.gasBalance", "true"));
    private boolean gasPaused = false;
    private static final int DEFENSE_RADIUS = 448;   // ~14 tiles: around our own depots
    private int lastDefenseNoteSize = -1;

    /** Sends nearby army and, against a worker rush, pulled workers at enemies near our depots.
     *  Returns the army units left free. */
    private List<Unit> homeDefense(List<Unit> army, List<Unit> drones) {
        List<Unit> depots = new ArrayList<>();
        for (Unit u : self.getUnits()) if (u.getType().isResourceDepot()) depots.add(u);

        List<Unit> threats = new ArrayList<>();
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
        List<Unit> free = new ArrayList<>();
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
            List<Unit> candidates = new ArrayList<>();
            for (Unit d : drones) {
                if (defendingDrones.contains(d.getID()) || d.isConstructing() || d.equals(expandDrone)
                    || d.equals(pendingBuilder) || operatorOwned(d.getID())) continue;
                boolean onTask = false;
                for (Task t : tasks) if (t.assignee == d.getID()) { onTask = true; break; }
                if (onTask) continue;
                candidates.add(d);
            }
            // The closest workers to the threat centre are recruited first.
            candidates.sort(Comparator.comparingDouble(d -> d.getDistance(centre)));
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
    private void engage(Unit u, List<Unit> threats) {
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
        Iterator<Integer> it = defendingDrones.iterator();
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
    private static Position centreOf(List<Unit> us) {
        long x = 0, y = 0;
        for (Unit u : us) { x += u.getX(); y += u.getY(); }
        return new Position((int) (x / us.size()), (int) (y / us.size()));
    }

    /** Send idle workers to mine, skipping the expansion worker, defenders and reserved ones. */
    private void keepMining(List<Unit> idleDrones) {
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
    private List<Unit> patchesOf(Unit depot) {
        List<Unit> out = new ArrayList<>();
        for (Unit m : game.getMinerals())
            if (m.getDistance(depot) <= 320) out.add(m);
        return out;
    }

    /** Mining workers per base: each is counted at the depot nearest its patch, if within 384. */
    private Map<Integer, Integer> minersPerBase(List<Unit> depots) {
        Map<Integer, Integer> miners = new HashMap<>();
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
            if (near != null && nd <= Bases.SAME_BASE_PX) miners.merge(near.getID(), 1, Integer::sum);
        }
        return miners;
    }

    /** Depots with no enemy fighter near; with none safe, the first depot alone. */
    private List<Unit> safeDepots(List<Unit> depots) {
        // With one depot or none, the list is returned unchanged without checking for enemies.
        if (depots.size() <= 1) return depots;
        List<Unit> safe = new ArrayList<>();
        for (Unit d : depots)
            if (enemyFighterNear(d.getPosition(), 384) == null) safe.add(d);
        // If enemies are near every depot, the first depot is still used so mining goes on.
        return safe.isEmpty() ? depots.subList(0, 1) : safe;
    }

    /** Ready resource depots, one per neighbourhood (within 384 of each other). */
    private List<Unit> readyDepots() {
        List<Unit> out = new ArrayList<>();
        for (Unit u : self.getUnits()) {
            if (!u.getType().isResourceDepot() || !Bases.ready(u)) continue;
            boolean same = false;
            // A depot within 384 of one already kept is taken as the same base, so only the first
            // one found counts.
            for (Unit o : out) if (o.getDistance(u) <= Bases.SAME_BASE_PX) { same = true; break; }
            if (!same) out.add(u);
        }
        return out;
    }

    /** The patch with the fewest workers (nearer the depot on ties) at the nearest safe base
     *  below two workers per patch, else at the nearest safe base with patches. */
    private Unit leastSaturatedPatch(Unit worker) {
        List<Unit> depots = safeDepots(readyDepots());
        if (depots.isEmpty()) return null;
        Map<Integer, Integer> miners = minersPerBase(depots);
        List<Unit> byDistance = new ArrayList<>(depots);
        byDistance.sort(Comparator.comparingDouble(d -> worker.getDistance(d)));
        Unit bestDepot = null; List<Unit> bestPatches = null;
        for (Unit d : byDistance) {
            List<Unit> patches = patchesOf(d);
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
        List<Unit> depots = safeDepots(readyDepots());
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

        List<Unit> poorPatches = patchesOf(poor);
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

    private void keepSupplyUp(List<Unit> larvae) {
        if (self.supplyTotal() >= 400) return;   // 200/200 cap.

        // Supply still in production, and ready resource depots.
        int pending = 0;
        int depots = 0;
        for (Unit u : self.getUnits()) {
            UnitType t = u.getType();
            if (t == UnitType.Zerg_Egg && u.getBuildType() == UnitType.Zerg_Overlord) {
                // An egg morphing an Overlord is counted at 16, the supply one Overlord adds in
                // the doubled units the API reports.
                pending += 16;
            } else if (t == kit.supply() && !u.isCompleted()) {
                pending += t.supplyProvided();
            } else if (t.isResourceDepot() && Bases.ready(u)) {
                depots++;
            }
        }
        // Supply is reported doubled, so 16 here is 8 in-game supply; pending is only counted when
        // ordering ahead is on.
        int free = self.supplyTotal() + (SUPPLY_AHEAD ? pending : 0) - self.supplyUsed();

        // The spare supply to keep grows with the number of ready bases.
        int margin = !SUPPLY_AHEAD ? 4
                : self.supplyTotal() <= 20 ? 2
                : Math.min(32, 4 + 6 * Math.max(1, depots));
        if (free > margin) return;

        // A morph order takes frames to show up as an egg, so orders less than 12 frames apart
        // could buy a second Overlord for the same shortfall.
        if (game.getFrameCount() - lastSupplyOrderFrame < 12) return;  // order latency.

        if (kit.supplyIsBuilding()) {
            // Supply is a building for this race: a worker places it.
            if (live.queueContains(kit.supply())) return;
            if (!SUPPLY_AHEAD) {
                for (Unit u : self.getUnits()) {
                    if (u.getType() == kit.supply() && !u.isCompleted()) return;
                }
            }
            if (self.minerals() >= kit.supply().mineralPrice() && pendingBuildType == null
                    && buildStructure(kit.supply())) {
                live.note("auto: " + LiveControl.shortName(kit.supply())
                          + " (supply " + self.supplyUsed() / 2 + "/" + self.supplyTotal() / 2 + ")");
            }
            return;
        }

        // Supply-starved with no larva or not enough minerals: remember it.
        if (SUPPLY_AHEAD && free <= margin / 2
                && (larvae.isEmpty() || self.minerals() < UnitType.Zerg_Overlord.mineralPrice()))
            supplyReserveFrame = game.getFrameCount();
        if (larvae.isEmpty()) return;
        if (!SUPPLY_AHEAD) {
            for (Unit u : self.getUnits()) {
                if (u.getType() == UnitType.Zerg_Egg && u.getBuildType() == UnitType.Zerg_Overlord) return;
            }
        }

        // A queued supply order goes through the production queue instead.
        if (live.queueContains(kit.supply())) return;

        // Unless supply is urgent, leave minerals for a building or morph at the head of the queue.
        int reserve = 0;
        List<LiveControl.QueueItem> q = live.queue();
        boolean urgent = SUPPLY_AHEAD && free <= margin / 2;
        // This repeats the check above after the larva return, so it only matters when there is
        // larva but too few minerals.
        if (urgent && (larvae.isEmpty() || self.minerals() < UnitType.Zerg_Overlord.mineralPrice()))
            supplyReserveFrame = game.getFrameCount();
        // When supply is urgent the reserve stays 0, so an Overlord goes ahead of a queued
        // building.
        if (!q.isEmpty() && !urgent) {
            UnitType head = q.get(0).type;
            if (head.isBuilding() || kit.morphSource(head) != null) reserve = head.mineralPrice();
        }
        if (self.minerals() >= UnitType.Zerg_Overlord.mineralPrice() + reserve
                && larvae.get(0).morph(UnitType.Zerg_Overlord)) {
            lastSupplyOrderFrame = game.getFrameCount();
            live.note("auto: Overlord (supply " + self.supplyUsed() / 2 + "/"
                     + self.supplyTotal() / 2 + ")");
        }
    }

    private void staffGas(Unit extractor, List<Unit> allDrones) {
        if (extractor == null) return;
        int want = live.gasDrones();
        if (GAS_GUARD) {
            // At most half of the drones beyond the first six go on gas.
            // Example: with 14 drones, (14 - 6 + 1) / 2 = 4 may go on gas; with 6 or fewer the cap
            // is 0, so an early low count never sends workers to gas.
            want = Math.min(want, Math.max(0, (allDrones.size() - 6 + 1) / 2));
        }
        if (GAS_BALANCE) {
            // Stop mining gas while it is banked at over twice the minerals; resume below 100.
            if (!gasPaused && self.gas() > 200 && self.gas() > 2 * self.minerals()) {
                gasPaused = true;
                live.note("gas: " + self.gas() + " banked vs " + self.minerals()
                         + " minerals -- workers off gas until it is spent");
            } else if (gasPaused && self.gas() < 100) {
                gasPaused = false;
                live.note("gas: bank down to " + self.gas() + " -- back on gas");
            }
            if (gasPaused) want = 0;
        }
        // Spread the drones across every completed refinery, at most three each.
        final int PER_REFINERY = 3;
        List<Unit> refineries = new ArrayList<>();
        for (Unit u : self.getUnits()) {
            if (u.getType() == kit.refinery() && u.isCompleted()) refineries.add(u);
        }
        // With no completed refinery the given extractor still counts as one target, so want is
        // capped at three rather than zero.
        if (refineries.isEmpty()) refineries.add(extractor);   // fall back to the given extractor
        want = Math.min(want, PER_REFINERY * refineries.size());

        Map<Integer, Integer> perRefinery = new HashMap<>();
        int on = 0;
        for (Unit d : allDrones) {
            if (d.isGatheringGas()) {
                on++;
                // A drone walking to the refinery may have no target yet but an order target;
                // either one is counted so a refinery is not overfilled.
                Unit t = d.getTarget() != null ? d.getTarget() : d.getOrderTarget();
                if (t != null) perRefinery.merge(t.getID(), 1, Integer::sum);
            }
        }

        // Drones that are building, founding a base, reserved or defending are skipped so gas
        // orders never pull them off those jobs.
        if (on < want) {
            for (Unit d : allDrones) {
                if (d.isGatheringGas() || d.isConstructing() || d.equals(expandDrone) || reserved(d)
                        || defendingDrones.contains(d.getID())) continue;
                // Send it to the refinery with the fewest drones.
                Unit to = refineries.get(0);
                // The pick uses the counts updated in this loop, so several drones sent in one
                // call spread out instead of all going to the first refinery.
                for (Unit r : refineries) {
                    if (perRefinery.getOrDefault(r.getID(), 0)
                            < perRefinery.getOrDefault(to.getID(), 0)) to = r;
                }
                d.gather(to);
                perRefinery.merge(to.getID(), 1, Integer::sum);
                if (++on >= want) break;
            }
        } else if (on > want) {
            // Pull the surplus off gas.
            for (Unit d : allDrones) {
                // The count drops before the check, so exactly on - want drones are stopped and no
                // more.
                if (d.isGatheringGas()) { d.stop(); if (--on <= want) break; }
            }
        }
    }

    private void maintainBuildings() {
        for (Map.Entry<UnitType, Integer> e : live.keepTargets().entrySet()) {
            UnitType t = e.getKey();
            if (!t.isBuilding()) continue;
            // Evolutions count as their ancestors: a Lair is already a Hatchery.
            int have = 0;
            // Counting evolved forms keeps a Lair or Hive from setting off another Hatchery order.
            for (Unit u : self.getUnits()) if (isOrMorphedFrom(u.getType(), t)) have++;
            // Build tasks not yet started count too, so the same shortfall is not ordered twice
            // across checks.
            for (Task task : tasks) if (task.verb.equals("build") && task.what == t) have++;
            if (have >= e.getValue()) continue;
            // Hold extra hatcheries during an early rush until some zerglings are out.
            if (t == UnitType.Zerg_Hatchery && earlyRush() && zerglingCount() < 6) continue;

            tasks.add(new Task("build", t, null, null, -1));
            live.note("keep: building " + LiveControl.shortName(t) + " (have " + have + "/" + e.getValue() + ")");
        }
    }

    /** Does a unit of type {@code have} count as wanted {@code want}? */
    private static boolean isOrMorphedFrom(UnitType have, UnitType want) {
        if (have == want) return true;
        if (want == UnitType.Zerg_Hatchery)
            return have == UnitType.Zerg_Lair || have == UnitType.Zerg_Hive;
        if (want == UnitType.Zerg_Lair) return have == UnitType.Zerg_Hive;
        if (want == UnitType.Zerg_Spire) return have == UnitType.Zerg_Greater_Spire;
        if (want == UnitType.Zerg_Creep_Colony)
            return have == UnitType.Zerg_Sunken_Colony || have == UnitType.Zerg_Spore_Colony;
        return false;
    }

    /**
     * Keeps the number of mining bases at the wanted count; a negative want means
     * expand automatically.
     */
    private void maintainBases() {
        int want = live.wantBases();
        if (want == 0 || game.getFrameCount() < expandHoldUntil || expansionHeld()) return;

        int have = Bases.countMining(game, self, false);

        // An expansion already under way: never stack a second one.
        if (expandTarget != null || expandDrone != null) return;
        // 480 frames between expansion attempts, so a worker still walking out is not sent a
        // duplicate order.
        if (game.getFrameCount() - lastExpansionFrame < 480) return;
        // Report an earlier order whose worker never started the base.
        if (expansionBuilder != null) {
            // Only a live builder whose base never started is reported; if the worker became the
            // base, started it, or died, the order is just forgotten.
            if (expansionUnstarted()) {
                live.note("expand: order was accepted but " + LiveControl.shortName(kit.worker())
                        + "#" + expansionBuilder.getID() + " never started the "
                        + LiveControl.shortName(kit.mainBase()));
            }
            expansionBuilder = null;
        }
        if (want < 0) { autoExpand(have); return; }
        if (have < want) {
            // Only one request per call; if still short, the next call after the cooldown asks
            // again.
            live.requestExpand();  // one per call; the cooldown paces them
            live.note("REBUILD: base " + have + "/" + want + " -- expanding to replace one");
        }
    }

    private int lastAutoExpandFrame = -100000;
    private static final int AUTO_EXPAND_MAX = 8;

    /** Expands when there are more workers than the mineral patches and refineries can use. */
    private void autoExpand(int miningBases) {
        if (miningBases >= AUTO_EXPAND_MAX) return;
        if (game.getFrameCount() - lastAutoExpandFrame < 720) return;

        int patches = 0, refineries = 0, workers = 0;
        for (Unit d : allBaseDepots()) patches += Bases.patchCount(game, d);
        for (Unit u : self.getUnits()) {
            if (u.getType() == kit.refinery() && u.isCompleted()) refineries++;
            if (u.getType() == kit.worker() && u.isCompleted()) workers++;
        }
        // One worker per patch, three per refinery.
        int cap = patches + 3 * refineries;
        // Equal counts are still saturated, so an expansion is only requested once workers exceed
        // the cap.
        if (workers <= cap) return;
        // The frame is stamped before the request, so a rejected request still waits 720 frames
        // before the next try.
        lastAutoExpandFrame = game.getFrameCount();
        live.requestExpand();
        live.note("AUTO-EXPAND: " + workers + " workers > " + patches + " patches + 3x"
                + refineries + " refineries -- taking another base");
    }

    /**
     * Once a second runs the standing rules and tops up the unit keep targets.
     */
    private void runStandingProduction() {
        // Runs once every 24 frames, about once a second.
        if (game.getFrameCount() % 24 == 0) {
            maintainBuildings();
            maintainBases();
            reactiveArmy();
            macroHatch();
            spendSurplus();
        }
        if (!live.keepTargets().isEmpty() && game.getFrameCount() % 24 == 0) {
            for (Map.Entry<UnitType, Integer> e : live.keepTargets().entrySet()) {
                UnitType t = e.getKey();
                // Buildings belong to maintainBuildings.
                if (t.isBuilding()) continue;
                if (t == kit.worker() && droneBlock() != null) continue;
                // Two-per-egg units (zerglings) fill two slots per order.
                int perOrder = t.isTwoUnitsInOneEgg() ? 2 : 1;
                int target = e.getValue();
                if (t == UnitType.Zerg_Zergling && lingsBad() && target > 6) {
                    target = 6;
                }
                int have = 0;
                for (Unit u : self.getUnits()) {
                    if (u.getType() == t) { have++; continue; }
                    // Eggs and training queues count, so the floor is not topped up twice.
                    if (u.getType() == UnitType.Zerg_Egg && u.getBuildType() == t) have += perOrder;
                    else if (u.isTraining()) for (UnitType q : u.getTrainingQueue()) if (q == t) have++;
                }
                have += live.queuedCount(t) * perOrder;
                int shortfall = target - have;
                if (shortfall > 0) {
                    int orders = (shortfall + perOrder - 1) / perOrder;
                    live.enqueue(t, orders);
                    live.note("keep " + LiveControl.shortName(t) + ": topping up " + shortfall
                            + " (have " + have + "/" + target + ")");
                }
            }
        }

    }

    private int lastQueueSig = -1;
    private int lastQueueProgress = 0;

    private void runProductionQueue(List<Unit> larvae, Unit pool, Unit den) {
        List<LiveControl.QueueItem> q = live.queue();
        if (q.isEmpty()) { lastQueueProgress = game.getFrameCount(); return; }

        // Watchdog: clear the queue when nothing has been made for a minute with minerals banked.
        int sig = 0;
        // The signature is the sum of queued counts, so any item made or added changes it and
        // restarts the one-minute watchdog.
        for (LiveControl.QueueItem qi : q) sig += qi.count;
        if (sig != lastQueueSig) { lastQueueSig = sig; lastQueueProgress = game.getFrameCount(); }
        else if (game.getFrameCount() - lastQueueProgress > 1440   // 1440 frames = one minute
                   && self.minerals() >= 400 && pendingBuildType == null) {
            live.note("QUEUE JAM: nothing made for 60s with " + self.minerals()
                     + " banked -- cleared " + q.size() + " item(s)");
            q.clear();
            lastQueueProgress = game.getFrameCount();
            return;
        }

        boolean firstItem = true;

        String droneBlocked = droneBlock();
        // Let one drone through now and then while drone production is blocked.
        boolean trickle = ("army short".equals(droneBlocked) || "emergency".equals(droneBlocked))
                && trickleReady();
        // Walk the whole queue: an item waiting for gas does not hold back the items behind it.
        for (LiveControl.QueueItem e : new ArrayList<>(q)) {
            UnitType t = e.type;
            if (t == kit.worker() && droneBlocked != null && !trickle) {
                continue;
            }
            // Short of minerals: stop here.
            if (spendable() < t.mineralPrice()) {
                // A minerals shortfall ends the whole walk; items behind are never bought ahead of
                // the one that cannot be paid for.
                if (firstItem) live.setQueueBlockedBy("");
                return;
            }

            if (self.gas() < t.gasPrice()) {
                // Only the first item sets the blocked reason, so a later gas wait does not hide
                // the real blocker at the head.
                if (firstItem) live.setQueueBlockedBy("waiting for gas");
                firstItem = false;
                continue;
            }

            boolean head = firstItem;
            firstItem = false;

            UnitType morphParent = t.whatBuilds() == null ? null : t.whatBuilds().getKey();
            if (t.isAddon()) {
                boolean attached = false, haveParent = false;
                for (Unit b : self.getUnits()) {
                    if (b.getType() != morphParent || !b.isCompleted()) continue;
                    haveParent = true;
                    // A parent that is training or already has an add-on is passed over; the first
                    // one that accepts the order takes it.
                    if (b.getAddon() == null && !b.isTraining() && b.buildAddon(t)) {
                        attached = true; break;
                    }
                }
                if (!attached) {
                    live.setQueueBlockedBy(haveParent
                            ? "every " + LiveControl.shortName(morphParent) + " already has an add-on or is busy"
                            : "no " + LiveControl.shortName(morphParent) + " yet");
                    return;
                }
                live.note("attaching " + LiveControl.shortName(t));
                live.queueSatisfied(t);
                live.setQueueBlockedBy("");
                continue;
            }
            // Units that morph from another unit (not from larva), e.g. Lurkers from Hydralisks.
            if (!t.isBuilding() && morphParent != null && !morphParent.isBuilding() && morphParent != UnitType.Zerg_Larva) {
                if (t == UnitType.Zerg_Lurker && !self.hasResearched(TechType.Lurker_Aspect)) {
                    if (head) live.setQueueBlockedBy("Lurker Aspect not researched");
                    firstItem = false; continue;
                }
                boolean morphed = false;
                for (Unit h : self.getUnits()) {
                    if (h.getType() == morphParent && h.isCompleted() && h.morph(t)) {
                        live.queueSatisfied(t);
                        morphed = true; break;
                    }
                }
                if (!morphed) {
                    live.setQueueBlockedBy("no completed "
                            + LiveControl.shortName(morphParent) + " to morph");
                    return;
                }
                continue;
            }

            UnitType morphFrom = kit.morphSource(t);
            if (morphFrom != null) {
                boolean done = false;
                for (Unit b : self.getUnits()) {
                    if (b.getType() == morphFrom && b.isCompleted()
                            && !b.isMorphing() && b.morph(t)) {
                        live.note("morphing " + LiveControl.shortName(morphFrom) + " -> "
                                + LiveControl.shortName(t));
                        live.queueSatisfied(t);
                        done = true;
                        break;
                    }
                }
                if (!done) {
                    live.setQueueBlockedBy("no completed " + LiveControl.shortName(morphFrom) + " to morph");
                    return;
                }
                live.setQueueBlockedBy("");
                continue;
            }

            if (t.isBuilding()) {
                UnitType missing = missingRequirement(t);
                if (missing != null) {
                    live.setQueueBlockedBy("needs a completed " + LiveControl.shortName(missing));
                    return;
                }

                if (!buildStructure(t)) {
                    String why = pendingBuildType != null
                            ? "waiting for " + LiveControl.shortName(pendingBuildType) + " to start"
                            : game.getFrameCount() - lastBuildFrame < 48
                                ? "waiting for the last building to appear"
                                : "no free worker / nowhere to place it";
                    live.setQueueBlockedBy(why);
                    return;
                }
                live.setQueueBlockedBy("");
                // At most one building is placed per call, even when more queue items could be
                // paid for.
                return;              // one placement per tick
            }

            // The larva and training steps below need free supply; morphs and buildings above do
            // not check it.
            if (self.supplyUsed() + t.supplyRequired() > self.supplyTotal()) {
                live.setQueueBlockedBy("supply blocked");
                return;
            }

            if (!kit.producesFromLarva()) {
                UnitType from = kit.producerOf(t);
                if (from == null) {
                    live.setQueueBlockedBy("nothing can train " + LiveControl.shortName(t));
                    return;
                }
                boolean trained = false, haveProducer = false;
                for (Unit b : self.getUnits()) {
                    if (b.getType() != from || !b.isCompleted()) continue;
                    haveProducer = true;
                    if (!b.isTraining() && b.train(t)) { trained = true; break; }
                }
                if (!trained) {
                    live.setQueueBlockedBy(haveProducer
                            ? "every " + LiveControl.shortName(from) + " is busy"
                            : "no " + LiveControl.shortName(from) + " yet");
                    return;
                }
                live.queueSatisfied(t);
                live.setQueueBlockedBy("");
                continue;
            }

            if (t == UnitType.Zerg_Zergling && pool == null) {
                live.setQueueBlockedBy("no Spawning Pool yet");
                return;
            }
            if (t == UnitType.Zerg_Hydralisk && den == null) {
                live.setQueueBlockedBy("no Hydralisk Den yet");
                return;
            }

            if (larvae.isEmpty()) { live.setQueueBlockedBy("no larvae"); return; }

            if (larvae.get(0).morph(t)) {
                live.queueSatisfied(t);
                // The used larva is removed so the next item in this walk does not reuse it.
                larvae.remove(0);
                live.setQueueBlockedBy("");
                // Count the production mix after the opening (4320 frames = three minutes).
                if (game.getFrameCount() >= ECO_FROM
                    && t != kit.supply()) {
                    economyTotal++;
                    if (t == kit.worker()) economyDrones++;
                }
                // A drone made while drones are blocked uses up the trickle.
                if (t == kit.worker() && droneBlocked != null) {
                    lastTrickleFrame = game.getFrameCount();
                    // Clearing trickle means later drones in this walk are skipped again until the
                    // trickle is ready next time.
                    trickle = false;
                }
            }
        }
    }

    /**
     * The base nearest the enemy. Completed bases are preferred; an unfinished
     * base is only chosen when none has completed yet.
     */
    private Unit frontBase() {
        Unit front = null;
        double best = Double.MAX_VALUE;
        Position enemy = enemyBase();
        boolean anyComplete = false;
        for (Unit u : self.getUnits()) {
            // The first pass only decides whether any base has finished; the second pass uses that
            // to skip unfinished bases.
            if (kit.isBase(u.getType()) && Bases.ready(u)) {
                anyComplete = true;
                break;
            }
        }
        for (Unit u : self.getUnits()) {
            UnitType t = u.getType();
            if (!kit.isBase(t)) {
                continue;
            }
            // Once anything has finished, an unfinished base does not count.
            if (anyComplete && !Bases.ready(u)) {
                continue;
            }
            // Without a known enemy base, measure from our own start location.
            double d = enemy == null ? u.getDistance(self.getStartLocation().toPosition())
                    : u.getDistance(enemy);
            if (d < best) {
                best = d;
                front = u;
            }
        }
        return front;
    }

    /**
     * Keeps one army unit touring the other start locations and then the
     * other bases. A lost scout is replaced after a delay, until
     * {@link #SCOUT_MAX_DEATHS} scouts have died.
     */
    private void runScout(List<Unit> army) {
        if (!live.wantScout()) {
            return;
        }
        if (scout != null && !scout.exists()) {
            scoutDeaths++;
            scout = null;
            // 2160 frames is the 90 s the note promises (2160 / 24 frames per second); a scout is
            // not reassigned before this frame.
            scoutRetryFrame = game.getFrameCount() + SCOUT_RETRY;
            live.note("scout: lost (" + scoutDeaths + " so far)"
                    + (scoutDeaths >= SCOUT_MAX_DEATHS ? " -- giving up scouting" : " -- next one in 90s"));
        }
        if (scout == null) {
            // A dead scout is counted once, since scout is nulled right after; once the death cap
            // is reached, this check stops assignment for the rest of the game.
            if (army.isEmpty() || scoutDeaths >= SCOUT_MAX_DEATHS || game.getFrameCount() < scoutRetryFrame) {
                return;
            }
            scout = army.get(0);
            scoutLeg = 0;
            live.note("scout: " + LiveControl.shortName(scout.getType()) + " assigned");
        }
        // The scout is taken out of the caller's army list on every cycle, so the rest of the
        // cycle never gives it other orders; this mutates the list passed in.
        army.remove(scout);
        // A new leg is only issued when the scout is idle, so a scout still travelling keeps its
        // current target and scoutLeg advances one leg per arrival.
        if (!scout.isIdle()) {
            return;
        }
        List<TilePosition> tour = new ArrayList<>();
        for (TilePosition t : game.getStartLocations()) {
            if (!t.equals(self.getStartLocation())) {
                tour.add(t);
            }
        }
        if (bwem != null) {
            for (Base b : bwem.getMap().getBases()) {
                if (!b.isStartingLocation()) {
                    tour.add(b.getLocation());
                }
            }
        }
        if (tour.isEmpty()) {
            return;
        }
        // The tour is rebuilt each call, and scoutLeg modulo its size wraps the scout back to the
        // first start location after the last base, so the tour never ends.
        TilePosition next = tour.get(scoutLeg % tour.size());
        scoutLeg++;
        scout.move(next.toPosition());
        live.note("scout: moving to " + next + " (leg " + scoutLeg + ")");
    }

    private final Map<TilePosition, Integer> refusedBases = new HashMap<>();

    /** The nearest free base site to home that is not another player's start
     *  location and has not been refused recently. */
    private TilePosition nextBase() {
        if (bwem == null) {
            return null; // the map is not loaded yet
        }
        int now = game.getFrameCount();
        // An entry maps a refused site to the frame its refusal expires; entries whose frame has
        // passed are dropped here, so the site can be chosen again.
        refusedBases.entrySet().removeIf(e -> e.getValue() < now);
        List<Unit> hatches = new ArrayList<>();
        for (Unit u : self.getUnits()) {
            UnitType t = u.getType();
            if (kit.isBase(t)) {
                hatches.add(u);
            }
        }
        Position home = self.getStartLocation().toPosition();
        Base best = null;
        double bestD = Double.MAX_VALUE;
        for (Base b : bwem.getMap().getBases()) {
            // Our own start location is still a candidate, so an unowned home site can be picked
            // like any other base.
            if (b.isStartingLocation() && !b.getLocation().equals(self.getStartLocation())) {
                continue; // another player's start location
            }
            boolean owned = false;
            for (Unit h : hatches) {
                // One of our bases within 500 px means the site is taken.
                if (h.getDistance(b.getCenter()) < 500) {
                    owned = true;
                    break;
                }
            }
            if (!owned && !refusedBases.containsKey(b.getLocation())) {
                double d = b.getCenter().getDistance(home);
                if (d < bestD) {
                    bestD = d;
                    best = b;
                }
            }
        }
        // This returns null both when the map is not loaded and when every site is taken or
        // refused; callers cannot tell the two apart.
        return best == null ? null : best.getLocation();
    }

    /** The geyser next to one of our ready depots that is nearest our start location. */
    private TilePosition nearestGeyser() {
        Unit best = null;
        int bestD = Integer.MAX_VALUE;
        List<Unit> depots = readyDepots();
        for (Unit g : game.getGeysers()) {
            boolean ours = false;
            for (Unit d : depots) {
                // A geyser within 384 px of one of our ready depots counts as ours; geysers near
                // the enemy or near unfinished depots are never chosen.
                if (d.getDistance(g) <= Bases.SAME_BASE_PX) {
                    ours = true;
                    break;
                }
            }
            if (ours) {
                int d = g.getDistance(self.getStartLocation().toPosition());
                if (d < bestD) {
                    bestD = d;
                    best = g;
                }
            }
        }
        return best == null ? null : best.getTilePosition();
    }

    // — orders and modes ——

    /**
     * Apply every order the operator queued since the last cycle.
     */
    private void applyOrders() {
        // On a reclaim, drop the modes of army units and of units that are gone;
        // modes of existing non-army units keep running.
        if (live.consumeReclaim()) {
            // Ids are gathered first and removed afterwards, because removing from modes while
            // iterating its key set would throw a ConcurrentModificationException.
            List<Integer> taken = new ArrayList<>();
            for (Integer id : modes.keySet()) {
                Unit u = game.getUnit(id);
                // A mode survives only when its unit still exists and is not a combat type; modes
                // of gone units are dropped here whatever their type.
                if (u != null && u.exists() && !isCombat(u.getType())) {
                    continue;
                }
                taken.add(id);
            }
            for (Integer id : taken) {
                modes.remove(id);
            }
            // Note only when the reclaimed count changes.
            if (!taken.isEmpty() && taken.size() != lastReclaimNoted) {
                live.note("reclaimed " + taken.size() + " army unit(s); " + modes.size()
                        + " non-army mode(s) left running");
            }
            // This is updated even when nothing was taken, so a later reclaim of the same nonzero
            // count after a zero is noted again.
            lastReclaimNoted = taken.size();
        }

        for (String[] p : live.drainOrders()) {
            if (p[0].equals("group")) {
                handleGroup(p);
                continue;
            }
            if (p[0].equals("task")) {
                handleTask(p);
                continue;
            }
            // Upgrades and research are standing requests, not unit orders.
            if (p[0].equals("upgrade") || p[0].equals("research")) {
                // The upgrade name is tried before the tech name, so a name that matches both is
                // queued as an upgrade. The same type may be queued more than once.
                UpgradeType up = upgradeByName(p[1]);
                if (up != null) {
                    wantUpgrades.add(up);
                    live.note("upgrade requested: " + up);
                    continue;
                }
                TechType tech = techByName(p[1]);
                if (tech != null) {
                    wantTech.add(tech);
                    live.note("research requested: " + tech);
                    continue;
                }
                live.note("upgrade: unknown '" + p[1] + "'");
                continue;
            }
            // Hand the selection back to the autopilot.
            if (p[0].equals("release")) {
                List<Unit> rel = resolveSelector(p[1]);
                int n = 0;
                // Only the literal selector "all" clears every mode, including modes of units the
                // selector does not match or that no longer exist.
                if (p[1].equals("all")) {
                    n = modes.size();
                    modes.clear();
                } else {
                    for (Unit u : rel) {
                        if (modes.remove(u.getID()) != null) {
                            n++;
                        }
                    }
                }
                live.note("release " + p[1] + " -> " + n + " unit(s) back on autopilot");
                continue;
            }
            List<Unit> sel = resolveSelector(p[1]);
            if (sel.isEmpty()) {
                // Every order below reads p[1] and p[2]; the parser is assumed to supply at least
                // three tokens for these verbs.
                live.note("order '" + String.join(" ", p) + "' -> selector matched NOTHING");
                continue;
            }
            String verb = p[2];
            // Log exactly which units this order selected.
            for (Unit su : sel) {
                // The log records the raw selection, before buildings and workers are filtered out
                // below.
                logOrder(su, String.join(" ", p));
            }
            // Buildings cannot move: filter them out of movement orders.
            if (MOVEMENT_VERBS.contains(verb)) {
                List<Unit> mobile = new ArrayList<>();
                for (Unit u : sel) {
                    if (!u.getType().isBuilding()) {
                        mobile.add(u);
                    }
                }
                if (mobile.isEmpty()) {
                    live.note("order " + p[1] + " " + verb + " -> selection is all buildings; nothing can move");
                    continue;
                }
                sel = mobile;
            }
            // A broad selector never sends workers to fight; they must be named explicitly.
            if ((verb.equals("attack") || verb.equals("raid")) && isBroadSelector(p[1])) {
                int before = sel.size();
                List<Unit> fighters = new ArrayList<>();
                for (Unit u : sel) {
                    if (!u.getType().isWorker()) {
                        fighters.add(u);
                    }
                }
                if (fighters.size() != before) {
                    live.note("order " + p[1] + ": holding back " + (before - fighters.size())
                            + " worker(s) -- name them explicitly to send workers to fight");
                    sel = fighters;
                }
                // When only workers were selected, the order is skipped without its own note
                // beyond the holding-back one.
                if (sel.isEmpty()) {
                    continue;
                }
            }
            // "micro": set a micro policy on the army, a unit type, and the selected combat units.
            if (verb.equals("micro")) {
                String policy = p.length > 3 ? p[3] : "none";
                if (!Micro.isPolicy(policy)) {
                    live.note("micro: unknown policy '" + policy + "' -- known: " + Micro.policies());
                    continue;
                }
                if (p[1].equals("army") || p[1].equals("all")) {
                    // Army-wide "none" clears the global policy, while a type-wide "none" removes
                    // the type override; in both cases the selected units still get "none" written
                    // into their own mode below.
                    armyMicro = "none".equals(policy) ? null : policy; // the default needs no global
                } else if (p[1].startsWith("type=")) {
                    UnitType tt = LiveControl.anyUnitByName(p[1].substring(5), kit);
                    if (tt != null) {
                        if ("none".equals(policy)) {
                            typeMicro.remove(tt);
                        } else {
                            typeMicro.put(tt, policy);
                        }
                    }
                }
                int n = 0;
                for (Unit u : sel) {
                    // Only mobile units that can attack get a policy.
                    if (!u.getType().isBuilding() && u.getType().canAttack()) {
                        // An existing mode is kept and only its micro is replaced, so a unit on a
                        // tour or patrol keeps its waypoints.
                        Mode m = modes.get(u.getID());
                        if (m == null) {
                            m = new Mode("army");
                            m.manualControl = false;
                            modes.put(u.getID(), m);
                        }
                        m.micro = policy;
                        n++;
                    }
                }
                live.note("micro " + policy + " -> " + n + "/" + sel.size() + " unit(s)");
                continue;
            }
            // Waypoint modes:
            //
            //   tour <selector> bases
            //   tour <selector> <x> <y> [<x> <y> ...]
            //
            if (verb.equals("tour") || verb.equals("guard") || verb.equals("patrol") || verb.equals("raid")) {
                List<Position> wp = waypoints(p, verb);
                if (wp.isEmpty()) {
                    live.note("order: " + verb + " needs waypoints (x y [x y ...], or the word 'bases')");
                    continue;
                }
                int i = 0;
                for (Unit u : sel) {
                    Mode m = new Mode(verb);
                    m.manualControl = true;
                    m.waypoints.addAll(wp);
                    // Spread the units over the legs.
                    m.leg = wp.size() > 1 ? i % wp.size() : 0;
                    m.attackMove = !verb.equals("patrol"); // patrol is a plain move
                    // This replaces any previous mode for the unit, including its micro policy,
                    // which goes back to "none".
                    modes.put(u.getID(), m);
                    i++;
                }
                live.note("order " + p[1] + " " + verb + " -> " + sel.size() + " unit(s) over " + wp.size()
                        + " waypoint(s)");
                continue;
            }

            int ok = 0;
            String what = verb;
            Position destination = null; // where this single order sends the selection
            try {
                switch (verb) {
                    case "move":
                    case "attack":
                        // "#<id>" targets that unit; if it is not visible, the
                        // remembered building position with that id is attacked.
                        if (p.length > 3 && p[3].startsWith("#")) {
                            int targetId = Integer.parseInt(p[3].substring(1));
                            Unit t = game.getUnit(targetId);
                            if (t == null || !t.exists()) {
                                Position remembered = live.knownBuildingPosition(targetId);
                                if (remembered == null) {
                                    live.note("order: no unit with id " + p[3] + " and nothing remembered there");
                                    // Inside the switch, continue skips to the next order and
                                    // passes over the manual-mode assignment and the summary note
                                    // below.
                                    continue;
                                }
                                what = "attack remembered " + p[3] + " " + remembered;
                                for (Unit u : sel) {
                                    if (u.attack(remembered)) {
                                        ok++;
                                    }
                                }
                                destination = remembered;
                                break;
                            }
                            what = "attack " + LiveControl.shortName(t.getType()) + p[3];
                            for (Unit u : sel) {
                                if (u.attack(t)) {
                                    ok++;
                                }
                            }
                            break;
                        }
                        // A named position or raw <x> <y>.
                        Position named = p.length > 3 ? namedPosition(p[3]) : null;
                        // A raw position needs both p[3] and p[4]; a non-numeric value raises
                        // NumberFormatException, which is caught below as "bad number".
                        if (named == null && p.length < 5) {
                            live.note("order: " + verb + " needs <x> <y> or center|home|stage:<px>");
                            continue;
                        }
                        Position pos = named != null ? named
                                : new Position(Integer.parseInt(p[3]), Integer.parseInt(p[4]));
                        what = verb + " " + pos;
                        for (Unit u : sel) {
                            // Units that cannot attack just move.
                            boolean atk = verb.equals("attack") && u.getType().canAttack();
                            // ok counts only units whose command BWAPI accepted, yet every
                            // selected unit is still put in manual mode below.
                            if (atk ? u.attack(pos) : u.move(pos)) {
                                ok++;
                            }
                        }
                        destination = pos;
                        break;
                    case "gather":
                        for (Unit u : sel) {
                            Unit best = null;
                            int bestD = Integer.MAX_VALUE;
                            // Each unit gathers from the mineral nearest to itself, anywhere on
                            // the map, not from a mineral at one of our bases.
                            for (Unit m : game.getMinerals()) {
                                int d = u.getDistance(m);
                                if (d < bestD) {
                                    bestD = d;
                                    best = m;
                                }
                            }
                            if (best != null && u.gather(best)) {
                                ok++;
                            }
                        }
                        break;
                    case "hold":
                        for (Unit u : sel) {
                            if (u.holdPosition()) {
                                ok++;
                            }
                        }
                        break;
                    case "siege":
                        for (Unit u : sel) {
                            if (u.siege()) {
                                ok++;
                            }
                        }
                        break;
                    case "unsiege":
                        for (Unit u : sel) {
                            if (u.unsiege()) {
                                ok++;
                            }
                        }
                        break;
                    case "stim":
                        for (Unit u : sel) {
                            if (u.useTech(TechType.Stim_Packs)) {
                                ok++;
                            }
                        }
                        break;
                    case "burrow":
                        for (Unit u : sel) {
                            if (u.burrow()) {
                                ok++;
                            }
                        }
                        break;
                    case "unburrow":
                        for (Unit u : sel) {
                            if (u.unburrow()) {
                                ok++;
                            }
                        }
                        break;
                    case "repair":
                        // "repair #<id>": the selection repairs that unit or building.
                        if (p.length >= 4 && p[3].startsWith("#")) {
                            Unit hurt = game.getUnit(Integer.parseInt(p[3].substring(1)));
                            if (hurt == null || !hurt.exists()) {
                                live.note("order: no unit with id " + p[3]);
                                continue;
                            }
                            what = "repair " + p[3];
                            for (Unit u : sel) {
                                if (u.repair(hurt)) {
                                    ok++;
                                }
                            }
                            break;
                        }
                        live.note("order: repair needs a target, e.g. repair #42");
                        continue;
                    case "merge":
                        // Merge the selected High Templar in pairs into Archons.
                        List<Unit> templar = new ArrayList<>();
                        for (Unit u : sel) {
                            if (u.getType() == UnitType.Protoss_High_Templar) {
                                templar.add(u);
                            }
                        }
                        // Templar are paired in selection order; with an odd count the last one is
                        // left unmerged, and ok rises by two per accepted pair.
                        for (int i = 0; i + 1 < templar.size(); i += 2) {
                            if (templar.get(i).useTech(TechType.Archon_Warp, templar.get(i + 1))) {
                                ok += 2;
                            }
                        }
                        what = "merge " + templar.size() / 2 + " Archon(s)";
                        break;
                    case "stop":
                        for (Unit u : sel) {
                            if (u.stop()) {
                                ok++;
                            }
                        }
                        break;
                    case "build": {
                        // build <selector> <type> <tx> <ty>: the first unit that accepts builds.
                        if (p.length < 6) {
                            live.note("order: build needs <type> <tileX> <tileY>");
                            continue;
                        }
                        UnitType t = LiveControl.anyUnitByName(p[3], kit);
                        if (t == null) {
                            live.note("order: unknown type '" + p[3] + "'");
                            continue;
                        }
                        TilePosition where = new TilePosition(Integer.parseInt(p[4]), Integer.parseInt(p[5]));
                        what = "build " + LiveControl.shortName(t) + " " + where;
                        for (Unit u : sel) {
                            if (!u.build(t, where)) {
                                continue;
                            }
                            ok++;
                            // Remember what this worker was ordered to build and when.
                            Mode bm = new Mode("manual");
                            bm.manualControl = true;
                            bm.buildType = t;
                            bm.buildOrderFrame = game.getFrameCount();
                            modes.put(u.getID(), bm);
                            // Only the first worker that accepts the build is used; the others
                            // keep their previous modes.
                            break; // one worker per build command
                        }
                        live.note("order " + p[1] + " " + what + " -> " + ok + "/1"
                                + (ok == 0 ? "  ALL REFUSED BY BWAPI" : ""));
                        // Build writes its own note and skips the shared manual-mode step, so only
                        // the accepting worker gets a mode, the build one.
                        continue;
                    }
                    default:
                        live.note("order: unknown verb '" + verb
                                + "' -- known: move, attack, gather, hold, stop, build, tour, patrol, guard, raid, siege, unsiege, stim, burrow, unburrow, repair, merge");
                        continue;
                }
            } catch (NumberFormatException nfe) {
                live.note("order '" + String.join(" ", p) + "' -> bad number");
                continue;
            }
            // A one-shot order puts the selection in a manual mode.
            for (Unit u : sel) {
                Mode m = new Mode("manual");
                m.manualControl = true;
                if (destination != null) {
                    // Only move and attack to a position, or an attack on a remembered building,
                    // set a destination; other one-shot orders leave the manual mode without one.
                    setDestination(m, destination);
                }
                modes.put(u.getID(), m);
            }
            live.note("order " + p[1] + " " + what + " -> " + ok + "/" + sel.size()
                    + (ok == 0 ? "  ALL REFUSED BY BWAPI" : ""));
        }
    }

    // — upgrades and research ——

    /**
     * Starts requested upgrades and research once they are affordable. A request
     * stays queued until it starts, is already in progress, or is already done.
     */
    private void runUpgrades() {
        Iterator<UpgradeType> it = wantUpgrades.iterator();
        while (it.hasNext()) {
            UpgradeType up = it.next();
            // Reaching maxRepeats drops the request, so asking again for an upgrade already at
            // full level only yields this note.
            if (self.getUpgradeLevel(up) >= up.maxRepeats()) {
                live.note("upgrade " + up + " already at max");
                it.remove();
                continue;
            }
            if (self.isUpgrading(up)) {
                it.remove();
                continue; // already in progress
            }
            // Minerals are checked against spendable() but gas against the raw total, so only
            // minerals are held back for other spending.
            if (spendable() < up.mineralPrice() || self.gas() < up.gasPrice()) {
                continue; // keep the request until it is affordable
            }
            for (Unit b : self.getUnits()) {
                // The request is removed only when a completed, idle building of the right type
                // accepts it; if none does, it stays queued for the next cycle.
                if (isOrMorphedFrom(b.getType(), up.whatUpgrades()) && b.isCompleted() && !b.isUpgrading() && b.upgrade(up)) {
                    live.note("UPGRADING " + up);
                    it.remove();
                    break;
                }
            }
        }
        Iterator<TechType> techIt = wantTech.iterator();
        while (techIt.hasNext()) {
            TechType t = techIt.next();
            if (self.hasResearched(t)) {
                live.note("research " + t + " already done");
                techIt.remove();
                continue;
            }
            if (self.isResearching(t)) {
                techIt.remove();
                continue;
            }
            if (spendable() < t.mineralPrice() || self.gas() < t.gasPrice()) {
                continue; // keep the request until it is affordable
            }
            for (Unit b : self.getUnits()) {
                if (!isOrMorphedFrom(b.getType(), t.whatResearches())) {
                    continue;
                }
                // Unfinished buildings and buildings already researching are passed over, so one
                // request never stops another tech in progress.
                if (!b.isCompleted() || b.isResearching()) {
                    continue;
                }
                if (!b.research(t)) {
                    continue;
                }
                live.note("RESEARCHING " + t);
                techIt.remove();
                break;
            }
        }
    }

    /**
     * The short names all map to Zerg upgrades; names for other races have to match an enum name.
     */
    private static UpgradeType upgradeByName(String n) {
        switch (n) {
            case "speed":
            case "metabolic":
                return UpgradeType.Metabolic_Boost;
            case "range":
            case "grooved":
                return UpgradeType.Grooved_Spines;
            case "hydraspeed":
            case "muscular":
                return UpgradeType.Muscular_Augments;
            case "melee":
                return UpgradeType.Zerg_Melee_Attacks;
            case "missile":
            case "ranged":
                return UpgradeType.Zerg_Missile_Attacks;
            case "carapace":
            case "armor":
                return UpgradeType.Zerg_Carapace;
            case "adrenal":
                return UpgradeType.Adrenal_Glands;
            case "ovspeed":
            case "pneumatized":
                return UpgradeType.Pneumatized_Carapace;
            case "flyerattack":
                return UpgradeType.Zerg_Flyer_Attacks;
            case "flyercarapace":
                return UpgradeType.Zerg_Flyer_Carapace;
            default: {
                // fall back to the enum name, ignoring case and underscores.
                String want = n.replace("_", "");
                for (UpgradeType u : UpgradeType.values()) {
                    if (u.toString().replace("_", "").equalsIgnoreCase(want)) {
                        return u;
                    }
                }
                return null;
            }
        }
    }

    /** Resolve a tech name to its TechType. The common aliases first, then any
     *  real TechType spelled with its underscores stripped (lurkeraspect ->
     *  Lurker_Aspect); null if there is no such tech. */
    private static TechType techByName(String n) {
        switch (n) {
            case "lurker": case "lurkeraspect":     return TechType.Lurker_Aspect;
            case "burrow": case "burrowing":        return TechType.Burrowing;
            case "siege":  case "siegemode":        return TechType.Tank_Siege_Mode;
            case "stim":   case "stimpacks":        return TechType.Stim_Packs;
            case "cloak":  case "wraithcloak":      return TechType.Cloaking_Field;
            case "spidermines": case "mines":       return TechType.Spider_Mines;
            case "psistorm": case "storm":          return TechType.Psionic_Storm;
            case "hallucination":                   return TechType.Hallucination;
            case "recall":                          return TechType.Recall;
            case "stasis":                          return TechType.Stasis_Field;
            case "irradiate":                       return TechType.Irradiate;
            case "yamato":                          return TechType.Yamato_Gun;
            case "lockdown":                        return TechType.Lockdown;
            case "consume":                         return TechType.Consume;
            case "ensnare":                         return TechType.Ensnare;
            case "plague":                          return TechType.Plague;
            default: break;
        }
        // Accept any real TechType spelled without its underscores.
        String want = n.replace("_", "");
        for (TechType t : TechType.values())
            if (t.toString().replace("_", "").equalsIgnoreCase(want)) return t;
        return null;
    }

    // ---------------------------------------------------------------- building

    private int pendingNearFrames = 0;
    private int pendingBlockedFrames = 0;

    /** Build location for {@code t} near {@code origin}. When the game suggests a tile that
     *  recently failed, search rings around it for another; null if none is found. */
    private TilePosition placeFor(UnitType t, TilePosition origin) {
        int now = game.getFrameCount();
        // Expired entries are dropped first, so a tile avoided until frame N is offered again from
        // frame N+1.
        failedTiles.entrySet().removeIf(e -> e.getValue() < now);
        TilePosition suggested = game.getBuildLocation(t, origin, 32);
        // The game's suggestion is taken as is unless that exact tile is still in failedTiles;
        // only then does the ring search run.
        if (suggested == null || !failedTiles.containsKey(suggested)) return suggested;
        for (int r = 1; r <= 12; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dy = -r; dy <= r; dy++) {
                    // Keeps only the border of the square of radius r, so each ring is tested
                    // once: r=1 gives 8 tiles, r=2 gives 16, up to 96 at r=12.
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != r) continue;
                    TilePosition c = new TilePosition(suggested.getX() + dx, suggested.getY() + dy);
                    if (c.isValid(game) && !failedTiles.containsKey(c) && game.canBuildHere(c, t)) return c;
                }
        return null;
    }

    /** Builds given up on, as {type, tile, frame given up}. */
    private final List<Object[]> recentlyFailed = new ArrayList<>();

    /** A build given up on may still start shortly after; credit it when it does. */
    private void creditLateStarts() {
        int now = game.getFrameCount();
        // Entries older than 360 frames (15s at 24 frames per second) are no longer credited, even
        // if the building appears later.
        recentlyFailed.removeIf(r -> now - (int) r[2] > 360);
        Iterator<Object[]> it = recentlyFailed.iterator();
        while (it.hasNext()) {
            Object[] r = it.next();
            UnitType t = (UnitType) r[0];
            TilePosition tile = (TilePosition) r[1];
            for (Unit u : self.getUnits()) {
                if (u.getType() != t || !u.getTilePosition().equals(tile)) continue;
                live.queueSatisfied(t);
                live.note("build: " + LiveControl.shortName(t) + " at " + tile + " started after all -- credited");
                // If the same type was placed again meanwhile, that newer order is cancelled and
                // its worker stopped, so the late start is not built twice.
                if (pendingBuildType == t && pendingBuilder != null && pendingBuilder.exists()
                        && pendingBuilder.getType() == kit.worker()) {
                    pendingBuilder.stop();
                    pendingBuildType = null;
                    pendingBuilder = null;
                }
                // Removing through the iterator and breaking out keeps the outer iteration valid;
                // each record is credited at most once.
                it.remove();
                break;
            }
        }
    }

    /** Follow the pending build: credit it once it starts, give it up (and avoid its
     *  tile) when the builder quits, the site stays blocked, or the money sits unused. */
    private void checkPendingBuild() {
        // Late starts are credited before the pending build is checked, so a record given up on
        // earlier cannot be missed while a new build is pending.
        creditLateStarts();
        if (pendingBuildType == null) return;
        boolean started = false;
        for (Unit u : self.getUnits())
            if (u.getType() == pendingBuildType && u.getTilePosition().equals(pendingBuildTile)) {
                started = true;
                break;
            }
        // Idleness is only judged after 72 frames (3s), since a worker may be idle for a moment
        // right after taking the order.
        boolean settled = game.getFrameCount() - pendingBuildFrame > 72;
        boolean builderGaveUp = pendingBuilder == null || !pendingBuilder.exists()
                || settled && pendingBuilder.isIdle() && !pendingBuilder.isConstructing();
        if (started) {
            live.queueSatisfied(pendingBuildType);
            pendingBuildType = null;
            pendingBuilder = null;
            pendingAffordableFrames = 0;
            return;
        }
        boolean affordable = spendable() >= pendingBuildType.mineralPrice()
                && self.gas() >= pendingBuildType.gasPrice();
        if (affordable) pendingAffordableFrames++;
        // Centre of the footprint in pixels: a 3x2 building at tile (10,20) gives (320+48, 640+32)
        // = (368, 672).
        Position siteCentre = new Position(
                pendingBuildTile.toPosition().getX() + pendingBuildType.tileWidth() * 16,
                pendingBuildTile.toPosition().getY() + pendingBuildType.tileHeight() * 16);
        boolean builderThere = pendingBuilder != null && pendingBuilder.exists()
                && pendingBuilder.getDistance(siteCentre) <= 64;
        if (affordable && builderThere) pendingNearFrames++;
        // The blocked count only grows while the site stays unbuildable on consecutive calls; any
        // buildable call resets it to zero.
        if (settled && pendingBuilder != null && pendingBuilder.exists()
                && !game.canBuildHere(pendingBuildTile, pendingBuildType, pendingBuilder))
            pendingBlockedFrames++;
        else
            pendingBlockedFrames = 0;
        // At 24 frames per second these limits are 3s on site with the money, 1s blocked after
        // settling, and 25s affordable in all.
        if (builderGaveUp || pendingNearFrames > 72 || pendingBlockedFrames > 24 || pendingAffordableFrames > 600) {
            String why = builderGaveUp ? "builder gave up"
                    : pendingBlockedFrames > 24 ? "site blocked"
                    : pendingNearFrames > 72 ? "builder on the site 3s with the money" : "25s affordable";
            live.note("BUILD FAILED: " + LiveControl.shortName(pendingBuildType) + " at " + pendingBuildTile
                    + " never started (" + why + ") -- re-placing elsewhere");
            // The tile is avoided by placeFor for 1440 frames (60s).
            failedTiles.put(pendingBuildTile, game.getFrameCount() + 1440);
            recentlyFailed.add(new Object[]{pendingBuildType, pendingBuildTile, game.getFrameCount()});
            // Only a worker is stopped; another builder type is left to its current order.
            if (pendingBuilder != null && pendingBuilder.exists() && pendingBuilder.getType() == kit.worker())
                pendingBuilder.stop();
            pendingNearFrames = 0;
            pendingBlockedFrames = 0;
            pendingAffordableFrames = 0;
            pendingBuildType = null;
            pendingBuilder = null;
            // Clearing lastBuildTile lets the next placement pick a fresh tile instead of reusing
            // the failed one.
            lastBuildTile = null;
        }
    }

    /** The first required unit type (other than workers and larva) we lack enough
     *  completed ones of; null when all requirements are met. */
    private UnitType missingRequirement(UnitType t) {
        for (Map.Entry<UnitType, Integer> e : t.requiredUnits().entrySet()) {
            UnitType need = e.getKey();
            // Workers and larva never count as missing, so a requirement on them never blocks a
            // build.
            if (need == kit.worker() || need == UnitType.Zerg_Larva) continue;
            int have = 0;
            for (Unit u : self.getUnits())
                if (u.getType() == need && u.isCompleted()) have++;
            if (have < e.getValue()) return need;
        }
        return null;
    }

    /** True if one of my buildings already stands on this tile. */
    private boolean occupied(TilePosition where) {
        for (Unit u : self.getUnits())
            if (u.getType().isBuilding() && u.getTilePosition().equals(where)) return true;
        return false;
    }

    private static boolean isBroadSelector(String sel) {
        return sel.equals("all") || sel.equals("near") || sel.startsWith("near:");
    }

    // ---------------------------------------------------------------- watching orders

    /** Report a build order the unit accepted but never began. */
    private void watchBuild(Unit u, Mode m) {
        if (m.buildType == null) return;
        // Either the worker started constructing or the unit itself became the type, and both end
        // the watch.
        if (u.isConstructing() || u.getType() == m.buildType) {
            m.buildType = null;
            return;
        }
        // 288 frames is 12s, the figure given in the note.
        if (game.getFrameCount() - m.buildOrderFrame > 288) {
            live.note("BUILD FAILED: " + LiveControl.shortName(u.getType()) + "#" + u.getID() + " accepted a "
                    + LiveControl.shortName(m.buildType)
                    + " order 12s ago and never started -- bad tile, or blocked");
            m.buildType = null;
        }
    }

    private void setDestination(Mode m, Position to) {
        m.dest = to;
        m.lastDist = Double.MAX_VALUE;
        m.lastProgressFrame = 0;
        m.lastMoveFrame = 0;
        m.lastPos = null;
        m.stuckReported = false;
    }

    /** Report, once per destination, a unit that stopped moving or stopped getting closer. */
    private void watchProgress(Unit u, Mode m) {
        if (m.dest == null) return;
        double d = u.getDistance(m.dest);
        // Within 160px counts as arrived, and the watch ends for this destination.
        if (d <= ARRIVED) {
            m.dest = null;
            m.stuckReported = false;
            return;
        }
        Position now = u.getPosition();
        // Moves of 2px or less count as standing still, so jitter in place does not reset the
        // frozen timer.
        boolean moved = m.lastPos == null || now.getDistance(m.lastPos) > 2.0;
        if (moved) {
            m.lastPos = now;
            m.lastMoveFrame = game.getFrameCount();
        }
        // Only a gain of more than 1px counts as progress.
        if (d < m.lastDist - 1.0) {
            m.lastDist = d;
            m.lastProgressFrame = game.getFrameCount();
        }
        // First look at this destination: just take the baseline.
        if (m.lastProgressFrame == 0) {
            m.lastProgressFrame = game.getFrameCount();
            m.lastMoveFrame = game.getFrameCount();
            m.lastDist = d;
            m.lastPos = now;
            return;
        }
        int frozen = game.getFrameCount() - m.lastMoveFrame;
        int noCloser = game.getFrameCount() - m.lastProgressFrame;
        // 120 frames is 5s frozen and 480 frames is 20s without getting closer; only one of the
        // two notes prints per destination.
        if (frozen > 120 && !m.stuckReported) {
            m.stuckReported = true;
            live.note("STUCK: " + LiveControl.shortName(u.getType()) + "#" + u.getID() + " ordered to " + m.dest
                    + " has not MOVED for " + frozen / 24 + "s (" + (int) d
                    + "px away) -- blocked, or the order never took");
        } else if (noCloser > 480 && !m.stuckReported) {
            m.stuckReported = true;
            live.note("NO PROGRESS: " + LiveControl.shortName(u.getType()) + "#" + u.getID()
                    + " moving but no closer to " + m.dest + " for " + noCloser / 24 + "s (" + (int) d
                    + "px) -- pathing round terrain, or stopped to fight");
        }
    }

    /** Raid: attack the nearest visible enemy non-building within 600px, otherwise drift
     *  back to the first waypoint when idle. */
    private void runRaid(Unit u, Mode m) {
        Position anchor = m.waypoints.isEmpty() ? null : m.waypoints.get(0);
        Unit best = null;
        int bestD = Integer.MAX_VALUE;
        if (game.enemy() != null)
            for (Unit e : game.enemy().getUnits()) {
                if (!e.isVisible() || e.getType().isBuilding() || e.getType() == UnitType.Unknown) continue;
                int d = u.getDistance(e);
                if (d < bestD && d < 600) {
                    bestD = d;
                    best = e;
                }
            }
        if (best != null) {
            // The attack is reissued only when the target changes, so the unit is not re-ordered
            // every frame.
            if (!best.equals(u.getOrderTarget())) u.attack(best);
            return;
        }
        // Idle raiders return only when more than 160px from the anchor, the same radius
        // watchProgress counts as arrived.
        if (anchor != null && u.isIdle() && u.getDistance(anchor) > ARRIVED) u.move(anchor);
    }

    private boolean isCombat(UnitType t) {
        return kit.isCombat(t);
    }

    private void issue(Unit u, Position to, Mode m) {
        // Attack-move only when the mode asks for it and the unit can fight; otherwise move.
        boolean canFight = u.getType().canAttack();
        // A unit that cannot attack is moved even in attack-move mode.
        boolean ok = m.attackMove && canFight ? u.attack(to) : u.move(to);
        setDestination(m, to);
        // A refusal is noted once per mode, not on every later refusal.
        if (!ok && !m.warned) {
            m.warned = true;
            live.note("mode " + m.name + ": " + LiveControl.shortName(u.getType()) + "#"
                    + u.getID() + " REFUSED " + to);
        }
    }

    // ------------------------------------------------------------- groups
    // Named SUBSETS of my units, for commanding several at once. Distinct from modes
    // (one manoeuvre per unit): a group is a selection you then issue orders to.

    /** {@code group <name> [= <sel> | + <sel> | -]} -- create, add to, or delete a
     *  named selection. A selection resolves to my live units (see resolveSelector). */
    private void handleGroup(String[] args) {
        String name = args[1];
        // Two arguments, or a third of '-', delete the group.
        if (args.length >= 3 && !args[2].equals("-")) {
            String op = args[2];
            if (args.length < 4) { live.note("group: usage 'group <name> = <sel>'"); return; }
            List<Unit> sel = resolveSelector(args[3]);
            // With '+' the existing set is extended in place; any other operator replaces the
            // group with only the new selection.
            LinkedHashSet<Integer> ids = op.equals("+")
                    ? groups.computeIfAbsent(name, k -> new LinkedHashSet<>())
                    : new LinkedHashSet<>();
            for (Unit u : sel) ids.add(u.getID());
            groups.put(name, ids);
            live.note("group " + name + " " + op + " " + args[3] + " -> " + ids.size() + " member(s)");
        } else {
            groups.remove(name);
            live.note("group " + name + " deleted");
        }
    }

    /**
     * The attack point: the explicit one if set, otherwise the ordered target token if it
     * resolves on this map, otherwise null (the caller auto-targets).
     */
    private Position orderedAttackPoint() {
        Position pos = live.attackPoint();
        if (pos != null) return pos;
        String tok = live.attackPointToken();
        if (tok == null) return null;
        Position named = namedPosition(tok);
        // The note prints once per distinct bad token, but null is still returned every frame.
        if (named == null && !tok.equals(lastBadAttackToken)) {
            live.note("attack: cannot resolve '" + tok + "' on this map -- auto-targeting");
            lastBadAttackToken = tok;
        }
        return named;
    }

    /** The last unresolvable attack target reported, so the note prints once, not every frame. */
    private String lastBadAttackToken = null;
    private static final int SEARCH_AFTER = 2160;
    private static final int SEARCH_REASSIGN = 480;

    /** {@code center}/{@code centre}, {@code home}, or {@code stage:<r>} (r pixels from the
     *  map centre toward home); null for anything else. */
    private Position namedPosition(String tok) {
        if (tok == null) return null;
        String t = tok.toLowerCase();
        // Map size is in tiles, so 32 pixels per tile: a 128x96 map has its centre at (2048,
        // 1536).
        Position centre = new Position(game.mapWidth() * 32 / 2, game.mapHeight() * 32 / 2);
        Position home = self.getStartLocation() == null ? null : self.getStartLocation().toPosition();
        if (t.equals("center") || t.equals("centre")) return centre;
        if (t.equals("home")) return home;
        if (!t.startsWith("stage:")) return null;
        int r;
        try {
            r = Integer.parseInt(t.substring(6));
        } catch (NumberFormatException e) {
            return null;
        }
        // With no start location, stage:<r> falls back to the centre.
        if (home == null) return centre;
        double dx = home.getX() - centre.getX();
        double dy = home.getY() - centre.getY();
        // The floor of 1 avoids dividing by zero when home is the centre; then the offset is 0 and
        // the centre is returned.
        double len = Math.max(1.0, Math.hypot(dx, dy));
        // Home at (448,448), centre at (2048,2048) and r=200 give about (1906, 1906).
        return new Position((int) (centre.getX() + dx / len * r), (int) (centre.getY() + dy / len * r));
    }

    /** Waypoints from {@code p[3..]}: {@code bases}, named positions or x y pairs. A bad
     *  number empties the list; a guard keeps only the first point. */
    private List<Position> waypoints(String[] p, String verb) {
        List<Position> wp = new ArrayList<>();
        if (p.length > 3 && p[3].equals("bases")) {
            if (bwem != null)
                for (Base b : bwem.getMap().getBases()) wp.add(b.getLocation().toPosition());
            return wp;
        }
        int i = 3;
        while (i < p.length) {
            Position named = namedPosition(p[i]);
            if (named != null) {
                wp.add(named);
                i++;
                continue;
            }
            // A lone trailing token that is not a named position is dropped silently.
            if (i + 1 >= p.length) break;
            try {
                wp.add(new Position(Integer.parseInt(p[i]), Integer.parseInt(p[i + 1])));
                i += 2;
            } catch (NumberFormatException ignored) {
                return new ArrayList<>();
            }
        }
        // A guard keeps only the first point, which runModes uses as its anchor.
        if (verb.equals("guard") && wp.size() > 1) wp.subList(1, wp.size()).clear();
        return wp;
    }

    /** Drive every unit's mode one step, drop dead units, and publish a summary. */
    private void runModes() {
        Map<String, Integer> tally = new LinkedHashMap<>();
        List<Integer> dead = new ArrayList<>();
        for (Map.Entry<Integer, Mode> e : modes.entrySet()) {
            Unit u = game.getUnit(e.getKey());
            if (u == null || !u.exists()) {
                dead.add(e.getKey());
                continue;
            }
            Mode m = e.getValue();
            tally.merge(m.name, 1, Integer::sum);
            watchProgress(u, m);
            watchBuild(u, m);
            if (m.name.equals("raid")) {
                runRaid(u, m);
                continue;
            }
            if (m.waypoints.isEmpty()) continue;
            if (m.name.equals("guard")) {
                Position anchor = m.waypoints.get(0);
                boolean away = u.getDistance(anchor) > 200;
                // returning stops a second order while the unit is still on its way back; it is
                // cleared only inside 200px.
                if (away && !m.returning) {
                    m.returning = true;
                    issue(u, anchor, m);
                } else if (!away) {
                    m.returning = false;
                }
                continue;
            }
            // Patrol: on to the next leg whenever the unit goes idle.
            if (!u.isIdle()) continue;
            // The leg advances before the order, so the first waypoint visited is index 1,
            // wrapping to 0 afterwards.
            m.leg = (m.leg + 1) % m.waypoints.size();
            issue(u, m.waypoints.get(m.leg), m);
        }
        // Dead entries are removed after the loop, since removing from modes while iterating it
        // would throw.
        for (Integer id : dead) modes.remove(id);
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> e : tally.entrySet()) parts.add(e.getValue() + "x" + e.getKey());
        for (Map.Entry<String, LinkedHashSet<Integer>> g : groups.entrySet()) {
            // Dead members are pruned here each call, so group sizes in the summary count only
            // living units.
            g.getValue().removeIf(id -> {
                Unit member = game.getUnit(id);
                return member == null || !member.exists();
            });
            parts.add("group " + g.getKey() + "=" + g.getValue().size());
        }
        live.setModeSummary(String.join("  ", parts));
    }

    /** My units matching a selector: {@code #id,id}, {@code type=<name>},
     *  {@code near:x:y:r}, a group name, or {@code all}/{@code army}/{@code drones}/{@code free}.
     *  Larva and eggs are never selected except by id or group. */
    private List<Unit> resolveSelector(String sel) {
        List<Unit> out = new ArrayList<>();
        List<Unit> mine = new ArrayList<>();
        for (Unit u : self.getUnits())
            if (u.getType() != UnitType.Zerg_Larva && u.getType() != UnitType.Zerg_Egg) mine.add(u);
        if (sel.startsWith("#")) {
            for (String part : sel.substring(1).split(",")) {
                // A leading '#' on each part is allowed, so '#5,#7' and '#5,7' select the same
                // units.
                String id = part.startsWith("#") ? part.substring(1) : part;
                try {
                    Unit u = game.getUnit(Integer.parseInt(id.trim()));
                    // Ids must belong to a unit of mine; by id even larva and eggs are accepted.
                    if (u != null && u.exists() && self.equals(u.getPlayer())) out.add(u);
                } catch (NumberFormatException e) {}
            }
            return out;
        }
        if (sel.startsWith("type=")) {
            UnitType want = LiveControl.anyUnitByName(sel.substring(5), kit);
            if (want != null)
                for (Unit u : mine)
                    if (u.getType() == want) out.add(u);
            return out;
        }
        if (sel.startsWith("near:")) {
            String[] parts = sel.split(":");
            if (parts.length >= 4) {
                try {
                    Position c = new Position(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                    int r = Integer.parseInt(parts[3]);
                    for (Unit u : mine)
                        if (u.getDistance(c) <= r) out.add(u);
                } catch (NumberFormatException e) {}
            }
            return out;
        }
        // Group names are tried after the prefixed forms, so a group named like 'type=x' is never
        // reached.
        LinkedHashSet<Integer> g = groups.get(sel);
        if (g != null) {
            for (Integer id : g) {
                Unit u = game.getUnit(id);
                if (u != null && u.exists() && self.equals(u.getPlayer())) out.add(u);
            }
            return out;
        }
        for (Unit u : mine) {
            UnitType t = u.getType();
            boolean combat = isCombat(t);
            boolean take = sel.equals("all")
                    || sel.equals("army") && combat
                    || sel.equals("drones") && t == kit.worker()
                    || sel.equals("free") && combat && !operatorOwned(u.getID());
            if (take) out.add(u);
        }
        return out;
    }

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
        return game.getFrameCount() - since > SEARCH_AFTER;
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
        boolean reassign = game.getFrameCount() - searchAssignFrame > SEARCH_REASSIGN;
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
    private final Map<Integer, int[]> lastClusterOrder = new HashMap<>();
    /** smoothed attack-or-fall-back vote per unit id, so the decision doesn't flap every tick. */
    private final Map<Integer, Double> attackVote = new HashMap<>();
    private int lastClusterNote = -100000;

    private void commandArmy(List<Unit> army) {
        String stance = live.stance();

        trackProgress();
        // The attack timer starts only on the transition into attack. Staying in attack does not
        // restart it.
        if ("attack".equals(stance) && !"attack".equals(prevStance))
            attackSinceFrame = game.getFrameCount();
        // Leaving attack clears it, so only an attack stance stalls.
        else if (!"attack".equals(stance)) attackSinceFrame = -1;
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
                int attacking = 0;
                for (Unit u : c) {
                    int[] lo = lastClusterOrder.get(u.getID());
                    if (lo == null || lo[0] > 0) attacking++;
                }
                boolean chosen;
                double ourValue = s.ourStartValue();
                double margin = 0.1 * ourValue; // deadband: ~10% of our value at the fight
                // The cluster counts as attacking when at least half its units last had an attack
                // order. A unit with no order yet counts as attacking, so a fresh cluster starts
                // from attack.
                boolean wasAttacking = attacking * 2 >= c.size();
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
                int[] lo = lastClusterOrder.get(u.getID());
                if (lo == null || lo[0] > 0) wereAttacking++;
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
        Set<Integer> done = new HashSet<>();
        for (Unit seed : units) {
            if (done.contains(seed.getID())) continue;
            List<Unit> c = new ArrayList<>();
            ArrayDeque<Unit> open = new ArrayDeque<>();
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
    private final Set<TilePosition> clearedSites = new HashSet<>();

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
                    clearedSites.add(b.getLocation());
            clearedSites.add(committedTarget.toTilePosition());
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
            if (!t.equals(self.getStartLocation()) && !clearedSites.contains(t)
                && game.isVisible(t) && !enemyBuildingNear(t.toPosition(), 384)) {
                clearedSites.add(t);
                live.note("target: start " + t + " is empty -- ruled out ("
                    + clearedSites.size() + " checked)");
            }

        TilePosition next = nearestUncleared(from, /*startsOnly*/ true);
        if (next == null) next = nearestUncleared(from, false);
        if (next == null && bwem != null) {
            // Nothing left uncleared: forget the cleared non-start bases and look again.
            clearedSites.removeIf(t -> !game.getStartLocations().contains(t));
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
            if (clearedSites.contains(t)) continue;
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

    /** Place one building with the worker cheapest to interrupt, near our bases (a refinery
     *  on a free geyser by a ready depot); true when the order was given. */
    private boolean buildStructure(UnitType t) {
        int now = game.getFrameCount();
        // One building at a time: the last one must have started, and had time to appear.
        if (pendingBuildType != null || now - lastBuildFrame < 48) return false;
        TilePosition site = null;
        if (t.isRefinery()) {
            site = nearestGeyser();
        } else {
            List<TilePosition> origins = new ArrayList<>();
            for (Unit d : readyDepots()) origins.add(d.getTilePosition());
            if (origins.isEmpty()) origins.add(self.getStartLocation());
            for (TilePosition origin : origins) {
                TilePosition c = placeFor(t, origin);
                // A building ordered a moment ago may not stand yet, so its tile is skipped too.
                if (c != null && !occupied(c) && !c.equals(lastBuildTile)) {
                    site = c;
                    break;
                }
            }
        }
        if (site == null) return false;
        Unit builder = claimFor(new Task("build", t, site, null, -1));
        if (builder == null || !builder.build(t, site)) return false;
        pendingBuildType = t;
        pendingBuildTile = site;
        pendingBuilder = builder;
        pendingBuildFrame = now;
        lastBuildFrame = now;
        lastBuildTile = site;
        pendingNearFrames = 0;
        pendingBlockedFrames = 0;
        pendingAffordableFrames = 0;
        logOrder(builder, "build " + LiveControl.shortName(t) + " " + site);
        live.note("build: " + LiveControl.shortName(t) + " at " + site + " by "
                + LiveControl.shortName(builder.getType()) + "#" + builder.getID());
        return true;
    }

    /** Carry out an expansion request: pick the site, walk a worker there, and found the base
     *  once it has arrived and the money is there; hold off while the site is unsafe. */
    private void runExpansion(List<Unit> allDrones, List<Unit> idleDrones) {
        int now = game.getFrameCount();
        // A request waits while an expansion is under way or held, and is taken once it is not.
        if (expandTarget == null && !expansionPending() && now >= expandHoldUntil && !expansionHeld()
                && live.consumeExpandRequest()) {
            expandTarget = nextBase();
            if (expandTarget == null) {
                live.note("expand: no free base site" + (bwem == null ? " (no map analysis)" : ""));
                return;
            }
            expandStartFrame = now;
            live.note("expand: next base at " + expandTarget);
        }
        if (expandTarget == null) return;
        if (expandDrone != null && !expandDrone.exists()) {
            if (EXPAND_SAFETY) {
                holdExpansions(LiveControl.shortName(kit.worker()) + " killed on the way to " + expandTarget,
                        EXPAND_HOLD_AFTER_DEATH);
                return;
            }
            expandDrone = null;
        }
        Position site = new Position(expandTarget.toPosition().getX() + kit.mainBase().tileWidth() * 16,
                expandTarget.toPosition().getY() + kit.mainBase().tileHeight() * 16);
        if (EXPAND_SAFETY) {
            Unit threat = enemyFighterNear(site, 448);
            if (threat == null && expandDrone != null) threat = enemyFighterNear(expandDrone.getPosition(), 320);
            if (threat != null && !(EXPAND_ESCORT && clearWayForExpansion(threat))) {
                if (expandDrone != null) expandDrone.stop();
                holdExpansions("enemy " + LiveControl.shortName(threat.getType()) + " near " + expandTarget,
                        EXPAND_HOLD_DANGER);
                return;
            }
        }
        if (expandDrone == null) {
            expandDrone = claimFor(new Task("build", kit.mainBase(), expandTarget, null, -1));
            if (expandDrone == null) return;
            expandDrone.move(site);
            logOrder(expandDrone, "expand " + expandTarget);
            live.note("expand: " + LiveControl.shortName(kit.worker()) + "#" + expandDrone.getID()
                    + " heading for " + expandTarget);
            return;
        }
        if (expandDrone.getDistance(site) > ARRIVED) {
            if (expandDrone.isIdle()) expandDrone.move(site);
            return;
        }
        // The base price has been held back from spendable() while the worker walked.
        if (self.minerals() < kit.mainBase().mineralPrice()) return;
        if (expandDrone.build(kit.mainBase(), expandTarget)) {
            expansionBuilder = expandDrone;
            expansionSite = expandTarget;
            lastExpansionFrame = now;
            logOrder(expandDrone, "build " + LiveControl.shortName(kit.mainBase()) + " " + expandTarget);
            live.note("expand: " + LiveControl.shortName(kit.mainBase()) + " ordered at " + expandTarget
                    + " (" + (now - expandStartFrame) / 24 + "s after the request)");
        } else {
            // The site is refused for a minute; the request stands again, and nextBase offers
            // another one meanwhile.
            refusedBases.put(expandTarget, now + 1440);
            live.note("expand: " + expandTarget + " refused -- trying another site");
            live.requestExpand();
            expandDrone.stop();
        }
        expandTarget = null;
        expandDrone = null;
    }

    /** Keep the operator's total of ground defence standing, and at least the rush floor. Zerg
     *  places Creep Colonies at the front and morphs them once the Pool allows; Terran mans its
     *  Bunkers. */
    private void manageSunkens(Unit pool) {
        int now = game.getFrameCount();
        // An ordered site leaves the list once a building stands on it, or when it never started.
        pendingDefence.entrySet().removeIf(e -> {
            if (occupied(e.getKey())) return true;
            if (now - e.getValue() <= 720) return false;
            noteDefenceFailure("the " + (sporeTiles.remove(e.getKey()) ? "anti-air" : "defence")
                    + " ordered at " + e.getKey() + " never started");
            return true;
        });
        UnitType defence = kit.defence();
        if (kit.defenceNeedsGarrison()) manBunkers(defence);
        UnitType colony = kit.defencePrerequisite();
        int want = Math.max(live.wantSunkens(), rushDefenceFloor());
        if (standingDefence(defence, false, pool != null) >= want) return;
        UnitType gate = kit.defenceTechGate();
        if (gate != null && !haveCompleted(gate)) {
            noteDefenceFailure(LiveControl.shortName(defence) + " needs a completed " + LiveControl.shortName(gate));
            return;
        }
        // A Bunker is an empty shell until the army mans it.
        if (kit.defenceNeedsGarrison() && ourUnitSupply == 0) {
            noteDefenceFailure("no army to man a " + LiveControl.shortName(defence));
            return;
        }
        placeDefence(colony != null ? colony : defence);
    }

    /** Each finished Bunker of ours takes up to four of the army's infantry that the operator does
     *  not control, the nearest first; one already walking to another Bunker is left to it. */
    private void manBunkers(UnitType bunker) {
        for (Unit b : self.getUnits()) {
            if (b.getType() != bunker || !b.isCompleted()) continue;
            List<Unit> crew = new ArrayList<>();
            for (Unit u : self.getUnits()) {
                UnitType t = u.getType();
                if (kit.isCombat(t) && t.isOrganic() && !t.isFlyer() && !u.isLoaded() && !operatorOwned(u.getID())
                        && (u.getOrder() != Order.EnterTransport || b.equals(u.getOrderTarget()))) crew.add(u);
            }
            crew.sort((x, y) -> x.getDistance(b) - y.getDistance(b));
            for (Unit u : crew.subList(0, Math.min(crew.size(), 4 - b.getLoadedUnits().size()))) {
                boolean walking = b.equals(u.getOrderTarget());
                if (b.load(u) && !walking) logOrder(u, "load into " + LiveControl.shortName(bunker) + "#" + b.getID());
            }
        }
    }

    /** The same for anti-air at the operator's total; a Creep Colony meant to become a Spore
     *  keeps its tile in sporeTiles. */
    private void manageSpores() {
        UnitType aa = kit.antiAir();
        if (aa == null) return;
        UnitType colony = kit.defencePrerequisite();
        UnitType gate = kit.antiAirTechGate();
        boolean gateDone = gate == null || haveCompleted(gate);
        if (standingDefence(aa, true, gateDone) >= live.wantSpores()) return;
        // A colony can stand before the Evolution Chamber; anything else waits for its gate.
        if (colony == null && !gateDone) {
            noteDefenceFailure(LiveControl.shortName(aa) + " needs a completed " + LiveControl.shortName(gate));
            return;
        }
        TilePosition site = placeDefence(colony != null ? colony : aa);
        if (site != null) sporeTiles.add(site);
    }

    /** Our {@code target} buildings, the Creep Colonies meant for them (those in sporeTiles when
     *  {@code spores}, the others when not) and the sites ordered for them; finished colonies
     *  morph into {@code target} when {@code morphNow} and it is paid for. */
    private int standingDefence(UnitType target, boolean spores, boolean morphNow) {
        UnitType colony = kit.defencePrerequisite();
        int have = 0;
        for (Unit u : self.getUnits()) {
            UnitType t = u.getType();
            if (t == target) have++;
            else if (colony != null && t == colony && sporeTiles.contains(u.getTilePosition()) == spores) {
                have++;
                if (morphNow && u.isCompleted() && !u.isMorphing()
                        && spendable() >= target.mineralPrice() && u.morph(target)) {
                    live.note("defence: " + LiveControl.shortName(colony) + " at " + u.getTilePosition()
                            + " -> " + LiveControl.shortName(target));
                }
            }
        }
        for (TilePosition t : pendingDefence.keySet()) if (sporeTiles.contains(t) == spores) have++;
        return have;
    }

    /** Order one defensive building near the front base, one site at a time; its site, or null. */
    private TilePosition placeDefence(UnitType t) {
        int now = game.getFrameCount();
        if (!pendingDefence.isEmpty() || now - lastColonyFrame < 48 || spendable() < t.mineralPrice()) return null;
        Unit front = frontBase();
        if (front == null) return null;
        // The game cannot see an ordered site until it stands, so a pending one is never offered twice.
        TilePosition site = placeFor(t, front.getTilePosition());
        Unit builder = site == null || occupied(site) ? null : claimFor(new Task("build", t, site, null, -1));
        if (builder == null || !builder.build(t, site)) {
            noteDefenceFailure("no free " + LiveControl.shortName(kit.worker()) + " or no place for a "
                    + LiveControl.shortName(t) + " near the front");
            return null;
        }
        pendingDefence.put(site, now);
        lastColonyFrame = now;
        logOrder(builder, "build " + LiveControl.shortName(t) + " " + site);
        live.note("defence: " + LiveControl.shortName(t) + " at " + site + " by "
                + LiveControl.shortName(builder.getType()) + "#" + builder.getID());
        return site;
    }

    /** True when one of ours of this type is finished. */
    private boolean haveCompleted(UnitType t) {
        for (Unit u : self.getUnits())
            if (u.isCompleted() && u.getType() == t) return true;
        return false;
    }

    /** A defence that cannot go ahead, noted at most every 30s. */
    private void noteDefenceFailure(String why) {
        if (game.getFrameCount() - lastDefenceFailNote < 720) return;
        lastDefenceFailNote = game.getFrameCount();
        live.note("defence: " + why);
    }
}
