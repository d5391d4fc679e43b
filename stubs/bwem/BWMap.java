// Stand-in for the BWEM map analyser (package bwem), written for BasilBot from its own calls; not the real library.
package bwem;

import bwapi.Game;
import bwapi.Position;
import bwapi.Race;
import bwapi.TilePosition;
import bwapi.Unit;
import bwapi.UnitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The map's bases, found from its resources. */
public final class BWMap {
    /** Mineral patches closer than this (centre to centre, pixels) belong to the same site. */
    private static final int SAME_SITE_PX = 256;
    /** A geyser joins the site of its nearest patch within this many pixels. */
    private static final int GEYSER_SITE_PX = 384;
    /** The game keeps a resource depot at least this many tiles away from any resource. */
    private static final int DEPOT_GAP = 3;
    /** How far around a site's resources a depot spot is looked for, in tiles. */
    private static final int SEARCH = 10;
    /** A start location this close (tiles) to a site's best spot is that base's location. */
    private static final int START_SNAP = 3;

    private final Game game;
    private final List<Base> bases = new ArrayList<>();

    BWMap(Game game) {
        this.game = game;
        List<Unit> resources = new ArrayList<>(game.getStaticMinerals());
        resources.addAll(game.getGeysers());
        UnitType depot = depotOf(game.self() == null ? Race.Zerg : game.self().getRace());
        for (List<Unit> site : sites(game.getStaticMinerals(), game.getGeysers())) {
            TilePosition spot = depotSpot(site, resources, depot);
            if (spot == null) continue;
            boolean starting = false;
            for (TilePosition s : game.getStartLocations()) {
                if (s.getDistance(spot) <= START_SNAP) {
                    spot = s;
                    starting = true;
                }
            }
            List<Unit> minerals = new ArrayList<>();
            for (Unit r : site) if (r.getType() == UnitType.Resource_Mineral_Field) minerals.add(r);
            Position centre = new Position(spot.getX() * 32 + depot.tileWidth() * 16,
                    spot.getY() * 32 + depot.tileHeight() * 16);
            bases.add(new Base(spot, centre, Collections.unmodifiableList(minerals), starting));
        }
    }

    public List<Base> getBases() { return bases; }

    /**
     * Ground distance in pixels, or -1 when a point is off the map. The stand-in map has no
     * obstacles, so the straight line is the ground path.
     */
    public int getPathLength(Position a, Position b) {
        if (!a.isValid(game) || !b.isValid(game)) return -1;
        return (int) Math.round(a.getDistance(b));
    }

    private static UnitType depotOf(Race race) {
        if (race == Race.Terran) return UnitType.Terran_Command_Center;
        if (race == Race.Protoss) return UnitType.Protoss_Nexus;
        return UnitType.Zerg_Hatchery;
    }

    /**
     * Groups the mineral patches into sites, each joining every site it lies near (single
     * linkage); a geyser then joins the site of its nearest patch, or stands as a site alone.
     */
    private static List<List<Unit>> sites(List<Unit> minerals, List<Unit> geysers) {
        List<List<Unit>> sites = new ArrayList<>();
        for (Unit m : minerals) {
            List<Unit> joined = new ArrayList<>();
            joined.add(m);
            for (int i = sites.size() - 1; i >= 0; i--) {
                for (Unit o : sites.get(i)) {
                    if (o.getInitialPosition().getDistance(m.getInitialPosition()) <= SAME_SITE_PX) {
                        joined.addAll(sites.remove(i));
                        break;
                    }
                }
            }
            sites.add(joined);
        }
        List<List<Unit>> withGas = new ArrayList<>();
        for (List<Unit> site : sites) withGas.add(new ArrayList<>(site));
        for (Unit g : geysers) {
            List<Unit> best = null;
            double bestD = GEYSER_SITE_PX;
            for (int i = 0; i < sites.size(); i++) {
                for (Unit m : sites.get(i)) {
                    double d = m.getInitialPosition().getDistance(g.getInitialPosition());
                    if (d <= bestD) {
                        bestD = d;
                        best = withGas.get(i);
                    }
                }
            }
            if (best != null) best.add(g);
            else withGas.add(new ArrayList<>(List.of(g)));
        }
        return withGas;
    }

    /**
     * The top-left tile where a depot keeps the game's gap to every resource and stands closest
     * to this site's resources, or null when none fits on the map.
     */
    private TilePosition depotSpot(List<Unit> site, List<Unit> all, UnitType depot) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = 0, maxY = 0;
        for (Unit r : site) {
            TilePosition t = r.getInitialTilePosition();
            minX = Math.min(minX, t.getX());
            minY = Math.min(minY, t.getY());
            maxX = Math.max(maxX, t.getX() + r.getType().tileWidth());
            maxY = Math.max(maxY, t.getY() + r.getType().tileHeight());
        }
        TilePosition best = null;
        double bestScore = Double.MAX_VALUE;
        for (int x = minX - SEARCH; x <= maxX + SEARCH; x++) {
            for (int y = minY - SEARCH; y <= maxY + SEARCH; y++) {
                if (x < 0 || y < 0 || x + depot.tileWidth() > game.mapWidth()
                        || y + depot.tileHeight() > game.mapHeight()) continue;
                if (!clearOfResources(x, y, depot, all)) continue;
                Position centre = new Position(x * 32 + depot.tileWidth() * 16, y * 32 + depot.tileHeight() * 16);
                double score = 0;
                for (Unit r : site) score += centre.getDistance(r.getInitialPosition());
                if (score < bestScore) {
                    bestScore = score;
                    best = new TilePosition(x, y);
                }
            }
        }
        return best;
    }

    private static boolean clearOfResources(int x, int y, UnitType depot, List<Unit> all) {
        for (Unit r : all) {
            TilePosition t = r.getInitialTilePosition();
            boolean apart = x + depot.tileWidth() + DEPOT_GAP <= t.getX()
                    || t.getX() + r.getType().tileWidth() + DEPOT_GAP <= x
                    || y + depot.tileHeight() + DEPOT_GAP <= t.getY()
                    || t.getY() + r.getType().tileHeight() + DEPOT_GAP <= y;
            if (!apart) return false;
        }
        return true;
    }
}
