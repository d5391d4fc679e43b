// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

import static bwapi.UnitType.F.*;
import static bwapi.WeaponType.*;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every playable unit and building of the three races, with Brood War's figures, plus the
 * resources and the pseudo-types the bot names.
 *
 * <p>Conventions are BWAPI's: prices are for one production order (a Zergling or Scourge egg makes
 * two, see {@link #isTwoUnitsInOneEgg()}; a morph such as Lurker or Lair costs only the morph);
 * times in frames; supply in half units (a Zergling takes 1, an Overlord gives 16); speed in
 * pixels per frame before upgrades; sight and sizes in pixels. Larva, eggs, cocoons, broodlings,
 * spider mines and the Infested Command Center carry BWAPI's token price of 1.
 */
public enum UnitType {
    // Columns: race, minerals, gas, build frames, supply required, supply provided, hit points,
    // shields, armour, size, top speed, sight (tiles), pixel width, pixel height, tile width,
    // tile height (0 = from the pixel size), ground weapon, air weapon, ground hits, air hits, flags.

    // ================= Zerg units
    Zerg_Larva            (Z,   1,   1,    1, 0,  0,   25,   0, 10, S, 1.0,   4,  16, 16, 0, 0, NOW, NOW, 0, 0, ORG),
    Zerg_Egg              (Z,   1,   1,    1, 0,  0,  200,   0, 10, M, 0,     4,  32, 32, 0, 0, NOW, NOW, 0, 0, ORG),
    Zerg_Drone            (Z,  50,   0,  300, 2,  0,   40,   0,  0, S, 4.92,  7,  23, 23, 0, 0, Spines, NOW, 1, 0, ORG | WRK | BUR),
    Zerg_Zergling         (Z,  50,   0,  420, 1,  0,   35,   0,  0, S, 5.49,  5,  16, 16, 0, 0, Claws, NOW, 1, 0, ORG | BUR | TWO),
    Zerg_Hydralisk        (Z,  75,  25,  420, 2,  0,   80,   0,  0, M, 3.66,  6,  21, 23, 0, 0, Needle_Spines, Needle_Spines, 1, 1, ORG | BUR),
    Zerg_Lurker_Egg       (Z,   1,   1,    1, 0,  0,  200,   0, 10, M, 0,     4,  32, 32, 0, 0, NOW, NOW, 0, 0, ORG),
    Zerg_Lurker           (Z,  50, 100,  600, 4,  0,  125,   0,  1, L, 5.82,  8,  32, 32, 0, 0, Subterranean_Spines, NOW, 1, 0, ORG | BUR),
    Zerg_Overlord         (Z, 100,   0,  600, 0, 16,  200,   0,  0, L, 0.83,  9,  50, 50, 0, 0, NOW, NOW, 0, 0, ORG | FLY | DET),
    Zerg_Mutalisk         (Z, 100, 100,  600, 4,  0,  120,   0,  0, S, 6.67,  7,  44, 44, 0, 0, Glave_Wurm, Glave_Wurm, 1, 1, ORG | FLY),
    Zerg_Cocoon           (Z,   1,   1,    1, 0,  0,  200,   0, 10, L, 0,     4,  32, 32, 0, 0, NOW, NOW, 0, 0, ORG | FLY),
    Zerg_Guardian         (Z,  50, 100,  600, 4,  0,  150,   0,  2, L, 2.5,  11,  44, 44, 0, 0, Acid_Spore, NOW, 1, 0, ORG | FLY),
    Zerg_Devourer         (Z, 150,  50,  600, 4,  0,  250,   0,  2, L, 5.0,  10,  44, 44, 0, 0, NOW, Corrosive_Acid, 0, 1, ORG | FLY),
    Zerg_Scourge          (Z,  25,  75,  450, 1,  0,   25,   0,  0, S, 6.67,  5,  24, 24, 0, 0, NOW, Suicide_Scourge, 0, 1, ORG | FLY | TWO),
    Zerg_Queen            (Z, 100, 100,  750, 4,  0,  120,   0,  0, M, 6.67, 10,  48, 48, 0, 0, NOW, NOW, 0, 0, ORG | FLY | CAST),
    Zerg_Broodling        (Z,   1,   1,    1, 0,  0,   30,   0,  0, S, 6.0,   5,  19, 19, 0, 0, Toxic_Spores, NOW, 1, 0, ORG),
    Zerg_Infested_Terran  (Z, 100,  50,  600, 2,  0,   60,   0,  0, S, 5.82,  5,  17, 20, 0, 0, Suicide_Infested_Terran, NOW, 1, 0, ORG | BUR),
    Zerg_Defiler          (Z,  50, 150,  750, 4,  0,   80,   0,  1, M, 4.0,  10,  27, 25, 0, 0, NOW, NOW, 0, 0, ORG | CAST | BUR),
    Zerg_Ultralisk        (Z, 200, 200,  900, 8,  0,  400,   0,  1, L, 5.12,  7,  38, 32, 0, 0, Kaiser_Blades, NOW, 1, 0, ORG),

    // ================= Zerg buildings
    Zerg_Hatchery         (Z, 300,   0, 1800, 0,  2, 1250,   0,  1, L, 0,     9,  99, 65, 4, 3, NOW, NOW, 0, 0, BLD | ORG | DEP),
    Zerg_Lair             (Z, 150, 100, 1500, 0,  2, 1800,   0,  1, L, 0,    10,  99, 65, 4, 3, NOW, NOW, 0, 0, BLD | ORG | DEP),
    Zerg_Hive             (Z, 200, 150, 1800, 0,  2, 2500,   0,  1, L, 0,    11,  99, 65, 4, 3, NOW, NOW, 0, 0, BLD | ORG | DEP),
    Zerg_Creep_Colony     (Z,  75,   0,  300, 0,  0,  400,   0,  0, L, 0,    10,  48, 48, 2, 2, NOW, NOW, 0, 0, BLD | ORG),
    Zerg_Sunken_Colony    (Z,  50,   0,  300, 0,  0,  300,   0,  2, L, 0,    10,  48, 48, 2, 2, Subterranean_Tentacle, NOW, 1, 0, BLD | ORG),
    Zerg_Spore_Colony     (Z,  50,   0,  300, 0,  0,  400,   0,  0, L, 0,    10,  48, 48, 2, 2, NOW, Seeker_Spores, 0, 1, BLD | ORG | DET),
    Zerg_Extractor        (Z,  50,   0,  600, 0,  0,  750,   0,  1, L, 0,     7, 128, 64, 4, 2, NOW, NOW, 0, 0, BLD | ORG | REF),
    Zerg_Spawning_Pool    (Z, 200,   0, 1200, 0,  0,  750,   0,  1, L, 0,     8,  77, 47, 3, 2, NOW, NOW, 0, 0, BLD | ORG),
    Zerg_Evolution_Chamber(Z,  75,   0,  600, 0,  0,  750,   0,  1, L, 0,     8,  77, 53, 3, 2, NOW, NOW, 0, 0, BLD | ORG),
    Zerg_Hydralisk_Den    (Z, 100,  50,  600, 0,  0,  850,   0,  1, L, 0,     8,  81, 57, 3, 2, NOW, NOW, 0, 0, BLD | ORG),
    Zerg_Spire            (Z, 200, 150, 1800, 0,  0,  600,   0,  1, L, 0,     8,  57, 57, 2, 2, NOW, NOW, 0, 0, BLD | ORG),
    Zerg_Greater_Spire    (Z, 100, 150, 1800, 0,  0, 1000,   0,  1, L, 0,     8,  57, 57, 2, 2, NOW, NOW, 0, 0, BLD | ORG),
    Zerg_Queens_Nest      (Z, 150, 100,  900, 0,  0,  850,   0,  1, L, 0,     8,  71, 57, 3, 2, NOW, NOW, 0, 0, BLD | ORG),
    Zerg_Nydus_Canal      (Z, 150,   0,  600, 0,  0,  250,   0,  1, L, 0,     8,  64, 64, 2, 2, NOW, NOW, 0, 0, BLD | ORG),
    Zerg_Ultralisk_Cavern (Z, 150, 200, 1200, 0,  0,  600,   0,  1, L, 0,     8,  73, 64, 3, 2, NOW, NOW, 0, 0, BLD | ORG),
    Zerg_Defiler_Mound    (Z, 100, 100,  900, 0,  0,  850,   0,  1, L, 0,     8,  97, 37, 4, 2, NOW, NOW, 0, 0, BLD | ORG),
    Zerg_Infested_Command_Center(Z, 1, 1, 1800, 0, 0, 1500,  0,  1, L, 0,    10, 117, 83, 4, 3, NOW, NOW, 0, 0, BLD | ORG),

    // ================= Terran units
    Terran_SCV            (T,  50,   0,  300, 2,  0,   60,   0,  0, S, 4.92,  7,  23, 23, 0, 0, Fusion_Cutter, NOW, 1, 0, ORG | MEC | WRK),
    Terran_Marine         (T,  50,   0,  360, 2,  0,   40,   0,  0, S, 4.0,   7,  17, 20, 0, 0, Gauss_Rifle, Gauss_Rifle, 1, 1, ORG),
    Terran_Firebat        (T,  50,  25,  360, 2,  0,   50,   0,  1, S, 4.0,   7,  23, 22, 0, 0, Flame_Thrower, NOW, 2, 0, ORG),
    Terran_Medic          (T,  50,  25,  450, 2,  0,   60,   0,  1, S, 4.0,   9,  17, 20, 0, 0, NOW, NOW, 0, 0, ORG | CAST),
    Terran_Ghost          (T,  25,  75,  750, 2,  0,   45,   0,  0, S, 4.0,   9,  15, 22, 0, 0, C_10_Canister_Rifle, C_10_Canister_Rifle, 1, 1, ORG | CAST | CLK),
    Terran_Vulture        (T,  75,   0,  450, 4,  0,   80,   0,  0, M, 6.4,   8,  32, 32, 0, 0, Fragmentation_Grenade, NOW, 1, 0, MEC),
    Terran_Vulture_Spider_Mine(T, 1, 0,    1, 0,  0,   20,   0,  0, S, 16.0,  3,  15, 15, 0, 0, Spider_Mines, NOW, 1, 0, 0),
    Terran_Siege_Tank_Tank_Mode (T, 150, 100, 750, 4, 0, 150, 0,  1, L, 4.0,  10,  32, 32, 0, 0, Arclite_Cannon, NOW, 1, 0, MEC),
    Terran_Siege_Tank_Siege_Mode(T, 150, 100, 750, 4, 0, 150, 0,  1, L, 0,    10,  32, 32, 0, 0, Arclite_Shock_Cannon, NOW, 1, 0, MEC),
    Terran_Goliath        (T, 100,  50,  600, 4,  0,  125,   0,  1, L, 4.57,  8,  24, 32, 0, 0, Twin_Autocannons, Hellfire_Missile_Pack, 1, 2, MEC),
    Terran_Wraith         (T, 150, 100,  900, 4,  0,  120,   0,  0, L, 6.67,  7,  38, 30, 0, 0, Burst_Lasers, Gemini_Missiles, 1, 1, MEC | FLY | CAST | CLK),
    Terran_Dropship       (T, 100, 100,  750, 4,  0,  150,   0,  1, L, 5.47,  8,  49, 37, 0, 0, NOW, NOW, 0, 0, MEC | FLY),
    Terran_Science_Vessel (T, 100, 225, 1200, 4,  0,  200,   0,  1, L, 5.0,  10,  65, 50, 0, 0, NOW, NOW, 0, 0, MEC | FLY | DET | CAST),
    Terran_Valkyrie       (T, 250, 125,  750, 6,  0,  200,   0,  2, L, 6.6,   8,  49, 37, 0, 0, NOW, Halo_Rockets, 0, 4, MEC | FLY),
    Terran_Battlecruiser  (T, 400, 300, 2000, 12, 0,  500,   0,  3, L, 2.5,  11,  75, 59, 0, 0, ATS_Laser_Battery, ATA_Laser_Battery, 1, 1, MEC | FLY | CAST),
    Terran_Nuclear_Missile(T, 200, 200, 1500, 16, 0,  100,   0,  0, I, 33.33, 3, 15, 29, 0, 0, NOW, NOW, 0, 0, FLY),

    // ================= Terran buildings
    Terran_Command_Center (T, 400,   0, 1800, 0, 20, 1500,   0,  1, L, 0,    10, 117, 83, 4, 3, NOW, NOW, 0, 0, BLD | MEC | DEP),
    Terran_Comsat_Station (T,  50,  50,  600, 0,  0,  500,   0,  1, L, 0,    10,  69, 42, 2, 2, NOW, NOW, 0, 0, BLD | MEC | ADD | CAST),
    Terran_Nuclear_Silo   (T, 100, 100, 1200, 0,  0,  600,   0,  1, L, 0,     8,  69, 42, 2, 2, NOW, NOW, 0, 0, BLD | MEC | ADD),
    Terran_Supply_Depot   (T, 100,   0,  600, 0, 16,  500,   0,  1, L, 0,     8,  77, 49, 3, 2, NOW, NOW, 0, 0, BLD | MEC),
    Terran_Refinery       (T, 100,   0,  600, 0,  0,  750,   0,  1, L, 0,     8, 113, 64, 4, 2, NOW, NOW, 0, 0, BLD | MEC | REF),
    Terran_Barracks       (T, 150,   0, 1200, 0,  0, 1000,   0,  1, L, 0,     8, 105, 73, 4, 3, NOW, NOW, 0, 0, BLD | MEC),
    Terran_Engineering_Bay(T, 125,   0,  900, 0,  0,  850,   0,  1, L, 0,     8,  97, 61, 4, 3, NOW, NOW, 0, 0, BLD | MEC),
    Terran_Bunker         (T, 100,   0,  450, 0,  0,  350,   0,  1, L, 0,    10,  65, 41, 3, 2, NOW, NOW, 0, 0, BLD | MEC),
    Terran_Missile_Turret (T,  75,   0,  450, 0,  0,  200,   0,  0, L, 0,    11,  33, 49, 2, 2, NOW, Longbolt_Missile, 0, 1, BLD | MEC | DET),
    Terran_Academy        (T, 150,   0, 1200, 0,  0,  600,   0,  1, L, 0,     8,  85, 57, 3, 2, NOW, NOW, 0, 0, BLD | MEC),
    Terran_Factory        (T, 200, 100, 1200, 0,  0, 1250,   0,  1, L, 0,     8, 113, 81, 4, 3, NOW, NOW, 0, 0, BLD | MEC),
    Terran_Machine_Shop   (T,  50,  50,  600, 0,  0,  750,   0,  1, L, 0,     8,  71, 49, 2, 2, NOW, NOW, 0, 0, BLD | MEC | ADD),
    Terran_Armory         (T, 100,  50, 1200, 0,  0,  750,   0,  1, L, 0,     8,  96, 55, 3, 2, NOW, NOW, 0, 0, BLD | MEC),
    Terran_Starport       (T, 150, 100, 1050, 0,  0, 1300,   0,  1, L, 0,    10,  97, 79, 4, 3, NOW, NOW, 0, 0, BLD | MEC),
    Terran_Control_Tower  (T,  50,  50,  600, 0,  0,  500,   0,  1, L, 0,     8,  76, 47, 2, 2, NOW, NOW, 0, 0, BLD | MEC | ADD),
    Terran_Science_Facility(T, 100, 150, 900, 0,  0,  850,   0,  1, L, 0,    10,  97, 77, 4, 3, NOW, NOW, 0, 0, BLD | MEC),
    Terran_Physics_Lab    (T,  50,  50,  600, 0,  0,  600,   0,  1, L, 0,     8,  76, 47, 2, 2, NOW, NOW, 0, 0, BLD | MEC | ADD),
    Terran_Covert_Ops     (T,  50,  50,  600, 0,  0,  750,   0,  1, L, 0,     8,  76, 47, 2, 2, NOW, NOW, 0, 0, BLD | MEC | ADD),

    // ================= Protoss units
    Protoss_Probe         (P,  50,   0,  300, 2,  0,   20,  20,  0, S, 4.92,  8,  23, 23, 0, 0, Particle_Beam, NOW, 1, 0, MEC | WRK),
    Protoss_Zealot        (P, 100,   0,  600, 4,  0,  100,  60,  1, S, 4.0,   7,  23, 19, 0, 0, Psi_Blades, NOW, 2, 0, ORG),
    Protoss_Dragoon       (P, 125,  50,  750, 4,  0,  100,  80,  1, L, 5.0,   8,  32, 32, 0, 0, Phase_Disruptor, Phase_Disruptor, 1, 1, MEC),
    Protoss_High_Templar  (P,  50, 150,  750, 4,  0,   40,  40,  0, S, 3.2,   7,  24, 24, 0, 0, NOW, NOW, 0, 0, ORG | CAST),
    Protoss_Dark_Templar  (P, 125, 100,  750, 4,  0,   80,  40,  1, S, 4.92,  7,  24, 26, 0, 0, Warp_Blades, NOW, 1, 0, ORG | PCLK),
    Protoss_Archon        (P, 100, 300,  300, 8,  0,   10, 350,  0, L, 4.92,  8,  32, 32, 0, 0, Psionic_Shockwave, Psionic_Shockwave, 1, 1, 0),
    Protoss_Dark_Archon   (P, 250, 200,  300, 8,  0,   25, 200,  1, L, 4.92, 10,  32, 32, 0, 0, NOW, NOW, 0, 0, CAST),
    Protoss_Shuttle       (P, 200,   0,  900, 4,  0,   80,  60,  1, L, 4.43,  8,  40, 32, 0, 0, NOW, NOW, 0, 0, MEC | FLY),
    Protoss_Reaver        (P, 200, 100, 1050, 8,  0,  100,  80,  0, L, 1.78, 10,  32, 32, 0, 0, NOW, NOW, 0, 0, MEC | ATK),
    Protoss_Scarab        (P,  15,   0,  105, 0,  0,   20,  10,  0, S, 16.0,  5,   5,  5, 0, 0, Scarab, NOW, 1, 0, 0),
    Protoss_Observer      (P,  25,  75,  600, 2,  0,   40,  20,  0, S, 3.33,  9,  32, 32, 0, 0, NOW, NOW, 0, 0, MEC | FLY | DET | PCLK),
    Protoss_Corsair       (P, 150, 100,  600, 4,  0,  100,  80,  1, M, 6.67,  9,  36, 32, 0, 0, NOW, Neutron_Flare, 0, 1, MEC | FLY | CAST),
    Protoss_Scout         (P, 275, 125, 1200, 6,  0,  150, 100,  0, L, 5.0,   8,  36, 32, 0, 0, Dual_Photon_Blasters, Anti_Matter_Missiles, 1, 2, MEC | FLY),
    Protoss_Carrier       (P, 350, 250, 2100, 12, 0,  300, 150,  4, L, 3.33, 11,  64, 64, 0, 0, NOW, NOW, 0, 0, MEC | FLY | ATK),
    Protoss_Interceptor   (P,  25,   0,  300, 0,  0,   40,  40,  0, S, 13.33, 6,  16, 16, 0, 0, Pulse_Cannon, Pulse_Cannon, 1, 1, MEC | FLY),
    Protoss_Arbiter       (P, 100, 350, 2400, 8,  0,  200, 150,  1, L, 5.0,   9,  44, 44, 0, 0, Phase_Disruptor_Cannon, Phase_Disruptor_Cannon, 1, 1, MEC | FLY | CAST),

    // ================= Protoss buildings
    Protoss_Nexus         (P, 400,   0, 1800, 0, 18,  750, 750,  1, L, 0,    11, 113, 79, 4, 3, NOW, NOW, 0, 0, BLD | DEP),
    Protoss_Pylon         (P, 100,   0,  450, 0, 16,  300, 300,  0, L, 0,     8,  33, 33, 2, 2, NOW, NOW, 0, 0, BLD),
    Protoss_Assimilator   (P, 100,   0,  600, 0,  0,  450, 450,  1, L, 0,    10,  97, 65, 4, 2, NOW, NOW, 0, 0, BLD | REF),
    Protoss_Gateway       (P, 150,   0,  900, 0,  0,  500, 500,  1, L, 0,    10,  97, 73, 4, 3, NOW, NOW, 0, 0, BLD),
    Protoss_Forge         (P, 150,   0,  600, 0,  0,  550, 550,  1, L, 0,    10,  73, 45, 3, 2, NOW, NOW, 0, 0, BLD),
    Protoss_Photon_Cannon (P, 150,   0,  750, 0,  0,  100, 100,  0, L, 0,    11,  41, 33, 2, 2, STS_Photon_Cannon, STA_Photon_Cannon, 1, 1, BLD | DET),
    Protoss_Shield_Battery(P, 100,   0,  450, 0,  0,  200, 200,  1, L, 0,    10,  65, 33, 3, 2, NOW, NOW, 0, 0, BLD | CAST),
    Protoss_Cybernetics_Core(P, 200, 0,  900, 0,  0,  500, 500,  1, L, 0,    10,  81, 49, 3, 2, NOW, NOW, 0, 0, BLD),
    Protoss_Citadel_of_Adun(P, 150, 100, 900, 0,  0,  450, 450,  1, L, 0,    10,  65, 49, 3, 2, NOW, NOW, 0, 0, BLD),
    Protoss_Templar_Archives(P, 150, 200, 900, 0, 0,  500, 500,  1, L, 0,    10,  65, 49, 3, 2, NOW, NOW, 0, 0, BLD),
    Protoss_Robotics_Facility(P, 200, 200, 1200, 0, 0, 500, 500, 1, L, 0,    10,  77, 37, 3, 2, NOW, NOW, 0, 0, BLD),
    Protoss_Robotics_Support_Bay(P, 150, 100, 450, 0, 0, 450, 450, 1, L, 0,  10,  65, 53, 3, 2, NOW, NOW, 0, 0, BLD),
    Protoss_Observatory   (P,  50, 100,  450, 0,  0,  250, 250,  1, L, 0,    10,  89, 45, 3, 2, NOW, NOW, 0, 0, BLD),
    Protoss_Stargate      (P, 150, 150, 1050, 0,  0,  600, 600,  1, L, 0,    10,  97, 73, 4, 3, NOW, NOW, 0, 0, BLD),
    Protoss_Fleet_Beacon  (P, 300, 200,  900, 0,  0,  500, 500,  1, L, 0,    10,  88, 57, 3, 2, NOW, NOW, 0, 0, BLD),
    Protoss_Arbiter_Tribunal(P, 200, 150, 900, 0, 0,  500, 500,  1, L, 0,    10,  89, 57, 3, 2, NOW, NOW, 0, 0, BLD),

    // ================= Neutral
    Resource_Mineral_Field  (N, 1, 1, 1, 0, 0, 100000, 0, 0, I, 0, 9,  64, 32, 2, 1, NOW, NOW, 0, 0, BLD),
    Resource_Vespene_Geyser (N, 1, 1, 1, 0, 0, 100000, 0, 0, I, 0, 9, 128, 64, 4, 2, NOW, NOW, 0, 0, BLD),

    // ================= Pseudo-types
    None   (N,              0, 0, 0, 0, 0, 0, 0, 0, UnitSizeType.None,    0, 0, 0, 0, 0, 0, NOW, NOW, 0, 0, 0),
    Unknown(Race.Unknown,   0, 0, 0, 0, 0, 0, 0, 0, UnitSizeType.Unknown, 0, 0, 0, 0, 0, 0, NOW, NOW, 0, 0, 0);

    /** Shorthands for the table above; a nested class so the constants may name them. */
    static final class F {
        static final Race Z = Race.Zerg, T = Race.Terran, P = Race.Protoss, N = Race.None;
        static final UnitSizeType S = UnitSizeType.Small, M = UnitSizeType.Medium, L = UnitSizeType.Large,
                I = UnitSizeType.Independent;
        static final WeaponType NOW = WeaponType.None;
        static final int BLD = 1, WRK = 1 << 1, FLY = 1 << 2, DET = 1 << 3, ORG = 1 << 4, MEC = 1 << 5,
                CAST = 1 << 6, CLK = 1 << 7, PCLK = 1 << 8, BUR = 1 << 9, TWO = 1 << 10, REF = 1 << 11,
                DEP = 1 << 12, ADD = 1 << 13,
                /** Attacks through a child unit (Reaver's Scarabs, Carrier's Interceptors): no weapon of its own. */
                ATK = 1 << 14;
        private F() {}
    }

    /**
     * The id here is the constant's position in this enum, so Zerg_Larva gets 0 in this stub;
     * BWAPI numbers its unit types in its own order, where Terran_Marine is 0, so ids from this
     * stub do not match BWAPI's.
     */
    public final int id = ordinal();

    private final Race race;
    private final int minerals, gas, buildTime, supplyRequired, supplyProvided, hp, shields, armor,
            sight, width, height, tileWidth, tileHeight, groundHits, airHits, flags;
    private final UnitSizeType size;
    private final double speed;
    private final WeaponType groundWeapon, airWeapon;

    // Filled once by the static block below; the table above cannot name later constants.
    private Pair<UnitType, Integer> whatBuilds;
    private Map<UnitType, Integer> requiredUnits = Collections.emptyMap();
    private TechType requiredTech;

    UnitType(Race race, int minerals, int gas, int buildTime, int supplyRequired, int supplyProvided,
             int hp, int shields, int armor, UnitSizeType size, double speed, int sightTiles,
             int width, int height, int tileWidth, int tileHeight,
             WeaponType groundWeapon, WeaponType airWeapon, int groundHits, int airHits, int flags) {
        this.race = race;
        this.minerals = minerals;
        this.gas = gas;
        this.buildTime = buildTime;
        this.supplyRequired = supplyRequired;
        this.supplyProvided = supplyProvided;
        this.hp = hp;
        this.shields = shields;
        this.armor = armor;
        this.size = size;
        this.speed = speed;
        this.sight = sightTiles * 32;
        this.width = width;
        this.height = height;
        this.tileWidth = tileWidth > 0 ? tileWidth : Math.max(1, (width + 31) / 32);
        this.tileHeight = tileHeight > 0 ? tileHeight : Math.max(1, (height + 31) / 32);
        this.groundWeapon = groundWeapon;
        this.airWeapon = airWeapon;
        this.groundHits = groundHits;
        this.airHits = airHits;
        this.flags = flags;
    }

    public Race getRace() { return race; }
    public int mineralPrice() { return minerals; }
    public int gasPrice() { return gas; }
    /** Frames. */
    public int buildTime() { return buildTime; }
    /** Half supply units, per unit (a Zergling egg takes twice this). */
    public int supplyRequired() { return supplyRequired; }
    /** Half supply units. */
    public int supplyProvided() { return supplyProvided; }
    public int maxHitPoints() { return hp; }
    public int maxShields() { return shields; }
    public int armor() { return armor; }
    public UnitSizeType size() { return size; }
    /** Pixels per frame, before speed upgrades. */
    public double topSpeed() { return speed; }
    /** Pixels. */
    public int sightRange() { return sight; }
    public int tileWidth() { return tileWidth; }
    public int tileHeight() { return tileHeight; }
    /** Pixels. */
    public int width() { return width; }
    /** Pixels. */
    public int height() { return height; }
    public WeaponType groundWeapon() { return groundWeapon; }
    public WeaponType airWeapon() { return airWeapon; }
    /** Hits one ground attack lands (a Zealot swings twice). */
    public int maxGroundHits() { return groundHits; }
    public int maxAirHits() { return airHits; }
    /** True with a weapon, and for the Reaver and Carrier, which attack through Scarabs and Interceptors. */
    public boolean canAttack() {
        return groundWeapon != WeaponType.None || airWeapon != WeaponType.None || has(ATK);
    }
    public boolean isBuilding() { return has(BLD); }
    public boolean isWorker() { return has(WRK); }
    public boolean isFlyer() { return has(FLY); }
    public boolean isDetector() { return has(DET); }
    public boolean isOrganic() { return has(ORG); }
    public boolean isMechanical() { return has(MEC); }
    public boolean isSpellcaster() { return has(CAST); }
    /** Can cloak by its own ability (Ghost, Wraith). */
    public boolean isCloakable() { return has(CLK); }
    /** Always cloaked (Dark Templar, Observer). */
    public boolean hasPermanentCloak() { return has(PCLK); }
    public boolean isBurrowable() { return has(BUR); }
    /** Zergling and Scourge: one egg, one price, two units. */
    public boolean isTwoUnitsInOneEgg() { return has(TWO); }
    public boolean isRefinery() { return has(REF); }
    public boolean isResourceDepot() { return has(DEP); }
    public boolean isAddon() { return has(ADD); }
    /**
     * This method and the six below it always return false in this stub. That holds for every
     * constant here, since the enum lists no heroes, special buildings, beacons, flag beacons,
     * powerups, critters or spell types. BWAPI's UnitType includes such types and returns true for
     * them, so these checks never pick out anything here.
     */
    public boolean isHero() { return false; }
    public boolean isSpecialBuilding() { return false; }
    public boolean isBeacon() { return false; }
    public boolean isFlagBeacon() { return false; }
    public boolean isPowerup() { return false; }
    public boolean isCritter() { return false; }
    public boolean isSpell() { return false; }

    /** The type that makes this one and how many of it are used up or busy: a Zergling comes from
     *  (Larva, 1), an Archon from (High Templar, 2), a Marine from (Barracks, 1); (None, 0) if nothing. */
    public Pair<UnitType, Integer> whatBuilds() { return whatBuilds; }

    /** Everything that must exist to make this type, the producer included, with counts. Unmodifiable. */
    public Map<UnitType, Integer> requiredUnits() { return requiredUnits; }

    /** Tech that must be researched first (Lurker: Lurker Aspect), else {@code TechType.None}. */
    public TechType requiredTech() { return requiredTech; }

    /** The upgrade that adds to this type's armour, or {@code UpgradeType.None} (buildings, resources). */
    public UpgradeType armorUpgrade() {
        if (has(BLD) || race == Race.None || race == Race.Unknown) return UpgradeType.None;
        boolean air = has(FLY);
        if (race == Race.Zerg) return air ? UpgradeType.Zerg_Flyer_Carapace : UpgradeType.Zerg_Carapace;
        if (race == Race.Protoss) return air ? UpgradeType.Protoss_Air_Armor : UpgradeType.Protoss_Ground_Armor;
        if (air) return UpgradeType.Terran_Ship_Plating;
        return has(ORG) ? UpgradeType.Terran_Infantry_Armor : UpgradeType.Terran_Vehicle_Plating;
    }

    private boolean has(int flag) { return (flags & flag) != 0; }

    // ---- who makes what, and what it needs ----------------------------------------------------

    /** Records that {@code t} is made from {@code count} of {@code by} and also needs each of {@code needs}. */
    private static void make(UnitType t, UnitType by, int count, UnitType... needs) {
        t.whatBuilds = new Pair<>(by, count);
        Map<UnitType, Integer> m = new LinkedHashMap<>();
        m.put(by, count);
        for (UnitType n : needs) m.put(n, 1);
        t.requiredUnits = Collections.unmodifiableMap(m);
    }

    static {
        Pair<UnitType, Integer> nothing = new Pair<>(None, 0);
        for (UnitType t : values()) {
            t.whatBuilds = nothing;
            t.requiredTech = TechType.None;
        }
        Zerg_Lurker.requiredTech = TechType.Lurker_Aspect;

        // Zerg: larva-born units, morphs, and buildings a Drone turns into.
        make(Zerg_Larva, Zerg_Hatchery, 1);
        make(Zerg_Egg, Zerg_Larva, 1);
        make(Zerg_Drone, Zerg_Larva, 1);
        make(Zerg_Zergling, Zerg_Larva, 1, Zerg_Spawning_Pool);
        make(Zerg_Hydralisk, Zerg_Larva, 1, Zerg_Hydralisk_Den);
        make(Zerg_Lurker_Egg, Zerg_Hydralisk, 1);
        make(Zerg_Lurker, Zerg_Hydralisk, 1);
        make(Zerg_Overlord, Zerg_Larva, 1);
        make(Zerg_Mutalisk, Zerg_Larva, 1, Zerg_Spire);
        make(Zerg_Cocoon, Zerg_Mutalisk, 1);
        make(Zerg_Guardian, Zerg_Mutalisk, 1, Zerg_Greater_Spire);
        make(Zerg_Devourer, Zerg_Mutalisk, 1, Zerg_Greater_Spire);
        make(Zerg_Scourge, Zerg_Larva, 1, Zerg_Spire);
        make(Zerg_Queen, Zerg_Larva, 1, Zerg_Queens_Nest);
        make(Zerg_Broodling, Zerg_Queen, 1);
        make(Zerg_Infested_Terran, Zerg_Infested_Command_Center, 1);
        make(Zerg_Defiler, Zerg_Larva, 1, Zerg_Defiler_Mound);
        make(Zerg_Ultralisk, Zerg_Larva, 1, Zerg_Ultralisk_Cavern);
        make(Zerg_Hatchery, Zerg_Drone, 1);
        make(Zerg_Lair, Zerg_Hatchery, 1, Zerg_Spawning_Pool);
        make(Zerg_Hive, Zerg_Lair, 1, Zerg_Queens_Nest);
        make(Zerg_Creep_Colony, Zerg_Drone, 1);
        make(Zerg_Sunken_Colony, Zerg_Creep_Colony, 1, Zerg_Spawning_Pool);
        make(Zerg_Spore_Colony, Zerg_Creep_Colony, 1, Zerg_Evolution_Chamber);
        make(Zerg_Extractor, Zerg_Drone, 1);
        make(Zerg_Spawning_Pool, Zerg_Drone, 1);
        make(Zerg_Evolution_Chamber, Zerg_Drone, 1);
        make(Zerg_Hydralisk_Den, Zerg_Drone, 1, Zerg_Spawning_Pool);
        make(Zerg_Spire, Zerg_Drone, 1, Zerg_Lair);
        make(Zerg_Greater_Spire, Zerg_Spire, 1, Zerg_Hive);
        make(Zerg_Queens_Nest, Zerg_Drone, 1, Zerg_Lair);
        make(Zerg_Nydus_Canal, Zerg_Drone, 1, Zerg_Hive);
        make(Zerg_Ultralisk_Cavern, Zerg_Drone, 1, Zerg_Hive);
        make(Zerg_Defiler_Mound, Zerg_Drone, 1, Zerg_Hive);
        make(Zerg_Infested_Command_Center, Terran_Command_Center, 1);

        // Terran: units from production buildings, add-ons from their parent, buildings from an SCV.
        make(Terran_SCV, Terran_Command_Center, 1);
        make(Terran_Marine, Terran_Barracks, 1);
        make(Terran_Firebat, Terran_Barracks, 1, Terran_Academy);
        make(Terran_Medic, Terran_Barracks, 1, Terran_Academy);
        make(Terran_Ghost, Terran_Barracks, 1, Terran_Academy, Terran_Covert_Ops);
        make(Terran_Vulture, Terran_Factory, 1);
        make(Terran_Vulture_Spider_Mine, Terran_Vulture, 1);
        make(Terran_Siege_Tank_Tank_Mode, Terran_Factory, 1, Terran_Machine_Shop);
        make(Terran_Siege_Tank_Siege_Mode, Terran_Factory, 1, Terran_Machine_Shop);
        make(Terran_Goliath, Terran_Factory, 1, Terran_Armory);
        make(Terran_Wraith, Terran_Starport, 1);
        make(Terran_Dropship, Terran_Starport, 1, Terran_Control_Tower);
        make(Terran_Science_Vessel, Terran_Starport, 1, Terran_Control_Tower, Terran_Science_Facility);
        make(Terran_Valkyrie, Terran_Starport, 1, Terran_Control_Tower, Terran_Armory);
        make(Terran_Battlecruiser, Terran_Starport, 1, Terran_Control_Tower, Terran_Physics_Lab);
        make(Terran_Nuclear_Missile, Terran_Nuclear_Silo, 1);
        make(Terran_Command_Center, Terran_SCV, 1);
        make(Terran_Comsat_Station, Terran_Command_Center, 1, Terran_Academy);
        make(Terran_Nuclear_Silo, Terran_Command_Center, 1, Terran_Covert_Ops);
        make(Terran_Supply_Depot, Terran_SCV, 1);
        make(Terran_Refinery, Terran_SCV, 1);
        make(Terran_Barracks, Terran_SCV, 1, Terran_Command_Center);
        make(Terran_Engineering_Bay, Terran_SCV, 1, Terran_Command_Center);
        make(Terran_Bunker, Terran_SCV, 1, Terran_Barracks);
        make(Terran_Missile_Turret, Terran_SCV, 1, Terran_Engineering_Bay);
        make(Terran_Academy, Terran_SCV, 1, Terran_Barracks);
        make(Terran_Factory, Terran_SCV, 1, Terran_Barracks);
        make(Terran_Machine_Shop, Terran_Factory, 1);
        make(Terran_Armory, Terran_SCV, 1, Terran_Factory);
        make(Terran_Starport, Terran_SCV, 1, Terran_Factory);
        make(Terran_Control_Tower, Terran_Starport, 1);
        make(Terran_Science_Facility, Terran_SCV, 1, Terran_Starport);
        make(Terran_Physics_Lab, Terran_Science_Facility, 1);
        make(Terran_Covert_Ops, Terran_Science_Facility, 1);

        // Protoss: units from gateways, robotics and stargates; buildings warped in by a Probe.
        make(Protoss_Probe, Protoss_Nexus, 1);
        make(Protoss_Zealot, Protoss_Gateway, 1);
        make(Protoss_Dragoon, Protoss_Gateway, 1, Protoss_Cybernetics_Core);
        make(Protoss_High_Templar, Protoss_Gateway, 1, Protoss_Templar_Archives);
        make(Protoss_Dark_Templar, Protoss_Gateway, 1, Protoss_Templar_Archives);
        make(Protoss_Archon, Protoss_High_Templar, 2);
        make(Protoss_Dark_Archon, Protoss_Dark_Templar, 2);
        make(Protoss_Shuttle, Protoss_Robotics_Facility, 1);
        make(Protoss_Reaver, Protoss_Robotics_Facility, 1, Protoss_Robotics_Support_Bay);
        make(Protoss_Scarab, Protoss_Reaver, 1);
        make(Protoss_Observer, Protoss_Robotics_Facility, 1, Protoss_Observatory);
        make(Protoss_Corsair, Protoss_Stargate, 1);
        make(Protoss_Scout, Protoss_Stargate, 1);
        make(Protoss_Carrier, Protoss_Stargate, 1, Protoss_Fleet_Beacon);
        make(Protoss_Interceptor, Protoss_Carrier, 1);
        make(Protoss_Arbiter, Protoss_Stargate, 1, Protoss_Arbiter_Tribunal);
        make(Protoss_Nexus, Protoss_Probe, 1);
        make(Protoss_Pylon, Protoss_Probe, 1);
        make(Protoss_Assimilator, Protoss_Probe, 1);
        make(Protoss_Gateway, Protoss_Probe, 1, Protoss_Nexus);
        make(Protoss_Forge, Protoss_Probe, 1, Protoss_Nexus);
        make(Protoss_Photon_Cannon, Protoss_Probe, 1, Protoss_Forge);
        make(Protoss_Shield_Battery, Protoss_Probe, 1, Protoss_Gateway);
        make(Protoss_Cybernetics_Core, Protoss_Probe, 1, Protoss_Gateway);
        make(Protoss_Citadel_of_Adun, Protoss_Probe, 1, Protoss_Cybernetics_Core);
        make(Protoss_Templar_Archives, Protoss_Probe, 1, Protoss_Citadel_of_Adun);
        make(Protoss_Robotics_Facility, Protoss_Probe, 1, Protoss_Cybernetics_Core);
        make(Protoss_Robotics_Support_Bay, Protoss_Probe, 1, Protoss_Robotics_Facility);
        make(Protoss_Observatory, Protoss_Probe, 1, Protoss_Robotics_Facility);
        make(Protoss_Stargate, Protoss_Probe, 1, Protoss_Cybernetics_Core);
        make(Protoss_Fleet_Beacon, Protoss_Probe, 1, Protoss_Stargate);
        make(Protoss_Arbiter_Tribunal, Protoss_Probe, 1, Protoss_Stargate, Protoss_Templar_Archives);
    }
}
