// Stand-in for the BWEM map analyser (package bwem), written for BasilBot from its own calls; not the real library.
package bwem;

import bwapi.Game;
import bwapi.Position;

import java.util.ArrayList;
import java.util.List;

public final class BWMap {
    private final Game game;
    private final List<Base> bases = new ArrayList<>();

    BWMap(Game game) {
        this.game = game;
    }

    public List<Base> getBases() { return bases; }

    public int getPathLength(Position a, Position b) { return -1; }
}
