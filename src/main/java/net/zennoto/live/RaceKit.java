package net.zennoto.live;

import bwapi.Race;
import bwapi.UnitType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the bot needs to know about ONE race, gathered in one place.
 *
 * <p>Defences, tech buildings, bases and unit names are answered per race here, so a
 * Terran opponent is answered by the Terran answers and a Zerg opponent by the Zerg
 * answers.
 *
 * <p>It is keyed by {@link Race} rather than being a singleton so the enemy's race can be
 * asked for while planning a fight against them.
 */
public abstract class RaceKit {

    /** The kit for a race. Terran and Protoss have their own tables; any other race falls back to Zerg. */
    public static RaceKit forRace(Race r) {
        // The check is by identity against the known races. Race.Random, Unknown or None all get
        // the Zerg kit, as Zerg does.
        if (r == Race.Terran)  return new TerranKit();
        if (r == Race.Protoss) return new ProtossKit();
        return new ZergKit();
    }

    public abstract Race race();

    // ---- The basic economy buildings ---------------------------------------
    public abstract UnitType worker();
    public abstract UnitType supply();
    public abstract UnitType refinery();
    public abstract UnitType mainBase();

    /** True when supply comes from a building rather than a unit. */
    public boolean supplyIsBuilding() { return true; }

    /** True when the production ladder is built out of larvae rather than a building. */
    public boolean producesFromLarva() { return false; }

    /** True when building anything uses up the worker that builds it. Only Zerg pays this. */
    public boolean workerConsumedByBuild() { return false; }

    /** What a unit morphs out of, or null when it is not a morph. */
    public UnitType morphSource(UnitType t) { return null; }

    /** What a unit is made at, or null. The default is the engine's {@code whatBuilds}
     *  answer; Zerg overrides it. */
    public UnitType producerOf(UnitType t) {
        // whatBuilds is a pair of the producing type and a count; only the type is kept. When the
        // pair itself is null, the answer is null rather than a NullPointerException.
        return t.whatBuilds() == null ? null : t.whatBuilds().getKey();
    }

    // ---- Defence -------------------------------------------------------------
    /** The race's ground defence structure. */
    public abstract UnitType defence();

    /** A building that has to be raised before the defence can morph out of it, as a
     *  Sunken comes out of a Creep Colony. Terran and Protoss have nothing of the kind
     *  and get null. */
    public UnitType defencePrerequisite() { return null; }

    /** A building that must be finished before the defence can be produced at all, such
     *  as the Barracks a Bunker needs. */
    public UnitType defenceTechGate() { return null; }

    /** True when the defence is an empty shell until a unit is put inside it, as a
     *  Terran Bunker is. */
    public boolean defenceNeedsGarrison() { return false; }

    /** The structure that shoots at air units, or null. */
    public UnitType antiAir() { return null; }

    /** A building that must be finished before the anti-air structure can be produced. */
    public UnitType antiAirTechGate() { return null; }

    // ---- Classification ------------------------------------------------------
    /** Whether a unit type counts as a base for this race. */
    public boolean isBase(UnitType t) { return t == mainBase(); }

    /** A unit that belongs in the field army: not a building, worker, supply unit,
     *  larva or egg, and able to attack. */
    public boolean isCombat(UnitType t) {
        // Larva and Egg are named outright because the supply check only removes this kit's own
        // supply unit. A Zerg Overlord is caught by supply(), but a Terran or Protoss kit
        // classifying Zerg units would otherwise let Larva and Egg through on canAttack alone.
        return !t.isBuilding() && !t.isWorker() && t != supply()
                && t != UnitType.Zerg_Larva && t != UnitType.Zerg_Egg && t.canAttack();
    }

    /** Buildings whose presence is reported as the opponent's tech. */
    public abstract List<UnitType> techReport();

    // ---- Names -----------------------------------------------------------------
    public abstract UnitType byName(String name);

    /**
     * Keys are lower-case and have no spaces. byName matches exactly, so a caller must normalise
     * input to that form first.
     */
    public abstract Map<String, UnitType> aliases();

    static void put(Map<String, UnitType> m, UnitType t, String... names) {
        for (String n : names) {
            // Map.put returns the value the key held before, so a non-null prev means the name was
            // already taken. The same name repeated for the same type is let through; a clash
            // between two types throws while the class initialises.
            UnitType prev = m.put(n, t);
            // A duplicate key would silently overwrite. Fail loudly at startup instead.
            if (prev != null && prev != t)
                throw new IllegalStateException("duplicate alias '" + n + "': " + prev + " vs " + t);
        }
    }

