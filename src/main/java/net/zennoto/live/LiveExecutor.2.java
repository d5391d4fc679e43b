package net.zennoto.live;

import bwapi.Game;
import bwapi.Player;
import bwapi.Position;
import bwapi.Race;
import bwapi.TilePosition;
import bwapi.Unit;
import bwapi.UnitType;

import bwem.BWEM;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zennoto.FrameClock;

public final class LiveExecutor {

  private final Game game;
  private final Player self;
  private final LiveControl live;


  /** Defensive buildings ordered but not yet standing, by site. Each one's price is
   *  held back from spendable(). */
  private final Map<TilePosition, Integer> pendingDefence = new HashMap<>();

  /** Per-unit standing orders: a route of waypoints walked leg by leg, the micro
   *  policy, a pending build, and stuck detection. */
  private static final class Mode {
    String name;
    boolean manualControl;            // the operator has taken this unit back
    final List<Position> waypoints = new ArrayList<>();
    int leg;
    boolean attackMove, warned, preempt, acting;
    String micro = "none";
    UnitType buildType;                  // drones only: the thing being built, while an order waits on minerals
    int buildOrderFrame;                 //   ...and when it was ordered
    Position dest;                       //   ...and the building's site
    // stuck detection (a unit that cannot reach its target would otherwise walk forever)
    int lastProgressFrame;
    double lastDist = Double.MAX_VALUE;
    Position lastPos;
    int lastMoveFrame;
    boolean stuckReported;
    Mode(String name) { this.name = name; }
  }
  private final Map<Integer, Mode> modes = new LinkedHashMap<>();

  /** A queued job: a verb with its unit type, place and target, and who is doing it. */
  private static final class Task {
    final String verb;
    final UnitType what;
    final TilePosition tile;
    final Position where;
    final int targetId;
    int assignee = -1;
    int assignedFrame;
    int satisfiedCount = -1;
    TilePosition chosen;
    int affordableFrames;
    Task(String verb, UnitType what, TilePosition tile, Position where, int targetId) {
      this.verb = verb; this.what = what; this.tile = tile; this.where = where; this.targetId = targetId;
    }
  }
  private Unit expandDrone = null;
  private TilePosition expandTarget = null;
  private int lastExpansionFrame = -100000;
  private Unit expansionBuilder = null;

  private static final boolean EXPAND_RESERVE = !"false"
      .equalsIgnoreCase(System.getProperty("basilbot.expandReserve", "true"));
  private int supplyReserveFrame = -100000;
  private Task reservedTask = null;

  private static final boolean LURKER_MICRO = !"false"
      .equalsIgnoreCase(System.getProperty("basilbot.lurkerMicro", "true"));
  private static final boolean HOME_DEFENSE = !"false"
      .equalsIgnoreCase(System.getProperty("basilbot.homeDefense", "true"));

  private final Set<TilePosition> sporeTiles = new HashSet<>();
  private BWEM bwem;

  /** A unit within this of its target has arrived. */
  private static final int ARRIVED = 160;

  /** Spendable minerals for a task, counting back its own reservation. */
  private int spendableFor(Task t) { return spendable() + (t == reservedTask ? t.what.mineralPrice() : 0); }

  /** Minerals left once the reserved task, pending defence, a recent Overlord and the
   *  expansion fund are set aside. */
  private int spendable() {
    int m = self.minerals();
    // The reserved task's price comes off the bank here; spendableFor adds it back for that task
    // alone, so only the reserved job may spend it.
    if (reservedTask != null) m -= reservedTask.what.mineralPrice();
    UnitType placedDefence = kit.defencePrerequisite() != null ? kit.defencePrerequisite() : kit.defence();
    // Every pending defence site holds back one price. When the kit has a prerequisite it is that
    // building's price that is held, since it is what gets placed first.
    if (placedDefence != null) m -= placedDefence.mineralPrice() * pendingDefence.size();
    // For 48 frames after a supply reservation, one Overlord's price stays held so other spending
    // cannot take the minerals it needs.
    if (game.getFrameCount() - supplyReserveFrame < 48) m -= UnitType.Zerg_Overlord.mineralPrice();
    // The base price is held while a drone is walking to an expansion target, or while a recently
    // sent builder is still a worker.
    if (EXPAND_RESERVE && ((expandTarget != null && expandDrone != null) || expansionPending()))
      m -= kit.mainBase().mineralPrice();
    return m;
  }

