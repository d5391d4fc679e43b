// Stand-in for the BWEM map analyser (package bwem), written for BasilBot from its own calls; not the real library.
package bwem;

import bwapi.Position;
import bwapi.TilePosition;
import bwapi.Unit;

import java.util.List;

/** One site for a resource depot and the resources it mines. */
public final class Base {
    private final TilePosition location;
    private final Position center;
    private final List<Unit> minerals;
    private final boolean starting;

    Base(TilePosition location, Position center, List<Unit> minerals, boolean starting) {
        this.location = location;
        this.center = center;
        this.minerals = minerals;
        this.starting = starting;
    }

    /** Top-left tile of the depot spot. */
    public TilePosition getLocation() { return location; }

    /** Centre of the depot footprint, in pixels. */
    public Position getCenter() { return center; }

    /**
     * This list is fixed when the map is built, whereas BWEM drops a patch from its base once the
     * patch is destroyed.
     */
    public List<Unit> getMinerals() { return minerals; }

    public boolean isStartingLocation() { return starting; }
}