    // =======================================================================
    //  Zerg
    // =======================================================================
    private static final class ZergKit extends RaceKit {
        public Race race() { return Race.Zerg; }
        public UnitType worker()   { return UnitType.Zerg_Drone; }
        public UnitType supply()   { return UnitType.Zerg_Overlord; }
        public UnitType refinery() { return UnitType.Zerg_Extractor; }
        public UnitType mainBase() { return UnitType.Zerg_Hatchery; }

        /**
         * Supply is a unit here, so supply() is an Overlord. isCombat excludes it by identity,
         * since an Overlord is not a building.
         */
        @Override public boolean supplyIsBuilding()      { return false; }   // an Overlord is a unit
        @Override public boolean producesFromLarva()     { return true;  }
        @Override public boolean workerConsumedByBuild() { return true;  }

        public UnitType defence()         { return UnitType.Zerg_Sunken_Colony; }
        /**
         * defenceTechGate is left at null, so Creep Colonies may stand before the Spawning Pool.
         * A Sunken needs both: the executor morphs a colony only once a Pool is finished.
         */
        public UnitType defencePrerequisite() { return UnitType.Zerg_Creep_Colony; }
        public UnitType antiAir()         { return UnitType.Zerg_Spore_Colony; }
        public UnitType antiAirTechGate() { return UnitType.Zerg_Evolution_Chamber; }

        /**
         * All three tiers count as bases, because a Hatchery keeps working as a base after it
         * morphs into a Lair or Hive. The default check, mainBase() alone, would miss an upgraded
         * base.
         */
        @Override public boolean isBase(UnitType t) {
            return t == UnitType.Zerg_Hatchery || t == UnitType.Zerg_Lair || t == UnitType.Zerg_Hive;
        }

        /**
         * Morph sources form chains: Hive to Lair to Hatchery. Sunken and Spore both come from a
         * Creep Colony. Any type not listed, such as a larva-born unit, is not treated as a morph
         * here.
         */
        @Override public UnitType morphSource(UnitType t) {
            if (t == UnitType.Zerg_Lair)           return UnitType.Zerg_Hatchery;
            if (t == UnitType.Zerg_Hive)           return UnitType.Zerg_Lair;
            if (t == UnitType.Zerg_Greater_Spire)  return UnitType.Zerg_Spire;
            if (t == UnitType.Zerg_Sunken_Colony)  return UnitType.Zerg_Creep_Colony;
            if (t == UnitType.Zerg_Spore_Colony)   return UnitType.Zerg_Creep_Colony;
            return null;
        }

        // Zerg's whatBuilds names the unit a morph is made out of, not a building it is
        // made in, so Zerg gives no producer at all.
        @Override public UnitType producerOf(UnitType t) {
            // Callers that need to know where a Zerg unit comes from must use morphSource or
            // producesFromLarva instead. This method always answers null for every Zerg type,
            // including units that hatch from larvae.
            return null;
        }

        /**
         * A new list is built on each call; Arrays.asList gives a fixed-size list, so callers
         * cannot add or remove entries.
         */
        @Override public List<UnitType> techReport() {
            return Arrays.asList(UnitType.Zerg_Spawning_Pool, UnitType.Zerg_Extractor,
                    UnitType.Zerg_Hydralisk_Den, UnitType.Zerg_Lair, UnitType.Zerg_Spire,
                    UnitType.Zerg_Evolution_Chamber, UnitType.Zerg_Hive, UnitType.Zerg_Queens_Nest,
                    UnitType.Zerg_Ultralisk_Cavern);
        }

        @Override public Map<String, UnitType> aliases() { return ALIASES_ZERG; }
        @Override public UnitType byName(String n) { return ALIASES_ZERG.get(n); }