  /** An expansion builder was sent recently and is still a worker, so its base is
   *  not yet paid for. */
  private boolean expansionPending() {
    // Once the builder has morphed it is no longer a worker, and the base counts as paid. After
    // 480 frames the hold lapses even if the builder is still a worker.
    return expansionBuilder != null && expansionBuilder.exists() && expansionBuilder.getType() == kit.worker()
        && game.getFrameCount() - lastExpansionFrame < 480;
  }

  private static final Set<String> MOVEMENT_VERBS = new HashSet<>(Arrays.asList(
      "move", "attack", "raid", "tour", "patrol", "guard", "gather"));

  private final RaceKit kit;
  private UnitLedger ledger;
  private final Micro micro;

  public LiveExecutor(Game game, Player self, LiveControl live, BWEM bwem, RaceKit kit) {
    this.game = game; this.self = self; this.live = live;
    this.bwem = bwem;
    this.kit = kit;
    this.micro = new Micro(game, self);
  }
  public void setLedger(UnitLedger l) { this.ledger = l; micro.setLedger(l); }
  private void logOrder(Unit u, String what) { if (ledger != null) ledger.order(u.getID(), what); }

  public void tick() {
    // One pass over our units, sorted into the lists below.
    publishMap();
    FrameClock.section("publishMap");
    List<Unit> larvae = new ArrayList<>();
    List<Unit> idleDrones = new ArrayList<>();
    List<Unit> allDrones = new ArrayList<>();
    List<Unit> army = new ArrayList<>();
    Unit extractor = null, pool = null, den = null, hatch = null;
    for (Unit u : self.getUnits()) {
      UnitType t = u.getType();
      if (t == UnitType.Zerg_Larva) larvae.add(u);
      else if (t == kit.worker()) {
        allDrones.add(u);
        if (u.isIdle()) idleDrones.add(u);
      }
      else if (t == kit.refinery() && u.isCompleted()) extractor = u;
      else if (t == UnitType.Zerg_Spawning_Pool && u.isCompleted()) pool = u;
      else if (t == UnitType.Zerg_Hydralisk_Den && u.isCompleted()) den = u;
      else if (kit.isBase(t) && Bases.ready(u)) { if (hatch == null) hatch = u; }
      else if (kit.isCombat(t)) army.add(u);
    }
    FrameClock.section("units");
    // The enemy model must observe before the rest of the frame reads it.
    live.enemy().tick();
    FrameClock.section("enemyModel");
    updateBalance();
    FrameClock.section("balance");
    if (game.getFrameCount() % 480 == 0) noteTimeline(larvae.size(), allDrones.size(), army);
    // Mechanics: mining, supply, gas, pending builds.
    cancelForPool();
    keepMining(idleDrones);
    if (live.autoSupply()) keepSupplyUp(larvae);
    if (live.autoGas()) staffGas(extractor, allDrones);
    checkPendingBuild();
    FrameClock.section("mechanics");
    manageSunkens(pool);
    manageSpores();
    FrameClock.section("defence");
    pickReservedTask();
    runStandingProduction();
    runProductionQueue(larvae, pool, den);
    runExpansion(allDrones, idleDrones);
    FrameClock.section("production");
    runScout(army);
    runWorkerScout();
    runOverlordScout();
    proxyDefense(army);
    FrameClock.section("scouts");
    applyOrders();
    runUpgrades();
    runTasks();
    assignDefaultModes();
    runModes();
    FrameClock.section("orders+modes");
    // Combat micro runs first and owns every unit it acts on; commandArmy gets the rest.
    // Units the operator owns are skipped.
    micro.beginFrame();
    Position rally = null;
    boolean rallyResolved = false;
    List<Unit> autopilot = new ArrayList<>();
    for (Unit u : army) {
      if (operatorOwned(u.getID())) continue;
      // A Lurker that lurkerMicro handles is finished for this frame, and neither micro nor the
      // army command touches it.
      if (u.getType() == UnitType.Zerg_Lurker && LURKER_MICRO && lurkerMicro(u)) continue;
      Mode m = modes.get(u.getID());
      String policy = m == null ? "none" : m.micro;
      if ("none".equals(policy)) { autopilot.add(u); continue; }
      // The rally point is computed lazily, at most once per frame, and only if some unit has a
      // micro policy.
      if (!rallyResolved) {
        rally = orderedAttackPoint();
        if (rally == null && "attack".equals(live.stance())) rally = enemyBase();
        rallyResolved = true;
      }
      // A unit that micro declines falls back to the army command.
      if (!micro.run(u, policy, rally)) autopilot.add(u);
    }
    FrameClock.section("micro");
    if (HOME_DEFENSE) autopilot = homeDefense(autopilot, allDrones);
    FrameClock.section("homeDefense");
    commandArmy(autopilot);
    FrameClock.section("commandArmy");
  }
  // ---------- self-manage ----------

