package net.zennoto.live;

final class AirForecast {
    // a lair is assumed not to start before this frame
    static final int EARLIEST_LAIR_START = 3600;

    private AirForecast() {}

    /** A scouted structure: either its expected finish frame or the frame it was first seen done. */
    static final class Evidence {
        int datedFinish = -1;                             // expected finish frame
        int seenFinishedAt = -1;                          // first frame seen completed
        Evidence dated(int f) { datedFinish = f; return this; }
        Evidence seenDone(int f) { seenFinishedAt = f; return this; }
        static Evidence none() { return new Evidence(); }
    }

    /**
     * The earliest frame mutalisks can arrive: a lair, then a spire behind it,
     * then the mutalisk build and the flight time.
     *
     * @param mutasSeen  mutalisks have actually been seen, so "now"
     * @param now        current frame
     * @param lastPlainHatch completion frame of the newest plain hatchery
     */
    static int earliestMutalisks(boolean mutasSeen, int now, int lastPlainHatch,
            Evidence lair, Evidence spire, int lairBuild, int spireBuild,
            int mutaBuild, int flight) {
        if (mutasSeen) return now;
        // Without a dated lair, assume it starts at the later of the earliest lair start and the
        // newest plain hatchery's completion. Example: hatchery done at 3000, lair build 1500
        // gives 3600 + 1500 = 5100.
        int lairDone = lair.datedFinish >= 0 ? lair.datedFinish : Math.max(EARLIEST_LAIR_START, lastPlainHatch) + lairBuild;
        // A lair seen finished earlier than the estimate pulls the estimate down to that frame. A
        // later sighting never pushes it back.
        if (lair.seenFinishedAt >= 0) lairDone = Math.min(lairDone, lair.seenFinishedAt);
        // An undated spire is assumed to start the moment the lair finishes.
        int spireDone = spire.datedFinish >= 0 ? spire.datedFinish : lairDone + spireBuild;
        if (spire.seenFinishedAt >= 0) spireDone = Math.min(spireDone, spire.seenFinishedAt);
        // Example: spire done 7000, mutalisk build 600, flight 400 gives 8000.
        return spireDone + mutaBuild + flight;
    }
}
