// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

import java.util.ArrayList;
import java.util.List;

public final class Game {
    public Player self() { return null; }
    public Player enemy() { return null; }
    public List<Player> enemies() { return new ArrayList<>(); }
    public int getFrameCount() { return 0; }
    public boolean isPaused() { return false; }
    public Unit getUnit(int id) { return null; }
    public List<Unit> getMinerals() { return new ArrayList<>(); }
    public List<Unit> getStaticMinerals() { return new ArrayList<>(); }
    public List<Unit> getGeysers() { return new ArrayList<>(); }
    public List<TilePosition> getStartLocations() { return new ArrayList<>(); }
    public String mapFileName() { return ""; }
    public int mapWidth() { return 0; }
    public int mapHeight() { return 0; }
    public boolean isVisible(TilePosition t) { return false; }
    public boolean isExplored(TilePosition t) { return false; }
    public boolean canBuildHere(TilePosition t, UnitType type) { return false; }
    public boolean canBuildHere(TilePosition t, UnitType type, Unit builder) { return false; }
    public TilePosition getBuildLocation(UnitType type, TilePosition near, int maxRange) { return null; }
    public void sendText(String text) {}
    public void leaveGame() {}
    public void setLocalSpeed(int ms) {}
    public void setFrameSkip(int n) {}
    public void setGUI(boolean on) {}
    public void enableFlag(Flag f) {}
    public boolean isFlagEnabled(Flag f) { return false; }
}
