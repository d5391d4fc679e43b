package net.zennoto.live;

import bwapi.Game;
import bwapi.Player;
import bwapi.Position;
import bwapi.TechType;
import bwapi.TilePosition;
import bwapi.Unit;
import bwapi.UnitType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LiveExecutor {

    private final Game game;
    private final Player self;
    private final LiveControl live;
    private int lastBuildFrame = -999;
    private UnitType pendingBuildType = null;

    /** A standing order: a verb with its unit type, place or target, and who carries it out. */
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
            this.verb = verb;
            this.what = what;
            this.tile = tile;
            this.where = where;
            this.targetId = targetId;
        }
    }

    private final List<Task> tasks = new ArrayList<>();

    /** The drone on its way to found a base. */
    private Unit expandDrone = null;
    /** Where that drone is being sent. */
    private TilePosition expandTarget = null;
    /** When we last started an expansion attempt; paces the next one. */
    private int lastExpansionFrame = -100000;
    /** The worker the last expansion order was given to, checked before ordering another. */
    private Unit expansionBuilder = null;
    /** No new base is ordered before this frame. */
    private int expandHoldUntil = 0;
    /** Frame supply starvation was last seen without larvae or minerals for an Overlord. */
    private int supplyReserveFrame = -100000;
    /** Race-specific unit and building types. */
    private final RaceKit kit;

    /** When a drone was last let through while drone production is blocked. */
    private int lastTrickleFrame = -100000;

    /** Larva production after the opening: drones made, and everything made except supply. */
    private int economyDrones = 0;
    private int economyTotal = 0;

    /** Caps gas workers by drone count; off with -Dbasilbot.gasGuard=false. */
    private static final boolean GAS_GUARD =
            !"false".equalsIgnoreCase(System.getProperty("basilbot.gasGuard", "true"));

    /** Counts supply still in production and orders supply ahead of need. */
    private static final boolean SUPPLY_AHEAD =
            !"false".equalsIgnoreCase(System.getProperty("basilbot.supplyAhead", "true"));
    private int lastSupplyOrderFrame = -100;
    /** Pulls workers off gas while gas is banked far beyond minerals. */
    private static final boolean GAS_BALANCE =
            !"false".equalsIgnoreCase(System.getProperty("basilbot.gasBalance", "true"));
    private boolean gasPaused = false;
    private final Set<Integer> defendingDrones = new HashSet<>();

    private void keepSupplyUp(List<Unit> larvae) {
        if (self.supplyTotal() >= 400) return;   // 200/200 cap.

        // Supply still in production, and ready resource depots.
        int pending = 0;
        int depots = 0;
        for (Unit u : self.getUnits()) {
            UnitType t = u.getType();
            if (t == UnitType.Zerg_Egg && u.getBuildType() == UnitType.Zerg_Overlord) {
                // An egg morphing an Overlord is counted at 16, the supply one Overlord adds in
                // the doubled units the API reports.
                pending += 16;
            } else if (t == kit.supply() && !u.isCompleted()) {
                pending += t.supplyProvided();
            } else if (t.isResourceDepot() && Bases.ready(u)) {
                depots++;
            }
        }
        // Supply is reported doubled, so 16 here is 8 in-game supply; pending is only counted when
        // ordering ahead is on.
        int free = self.supplyTotal() + (SUPPLY_AHEAD ? pending : 0) - self.supplyUsed();

        // The spare supply to keep grows with the number of ready bases.
        int margin = !SUPPLY_AHEAD ? 4
                : self.supplyTotal() <= 20 ? 2
                : Math.min(32, 4 + 6 * Math.max(1, depots));
        if (free > margin) return;

        // A morph order takes frames to show up as an egg, so orders less than 12 frames apart
        // could buy a second Overlord for the same shortfall.
        if (game.getFrameCount() - lastSupplyOrderFrame < 12) return;  // order latency.

        if (kit.supplyIsBuilding()) {
            // Supply is a building for this race: a worker places it.
            if (live.queueContains(kit.supply())) return;
            if (!SUPPLY_AHEAD) {
                for (Unit u : self.getUnits()) {
                    if (u.getType() == kit.supply() && !u.isCompleted()) return;
                }
            }
            if (self.minerals() >= kit.supply().mineralPrice() && pendingBuildType == null
                    && buildStructure(kit.supply())) {
                live.note("auto: " + LiveControl.shortName(kit.supply())
                          + " (supply " + self.supplyUsed() / 2 + "/" + self.supplyTotal() / 2 + ")");
            }
            return;
        }

        // Supply-starved with no larva or not enough minerals: remember it.
        if (SUPPLY_AHEAD && free <= margin / 2
                && (larvae.isEmpty() || self.minerals() < UnitType.Zerg_Overlord.mineralPrice()))
            supplyReserveFrame = game.getFrameCount();
        if (larvae.isEmpty()) return;
        if (!SUPPLY_AHEAD) {
            for (Unit u : self.getUnits()) {
                if (u.getType() == UnitType.Zerg_Egg && u.getBuildType() == UnitType.Zerg_Overlord) return;
            }
        }

        // A queued supply order goes through the production queue instead.
        if (live.queueContains(kit.supply())) return;

        // Unless supply is urgent, leave minerals for a building or morph at the head of the queue.
        int reserve = 0;
        List<LiveControl.QueueItem> q = live.queue();
        boolean urgent = SUPPLY_AHEAD && free <= margin / 2;
        // This repeats the check above after the larva return, so it only matters when there is
        // larva but too few minerals.
        if (urgent && (larvae.isEmpty() || self.minerals() < UnitType.Zerg_Overlord.mineralPrice()))
            supplyReserveFrame = game.getFrameCount();
        // When supply is urgent the reserve stays 0, so an Overlord goes ahead of a queued
        // building.
        if (!q.isEmpty() && !urgent) {
            UnitType head = q.get(0).type;
            if (head.isBuilding() || kit.morphSource(head) != null) reserve = head.mineralPrice();
        }
        if (self.minerals() >= UnitType.Zerg_Overlord.mineralPrice() + reserve
                && larvae.get(0).morph(UnitType.Zerg_Overlord)) {
            lastSupplyOrderFrame = game.getFrameCount();
            live.note("auto: Overlord (supply " + self.supplyUsed() / 2 + "/"
                     + self.supplyTotal() / 2 + ")");
        }
    }

    private void staffGas(Unit extractor, List<Unit> allDrones) {
        if (extractor == null) return;
        int want = live.gasDrones();
        if (GAS_GUARD) {
            // At most half of the drones beyond the first six go on gas.
            int mining = allDrones.size();
            // Example: with 14 drones, (14 - 6 + 1) / 2 = 4 may go on gas; with 6 or fewer the cap
            // is 0, so an early low count never sends workers to gas.
            want = Math.min(want, Math.max(0, (mining - 6 + 1) / 2));
        }
        if (GAS_BALANCE) {
            // Stop mining gas while it is banked at over twice the minerals; resume below 100.
            if (!gasPaused && self.gas() > 200 && self.gas() > 2 * self.minerals()) {
                gasPaused = true;
                live.note("gas: " + self.gas() + " banked vs " + self.minerals()
                         + " minerals -- workers off gas until it is spent");
            } else if (gasPaused && self.gas() < 100) {
                gasPaused = false;
                live.note("gas: bank down to " + self.gas() + " -- back on gas");
            }
            if (gasPaused) want = 0;
        }
        // Spread the drones across every completed refinery, at most three each.
        final int PER_REFINERY = 3;
        List<Unit> refineries = new ArrayList<>();
        for (Unit u : self.getUnits()) {
            if (u.getType() == kit.refinery() && u.isCompleted()) refineries.add(u);
        }
        // With no completed refinery the given extractor still counts as one target, so want is
        // capped at three rather than zero.
        if (refineries.isEmpty()) refineries.add(extractor);   // fall back to the given extractor
        want = Math.min(want, PER_REFINERY * refineries.size());

        Map<Integer, Integer> perRefinery = new HashMap<>();
        int on = 0;
        for (Unit d : allDrones) {
            if (d.isGatheringGas()) {
                on++;
                // A drone walking to the refinery may have no target yet but an order target;
                // either one is counted so a refinery is not overfilled.
                Unit t = d.getTarget() != null ? d.getTarget() : d.getOrderTarget();
                if (t != null) perRefinery.merge(t.getID(), 1, Integer::sum);
            }
        }

        // Drones that are building, founding a base, reserved or defending are skipped so gas
        // orders never pull them off those jobs.
        if (on < want) {
            for (Unit d : allDrones) {
                if (d.isGatheringGas() || d.isConstructing() || d.equals(expandDrone) || reserved(d)
                        || defendingDrones.contains(d.getID())) continue;
                // Send it to the refinery with the fewest drones.
                Unit to = refineries.get(0);
                // The pick uses the counts updated in this loop, so several drones sent in one
                // call spread out instead of all going to the first refinery.
                for (Unit r : refineries) {
                    if (perRefinery.getOrDefault(r.getID(), 0)
                            < perRefinery.getOrDefault(to.getID(), 0)) to = r;
                }
                d.gather(to);
                perRefinery.merge(to.getID(), 1, Integer::sum);
                if (++on >= want) break;
            }
        } else if (on > want) {
            // Pull the surplus off gas.
            for (Unit d : allDrones) {
                // The count drops before the check, so exactly on - want drones are stopped and no
                // more.
                if (d.isGatheringGas()) { d.stop(); if (--on <= want) break; }
            }
        }
    }

    private void maintainBuildings() {
        for (Map.Entry<UnitType, Integer> e : live.keepTargets().entrySet()) {
            UnitType t = e.getKey();
            if (!t.isBuilding()) continue;
            // Evolutions count as their ancestors: a Lair is already a Hatchery.
            int have = 0;
            // Counting evolved forms keeps a Lair or Hive from setting off another Hatchery order.
            for (Unit u : self.getUnits()) if (isOrMorphedFrom(u.getType(), t)) have++;
            // Build tasks not yet started count too, so the same shortfall is not ordered twice
            // across checks.
            for (Task task : tasks) if (task.verb.equals("build") && task.what == t) have++;
            if (have >= e.getValue()) continue;
            // Hold extra hatcheries during an early rush until some zerglings are out.
            if (t == UnitType.Zerg_Hatchery && earlyRush() && zerglingCount() < 6) continue;

            tasks.add(new Task("build", t, null, null, -1));
            live.note("keep: building " + LiveControl.shortName(t) + " (have " + have + "/" + e.getValue() + ")");
        }
    }

    /** Does a unit of type {@code have} count as wanted {@code want}? */
    private static boolean isOrMorphedFrom(UnitType have, UnitType want) {
        if (have == want) return true;
        if (want == UnitType.Zerg_Hatchery)
            return have == UnitType.Zerg_Lair || have == UnitType.Zerg_Hive;
        if (want == UnitType.Zerg_Lair) return have == UnitType.Zerg_Hive;
        if (want == UnitType.Zerg_Spire) return have == UnitType.Zerg_Greater_Spire;
        if (want == UnitType.Zerg_Creep_Colony)
            return have == UnitType.Zerg_Sunken_Colony || have == UnitType.Zerg_Spore_Colony;
        return false;
    }

    /**
     * Keeps the number of mining bases at the wanted count; a negative want means
     * expand automatically.
     */
    private void maintainBases() {
        int want = live.wantBases();
        if (want == 0 || game.getFrameCount() < expandHoldUntil || expansionHeld()) return;

        int have = Bases.countMining(game, self, false);

        // An expansion already under way: never stack a second one.
        if (expandTarget != null || expandDrone != null) return;
        // 480 frames between expansion attempts, so a worker still walking out is not sent a
        // duplicate order.
        if (game.getFrameCount() - lastExpansionFrame < 480) return;
        // Report an earlier order whose worker never started the base.
        if (expansionBuilder != null) {
            // Only a live worker is reported; if the worker became the base or died, the order is
            // just forgotten.
            if (expansionBuilder.exists()
                    && expansionBuilder.getType() == kit.worker()) {
                live.note("expand: order was accepted but " + LiveControl.shortName(kit.worker())
                        + "#" + expansionBuilder.getID() + " never started the "
                        + LiveControl.shortName(kit.mainBase()));
            }
            expansionBuilder = null;
        }
        if (want < 0) { autoExpand(have); return; }
        if (have < want) {
            // Only one request per call; if still short, the next call after the cooldown asks
            // again.
            live.requestExpand();  // one per call; the cooldown paces them
            live.note("REBUILD: base " + have + "/" + want + " -- expanding to replace one");
        }
    }

    private int lastAutoExpandFrame = -100000;
    private static final int AUTO_EXPAND_MAX = 8;

    /** Expands when there are more workers than the mineral patches and refineries can use. */
    private void autoExpand(int mining) {
        if (mining >= AUTO_EXPAND_MAX) return;
        if (game.getFrameCount() - lastAutoExpandFrame < 720) return;

        int patches = 0, refineries = 0, workers = 0;
        for (Unit d : allBaseDepots()) patches += Bases.patchCount(game, d);
        for (Unit u : self.getUnits()) {
            if (u.getType() == kit.refinery() && u.isCompleted()) refineries++;
            if (u.getType() == kit.worker() && u.isCompleted()) workers++;
        }
        // One worker per patch, three per refinery.
        int cap = patches + 3 * refineries;
        // Equal counts are still saturated, so an expansion is only requested once workers exceed
        // the cap.
        if (workers <= cap) return;
        // The frame is stamped before the request, so a rejected request still waits 720 frames
        // before the next try.
        lastAutoExpandFrame = game.getFrameCount();
        live.requestExpand();
        live.note("AUTO-EXPAND: " + workers + " workers > " + patches + " patches + 3x"
                + refineries + " refineries -- taking another base");
    }

    /**
     * Once a second runs the standing rules and tops up the unit keep targets.
     */
    private void runStandingProduction() {
        // Runs once every 24 frames, about once a second.
        if (game.getFrameCount() % 24 == 0) {
            maintainBuildings();
            maintainBases();
            reactiveArmy();
            macroHatch();
            spendSurplus();
        }
        if (!live.keepTargets().isEmpty() && game.getFrameCount() % 24 == 0) {
            for (Map.Entry<UnitType, Integer> e : live.keepTargets().entrySet()) {
                UnitType t = e.getKey();
                // Buildings belong to maintainBuildings.
                if (t.isBuilding()) continue;
                if (t == kit.worker() && droneBlock() != null) continue;
                // Two-per-egg units (zerglings) fill two slots per order.
                int perOrder = t.isTwoUnitsInOneEgg() ? 2 : 1;
                int target = e.getValue();
                if (t == UnitType.Zerg_Zergling && lingsBad() && target > 6) {
                    target = 6;
                }
                int have = 0;
                for (Unit u : self.getUnits()) {
                    if (u.getType() == t) { have++; continue; }
                    // Eggs and training queues count, so the floor is not topped up twice.
                    if (u.getType() == UnitType.Zerg_Egg && u.getBuildType() == t) have += perOrder;
                    else if (u.isTraining()) for (UnitType q : u.getTrainingQueue()) if (q == t) have++;
                }
                have += live.queuedCount(t) * perOrder;
                int shortfall = target - have;
                if (shortfall > 0) {
                    int orders = (shortfall + perOrder - 1) / perOrder;
                    live.enqueue(t, orders);
                    live.note("keep " + LiveControl.shortName(t) + ": topping up " + shortfall
                            + " (have " + have + "/" + target + ")");
                }
            }
        }

    }

    private int lastQueueSig = -1;
    private int lastQueueProgress = 0;

    private void runProductionQueue(List<Unit> larvae, Unit pool, Unit den) {
        List<LiveControl.QueueItem> q = live.queue();
        if (q.isEmpty()) { lastQueueProgress = game.getFrameCount(); return; }

        // Watchdog: clear the queue when nothing has been made for a minute with minerals banked.
        int sig = 0;
        // The signature is the sum of queued counts, so any item made or added changes it and
        // restarts the one-minute watchdog.
        for (LiveControl.QueueItem qi : q) sig += qi.count;
        if (sig != lastQueueSig) { lastQueueSig = sig; lastQueueProgress = game.getFrameCount(); }
        else if (game.getFrameCount() - lastQueueProgress > 1440   // 1440 frames = one minute
                   && self.minerals() >= 400 && pendingBuildType == null) {
            live.note("QUEUE JAM: nothing made for 60s with " + self.minerals()
                     + " banked -- cleared " + q.size() + " item(s)");
            q.clear();
            lastQueueProgress = game.getFrameCount();
            return;
        }

        boolean firstItem = true;

        String droneBlocked = droneBlock();
        // Let one drone through now and then while drone production is blocked.
        boolean trickle = ("army short".equals(droneBlocked) || "emergency".equals(droneBlocked))
                && trickleReady();
        // Walk the whole queue: an item waiting for gas does not hold back the items behind it.
        for (LiveControl.QueueItem e : new ArrayList<>(q)) {
            UnitType t = e.type;
            if (t == kit.worker() && droneBlocked != null && !trickle) {
                continue;
            }
            // Short of minerals: stop here.
            if (spendable() < t.mineralPrice()) {
                // A minerals shortfall ends the whole walk; items behind are never bought ahead of
                // the one that cannot be paid for.
                if (firstItem) live.setQueueBlockedBy("");
                return;
            }

            if (self.gas() < t.gasPrice()) {
                // Only the first item sets the blocked reason, so a later gas wait does not hide
                // the real blocker at the head.
                if (firstItem) live.setQueueBlockedBy("waiting for gas");
                firstItem = false;
                continue;
            }

            firstItem = false;

            UnitType morphParent = t.whatBuilds() == null ? null : t.whatBuilds().getKey();
            if (t.isAddon()) {
                UnitType parentType = t.whatBuilds() == null ? null : t.whatBuilds().getKey();
                boolean attached = false, haveParent = false;
                for (Unit b : self.getUnits()) {
                    if (b.getType() != parentType || !b.isCompleted()) continue;
                    haveParent = true;
                    // A parent that is training or already has an add-on is passed over; the first
                    // one that accepts the order takes it.
                    if (b.getAddon() == null && !b.isTraining() && b.buildAddon(t)) {
                        attached = true; break;
                    }
                }
                if (!attached) {
                    live.setQueueBlockedBy(haveParent
                            ? "every " + LiveControl.shortName(parentType) + " already has an add-on or is busy"
                            : "no " + LiveControl.shortName(parentType) + " yet");
                    return;
                }
                live.note("attaching " + LiveControl.shortName(t));
                live.queueSatisfied(t);
                live.setQueueBlockedBy("");
                continue;
            }
            // Units that morph from another unit (not from larva), e.g. Lurkers from Hydralisks.
            if (!t.isBuilding() && morphParent != null && !morphParent.isBuilding() && morphParent != UnitType.Zerg_Larva) {
                if (t == UnitType.Zerg_Lurker && !self.hasResearched(TechType.Lurker_Aspect)) {
                    if (firstItem) live.setQueueBlockedBy("Lurker Aspect not researched");
                    firstItem = false; continue;
                }
                boolean morphed = false;
                for (Unit h : self.getUnits()) {
                    if (h.getType() == morphParent && h.isCompleted() && h.morph(t)) {
                        live.queueSatisfied(t);
                        morphed = true; break;
                    }
                }
                if (!morphed) {
                    live.setQueueBlockedBy("no completed "
                            + LiveControl.shortName(morphParent) + " to morph");
                    return;
                }
                continue;
            }

            UnitType morphFrom = kit.morphSource(t);
            if (morphFrom != null) {
                boolean done = false;
                for (Unit b : self.getUnits()) {
                    if (b.getType() == morphFrom && b.isCompleted()
                            && !b.isMorphing() && b.morph(t)) {
                        live.note("morphing " + LiveControl.shortName(morphFrom) + " -> "
                                + LiveControl.shortName(t));
                        live.queueSatisfied(t);
                        done = true;
                        break;
                    }
                }
                if (!done) {
                    live.setQueueBlockedBy("no completed " + LiveControl.shortName(morphFrom) + " to morph");
                    return;
                }
                live.setQueueBlockedBy("");
                continue;
            }

            if (t.isBuilding()) {
                UnitType missing = missingRequirement(t);
                if (missing != null) {
                    live.setQueueBlockedBy("needs a completed " + LiveControl.shortName(missing));
                    return;
                }

                if (!buildStructure(t)) {
                    String why = pendingBuildType != null
                            ? "waiting for " + LiveControl.shortName(pendingBuildType) + " to start"
                            : game.getFrameCount() - lastBuildFrame < 48
                                ? "waiting for the last building to appear"
                                : "no free worker / nowhere to place it";
                    live.setQueueBlockedBy(why);
                    return;
                }
                live.setQueueBlockedBy("");
                // At most one building is placed per call, even when more queue items could be
                // paid for.
                return;              // one placement per tick
            }

            // The larva and training steps below need free supply; morphs and buildings above do
            // not check it.
            if (self.supplyUsed() + t.supplyRequired() > self.supplyTotal()) {
                live.setQueueBlockedBy("supply blocked");
                return;
            }

            if (!kit.producesFromLarva()) {
                UnitType from = kit.producerOf(t);
                if (from == null) {
                    live.setQueueBlockedBy("nothing can train " + LiveControl.shortName(t));
                    return;
                }
                boolean trained = false, haveProducer = false;
                for (Unit b : self.getUnits()) {
                    if (b.getType() != from || !b.isCompleted()) continue;
                    haveProducer = true;
                    if (!b.isTraining() && b.train(t)) { trained = true; break; }
                }
                if (!trained) {
                    live.setQueueBlockedBy(haveProducer
                            ? "every " + LiveControl.shortName(from) + " is busy"
                            : "no " + LiveControl.shortName(from) + " yet");
                    return;
                }
                live.queueSatisfied(t);
                live.setQueueBlockedBy("");
                continue;
            }

            if (t == UnitType.Zerg_Zergling && pool == null) {
                live.setQueueBlockedBy("no Spawning Pool yet");
                return;
            }
            if (t == UnitType.Zerg_Hydralisk && den == null) {
                live.setQueueBlockedBy("no Hydralisk Den yet");
                return;
            }

            if (larvae.isEmpty()) { live.setQueueBlockedBy("no larvae"); return; }

            if (larvae.get(0).morph(t)) {
                live.queueSatisfied(t);
                // The used larva is removed so the next item in this walk does not reuse it.
                larvae.remove(0);
                live.setQueueBlockedBy("");
                // Count the production mix after the opening (4320 frames = three minutes).
                if (game.getFrameCount() >= 4320
                    && t != kit.supply()) {
                    economyTotal++;
                    if (t == kit.worker()) economyDrones++;
                }
                // A drone made while drones are blocked uses up the trickle.
                if (t == kit.worker() && droneBlocked != null) {
                    lastTrickleFrame = game.getFrameCount();
                    // Clearing trickle means later drones in this walk are skipped again until the
                    // trickle is ready next time.
                    trickle = false;
                }
            }
        }
    }
}