  /** Army balance gate: holds Drones while our army is short or the front is in an
   *  emergency. On unless the property is "false". */
  private static final boolean ARMY_GATE = !"false"
      .equalsIgnoreCase(System.getProperty("basilbot.armyGate", "true"));
  private static final boolean RUSH_RESPONSE = !"false"
      .equalsIgnoreCase(System.getProperty("basilbot.rushResponse", "true"));

  private int ourArmySupply, ourUnitSupply, ourSunkens, enemyArmySupply;
  private boolean enoughArmy = true;
  private int emergencyUntil = -1;
  private int lastTrickleFrame = -100000;
  private int lastArmyNote = -100000;
  private int cachedMaxDrones = 99;

  /** Enemy ground force is at the front: army first, no Drones until it passes. */
  private boolean emergency() { return ARMY_GATE && game.getFrameCount() < emergencyUntil; }

  /** The enemy's plan reads as an early rush. */
  private boolean earlyRush() { return RUSH_RESPONSE && live.enemy().plan().isEarlyRush(); }

  /** Fraction of the known enemy ground supply our army must match. */
  private double armyRatio() { return game.enemy() != null && game.enemy().getRace() == Race.Protoss ? 0.65 : 0.75; }

  private void updateBalance() {
    int now = game.getFrameCount();
    // The balance is recomputed only every 12 frames; the fields keep their last values in
    // between.
    if (now % 12 != 0) return;
    int army = 0, sunk = 0, sunkAll = 0, hatches = 0;
    for (Unit u : self.getUnits()) {
      UnitType t = u.getType();
      if (kit.isCombat(t) && u.isCompleted()) army += t.supplyRequired();
      else if (t == kit.defence()) { sunkAll++; if (u.isCompleted()) sunk++; }
      else if (t == kit.defencePrerequisite() && t != null && !sporeTiles.contains(u.getTilePosition())) sunkAll++;
      if (kit.isBase(t)) hatches++;
    }
    ourUnitSupply = army; ourSunkens = sunk;
    ourArmySupply = army + 4 * sunk;                       // a finished Sunken counts as four supply
    enemyArmySupply = live.enemy().groundSupply();

    boolean was = enoughArmy;
    // Since ourArmySupply is an int, 0 >= ratio * 0 holds, and with no known enemy supply the army
    // is always enough.
    enoughArmy = ourArmySupply >= armyRatio() * enemyArmySupply;
    // The change is logged at most once per 240 frames, so a balance that flips back and forth
    // does not flood the notes.
    if (was != enoughArmy && now - lastArmyNote > 240) {
      lastArmyNote = now;
      live.note("ARMY: " + (enoughArmy ? "enough" : "SHORT") + " -- ours "
          + ourArmySupply / 2.0 + " (Sunkens included) vs enemy " + enemyArmySupply / 2.0 + " known"
          + (enoughArmy ? "; Drones again" : "; larvae go to army"));
    }

    Unit front = frontBase();
    if (ARMY_GATE && front != null) {
      int near = live.enemy().groundSupplyNear(front.getPosition(), 1500, 720);
      // Here an unfinished sunken counts as five supply and every base as one, so the front's own
      // defences are weighed against the enemy nearby.
      int power = army + 5 * sunkAll + hatches;
      if (near > power) {
        if (!emergency()) live.note("EMERGENCY: enemy supply " + near / 2
            + " near the front vs our " + power / 2 + " -- army first, no Drones or expansions, for 15s");
        // Each sighting moves the deadline 360 frames ahead, so the emergency lasts as long as
        // enemies keep showing and ends 15 s after the last one.
        emergencyUntil = now + 360;
      }
    }
    if (now % 24 == 0) {
      // The drone cap is refreshed only every 24 frames. droneBlock and spendSurplus read this
      // cached value.
      cachedMaxDrones = maxDrones();
      String block = droneBlock();
      live.setBalanceSummary("army ours " + ourArmySupply / 2.0 + " vs enemy " + enemyArmySupply / 2.0
          + (enoughArmy ? " ok" : " SHORT") + (emergency() ? " EMERGENCY" : "")
          + " | drones " + (block == null ? "allowed" : "held: " + block)
          + " (cap " + cachedMaxDrones + ")");
    }
  }

