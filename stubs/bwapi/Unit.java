// Stand-in for the game (StarCraft: Brood War played through BWAPI), written for BasilBot from its own
// calls so the bot can run here; it is not the real game nor the real library.
package bwapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A unit of the stand-in game: one object per id for the whole game. Commands answer false where
 * the game refuses them; otherwise they set the order that {@link #update()} carries out frame by
 * frame.
 */
public final class Unit {
    /** Frames a worker spends at a mineral patch, and inside a refinery, per trip. */
    static final int MINE_FRAMES = 80, GAS_FRAMES = 37;
    static final int LARVA_FRAMES = 342;

    private final Game game;
    private final int id;
    private final Player player;
    private UnitType type;
    double x, y;
    private double hp, shields;
    boolean alive = true, visible, everSeen;
    private boolean completed;
    /** Frames left until this unit itself is done (egg, building, morph, burrow, siege, archon). */
    private int remaining;
    private UnitType buildType = UnitType.None;
    /** The type a morph or a drone-made building started from; null once done. */
    private UnitType prevType;
    private Order order = Order.Nothing;
    private Unit orderTarget, target;
    private Position orderPos;
    // worker
    private Unit resource;
    private int carry, busyUntil, workUntil;
    private boolean carryGas;
    private TilePosition site;
    private Unit partner;          // SCV <-> building it constructs, add-on -> its building, archon partner
    private Unit geyser;           // the geyser a refinery stands on
    // production
    private final List<UnitType> queue = new ArrayList<>();
    private int trainLeft, techLeft;
    TechType researching;
    UpgradeType upgrading;
    private Unit addon;
    Unit hatchery;
    private int larvaTimer = LARVA_FRAMES;
    // combat and states
    private int groundCd, airCd, lastFire = -100, stimUntil = -1;
    private boolean moved, burrowed;
    /** The Bunker this unit is inside, or null. */
    private Unit transport;
    /** Shots fired at this unit, each landing in its first {@link #update()} after the frame it was fired. */
    private final List<Shot> incoming = new ArrayList<>();
    private record Shot(Unit from, WeaponType w, boolean air, int frame) {}
    // resources
    int resources, initialResources;
    private final Position initialPos;
    private final TilePosition initialTile;
    TilePosition stamped;

    Unit(Game game, int id, Player player, UnitType type, double x, double y, boolean done) {
        this.game = game;
        this.id = id;
        this.player = player;
        this.type = type;
        this.x = x;
        this.y = y;
        this.completed = done;
        this.hp = done ? type.maxHitPoints() : Math.max(1, type.maxHitPoints() / 10);
        this.shields = type.maxShields();
        this.initialPos = getPosition();
        this.initialTile = getTilePosition();
        if (type == UnitType.Zerg_Larva) order = Order.Larva;
    }

    // ------------------------------------------------------------------ what the bot reads

    public int getID() { return id; }
    public UnitType getType() { return type; }
    public Player getPlayer() { return player; }
    /** False once dead, and for an enemy unit out of our sight (BWAPI cannot reach it then). */
    public boolean exists() { return isVisible(); }
    public boolean isVisible() {
        return alive && (player != game.enemy() || visible || game.isFlagEnabled(Flag.CompleteMapInformation));
    }
    public Position getPosition() { return new Position((int) x, (int) y); }
    /** Top-left tile of the unit's tile footprint (a building's placement tile). */
    public TilePosition getTilePosition() {
        return new TilePosition(Math.floorDiv((int) x - type.tileWidth() * 16, 32),
                Math.floorDiv((int) y - type.tileHeight() * 16, 32));
    }
    public int getX() { return (int) x; }
    public int getY() { return (int) y; }
    public int getDistance(Position p) { return Game.edge(this, p); }
    public int getDistance(Unit u) { return Game.edge(this, u); }
    public int getHitPoints() { return (int) Math.ceil(hp); }
    public int getShields() { return (int) Math.ceil(shields); }
    public int getResources() { return resources; }
    public int getInitialResources() { return initialResources; }
    public Position getInitialPosition() { return initialPos; }
    public TilePosition getInitialTilePosition() { return initialTile; }
    public Order getOrder() { return order; }
    public Unit getOrderTarget() { return orderTarget; }
    public Position getOrderTargetPosition() {
        if (orderPos != null) return orderPos;
        return orderTarget != null ? orderTarget.getPosition() : null;
    }
    public Unit getTarget() { return target; }
    public UnitType getBuildType() { return buildType; }
    public List<UnitType> getTrainingQueue() { return new ArrayList<>(queue); }
    public List<Unit> getLarva() {
        List<Unit> out = new ArrayList<>();
        for (Unit u : player.units) if (u.hatchery == this && u.type == UnitType.Zerg_Larva) out.add(u);
        return out;
    }
    public Unit getAddon() { return addon != null && addon.alive ? addon : null; }
    public int getRemainingBuildTime() { return remaining > 0 && (isMorphing() || !completed) ? remaining : 0; }
    public int getGroundWeaponCooldown() { return groundCd; }
    public int getAirWeaponCooldown() { return airCd; }
    public boolean isCompleted() { return completed; }
    public boolean isIdle() {
        return alive && completed && !isMorphing() && queue.isEmpty() && researching == null && upgrading == null
                && (order == Order.Nothing || order == Order.Stop || order == Order.PlayerGuard
                    || order == Order.Burrowed || order == Order.Larva);
    }
    public boolean isMoving() { return moved; }
    public boolean isAttacking() { return alive && game.getFrameCount() - lastFire < 8; }
    public boolean isFlying() { return type.isFlyer(); }
    public boolean isBurrowed() { return burrowed; }
    public boolean isLoaded() { return transport != null; }
    /** The units inside this Bunker. */
    public List<Unit> getLoadedUnits() {
        List<Unit> out = new ArrayList<>();
        for (Unit u : player.units) if (u.transport == this) out.add(u);
        return out;
    }
    public boolean isConstructing() {
        return order == Order.PlaceBuilding || order == Order.ConstructingBuilding
                || !completed && type.isBuilding() && !isMorphingBuilding();
    }
    public boolean isMorphing() {
        return type == UnitType.Zerg_Egg || prevType != null && remaining > 0 && player.getRace() == Race.Zerg;
    }
    /** A building turning into its next form (Lair, Sunken...), which still does its old job. */
    boolean isMorphingBuilding() { return prevType != null && prevType.isBuilding() && remaining > 0; }
    public boolean isTraining() { return !queue.isEmpty(); }
    public boolean isResearching() { return researching != null; }
    public boolean isUpgrading() { return upgrading != null; }
    public boolean isGatheringMinerals() {
        return order == Order.MoveToMinerals || order == Order.MiningMinerals || order == Order.ReturnMinerals;
    }
    public boolean isGatheringGas() {
        return order == Order.MoveToGas || order == Order.HarvestGas || order == Order.ReturnGas;
    }
    public boolean isCarryingMinerals() { return carry > 0 && !carryGas; }
    public boolean isCarryingGas() { return carry > 0 && carryGas; }
    public boolean isStimmed() { return game.getFrameCount() < stimUntil; }
    public boolean canAttack() { return type.groundWeapon() != WeaponType.None || type.airWeapon() != WeaponType.None; }
    public boolean canBurrow() {
        return mine() && completed && !burrowed && order != Order.Burrowing && type.isBurrowable()
                && (type == UnitType.Zerg_Lurker || player.hasResearched(TechType.Burrowing));
    }

    /** Supply this unit holds, in half units: its own, an egg's future units', or its training queue. */
    int supplyHeld() {
        if (type == UnitType.Zerg_Egg) return buildType.supplyRequired() * (buildType.isTwoUnitsInOneEgg() ? 2 : 1);
        int s = type.supplyRequired();
        for (UnitType t : queue) s += t.supplyRequired();
        return s;
    }

    @Override public boolean equals(Object o) { return o instanceof Unit && ((Unit) o).id == id; }
    @Override public int hashCode() { return id; }
    @Override public String toString() { return type + "#" + id; }

    // ------------------------------------------------------------------ commands

    /** Ours and alive; a unit inside a Bunker takes no orders. */
    private boolean mine() { return alive && player == game.self() && transport == null; }
    private boolean mobile() {
        return mine() && completed && !type.isBuilding() && type != UnitType.Zerg_Larva && type != UnitType.Zerg_Egg
                && !burrowed && type != UnitType.Terran_Siege_Tank_Siege_Mode && remaining == 0;
    }

    /** Drops whatever the unit was doing and sets a new order. */
    private boolean order(Order o, Unit t, Position p) {
        if (order == Order.PlaceBuilding) buildType = UnitType.None;
        order = o;
        orderTarget = t;
        target = null;
        orderPos = p == null ? null : new Position((int) game.clampX(p.getX()), (int) game.clampY(p.getY()));
        resource = null;
        site = null;
        workUntil = 0;
        return true;
    }

    public boolean move(Position p) { return p != null && mobile() && order(Order.Move, null, p); }

    public boolean attack(Position p) {
        return p != null && mobile() && canAttack() && order(Order.AttackMove, null, p);
    }

    public boolean attack(Unit u) {
        // Only the opponent's units are accepted as targets here. Brood War also lets a unit
        // attack its own player's units.
        if (!mine() || !completed || u == null || !u.alive || u.player != game.opponentOf(player) || !u.isVisible()) return false;
        if (weaponAgainst(u) == WeaponType.None && !(type == UnitType.Zerg_Lurker && !u.isFlying())) return false;
        return order(Order.AttackUnit, u, null);
    }

    public boolean gather(Unit r) {
        if (!mobile() || !type.isWorker() || r == null || !r.alive) return false;
        boolean gas = r.type.isRefinery();
        if (gas ? r.player != player || !r.completed : r.type != UnitType.Resource_Mineral_Field) return false;
        int c = carry;
        boolean cg = carryGas;
        order(c > 0 ? (cg ? Order.ReturnGas : Order.ReturnMinerals) : gas ? Order.MoveToGas : Order.MoveToMinerals, r, null);
        resource = r;
        target = r;
        return true;
    }

    public boolean build(UnitType t, TilePosition at) {
        if (!mobile() || !type.isWorker() || !t.isBuilding() || t.isAddon() || t.whatBuilds().getKey() != type) return false;
        if (!affords(t) || missing(t) || !game.canBuildHere(at, t)) return false;
        order(Order.PlaceBuilding, null, centreOf(t, at));
        buildType = t;
        site = at;
        return true;
    }

    public boolean buildAddon(UnitType t) {
        if (!mine() || !completed || !t.isAddon() || t.whatBuilds().getKey() != type || getAddon() != null
                || !queue.isEmpty() || !affords(t) || missing(t)) return false;
        TilePosition here = getTilePosition();
        TilePosition at = new TilePosition(here.getX() + type.tileWidth(), here.getY() + type.tileHeight() - t.tileHeight());
        if (!game.canBuildHere(at, t)) return false;
        pay(t);
        addon = game.spawnAtTile(player, t, at.getX(), at.getY(), false);
        addon.remaining = Math.max(1, t.buildTime());
        addon.partner = this;
        return true;
    }

    public boolean train(UnitType t) {
        if (type == UnitType.Zerg_Larva) return morph(t);
        if (!mine() || !completed || isMorphing() || t.whatBuilds().getKey() != type || t.isBuilding()
                || queue.size() >= 5 || !affords(t) || !supplyFor(t.supplyRequired()) || missing(t)) return false;
        pay(t);
        if (queue.isEmpty()) trainLeft = Math.max(1, t.buildTime());
        queue.add(t);
        order = Order.Train;
        return true;
    }

    public boolean morph(UnitType t) {
        if (!mine() || !completed || isMorphing() || t.whatBuilds().getKey() != type || !affords(t) || missing(t)) return false;
        if (type.isBuilding()) {
            if (!t.isBuilding() || !queue.isEmpty() || researching != null || upgrading != null) return false;
            pay(t);
            prevType = type;
            type = t;
            completed = false;
            buildType = t;
            order = Order.ZergBuildingMorph;
        } else {
            if (t.isBuilding() || type.isWorker()) return false;
            int need = t.supplyRequired() * (t.isTwoUnitsInOneEgg() ? 2 : 1) - type.supplyRequired();
            if (!supplyFor(need)) return false;
            pay(t);
            order(Order.ZergUnitMorph, null, null);
            prevType = type;
            type = UnitType.Zerg_Egg;
            buildType = t;
            hp = UnitType.Zerg_Egg.maxHitPoints();
        }
        remaining = Math.max(1, t.buildTime());
        return true;
    }

    public boolean research(TechType t) {
        if (!mine() || !completed || isMorphing() || !isOrLater(type, t.whatResearches()) || researching != null
                || upgrading != null || !queue.isEmpty() || player.hasResearched(t) || player.isResearching(t)
                || !hasFinished(t.requiredUnit())) return false;
        if (player.minerals < t.mineralPrice() || player.gas < t.gasPrice()) return false;
        player.minerals -= t.mineralPrice();
        player.gas -= t.gasPrice();
        researching = t;
        techLeft = Math.max(1, t.researchTime());
        order = Order.ResearchTech;
        return true;
    }

    public boolean upgrade(UpgradeType u) {
        int next = player.getUpgradeLevel(u) + 1;
        if (!mine() || !completed || isMorphing() || !isOrLater(type, u.whatUpgrades()) || researching != null
                || upgrading != null || !queue.isEmpty() || next > u.maxRepeats() || player.isUpgrading(u)
                || !hasFinished(u.whatsRequired(next))) return false;
        if (player.minerals < u.mineralPrice(next) || player.gas < u.gasPrice(next)) return false;
        player.minerals -= u.mineralPrice(next);
        player.gas -= u.gasPrice(next);
        upgrading = u;
        techLeft = Math.max(1, u.upgradeTime(next));
        order = Order.Upgrade;
        return true;
    }

    public boolean repair(Unit u) {
        if (!mobile() || type != UnitType.Terran_SCV || u == null || !u.alive || u.player != player
                || !(u.type.isMechanical() || u.type.isBuilding())) return false;
        return order(Order.Repair, u, null);
    }

    /** Stim Packs on a Marine or Firebat (10 hit points); Burrowing as {@link #burrow()}. */
    public boolean useTech(TechType t) {
        if (t == TechType.Burrowing) return burrow();
        if (t == TechType.Tank_Siege_Mode) return type == UnitType.Terran_Siege_Tank_Tank_Mode ? siege() : unsiege();
        if (t != TechType.Stim_Packs || !mine() || !player.hasResearched(t) || hp <= 10
                || (type != UnitType.Terran_Marine && type != UnitType.Terran_Firebat)) return false;
        hp -= 10;
        stimUntil = game.getFrameCount() + 240;
        return true;
    }

    /** Archon Warp: two High Templar merge into an Archon. */
    public boolean useTech(TechType t, Unit other) {
        if (t != TechType.Archon_Warp || !mobile() || type != UnitType.Protoss_High_Templar || other == null
                || other == this || !other.mobile() || other.type != UnitType.Protoss_High_Templar
                || !player.hasResearched(t) && t.whatResearches() != UnitType.None) return false;
        order(Order.ArchonWarp, other, null);
        other.order(Order.ArchonWarp, this, null);
        partner = other;
        other.partner = this;
        return true;
    }

    public boolean stop() {
        if (!mine()) return false;
        if (!completed || type == UnitType.Zerg_Egg) return true;
        order(burrowed ? Order.Burrowed : type == UnitType.Zerg_Larva ? Order.Larva : Order.Nothing, null, null);
        return true;
    }

    /**
     * This finished Bunker of ours takes in a Terran infantry unit of ours, which walks to it: 4 at most,
     * counting those on their way. Given again while the unit walks, it changes nothing.
     */
    public boolean load(Unit t) {
        // SCVs are refused here because workers are excluded. In Brood War an SCV can enter a
        // Bunker.
        if (!mine() || type != UnitType.Terran_Bunker || !completed || t == null || !t.mobile() || t.type.isWorker()
                || !t.type.isOrganic() || t.type.isFlyer() || t.type.getRace() != Race.Terran) return false;
        if (t.order == Order.EnterTransport && t.orderTarget == this) return true;
        int n = 0;
        for (Unit u : player.units) if (u.transport == this || u.order == Order.EnterTransport && u.orderTarget == this) n++;
        return n < 4 && t.order(Order.EnterTransport, this, null);
    }

    public boolean holdPosition() { return mobile() && canAttack() && order(Order.HoldPosition, null, null); }

    public boolean burrow() {
        if (!canBurrow()) return false;
        order(Order.Burrowing, null, null);
        remaining = 12;
        return true;
    }

    public boolean unburrow() {
        if (!mine() || !burrowed) return false;
        order(Order.Unburrowing, null, null);
        remaining = 12;
        return true;
    }

    public boolean siege() {
        if (!mobile() || type != UnitType.Terran_Siege_Tank_Tank_Mode || !player.hasResearched(TechType.Tank_Siege_Mode)) return false;
        order(Order.Sieging, null, null);
        remaining = 48;
        return true;
    }

    public boolean unsiege() {
        if (!mine() || type != UnitType.Terran_Siege_Tank_Siege_Mode || remaining > 0) return false;
        order(Order.Unsieging, null, null);
        remaining = 48;
        return true;
    }

    /** An egg back to its larva (or unit), a building morph back to its old form; the price is given back. */
    public boolean cancelMorph() {
        if (!mine() || prevType == null || remaining <= 0) return false;
        if (type != UnitType.Zerg_Egg && (prevType.isWorker() || !type.isBuilding())) return cancelConstruction();
        refund(buildType);
        type = prevType;
        prevType = null;
        buildType = UnitType.None;
        completed = true;
        remaining = 0;
        order = type == UnitType.Zerg_Larva ? Order.Larva : Order.Nothing;
        return true;
    }

    /** An unfinished building: the price comes back; a Zerg one turns back into its drone. */
    public boolean cancelConstruction() {
        if (!mine() || completed || !type.isBuilding()) return false;
        // The full price comes back here. Brood War returns only 75% of a cancelled building's
        // price, and a Zerg building's drone comes back with that partial refund.
        refund(type);
        if (prevType != null && prevType.isWorker()) {
            type = prevType;
            prevType = null;
            buildType = UnitType.None;
            completed = true;
            remaining = 0;
            hp = type.maxHitPoints();
            order = Order.Nothing;
            uncoverGeyser();
            game.dirty();
        } else {
            game.kill(this, null);
        }
        return true;
    }

    // ------------------------------------------------------------------ rules

    private boolean affords(UnitType t) { return player.minerals >= t.mineralPrice() && player.gas >= t.gasPrice(); }

    private void pay(UnitType t) { player.minerals -= t.mineralPrice(); player.gas -= t.gasPrice(); }

    private void refund(UnitType t) { player.minerals += t.mineralPrice(); player.gas += t.gasPrice(); }

    private boolean supplyFor(int need) { return need <= 0 || player.supplyUsed() + need <= player.supplyTotal(); }

    /** A required building the player lacks in finished form, or research not done. */
    private boolean missing(UnitType t) {
        if (t.requiredTech() != TechType.None && t.requiredTech() != null && !player.hasResearched(t.requiredTech())) return true;
        for (java.util.Map.Entry<UnitType, Integer> e : t.requiredUnits().entrySet()) {
            UnitType need = e.getKey();
            if (!need.isBuilding() || need == t.whatBuilds().getKey()) continue;
            int have = 0;
            for (Unit u : player.units)
                if (u.type == need ? u.completed : laterForm(u.type, need) && (u.completed || u.isMorphingBuilding())) have++;
            if (have < e.getValue()) return true;
        }
        return false;
    }

    private static boolean isOrLater(UnitType have, UnitType want) { return have == want || laterForm(have, want); }

    /** None, or a finished unit of the type (or of a later form) is ours. */
    private boolean hasFinished(UnitType t) {
        if (t == null || t == UnitType.None) return true;
        for (Unit u : player.units) if (isOrLater(u.type, t) && (u.completed || u.type != t && u.isMorphingBuilding())) return true;
        return false;
    }

    private static boolean laterForm(UnitType have, UnitType want) {
        if (want == UnitType.Zerg_Hatchery) return have == UnitType.Zerg_Lair || have == UnitType.Zerg_Hive;
        if (want == UnitType.Zerg_Lair) return have == UnitType.Zerg_Hive;
        if (want == UnitType.Zerg_Spire) return have == UnitType.Zerg_Greater_Spire;
        return false;
    }

    private static Position centreOf(UnitType t, TilePosition at) {
        return new Position(at.getX() * 32 + t.tileWidth() * 16, at.getY() * 32 + t.tileHeight() * 16);
    }

    // ------------------------------------------------------------------ one frame

    void update() {
        // shots fired at this unit last frame land; one that has gone into a Bunker takes none
        for (Iterator<Shot> it = incoming.iterator(); it.hasNext(); ) {
            Shot s = it.next();
            if (s.frame() == game.getFrameCount()) continue;   // fired this frame: it lands next frame
            it.remove();
            if (alive && transport == null) takeHit(s.from(), s.w(), s.air());
        }
        if (!alive) return;
        moved = false;
        if (remaining > 0 && --remaining == 0) finish();
        if (!alive) return;
        if (!completed && type.isBuilding() && type.buildTime() > 0)
            hp = Math.min(type.maxHitPoints(), hp + type.maxHitPoints() * 0.9 / type.buildTime());
        if (!queue.isEmpty() && --trainLeft <= 0) trained();
        if ((researching != null || upgrading != null) && --techLeft <= 0) researched();
        if ((type == UnitType.Zerg_Hatchery || type == UnitType.Zerg_Lair || type == UnitType.Zerg_Hive)
                && (completed || isMorphingBuilding())) spawnLarva();
        if (completed && !isMorphing() && remaining == 0) act();
        // weapons cool down after the unit acted: one that is ready reads 0 for a frame before it fires again
        if (groundCd > 0) groundCd--;
        if (airCd > 0) airCd--;
    }

    /** The end of this unit's own timer: it hatches, completes, burrows, sieges or warps. */
    private void finish() {
        if (type == UnitType.Zerg_Egg) {
            UnitType t = buildType;
            hatchInto(t);
            if (t.isTwoUnitsInOneEgg()) game.spawn(player, t, x + 10, y + 6, true).hatchery = null;
            return;
        }
        switch (order) {
            case Burrowing: burrowed = true; order = Order.Burrowed; return;
            case Unburrowing: burrowed = false; order = Order.Nothing; return;
            case Sieging: type = UnitType.Terran_Siege_Tank_Siege_Mode; order = Order.Nothing; return;
            case Unsieging: type = UnitType.Terran_Siege_Tank_Tank_Mode; order = Order.Nothing; return;
            case ArchonWarp:
                hatchInto(UnitType.Protoss_Archon);
                if (partner != null && partner.alive) { partner.alive = false; player.units.remove(partner); }
                partner = null;
                return;
            default:
        }
        // a building (or add-on) done, or a building morph done
        completed = true;
        prevType = null;
        buildType = UnitType.None;
        hp = Math.max(hp, type.maxHitPoints());
        order = Order.Nothing;
        if (partner != null && partner.order == Order.ConstructingBuilding) partner.order(Order.Nothing, null, null);
    }

    private void hatchInto(UnitType t) {
        type = t;
        prevType = null;
        buildType = UnitType.None;
        completed = true;
        hp = t.maxHitPoints();
        shields = t.maxShields();
        order = Order.Nothing;
        hatchery = null;
    }

    private void trained() {
        UnitType t = queue.remove(0);
        Unit u = game.spawn(player, t, x, y + type.tileHeight() * 16 + t.height() / 2 + 4, true);
        if (queue.isEmpty()) order = Order.Nothing; else trainLeft = Math.max(1, queue.get(0).buildTime());
        u.order = Order.Nothing;
    }

    private void researched() {
        if (researching != null) player.researched.add(researching);
        if (upgrading != null) player.upgrades.merge(upgrading, 1, Integer::sum);
        researching = null;
        upgrading = null;
        order = Order.Nothing;
    }

    private void spawnLarva() {
        int n = getLarva().size();
        if (n >= 3) { larvaTimer = LARVA_FRAMES; return; }
        if (--larvaTimer > 0) return;
        larvaTimer = LARVA_FRAMES;
        game.spawn(player, UnitType.Zerg_Larva, x - 24 + 24 * n, y + type.tileHeight() * 16 + 20, true).hatchery = this;
    }

    /** Carries out the current order for one frame. */
    private void act() {
        switch (order) {
            case Move:
                if (stepTo(orderPos)) order = Order.Nothing;
                break;
            case AttackUnit:
                if (!orderTarget.alive || !orderTarget.isVisible() || orderTarget.burrowed
                        || !engage(orderTarget, !burrowed && type != UnitType.Terran_Siege_Tank_Siege_Mode)) {
                    order(Order.Nothing, null, null);
                }
                break;
            case AttackMove: {
                Unit e = nearestEnemy(Math.max(type.sightRange(), rangeOf(type.groundWeapon())));
                if (e != null && engage(e, true)) { orderTarget = e; break; }
                orderTarget = null;
                target = null;
                if (stepTo(orderPos)) order = Order.Nothing;
                break;
            }
            case MoveToMinerals: case MiningMinerals: case ReturnMinerals:
            case MoveToGas: case HarvestGas: case ReturnGas:
                gatherStep();
                break;
            case PlaceBuilding:
                if (stepTo(orderPos)) place();
                break;
            case Repair:
                if (!orderTarget.alive || orderTarget.hp >= orderTarget.type.maxHitPoints()) { order(Order.Nothing, null, null); break; }
                // Repair here heals at no cost. In Brood War, repairing spends a share of the
                // target's mineral and gas price.
                if (approach(orderTarget, 8)) orderTarget.hp = Math.min(orderTarget.type.maxHitPoints(),
                        orderTarget.hp + orderTarget.type.maxHitPoints() / (double) Math.max(1, orderTarget.type.buildTime()));
                break;
            case ArchonWarp:
                if (partner == null || !partner.alive || partner.order != Order.ArchonWarp) { order(Order.Nothing, null, null); break; }
                if (id < partner.id && Game.edge(this, partner) <= 8) { remaining = Math.max(1, UnitType.Protoss_Archon.buildTime()); partner.remaining = 0; }
                else if (id < partner.id) stepTo(partner.getPosition());
                break;
            case EnterTransport:       // on touching its Bunker the unit goes in, off the map where BWAPI shows it
                if (!orderTarget.alive) { order(Order.Nothing, null, null); break; }
                if (!approach(orderTarget, 4)) break;
                transport = orderTarget;
                order(Order.Nothing, null, null);
                x = 32000;
                y = 32032;
                break;
            case ConstructingBuilding:
                if (partner == null || !partner.alive || partner.completed) order(Order.Nothing, null, null);
                break;
            default: // idle, hold, burrowed, in a Bunker: armed units fire at the nearest enemy in range
                if (canAttack() || type == UnitType.Zerg_Lurker) {
                    Unit e = nearestEnemy(Math.max(rangeOf(type.groundWeapon()), rangeOf(type.airWeapon())));
                    target = e != null && engage(e, false) ? e : null;
                    if (player != game.self()) orderTarget = target;
                }
        }
    }

    // ------------------------------------------------------------------ moving

    /** One frame's walk toward p; true once there. */
    private boolean stepTo(Position p) {
        double speed = player.topSpeed(type) * (isStimmed() ? 1.5 : 1);
        double dx = p.getX() - x, dy = p.getY() - y, d = Math.hypot(dx, dy);
        if (d <= Math.max(speed, 0.5)) {
            if (d > 0) { x = p.getX(); y = p.getY(); moved = true; }
            return true;
        }
        if (speed <= 0) return false;
        x = game.clampX(x + dx / d * speed);
        y = game.clampY(y + dy / d * speed);
        moved = true;
        return false;
    }

    /** Walks toward u until within range (edge to edge); true when within. */
    private boolean approach(Unit u, int range) {
        if (Game.edge(this, u) <= range) return true;
        stepTo(u.getPosition());
        return Game.edge(this, u) <= range;
    }

    // ------------------------------------------------------------------ workers

    private void gatherStep() {
        int now = game.getFrameCount();
        if (order == Order.ReturnMinerals || order == Order.ReturnGas) {
            Unit depot = nearestDepot();
            if (depot == null || !approach(depot, 4)) return;
            if (carryGas) { player.gas += carry; player.gatheredGas += carry; }
            else { player.minerals += carry; player.gatheredMinerals += carry; }
            carry = 0;
            toResource();
            return;
        }
        if (!resource.alive && !toResource()) return;
        boolean gas = resource.type.isRefinery();
        if (order == Order.MoveToMinerals || order == Order.MoveToGas) {
            if (!approach(resource, 4)) return;
            order = gas ? Order.HarvestGas : Order.MiningMinerals;
            workUntil = 0;
        }
        if (workUntil == 0) {                      // waiting for the patch or refinery to be free
            if (resource.busyUntil > now) return;
            workUntil = now + (gas ? GAS_FRAMES : MINE_FRAMES);
            resource.busyUntil = workUntil;
            return;
        }
        if (now < workUntil) return;
        workUntil = 0;
        int got = Math.min(8, resource.resources);
        if (gas && got == 0) got = 2;              // a depleted geyser still gives a trickle
        resource.resources -= Math.min(got, resource.resources);
        carry = got;
        carryGas = gas;
        if (!gas && resource.resources <= 0) game.kill(resource, null);
        order = gas ? Order.ReturnGas : Order.ReturnMinerals;
    }

    /** Back to the resource (another patch nearby if it ran out); false and idle if there is none. */
    private boolean toResource() {
        if (resource == null || !resource.alive)
            resource = resource != null && !resource.type.isRefinery() ? nearestMineral(resource.getPosition()) : null;
        if (resource == null) { order(Order.Nothing, null, null); return false; }
        orderTarget = target = resource;
        order = resource.type.isRefinery() ? Order.MoveToGas : Order.MoveToMinerals;
        workUntil = 0;
        return true;
    }

    private Unit nearestDepot() {
        Unit best = null;
        int bd = Integer.MAX_VALUE;
        for (Unit u : player.units) {
            if (!u.type.isResourceDepot() || !(u.completed || u.isMorphingBuilding())) continue;
            int d = Game.edge(this, u);
            if (d < bd) { bd = d; best = u; }
        }
        return best;
    }

    /** Another patch for a worker whose patch ran out: the nearest one within 400 pixels. */
    private Unit nearestMineral(Position near) {
        Unit best = null;
        int bd = 400;
        for (Unit m : game.getMinerals()) {
            int d = Game.edge(m, near);
            if (d <= bd) { bd = d; best = m; }
        }
        return best;
    }

    /** The worker has reached its site: pay and start the building, or give up (idle). */
    private void place() {
        UnitType t = buildType;
        TilePosition at = site;
        order(Order.Nothing, null, null);
        buildType = UnitType.None;
        if (!affords(t) || missing(t) || !game.canBuildHere(at, t)) return;
        pay(t);
        Unit geyser = t.isRefinery() ? game.geyserAt(at) : null;
        Position c = centreOf(t, at);
        if (player.getRace() == Race.Zerg) {        // the drone becomes the building
            prevType = type;
            type = t;
            x = c.getX();
            y = c.getY();
            completed = false;
            remaining = Math.max(1, t.buildTime());
            hp = Math.max(1, t.maxHitPoints() / 10);
            buildType = t;
            order = Order.ZergBuildingMorph;
            carry = 0;
            coverGeyser(geyser);
        } else {
            Unit b = game.spawnAtTile(player, t, at.getX(), at.getY(), false);
            b.remaining = Math.max(1, t.buildTime());
            b.coverGeyser(geyser);
            if (player.getRace() == Race.Terran) {
                order = Order.ConstructingBuilding;
                buildType = t;
                partner = b;
                b.partner = this;
            }
        }
        game.dirty();
    }

    /** A refinery on a geyser takes over its gas; the geyser is gone until the refinery is. */
    private void coverGeyser(Unit g) {
        if (g == null) return;
        geyser = g;
        resources = initialResources = g.resources;
        g.alive = false;
        g.getPlayer().units.remove(g);
    }

    private void uncoverGeyser() {
        if (geyser == null) return;
        geyser.resources = resources;
        geyser.alive = true;
        geyser.getPlayer().units.add(geyser);
        geyser = null;
        resources = 0;
    }

    /** Called by Game.kill: frees what was tied to this unit. */
    void onDeath() {
        uncoverGeyser();
        for (Unit l : getLarva()) game.kill(l, null);     // a hatchery's larvae die with it
        if (partner != null && partner.order == Order.ConstructingBuilding) partner.order(Order.Nothing, null, null);
        for (Unit u : getLoadedUnits()) { u.transport = null; u.x = x; u.y = y; }   // a Bunker's units come out
    }

    // ------------------------------------------------------------------ combat

    /** Range in pixels; a tile more from inside a Bunker. */
    private int rangeOf(WeaponType w) { return w == WeaponType.None ? -1 : player.weaponMaxRange(w) + (transport != null ? 32 : 0); }

    /** Where this unit fires from: its Bunker when inside one. */
    private Unit post() { return transport != null ? transport : this; }

    /** The weapon that can hit u, or None (an unburrowed Lurker and other burrowed units cannot fire). */
    private WeaponType weaponAgainst(Unit u) {
        if (type == UnitType.Zerg_Lurker ? !burrowed : burrowed) return WeaponType.None;
        return u.isFlying() ? type.airWeapon() : type.groundWeapon();
    }

    /** The nearest enemy this unit could hit within r pixels, armed ones first, or null. */
    private Unit nearestEnemy(int r) {
        Player other = game.opponentOf(player);
        if (other == null || r < 0) return null;
        Unit best = null;
        int bd = Integer.MAX_VALUE;
        for (Unit e : other.units) {
            if (e.burrowed || e.transport != null || weaponAgainst(e) == WeaponType.None) continue;
            if (player == game.self() && !e.isVisible()) continue;
            int d = Game.edge(post(), e);
            int score = d + (e.type.canAttack() ? 0 : 100_000);
            if (d <= r && score < bd) { bd = score; best = e; }
        }
        return best;
    }

    /** Fires at u when in range and ready, else walks toward it if allowed; false if it cannot. */
    private boolean engage(Unit u, boolean mayMove) {
        WeaponType w = weaponAgainst(u);
        if (w == WeaponType.None) return false;
        int d = Game.edge(post(), u);
        if (d <= rangeOf(w) && d >= w.minRange()) {
            target = u;
            boolean air = u.isFlying();
            if ((air ? airCd : groundCd) == 0) fire(u, w, air);
            return true;
        }
        if (!mayMove) return false;
        target = u;
        stepTo(u.getPosition());
        return true;
    }

    /** The weapon goes on cooldown now; its hit lands on u the next frame, if u is still there. */
    private void fire(Unit u, WeaponType w, boolean air) {
        int cd = air ? w.damageCooldown() : player.weaponDamageCooldown(type);
        if (isStimmed()) cd /= 2;
        cd = Math.max(1, cd);
        if (air) airCd = cd; else groundCd = cd;
        lastFire = game.getFrameCount();
        u.incoming.add(new Shot(this, w, air, lastFire));
    }

    /**
     * An attack lands the weapon's damage factor or the unit's hits, whichever is more. Each hit: shields
     * first, then scaled by damage type against size, less armour (at least 0.5).
     */
    private void takeHit(Unit from, WeaponType w, boolean air) {
        double per = from.player.damage(w);
        int hits = Math.max(1, Math.max(w.damageFactor(), air ? from.type.maxAirHits() : from.type.maxGroundHits()));
        for (int i = 0; i < hits; i++) {
            double d = per;
            // Shields here soak the raw hit with no armour of their own. In Brood War, Protoss
            // shield upgrades reduce what shields take.
            double s = Math.min(shields, d);
            shields -= s;
            d -= s;
            if (d <= 0) continue;
            d *= sizeFactor(w.damageType(), type.size());
            if (w.damageType() != DamageType.Ignore_Armor) d -= player.armor(type);
            hp -= Math.max(0.5, d);
        }
        if (hp <= 0) game.kill(this, from.player);
    }

    private static double sizeFactor(DamageType d, UnitSizeType s) {
        if (d == DamageType.Concussive) return s == UnitSizeType.Medium ? 0.5 : s == UnitSizeType.Large ? 0.25 : 1;
        if (d == DamageType.Explosive) return s == UnitSizeType.Small ? 0.5 : s == UnitSizeType.Medium ? 0.75 : 1;
        return 1;
    }
}
