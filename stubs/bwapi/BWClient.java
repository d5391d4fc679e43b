// Stand-in for the game (StarCraft: Brood War played through BWAPI), written for BasilBot from its own
// calls so the bot can run here; it is not the real game nor the real library.
package bwapi;

/**
 * Plays stand-in games in this process: onStart, onFrame once per frame, onEnd. With auto-continue
 * it plays -Dstandin.games=N games (default 1) with the same listener, each a fresh {@link Game}.
 * Other properties: standin.map (a map file; default the bundled default.map), standin.race
 * (default Zerg), standin.enemyRace (default Terran), standin.enemyName, standin.frames (after which
 * the game ends as a loss; default 100000).
 */
public final class BWClient {
    private final DefaultBWListener listener;
    private Game game;

    public BWClient(DefaultBWListener listener) {
        this.listener = listener;
    }

    public Game getGame() { return game; }

    public void startGame(BWClientConfiguration config) {
        // Real JBWAPI with autoContinue keeps waiting for further games while the client runs.
        // This stub stops after standin.games games and never connects to a running game.
        int games = config.autoContinue ? Math.max(1, Integer.getInteger("standin.games", 1)) : 1;
        for (int i = 1; i <= games; i++) play(i, games);
    }

    private void play(int n, int of) {
        Race us = race(System.getProperty("standin.race", "Zerg"));
        Race them = race(System.getProperty("standin.enemyRace", "Terran"));
        String name = System.getProperty("standin.enemyName", "Standin" + them);
        int maxFrames = Integer.getInteger("standin.frames", 100_000);
        game = new Game(StandinMap.load(), us, them, name);
        System.out.println("[stand-in] game " + n + "/" + of + " on " + game.mapFileName() + ": "
                + us + " vs " + them + " (" + name + ")");
        listener.onStart();
        long next = System.nanoTime();
        while (!game.leaving && game.result == null) {
            listener.onFrame();
            if (game.leaving) break;
            game.step();
            for (Unit u : game.destroyed.toArray(new Unit[0])) listener.onUnitDestroy(u);
            game.destroyed.clear();
            for (Unit u : game.discovered.toArray(new Unit[0])) listener.onUnitDiscover(u);
            game.discovered.clear();
            if (game.getFrameCount() >= maxFrames) game.end(false, "standin.frames reached");
            if (game.localSpeed > 0) {
                next += game.localSpeed * 1_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) sleep(wait);
                else next = System.nanoTime();
            }
        }
        if (game.result == null) game.end(false, "left the game");
        System.out.println("[stand-in] game " + n + " over at frame " + game.getFrameCount() + ": "
                + (game.result ? "won" : "lost") + " (" + game.endReason + ")");
        System.out.println("[stand-in] us: " + census(game.self()) + "; enemy: " + census(game.enemy()));
        listener.onEnd(game.result);
    }

    /** "N units (Drone 9, Hatchery 1, ...), gathered M minerals G gas, killed K, lost L". */
    private static String census(Player p) {
        java.util.Map<UnitType, Integer> n = new java.util.TreeMap<>();
        for (Unit u : p.units) n.merge(u.getType(), 1, Integer::sum);
        StringBuilder b = new StringBuilder();
        n.forEach((t, c) -> b.append(b.length() == 0 ? "" : ", ").append(t).append(' ').append(c));
        return p.units.size() + " units (" + b + "), gathered " + p.gatheredMinerals() + " minerals "
                + p.gatheredGas() + " gas, killed " + p.killedUnitCount() + ", lost " + p.deadUnitCount();
    }

    private static Race race(String s) {
        for (Race r : new Race[]{Race.Zerg, Race.Terran, Race.Protoss}) if (r.name().equalsIgnoreCase(s)) return r;
        throw new IllegalArgumentException("stand-in: race must be Zerg, Terran or Protoss, not '" + s + "'");
    }

    private static void sleep(long nanos) {
        try {
            Thread.sleep(nanos / 1_000_000L, (int) (nanos % 1_000_000L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
