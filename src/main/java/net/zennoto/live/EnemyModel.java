package net.zennoto.live;

import bwapi.Game;
import bwapi.Player;
import bwapi.Position;
import bwapi.Race;
import bwapi.TilePosition;
import bwapi.Unit;
import bwapi.UnitType;
import bwapi.WeaponType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Remembered knowledge of the enemy that outlives the fog of war.
 *
 * Two jobs. The first is to decide WHAT strategy is coming, so the build can answer it. The second
 * is memory for simple tallies, fed by our own observations rather than BWAPI's unit records, which
 * empty out the moment something leaves sight.
 *
 * The plan is recognised from what is SEEN: buildings and their completion times, combat units
 * that must have left home early, and workers crossing the map.
 */
public final class EnemyModel {

    /** Frame range in which the plan is recognised. */
    private static final int RECOGNIZE_FROM = 100;
    private static final int RECOGNIZE_UNTIL = 7200;

    /**
     * What kind of game the enemy is playing.
     *
     * Only the early rush plans lock; every other plan is re-evaluated as new evidence arrives.
     */
    public enum Plan {
        UNKNOWN("unknown"),
        FAST_RUSH("fastrush"),
        WORKER_RUSH("workerrush"),
        PROXY("proxy"),
        HEAVY_RUSH("heavyrush"),
        TURTLE("turtle"),
        SAFE_EXPAND("safeexpand"),
        NAKED_EXPAND("nakedexpand");

        public final String word;
        Plan(String word) { this.word = word; }

        /** Once recognised, this plan stops further recognition. */
        public boolean locks() { return this == FAST_RUSH || this == WORKER_RUSH || this == PROXY; }

        public boolean isEarlyRush() { return this == FAST_RUSH || this == WORKER_RUSH || this == PROXY; }

        public static Plan byWord(String w) {
            for (Plan p : values()) if (p.word.equalsIgnoreCase(w)) return p;
            return null;
        }
    }

    private final Game game;
    private final Player self;

    private static final class Seen {
        UnitType type;
        Position pos;
        int firstSeen;     // first time this specific unit was in our sight
        int lastSeen;
        /** Estimated frame the unit was complete; -1 while unknown. */
        int completeBy = -1;
        /** The completion clock was read off health while it was under construction. */
        boolean datedByHp;
    }

    private final Map<Integer, Seen> seen = new HashMap<>();

    // ---- plan recognition ----
    private Plan plan = Plan.UNKNOWN;
    private int planFrame = -1;
    private String planWhy = "";

    private TilePosition enemyStart = null;

    private final Map<UnitType, Integer> peak = new HashMap<>();

    public EnemyModel(Game game, Player self) {
        this.game = game;
        this.self = self;
    }

    private Consumer<String> noter = s -> {};

    /** Receives a line each time the recognised plan changes. */
    public void setNoter(Consumer<String> noter) {
        // A null noter becomes a no-op, so setPlan never needs a null check.
        this.noter = noter == null ? s -> {} : noter;
    }

    /**
     * A plan known from the first frame, before a single structure has been seen. It answers
     * {@link #plan()} until a plan is actually recognised.
     */
    private Plan expected = Plan.UNKNOWN;

    public void setExpected(Plan p) {
        this.expected = p == null ? Plan.UNKNOWN : p;
    }

    /** {@code seenPlan} is only what was observed; this falls back to the expected plan. */
    public Plan plan() {
        // Any observed plan takes precedence over the expected one, even a plan that does not
        // lock.
        return plan != Plan.UNKNOWN ? plan : expected;
    }
    public Plan seenPlan() { return plan; }
    public int planFrame() { return planFrame; }
    public String planWhy() { return planWhy; }

    public TilePosition enemyStart() { return enemyStart; }

    /** Whether word names the current plan. */
    public boolean is(String word) {
        // "rush" answers for all three early plans. The heavy rush is not one of them.
        if ("rush".equalsIgnoreCase(word)) return plan().isEarlyRush();
        Plan p = Plan.byWord(word);
        return p != null && p == plan();
    }

    /** Whether {@code word} names a plan at all. */
    public static boolean knownWord(String word) {
        return "rush".equalsIgnoreCase(word) || Plan.byWord(word) != null;
    }

