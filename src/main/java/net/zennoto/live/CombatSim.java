package net.zennoto.live;

import bwapi.DamageType;
import bwapi.Player;
import bwapi.Unit;
import bwapi.UnitSizeType;
import bwapi.UnitType;
import bwapi.WeaponType;

import java.util.ArrayList;
import java.util.List;

/**
 * Approximate combat outcome model: both sides move toward the nearest target
 * and fire using the engine's weapon stats (damage factor, damage type vs unit
 * size, armor, cooldown and range) for a fixed number of frames. Units are
 * valued by their mineral plus gas cost, scaled by remaining hit points.
 */
public final class CombatSim {
    /** Simulated frames, about four seconds of game time. */
    public static final int FRAMES = 96;

    /** Weapon stats, with the owner's upgrades applied when a player is given. */
    private static final class Gun {
        double damage; int hits; DamageType type; int cooldown; int minRange; int maxRange;
    }

    private static final class SimUnit {
        double x, y, hp, maxHp, armor;
        UnitSizeType size; boolean air; double speed;
        Gun groundGun; Gun airGun;     // weapon against ground and against air targets; null = cannot fire
        int cooldownLeft;            // frames until next shot is possible
        double value;                // mineral+gas cost, halved for two-in-one-egg units
        int radius;                  // for edge-to-edge distance
    }

    private final List<SimUnit> ours = new ArrayList<>();
    private final List<SimUnit> theirs = new ArrayList<>();

    /** One of ours, with the given player's upgrades. */
    public void addOurs(Unit u, Player p) {
        // Shields are folded into hit points, so armor and damage-type multipliers also apply to
        // shield damage.
        add(ours, u.getType(), u.getX(), u.getY(), u.getHitPoints() + u.getShields(), p);
    }

    /** One of theirs, at its current position and hit points, with the given player's upgrades. */
    public void addTheirs(Unit u, Player p) {
        add(theirs, u.getType(), u.getX(), u.getY(), u.getHitPoints() + u.getShields(), p);
    }

    /** A hypothetical unit of ours at full health, with base stats and no upgrades. */
    public void addOursType(UnitType t, int x, int y) {
        add(ours, t, x, y, t.maxHitPoints() + t.maxShields(), null);
    }

    public void addTheirs(UnitType t, int x, int y, Player p) {
        add(theirs, t, x, y, t.maxHitPoints() + t.maxShields(), p);
    }

    /** True if any enemy unit has been added. */
    public boolean theyHaveAny() {
        return !theirs.isEmpty();
    }

    /** What our side is worth before the simulation runs. */
    public double ourStartValue() {
        return total(ours);
    }

    private static void add(List<SimUnit> side, UnitType t, int x, int y, int hp, Player p) {
        SimUnit s = new SimUnit();
        // Hit points are clamped to at least 1, so total() never divides by zero and a unit at
        // zero does not vanish before the first step.
        s.x = x; s.y = y; s.hp = Math.max(1, hp); s.maxHp = Math.max(1, t.maxHitPoints() + t.maxShields());
        s.armor = p == null ? t.armor() : p.armor(t);
        s.size = t.size(); s.air = t.isFlyer();
        s.speed = t.isBuilding() ? 0 : (p == null ? t.topSpeed() : p.topSpeed(t));
        s.radius = Math.max(t.width(), t.height()) / 2;
        s.groundGun = gun(t, t.groundWeapon(), t.maxGroundHits(), p);
        s.airGun = gun(t, t.airWeapon(), t.maxAirHits(), p);
        // bunkers fire as marines' gauss rifles, four hits, with one extra tile of range
        if (t == UnitType.Terran_Bunker) {
            Gun g = gun(UnitType.Terran_Marine, WeaponType.Gauss_Rifle, 4, p);
            // One tile is 32 pixels.
            g.maxRange += 32;
            // The same gun object serves both air and ground targets.
            s.groundGun = g; s.airGun = g;
        }
        // reavers and carriers attack through scarabs and interceptors, so they get fixed guns
        if (t == UnitType.Protoss_Reaver) {
            s.groundGun = fixed(100, DamageType.Normal, 60, 256);
        }
        if (t == UnitType.Protoss_Carrier) {
            s.groundGun = fixed(48, DamageType.Normal, 30, 256); s.airGun = s.groundGun;
        }
        double value = t.mineralPrice() + t.gasPrice();
        // The cost of an egg that yields two units is split across them, e.g. 50 minerals becomes
        // 25 each.
        if (t.isTwoUnitsInOneEgg()) value /= 2;
        s.value = value;
        side.add(s);
    }

    /** Gun with fixed stats, for units whose weapon table does not describe their attack. */
    private static Gun fixed(double dmg, DamageType type, int cd, int range) {
        Gun g = new Gun();
        g.damage = dmg; g.hits = 1; g.type = type; g.cooldown = cd; g.maxRange = range;
        return g;
    }

