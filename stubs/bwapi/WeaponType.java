// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

import static bwapi.DamageType.Concussive;
import static bwapi.DamageType.Explosive;
import static bwapi.DamageType.Normal;

/**
 * The weapons of the three races' units and defences, with Brood War's figures.
 *
 * <p>Ranges are in pixels (32 per tile) and cooldowns in frames. {@link #damageBonus()} is the
 * damage one level of {@link #upgradeType()} adds to each hit. {@link #damageFactor()} is how many
 * projectiles one attack fires, each doing {@link #damageAmount()}; units that swing twice
 * (Zealot, Firebat) do it through {@code UnitType.maxGroundHits()} instead.
 */
public enum WeaponType {
    //                      dmg bonus factor type      cd  min  max  upgrade
    // ---- Zerg
    Claws                  (  5, 1, 1, Normal,       8,  0,  15, UpgradeType.Zerg_Melee_Attacks),
    Spines                 (  5, 0, 1, Normal,      22,  0,  32, UpgradeType.None),
    Needle_Spines          ( 10, 1, 1, Explosive,   15,  0, 128, UpgradeType.Zerg_Missile_Attacks),
    Subterranean_Spines    ( 20, 2, 1, Normal,      37,  0, 192, UpgradeType.Zerg_Missile_Attacks),
    Kaiser_Blades          ( 20, 3, 1, Normal,      15,  0,  25, UpgradeType.Zerg_Melee_Attacks),
    Toxic_Spores           (  4, 1, 1, Normal,      15,  0,   2, UpgradeType.Zerg_Melee_Attacks),
    Glave_Wurm             (  9, 1, 1, Normal,      30,  0,  96, UpgradeType.Zerg_Flyer_Attacks),
    Acid_Spore             ( 20, 2, 1, Normal,      30,  0, 256, UpgradeType.Zerg_Flyer_Attacks),
    Corrosive_Acid         ( 25, 2, 1, Explosive,  100,  0, 192, UpgradeType.Zerg_Flyer_Attacks),
    Suicide_Scourge        (110, 0, 1, Normal,       1,  0,   3, UpgradeType.None),
    Suicide_Infested_Terran(500, 0, 1, Explosive,    1,  0,   3, UpgradeType.None),
    Subterranean_Tentacle  ( 40, 0, 1, Explosive,   32,  0, 224, UpgradeType.None),
    Seeker_Spores          ( 15, 0, 1, Normal,      15,  0, 224, UpgradeType.None),
    // ---- Terran
    Fusion_Cutter          (  5, 0, 1, Normal,      15,  0,  10, UpgradeType.None),
    Gauss_Rifle            (  6, 1, 1, Normal,      15,  0, 128, UpgradeType.Terran_Infantry_Weapons),
    Flame_Thrower          (  8, 1, 1, Concussive,  22,  0,  32, UpgradeType.Terran_Infantry_Weapons),
    C_10_Canister_Rifle    ( 10, 1, 1, Concussive,  22,  0, 224, UpgradeType.Terran_Infantry_Weapons),
    Fragmentation_Grenade  ( 20, 2, 1, Concussive,  30,  0, 160, UpgradeType.Terran_Vehicle_Weapons),
    Spider_Mines           (125, 0, 1, Explosive,   22,  0,  10, UpgradeType.None),
    Arclite_Cannon         ( 30, 3, 1, Explosive,   37,  0, 224, UpgradeType.Terran_Vehicle_Weapons),
    Arclite_Shock_Cannon   ( 70, 5, 1, Explosive,   75, 64, 384, UpgradeType.Terran_Vehicle_Weapons),
    Twin_Autocannons       ( 12, 1, 1, Normal,      22,  0, 192, UpgradeType.Terran_Vehicle_Weapons),
    Hellfire_Missile_Pack  ( 10, 2, 2, Explosive,   22,  0, 160, UpgradeType.Terran_Vehicle_Weapons),
    Burst_Lasers           (  8, 1, 1, Normal,      30,  0, 160, UpgradeType.Terran_Ship_Weapons),
    Gemini_Missiles        ( 20, 2, 1, Explosive,   22,  0, 160, UpgradeType.Terran_Ship_Weapons),
    ATS_Laser_Battery      ( 25, 3, 1, Normal,      30,  0, 192, UpgradeType.Terran_Ship_Weapons),
    ATA_Laser_Battery      ( 25, 3, 1, Normal,      30,  0, 192, UpgradeType.Terran_Ship_Weapons),
    Halo_Rockets           (  6, 1, 1, Explosive,   64,  0, 192, UpgradeType.Terran_Ship_Weapons),
    Longbolt_Missile       ( 20, 0, 1, Explosive,   15,  0, 224, UpgradeType.None),
    // ---- Protoss
    Particle_Beam          (  5, 0, 1, Normal,      22,  0,  32, UpgradeType.None),
    Psi_Blades             (  8, 1, 1, Normal,      22,  0,  15, UpgradeType.Protoss_Ground_Weapons),
    Phase_Disruptor        ( 20, 2, 1, Explosive,   30,  0, 128, UpgradeType.Protoss_Ground_Weapons),
    Psionic_Shockwave      ( 30, 3, 1, Normal,      20,  0,  64, UpgradeType.Protoss_Ground_Weapons),
    Warp_Blades            ( 40, 3, 1, Normal,      30,  0,  15, UpgradeType.Protoss_Ground_Weapons),
    Scarab                 (100,25, 1, Normal,      60,  0, 128, UpgradeType.Scarab_Damage),
    Dual_Photon_Blasters   (  8, 1, 1, Normal,      30,  0, 128, UpgradeType.Protoss_Air_Weapons),
    Anti_Matter_Missiles   ( 14, 1, 2, Explosive,   22,  0, 128, UpgradeType.Protoss_Air_Weapons),
    Neutron_Flare          (  5, 1, 1, Explosive,    8,  0, 160, UpgradeType.Protoss_Air_Weapons),
    Pulse_Cannon           (  6, 1, 1, Normal,      37,  0, 128, UpgradeType.Protoss_Air_Weapons),
    Phase_Disruptor_Cannon ( 10, 1, 1, Explosive,   45,  0, 160, UpgradeType.Protoss_Air_Weapons),
    STS_Photon_Cannon      ( 20, 0, 1, Normal,      22,  0, 224, UpgradeType.None),
    STA_Photon_Cannon      ( 20, 0, 1, Normal,      22,  0, 224, UpgradeType.None),
    // ---- no weapon
    None                   (  0, 0, 0, DamageType.None,    0, 0, 0, UpgradeType.None),
    Unknown                (  0, 0, 0, DamageType.Unknown, 0, 0, 0, UpgradeType.None);

    private final int damage, bonus, factor, cooldown, minRange, maxRange;
    private final DamageType type;
    private final UpgradeType upgrade;

    WeaponType(int damage, int bonus, int factor, DamageType type, int cooldown, int minRange, int maxRange,
               UpgradeType upgrade) {
        this.damage = damage;
        this.bonus = bonus;
        this.factor = factor;
        this.type = type;
        this.cooldown = cooldown;
        this.minRange = minRange;
        this.maxRange = maxRange;
        this.upgrade = upgrade;
    }

    /** Damage of one projectile, before upgrades, armour and size. */
    public int damageAmount() { return damage; }
    /** Damage each level of {@link #upgradeType()} adds to one projectile. */
    public int damageBonus() { return bonus; }
    /** Projectiles per attack. */
    public int damageFactor() { return factor; }
    public DamageType damageType() { return type; }
    /** Frames between attacks. */
    public int damageCooldown() { return cooldown; }
    /** Pixels. */
    public int minRange() { return minRange; }
    /** Pixels. */
    public int maxRange() { return maxRange; }
    /** The upgrade that raises this weapon's damage, or {@code UpgradeType.None}. */
    public UpgradeType upgradeType() { return upgrade; }
}
