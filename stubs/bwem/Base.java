// Stand-in for the BWEM map analyser (package bwem), written for BasilBot from its own calls; not the real library.
package bwem;

import bwapi.Position;
import bwapi.TilePosition;
import bwapi.Unit;

import java.util.List;

public final class Base {
    private final TilePosition location;
    private final List<Unit> minerals;
    private final boolean starting;

    Base(TilePosition location, List<Unit> minerals, boolean starting) {
        this.location = location;
        this.minerals = minerals;
        this.starting = starting;
    }

    public TilePosition getLocation() { return location; }
    public Position getCenter() { return new Position(location.getX() * 32 + 64, location.getY() * 32 + 48); }
    public List<Unit> getMinerals() { return minerals; }
    public boolean isStartingLocation() { return starting; }
}
