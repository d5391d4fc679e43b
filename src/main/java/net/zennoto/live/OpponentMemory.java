package net.zennoto.live;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Memory that outlives the process: one {@link Record} per game played
 * against an opponent, kept per (opponent, our race) and used to choose
 * the next opening.
 * <p>
 * Without a memory directory, the file is read from {@code bwapi-data/read}
 * and written to {@code bwapi-data/write}.
 */
public final class OpponentMemory {

    private static final int MAX_RECORDS = 300;

    /**
     * Prepared opponent knowledge shipped on the classpath, one TSV line per
     * opponent and record. Fallback only: read when no stored records exist.
     * Same schema as {@link Record}.
     */
    private static final String PREPARED_RESOURCE = "/memory/prepared.tsv";

    /** True iff this OpponentMemory was seeded from PREPARED_RESOURCE, not measured games. */
    private boolean prepared = false;
    public boolean prepared() { return prepared; }

    /** One game between us and an opponent. */
    public static final class Record {
        String ourRace;
        String enemyRace;      // what the opponent actually picked this game
        String map;
        String opening;        // what we decided to run
        String expected;       // what memory predicted
        String seen;           // what was actually observed
        boolean win;
        int frames;

        static Record parse(String line) {
            String[] f = line.split("\t");
            // Records must carry the "v1" tag and at least ten fields; anything else is skipped.
            if (f.length < 10 || !"v1".equals(f[0])) return null;  // unknown format
            Record r = new Record();
            r.ourRace = f[1]; r.enemyRace = f[2]; r.map = f[3];
            r.opening = f[4]; r.expected = f[5]; r.seen = f[6];
            r.win = "1".equals(f[7]);
            // A bad frame count drops the whole line rather than storing a zero.
            try { r.frames = Integer.parseInt(f[8]); }
            catch (NumberFormatException e) { return null; }
            return r;
        }

        String format() {
            // Strip tabs from free text defensively.
            String m = map.replace('\t', ' ');
            // Ten fields, the last one "end".
            return String.join("\t", "v1", ourRace, enemyRace, m, opening,
                expected, seen, win ? "1" : "0", Integer.toString(frames), "end");
        }
    }

    private final String opponent;
    private final String ourRace;
    private final Path readFile;
    private final Path writeFile;
    private final List<Record> records = new ArrayList<>();
    /** Lines of the file kept for another race of ours; written back unchanged. */
    private final List<String> otherRaces = new ArrayList<>();
    private final Random rng;
    private String why = "";

    public OpponentMemory(String opponent, String ourRace) {
        this(opponent, ourRace,
            System.getProperty("basilbot.memoryDir"), new Random());
    }

    /**
     * @param memoryDir when given, read and write the same file there.
     */
    public OpponentMemory(String opponent, String ourRace, String memoryDir,
                          Random rng) {
        this.opponent = opponent == null ? "unknown" : opponent;
        this.ourRace = ourRace;
        this.rng = rng;
        // Any character outside letters, digits, dot, underscore and dash becomes '_', so the file
        // name stays a single path element.
        String file = "om_" + this.opponent.replaceAll("[^A-Za-z0-9._-]", "_") + ".txt";
        if (memoryDir != null && !memoryDir.isEmpty()) {
            this.readFile = Paths.get(memoryDir, file);
            this.writeFile = readFile;
        } else {
            this.readFile = Paths.get("bwapi-data", "read", file);
            this.writeFile = Paths.get("bwapi-data", "write", file);
        }
        load(readFile);
        // Nothing in the read copy: try what we wrote ourselves.
        if (records.isEmpty() && !readFile.equals(writeFile)) load(writeFile);
        // Measured knowledge outranks prepared knowledge: only fall back to the
        // shipped data when this opponent is unseen.
        if (records.isEmpty()) loadPrepared();
    }

