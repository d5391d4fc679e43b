package net.zennoto.live;

import bwapi.Game;
import bwapi.Player;
import bwapi.Position;
import bwapi.TechType;
import bwapi.TilePosition;
import bwapi.Unit;
import bwapi.UnitType;

import bwem.BWEM;
import bwem.Base;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Carries out the operator's commands on the live match: build placement and its
 * follow-up, per-unit modes (patrol, guard, raid), named groups and unit selectors.
 */
public final class LiveExecutor {

    private final Game game;
    private final Player self;
    private final LiveControl live;
    private TilePosition lastBuildTile = null;
    private UnitType pendingBuildType = null;
    private TilePosition pendingBuildTile = null;
    private int pendingBuildFrame = -999;
    private Unit pendingBuilder = null;
    private int pendingAffordableFrames = 0;

    private static final class Mode {
        String name;
        boolean manualControl;
        final List<Position> waypoints = new ArrayList<>();
        int leg;
        boolean attackMove;
        boolean warned;
        boolean preempt;
        /** A guard unit has been sent back to its anchor and is not there yet. */
        boolean acting;
        String micro = "none";
        /** If a build ORDER is issued, the type to watch: the worker must begin
         *  this type within a window, or the order failed (bad tile, blocked). */
        UnitType buildType;
        int buildOrderFrame;
        /** A move whose progress we watch; {@code dest} null when nothing to watch. */
        Position dest;
        int lastProgressFrame;
        double lastDist = Double.MAX_VALUE;
        Position lastPos;
        int lastMoveFrame;
        boolean stuckReported;
        Mode(String name) { this.name = name; }
    }
    private final Map<Integer, Mode> modes = new LinkedHashMap<>();

    /** Named unit selectors (operator-assembled fleets), by group name. */
    private final Map<String, LinkedHashSet<Integer>> groups = new LinkedHashMap<>();
    /** Map analysis; null until set. */
    private BWEM bwem;
    private final RaceKit kit;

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

    /** Tiles where a build failed, with the frame until which they are avoided. */
    private final Map<TilePosition, Integer> failedTiles = new HashMap<>();
    private int pendingNearFrames = 0;
    private int pendingBlockedFrames = 0;

    /** Build location for {@code t} near {@code origin}. When the game suggests a tile that
     *  recently failed, search rings around it for another; null if none is found. */
    private TilePosition placeFor(UnitType t, TilePosition origin) {
        int now = game.getFrameCount();
        // Expired entries are dropped first, so a tile avoided until frame N is offered again from
        // frame N+1.
        failedTiles.entrySet().removeIf(e -> e.getValue().intValue() < now);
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
        recentlyFailed.removeIf(r -> now - ((Integer) r[2]).intValue() > 360);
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
            recentlyFailed.add(new Object[]{pendingBuildType, pendingBuildTile, Integer.valueOf(game.getFrameCount())});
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
            if (have < e.getValue().intValue()) return need;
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
        if (d <= 160.0) {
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
        if (anchor != null && u.isIdle() && u.getDistance(anchor) > 160) u.move(anchor);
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
            Unit u = game.getUnit(e.getKey().intValue());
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
                // acting stops a second order while the unit is still on its way back; it is
                // cleared only inside 200px.
                if (away && !m.acting) {
                    m.acting = true;
                    issue(u, anchor, m);
                } else if (!away) {
                    m.acting = false;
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
            String[] q = sel.split(":");
            if (q.length >= 4) {
                try {
                    Position c = new Position(Integer.parseInt(q[1]), Integer.parseInt(q[2]));
                    int r = Integer.parseInt(q[3]);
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
}
