// Stand-in for the game (StarCraft: Brood War played through BWAPI), written for BasilBot from its own
// calls so the bot can run here; it is not the real game nor the real library.
package bwapi;

import java.util.ArrayList;
import java.util.List;

/**
 * One stand-in game: the map, two players and their units, advanced one frame at a time by
 * {@link BWClient}. No pathfinding, collisions, creep, psi, terrain or opponent AI: units walk in
 * straight lines, the enemy stays put and only its armed units shoot back.
 */
public final class Game {
    private final StandinMap map;
    private final Player self, enemy, neutral;
    /** Every unit ever made, indexed by id (dead ones stay, answering exists() false). */
    final List<Unit> units = new ArrayList<>();
    private int frame = 0;
    int localSpeed = 42;
    private boolean completeMap = false, userInput = false;
    boolean leaving = false;
    /** Who won once the game is over; null while it runs. */
    Boolean result;
    String endReason = "";
    /** Events for the listener, delivered by BWClient after the frame. */
    final List<Unit> destroyed = new ArrayList<>(), discovered = new ArrayList<>();
    private boolean[] blocked;
    private final boolean[] explored;

    Game(StandinMap map, Race selfRace, Race enemyRace, String enemyName) {
        this.map = map;
        this.self = new Player(this, "BasilBot", selfRace, false);
        this.enemy = new Player(this, enemyName, enemyRace, false);
        this.neutral = new Player(this, "Neutral", Race.None, true);
        this.explored = new boolean[map.width * map.height];
        self.startLocation = map.starts.get(0);
        enemy.startLocation = map.starts.get(1);
        for (StandinMap.Thing t : map.things) {
            if (t.owner != null) continue;
            Unit r = spawnAtTile(neutral, t.type, t.x, t.y, true);
            r.resources = r.initialResources = t.amount;
        }
        for (Player p : new Player[]{self, enemy}) startUnits(p);
        for (StandinMap.Thing t : map.things)
            if (t.owner != null) spawnAtTile(t.owner.equals("self") ? self : enemy, t.type, t.x, t.y, true);
        updateSight();
    }

    /** A race's depot and 4 workers at its start; Zerg also an Overlord and 3 larvae. 50 minerals. */
    private void startUnits(Player p) {
        Race r = p.getRace();
        UnitType depot = r == Race.Terran ? UnitType.Terran_Command_Center
                : r == Race.Protoss ? UnitType.Protoss_Nexus : UnitType.Zerg_Hatchery;
        UnitType worker = r == Race.Terran ? UnitType.Terran_SCV
                : r == Race.Protoss ? UnitType.Protoss_Probe : UnitType.Zerg_Drone;
        TilePosition s = p.getStartLocation();
        Unit d = spawnAtTile(p, depot, s.getX(), s.getY(), true);
        double below = d.y + depot.tileHeight() * 16 + 20;
        for (int i = 0; i < 4; i++) spawn(p, worker, d.x - 48 + 32 * i, below, true);
        if (depot == UnitType.Zerg_Hatchery) {
            spawn(p, UnitType.Zerg_Overlord, d.x + depot.tileWidth() * 16 + 32, d.y, true);
            for (int i = 0; i < 3; i++) spawn(p, UnitType.Zerg_Larva, d.x - 24 + 24 * i, below + 24, true).hatchery = d;
        }
        p.minerals = 50;
    }

    // ------------------------------------------------------------------ making units

    Unit spawnAtTile(Player p, UnitType t, int tx, int ty, boolean done) {
        return spawn(p, t, tx * 32 + t.tileWidth() * 16, ty * 32 + t.tileHeight() * 16, done);
    }

    Unit spawn(Player p, UnitType t, double x, double y, boolean done) {
        Unit u = new Unit(this, units.size(), p, t, clampX(x), clampY(y), done);
        units.add(u);
        p.units.add(u);
        if (t.isBuilding() || t == UnitType.Resource_Mineral_Field || t == UnitType.Resource_Vespene_Geyser) blocked = null;
        return u;
    }

    double clampX(double x) { return Math.max(0, Math.min(map.width * 32 - 1, x)); }
    double clampY(double y) { return Math.max(0, Math.min(map.height * 32 - 1, y)); }

