package net.zennoto.live;

import bwapi.Game;
import bwapi.Player;
import bwapi.Position;
import bwapi.Unit;
import bwapi.UnitType;
import bwapi.WeaponType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-unit combat policies with names, so they are findable and tunable.
 * <p>
 * Five policies:
 * <ul>
 *   <li><b>focus</b>: attack the picked target.</li>
 *   <li><b>stage</b>: do not feed units in one at a time. Gather on the army
 *       centre (or the rally point) until enough fighters are nearby, then
 *       attack.</li>
 *   <li><b>kite</b>: when we outrange and outpace the target, fire when the
 *       weapon is ready and step back when a threat closes in.</li>
 *   <li><b>surround</b>: take a seat on a ring around the target before
 *       attacking.</li>
 *   <li><b>none</b>: leave the unit alone.</li>
 * </ul>
 */
public final class Micro {

    /** How far out we start caring about an enemy. */
    private static final int ENGAGE_RADIUS = 320;

    private final Game game;
    private final Player self;
    private final Map<Integer, Integer> lastTargetId = new HashMap<>();

    /**
     * Target selection version: v1 (default), v2, or v3 via
     * -Dbasilbot.targeting. v3 includes the v2 rules.
     */
    private static final String TARGETING = System.getProperty("basilbot.targeting", "v1");
    private static final boolean TARGETING_V2 = "v2".equals(TARGETING) || "v3".equals(TARGETING);

    /** v3: when nothing is in reach, go for the nearest target. */
    private static final boolean TARGETING_V3 = "v3".equals(TARGETING);
    /** Last frame each unit was given an order. */
    private final Map<Integer, Integer> lastOrderFrame = new HashMap<>();
    /** Enemies already picked this frame, with how many of our units picked them. */
    private final Map<Integer, Integer> assigned = new HashMap<>();

    private UnitLedger ledger;

    /** Nearby fighters needed before a staging unit engages. */
    private static final int STAGE_MIN = 5;

    public Micro(Game game, Player self) {
        this.game = game;
        this.self = self;
    }

    public void setLedger(UnitLedger ledger) { this.ledger = ledger; }

    private void logOrder(Unit u, String what) {
        if (ledger != null) ledger.order(u.getID(), what);
    }

    public static boolean isPolicy(String s) {
        return s.equals("focus") || s.equals("stage")
            || s.equals("kite") || s.equals("surround") || s.equals("none");
    }

    public static String policies() {
        return "focus | stage | kite | surround | none";
    }

    /**
     * Called once per frame before any unit acts; clears the frame's
     * target claims.
     */
    public void beginFrame() { assigned.clear(); }

    /**
     * Give one unit its marching orders. Returns true if Micro handled it.
     * A null or "none" policy returns false so the caller handles the unit.
     */
    public boolean run(Unit u, String policy, Position rally) {
        if (policy == null || policy.equals("none")) return false;
        if (!u.canAttack()) return false;

        List<Unit> enemies = enemiesNear(u, ENGAGE_RADIUS);
        if (enemies.isEmpty()) {
            // Nothing visible: only staging units have something to do.
            if (policy.equals("stage")) return stage(u, null, rally);
            return false;
        }
        Unit target = pickTarget(u, enemies);
        if (target == null) return false;

        switch (policy) {
            case "stage":   return stage(u, target, rally);
            case "kite":    return kite(u, target);
            case "surround": return surround(u, target);
            case "focus":
            default:        return attack(u, target);
        }
    }

    // --- targeting ---

    private Unit pickTarget(Unit me, List<Unit> enemies) {
        if (TARGETING_V2) return pickTargetV2(me, enemies);
        // v1: each unit picks the highest-priority, nearest enemy it can hit.
        Unit best = null; int bestScore = Integer.MIN_VALUE; double bestDist = Double.MAX_VALUE;
        for (Unit e : enemies) {
            if (!canHit(me, e)) continue;
            // Limit how many of our units pick the same enemy in this frame,
            // so spare units find other work.
            int already = assigned.getOrDefault(e.getID(), 0);
            // Once the cap is reached this enemy is skipped; if every enemy is capped, no target
            // is returned and run() reports the unit unhandled.
            if (already >= attackerCap(me, e)) continue;
            int score = priority(e);
            double d = me.getDistance(e);
            // Higher priority wins; equal priority falls back to the nearer enemy.
            if (score > bestScore || (score == bestScore && d < bestDist)) {
                bestScore = score; bestDist = d; best = e;
            }
        }
        // The claim is recorded only for the chosen target, and lasts until beginFrame() clears
        // it.
        if (best != null) assigned.merge(best.getID(), 1, Integer::sum);
        return best;
    }