    public void tick() {
        int f = game.getFrameCount();
        // Remember units while we can see them. BWAPI itself forgets.
        if (f % 6 == 0) remember(f);
        // Recognition runs every twelfth frame, and only inside its frame window and before a
        // locking plan is set. Once FAST_RUSH, WORKER_RUSH or PROXY is set, it is never replaced.
        if (f % 12 == 0 && f >= RECOGNIZE_FROM && f <= RECOGNIZE_UNTIL && !plan.locks()) recognize(f);
    }

    public void onDestroy(Unit u) {
        // Only enemy units are removed. Other players' units were never added, because remember
        // reads game.enemy() only.
        if (u.getPlayer() != null && u.getPlayer().isEnemy(self)) seen.remove(u.getID());
    }

    private void remember(int f) {
        Player enemy = game.enemy();
        if (enemy == null) return;
        for (Unit u : enemy.getUnits()) {
            if (!u.isVisible() || !u.exists()) continue;
            Seen s = seen.get(u.getID());
            if (s == null) {
                s = new Seen();
                s.firstSeen = f;
                seen.put(u.getID(), s);
            }
            // A morphing unit becomes a different type; the clock read off the old type is reset.
            if (s.type != null && s.type != u.getType()) {
                s.firstSeen = f;
                s.completeBy = -1;
                s.datedByHp = false;
            }
            s.type = u.getType();
            s.pos = u.getPosition();
            s.lastSeen = f;
            if (u.isCompleted()) {
                // Seen only when finished: it was complete no later than our first sight of it.
                // Seen unfinished before, it finished after that sight and no later than now.
                if (s.completeBy < 0 || s.completeBy > f) s.completeBy = s.datedByHp ? f : Math.min(f, s.firstSeen);
            } else {
                // Under construction. Read the finish time off the health it has now.
                int max = s.type.maxHitPoints() + s.type.maxShields();
                double frac = max <= 0 ? 0.0
                        : (u.getHitPoints() + u.getShields()) / (double) max;
                // A building starts at ~10% of its health and arrives at full.
                double progress = Math.max(0.0, Math.min(1.0, (frac - 0.10) / 0.90));
                // Example: a structure with max health plus shields of 1000 seen at 550 reads frac
                // 0.55 and progress 0.5, so half its buildTime is added to the current frame.
                // Progress is clamped to [0,1], so health below the starting tenth still dates it
                // as just begun.
                s.completeBy = f + (int) ((1.0 - progress) * s.type.buildTime());
                s.datedByHp = true;
            }
            // A resource depot near a start location that is not ours marks the enemy start.
            if (s.type.isResourceDepot() && enemyStart == null) {
                for (TilePosition st : game.getStartLocations()) {
                    if (!st.equals(self.getStartLocation())
                            && st.toPosition().getDistance(s.pos) < 192) {
                        enemyStart = st;
                    }
                }
            }
        }
        // Peak count of each type seen standing at the same time.
        Map<UnitType, Integer> now = new HashMap<>();
        // This counts every remembered unit, including ones out of sight, so the peak can keep
        // units that have already left view.
        for (Seen s : seen.values()) now.merge(s.type, 1, Integer::sum);
        for (Map.Entry<UnitType, Integer> e : now.entrySet()) peak.merge(e.getKey(), e.getValue(), Math::max);

        // Forget buildings whose spot is in sight now but which were not seen there this time.
        seen.entrySet().removeIf(e -> e.getValue().type.isBuilding() && e.getValue().lastSeen < f
                && game.isVisible(e.getValue().pos.toTilePosition()));

        // With only one other start location left unexplored, that is where the enemy is.
        if (enemyStart == null) {
            TilePosition last = null;
            int unexplored = 0;
            for (TilePosition st : game.getStartLocations()) {
                if (!st.equals(self.getStartLocation()) && !game.isExplored(st)) {
                    unexplored++;
                    last = st;
                }
            }
            // Elimination: once every other start but one has been explored, the enemy must be at
            // that one.
            if (unexplored == 1) enemyStart = last;
        }
    }

