// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

public enum WeaponType {
    Gauss_Rifle, Psi_Blades, Flame_Thrower, Hellfire_Missile_Pack, Halo_Rockets, None, Unknown;

    public int damageAmount() { return 0; }
    public int damageFactor() { return 1; }
    public DamageType damageType() { return DamageType.None; }
    public int damageCooldown() { return 0; }
    public int minRange() { return 0; }
    public int maxRange() { return 0; }
}