    /** Takes a unit off the map: scores, the destroy event, blocked tiles. */
    void kill(Unit u, Player by) {
        if (!u.alive) return;
        u.alive = false;
        u.getPlayer().units.remove(u);
        if (u.getType().isBuilding() || u.getType() == UnitType.Resource_Mineral_Field) blocked = null;
        if (by != null) {
            int value = u.getType().mineralPrice() + u.getType().gasPrice();
            if (u.getType().isBuilding()) by.razingScore += value; else by.killScore += value;
            by.killedUnits++;
            u.getPlayer().deadUnits++;
        }
        destroyed.add(u);
        u.onDeath();
    }

    // ------------------------------------------------------------------ one frame

    /** Advances the world by one frame. */
    void step() {
        for (Unit u : new ArrayList<>(units)) if (u.alive) u.update();
        frame++;
        updateSight();
        if (enemy.units.stream().noneMatch(u -> u.getType().isBuilding())) end(true, "the enemy has no buildings left");
        else if (self.units.stream().noneMatch(u -> u.getType().isBuilding())) end(false, "we have no buildings left");
    }

    void end(boolean won, String why) {
        if (result != null) return;
        result = won;
        endReason = why;
    }

    /** Marks enemy units we can see, queues their first sighting, and keeps the explored map. */
    private void updateSight() {
        for (Unit e : enemy.units) {
            boolean v = completeMap;
            for (int i = 0; !v && i < self.units.size(); i++) {
                Unit s = self.units.get(i);
                v = edge(s, e) <= s.getType().sightRange();
            }
            e.visible = v;
            if (v && !e.everSeen) { e.everSeen = true; discovered.add(e); }
        }
        for (Unit s : self.units) {
            TilePosition t = s.getTilePosition();
            if (t.equals(s.stamped)) continue;
            s.stamped = t;
            int r = s.getType().sightRange() / 32;
            int cx = (int) s.x / 32, cy = (int) s.y / 32;
            for (int y = Math.max(0, cy - r); y <= Math.min(map.height - 1, cy + r); y++)
                for (int x = Math.max(0, cx - r); x <= Math.min(map.width - 1, cx + r); x++)
                    if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) explored[y * map.width + x] = true;
        }
    }

    // ------------------------------------------------------------------ geometry

    /** Edge-to-edge distance in pixels between the two units' boxes. */
    static int edge(Unit a, Unit b) {
        double dx = Math.max(0, Math.abs(a.x - b.x) - (a.getType().width() + b.getType().width()) / 2.0);
        double dy = Math.max(0, Math.abs(a.y - b.y) - (a.getType().height() + b.getType().height()) / 2.0);
        return (int) Math.round(Math.hypot(dx, dy));
    }

    /** Distance in pixels from the unit's box to a point. */
    static int edge(Unit a, Position p) {
        double dx = Math.max(0, Math.abs(a.x - p.getX()) - a.getType().width() / 2.0);
        double dy = Math.max(0, Math.abs(a.y - p.getY()) - a.getType().height() / 2.0);
        return (int) Math.round(Math.hypot(dx, dy));
    }

    Player opponentOf(Player p) { return p == self ? enemy : p == enemy ? self : null; }

    // ------------------------------------------------------------------ the BWAPI calls

    public Player self() { return self; }
    public Player enemy() { return enemy; }
    public List<Player> enemies() { List<Player> l = new ArrayList<>(); l.add(enemy); return l; }
    public int getFrameCount() { return frame; }
    /**
     * Always false here, unlike BWAPI, which reports whether the game is paused.
     */
    public boolean isPaused() { return false; }
    public Unit getUnit(int id) { return id >= 0 && id < units.size() ? units.get(id) : null; }

    /**
     * Lists every live field whether seen or not, unlike BWAPI, which lists only accessible ones.
     */
    public List<Unit> getMinerals() { return resources(UnitType.Resource_Mineral_Field, true); }
    public List<Unit> getGeysers() { return resources(UnitType.Resource_Vespene_Geyser, true); }
    public List<Unit> getStaticMinerals() { return resources(UnitType.Resource_Mineral_Field, false); }

    private List<Unit> resources(UnitType t, boolean aliveOnly) {
        List<Unit> out = new ArrayList<>();
        for (Unit u : units) if (u.getPlayer() == neutral && u.getType() == t && (u.alive || !aliveOnly)) out.add(u);
        return out;
    }

    public List<TilePosition> getStartLocations() { return new ArrayList<>(map.starts); }
    public String mapFileName() { return map.fileName; }
    public int mapWidth() { return map.width; }
    public int mapHeight() { return map.height; }

    public boolean isVisible(TilePosition t) {
        if (completeMap) return true;
        Position c = new Position(t.getX() * 32 + 16, t.getY() * 32 + 16);
        for (Unit s : self.units) if (edge(s, c) <= s.getType().sightRange()) return true;
        return false;
    }

    public boolean isExplored(TilePosition t) {
        return completeMap || t.isValid(this) && explored[t.getY() * map.width + t.getX()];
    }

    public boolean canBuildHere(TilePosition t, UnitType type) {
        if (t == null || !type.isBuilding()) return false;
        if (type.isRefinery()) return geyserAt(t) != null;
        if (t.getX() < 0 || t.getY() < 0 || t.getX() + type.tileWidth() > map.width
                || t.getY() + type.tileHeight() > map.height) return false;
        boolean[] b = blockedTiles();
        for (int y = t.getY(); y < t.getY() + type.tileHeight(); y++)
            for (int x = t.getX(); x < t.getX() + type.tileWidth(); x++)
                if (b[y * map.width + x]) return false;
        return true;
    }

    public boolean canBuildHere(TilePosition t, UnitType type, Unit builder) {
        // The builder is ignored here; BWAPI uses it to check a path and exclude it from blockers.
        return canBuildHere(t, type);
    }

    /** The free geyser whose top-left tile is {@code t}, or null. */
    Unit geyserAt(TilePosition t) {
        for (Unit g : getGeysers()) if (g.getTilePosition().equals(t)) return g;
        return null;
    }

    /** Tiles covered by a building or a resource, rebuilt after one appears or goes. */
    private boolean[] blockedTiles() {
        if (blocked != null) return blocked;
        boolean[] b = new boolean[map.width * map.height];
        for (Unit u : units) {
            if (!u.alive || !(u.getType().isBuilding() || u.getPlayer() == neutral)) continue;
            TilePosition t = u.getTilePosition();
            for (int y = Math.max(0, t.getY()); y < Math.min(map.height, t.getY() + u.getType().tileHeight()); y++)
                for (int x = Math.max(0, t.getX()); x < Math.min(map.width, t.getX() + u.getType().tileWidth()); x++)
                    b[y * map.width + x] = true;
        }
        return blocked = b;
    }

    void dirty() { blocked = null; }

    /** The nearest top-left tile within maxRange tiles of {@code near} where the type fits, else null. */
    public TilePosition getBuildLocation(UnitType type, TilePosition near, int maxRange) {
        if (near == null) return null;
        if (type.isRefinery()) {
            TilePosition best = null;
            for (Unit g : getGeysers()) {
                TilePosition t = g.getTilePosition();
                if (t.getDistance(near) <= maxRange && (best == null || t.getDistance(near) < best.getDistance(near))) best = t;
            }
            return best;
        }
        for (int r = 0; r <= maxRange; r++) {
            TilePosition best = null;
            for (int dy = -r; dy <= r; dy++)
                for (int dx = -r; dx <= r; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != r) continue;
                    TilePosition t = new TilePosition(near.getX() + dx, near.getY() + dy);
                    if (canBuildHere(t, type) && (best == null || t.getDistance(near) < best.getDistance(near))) best = t;
                }
            if (best != null) return best;
        }
        return null;
    }

    /** Prints the text; the stand-in grants no cheats. */
    public void sendText(String text) { System.out.println("[stand-in] said: " + text); }
    public void leaveGame() { leaving = true; }
    public void setLocalSpeed(int ms) { localSpeed = Math.max(0, ms); }
    /**
     * Does nothing here; in BWAPI it skips drawing that many frames per logical frame.
     */
    public void setFrameSkip(int n) {}
    /**
     * Does nothing here; in BWAPI it turns the game's drawing on or off.
     */
    public void setGUI(boolean on) {}

    /** Granted: the stand-in is a single-player game. */
    public void enableFlag(Flag f) {
        // Takes effect on any frame here, while BWAPI accepts flags only during onStart.
        if (f == Flag.CompleteMapInformation) { completeMap = true; updateSight(); }
        if (f == Flag.UserInput) userInput = true;
    }

    public boolean isFlagEnabled(Flag f) {
        return f == Flag.CompleteMapInformation ? completeMap : f == Flag.UserInput && userInput;
    }
}
