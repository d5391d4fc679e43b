// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

import java.util.ArrayList;
import java.util.List;

public final class Player {
    public String getName() { return ""; }
    public Race getRace() { return Race.Unknown; }
    public boolean isEnemy(Player other) { return false; }
    public TilePosition getStartLocation() { return null; }
    public List<Unit> getUnits() { return new ArrayList<>(); }
    public int minerals() { return 0; }
    public int gas() { return 0; }
    public int gatheredMinerals() { return 0; }
    public int supplyTotal() { return 0; }
    public int supplyUsed() { return 0; }
    public int getKillScore() { return 0; }
    public int getRazingScore() { return 0; }
    public int getUnitScore() { return 0; }
    public int killedUnitCount() { return 0; }
    public int deadUnitCount() { return 0; }
    public boolean hasResearched(TechType t) { return false; }
    public boolean isResearching(TechType t) { return false; }
    public int getUpgradeLevel(UpgradeType u) { return 0; }
    public boolean isUpgrading(UpgradeType u) { return false; }
    public int armor(UnitType t) { return t.armor(); }
    public int damage(WeaponType w) { return w.damageAmount(); }
    public double topSpeed(UnitType t) { return t.topSpeed(); }
    public int weaponDamageCooldown(UnitType t) { return t.groundWeapon().damageCooldown(); }
    public int weaponMaxRange(WeaponType w) { return w.maxRange(); }
}