    /** Populate records from PREPARED_RESOURCE if it has lines for this opponent. */
    private void loadPrepared() {
        InputStream in = OpponentMemory.class.getResourceAsStream(PREPARED_RESOURCE);
        if (in == null) return;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("#")) continue;          // comment
                // A line with no tab or an empty name is skipped.
                int tab = line.indexOf('\t');                  // first field is the name, not a record
                if (tab <= 0) continue;
                // Names are compared letters and digits only, case-insensitive.
                String lineName = line.substring(0, tab);
                if (!squash(lineName).equals(squash(opponent))) continue;
                Record rec = Record.parse(line.substring(tab + 1).trim());
                // Records for another race of ours are ignored, as in load().
                if (rec != null && rec.ourRace.equals(ourRace)) records.add(rec);
            }
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure discards everything read so far, leaving prepared false.
            records.clear();
        }
        prepared = !records.isEmpty();
    }

    /** Shared name normalisation for the prepared fallback: see loadPrepared. */
    private static String squash(String name) {
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
    }

    private void load(Path p) {
        try {
            if (!Files.exists(p)) return;
            otherRaces.clear();
            for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                Record r = Record.parse(line.trim());
                if (r != null && r.ourRace.equals(ourRace)) records.add(r);
                else if (r != null) otherRaces.add(line.trim());
            }
        } catch (IOException | RuntimeException e) {
            // A failure discards all records, including ones loaded from an earlier file.
            records.clear();
        }
    }

    public int games() { return records.size(); }

    /** Wins and games where we ran {@code opening} against this opponent. */
    public int[] record(String opening) {
        int w = 0, n = 0;
        for (Record r : records) {
            if (!opening.equals(r.opening)) continue;
            n++;
            if (r.win) w++;
        }
        return new int[]{w, n};
    }

    /** Enough games and a high enough win rate with this opening. */
    public boolean proven(String opening, int minGames, double minRate) {
        int[] wn = record(opening);
        // Win rate is checked by multiplication, so zero games passes only when minGames is 0 or
        // less.
        return wn[1] >= minGames && wn[0] >= minRate * wn[1];
    }

    public String why() { return why; }

    /**
     * What this opponent has tended to throw at us, by recency-weighted vote.
     * Older games count for less.
     */
    public String expectedPlan() {
        Map<String, Double> votes = new HashMap<>();
        double w = 1.0;
        for (Record r : records) {
            if (!"unknown".equals(r.seen))
                votes.merge(r.seen, w, Double::sum);
            // Weights grow by 1.25 per record, so the newest game counts most; five games later a
            // plan's vote is about 3 times stronger.
            w *= 1.25;   // each later game counts a bit more
        }
        String best = "unknown"; double bestV = 0;
        for (Map.Entry<String, Double> e : votes.entrySet())
            if (e.getValue() > bestV) { bestV = e.getValue(); best = e.getKey(); }
        return best;
    }

    /**
     * The enemy plan, or null if it was not seen consistently: every known
     * sighting must agree.
     */
    public String certainPlan() {
        String plan = null;
        int known = 0;
        for (Record r : records) {
            if ("unknown".equals(r.seen)) continue;
            if (plan == null) plan = r.seen;
            else if (!plan.equals(r.seen)) return null;
            known++;
        }
        // at least two agreeing records before we trust it
        return known >= 2 ? plan : null;
    }

    /**
     * Choose an opening with memory. Returns the chosen opening and records
     * WHY in {@link #why()} for the log. Rules, in order:
     * <ol>
     *   <li>Only one opening, or first meeting: the primary opening.</li>
     *   <li>Up to five games: counter the expected plan.</li>
     *   <li>An opening that never lost to this opponent, picked at random.</li>
     *   <li>Otherwise usually the best smoothed win rate, occasionally a
     *       random opening.</li>
     * </ol>
     * {@code counter} maps an enemy plan to the opening that beats it.
     */
    public String chooseOpening(List<String> openings, Map<String, String> counter) {
        String dflt = openings.get(0);
        if (openings.size() == 1) { why = "only one opening"; return dflt; }

        String expected = expectedPlan();
        String countered = counter.getOrDefault(expected, dflt);
        // A counter that is not among our openings falls back to the primary one.
        if (!openings.contains(countered)) countered = dflt;

        if (records.isEmpty()) {
            why = "first game against " + opponent;
            return dflt;
        }
        // For the second to sixth game, the counter to the expected plan is played.
        if (records.size() <= 5) {
            why = "game " + (records.size() + 1) + ": counter to expected plan "
                + expected;
            return countered;
        }
        // Tally results per opening.
        Map<String, int[]> wl = new HashMap<>();
        for (Record r : records)
            wl.computeIfAbsent(r.opening, k -> new int[2]);
        for (Record r : records) {
            int[] x = wl.get(r.opening);
            if (r.win) x[0]++;
            x[1]++;
        }
        List<String> unbeaten = new ArrayList<>();
        for (String o : openings) {
            int[] x = wl.get(o);
            // Untried openings are never counted as unbeaten.
            if (x == null || x[1] == 0) continue;          // untried
            if (x[0] == x[1]) unbeaten.add(o);             // all wins so far
        }
        if (!unbeaten.isEmpty()) {
            String pick = unbeaten.get(rng.nextInt(unbeaten.size()));
            why = pick + " has never lost to " + opponent;
            return pick;
        }
        // Every tried opening has lost at least once: best win rate, Laplace-smoothed.
        String best = dflt; double bestRate = -1;
        for (String o : openings) {
            int[] x = wl.get(o);
            // Laplace-smoothed: 3 wins in 4 games gives 3.5/5 = 0.70; an untried opening scores
            // 0.5.
            double rate = x == null ? 0.5 : (x[0] + 0.5) / (x[1] + 1.0); // Laplace
            if (rate > bestRate) { bestRate = rate; best = o; }
        }
        // Still explore a bit; more the worse the best rate is.
        double explore = 0.05 + 0.3 * (1.0 - bestRate);
        if (rng.nextDouble() < explore) {
            String pick = openings.get(rng.nextInt(openings.size()));
            why = String.format("exploring (p=%.2f): %s", explore, pick);
            return pick;
        }
        why = String.format("best win rate %.2f", bestRate);
        return best;
    }

    /** Append one game's result and rewrite the file. */
    public void record(String enemyRace, String map, String opening, String expected,
                       String seen, boolean win, int frames) {
        Record r = new Record();
        r.ourRace = ourRace;
        r.enemyRace = enemyRace;
        r.map = map == null ? "?" : map;
        r.opening = opening;
        r.expected = expected;
        r.seen = seen;
        r.win = win;
        r.frames = frames;
        records.add(r);
        while (records.size() > MAX_RECORDS) records.remove(0);

        List<String> lines = new ArrayList<>(otherRaces);
        for (Record rec : records) lines.add(rec.format());
        try {
            if (writeFile.getParent() != null) Files.createDirectories(writeFile.getParent());
            // The whole file is rewritten each time, including any records loaded from the
            // prepared fallback.
            Files.write(writeFile, lines, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            // Write failures are ignored.
        }
    }
}