        /**
         * A LinkedHashMap keeps names in insertion order, so aliases() iterates in the order the
         * put lines are written. The map is filled once when the class loads and is handed out
         * directly by aliases().
         */
        private static final Map<String, UnitType> ALIASES_ZERG = new LinkedHashMap<>();
        static {
        // Every kit maps "worker" to its own worker. Terran and Protoss also take "drone", and
        // non-Zerg bases take "hatch", so build orders written with Zerg words still resolve. A
        // name not in the map makes byName return null.
        put(ALIASES_ZERG, UnitType.Zerg_Drone,        "drone", "worker");
        put(ALIASES_ZERG, UnitType.Zerg_Zergling,     "ling", "zergling");
        put(ALIASES_ZERG, UnitType.Zerg_Hydralisk,    "hydra", "hydralisk");
        put(ALIASES_ZERG, UnitType.Zerg_Lurker,       "lurker");
        put(ALIASES_ZERG, UnitType.Zerg_Mutalisk,     "muta", "mutalisk");
        put(ALIASES_ZERG, UnitType.Zerg_Ultralisk,    "ultra", "ultralisk");
        put(ALIASES_ZERG, UnitType.Zerg_Scourge,      "scourge");
        put(ALIASES_ZERG, UnitType.Zerg_Queen,        "queen");
        put(ALIASES_ZERG, UnitType.Zerg_Defiler,      "defiler");
        put(ALIASES_ZERG, UnitType.Zerg_Guardian,     "guardian");
        put(ALIASES_ZERG, UnitType.Zerg_Devourer,     "devourer");
        put(ALIASES_ZERG, UnitType.Zerg_Overlord,     "overlord", "ovie", "supply");
        put(ALIASES_ZERG, UnitType.Zerg_Spawning_Pool,"pool");
        // "refinery" and "extractor" are listed in all three kits, so a generic word finds this
        // race's gas building.
        put(ALIASES_ZERG, UnitType.Zerg_Extractor,    "extractor", "gas", "refinery");
        put(ALIASES_ZERG, UnitType.Zerg_Hydralisk_Den,"den");
        put(ALIASES_ZERG, UnitType.Zerg_Lair,         "lair");
        put(ALIASES_ZERG, UnitType.Zerg_Hive,         "hive");
        put(ALIASES_ZERG, UnitType.Zerg_Hatchery,     "hatch", "hatchery", "base");
        put(ALIASES_ZERG, UnitType.Zerg_Evolution_Chamber, "evo", "evolution");
        put(ALIASES_ZERG, UnitType.Zerg_Spire,        "spire");
        put(ALIASES_ZERG, UnitType.Zerg_Queens_Nest,  "queensnest");
        put(ALIASES_ZERG, UnitType.Zerg_Ultralisk_Cavern, "cavern", "ultracavern");
        put(ALIASES_ZERG, UnitType.Zerg_Greater_Spire,"greaterspire", "gspire");
        put(ALIASES_ZERG, UnitType.Zerg_Defiler_Mound,"mound", "defilermound");
        put(ALIASES_ZERG, UnitType.Zerg_Nydus_Canal,  "nydus", "nyduscanal");
        put(ALIASES_ZERG, UnitType.Zerg_Creep_Colony, "creep");
        put(ALIASES_ZERG, UnitType.Zerg_Sunken_Colony,"sunk", "sunken");
        put(ALIASES_ZERG, UnitType.Zerg_Spore_Colony, "spore");
        }
    }

    // =======================================================================
    //  Terran
    // =======================================================================
    private static final class TerranKit extends RaceKit {
        public Race race() { return Race.Terran; }
        public UnitType worker()   { return UnitType.Terran_SCV; }
        public UnitType supply()   { return UnitType.Terran_Supply_Depot; }
        public UnitType refinery() { return UnitType.Terran_Refinery; }
        public UnitType mainBase() { return UnitType.Terran_Command_Center; }

        public UnitType defence()             { return UnitType.Terran_Bunker; }
        // A Bunker cannot be built before a Barracks stands.
        public UnitType defenceTechGate()     { return UnitType.Terran_Barracks; }
        /**
         * A Bunker does nothing on its own. Callers must put units inside it for it to count as
         * defence.
         */
        public boolean  defenceNeedsGarrison(){ return true; }
        public UnitType antiAir()         { return UnitType.Terran_Missile_Turret; }
        public UnitType antiAirTechGate() { return UnitType.Terran_Engineering_Bay; }

        @Override public List<UnitType> techReport() {
            return Arrays.asList(UnitType.Terran_Barracks, UnitType.Terran_Refinery,
                    UnitType.Terran_Academy, UnitType.Terran_Factory, UnitType.Terran_Starport,
                    UnitType.Terran_Engineering_Bay, UnitType.Terran_Armory,
                    UnitType.Terran_Science_Facility);
        }

