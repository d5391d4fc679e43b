// Stand-in for the game (StarCraft: Brood War played through BWAPI), written for BasilBot from its own
// calls so the bot can run here; it is not the real game nor the real library.
package bwapi;

/** A point on the map in pixels. */
public final class Position {
    private final int x;
    private final int y;

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() { return x; }
    public int getY() { return y; }

    public double getDistance(Position p) {
        return Math.hypot(x - p.x, y - p.y);
    }

    public TilePosition toTilePosition() {
        return new TilePosition(Math.floorDiv(x, 32), Math.floorDiv(y, 32));
    }

    public boolean isValid(Game game) {
        return x >= 0 && y >= 0 && x < game.mapWidth() * 32 && y < game.mapHeight() * 32;
    }

    @Override public boolean equals(Object o) {
        return o instanceof Position && ((Position) o).x == x && ((Position) o).y == y;
    }

    @Override public int hashCode() { return x * 65_599 + y; }

    @Override public String toString() { return "[" + x + ", " + y + "]"; }
}
