// Stand-in for the game (StarCraft: Brood War played through BWAPI), written for BasilBot from its own
// calls so the bot can run here; it is not the real game nor the real library.
package bwapi;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One side of the stand-in game (or the neutral owner of resources); compared with ==. */
public final class Player {
    private final Game game;
    private final String name;
    private final Race race;
    private final boolean neutral;
    TilePosition startLocation;
    int minerals, gas, gatheredMinerals, gatheredGas;
    int killScore, razingScore, killedUnits, deadUnits;
    final Set<TechType> researched = EnumSet.noneOf(TechType.class);
    final Map<UpgradeType, Integer> upgrades = new EnumMap<>(UpgradeType.class);
    /** This player's units that exist, in creation order. */
    final List<Unit> units = new ArrayList<>();

    Player(Game game, String name, Race race, boolean neutral) {
        this.game = game;
        this.name = name;
        this.race = race;
        this.neutral = neutral;
    }

    public String getName() { return name; }
    public Race getRace() { return race; }
    public boolean isEnemy(Player other) { return other != null && other != this && !neutral && !other.neutral; }
    public TilePosition getStartLocation() { return startLocation; }

    /** Our own units all; another player's only those we can see (all with CompleteMapInformation). */
    public List<Unit> getUnits() {
        List<Unit> out = new ArrayList<>(units.size());
        boolean all = this == game.self() || game.isFlagEnabled(Flag.CompleteMapInformation);
        for (Unit u : units) if (all || u.isVisible()) out.add(u);
        return out;
    }

    public int minerals() { return minerals; }
    public int gas() { return gas; }
    public int gatheredMinerals() { return gatheredMinerals; }
    public int gatheredGas() { return gatheredGas; }

    /** Supply from finished units, in half units (the game's doubled count), at most 400. */
    public int supplyTotal() {
        int s = 0;
        for (Unit u : units) if (u.isCompleted() || u.isMorphingBuilding()) s += u.getType().supplyProvided();
        return Math.min(400, s);
    }

    /** Supply held by units and eggs, and by units queued in training, in half units. */
    public int supplyUsed() {
        int s = 0;
        for (Unit u : units) s += u.supplyHeld();
        return s;
    }

    public int getKillScore() { return killScore; }
    public int getRazingScore() { return razingScore; }
    public int killedUnitCount() { return killedUnits; }
    public int deadUnitCount() { return deadUnits; }

    public boolean hasResearched(TechType t) { return researched.contains(t); }
    public boolean isResearching(TechType t) {
        for (Unit u : units) if (u.researching == t && t != null) return true;
        return false;
    }
    public int getUpgradeLevel(UpgradeType u) { return upgrades.getOrDefault(u, 0); }
    public boolean isUpgrading(UpgradeType up) {
        for (Unit u : units) if (u.upgrading == up && up != null) return true;
        return false;
    }

    /** Armour with the armour upgrade of the unit's kind. */
    public int armor(UnitType t) { return t.armor() + getUpgradeLevel(t.armorUpgrade()); }

    /** Damage per hit with the weapon's upgrades. */
    public int damage(WeaponType w) {
        return w.damageAmount() + w.damageBonus() * getUpgradeLevel(w.upgradeType());
    }

    /** Speed in pixels per frame, with the Zerg speed upgrades. */
    public double topSpeed(UnitType t) {
        double s = t.topSpeed();
        if (t == UnitType.Zerg_Zergling && getUpgradeLevel(UpgradeType.Metabolic_Boost) > 0) s *= 1.5;
        if (t == UnitType.Zerg_Hydralisk && getUpgradeLevel(UpgradeType.Muscular_Augments) > 0) s *= 1.5;
        if (t == UnitType.Zerg_Overlord && getUpgradeLevel(UpgradeType.Pneumatized_Carapace) > 0) s *= 3.2;
        return s;
    }

    /** Ground weapon cooldown in frames (Adrenal Glands speeds up Zerglings). */
    public int weaponDamageCooldown(UnitType t) {
        int c = t.groundWeapon().damageCooldown();
        if (t == UnitType.Zerg_Zergling && getUpgradeLevel(UpgradeType.Adrenal_Glands) > 0) c = c * 3 / 4;
        return c;
    }

    /** Range in pixels (Grooved Spines adds a tile to the Hydralisk's). */
    public int weaponMaxRange(WeaponType w) {
        int r = w.maxRange();
        if (w != WeaponType.None && w == UnitType.Zerg_Hydralisk.groundWeapon()
                && getUpgradeLevel(UpgradeType.Grooved_Spines) > 0) r += 32;
        return r;
    }

    @Override public String toString() { return name; }
}
