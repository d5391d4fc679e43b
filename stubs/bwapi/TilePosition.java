// Stand-in for the game (StarCraft: Brood War played through BWAPI), written for BasilBot from its own
// calls so the bot can run here; it is not the real game nor the real library.
package bwapi;

/** A map tile (32 x 32 pixels). */
public final class TilePosition {
    private final int x;
    private final int y;

    public TilePosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() { return x; }
    public int getY() { return y; }

    public double getDistance(TilePosition t) {
        return Math.hypot(x - t.x, y - t.y);
    }

    /** The tile's top-left pixel. */
    public Position toPosition() { return new Position(x * 32, y * 32); }

    public boolean isValid(Game game) {
        return x >= 0 && y >= 0 && x < game.mapWidth() && y < game.mapHeight();
    }

    @Override public boolean equals(Object o) {
        return o instanceof TilePosition && ((TilePosition) o).x == x && ((TilePosition) o).y == y;
    }

    @Override public int hashCode() { return x * 65_599 + y; }

    @Override public String toString() { return "[" + x + ", " + y + "]"; }
}