        @Override public Map<String, UnitType> aliases() { return ALIASES_TERRAN; }
        @Override public UnitType byName(String n) { return ALIASES_TERRAN.get(n); }

        private static final Map<String, UnitType> ALIASES_TERRAN = new LinkedHashMap<>();
        static {
        put(ALIASES_TERRAN, UnitType.Terran_SCV,             "scv", "worker", "drone");
        put(ALIASES_TERRAN, UnitType.Terran_Marine,          "marine");
        put(ALIASES_TERRAN, UnitType.Terran_Firebat,         "firebat");
        put(ALIASES_TERRAN, UnitType.Terran_Medic,           "medic");
        put(ALIASES_TERRAN, UnitType.Terran_Ghost,           "ghost");
        put(ALIASES_TERRAN, UnitType.Terran_Vulture,         "vulture");
        // Only tank mode is named. Siege mode has no alias, so byName never returns it.
        put(ALIASES_TERRAN, UnitType.Terran_Siege_Tank_Tank_Mode, "tank", "siegetank");
        put(ALIASES_TERRAN, UnitType.Terran_Goliath,         "goliath");
        put(ALIASES_TERRAN, UnitType.Terran_Wraith,          "wraith");
        put(ALIASES_TERRAN, UnitType.Terran_Dropship,        "dropship");
        put(ALIASES_TERRAN, UnitType.Terran_Science_Vessel,  "vessel", "sciencevessel");
        put(ALIASES_TERRAN, UnitType.Terran_Battlecruiser,   "battlecruiser", "bc");
        put(ALIASES_TERRAN, UnitType.Terran_Supply_Depot,    "depot", "supply");
        put(ALIASES_TERRAN, UnitType.Terran_Barracks,        "rax", "barracks");
        put(ALIASES_TERRAN, UnitType.Terran_Refinery,        "refinery", "gas", "extractor");
        put(ALIASES_TERRAN, UnitType.Terran_Academy,         "academy");
        put(ALIASES_TERRAN, UnitType.Terran_Factory,         "factory");
        put(ALIASES_TERRAN, UnitType.Terran_Starport,        "starport");
        put(ALIASES_TERRAN, UnitType.Terran_Engineering_Bay, "ebay", "engineeringbay");
        put(ALIASES_TERRAN, UnitType.Terran_Armory,          "armory");
        put(ALIASES_TERRAN, UnitType.Terran_Bunker,          "bunker");
        put(ALIASES_TERRAN, UnitType.Terran_Missile_Turret,  "turret", "missileturret");
        put(ALIASES_TERRAN, UnitType.Terran_Machine_Shop,    "machineshop", "machine");
        put(ALIASES_TERRAN, UnitType.Terran_Control_Tower,   "controltower", "tower");
        put(ALIASES_TERRAN, UnitType.Terran_Science_Facility,"sciencefacility", "science");
        put(ALIASES_TERRAN, UnitType.Terran_Physics_Lab,     "physicslab", "physics");
        put(ALIASES_TERRAN, UnitType.Terran_Covert_Ops,      "covertops", "covert");
        put(ALIASES_TERRAN, UnitType.Terran_Comsat_Station,  "comsat", "comsatstation");
        put(ALIASES_TERRAN, UnitType.Terran_Nuclear_Silo,    "silo", "nuclearsilo");
        put(ALIASES_TERRAN, UnitType.Terran_Valkyrie,        "valkyrie");
        // "base" names the main base in every kit. A name shared between two types in the same kit
        // would throw while this class loads.
        put(ALIASES_TERRAN, UnitType.Terran_Command_Center,  "cc", "commandcenter", "base", "hatch");
        }
    }

    // =======================================================================
    //  Protoss
    // =======================================================================
    private static final class ProtossKit extends RaceKit {
        public Race race() { return Race.Protoss; }
        public UnitType worker()   { return UnitType.Protoss_Probe; }
        public UnitType supply()   { return UnitType.Protoss_Pylon; }
        public UnitType refinery() { return UnitType.Protoss_Assimilator; }
        public UnitType mainBase() { return UnitType.Protoss_Nexus; }

        public UnitType defence()             { return UnitType.Protoss_Photon_Cannon; }
        /**
         * Unlike Zerg, there is no prerequisite building to morph from; only the Forge must be
         * finished first.
         */
        public UnitType defenceTechGate()     { return UnitType.Protoss_Forge; }
        /**
         * Here one structure is both ground defence and anti-air. Callers building both should
         * expect the same type, and the same Forge gate, from defence() and antiAir().
         */
        public UnitType antiAir()             { return UnitType.Protoss_Photon_Cannon; }
        public UnitType antiAirTechGate()     { return UnitType.Protoss_Forge; }