    /**
     * Keeps the previous target while it still exists and is in reach.
     * Otherwise prefers in-reach, low-HP targets, then priority, then
     * distance; with v3, a unit with nothing in reach goes for the nearest.
     */
    private Unit pickTargetV2(Unit me, List<Unit> enemies) {
        // Reach is weapon range plus slack: melee (range 32 or less) gets 24 px so it keeps
        // chasing, ranged units get 8 px.
        int reach = weaponRange(me) + (weaponRange(me) <= 32 ? 24 : 8); // melee chases
        Integer prevId = lastTargetId.get(me.getID());
        if (prevId != null) {
            for (Unit e : enemies) {
                // Only the previous target is considered here; if it is gone, unhittable or out of
                // reach, selection falls through to a full re-pick.
                if (e.getID() != prevId) continue;
                if (!e.exists()) continue;          // dead/gone -> re-pick below
                if (!canHit(me, e)) continue;
                if (me.getDistance(e) <= reach) {
                    // Keeping a target still counts as a claim, so other units see it in the
                    // per-frame attacker cap.
                    assigned.merge(e.getID(), 1, Integer::sum);
                    return e;                       // keep the previous target
                }
            }
        }
        Unit best = null; double bestKey = Double.NEGATIVE_INFINITY;
        for (Unit e : enemies) {
            if (!canHit(me, e)) continue;
            if (assigned.getOrDefault(e.getID(), 0) >= attackerCap(me, e)) continue;
            double d = me.getDistance(e);
            boolean inReach = d <= reach;
            int ehp = e.getHitPoints() + e.getShields();
            double key;
            if (!inReach && TARGETING_V3) {
                // Out of reach: distance dominates, then HP, priority barely counts.
                key = -d * 10000.0 - ehp + priority(e) * 0.01;
            } else {
                // In-reach first, then lowest current HP, then priority,
                // then nearest.
                key = (inReach ? 1e9 : 0) - ehp * 10000.0 + priority(e) * 100.0 - d;
            }
            if (key > bestKey) { bestKey = key; best = e; }
        }
        if (best != null) assigned.merge(best.getID(), 1, Integer::sum);
        return best;
    }

    private int weaponRange(Unit u) {
        WeaponType w = u.getType().groundWeapon();
        // Falls back to the air weapon for units that only shoot air; 0 means no weapon at all.
        if (w == null || w == WeaponType.None) w = u.getType().airWeapon();
        return w == null || w == WeaponType.None ? 0 : w.maxRange();
    }

    private int priority(Unit e) {
        UnitType t = e.getType();
        if (t.isWorker()) return 90;
        // Spellcasters rank highest, then armed non-building units, then workers; the order of
        // these checks matters because a unit type can match several.
        if (t.isSpellcaster()) return 100;
        if (t.canAttack() && !t.isBuilding()) return 95;
        if (t.isBuilding() && t.canAttack()) return 80;   // turrets, bunkers
        if (t.supplyProvided() > 0) return 40;
        if (t.isBuilding()) return 20;
        return 30;
    }

    /**
     * How many of our units may pick this one target in the same frame:
     * the hits needed to kill it plus one, between 1 and 8.
     */
    private int attackerCap(Unit me, Unit e) {
        int ehp = e.getHitPoints() + e.getShields();
        int myDmg = damageOf(me);
        // A unit with no weapon damage may still share a target with one other claimant at most.
        if (myDmg <= 0) return 1;
        // Ceiling division: 100 HP against 30 damage needs 4 hits, giving a cap of 5; a 1000 HP
        // target hits the cap of 8.
        int hitsToKill = (ehp + myDmg - 1) / myDmg;
        return Math.max(1, Math.min(hitsToKill + 1, 8));
    }

