// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

public enum Order {
    Nothing, Stop, Move, AttackUnit, AttackMove, Patrol, HoldPosition, MoveToMinerals, MiningMinerals,
    ReturnMinerals, MoveToGas, HarvestGas, ReturnGas, PlaceBuilding, ConstructingBuilding, Train,
    ZergUnitMorph, ZergBuildingMorph, BuildAddon, ResearchTech, Upgrade, Burrowing, Burrowed, Unburrowing,
    Sieging, Unsieging, Repair, PlayerGuard
}
