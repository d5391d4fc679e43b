package net.zennoto.live;

import bwapi.Game;
import bwapi.Player;
import bwapi.Position;
import bwapi.Race;
import bwapi.TechType;
import bwapi.TilePosition;
import bwapi.Unit;
import bwapi.UnitType;
import bwapi.UpgradeType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** File-based live view + command channel. */
public final class LiveControl {

    private final Game game;
    private final Player self;
    private final Path dir, stateFile, commandFile, logFile;

    /** Rewrite rates in frames. Override with -Dbasilbot.stateEvery= / -Dbasilbot.entitiesEvery= */
    private static final int STATE_EVERY    = Math.max(1, Integer.getInteger("basilbot.stateEvery",   12));
    private static final int ENTITIES_EVERY = Math.max(1, Integer.getInteger("basilbot.entitiesEvery",12));

    /** Byte order mark that may lead the first command line. */
    static final char BOM = '\ufeff';

    // --- diff tracking ------------------------------------------------------
    private final Map<UnitType, Integer> lastCounts = new HashMap<>();
    private int lastMinerals = 0, lastGas = 0, lastSupplyUsed = 0;
    private final List<String> pendingEvents = new ArrayList<>();

    // --- command-settable state (consumed by the bot each make-frame) -------
    private final List<QueueItem> queue = new ArrayList<>();
    /** One-line reason the head of the queue is not being built, surfaced in state.txt. */
    private String queueBlockedBy = "";

    /** "hold" | "attack" | "defend" */
    private String armyStance = "hold";
    private Position attackPoint = null;
    /** Optional named/staged target (center|home|stage:<px>), used when attackPoint is null. */
    private String attackPointToken = null;
    private boolean wantExpand = false;
    /** Bases to maintain; -1 = expand automatically, 0 = none requested. */
    private int wantBases = 0;
    private int wantSunkens = 0, wantSpores = 0;
    private boolean scouting = false;
    private int gasDrones = 3;
    private boolean autoEconomy = true;
    private boolean autoSupply  = true;
    private boolean autoGas     = true;

    // --- the order/modes layer: verbs queued here are consumed by the bot ---
    private final List<String[]> pendingOrders = new ArrayList<>();
    /** What-to-keep-standing-by: type -> how many to keep alive (e.g. KEEP hydralisk 10). */
    private final Map<UnitType,Integer> keepTargets = new LinkedHashMap<>();
    /** Set by a stance change so the bot re-issues the army's orders now. */
    private boolean reclaimAll = false;
    private String modeSummary = "";
    /** One-line summary of the work queue (TASKS ...), built by the bot. */
    private String taskSummary = "";
    /** What the running script is doing (SCRIPT ...), built by the bot. */
    private String scriptSummary = "";
    /** position+type of enemy buildings we have actually seen, remembered through fog */
    private final Map<Integer, String> knownBuildings = new LinkedHashMap<>();
    private final Map<Integer, TilePosition> knownTiles = new LinkedHashMap<>();

    /** Live enemy-plan inference from the scout (see EnemyModel). Read by the bot, shown in state.txt. */
    private final EnemyModel enemy;
    public EnemyModel enemy() { return enemy; }
    /** One-line balance read, shown in state.txt next to the enemy plan. */
    private String balanceSummary = "";
    public void setBalanceSummary(String s) { this.balanceSummary = s == null ? "" : s; }
    private boolean workerScoutRequested = false;
    /** Position+type paired so we can show last-known even after fog. */
    private final Map<Integer, Position> knownPos = new LinkedHashMap<>();
    private final Map<Integer, UnitType> knownTypes = new LinkedHashMap<>();

    // --- one shot ------------------------------------------------------------
    public boolean consumeWorkerScout() { boolean r = workerScoutRequested; workerScoutRequested = false; return r; }

    private final RaceKit kit;
    /** Headless mode: no live files are created, read or written. */
    private final boolean headless;

    public LiveControl(Game game, Player self, String directory, RaceKit kit) {
        this(game, self, directory, kit, false);
    }