    private static Gun gun(UnitType t, WeaponType w, int hits, Player p) {
        if (w == null || w == WeaponType.None || w == WeaponType.Unknown) return null;
        Gun g = new Gun();
        int dmg = p == null ? w.damageAmount() : p.damage(w);
        // The volley is the per-shot damage times the larger of the damage factor and the hits,
        // e.g. 6 damage with factor 2 gives 12, and a Zealot's 8 with 2 hits gives 16. It is
        // floored at 1 so a factor of 0 cannot zero the damage.
        g.damage = dmg * Math.max(Math.max(1, w.damageFactor()), hits);
        g.hits = Math.max(1, hits);
        g.type = w.damageType();
        // The player's figure is the ground weapon's (it knows Adrenal Glands); an air gun keeps its own.
        g.cooldown = Math.max(1, p == null || w != t.groundWeapon() ? w.damageCooldown() : p.weaponDamageCooldown(t));
        g.minRange = w.minRange();
        g.maxRange = p == null ? w.maxRange() : p.weaponMaxRange(w);
        return g;
    }

    private static double volleyDamage(Gun g, SimUnit target) {
        // Dividing then multiplying by hits returns the full volley damage unchanged.
        double d = g.damage / g.hits * g.hits;                 // total raw
        double mult = 1.0;
        if (g.type == DamageType.Concussive) {
            // Concussive damage does 25% to large, 50% to medium and 100% otherwise. Explosive
            // damage does 50% to small, 75% to medium and 100% otherwise.
            mult = target.size == UnitSizeType.Large ? 0.25 : (target.size == UnitSizeType.Medium ? 0.5 : 1.0);
        } else if (g.type == DamageType.Explosive) {
            mult = target.size == UnitSizeType.Small ? 0.5 : (target.size == UnitSizeType.Medium ? 0.75 : 1.0);
        }
        // Armor is subtracted once per hit, and every volley deals at least 0.5 per hit. Example:
        // 12 raw damage, 2 hits and 1 armor give 10 before the size multiplier.
        return Math.max(0.5 * g.hits, (d - target.armor * g.hits) * mult);
    }

    /**
     * Runs the simulation. If our side lost no value, returns the value
     * destroyed on their side; otherwise our remaining value minus theirs.
     */
    public double run() {
        double ourStart = total(ours);
        double theirStart = total(theirs);
        for (int f = 0; f < FRAMES; f++) {
            step(ours, theirs);
            // Ours fire first each frame. Enemies brought to zero or below skip their own step in
            // the same frame.
            step(theirs, ours);
            ours.removeIf(s -> s.hp <= 0);
            theirs.removeIf(s -> s.hp <= 0);
            // Units are removed only after both sides have stepped, so a unit killed this frame
            // cannot be retargeted by the rest of the side. The loop stops early once a side is
            // wiped out.
            if (ours.isEmpty() || theirs.isEmpty()) break;
        }
        double ourEnd = total(ours);
        double theirEnd = total(theirs);
        // nothing lost on our side: score only the damage dealt
        if (ourEnd >= ourStart - 0.5) return theirStart - theirEnd;
        return ourEnd - theirEnd;
    }

    private static double total(List<SimUnit> side) {
        double v = 0;
        // cost weighted by the fraction of hit points left
        for (SimUnit s : side) v += s.value * Math.max(0, s.hp) / s.maxHp;
        return v;
    }

    private static void step(List<SimUnit> attackers, List<SimUnit> targets) {
        for (SimUnit a : attackers) {
            if (a.hp <= 0) continue;
            // The cooldown ticks down every frame, even while the unit is moving.
            if (a.cooldownLeft > 0) a.cooldownLeft--;
            // engage the nearest edge (center distance minus both radii)
            SimUnit best = null; double bestD = Double.MAX_VALUE; Gun bestGun = null;
            for (SimUnit t : targets) {
                if (t.hp <= 0) continue;
                // The gun is chosen by the target's domain. The nearest target is picked only
                // among those this unit can hit.
                Gun g = t.air ? a.airGun : a.groundGun;
                if (g == null) continue;              // cannot fire at this target's domain
                double d = Math.hypot(t.x - a.x, t.y - a.y) - a.radius - t.radius;
                if (d < bestD) { bestD = d; best = t; bestGun = g; }
            }
            if (best == null) continue;
            if (bestD <= bestGun.maxRange && bestD >= bestGun.minRange) {
                if (a.cooldownLeft <= 0) {
                    best.hp -= volleyDamage(bestGun, best);
                    a.cooldownLeft = bestGun.cooldown;
                }
            } else if (a.speed > 0) {
                // move toward the target until within our maximum range
                double dx = best.x - a.x, dy = best.y - a.y, len = Math.max(1e-6, Math.hypot(dx, dy));
                // The move never overshoots: a unit stops about one pixel inside maximum range. A
                // target closer than minimum range just leaves the unit stuck without firing.
                double step = Math.min(a.speed, Math.max(0, bestD - bestGun.maxRange + 1));
                a.x += dx / len * step; a.y += dy / len * step;
            }
        }
    }
}