  /** One resource depot per base: depots close together count once. */
  private List<Unit> allBaseDepots() {
    List<Unit> out = new ArrayList<>();
    for (Unit u : self.getUnits()) {
      if (!u.getType().isResourceDepot()) continue;
      boolean same = false;
      // Depots within 384 pixels of one already kept count as the same base, so a second depot at
      // a base adds no patches.
      for (Unit other : out) if (other.getDistance(u) <= 384) { same = true; break; }
      if (!same) out.add(u);
    }
    return out;
  }

  /** The Drone ceiling: mineral patches at our bases plus three per finished refinery,
   *  capped. */
  private int maxDrones() {
    int patches = 0, refineries = 0;
    for (Unit depot : allBaseDepots()) patches += Bases.patchCount(game, depot);
    for (Unit u : self.getUnits())
      if (u.getType() == kit.refinery() && u.isCompleted()) refineries++;
    // Each patch allows 1.6 drones, each finished refinery three, plus one. For example, 2 bases
    // with 8 patches each and 1 refinery give 1 + 25 + 3 = 29. The result is capped at 60 for
    // larva races and 70 for the others.
    return Math.min(kit.producesFromLarva() ? 60 : 70, 1 + (int) (1.6 * patches) + 3 * refineries);
  }

  private int workerCount() {
    int n = 0;
    for (Unit u : self.getUnits())
      if (u.getType() == kit.worker() || (u.getType() == UnitType.Zerg_Egg && u.getBuildType() == kit.worker())) n++;
    return n;
  }

  // ---------- eco ratio ----------

  private static final boolean ECO_RATIO = !"false".equalsIgnoreCase(System.getProperty("basilbot.ecoRatio", "true"));
  /** Frame from which the economy ratio applies. */
  private static final int ECO_FROM = 180 * 24;
  private int economyDrones = 0;
  private int economyTotal = 0;
  private Race economyRace = Race.Unknown;

  /** Target share of Drones for the enemy race; the counts restart when the race changes. */
  private double economyRatio() {
    // When the enemy race changes, for example from Unknown to a scouted race, both counters
    // restart so the old counts do not skew the new ratio.
    Race r = live.enemy().race();
    if (r != economyRace) {
      economyRace = r;
      economyDrones = 0;
      economyTotal = 0;
    }
    // Unknown or Random races get the lowest share, 0.2.
    return r == Race.Zerg ? 0.25 : r == Race.Terran ? 0.45 : r == Race.Protoss ? 0.35 : 0.2;
  }

  // ---------- army mix ----------

  private static final boolean ARMY_MIX = !"false".equalsIgnoreCase(System.getProperty("basilbot.armyMix", "true"));

