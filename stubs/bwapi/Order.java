// Stand-in for the game (StarCraft: Brood War played through BWAPI), written for BasilBot from its own
// calls so the bot can run here; it is not the real game nor the real library.
package bwapi;

/** What a unit is doing; the stand-in uses the ones below. */
public enum Order {
    Nothing, Stop, Move, AttackUnit, AttackMove, HoldPosition, MoveToMinerals, MiningMinerals,
    ReturnMinerals, MoveToGas, HarvestGas, ReturnGas, PlaceBuilding, ConstructingBuilding, Train,
    ZergUnitMorph, ZergBuildingMorph, BuildAddon, ResearchTech, Upgrade, Burrowing, Burrowed, Unburrowing,
    Sieging, Unsieging, Repair, PlayerGuard, Larva, ArchonWarp, EnterTransport
}