    private int damageOf(Unit u) {
        WeaponType w = u.getType().groundWeapon();
        if (w == null || w == WeaponType.None) w = u.getType().airWeapon();
        if (w == null || w == WeaponType.None) return 0;
        // Damage times factor, floored at 1 so the cap division never divides by zero.
        return Math.max(1, w.damageAmount() * w.damageFactor());
    }

    /** Range of the shooter's weapon that can actually hit this target, or -1. */
    private int rangeAgainst(Unit shooter, Unit victim) {
        WeaponType w = victim.isFlying()
            ? shooter.getType().airWeapon() : shooter.getType().groundWeapon();
        // -1 means this shooter cannot hit the victim's layer; kite() treats that as "outranged by
        // anything".
        if (w == null || w == WeaponType.None) return -1;
        return w.maxRange();
    }

    private boolean canHit(Unit me, Unit e) {
        if (e.isFlying()) return me.getType().airWeapon() != WeaponType.None;
        return me.getType().groundWeapon() != WeaponType.None;
    }

    private List<Unit> enemiesNear(Unit u, int r) {
        List<Unit> out = new ArrayList<>();
        if (game.enemy() == null) return out;
        for (Unit e : game.enemy().getUnits()) {
            // Only visible, existing, identified enemies are considered, so units under fog never
            // become targets.
            if (!e.isVisible() || !e.exists()) continue;
            if (e.getType() == UnitType.Unknown) continue;
            if (u.getDistance(e) <= r) out.add(e);
        }
        return out;
    }

    // --- policies ---

    private boolean attack(Unit u, Unit target) {
        Integer prev = lastTargetId.get(u.getID());
        // Integer compared to int unboxes, so this is a value comparison, not an identity check.
        boolean sameTarget = prev != null && prev == target.getID();
        // Only re-issue if the target changed or the unit went idle.
        if (sameTarget && !u.isIdle()) return true;
        u.attack(target);
        logOrder(u, "attack "
            + LiveControl.shortName(target.getType())
            + "#" + target.getID() + " at " + u.getDistance(target) + "px");
        lastTargetId.put(u.getID(), target.getID());
        lastOrderFrame.put(u.getID(), game.getFrameCount());
        return true;
    }

    private boolean stage(Unit u, Unit target, Position rally) {
        int myForce = 0;
        for (Unit f : self.getUnits()) {
            if (f.getType().canAttack() && !f.getType().isBuilding() && !f.getType().isWorker()
                    && f.getDistance(u) <= 384) myForce++;
        }
        // Enough fighters nearby: engage.
        if (myForce >= STAGE_MIN) {
            if (target != null) return attack(u, target);
            // Enough force but no enemy visible: hand the unit back to the caller.
            return false;
        }
        // No critical mass yet: gather instead of feeding units in one by one.
        if (target == null) {
            // Close up on our own centre of mass.
            Position muster = armyCentre(u);
            // Units already within 128 px of the centre are left where they are.
            if (muster != null && u.getDistance(muster) >= 128)
                return moveTo(u, muster);
            return false;
        }
        Position muster = armyCentre(u);
        // Falls back to the rally point when there are no other completed fighters to gather on.
        return moveTo(u, muster != null ? muster : rally);
    }

    private Position armyCentre(Unit me) {
        int sx = 0, sy = 0, n = 0;
        for (Unit f : self.getUnits()) {
            if (f.equals(me)) continue;
            if (!f.getType().canAttack() || f.getType().isBuilding() || f.getType().isWorker()) continue;
            if (!f.isCompleted()) continue;
            sx += f.getPosition().getX(); sy += f.getPosition().getY(); n++;
        }
        // Null when no other completed fighter exists; integer division truncates the centre.
        return n == 0 ? null : new Position(sx / n, sy / n);
    }