    public List<TilePosition> candidateStarts() {
        List<TilePosition> out = new ArrayList<TilePosition>();
        if (enemyStart != null) {
            out.add(enemyStart);
            return out;
        }
        for (TilePosition st : game.getStartLocations()) {
            if (!st.equals(self.getStartLocation())) out.add(st);
        }
        return out;
    }

    /** Distance in pixels from the nearest possible enemy start, 0 when there is none. */
    private double fromEnemyStart(Position p) {
        double best = Double.MAX_VALUE;
        for (TilePosition st : candidateStarts()) best = Math.min(best, st.toPosition().getDistance(p));
        // This 0 makes any position count as at their home for both the worker and travel checks.
        return best == Double.MAX_VALUE ? 0 : best;
    }

    /** Classifies the enemy plan from the remembered units and buildings. */
    private void recognize(int f) {
        Position home = self.getStartLocation().toPosition();
        int enemyWorkersNear = 0;     // workers recently seen closer to our main than to theirs
        int raxBy3200 = 0, gatesBy3200 = 0;
        int refineries = 0, depots = 0, statics = 0, zerglings = 0;
        int rax = 0, gates = 0, pools = 0;
        List<Position> depotSpots = new ArrayList<Position>();

        for (Seen s : seen.values()) {
            UnitType t = s.type;
            if (t.isBuilding()) {
                // Anything but supply, gas or an Engineering Bay within twenty tiles of our main is a proxy.
                boolean supplyish = t.isRefinery() || t == UnitType.Terran_Supply_Depot
                        || t == UnitType.Protoss_Pylon
                        || t == UnitType.Terran_Engineering_Bay;
                // Twenty tiles is 640 pixels. This check runs before the timing checks, so a
                // nearby production building reports PROXY, not FAST_RUSH.
                if (!supplyish && s.pos.getDistance(home) < 20 * 32) {
                    setPlan(Plan.PROXY, f,
                            LiveControl.shortName(t) + " " + (int) (s.pos.getDistance(home) / 32)
                                    + " tiles from our main");
                    return;
                }
                // Early production buildings, dated by their completion.
                if (t == UnitType.Terran_Barracks) {
                    rax++;
                    // This counts toward the two-building rule further down. Reaching the stricter
                    // cutoff below ends recognition at once.
                    if (s.completeBy >= 0 && s.completeBy < 3200) raxBy3200++;
                    if (s.completeBy >= 0 && s.completeBy < 2375) {
                        setPlan(Plan.FAST_RUSH, f,
                                "Barracks done by " + clock(s.completeBy));
                        return;
                    }
                } else if (t == UnitType.Protoss_Gateway) {
                    gates++;
                    if (s.completeBy >= 0 && s.completeBy < 3200) gatesBy3200++;
                    if (s.completeBy >= 0 && s.completeBy < 2540) {
                        setPlan(Plan.FAST_RUSH, f, "Gateway done by " + clock(s.completeBy));
                        return;
                    }
                } else if (t == UnitType.Zerg_Spawning_Pool) {
                    pools++;
                    if (s.completeBy >= 0 && s.completeBy < 2675) {
                        setPlan(Plan.FAST_RUSH, f,
                                "Spawning Pool done by " + clock(s.completeBy));
                        return;
                    }
                }
                if (t.isRefinery()) refineries++;
                // Depots close to one another count as one base.
                if (t.isResourceDepot()) {
                    boolean newBase = true;
                    // Depots within 384 pixels, which is twelve tiles, count as one base. The
                    // outcome depends on the order in which the map is iterated.
                    for (Position d : depotSpots) if (d.getDistance(s.pos) < Bases.SAME_BASE_PX) { newBase = false; break; }
                    if (newBase) { depotSpots.add(s.pos); depots++; }
                }
                if (t == UnitType.Terran_Bunker || t == UnitType.Protoss_Photon_Cannon
                        || t == UnitType.Zerg_Sunken_Colony) statics++;
                continue;
            }
            if (t == UnitType.Zerg_Zergling) zerglings++;
            if (t.isWorker()) {
                // Seen recently and past the halfway line toward our main.
                if (s.lastSeen >= f - 48 && s.pos.getDistance(home) < fromEnemyStart(s.pos)) {
                    enemyWorkersNear++;
                }
                continue;
            }
            // Early combat units seen just now: work out when they must have left home.
            if ((t == UnitType.Zerg_Zergling || t == UnitType.Protoss_Zealot
                        || t == UnitType.Terran_Marine)
                    && s.lastSeen >= f - 12 && t.topSpeed() > 0) {
                // Frames of travel equal pixels from the nearest candidate start divided by top
                // speed in pixels per frame. For example, 3000 px at 4.0 px per frame is 750
                // frames, so a unit seen at frame 3500 left at 2750, which is before 3000 and
                // counts as a rush.
                int travel = (int) (fromEnemyStart(s.pos) / t.topSpeed());
                int left = s.lastSeen - travel;
                if (left < 3000) {
                    setPlan(Plan.FAST_RUSH, f,
                            LiveControl.shortName(t) + " seen at " + clock(s.lastSeen)
                                    + " must have left home by " + clock(left));
                    return;
                }
            }
        }
        if (enemyWorkersNear >= 3) {
            setPlan(Plan.WORKER_RUSH, f, enemyWorkersNear + " enemy workers past halfway");
            return;
        }
        // Two Barracks or two Gateways finished by frame 3200.
        if (raxBy3200 >= 2 || gatesBy3200 >= 2) {
            setPlan(
                    Plan.FAST_RUSH,
                    f,
                    "two "
                            + (raxBy3200 >= 2 ? "Barracks" : "Gateways")
                            + " by 2:14");
            return;
        }

        // The remaining plans need at least one base seen.
        if (depots < 1) return;
        // This reads game.enemy() directly, unlike race(). It relies on recognition being reached
        // only after remember has found a non-null enemy.
        boolean heavy = (game.enemy().getRace() == Race.Zerg
                        && depots >= 2
                        && pools >= 1
                        && refineries == 0
                        && zerglings >= 6)
                || (rax >= 2 && refineries == 0 && depots <= 1)
                || (gates >= 2 && refineries == 0 && depots <= 1);
        if (heavy) {
            setPlan(
                    Plan.HEAVY_RUSH,
                    f,
                    "two production buildings or Hatcheries and no gas");
            return;
        }
        // No else branch. With one base and fewer than two static defences, the current plan stays
        // as it is.
        if (depots >= 2) {
            setPlan(statics > 0 ? Plan.SAFE_EXPAND : Plan.NAKED_EXPAND, f,
                    depots + " bases, " + statics + " static defence");
        } else if (statics >= 2) {
            // One base with static defence.
            setPlan(Plan.TURTLE, f, "one base, " + statics + " static defence");
        }
    }

