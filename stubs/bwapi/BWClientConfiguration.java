// Stand-in for the game (StarCraft: Brood War played through BWAPI), written for BasilBot from its own
// calls so the bot can run here; it is not the real game nor the real library.
package bwapi;

public final class BWClientConfiguration {
    final boolean autoContinue;

    private BWClientConfiguration(boolean autoContinue) {
        this.autoContinue = autoContinue;
    }

    public static final class Builder {
        private boolean autoContinue;

        public Builder withAutoContinue(boolean autoContinue) {
            this.autoContinue = autoContinue;
            return this;
        }

        public BWClientConfiguration build() {
            return new BWClientConfiguration(autoContinue);
        }
    }
}