  /** Positive when Hydralisks suit what the enemy has shown, negative when Zerglings do. */
  private int hydraOverLing() {
    EnemyModel em = live.enemy();
    Race r = em.race();
    // Against Zerg, seeing a Mutalisk alone decides the mix.
    if (r == Race.Zerg) return em.hasSeen(UnitType.Zerg_Mutalisk) ? +10 : -10;
    int ling = 0, hydra = 0;
    if (r == Race.Terran) {
      int medics = em.shown(UnitType.Terran_Medic);
      ling -= medics + 2 * em.shown(UnitType.Terran_Firebat) + 3 * em.shown(UnitType.Terran_Vulture)
          + 3 * em.shown(UnitType.Terran_Goliath);
      hydra -= 2 * medics;
      hydra += 2 * em.shown(UnitType.Terran_Vulture) + 3 * em.shown(UnitType.Terran_Goliath)
          + 5 * em.shown(UnitType.Terran_Wraith) + 3 * em.shown(UnitType.Terran_Valkyrie)
          + 10 * em.shown(UnitType.Terran_Battlecruiser);
      int tanks = em.shown(UnitType.Terran_Siege_Tank_Tank_Mode) + em.shown(UnitType.Terran_Siege_Tank_Siege_Mode);
      // Tanks push toward Zerglings: ling goes up by one per tank, and the result subtracts it.
      ling += tanks;
      hydra -= 5 * tanks;
    } else if (r == Race.Protoss) {
      // Against Protoss Hydralisks start ahead, and each unit seen adds half its supply plus one.
      // For example, a Dragoon (supply 4, doubled) adds 3.
      hydra = 11;
      for (UnitType t : new UnitType[]{ UnitType.Protoss_Zealot, UnitType.Protoss_Dragoon,
           UnitType.Protoss_Dark_Templar, UnitType.Protoss_Archon, UnitType.Protoss_Reaver,
           UnitType.Protoss_Corsair, UnitType.Protoss_Scout, UnitType.Protoss_Carrier })
        hydra += em.shown(t) * (t.supplyRequired() / 2 + 1);
    }
    return hydra - ling;
  }

  /** Against Terran only: Zerglings are a poor pick once enough of their counters
   *  have been seen. */
  private boolean lingsBad() {
    if (!ARMY_MIX) return false;
    Race r = live.enemy().race();
    if (r != Race.Terran) return false;
    EnemyModel em = live.enemy();
    int lingScore = -(em.shown(UnitType.Terran_Medic) + 2 * em.shown(UnitType.Terran_Firebat)
        + 3 * em.shown(UnitType.Terran_Vulture) + 3 * em.shown(UnitType.Terran_Goliath));
    // The score is the same sum as the Terran ling term in hydraOverLing, before tanks. For
    // example, two Vultures give -6, which is enough to rule Zerglings out.
    return lingScore <= -6;
  }

  /** Drones allowed beyond the ratio: for the enemy's extra bases, our Sunkens and the
   *  enemy's static defence; halved against Zerg. */
  private double extraDrones() {
    EnemyModel em = live.enemy();
    // The enemy's static defence is priced in minerals and divided by 75, which converts it into a
    // drone count.
    double staticDef = (em.count(UnitType.Zerg_Sunken_Colony) * 175
        + em.count(UnitType.Protoss_Photon_Cannon) * 150
        + em.count(UnitType.Terran_Bunker) * 100) / 75.0;
    double extra = 4.0 * Math.max(0, em.bases() - 1) + 1.8 * ourSunkens + staticDef;
    return live.enemy().race() == Race.Zerg ? extra / 2.0 : extra;
  }

  private boolean ecoBlocked() {
    // This applies only to larva races, and only after 180 seconds of game time.
    if (!ECO_RATIO || !kit.producesFromLarva() || game.getFrameCount() < ECO_FROM) return false;
    double ratio = economyRatio();
    // The 1.0 keeps the division defined when no units have been counted yet. Extra drones are
    // subtracted from the drone count before the ratio is compared.
    return (economyDrones - extraDrones()) / (1.0 + economyTotal) >= ratio;
  }

