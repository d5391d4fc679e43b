// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

import java.util.ArrayList;
import java.util.List;

public final class Unit {
    public int getID() { return 0; }
    public UnitType getType() { return UnitType.None; }
    public Player getPlayer() { return null; }
    public boolean exists() { return false; }
    public boolean isVisible() { return false; }
    public Position getPosition() { return new Position(0, 0); }
    public TilePosition getTilePosition() { return new TilePosition(0, 0); }
    public int getX() { return 0; }
    public int getY() { return 0; }
    public int getDistance(Position p) { return 0; }
    public int getDistance(Unit u) { return 0; }
    public int getHitPoints() { return 0; }
    public int getShields() { return 0; }
    public int getResources() { return 0; }
    public int getInitialResources() { return 0; }
    public Position getInitialPosition() { return new Position(0, 0); }
    public TilePosition getInitialTilePosition() { return new TilePosition(0, 0); }
    public Order getOrder() { return Order.Nothing; }
    public Unit getOrderTarget() { return null; }
    public Position getOrderTargetPosition() { return null; }
    public Unit getTarget() { return null; }
    public UnitType getBuildType() { return UnitType.None; }
    public List<UnitType> getTrainingQueue() { return new ArrayList<>(); }
    public List<Unit> getLarva() { return new ArrayList<>(); }
    public Unit getAddon() { return null; }
    public int getRemainingBuildTime() { return 0; }
    public int getGroundWeaponCooldown() { return 0; }
    public int getAirWeaponCooldown() { return 0; }
    public boolean isCompleted() { return false; }
    public boolean isIdle() { return false; }
    public boolean isMoving() { return false; }
    public boolean isAttacking() { return false; }
    public boolean isFlying() { return false; }
    public boolean isBurrowed() { return false; }
    public boolean isConstructing() { return false; }
    public boolean isMorphing() { return false; }
    public boolean isTraining() { return false; }
    public boolean isResearching() { return false; }
    public boolean isUpgrading() { return false; }
    public boolean isGatheringMinerals() { return false; }
    public boolean isGatheringGas() { return false; }
    public boolean isCarryingMinerals() { return false; }
    public boolean isCarryingGas() { return false; }
    public boolean canAttack() { return false; }
    public boolean canBurrow() { return false; }
    public boolean move(Position p) { return false; }
    public boolean attack(Position p) { return false; }
    public boolean attack(Unit u) { return false; }
    public boolean gather(Unit u) { return false; }
    public boolean build(UnitType t, TilePosition at) { return false; }
    public boolean buildAddon(UnitType t) { return false; }
    public boolean train(UnitType t) { return false; }
    public boolean morph(UnitType t) { return false; }
    public boolean research(TechType t) { return false; }
    public boolean upgrade(UpgradeType u) { return false; }
    public boolean repair(Unit u) { return false; }
    public boolean useTech(TechType t) { return false; }
    public boolean useTech(TechType t, Unit target) { return false; }
    public boolean stop() { return false; }
    public boolean holdPosition() { return false; }
    public boolean burrow() { return false; }
    public boolean unburrow() { return false; }
    public boolean siege() { return false; }
    public boolean unsiege() { return false; }
    public boolean cancelMorph() { return false; }
    public boolean cancelConstruction() { return false; }
}
