package net.zennoto.live;

import bwapi.Game;
import bwapi.Player;
import bwapi.Position;
import bwapi.TechType;
import bwapi.TilePosition;
import bwapi.Unit;
import bwapi.UnitType;
import bwapi.UpgradeType;

import bwem.BWEM;
import bwem.Base;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Drives the scout, expansions, upgrades and <b>your</b> units.
 *
 * <p>Your units are driven by <b>orders</b> from the shell ({@code
 * move}, {@code attack}, {@code gather}, {@code hold}, {@code stop}) or
 * by a <b>mode</b> (tour, patrol, guard, raid) that keeps them cycling on their own.
 */
public final class LiveExecutor {

    private final Game game;
    private final Player self;
    private final LiveControl live;

    /**
     * What a unit is being asked to do beyond sitting still.
     */
    private static final class Mode {
        /** Label of the mode: {@code manual}, {@code army}, or a movement verb. */
        String name;

        /** Whether the unit is under manual control. */
        boolean manualControl;

        // — points and the place it is heading —
        final List<Position> waypoints = new ArrayList<>();
        /** Index into {@link #waypoints} of the next leg. */
        int leg;
        boolean attackMove;
        boolean warned;

        // — what the bot is doing for it —
        boolean preempt;
        boolean acting;
        /**
         * Per-unit micro policy ({@link Micro}); {@code "none"} is the default.
         */
        String micro = "none";

        // — watching whether it is getting anywhere —
        int lastProgressFrame;
        double lastDist = Double.MAX_VALUE;
        Position lastPos;
        int lastMoveFrame;
        boolean stuckReported;

        /** What this worker was ordered to build. */
        UnitType buildType;
        /** Frame at which the build order was given. */
        int buildOrderFrame;
        /** Where the unit is heading. */
        Position dest;

        Mode(String name) {
            this.name = name;
        }
    }

    // — standing requests waiting on the economy —
    private final List<UpgradeType> wantUpgrades = new ArrayList<>();
    private final List<TechType> wantTech = new ArrayList<>();

    // — orders and modes, keyed by unit id —
    private final Map<Integer, Mode> modes = new LinkedHashMap<>();

    /** The army's blanket micro, or {@code null} for the default. */
    private String armyMicro = null;
    /** Per-unit-type micro that overrides the army-wide policy. */
    private final Map<UnitType, String> typeMicro = new HashMap<>();

    /** The unit currently scouting, or {@code null} before one is assigned. */
    private Unit scout = null;
    /** Index into the scouting tour. */
    private int scoutLeg = 0;
    private int scoutDeaths = 0;
    /** Earliest frame the next scout may be assigned. */
    private int scoutRetryFrame = 0;
    /** After this many deaths, stop assigning scouts. */
    private static final int SCOUT_MAX_DEATHS = Integer.getInteger("basilbot.scoutMaxDeaths", 3);

    /** Map topology, or {@code null} when not available. */
    private BWEM bwem;

    // — reclaim de-noising —
    /** Count of army modes last reclaimed, so the reclaim note fires only when it changes. */
    private int lastReclaimNoted = -1;

    /** Verbs that move a selection; buildings are filtered out of these. */
    private static final Set<String> MOVEMENT_VERBS = new HashSet<>(Arrays.asList(
            "move", "attack", "raid",
            "tour", "patrol", "guard",
            "gather"));

    /** The race kit this executor names its buildings through. */
    private final RaceKit kit;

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
            double d = enemy == null ? (double) u.getDistance(self.getStartLocation().toPosition())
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
            scoutRetryFrame = game.getFrameCount() + 2160;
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
        int nowF = game.getFrameCount();
        // An entry maps a refused site to the frame its refusal expires; entries whose frame has
        // passed are dropped here, so the site can be chosen again.
        refusedBases.entrySet().removeIf(e -> e.getValue() < nowF);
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
                if (d.getDistance(g) <= 384) {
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
                if (b.getType() == up.whatUpgrades() && b.isCompleted() && !b.isUpgrading() && b.upgrade(up)) {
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
                if (b.getType() != t.whatResearches()) {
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
}
