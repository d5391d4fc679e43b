package net.zennoto;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Per-frame wall-clock accounting by section, keeping the slowest frames
 * and counts of frames over the time thresholds.
 */
public final class FrameClock {

    /** The clock currently timing a frame. */
    private static FrameClock active;

    /** Marks a section on the active clock, if there is one. */
    public static void section(String name) {
        // Copied to a local so the static field is read only once per call.
        FrameClock c = active;
        if (c != null) c.mark(name);
    }

    /**
     * markNs is the end of the last section; each mark charges the time since it to the named
     * section.
     */
    private long startNs, markNs;

    /** Per-section time spent THIS frame, in encounter order. */
    private final LinkedHashMap<String, Double> sections = new LinkedHashMap<>();

    /** The slowest frames by time, each with its section breakdown. */
    private final TreeMap<Double, String> slowest = new TreeMap<>();
    /**
     * Six slowest frames are kept; the TreeMap's first key is the fastest of them, the one evicted
     * next.
     */
    private static final int KEEP_SLOWEST = 6;

    private double maxMs;
    private int maxFrame = -1;
    private int over55, over85, over1s, over10s;
    private int frames;
    private double totalMs;

    public void reset() {
        maxMs = 0.0;
        maxFrame = -1;
        frames = 0;
        over10s = 0;
        over1s = 0;
        over85 = 0;
        over55 = 0;
        totalMs = 0.0;
        slowest.clear();
    }

    public void start() {
        active = this;
        // Resetting markNs here makes the first mark cover the time from frame start.
        startNs = markNs = System.nanoTime();
        sections.clear();
    }

    /** Add the time since the last mark to {@code name}. */
    public void mark(String name) {
        long t = System.nanoTime();
        // A name marked twice in one frame has its times summed.
        sections.merge(name, (t - markNs) / 1e6, Double::sum);
        markNs = t;
    }

    /** @param frame game frame number; frames ≤ 0 are ignored */
    public void stop(int frame) {
        // Frame 0, before the game proper, is left out of every count and the average.
        if (frame <= 0) return;
        double ms = (System.nanoTime() - startNs) / 1e6;
        frames++;
        totalMs += ms;
        if (ms > maxMs) { maxMs = ms; maxFrame = frame; }
        // Keys are durations, so two frames with exactly the same ms share one entry and the later
        // one replaces the earlier.
        if (slowest.size() < KEEP_SLOWEST || ms > slowest.firstKey()) {
            // Produces entries such as "120ms@500(ledger=3 script=110)".
            StringBuilder b = new StringBuilder(String.format(Locale.ROOT, "%.0fms@%d(", ms, frame));
            boolean first = true;
            for (Map.Entry<String, Double> e : sections.entrySet()) {
                if (e.getValue() < 1.0) continue; // skip sections under 1 ms
                b.append(first ? "" : " ").append(e.getKey()).append('=').append(String.format(Locale.ROOT, "%.0f", e.getValue()));
                first = false;
            }
            b.append(')');
            slowest.put(ms, b.toString());
            while (slowest.size() > KEEP_SLOWEST) slowest.pollFirstEntry();
        }
        // Counts are nested: a frame over 10000 ms also counts under 1000, 85 and 55.
        if (ms > 55)   over55++;
        if (ms > 85)   over85++;
        if (ms > 1000) over1s++;
        if (ms > 10000) over10s++;
    }

    /** The slowest frames with their section breakdowns, slowest first. */
    public String slowestFrames() {
        StringBuilder b = new StringBuilder();
        for (String v : slowest.descendingMap().values())
            b.append(b.length() == 0 ? "" : "  ").append(v);
        return b.toString();
    }

    /** True when the slow-frame counts pass the timeout thresholds. */
    public boolean overLimit() { return over85 > 320 || over1s > 10 || over10s > 1; }

    public String summary() {
        // The average is 0 when no frame has been counted, so the division by zero never happens.
        return String.format(Locale.ROOT, " frameMax=%.1fms@%d frameAvg=%.2fms over55=%d over85=%d over1s=%d%s",
                maxMs, maxFrame, frames == 0 ? 0.0 : totalMs / frames,
                over55, over85, over1s, overLimit() ? " TIMEOUT-RISK" : "");
    }
}
