// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
package bwapi;

public final class BWClient {
    private final DefaultBWListener listener;
    private Game game;

    public BWClient(DefaultBWListener listener) {
        this.listener = listener;
    }

    public Game getGame() { return game; }

    public void startGame(BWClientConfiguration config) {
        // TODO stand-in game
    }
}
