// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

/** The game's callbacks, all empty; a bot overrides the ones it needs. */
public class DefaultBWListener {
    public void onStart() {}
    public void onFrame() {}
    public void onEnd(boolean isWinner) {}
    public void onUnitDestroy(Unit unit) {}
    public void onUnitDiscover(Unit unit) {}
}
