// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

/**
 * Every tech (researched ability or spell) of the three races, with Brood War's prices and
 * research times (frames).
 *
 * <p>Abilities nothing researches (Scanner Sweep, Defensive Matrix, Infestation, Dark Swarm,
 * Parasite, Archon Warp, Dark Archon Meld, Feedback, Healing, Nuclear Strike) answer
 * {@code UnitType.None} to {@link #whatResearches()} and cost nothing. Building names are kept as
 * strings and resolved on first use, so this enum never needs {@link UnitType} while it is being
 * initialised.
 */
public enum TechType {
    //                    race           min  gas  time  researched at              also needs
    // ---- Terran
    Stim_Packs         (Race.Terran,  100, 100, 1200, "Terran_Academy"),
    Lockdown           (Race.Terran,  200, 200, 1500, "Terran_Covert_Ops"),
    EMP_Shockwave      (Race.Terran,  200, 200, 1800, "Terran_Science_Facility"),
    Spider_Mines       (Race.Terran,  100, 100, 1200, "Terran_Machine_Shop"),
    Scanner_Sweep      (Race.Terran,    0,   0,    0, "None"),
    Tank_Siege_Mode    (Race.Terran,  150, 150, 1200, "Terran_Machine_Shop"),
    Defensive_Matrix   (Race.Terran,    0,   0,    0, "None"),
    Irradiate          (Race.Terran,  200, 200, 1200, "Terran_Science_Facility"),
    Yamato_Gun         (Race.Terran,  100, 100, 1800, "Terran_Physics_Lab"),
    Cloaking_Field     (Race.Terran,  150, 150, 1500, "Terran_Control_Tower"),
    Personnel_Cloaking (Race.Terran,  100, 100, 1200, "Terran_Covert_Ops"),
    Restoration        (Race.Terran,  100, 100, 1200, "Terran_Academy"),
    Optical_Flare      (Race.Terran,  100, 100, 1800, "Terran_Academy"),
    Healing            (Race.Terran,    0,   0,    0, "None"),
    Nuclear_Strike     (Race.Terran,    0,   0,    0, "None"),
    // ---- Zerg
    Burrowing          (Race.Zerg,    100, 100, 1200, "Zerg_Hatchery"),
    Infestation        (Race.Zerg,      0,   0,    0, "None"),
    Spawn_Broodlings   (Race.Zerg,    100, 100, 1200, "Zerg_Queens_Nest"),
    Dark_Swarm         (Race.Zerg,      0,   0,    0, "None"),
    Plague             (Race.Zerg,    200, 200, 1500, "Zerg_Defiler_Mound"),
    Consume            (Race.Zerg,    100, 100, 1500, "Zerg_Defiler_Mound"),
    Ensnare            (Race.Zerg,    100, 100, 1200, "Zerg_Queens_Nest"),
    Parasite           (Race.Zerg,      0,   0,    0, "None"),
    Lurker_Aspect      (Race.Zerg,    200, 200, 1800, "Zerg_Hydralisk_Den", "Zerg_Lair"),
    // ---- Protoss
    Psionic_Storm      (Race.Protoss, 200, 200, 1800, "Protoss_Templar_Archives"),
    Hallucination      (Race.Protoss, 150, 150, 1200, "Protoss_Templar_Archives"),
    Recall             (Race.Protoss, 150, 150, 1800, "Protoss_Arbiter_Tribunal"),
    Stasis_Field       (Race.Protoss, 150, 150, 1500, "Protoss_Arbiter_Tribunal"),
    Archon_Warp        (Race.Protoss,   0,   0,    0, "None"),
    Disruption_Web     (Race.Protoss, 200, 200, 1200, "Protoss_Fleet_Beacon"),
    Mind_Control       (Race.Protoss, 200, 200, 1800, "Protoss_Templar_Archives"),
    Dark_Archon_Meld   (Race.Protoss,   0,   0,    0, "None"),
    Feedback           (Race.Protoss,   0,   0,    0, "None"),
    Maelstrom          (Race.Protoss, 100, 100, 1500, "Protoss_Templar_Archives"),
    // ---- nothing
    None               (Race.None,      0,   0,    0, "None");

    private final Race race;
    private final int minerals, gas, time;
    private final String researcherName, requiredName;

    TechType(Race race, int minerals, int gas, int time, String researcher, String... required) {
        this.race = race;
        this.minerals = minerals;
        this.gas = gas;
        this.time = time;
        this.researcherName = researcher;
        this.requiredName = required.length > 0 ? required[0] : "None";
    }

    public Race getRace() { return race; }
    public int mineralPrice() { return minerals; }
    public int gasPrice() { return gas; }
    /** Frames to research; 0 for abilities nothing researches. */
    public int researchTime() { return time; }
    /** The building that researches it, or {@code UnitType.None}. */
    public UnitType whatResearches() { return Links.RESEARCHER[ordinal()]; }
    /** A building that must exist, besides the researcher, to start the research; {@code UnitType.None} if none. */
    public UnitType requiredUnit() { return Links.REQUIRED[ordinal()]; }

    /** Resolves the building names once, the first time one is asked for. */
    private static final class Links {
        static final UnitType[] RESEARCHER = new UnitType[values().length];
        static final UnitType[] REQUIRED = new UnitType[values().length];
        static {
            for (TechType t : values()) {
                RESEARCHER[t.ordinal()] = UnitType.valueOf(t.researcherName);
                REQUIRED[t.ordinal()] = UnitType.valueOf(t.requiredName);
            }
        }
    }
}
