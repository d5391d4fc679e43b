// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

import java.util.Collections;
import java.util.Map;

public enum UnitType {
    Zerg_Drone, Zerg_Zergling, Zerg_Hydralisk, Zerg_Lurker, Zerg_Mutalisk, Zerg_Ultralisk, Zerg_Scourge, Zerg_Queen, Zerg_Defiler, Zerg_Guardian, Zerg_Devourer, Zerg_Overlord, Zerg_Larva, Zerg_Egg, Zerg_Hatchery, Zerg_Lair, Zerg_Hive, Zerg_Spawning_Pool, Zerg_Extractor, Zerg_Hydralisk_Den, Zerg_Evolution_Chamber, Zerg_Spire, Zerg_Greater_Spire, Zerg_Queens_Nest, Zerg_Ultralisk_Cavern, Zerg_Defiler_Mound, Zerg_Nydus_Canal, Zerg_Creep_Colony, Zerg_Sunken_Colony, Zerg_Spore_Colony, Terran_SCV, Terran_Marine, Terran_Firebat, Terran_Medic, Terran_Ghost, Terran_Vulture, Terran_Siege_Tank_Tank_Mode, Terran_Siege_Tank_Siege_Mode, Terran_Goliath, Terran_Wraith, Terran_Dropship, Terran_Science_Vessel, Terran_Battlecruiser, Terran_Valkyrie, Terran_Command_Center, Terran_Comsat_Station, Terran_Nuclear_Silo, Terran_Supply_Depot, Terran_Refinery, Terran_Barracks, Terran_Academy, Terran_Factory, Terran_Machine_Shop, Terran_Starport, Terran_Control_Tower, Terran_Science_Facility, Terran_Physics_Lab, Terran_Covert_Ops, Terran_Engineering_Bay, Terran_Armory, Terran_Missile_Turret, Terran_Bunker, Protoss_Probe, Protoss_Zealot, Protoss_Dragoon, Protoss_High_Templar, Protoss_Dark_Templar, Protoss_Archon, Protoss_Reaver, Protoss_Observer, Protoss_Shuttle, Protoss_Corsair, Protoss_Scout, Protoss_Carrier, Protoss_Arbiter, Protoss_Nexus, Protoss_Pylon, Protoss_Assimilator, Protoss_Gateway, Protoss_Forge, Protoss_Cybernetics_Core, Protoss_Photon_Cannon, Protoss_Citadel_of_Adun, Protoss_Templar_Archives, Protoss_Robotics_Facility, Protoss_Robotics_Support_Bay, Protoss_Observatory, Protoss_Stargate, Protoss_Fleet_Beacon, Protoss_Arbiter_Tribunal, Protoss_Shield_Battery, Resource_Mineral_Field, Resource_Vespene_Geyser, None, Unknown;

    public final int id = ordinal();

    public Race getRace() { return Race.None; }
    public int mineralPrice() { return 0; }
    public int gasPrice() { return 0; }
    public int buildTime() { return 0; }
    public int supplyRequired() { return 0; }
    public int supplyProvided() { return 0; }
    public int maxHitPoints() { return 0; }
    public int maxShields() { return 0; }
    public int armor() { return 0; }
    public UnitSizeType size() { return UnitSizeType.None; }
    public double topSpeed() { return 0; }
    public int sightRange() { return 0; }
    public int tileWidth() { return 1; }
    public int tileHeight() { return 1; }
    public int width() { return 0; }
    public int height() { return 0; }
    public WeaponType groundWeapon() { return WeaponType.None; }
    public WeaponType airWeapon() { return WeaponType.None; }
    public int maxGroundHits() { return 0; }
    public int maxAirHits() { return 0; }
    public boolean canAttack() { return false; }
    public boolean isBuilding() { return false; }
    public boolean isWorker() { return false; }
    public boolean isFlyer() { return false; }
    public boolean isDetector() { return false; }
    public boolean isOrganic() { return false; }
    public boolean isMechanical() { return false; }
    public boolean isSpellcaster() { return false; }
    public boolean isCloakable() { return false; }
    public boolean hasPermanentCloak() { return false; }
    public boolean isBurrowable() { return false; }
    public boolean isTwoUnitsInOneEgg() { return false; }
    public boolean isRefinery() { return false; }
    public boolean isResourceDepot() { return false; }
    public boolean isAddon() { return false; }
    public boolean isHero() { return false; }
    public boolean isSpecialBuilding() { return false; }
    public boolean isBeacon() { return false; }
    public boolean isFlagBeacon() { return false; }
    public boolean isPowerup() { return false; }
    public boolean isCritter() { return false; }
    public boolean isSpell() { return false; }
    public Pair<UnitType, Integer> whatBuilds() { return new Pair<>(None, 0); }
    public Map<UnitType, Integer> requiredUnits() { return Collections.emptyMap(); }
    public TechType requiredTech() { return TechType.None; }
}