    private void setPlan(Plan p, int f, String why) {
        // Repeats are not reported, so the noter only receives actual changes, and planFrame keeps
        // the frame when the current plan was first set.
        if (p == plan) return;
        plan = p;
        planFrame = f;
        planWhy = why;
        noter.accept("ENEMY PLAN: " + p.word + " -- " + why);
    }

    static String clock(int frame) {
        // This uses about 23.81 frames per second of game time. airEvidence divides by 24 instead,
        // so the two clocks drift apart slightly.
        int s = (int) (frame / 23.81);
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    /** Whether a unit can fight on the ground; buildings and workers do not count. */
    private static boolean fightsOnGround(UnitType t) {
        if (t.isBuilding() || t.isWorker()) return false;
        return t.groundWeapon() != WeaponType.None
                || t == UnitType.Protoss_Reaver
                || t == UnitType.Protoss_Carrier
                || t == UnitType.Zerg_Lurker;
    }

    /** Whether any mobile unit that can shoot at air has been seen. */
    public boolean hasMobileAntiAir() {
        for (Seen s : seen.values()) {
            UnitType t = s.type;
            if (!t.isBuilding() && !t.isWorker() && t.airWeapon() != WeaponType.None) return true;
        }
        return false;
    }

    /** Whether a building that leads to anti-air units has been seen. */
    public boolean hasAntiAirTech() {
        for (Seen s : seen.values()) {
            UnitType t = s.type;
            if (t == UnitType.Zerg_Lair || t == UnitType.Zerg_Hydralisk_Den
                    || t == UnitType.Zerg_Spire
                    || t == UnitType.Protoss_Cybernetics_Core      // dragoons
                    || t == UnitType.Protoss_Stargate) return true;
        }
        return false;
    }

    /**
     * The earliest frame enemy air could reach our main, or -1 if none is in sight.
     *
     * Everything here is derived from evidence that surfaced through the fog: a Spire seen under
     * construction reads its finish off its health, a standing one its completion, and mutalisks
     * already seen answer for themselves.
     */
    public int airForecast(Position ourMain) {
        int now = game.getFrameCount();
        Race r = race();
        if (r == Race.Zerg) {
            AirForecast.Evidence lair = evidence(UnitType.Zerg_Lair, UnitType.Zerg_Hive);
            AirForecast.Evidence spire = evidence(UnitType.Zerg_Spire, UnitType.Zerg_Greater_Spire);
            // Last frame their main was still seen as a plain Hatchery.
            int plainUntil = lastSeenAsPlainHatchery();
            return AirForecast.earliestMutalisks(count(UnitType.Zerg_Mutalisk) > 0,
                    now, plainUntil, lair, spire,
                    UnitType.Zerg_Lair.buildTime(), UnitType.Zerg_Spire.buildTime(),
                    UnitType.Zerg_Mutalisk.buildTime(),
                    flightFrames(UnitType.Zerg_Mutalisk, ourMain));
        }
        if (r == Race.Terran) {
            int wraithAt = -1;
            // A Wraith already seen means air is possible right now, so no travel time is added.
            if (count(UnitType.Terran_Wraith) > 0) return now;
            int port = finishOf(UnitType.Terran_Starport);
            // Production cannot start before now, so a Starport that finished in the past counts
            // from the current frame.
            if (port >= 0) wraithAt = Math.max(now, port)
                    + UnitType.Terran_Wraith.buildTime()
                    + flightFrames(UnitType.Terran_Wraith, ourMain);
            return wraithAt;
        }
        return -1;
    }

    /** A short description of the air tech evidence behind {@link #airForecast}. */
    public String airEvidence() {
        if (count(UnitType.Zerg_Mutalisk) > 0) return "Mutalisks seen";
        if (finishOf(UnitType.Zerg_Spire) >= 0) return "Spire seen";
        // Zerg evidence is checked first. The Terran strings are reached only when no Lair or Hive
        // is remembered.
        if (finishOrMax(UnitType.Zerg_Lair) == Integer.MAX_VALUE
                && finishOrMax(UnitType.Zerg_Hive) == Integer.MAX_VALUE) {
            if (count(UnitType.Terran_Wraith) > 0) return "Wraiths seen";
            if (finishOf(UnitType.Terran_Starport) >= 0) return "Starport seen";
            int h = lastSeenAsPlainHatchery();
            return h > 0 ? "no Lair yet at " + h / 24 / 60 + ":" + String.format("%02d", h / 24 % 60)
                    : "nothing seen of its tech";
        }
        return "Lair seen";
    }

    /** Whether any air tech or air unit has been seen. */
    public boolean airTechSeen() {
        return count(UnitType.Zerg_Mutalisk) > 0
                || finishOf(UnitType.Zerg_Spire) >= 0
                || finishOrMax(UnitType.Zerg_Lair) != Integer.MAX_VALUE
                || finishOrMax(UnitType.Zerg_Hive) != Integer.MAX_VALUE
                || count(UnitType.Terran_Wraith) > 0
                || finishOf(UnitType.Terran_Starport) >= 0;
    }

    private AirForecast.Evidence evidence(UnitType t, UnitType also) {
        AirForecast.Evidence e = AirForecast.Evidence.none();
        for (Seen s : seen.values()) {
            // A Spire dated from its health gives a predicted finish. Any other sighting of it or
            // of its upgrade only proves it existed by the time of that first sight.
            if (s.type == t && s.datedByHp) {
                // Dated off health: the earliest estimated finish.
                if (e.datedFinish < 0 || s.completeBy < e.datedFinish) e.datedFinish = s.completeBy;
            } else if ((s.type == t || s.type == also)
                    && (e.seenFinishedAt < 0 || s.firstSeen < e.seenFinishedAt)) {
                // The follow-up type still proves the first one was built.
                e.seenFinishedAt = s.firstSeen;
            }
        }
        return e;
    }

    private int finishOf(UnitType t) {
        int v = finishOrMax(t);
        return v == Integer.MAX_VALUE ? -1 : v;
    }

    private int finishOrMax(UnitType t) {
        int best = Integer.MAX_VALUE;
        for (Seen s : seen.values()) {
            if (s.type != t) continue;
            // When completion is unknown, the frame of first sight stands in as its finish.
            best = Math.min(best, s.completeBy >= 0 ? s.completeBy : s.firstSeen);
        }
        return best;
    }

    /** The last frame a plain Hatchery was seen at their start, 0 if never. */
    private int lastSeenAsPlainHatchery() {
        if (enemyStart == null) return 0;
        Position home = enemyStart.toPosition();
        int last = 0;
        for (Seen s : seen.values()) {
            // 192 pixels is six tiles around the known enemy start. Returns 0 when the start is
            // unknown, and the forecast receives that value.
            if (s.type == UnitType.Zerg_Hatchery && s.pos.getDistance(home) < 192)
                last = Math.max(last, s.lastSeen);
        }
        return last;
    }

    /** Frames the flyer spends closing on our main from their base. */
    private int flightFrames(UnitType flyer, Position ourMain) {
        Position from = null;
        // With the start unknown, the flight is measured from the nearest other start location,
        // which gives the earliest arrival.
        if (enemyStart != null) from = enemyStart.toPosition();
        else {
            double best = Double.MAX_VALUE;
            for (TilePosition st : game.getStartLocations()) {
                if (st.equals(self.getStartLocation())) continue;
                double d = st.toPosition().getDistance(ourMain);
                if (d < best) { best = d; from = st.toPosition(); }
            }
        }
        // Flyers that cannot move, and maps with no other start, add no flight time.
        if (from == null || flyer.topSpeed() <= 0) return 0;
        return (int) (from.getDistance(ourMain) / flyer.topSpeed());
    }

    public Race race() {
        // The game's own answer, or else the race of any unit we have seen.
        Race r = game.enemy() == null ? Race.Unknown : game.enemy().getRace();
        // When the game does not report a definite race, for example a Random opponent not yet
        // seen, the race of the first remembered unit is used instead.
        if (r != Race.Zerg && r != Race.Terran && r != Race.Protoss) {
            for (Seen s : seen.values()) {
                Race sr = s.type.getRace();
                if (sr == Race.Zerg || sr == Race.Terran || sr == Race.Protoss) {
                    return sr;
                }
            }
            return Race.Unknown;
        }
        return r;
    }

    /** How many bases they have been SEEN with, depots close together counting once. */
    public int bases() {
        List<Position> spots = new ArrayList<Position>();
        for (Seen s : seen.values()) {
            if (!s.type.isResourceDepot()) continue;
            boolean same = false;
            // This uses the same twelve-tile grouping as recognize, so the two base counts agree.
            for (Position p : spots) if (p.getDistance(s.pos) < Bases.SAME_BASE_PX) { same = true; break; }
            if (!same) spots.add(s.pos);
        }
        return spots.size();
    }

    /** How many remembered units are of the given type. */
    public int count(UnitType t) {
        int n = 0;
        for (Seen s : seen.values()) if (s.type == t) n++;
        return n;
    }

    public boolean hasSeen(UnitType t) {
        return peak.getOrDefault(t, 0) > 0;
    }

    /**
     * The most units of this type remembered at one time. It does not drop when units die or leave
     * sight.
     */
    public int shown(UnitType t) {
        return peak.getOrDefault(t, 0);
    }

    /** Supply value of everything remembered that can fight on the ground. */
    public int groundSupply() {
        int n = 0;
        for (Seen s : seen.values()) if (fightsOnGround(s.type)) n += s.type.supplyRequired();
        return n;
    }

    /**
     * The same measure restricted to units seen within {@code withinFrames} and within
     * {@code px} pixels of {@code at}.
     */
    public int groundSupplyNear(Position at, int px, int withinFrames) {
        int f = game.getFrameCount();
        int n = 0;
        for (Seen s : seen.values()) {
            if (fightsOnGround(s.type)
                    && s.lastSeen >= f - withinFrames
                    && s.pos.getDistance(at) <= px) {
                n += s.type.supplyRequired();
            }
        }
        return n;
    }
}