    public LiveControl(Game game, Player self, String directory, RaceKit kit, boolean headless) {
        this.game = game;
        this.self = self;
        this.kit = kit;
        this.headless = headless;
        this.enemy = new EnemyModel(game, self);
        this.enemy.setNoter(this::note);
        this.dir = Paths.get(directory);
        this.stateFile = dir.resolve("state.txt");
        this.commandFile = dir.resolve("command.txt");
        this.logFile = dir.resolve("log.txt");
        // In headless mode the directory is never created and command.txt is not deleted.
        if (headless) return; // never created, never cleaned, never written
        try {
            Files.createDirectories(dir);
            // A command file left from an earlier session is removed so it is not run at startup.
            Files.deleteIfExists(commandFile);
            // The log is truncated at the start of each session; appendLog adds to it later.
            Files.write(logFile, ("=== live session start ===" + System.lineSeparator())
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    // ========================================================================
    //  per-frame tick
    // ========================================================================

    public void tick() {
        if (headless) return; // no command reads, no file writes
        readCommands();
        int f = game.getFrameCount();
        // entities and state are rewritten at their own rates
        if (f % ENTITIES_EVERY == 0) writeEntities();
        if (f % STATE_EVERY == 0) writeState();
    }

    // ---------------------------------------------------------------- ENTITIES

    /**
     * One fixed-schema row per entity: own units (no larvae), visible enemies, and
     * remembered enemy buildings that are not visible right now.
     */
    private void writeEntities() {
        StringBuilder b = new StringBuilder(8192);
        b.append("# f").append(game.getFrameCount()).append("  ").append(clock()).append('\n');
        b.append("kind\tid\ttype\tx\ty\thp\tdone\torder\ttarget\tflags\n");
        // own units, one row each
        for (Unit u : self.getUnits()) {
            // larvae are skipped; state.txt reports their count
            if (u.getType() == UnitType.Zerg_Larva) continue;
            row(b, "own", u, true);
        }
        // visible enemies (units and buildings); -Dbasilbot.revealAll=true lists unseen ones too
        List<Unit> vis = new ArrayList<>();
        if (game.enemy() != null) {
            boolean revealAll = Boolean.parseBoolean(System.getProperty("basilbot.revealAll", "false"));
            for (Unit e : game.enemy().getUnits()) {
                if (!revealAll && !e.isVisible()) continue;
                if (e.getType() == UnitType.Unknown) continue;
                vis.add(e);
                row(b, e.getType().isBuilding() ? "ebldg" : "enemy", e, false);
            }
        }
        // remembered buildings that are not visible right now
        for (Map.Entry<Integer,String> e : knownBuildings.entrySet()) {
            boolean visibleNow = false;
            // Buildings visible this tick were already written as live rows above; this skip keeps
            // an id from appearing twice.
            for (Unit v : vis) if (v.getID() == e.getKey()) { visibleNow = true; break; }
            if (visibleNow) continue;
            // knownPos is filled together with knownBuildings in writeState, so a missing position
            // only means the two maps are out of step; the row is then dropped.
            Position p = knownPos.get(e.getKey());
            if (p == null) continue;
            b.append("ebldg\t").append(e.getKey()).append('\t')
             .append(e.getValue().substring(0, e.getValue().indexOf('@'))).append('\t')
             .append(p.getX()).append('\t').append(p.getY()).append("\t?\t1\t-\t-\tvisible=0 remembered\n");
        }
        try {
            Path tmp = dir.resolve("entities.tmp");
            // The file is written to a temp name and then moved over the target, so a reader never
            // sees a half-written entities.tsv.
            Files.write(tmp, b.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, dir.resolve("entities.tsv"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {}
    }

    private void row(StringBuilder b, String kind, Unit u, boolean mine) {
        b.append(kind).append('\t').append(u.getID()).append('\t')
         .append(shortName(u.getType())).append('\t')
         .append(u.getPosition().getX()).append('\t').append(u.getPosition().getY()).append('\t')
         .append(u.getHitPoints()).append('\t')
         .append(u.isCompleted() ? 1 : 0).append('\t')
         .append(mine ? String.valueOf(u.getOrder()) : "-").append('\t')
         .append(u.getOrderTarget() == null ? "-" : String.valueOf(u.getOrderTarget().getID())).append('\t');
        // flags: a few boolean getters, not all of them
        List<String> flags = new ArrayList<>();
        if (!mine) flags.add("visible=1");
        if (u.isIdle()) flags.add("idle");
        if (u.getType() == UnitType.Zerg_Drone) {
            if (u.isGatheringGas()) flags.add("gas");
            else if (u.isGatheringMinerals()) flags.add("mining");
            if (u.isConstructing()) flags.add("building");
        }
        if (!u.isCompleted()) flags.add("incomplete");
        b.append(flags.isEmpty() ? "-" : String.join(" ", flags)).append('\n');
    }

    /** Write a reference file into the live directory. */
    public void writeStatic(String name, String contents) {
        if (headless) return;
        try { Files.write(dir.resolve(name), contents.getBytes(StandardCharsets.UTF_8)); }
        catch (IOException ignored) {}
    }

    /** Record an event; include in the next state.txt. Called by the bot on notable events. */
    public void note(String s) {
        // In headless mode events are neither kept for state.txt nor logged.
        if (headless) return;
        pendingEvents.add("[" + clock() + "] " + s);
        appendLog(clock() + " " + s);
    }

    // ========================================================================
    //  command reading
    // ========================================================================

    private void readCommands() {
        if (!Files.exists(commandFile)) return;
        List<String> lines;
        try {
            lines = Files.readAllLines(commandFile, StandardCharsets.UTF_8);
            // The file is deleted before any line runs, so a command that throws is not retried on
            // the next tick; a failed read or delete skips the whole file until a later tick.
            Files.delete(commandFile); // consume so it is not run twice
        } catch (IOException e) { return; }
        for (String raw : lines) {
            String line = raw.trim();
            // a leading BOM would otherwise stick to the first token
            if (!line.isEmpty() && line.charAt(0) == BOM) line = line.substring(1).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                String result = execute(line);
                note("CMD '" + line + "' -> " + result);
            } catch (RuntimeException ex) {
                note("CMD '" + line + "' -> ERROR " + ex);
            }
        }
    }

    private String execute(String line) {
        // The line is lowercased before splitting, so every verb, name and argument compares in
        // lower case; a "#" or a blank line never gets here.
        String[] p = line.toLowerCase().split("\\s+");
        String verb = p[0];
        switch (verb) {

            case "make": case "build": {
                if (p.length < 2) return "usage: make <unit> [n]";
                // n counts units, not orders
                UnitType t = kit.byName(p[1]);
                if (t == null) t = anyUnitByName(p[1], kit);
                if (t == null) return "unknown unit '" + p[1] + "'";
                int n = p.length > 2 ? parseInt(p[2], 1) : 1;
                if (n < 1) return "usage: make <unit> [n], n at least 1";
                // A pair type such as Zergling comes out two per order, so the queue counts morph
                // orders, not units.
                int perOrder = t.isTwoUnitsInOneEgg() ? 2 : 1; // one order, both units
                // Rounds up to whole orders: with two per egg, n=5 gives (5+1)/2 = 3 orders,
                // reported as 6 queued, so the count shown can exceed the number asked for.
                int orders = (n + perOrder - 1) / perOrder;
                queue.add(new QueueItem(t, orders));
                return "queued " + (orders * perOrder) + "x " + shortName(t)
                        + (perOrder > 1 ? " (" + orders + " morphs, 2 per egg)" : "");
            }
            case "cancel":
                queue.clear();
                return "production queue cleared";

            case "keep": {
                if (p.length < 2) return "usage: keep <type> <n>, or keep clear";
                if (p[1].equals("clear") || p[1].equals("off")) { keepTargets.clear(); return "standing production cleared"; }
                if (p.length < 3) return "usage: keep <type> <n>";
                UnitType kt = kit.byName(p[1]);
                if (kt == null) kt = anyUnitByName(p[1], kit);
                if (kt == null) return "unknown unit '" + p[1] + "'";
                int want = parseInt(p[2], 0);
                if (want <= 0) { keepTargets.remove(kt); return "no longer maintaining " + shortName(kt); }
                keepTargets.put(kt, want);
                return "keeping " + want + "x " + shortName(kt) + (kt.isBuilding() ? " (rebuilt if lost)" : "");
            }
            case "expand":
                wantExpand = true; return "expansion requested";
            case "bases":
                if (p.length > 1 && p[1].equalsIgnoreCase("auto")) {
                    wantBases = -1;
                    return "expanding automatically: a new base whenever workers outnumber mineral patches + 3 per refinery";
                }
                // A non-numeric argument, or no argument at all, sets 0, which means no bases
                // requested.
                wantBases = p.length > 1 ? parseInt(p[1],0) : 0;
                return "maintaining " + wantBases + " base(s); a lost or mined-out one is replaced";

            case "defence": case "defense": case "sunken":
                wantSunkens = p.length > 1 ? parseInt(p[1],1) : 1;
                return "want " + wantSunkens + "x " + shortName(kit.defence()) + " total";
            case "spore": case "antiair":
                wantSpores = p.length > 1 ? parseInt(p[1],1) : 1;
                return "want " + wantSpores + "x " + (kit.antiAir() == null ? "anti-air" : shortName(kit.antiAir())) + " total";
            case "scout":
                // `scout drone` sends a worker to the enemy base; plain `scout [off]` toggles scouting
                if (p.length > 1 && (p[1].equals("drone") || p[1].equals("worker")
                        || p[1].equals("probe") || p[1].equals("scv"))) {
                    workerScoutRequested = true;
                    return "sending a worker to scout the enemy base";
                }
                // Any argument other than "off" turns scouting on.
                scouting = p.length < 2 || !p[1].equals("off");
                return "scouting " + (scouting ? "on" : "off");

            case "micro": {
                // `micro <p>` sets the army's policy; `order <sel> micro <p>` targets a selection
                if (p.length < 2) return "usage: micro <" + Micro.policies() + ">  (or: order <sel> micro <p>)";
                if (!Micro.isPolicy(p[1])) {
                    return "unknown policy '" + p[1] + "' -- known: " + Micro.policies();
                }
                pendingOrders.add(new String[]{"order","army","micro",p[1]});
                return "queued: army micro " + p[1];
            }
            case "order": {
                if (p.length < 3) return "usage: order <sel> <move|attack|gather|hold|stop|build|tour|guard|micro> [args]";
                pendingOrders.add(p);
                return "queued: " + String.join(" ", p);
            }
            case "group": {
                if (p.length < 2) return "usage: group <name> = <sel> | group <name> + <sel> | group <name> -";
                pendingOrders.add(p);
                return "queued: " + String.join(" ", p);
            }
            case "upgrade": case "research": {
                // explicit research, carried out by the bot
                if (p.length < 2) return "usage: upgrade <speed|melee|carapace|missile|range|adrenal|lurker|burrow>";
                pendingOrders.add(p);
                return "queued: " + String.join(" ", p);
            }
            case "task": {
                // standing work items for the bot; `task clear` drops them all
                if (p.length < 2) return "usage: task build <type> <tx> <ty> | task scout <x> <y> | task repair #<id> | task clear";
                if (p[1].equals("clear")) { pendingOrders.add(new String[]{"task","clear"}); return "queued: clear all tasks"; }
                pendingOrders.add(p);
                return "queued: " + String.join(" ", p);
            }
            case "release": {
                // hand a selection back to the bot's automatic control
                if (p.length < 2) return "usage: release <sel>   (or: release all)";
                pendingOrders.add(p);
                return "queued: " + String.join(" ", p);
            }

            case "gas":
                gasDrones = p.length > 1 ? parseInt(p[1],3) : 3;
                return gasDrones + "x " + shortName(kit.worker()) + " on gas";

            case "attack":
                armyStance = "attack";
                reclaimAll = true;
                attackPoint = null;
                attackPointToken = null;
                // Two integers give a pixel target. The old target and token are cleared first, so
                // a refused word leaves the army attacking with automatic targeting.
                if (p.length > 2 && isInt(p[1]) && isInt(p[2])) {
                    attackPoint = new Position(parseInt(p[1],0), parseInt(p[2],0));
                } else if (p.length > 1) {
                    // an unrecognised single target is refused rather than guessed
                    if (!isNamedPosition(p[1])) {
                        return "attack: unknown target '" + p[1] + "' -- use <x> <y>, "
                                + "center, home or stage:<px>";
                    }
                    // kept as a word; resolved against the live map by the bot
                    attackPointToken = p[1].toLowerCase();
                }
                return "army attacking" + (attackPoint != null ? " " + attackPoint
                        : (attackPointToken != null ? " " + attackPointToken : " (auto target)"))
                        + " (army reclaimed; other modes keep running)";
            case "defend":
                armyStance = "defend";
                reclaimAll = true;
                return "army defending (army reclaimed; other modes keep running)";
            case "hold":
                armyStance = "hold";
                reclaimAll = true;
                return "army holding (army reclaimed; other modes keep running)";
            case "say":
                return "noted";

            case "auto": {
                // `auto [off]` switches supply and gas together; `auto supply|gas [off]` switches one
                boolean on = (p.length <= 1 || !p[p.length-1].equals("off"))
                          && (p.length <= 2 || !p[2].equals("off"));
                if (p.length > 1 && p[1].equals("supply"))
                    { autoSupply = on; return "auto supply " + (on ? "on" : "off"); }
                if (p.length > 1 && p[1].equals("gas"))
                    { autoGas = on;    return "auto gas "    + (on ? "on" : "off"); }
                // With no sub-target, only a second token of exactly "off" switches everything
                // off; any other word switches it on.
                autoEconomy = p.length < 2 || !p[1].equals("off");
                autoSupply = autoEconomy;
                autoGas = autoEconomy;
                return "auto economy " + (autoEconomy ? "on" : "off") + " (supply + gas)";
            }

            default:
                // fall through
        }
        // The verb's character codes are printed so invisible characters, such as a stray BOM, can
        // be spotted.
        return "UNKNOWN COMMAND '" + verb + "' (chars=" + Arrays.toString(verb.chars().toArray())
             + ") -- known: order, group, release, make, keep, cancel, expand, defence, gas, attack, defend, hold, auto, scout, upgrade";
    }

    // --- bot-facing accessors -------------------------------------------------

    public List<QueueItem> queue() { return queue; }
    public Map<UnitType,Integer> keepTargets() { return keepTargets; }
    public void requestExpand() { wantExpand = true; }
    /** -1 = expand automatically, 0 = none requested, n = maintain n bases. */
    public int wantBases() { return wantBases; }
    /** How many of a type are already queued (CLI orders, the planner, anyone). */
    public int queuedCount(UnitType t) {
        int n = 0;
        for (QueueItem q : queue) if (q.type == t) n += q.count;
        return n;
    }
    /** Queue n of a type behind whatever is already queued. */
    public void enqueue(UnitType t, int n) { queue.add(new QueueItem(t, n)); }
    /** Put a build ahead of whatever is queued. */
    public void enqueueFront(UnitType t, int n) { queue.add(0, new QueueItem(t, n)); }
    public boolean queueContains(UnitType t) {
        for (QueueItem q : queue) if (q.type == t) return true;
        return false;
    }
    /** The bot writes why the queue is stuck here; state.txt shows it so "queued, not built" is legible. */
    public void setQueueBlockedBy(String s) { queueBlockedBy = s == null ? "" : s; }
    public String stance() { return armyStance; }
    public Position attackPoint() { return attackPoint; }
    /** Unresolved target word from `attack <where>` (center|home|stage:<px>); null if not given. */
    public String attackPointToken() { return attackPointToken; }
    /** Named/staged attack targets we can resolve without explicit coords. */
    public static boolean isNamedPosition(String tok) {
        if (tok == null) return false;
        String t = tok.toLowerCase();
        if (t.equals("center") || t.equals("centre") || t.equals("home")) return true;
        // "stage:" must be followed by an optional sign and digits; "stage:" alone is refused.
        if (t.startsWith("stage:")) return isInt(t.substring(6));
        return false;
    }
    private static boolean isInt(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A sign is allowed only in front of at least one digit, so "-" alone fails.
            if (i == 0 && (c == '-' || c == '+') && s.length() > 1) continue;
            if (c < '0' || c > '9') return false;
        }
        return true;
    }
    public int wantSunkens() { return wantSunkens; }
    public int wantSpores() { return wantSpores; }
    public boolean wantScout() { return scouting; }
    public int gasDrones() { return gasDrones; }
    public boolean autoEconomy() { return autoEconomy; }
    public boolean autoSupply() { return autoSupply; }
    public boolean autoGas() { return autoGas; }

    /** How many enemy buildings we have remembered. */
    public int knownBuildingCount() { return knownBuildings.size(); }
    /** Nearest remembered enemy building to a point, or null. */
    public Position nearestKnownBuilding(Position from) {
        Position best = null; double bestD = Double.MAX_VALUE;
        for (Position p : knownPos.values()) {
            double d = p.getDistance(from);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }
    /** Where we last SAW enemy building {@code id} — remembered through fog. Null if never seen. */
    public Position knownBuildingPosition(int id) { return knownPos.get(id); }
    /** True exactly once after a stance change: re-issue the army's orders now. */
    public boolean consumeReclaim() { boolean r = reclaimAll; reclaimAll = false; return r; }
    /** Called by the bot each make-frame so state.txt can show what is running. */
    public void setModeSummary(String s) { modeSummary = s == null ? "" : s; }
    public void setScriptSummary(String s) { scriptSummary = s == null ? "" : s; }
    /** Feed a CLI line through the same parser the command.txt reader uses (for script-issued lines). */
    public String runCommand(String line) { return execute(line); }
    /** Resolve any unit short name (own race by default). */
    public UnitType anyTypeByName(String n) { return anyUnitByName(n, kit); }
    /** Called by the bot each make-frame so state.txt can show the work queue. */
    public void setTaskSummary(String s) { taskSummary = s == null ? "" : s; }
    /** The bot drains these verbs each make-frame. */
    public List<String[]> drainOrders() {
        // Pending orders are copied and then cleared, so the caller gets each order once, in the
        // order it was queued.
        List<String[]> out = new ArrayList<>(pendingOrders);
        pendingOrders.clear();
        return out;
    }

    // --- consumed by the bot, one-shot semantics ------------------------------

    public boolean consumeExpandRequest() { boolean w = wantExpand; wantExpand = false; return w; }
    /** Called when a queued entry was built, so it is removed rather than built forever. */
    public void queueSatisfied(UnitType t) {
        for (int i = 0; i < queue.size(); i++) {
            QueueItem q = queue.get(i);
            if (q.type != t) continue;
            // Only the first entry of a matching type counts down; a count of 1 or less removes
            // that entry.
            if (q.count <= 1) { queue.remove(i); note("queue complete: " + shortName(t)); }
            else q.count--;
            return;
        }
    }

    /** A queued build order: the type and how many orders remain. */
    public static final class QueueItem {
        public final UnitType type; public int count;
        QueueItem(UnitType type, int count) { this.type=type; this.count=count; }
    }

    // ========================================================================
    //  state.txt
    // ========================================================================

    private void writeState() {
        StringBuilder b = new StringBuilder(4096);
        int frame = game.getFrameCount();
        b.append("=== f").append(frame).append("  ").append(clock()).append("  (report every ").append(STATE_EVERY).append("f)\n");

        if (!scriptSummary.isEmpty()) b.append("SCRIPT ").append(scriptSummary).append('\n');

        // ENEMY — the inferred enemy plan, printed first
        b.append("ENEMY plan ").append(enemy.plan().word)
         .append(enemy.seenPlan() == EnemyModel.Plan.UNKNOWN && enemy.plan()
                 != EnemyModel.Plan.UNKNOWN ? " (expected from memory)" : enemy.planWhy().isEmpty() ? "" : " ("+enemy.planWhy()+")");
        if (!balanceSummary.isEmpty()) b.append(" | ").append(balanceSummary);
        b.append('\n');

        // RESOURCES (the bank is the lesson, so it gets a full line)
        int min = self.minerals(), gas = self.gas();
        // Supply values are halved for display: a raw 18/36 shows as 9/18. The deltas compare
        // halved values too.
        int supUsed = self.supplyUsed()/2, supMax = self.supplyTotal()/2;
        b.append("MIN ").append(min).append(sign(min - lastMinerals))
         .append("   GAS ").append(gas).append(sign(gas - lastGas))
         .append("   SUPPLY ").append(supUsed).append('/').append(supMax)
         .append(sign(supUsed - lastSupplyUsed));
        // larva count, for races that produce from larvae
        if (kit.producesFromLarva()) b.append("   larvae ").append(count(UnitType.Zerg_Larva));
        b.append('\n');

        // BASES + INCOME SATURATION
        List<Unit> hatches = new ArrayList<>();
        for (Unit u : self.getUnits()) if (kit.isBase(u.getType())) hatches.add(u);
        int idleDrones = 0, mining = 0, onGas = 0;
        for (Unit u : self.getUnits()) {
            if (u.getType() != kit.worker()) continue;
            if (u.isIdle()) { idleDrones++; continue; }
            if (u.isGatheringGas()) onGas++;
            else if (u.isGatheringMinerals()) mining++;
        }
        b.append("BASES ").append(hatches.size()).append(": ");
        for (Unit h : hatches) {
            b.append(shortName(h.getType())).append('@').append(h.getTilePosition().getX()).append(',')
                    .append(h.getTilePosition().getY());
            if (!h.isCompleted()) b.append("(building ").append(pct(h.getRemainingBuildTime(), h.getType().buildTime())).append(')');
            else if (kit.producesFromLarva()) b.append(" L").append(h.getLarva().size());
            b.append("  ");
        }
        b.append("\n").append(shortName(kit.worker()).toUpperCase()).append("S ").append(count(kit.worker()))
                .append(" (mining ").append(mining).append(", gas ").append(onGas).append(", IDLE ")
                .append(idleDrones).append(")\n");

        // ARMY
        b.append("ARMY  ");
        int armyN = 0;
        Map<UnitType,Integer> armyCounts = new LinkedHashMap<>();
        for (Unit u : self.getUnits()) {
            UnitType t = u.getType();
            if (!kit.isCombat(t) && t != kit.defence()) continue;
            armyCounts.merge(t, 1, Integer::sum);
        }
        for (Map.Entry<UnitType,Integer> e : armyCounts.entrySet()) {
            b.append(e.getValue()).append(' ').append(shortName(e.getKey())).append("  ");
            // Static defence is listed in the ARMY line but not counted in armyN, so the "(none)",
            // defence and no-army alerts look at mobile units only.
            if (e.getKey() != kit.defence()) armyN += e.getValue();
        }
        if (armyN == 0) b.append("(none)");
        Position centre = armyCentre();
        if (centre != null) b.append("  @").append(centre.getX()).append(',').append(centre.getY());
        b.append("   stance=").append(armyStance).append('\n');
        if (!modeSummary.isEmpty()) b.append("   MODES ").append(modeSummary).append('\n');
        if (!taskSummary.isEmpty()) b.append("   TASKS ").append(taskSummary).append('\n');
        // What is being held standing (the maintain-mode): have/want per type.
        if (!keepTargets.isEmpty()) {
            List<String> keeps = new ArrayList<>();
            for (Map.Entry<UnitType,Integer> e : keepTargets.entrySet()) {
                int have = count(e.getKey());
                keeps.add(shortName(e.getKey()) + " " + have + "/" + e.getValue());
            }
            b.append("   KEEP  ").append(String.join("  ", keeps)).append('\n');
        }

        // The combat units by ID and position, at most 12 on the line; the rest are counted.
        // e.g. `IDS zergling#171@2848,4272  hydralisk#203@...   (+138 more)`
        List<String> roster = new ArrayList<>();
        for (Unit u : self.getUnits()) {
            UnitType t = u.getType();
            if (!kit.isCombat(t)) continue;
            if (roster.size() < 12)
                roster.add(shortName(t) + "#" + u.getID()
                        + "@" + u.getPosition().getX() + "," + u.getPosition().getY());
        }
        if (!roster.isEmpty()) {
            b.append("   IDS ").append(String.join("  ", roster));
            // armyN leaves out the static defence type but the roster does not, so with defence
            // included in isCombat the "+N more" can be off; the roster always stops at 12.
            if (armyN > roster.size()) b.append("  (+").append(armyN - roster.size()).append(" more)");
            b.append('\n');
        }

        // QUEUE + ACTIVE PRODUCTION
        // Eggs and training queues are counted by type; unfinished structures are listed
        // with their progress.
        Map<String,Integer> eggs = new HashMap<>();
        List<String> building = new ArrayList<>();
        for (Unit u : self.getUnits()) {
            // An egg reports the type it is morphing into; eggs with no build type are skipped.
            if (u.getType() == UnitType.Zerg_Egg && u.getBuildType() != UnitType.None)
                eggs.merge(shortName(u.getBuildType()), 1, Integer::sum);
            else if (u.isTraining()) {
                for (UnitType q : u.getTrainingQueue())
                    if (q != UnitType.None) eggs.merge(shortName(q), 1, Integer::sum);
            }
            else if (u.getType().isBuilding() && !u.isCompleted())
                building.add(shortName(u.getType()) + " " + pct(u.getRemainingBuildTime(),
                        u.getType().buildTime()));
        }
        b.append("MORPHING ").append(eggs.isEmpty() ? "-" : eggs.toString())
         .append("   BUILDING ").append(building.isEmpty() ? "-" : building)
         .append('\n');

        // --- THE QUEUE, with why its head is not being built ---------------------------
        if (!queue.isEmpty()) {
            b.append("QUEUED   ");
            boolean first = true;
            for (QueueItem e : queue) {
                b.append(e.count).append('x').append(shortName(e.type));
                if (first) { // only the head blocks the line -- everything behind it waits
                    UnitType t = e.type;
                    List<String> missing = new ArrayList<>();
                    // This check uses raw supply values, not the halved ones shown, so it matches
                    // how the game tracks supply.
                    if (self.supplyUsed() + t.supplyRequired() > self.supplyTotal())
                        missing.add("SUPPLY BLOCKED");
                    // The shortfall shown is against the current bank: 150 minerals on hand for a
                    // 300-mineral item prints "need 150 more minerals".
                    if (min < t.mineralPrice()) missing.add("need " + (t.mineralPrice() - min) + " more minerals");
                    if (gas < t.gasPrice()) missing.add("need " + (t.gasPrice() - gas) + " more gas");
                    // shortfalls first, otherwise the reason the bot reported
                    if (!missing.isEmpty()) b.append(" <- ").append(String.join(", ", missing));
                    else if (!queueBlockedBy.isEmpty()) b.append(" <- ").append(queueBlockedBy);
                    first = false;
                }
                b.append("   ");
            }
            b.append("\n         (built in order; minerals are saved for the first item)\n");
        }

        // TECH / UPGRADES
        List<String> tech = new ArrayList<>();
        // Completed structures first, counted; the main base type and the supply provider are skipped.
        Map<String,Integer> builds = new TreeMap<>();
        for (Unit u : self.getUnits()) {
            UnitType t = u.getType();
            // Structures still under construction show under BUILDING, not here.
            if (t.isBuilding() && u.isCompleted() && t != kit.mainBase() && t != kit.supply())
                builds.merge(shortName(t), 1, Integer::sum);
        }
        for (Map.Entry<String,Integer> e : builds.entrySet())
            tech.add(e.getValue() > 1 ? e.getValue() + "x" + e.getKey() : e.getKey());
        for (UpgradeType u : UpgradeType.values()) {
            if (u.getRace() != kit.race()) continue;
            String label = u.toString().replaceAll("^(Zerg|Terran|Protoss)_", "").replace("_","");
            int lvl = self.getUpgradeLevel(u);
            if (lvl > 0) tech.add(label + (u.maxRepeats() > 1 ? "+"+lvl : ""));
            if (self.isUpgrading(u)) tech.add(label + "(researching)");
        }
        for (TechType t : TechType.values()) {
            if (t.getRace() != kit.race()) continue;
            if (t.whatResearches() == UnitType.None) continue;
            String label = t.toString().replaceAll("^(Zerg|Terran|Protoss)_","").replace("_","");
            if (self.hasResearched(t)) tech.add(label);
            if (self.isResearching(t)) tech.add(label + "(researching)");
        }
        b.append("TECH  ").append(tech.isEmpty() ? "-" : String.join(", ", tech)).append('\n');

        // ECONOMY SCOREBOARD — ours against theirs at the same glance. Enemy figures are only
        // what we can SEE (and remember), so they are marked as such rather than as truth.
        int workers = 0, econGas = 0, econMins = 0, bases = 0, armySupply = 0;
        for (Unit u : self.getUnits()) {
            UnitType t = u.getType();
            if (t.isWorker()) {
                workers++;
                if (u.isGatheringGas()) econGas++;
                else if (u.isGatheringMinerals()) econMins++;
            }
            if (!t.isBuilding() && !t.isWorker() && t.supplyRequired() > 0 && t != kit.supply())
                armySupply += t.supplyRequired();
        }
        // Half-units are used in raw supply, so a sum of 12 counts as 6 supply.
        armySupply /= 2;
        int eWorkers = 0, eArmy = 0;
        if (game.enemy() != null) {
            for (Unit e : game.enemy().getUnits()) {
                if (!e.isVisible()) continue;
                UnitType t = e.getType();
                if (t.isWorker()) eWorkers++;
                else if (!t.isBuilding() && t.supplyRequired() > 0) eArmy += t.supplyRequired();
            }
        }
        eArmy /= 2;
        bases = Bases.count(self, true);
        int eBases = 0;
        for (UnitType t : knownTypes.values()) if (t.isResourceDepot()) eBases++;
        b.append("ECON  workers ").append(workers)
         .append(" (").append(econMins).append("min ").append(econGas).append("gas)")
         .append("   bases ").append(bases)
         .append("   army ").append(armySupply).append(" supply")
         .append("   banked ").append(self.minerals()).append('/').append(self.gas()).append('\n');
        // Workers and bases are compared separately; either may be unknown.
        int db = bases - eBases;
        String econRead;
        // The enemy figures come only from units visible now and buildings remembered; when
        // neither has been seen, no comparison is made.
        if (eWorkers == 0 && eBases == 0) econRead = "   -> UNSCOUTED (no economic read)";
        else econRead = "   -> "
                + (eWorkers == 0 ? "workers UNKNOWN (none seen)"
                    : (workers - eWorkers > 0 ? "AHEAD" : workers - eWorkers < 0 ? "BEHIND" : "LEVEL")
                      + " on workers " + ((workers - eWorkers) >= 0 ? "+" : "") + (workers - eWorkers))
                + (eBases > 0 ? ", bases " + (db >= 0 ? "+" : "") + db : ", bases UNKNOWN")
                + " (enemy figures are lower bounds)";
        b.append("      enemy seen: workers ").append(eWorkers)
         .append("   bases ").append(eBases).append("   army ").append(eArmy)
         .append(" supply").append(econRead).append('\n');

        // SCORE — our own counters only; enemy score is not exposed.
        b.append("SCORE kills ").append(self.killedUnitCount()).append("   lost ").append(self.deadUnitCount()).append('\n');

        // ENEMY (only what we can see)
        Map<String,Integer> seen = new HashMap<>();
        List<Unit> enemies = new ArrayList<>();
        if (game.enemy() != null) {
            for (Unit e : game.enemy().getUnits()) {
                if (!e.isVisible() || e.getType()==UnitType.Unknown) continue;
                enemies.add(e); seen.merge(shortName(e.getType()), 1, Integer::sum);
            }
        }
        b.append("ENEMY ").append(seen.isEmpty() ? "(nothing visible)" : seen.toString()).append('\n');
        if (!enemies.isEmpty()) {
            // WHERE they are, not just what they are: buildings first, then up to 14 entries.
            List<String> spots = new ArrayList<>();
            for (Unit e : enemies) if (e.getType().isBuilding()) spots.add(shortName(e.getType())
                    + "@" + e.getPosition().getX() + "," + e.getPosition().getY());
            for (Unit e : enemies) if (!e.getType().isBuilding() && spots.size() < 14)
                spots.add(shortName(e.getType()) + "@" + e.getPosition().getX() + "," + e.getPosition().getY());
            if (!spots.isEmpty()) b.append("   AT ").append(String.join("  ", spots)).append('\n');
        }

        // KNOWN ENEMY BUILDINGS — remember every structure we have seen, even after it
        // leaves the screen.
        if (game.enemy() != null) {
            for (Unit e : game.enemy().getUnits()) {
                if (e.isVisible() && e.getType().isBuilding()) {
                    knownBuildings.put(e.getID(),
                        shortName(e.getType()) + "@" + e.getPosition().getX() + "," + e.getPosition().getY());
                    knownTiles.put(e.getID(), e.getTilePosition());
                    knownPos.put(e.getID(), e.getPosition());
                    knownTypes.put(e.getID(), e.getType());
                }
            }
        }
        // Forget a building only when we can see its GROUND and it is not there. Out of sight
        // never means destroyed.
        List<Integer> gone = new ArrayList<>();
        // A remembered building is dropped only when its tile is visible and no visible enemy with
        // its id is there; fog alone never removes it.
        for (Map.Entry<Integer,TilePosition> e : knownTiles.entrySet()) {
            // This checks the stored top-left tile only. A visible tile with the unit gone
            // (destroyed, or a building that lifted off and moved) clears the entry.
            if (!game.isVisible(e.getValue())) continue;
            boolean stillThere = false;
            for (Unit u : enemies) if (u.getID() == e.getKey()) { stillThere = true; break; }
            if (!stillThere) gone.add(e.getKey());
        }
        // All four memory maps share the same ids and are cleared together; nearestKnownBuilding
        // and the ECON base count read knownPos and knownTypes.
        for (Integer id : gone) { knownBuildings.remove(id); knownTiles.remove(id); knownPos.remove(id); knownTypes.remove(id); }
        if (!knownBuildings.isEmpty()) {
            b.append("KNOWN ENEMY BUILDINGS (remembered through fog): ")
             .append(String.join("  ", knownBuildings.values())).append('\n');
        }

        // THREATS NEAR US
        List<String> threats = new ArrayList<>();
        for (Unit e : enemies) {
            if (e.getType().isBuilding() || e.getType().isWorker()) continue;
            Unit nearestBase = null; int best = Integer.MAX_VALUE;
            for (Unit h : hatches) { int d = h.getDistance(e); if (d < best) { best = d; nearestBase = h; } }
            // Only units within 1200 px of a base are listed; the distance comes from
            // Unit.getDistance.
            if (nearestBase != null && best < 1200) {
                // Speed is clamped to at least 1 px/frame, so a unit with zero top speed gives a
                // finite estimate and no division by zero. The seconds assume 24 frames per
                // second: 480 px at 4 px/frame is 120 frames, about 5 s.
                double speed = Math.max(1.0, e.getType().topSpeed()); // px/frame
                threats.add(shortName(e.getType()) + " " + best + "px from base (~"
                        + (int)(best / speed / 24.0) + "s)");
            }
        }
        if (!threats.isEmpty()) b.append("THREAT ").append(String.join("; ", threats)).append('\n');

        // ALERTS
        List<String> alerts = new ArrayList<>();
        // The 400 cap is raw supply, 200 displayed, so a maxed-out army does not raise a
        // supply-blocked alert.
        if (self.supplyUsed() >= self.supplyTotal() - 2 && self.supplyTotal() < 400)
            alerts.add("SUPPLY BLOCKED -- nothing can be produced until a "
                    + shortName(kit.supply()) + " finishes");
        if (min > 600 && count(UnitType.Zerg_Larva) > 0)
            alerts.add("banking " + min + " minerals with larvae free -- spend them");
        // Minerals banked with no larvae left: production is capped by hatcheries, not orders.
        if (kit.producesFromLarva() && min > 400 && count(UnitType.Zerg_Larva) == 0)
            alerts.add("LARVA CAPPED: " + min + " minerals and 0 larvae across "
                    + hatches.size() + " hatchery(s) -- build more hatcheries, more commands will not help");
        if (idleDrones > 0) alerts.add(idleDrones + " idle " + shortName(kit.worker()) + "(s)");
        // A finished refinery with nobody on gas.
        int doneExtractors = 0;
        for (Unit u : self.getUnits())
            if (u.getType() == kit.refinery() && u.isCompleted()) doneExtractors++;
        if (doneExtractors > 0 && onGas == 0)
            alerts.add(shortName(kit.refinery()) + " finished but nobody mining gas");
        // DEFENCE: after 2:30 with no static defence and a small army.
        int sunkens = count(kit.defence());
        // 3600 frames at 24 per second is 2:30 of game time.
        if (frame > 3600 && sunkens == 0 && armyN < 6) {
            alerts.add("NO DEFENCE at " + clock() + " -- no " + shortName(kit.defence())
                    + " and " + armyN + " army units; the AI attacks from ~3:00");
        }
        // 24*60*3 frames is 3:00 of game time.
        if (armyN == 0 && frame > 24*60*3) alerts.add("no army at all");
        if (!alerts.isEmpty()) b.append("!! ").append(String.join("\n!! ", alerts)).append('\n');

        // WHAT JUST CHANGED (counts only)
        List<UnitType> watch = new ArrayList<>();
        watch.add(kit.worker()); watch.add(kit.supply()); watch.add(kit.defence());
        for (Unit u : self.getUnits()) if (kit.isCombat(u.getType()) && !watch.contains(u.getType())) watch.add(u.getType());
        // Types seen in earlier reports stay on the watch list, so a type that drops to zero still
        // shows its change to 0.
        for (UnitType t : lastCounts.keySet()) if (!watch.contains(t)) watch.add(t);
        List<String> deltas = new ArrayList<>();
        for (UnitType t : watch) {
            int now = count(t);
            int before = lastCounts.getOrDefault(t,0);
            if (now != before) deltas.add(shortName(t) + " " + before + "->" + now);
            // A count is recorded for every watched type each report, so each change is shown only
            // once.
            lastCounts.put(t, now);
        }
        if (!deltas.isEmpty()) b.append("CHANGED ").append(String.join(", ", deltas)).append('\n');

        // EVENTS
        if (!pendingEvents.isEmpty()) {
            b.append("EVENTS\n");
            for (String e : pendingEvents) b.append("  ").append(e).append('\n');
            // Events are shown in exactly one report and then dropped; the log file keeps them.
            pendingEvents.clear();
        }

        // The baselines for the next report's +/- signs are updated only here, so deltas span one
        // report interval, not one frame.
        lastMinerals = min; lastGas = gas; lastSupplyUsed = supUsed;

        try {
            Path tmp = dir.resolve("state.tmp");
            Files.write(tmp, b.toString().getBytes(StandardCharsets.UTF_8));
            // Same temp-then-move pattern as for entities.tsv, so state.txt is always either the
            // old report or the complete new one.
            Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {}
    }

    // ========================================================================
    //  helpers
    // ========================================================================

    private void appendLog(String s) {
        try {
            Files.write(logFile, (s + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {}
    }

    private String clock() {
        int sec = game.getFrameCount() / 24;
        return String.format("%d:%02d", sec / 60, sec % 60);
    }

    private int count(UnitType t) {
        int n = 0;
        for (Unit u : self.getUnits()) if (u.getType() == t) n++;
        return n;
    }

    private Position armyCentre() {
        long x = 0, y = 0; int n = 0;
        for (Unit u : self.getUnits()) {
            UnitType t = u.getType();
            // This list is fixed to Zerg types whatever the kit, so other races never get a
            // centre.
            if (t != UnitType.Zerg_Zergling && t != UnitType.Zerg_Hydralisk
                    && t != UnitType.Zerg_Lurker && t != UnitType.Zerg_Mutalisk) continue;
            x += u.getPosition().getX(); y += u.getPosition().getY(); n++;
        }
        // The average is taken over these four types only; no such units means no centre.
        return n == 0 ? null : new Position((int)(x/n),(int)(y/n));
    }

    private static String sign(int d) { return d == 0 ? "" : d > 0 ? " (+" + d + ")" : " (" + d + ")"; }

    private static String pct(int remaining, int total) {
        if (total <= 0) return "?";
        // Integer math: 30 of 120 frames remaining gives 100 - 25 = 75%. A total of zero or less
        // prints "?".
        return (100 - 100*remaining/total) + "%";
    }

    private static int parseInt(String s, int dflt) {
        // Commas are stripped so "1,000" parses as 1000. Anything else that is not a number,
        // including an overflow, gives the default.
        try { return Integer.parseInt(s.replace(",","")); } catch (NumberFormatException e) { return dflt; }
    }

    /** UnitType.Zerg_Drone -> Drone. Public so other loggers stay uniform. */
    public static String shortName(UnitType t) {
        String s = t.toString();
        int i = s.indexOf('_');
        // Only the text up to the first underscore is dropped: Zerg_Spawning_Pool becomes
        // Spawning_Pool.
        return i < 0 ? s : s.substring(i + 1);
    }

    /** Resolve a short name against any race kit (for commands). */
    public static UnitType anyUnitByName(String n, RaceKit kit) {
        if (n == null) return null;
        String k = n.toLowerCase();
        if (kit != null) {
            UnitType mine = kit.byName(k);
            if (mine != null) return mine;
        }
        for (Race r : new Race[]{ Race.Zerg, Race.Terran, Race.Protoss }) {
            UnitType t = RaceKit.forRace(r).byName(k);
            if (t != null) return t;
        }
        // Own kit first, then each race kit in a fixed order; when one name fits more than one
        // race, the earlier race wins.
        return anyUnitByName(n); // alias table / UnitType scan fallback
    }

    /** Small name->UnitType lookup for common Zerg aliases (falls back to scanning UnitType). */
    public static UnitType anyUnitByName(String n) {
        // common aliases first
        UnitType ours = unitByName(n);
        if (ours != null) return ours;
        // fallback: exact suffix match over all UnitType constants, then contains
        String want = n.replace("_","");
        for (UnitType t : UnitType.values()) {
            if (shortName(t).replace("_","").equalsIgnoreCase(want)) return t;
        }
        for (UnitType t : UnitType.values()) {
            // The contains match takes the first type in UnitType order, so a short fragment may
            // resolve to an unexpected type.
            if (shortName(t).replace("_","").toLowerCase().contains(want)) return t;
        }
        return null;
    }

    private static UnitType unitByName(String n) {
        switch (n) {
            case "drone": case "worker": return UnitType.Zerg_Drone;
            case "ling": case "zergling": return UnitType.Zerg_Zergling;
            case "hydra": case "hydralisk": return UnitType.Zerg_Hydralisk;
            case "lurker": return UnitType.Zerg_Lurker;
            case "muta": case "mutalisk": return UnitType.Zerg_Mutalisk;
            case "overlord": case "ovie": return UnitType.Zerg_Overlord;
            case "pool": return UnitType.Zerg_Spawning_Pool;
            case "extractor": case "gas": return UnitType.Zerg_Extractor;
            case "den": return UnitType.Zerg_Hydralisk_Den;
            case "lair": return UnitType.Zerg_Lair;
            case "hatch": case "hatchery": return UnitType.Zerg_Hatchery;
            case "evo": case "evolution": return UnitType.Zerg_Evolution_Chamber;
            case "spire": return UnitType.Zerg_Spire;
            case "hive": return UnitType.Zerg_Hive;
            case "queen": case "queensnest": return UnitType.Zerg_Queens_Nest;
            case "ultra": case "cavern": return UnitType.Zerg_Ultralisk_Cavern;
            case "creep": return UnitType.Zerg_Creep_Colony;
            case "spore": return UnitType.Zerg_Spore_Colony;
            case "sunk": case "sunkencolony": return UnitType.Zerg_Sunken_Colony;
            default: return null;
        }
    }
}