    private boolean moveTo(Unit u, Position to) {
        if (to == null) return false;
        int now = game.getFrameCount();
        int last = lastOrderFrame.getOrDefault(u.getID(), -999);
        // At most one move every 24 frames per unit; a skipped frame still reports the unit as
        // handled.
        if (now - last < 24) return true;   // don't spam move commands
        u.move(clampToMap(to));
        lastOrderFrame.put(u.getID(), now);
        // A move drops the remembered target so the next attack() is always re-issued.
        lastTargetId.remove(u.getID());
        return true;
    }

    /** Safety margin (px): back off once an enemy is within this of its reach.
     *  Set with -Dbasilbot.kiteSafe. */
    private static final int KITE_SAFE =
        Math.max(0, Integer.getInteger("basilbot.kiteSafe", 48));

    /**
     * Frames a unit holds its order after attacking or after stepping back,
     * before kite() issues a new one. Both default to 0.
     */
    private static final int COMMIT_ATTACK =
        Math.max(0, Integer.getInteger("basilbot.commitAttack", 0));
    private static final int COMMIT_RETREAT =
        Math.max(0, Integer.getInteger("basilbot.commitRetreat", 0));

    /**
     * Extra margin (px) a retreating unit must gain beyond KITE_SAFE before
     * it stops backing off. Defaults to 0.
     */
    private static final int KITE_HYSTERESIS =
        Math.max(0, Integer.getInteger("basilbot.kiteHysteresis", 0));

    /** When set, a safe kiter out of range moves to just inside its weapon range. */
    private static final boolean APPROACH_TO_RANGE =
        Boolean.getBoolean("basilbot.approachToRange");
    private static final int KITE_STEP =
        Math.max(0, Integer.getInteger("basilbot.kiteStep", 96));

    private boolean kite(Unit u, Unit target) {
        int myRange = Math.max(0, rangeAgainst(u, target));
        int theirRange = rangeAgainst(target, u);   // -1 = can't hit us

        // Needs a 16 px range edge; a target that cannot hit us (-1) is outranged by any weapon
        // over 15 px.
        boolean outranges = myRange > theirRange + 16;
        // Needs a 0.1 speed edge; without both edges the unit simply focuses.
        boolean outruns = u.getType().topSpeed() > target.getType().topSpeed() + 0.1;

        // No edge worth trading on: plain focus.
        if (!outranges || !outruns) return attack(u, target);

        // Find the nearest thing that can shoot us and the gap left before
        // it reaches, and sum a push-away vector from close threats.
        int rx = 0, ry = 0;
        double leastSlack = Double.MAX_VALUE;
        for (Unit e : enemiesNear(u, ENGAGE_RADIUS)) {
            if (!canHit(e, u)) continue;                  // can't reach us
            // Gap is how far the enemy still is outside its own weapon range against us; negative
            // means we are already inside it.
            double gap = u.getDistance(e) - rangeAgainst(e, u); // safe-ring distance
            if (gap < leastSlack) leastSlack = gap;
            if (gap < KITE_SAFE) {
                // Push weight grows linearly as the gap shrinks, from 0 at KITE_SAFE.
                double w = KITE_SAFE - gap;               // closer => pushes harder
                double dx = u.getPosition().getX() - e.getPosition().getX();
                double dy = u.getPosition().getY() - e.getPosition().getY();
                double len = Math.max(1, Math.hypot(dx, dy));
                rx += (int) (dx / len * w);
                ry += (int) (dy / len * w);
            }
        }

        // Hold the order given while a commitment is running.
        int frame = game.getFrameCount();
        Integer until = commitUntil.get(u.getID());
        // A running commitment holds the previous order; threats are summed above but not acted
        // on.
        if (until != null && frame < until) return true;

        // Weapon ready and target in range: fire.
        boolean weaponReady = u.getGroundWeaponCooldown() == 0 && u.getAirWeaponCooldown() == 0;
        double distT = u.getDistance(target);
        if (weaponReady && distT <= myRange) {
            commitUntil.put(u.getID(), frame + COMMIT_ATTACK);
            retreating.put(u.getID(), false);
            return attack(u, target);
        }

        // A unit already retreating needs the extra hysteresis margin to stop.
        boolean wasRetreating = Boolean.TRUE.equals(retreating.get(u.getID()));
        // Hysteresis: a retreating unit needs KITE_SAFE + KITE_HYSTERESIS of slack to stop, which
        // keeps it from flipping between retreat and attack every frame.
        boolean cornered = wasRetreating
            ? leastSlack < KITE_SAFE + KITE_HYSTERESIS : leastSlack < KITE_SAFE;
        if (!cornered) {
            retreating.put(u.getID(), false);
            if (APPROACH_TO_RANGE && distT > myRange && KITE_STEP > 0) {
                if (frame - lastOrderFrame.getOrDefault(u.getID(), -999) < 6) return true;
                // Aims 24 px inside weapon range, but never closer than 16 px to the target.
                double stopAt = Math.max(16, myRange - 24);
                double dx = u.getPosition().getX() - target.getPosition().getX();
                double dy = u.getPosition().getY() - target.getPosition().getY();
                double len = Math.max(1, Math.hypot(dx, dy));
                Position edge = new Position(
                    (int) (target.getPosition().getX() + dx / len * stopAt),
                    (int) (target.getPosition().getY() + dy / len * stopAt));
                u.move(clampToMap(edge));
                logOrder(u, "close to " + (int) stopAt + "px of "
                    + LiveControl.shortName(target.getType()) + "#"
                    + target.getID() + " (was " + (int) distT + "px)");
                lastOrderFrame.put(u.getID(), frame);
                return true;
            }
            return attack(u, target);
        }

        // Inside the ring: back off if there is a direction to go.
        if (rx == 0 && ry == 0) return attack(u, target);
        if (frame - lastOrderFrame.getOrDefault(u.getID(), -999) < 6) return true;
        double len = Math.max(1, Math.hypot(rx, ry));
        // A configured step of 0 still retreats, using 64 px.
        int step = KITE_STEP > 0 ? KITE_STEP : 64;
        Position away = new Position(
            (int) (u.getPosition().getX() + rx / len * step),
            (int) (u.getPosition().getY() + ry / len * step));
        u.move(clampToMap(away));
        commitUntil.put(u.getID(), frame + COMMIT_RETREAT);
        retreating.put(u.getID(), true);
        logOrder(u, "kite back " + step + "px (nearest threat had "
            + (int) leastSlack + "px to close)");
        // Clearing the target makes the next attack() re-issue its order and lets v2 targeting
        // re-pick.
        lastTargetId.remove(u.getID());   // re-evaluate target after the step
        lastOrderFrame.put(u.getID(), frame);
        return true;
    }

