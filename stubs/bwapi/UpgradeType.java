// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

/**
 * Every upgrade of the three races, with Brood War's prices and times.
 *
 * <p>Times are in frames. Level {@code n} of a repeatable upgrade costs
 * {@code mineralPrice() + (n - 1) * step} (likewise for gas and time); the no-argument getters
 * give level 1. Building names are kept as strings and resolved on first use, so this enum never
 * needs {@link UnitType} while it is being initialised.
 */
public enum UpgradeType {
    //                   race          min  +step  gas  +step  time  +step  max  researched at                 needed for level 2, level 3
    // ---- Terran
    Terran_Infantry_Armor  (Race.Terran,  100, 75, 100, 75, 4000, 480, 3, "Terran_Engineering_Bay", "Terran_Science_Facility", "Terran_Science_Facility"),
    Terran_Vehicle_Plating (Race.Terran,  100, 75, 100, 75, 4000, 480, 3, "Terran_Armory",          "Terran_Science_Facility", "Terran_Science_Facility"),
    Terran_Ship_Plating    (Race.Terran,  150, 75, 150, 75, 4000, 480, 3, "Terran_Armory",          "Terran_Science_Facility", "Terran_Science_Facility"),
    Terran_Infantry_Weapons(Race.Terran,  100, 75, 100, 75, 4000, 480, 3, "Terran_Engineering_Bay", "Terran_Science_Facility", "Terran_Science_Facility"),
    Terran_Vehicle_Weapons (Race.Terran,  100, 75, 100, 75, 4000, 480, 3, "Terran_Armory",          "Terran_Science_Facility", "Terran_Science_Facility"),
    Terran_Ship_Weapons    (Race.Terran,  100, 50, 100, 50, 4000, 480, 3, "Terran_Armory",          "Terran_Science_Facility", "Terran_Science_Facility"),
    U_238_Shells           (Race.Terran,  150,  0, 150,  0, 1500,   0, 1, "Terran_Academy"),
    Caduceus_Reactor       (Race.Terran,  150,  0, 150,  0, 2500,   0, 1, "Terran_Academy"),
    Ion_Thrusters          (Race.Terran,  100,  0, 100,  0, 1500,   0, 1, "Terran_Machine_Shop"),
    Charon_Boosters        (Race.Terran,  100,  0, 100,  0, 2000,   0, 1, "Terran_Machine_Shop",    "Terran_Armory"),
    Apollo_Reactor         (Race.Terran,  200,  0, 200,  0, 2500,   0, 1, "Terran_Control_Tower"),
    Titan_Reactor          (Race.Terran,  150,  0, 150,  0, 2500,   0, 1, "Terran_Science_Facility"),
    Ocular_Implants        (Race.Terran,  100,  0, 100,  0, 2500,   0, 1, "Terran_Covert_Ops"),
    Moebius_Reactor        (Race.Terran,  150,  0, 150,  0, 2500,   0, 1, "Terran_Covert_Ops"),
    Colossus_Reactor       (Race.Terran,  150,  0, 150,  0, 2500,   0, 1, "Terran_Physics_Lab"),
    // ---- Zerg
    Zerg_Carapace          (Race.Zerg,    150, 75, 150, 75, 4000, 480, 3, "Zerg_Evolution_Chamber", "Zerg_Lair", "Zerg_Hive"),
    Zerg_Flyer_Carapace    (Race.Zerg,    150, 75, 150, 75, 4000, 480, 3, "Zerg_Spire",             "Zerg_Lair", "Zerg_Hive"),
    Zerg_Melee_Attacks     (Race.Zerg,    100, 50, 100, 50, 4000, 480, 3, "Zerg_Evolution_Chamber", "Zerg_Lair", "Zerg_Hive"),
    Zerg_Missile_Attacks   (Race.Zerg,    100, 50, 100, 50, 4000, 480, 3, "Zerg_Evolution_Chamber", "Zerg_Lair", "Zerg_Hive"),
    Zerg_Flyer_Attacks     (Race.Zerg,    100, 75, 100, 75, 4000, 480, 3, "Zerg_Spire",             "Zerg_Lair", "Zerg_Hive"),
    Metabolic_Boost        (Race.Zerg,    100,  0, 100,  0, 1500,   0, 1, "Zerg_Spawning_Pool"),
    Adrenal_Glands         (Race.Zerg,    200,  0, 200,  0, 1500,   0, 1, "Zerg_Spawning_Pool",     "Zerg_Hive"),
    Muscular_Augments      (Race.Zerg,    150,  0, 150,  0, 1500,   0, 1, "Zerg_Hydralisk_Den",     "Zerg_Lair"),
    Grooved_Spines         (Race.Zerg,    150,  0, 150,  0, 1500,   0, 1, "Zerg_Hydralisk_Den",     "Zerg_Lair"),
    Ventral_Sacs           (Race.Zerg,    200,  0, 200,  0, 2400,   0, 1, "Zerg_Lair"),
    Antennae               (Race.Zerg,    150,  0, 150,  0, 2000,   0, 1, "Zerg_Lair"),
    Pneumatized_Carapace   (Race.Zerg,    150,  0, 150,  0, 2000,   0, 1, "Zerg_Lair"),
    Gamete_Meiosis         (Race.Zerg,    150,  0, 150,  0, 2500,   0, 1, "Zerg_Queens_Nest"),
    Metasynaptic_Node      (Race.Zerg,    150,  0, 150,  0, 2500,   0, 1, "Zerg_Defiler_Mound"),
    Anabolic_Synthesis     (Race.Zerg,    200,  0, 200,  0, 2000,   0, 1, "Zerg_Ultralisk_Cavern"),
    Chitinous_Plating      (Race.Zerg,    150,  0, 150,  0, 2000,   0, 1, "Zerg_Ultralisk_Cavern"),
    // ---- Protoss
    Protoss_Ground_Armor   (Race.Protoss, 100, 75, 100, 75, 4000, 480, 3, "Protoss_Forge",            "Protoss_Templar_Archives", "Protoss_Templar_Archives"),
    Protoss_Air_Armor      (Race.Protoss, 150, 75, 150, 75, 4000, 480, 3, "Protoss_Cybernetics_Core", "Protoss_Fleet_Beacon", "Protoss_Fleet_Beacon"),
    Protoss_Ground_Weapons (Race.Protoss, 100, 50, 100, 50, 4000, 480, 3, "Protoss_Forge",            "Protoss_Templar_Archives", "Protoss_Templar_Archives"),
    Protoss_Air_Weapons    (Race.Protoss, 100, 50, 100, 50, 4000, 480, 3, "Protoss_Cybernetics_Core", "Protoss_Fleet_Beacon", "Protoss_Fleet_Beacon"),
    Protoss_Plasma_Shields (Race.Protoss, 200,100, 200,100, 4000, 480, 3, "Protoss_Forge",            "Protoss_Cybernetics_Core", "Protoss_Cybernetics_Core"),
    Singularity_Charge     (Race.Protoss, 150,  0, 150,  0, 2500,   0, 1, "Protoss_Cybernetics_Core"),
    Leg_Enhancements       (Race.Protoss, 150,  0, 150,  0, 2000,   0, 1, "Protoss_Citadel_of_Adun"),
    Scarab_Damage          (Race.Protoss, 200,  0, 200,  0, 2500,   0, 1, "Protoss_Robotics_Support_Bay"),
    Reaver_Capacity        (Race.Protoss, 200,  0, 200,  0, 2500,   0, 1, "Protoss_Robotics_Support_Bay"),
    Gravitic_Drive         (Race.Protoss, 200,  0, 200,  0, 2500,   0, 1, "Protoss_Robotics_Support_Bay"),
    Sensor_Array           (Race.Protoss, 150,  0, 150,  0, 2000,   0, 1, "Protoss_Observatory"),
    Gravitic_Boosters      (Race.Protoss, 150,  0, 150,  0, 2000,   0, 1, "Protoss_Observatory"),
    Khaydarin_Amulet       (Race.Protoss, 150,  0, 150,  0, 2500,   0, 1, "Protoss_Templar_Archives"),
    Argus_Talisman         (Race.Protoss, 150,  0, 150,  0, 2500,   0, 1, "Protoss_Templar_Archives"),
    Apial_Sensors          (Race.Protoss, 100,  0, 100,  0, 2500,   0, 1, "Protoss_Fleet_Beacon"),
    Gravitic_Thrusters     (Race.Protoss, 200,  0, 200,  0, 2500,   0, 1, "Protoss_Fleet_Beacon"),
    Carrier_Capacity       (Race.Protoss, 100,  0, 100,  0, 1500,   0, 1, "Protoss_Fleet_Beacon"),
    Argus_Jewel            (Race.Protoss, 100,  0, 100,  0, 2500,   0, 1, "Protoss_Fleet_Beacon"),
    Khaydarin_Core         (Race.Protoss, 150,  0, 150,  0, 2500,   0, 1, "Protoss_Arbiter_Tribunal"),
    // ---- nothing
    None                   (Race.None,      0,  0,   0,  0,    0,   0, 0, "None");

