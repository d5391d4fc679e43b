// Stand-in for the BWEM map analyser (package bwem), written for BasilBot from its own calls; not the real library.
package bwem;

import bwapi.Game;

/** Analyses a game's map: here, only where its bases are. */
public final class BWEM {
    private final Game game;
    private BWMap map;

    public BWEM(Game game) {
        this.game = game;
    }

    public void initialize() {
        map = new BWMap(game);
    }

    public BWMap getMap() { return map; }
}