    /** Spread units around a target instead of stacking on one tile. */
    private boolean surround(Unit u, Unit target) {
        // Within 40 px, the ring radius, the unit already has its seat and attacks.
        if (u.getDistance(target) < 40) return attack(u, target);
        // Pick a point on a ring around the target based on our id, so
        // different units take different seats.
        double angle = (2 * Math.PI) * (u.getID() % 8) / 8.0;
        int radius = 40;
        Position ring = new Position(
            target.getPosition().getX() + (int) (Math.cos(angle) * radius),
            target.getPosition().getY() + (int) (Math.sin(angle) * radius));
        int now = game.getFrameCount();
        int last = lastOrderFrame.getOrDefault(u.getID(), -999);
        if (now - last < 16) return true;
        u.move(clampToMap(ring));
        lastOrderFrame.put(u.getID(), now);
        return true;
    }

    private Position clampToMap(Position p) {
        // Map size is in 32 px tiles; the largest valid pixel is width*32-1.
        int maxX = game.mapWidth() * 32 - 1;
        int maxY = game.mapHeight() * 32 - 1;
        return new Position(Math.max(0, Math.min(p.getX(), maxX)),
                            Math.max(0, Math.min(p.getY(), maxY)));
    }

    /** Forget a unit the army has lost. */
    public void forget(int unitId) {
        commitUntil.remove(unitId);
        retreating.remove(unitId);
        lastTargetId.remove(unitId);
        lastOrderFrame.remove(unitId);
    }

    /** Frame until which each unit keeps its current order in kite(). */
    private final Map<Integer, Integer> commitUntil = new HashMap<>();
    /** Units whose last kite() order was a step back. */
    private final Map<Integer, Boolean> retreating = new HashMap<>();
}