    private final Race race;
    private final int minerals, mineralStep, gas, gasStep, time, timeStep, maxRepeats;
    /** UnitType names: [0] what upgrades it, [1..3] what level 1..3 needs besides that (null = nothing). */
    private final String[] unitNames;

    UpgradeType(Race race, int minerals, int mineralStep, int gas, int gasStep, int time, int timeStep,
                int maxRepeats, String upgrader, String... levelNeeds) {
        this.race = race;
        this.minerals = minerals;
        this.mineralStep = mineralStep;
        this.gas = gas;
        this.gasStep = gasStep;
        this.time = time;
        this.timeStep = timeStep;
        this.maxRepeats = maxRepeats;
        // A single extra name is a level-1 need (Adrenal Glands needs a Hive); two are the needs of
        // levels 2 and 3 of a repeatable upgrade.
        this.unitNames = new String[4];
        unitNames[0] = upgrader;
        if (levelNeeds.length == 1) unitNames[1] = levelNeeds[0];
        if (levelNeeds.length == 2) { unitNames[2] = levelNeeds[0]; unitNames[3] = levelNeeds[1]; }
    }

    public Race getRace() { return race; }
    /** Price of level 1. */
    public int mineralPrice() { return minerals; }
    public int gasPrice() { return gas; }
    /** Price of the given level (1-based); levels past the first add a fixed step each. */
    public int mineralPrice(int level) { return minerals + Math.max(0, level - 1) * mineralStep; }
    public int gasPrice(int level) { return gas + Math.max(0, level - 1) * gasStep; }
    /** Frames to research the given level; levels past the first take a fixed step longer each. */
    public int upgradeTime(int level) { return time + Math.max(0, level - 1) * timeStep; }
    /** 3 for weapons, armour, plating, carapace and shields; 1 otherwise; 0 for None. */
    public int maxRepeats() { return maxRepeats; }
    public UnitType whatUpgrades() { return Links.UNITS[ordinal()][0]; }
    /** A building that must exist, besides {@link #whatUpgrades()}, to start the given level (1-based);
     *  {@code UnitType.None} when nothing else is needed. */
    public UnitType whatsRequired(int level) {
        return level >= 1 && level <= 3 ? Links.UNITS[ordinal()][level] : UnitType.None;
    }

    /** Resolves the building names once, the first time one is asked for. */
    private static final class Links {
        static final UnitType[][] UNITS = new UnitType[values().length][4];
        static {
            for (UpgradeType u : values()) {
                for (int i = 0; i < 4; i++) {
                    String n = u.unitNames[i];
                    UNITS[u.ordinal()][i] = n == null ? UnitType.None : UnitType.valueOf(n);
                }
            }
        }
    }
}
