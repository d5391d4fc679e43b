// Stand-in for the game (StarCraft: Brood War played through BWAPI), written for BasilBot from its own
// calls so the bot can run here; it is not the real game nor the real library.
package bwapi;

/** The game's callbacks, all empty; a bot overrides the ones it needs. */
public class DefaultBWListener {
    public void onStart() {}
    public void onFrame() {}
    public void onEnd(boolean isWinner) {}
    public void onUnitDestroy(Unit unit) {}
    public void onUnitDiscover(Unit unit) {}
}