  /** Why Drones are held right now, or null if they are allowed. */
  private String droneBlock() {
    // With the gate off, drones are never held, not even by the economy ratio or the cap.
    if (!ARMY_GATE) return null;
    if (ecoBlocked())
      return String.format("economy ratio %.2f vs %s (%d of %d)", economyRatio(),
          live.enemy().race(), economyDrones, economyTotal);
    if (workerCount() >= cachedMaxDrones) return "drone cap " + cachedMaxDrones;
    if (emergency()) return "emergency";
    // During an early rush larvae are saved while the Pool builds, except against a worker rush.
    if (earlyRush() && live.enemy().plan() != EnemyModel.Plan.WORKER_RUSH && poolBuilding())
      return "rush: larvae saved while the Pool builds";
    if (earlyRush() && kit.producesFromLarva() && zerglingCount() < 6 && poolDone())
      return "rush: six Zerglings first";
    if (!enoughArmy) return "army short";
    return null;
  }

  private boolean trickleReady() { return game.getFrameCount() - lastTrickleFrame > 192; }

  private boolean poolDone() {
    for (Unit u : self.getUnits())
      if (u.getType() == UnitType.Zerg_Spawning_Pool && u.isCompleted()) return true;
    return false;
  }

  /** A Spawning Pool exists and none is finished. */
  private boolean poolBuilding() {
    boolean building = false;
    for (Unit u : self.getUnits()) {
      if (u.getType() != UnitType.Zerg_Spawning_Pool) continue;
      // One finished Pool anywhere means no Pool is still being built.
      if (u.isCompleted()) return false;
      building = true;
    }
    return building;
  }

  /** Zerglings out, in eggs (two per egg) and queued (two per order). */
  private int zerglingCount() {
    int n = 0;
    for (Unit u : self.getUnits()) {
      if (u.getType() == UnitType.Zerg_Zergling) n++;
      else if (u.getType() == UnitType.Zerg_Egg && u.getBuildType() == UnitType.Zerg_Zergling) n += 2;
    }
    // A Zergling egg holds two, and each queued order is counted as two.
    return n + 2 * live.queuedCount(UnitType.Zerg_Zergling);
  }

  private int lastSurplusNote = -100000;

  /** With a large mineral bank and an empty queue, turn spare larvae into Drones,
   *  Hydralisks or Zerglings. */
  private void spendSurplus() {
    // Surplus spending needs a 600-mineral bank and an empty queue, so it never competes with
    // orders already queued.
    if (!ARMY_GATE || !kit.producesFromLarva() || self.minerals() < 600) return;
    if (!live.queue().isEmpty()) return;
    int larvae = 0;
    boolean pool = false, den = false;
    for (Unit u : self.getUnits()) {
      UnitType t = u.getType();
      if (t == UnitType.Zerg_Larva) larvae++;
      if (t == UnitType.Zerg_Spawning_Pool && u.isCompleted()) pool = true;
      if (t == UnitType.Zerg_Hydralisk_Den && u.isCompleted()) den = true;
    }
    // At least two larvae and four free supply slots must be available.
    if (larvae < 2 || self.supplyUsed() + 4 > self.supplyTotal()) return;
    UnitType unit;
    // Drones come first whenever nothing blocks them. Hydralisks need a finished den and 50 gas,
    // and with the army mix on they also need to suit the enemy, unless there is no pool.
    if (droneBlock() == null && workerCount() < cachedMaxDrones) unit = kit.worker();
    else if (den && self.gas() >= 50 && (!ARMY_MIX || hydraOverLing() > 0 || !pool)) unit = UnitType.Zerg_Hydralisk;
    else {
      if (!pool) return;
      unit = UnitType.Zerg_Zergling;
    }
    // Half the larvae are used, at least one, so some are left for the next decision.
    int n = Math.max(1, larvae / 2);
    live.enqueue(unit, n);
    // The surplus note is written at most once per 720 frames.
    if (game.getFrameCount() - lastSurplusNote > 720) {
      lastSurplusNote = game.getFrameCount();
      live.note("SURPLUS: " + self.minerals() + " banked, " + larvae + " larvae -- +" + n + "x "
          + LiveControl.shortName(unit));
    }
  }

}