        @Override public List<UnitType> techReport() {
            return Arrays.asList(UnitType.Protoss_Gateway, UnitType.Protoss_Assimilator,
                    UnitType.Protoss_Cybernetics_Core, UnitType.Protoss_Forge,
                    UnitType.Protoss_Citadel_of_Adun, UnitType.Protoss_Templar_Archives,
                    UnitType.Protoss_Robotics_Facility, UnitType.Protoss_Stargate);
        }

        @Override public Map<String, UnitType> aliases() { return ALIASES_PROTOSS; }
        @Override public UnitType byName(String n) { return ALIASES_PROTOSS.get(n); }

        private static final Map<String, UnitType> ALIASES_PROTOSS = new LinkedHashMap<>();
        static {
        put(ALIASES_PROTOSS, UnitType.Protoss_Probe,              "probe", "worker", "drone");
        put(ALIASES_PROTOSS, UnitType.Protoss_Zealot,             "zealot");
        put(ALIASES_PROTOSS, UnitType.Protoss_Dragoon,            "dragoon", "goon");
        put(ALIASES_PROTOSS, UnitType.Protoss_High_Templar,       "templar", "ht", "hightemplar");
        put(ALIASES_PROTOSS, UnitType.Protoss_Dark_Templar,       "darktemplar", "dt");
        put(ALIASES_PROTOSS, UnitType.Protoss_Archon,             "archon");
        put(ALIASES_PROTOSS, UnitType.Protoss_Reaver,             "reaver");
        put(ALIASES_PROTOSS, UnitType.Protoss_Observer,           "observer");
        put(ALIASES_PROTOSS, UnitType.Protoss_Shuttle,            "shuttle");
        put(ALIASES_PROTOSS, UnitType.Protoss_Corsair,            "corsair");
        put(ALIASES_PROTOSS, UnitType.Protoss_Scout,              "scout");
        put(ALIASES_PROTOSS, UnitType.Protoss_Carrier,            "carrier");
        put(ALIASES_PROTOSS, UnitType.Protoss_Arbiter,            "arbiter");
        put(ALIASES_PROTOSS, UnitType.Protoss_Pylon,              "pylon", "supply");
        put(ALIASES_PROTOSS, UnitType.Protoss_Gateway,            "gateway", "gate");
        put(ALIASES_PROTOSS, UnitType.Protoss_Assimilator,        "assimilator", "gas", "extractor");
        put(ALIASES_PROTOSS, UnitType.Protoss_Cybernetics_Core,   "core", "cyber", "cyberneticscore");
        put(ALIASES_PROTOSS, UnitType.Protoss_Forge,              "forge");
        put(ALIASES_PROTOSS, UnitType.Protoss_Citadel_of_Adun,    "citadel");
        put(ALIASES_PROTOSS, UnitType.Protoss_Templar_Archives,   "archives", "templararchives");
        put(ALIASES_PROTOSS, UnitType.Protoss_Robotics_Facility,  "robo", "robotics");
        put(ALIASES_PROTOSS, UnitType.Protoss_Stargate,           "stargate");
        put(ALIASES_PROTOSS, UnitType.Protoss_Photon_Cannon,      "cannon", "photoncannon");
        put(ALIASES_PROTOSS, UnitType.Protoss_Observatory,        "observatory", "obs");
        // "bay" belongs to the Support Bay only. The Engineering Bay is Terran and lives in
        // another map, so there is no clash.
        put(ALIASES_PROTOSS, UnitType.Protoss_Robotics_Support_Bay,"supportbay", "bay", "roboticssupportbay");
        put(ALIASES_PROTOSS, UnitType.Protoss_Fleet_Beacon,       "fleetbeacon", "beacon");
        put(ALIASES_PROTOSS, UnitType.Protoss_Arbiter_Tribunal,   "tribunal", "arbitertribunal");
        put(ALIASES_PROTOSS, UnitType.Protoss_Shield_Battery,     "battery", "shieldbattery");
        put(ALIASES_PROTOSS, UnitType.Protoss_Nexus,              "nexus", "base", "hatch");
        }
    }
}
