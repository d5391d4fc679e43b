// Stand-in for BWAPI's Java client (package bwapi), written for BasilBot from its own calls; not the real library.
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
