package net.zennoto.live;

import bwapi.Game;
import bwapi.Player;
import bwapi.Unit;
import bwapi.UnitType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a plain-text build order.
 *
 * Each non-blank, non-# line is one of:
 *
 *   <command>                          run it once, at the start
 *   when <cond> -> <command>           run it once the condition first holds
 *   every <cond> -> <command>          run it each time the condition holds again
 *   at <time>   -> <command>           shorthand for "time >= <time>"
 *
 * Conditions:  time|minerals|gas|supply|army|workers|bases|workerlead <op> <n>   (op  >=  >  =  <=  <)
 *              have <unit> <op> <n>               -- ours, completed
 *              enemy <unit> <op> <n>              -- theirs, currently visible
 *              plan <word>                        -- the opener the enemy model has recognised
 *              <time> is m:ss measured on game time (23.81 frames/sec), e.g. 3:20
 *
 * Commands are exactly what the console accepts. Blank lines and # comments are ignored.
 */
public final class ScriptRunner {

    /** A rule fires on the first tick its condition holds. */
    private static final class Rule {
        final String raw;      // the line as written
        final Cond   cond;     // null = "now", fires exactly once at the start
        final String command;
        final boolean repeating;   // "every", else "when"

        boolean fired = false;
        /**
         * This sentinel is far in the past, so the cooldown never blocks a rule's first firing.
         */
        int lastFired = -99999;
        String lastShape = null;
        /**
         * This is set while the condition is false. The next firing is then always logged, even
         * when its reply looks the same as before.
         */
        boolean wentFalse = false;

        Rule(String raw, Cond cond, String command, boolean repeating) {
            this.raw = raw; this.cond = cond; this.command = command; this.repeating = repeating;
        }
    }

    private static final class Cond {
        enum Kind { HAVE, ENEMY, ARMY, SUPPLY, MINERALS, GAS, TIME, WORKERS, BASES, WORKERLEAD, PLAN }
        final Kind    kind;
        final UnitType type;   // HAVE/ENEMY only
        final int     n;
        final boolean atMost;  // <= or <, else >= or >
        String  word;          // PLAN only -- the word to match
        Cond(Kind kind, UnitType type, int n) { this(kind, type, n, false); }
        Cond(Kind kind, UnitType type, int n, boolean atMost) {
            this.kind = kind; this.type = type; this.n = n; this.atMost = atMost;
        }
    }

    /** Once the next rule has waited this many seconds, the summary calls it STALLED. */
    private static final int STALL_SEC = 120;

    private final Game   game;
    private final Player self;
    private final LiveControl live;
    private final RaceKit kit;

    private final List<Rule>    rules  = new ArrayList<>();
    private final List<String>  parseErrors = new ArrayList<>();
    private final List<String>  runtimeErrors = new ArrayList<>();
    private String name = "(none)";
    private boolean loaded = false;   // false until load() has finished -- see tick()

    /**
     * Parse a script without a game, for checking scripts offline.
     * It runs the real parser; nothing is duplicated.
     */
    public ScriptRunner(RaceKit kit) { this.game = null; this.self = null; this.live = null; this.kit = kit; }

    /** @return parse errors found in the given lines; the lines that parse are added as rules. */
    public List<String> checkOnly(List<String> lines) {
        int n = 0;
        for (String rawLine : lines) {
            n++;
            String line = rawLine.trim();
            // This is the same line cleaning that load() does, so offline checks report the same
            // line numbers and errors.
            if (!line.isEmpty() && line.charAt(0) == LiveControl.BOM) line = line.substring(1).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String err = parseLine(line);
            // Repeated calls keep adding to both rules and parseErrors. The returned list is the
            // runner's own.
            if (err != null) parseErrors.add("line " + n + ": " + err + "  [" + line + "]");
        }
        return parseErrors;
    }

    /** Rules successfully parsed so far. */
    public int ruleCount() { return rules.size(); }

    /** The command text of every parsed rule. */
    public List<String> commands() {
        List<String> out = new ArrayList<>();
        for (Rule r : rules) out.add(r.command);
        return out;
    }

    /** The rules exactly as they were written. */
    public List<String> rawRules() {
        List<String> out = new ArrayList<>();
        for (Rule r : rules) out.add(r.raw);
        return out;
    }

    /**
     * @param file a path, a built-in name ("builtin:zerg"), or null/empty for the built-in default.
     */
    public ScriptRunner(Game game, Player self, LiveControl live, RaceKit kit, String file) {
        this.game = game; this.self = self; this.live = live; this.kit = kit;
        load(file);
    }

    private void load(String file) {
        List<String> lines;
        boolean isFile = false;
        // A built-in name or an empty or null value skips the file check. An invalid path string
        // counts as not a file, so the built-in default is used instead.
        if (file != null && !file.isEmpty() && !file.startsWith("builtin:")) {
            try { isFile = Files.exists(Paths.get(file)); } catch (RuntimeException e) { isFile = false; }
        }
        if (isFile) {
            Path p = Paths.get(file);
            try {
                lines = Files.readAllLines(p, StandardCharsets.UTF_8);
            } catch (IOException e) {
                // A script that was asked for and cannot be read is reported, not replaced by the default.
                live.note("SCRIPT: unreadable (" + e + ")");
                // On a read failure loaded stays false, so tick() does nothing and summary()
                // reports the engine as undriven.
                return;
            }
            name = p.getFileName().toString();
        } else {
            lines = loadResource(file);
            if (lines == null) {
                // No script at all: the engine does nothing on its own.
                live.note("SCRIPT: none for this race -- the engine is UNDRIVEN and this game is a loss");
                return;
            }
        }

        int n = 0;
        for (String rawLine : lines) {
            n++;
            String line = rawLine.trim();
            // Strip a UTF-8 BOM, which trim() leaves in place and which would make
            // the first line fail to parse.
            if (!line.isEmpty() && line.charAt(0) == LiveControl.BOM) line = line.substring(1).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String err = parseLine(line);
            if (err != null) parseErrors.add("line " + n + ": " + err + "  [" + line + "]");
        }
        // Rules are added while the lines are parsed, so loaded is set only after the whole list
        // has been built.
        loaded = true;   // from here on, a tick may fire
        System.out.println("SCRIPT " + name + ": " + rules.size() + " rules, "
                + parseErrors.size() + " errors");
        live.note("SCRIPT " + name + ": " + rules.size() + " rules loaded"
                + (parseErrors.isEmpty() ? "" : ", " + parseErrors.size() + " BAD LINES"));
        for (String e : parseErrors) {
            System.out.println("  SCRIPT ERROR " + e);
            live.note("  SCRIPT ERROR " + e);
        }
        System.out.flush();
    }

    private List<String> loadResource(String requested) {
        // A "builtin:<name>" request loads that resource; anything else gets the race default,
        // and a requested file that was not found is reported.
        boolean named = requested != null && requested.startsWith("builtin:");
        // The 8 skips the "builtin:" prefix, which is exactly 8 characters.
        String res = named ? "/scripts/" + requested.substring(8) + ".txt"
                           : "/scripts/" + kit.race().toString().toLowerCase() + "-default.txt";
        InputStream in = getClass().getResourceAsStream(res);
        if (in == null) return null;
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line; while ((line = r.readLine()) != null) out.add(line);
        } catch (IOException e) { return null; }
        name = "built-in" + res;
        // A path that was given but does not exist reaches this point through the default branch,
        // so it gets the race default along with this note.
        if (requested != null && !requested.isEmpty() && !named)
            live.note("SCRIPT: '" + requested + "' not found, using the built-in default");
        return out;
    }

    /** @return an error message, or null if the line parsed */
    private String parseLine(String line) {
        String l = line.toLowerCase();
        boolean repeating = false;
        String condPart = null;

        String action;
        if (l.startsWith("when ") || l.startsWith("every ") || l.startsWith("at ")) {
            int arrow = line.indexOf("->");
            if (arrow < 0) return "a trigger needs '-> <command>'";
            String head = line.substring(0, arrow).trim();
            action = line.substring(arrow + 2).trim();
            if (action.isEmpty()) return "nothing to do after '->'";
            String hl = head.toLowerCase();
            // The prefix is re-read from head rather than l, and the head is cut at the first
            // "->". A second "->" stays part of the command.
            if (hl.startsWith("every")) { repeating = true; condPart = head.substring(5).trim(); }
            else if (hl.startsWith("when"))  { condPart = head.substring(4).trim(); }
            else                           { condPart = "time >= " + head.substring(2).trim(); }
        } else {
            action = line;   // bare line: run once, at the start
        }

        Cond cond = null;
        if (condPart != null) {
            cond = parseCond(condPart);
            if (cond == null) return "cannot parse condition '" + condPart + "'";
        }
        // Rules stay in file order, and tick() checks them in that order, so within a frame
        // earlier lines run their commands first.
        rules.add(new Rule(line, cond, action, repeating));
        return null;
    }

    private Cond parseCond(String s) {
        String[] p = s.toLowerCase().split("\\s+");
        if (p.length == 0) return null;

        // the comparison, last: <target> [>= > = <= <] <n>, or a bare <target>
        int n = 1;
        int end = p.length;
        boolean atMost = false;
        if (p.length >= 2) {
            String last = p[p.length - 1];
            // The operator has to be the second-to-last token. "supply 20", with no operator,
            // keeps n = 1 and end = p.length, so only "time" reads a bare trailing number. Every
            // other kind then means "at least 1".
            String cmp  = p.length >= 3 ? p[p.length - 2] : "";
            if (cmp.equals(">=") || cmp.equals(">") || cmp.equals("=")
                    || cmp.equals("<=") || cmp.equals("<")) {
                Integer v = parseCount(last);
                if (v == null) return null;
                // Every measure is a whole number, so "> 5" is ">= 6" and "< 100" is "<= 99".
                n = cmp.equals(">") ? v + 1 : cmp.equals("<") ? v - 1 : v;
                atMost = cmp.equals("<=") || cmp.equals("<");
                // end marks where the target words stop. "have", "enemy" and "time" use it to tell
                // whether a comparison was present.
                end = p.length - 2;
            }
        }

        switch (p[0]) {
            case "time":    // "time" alone has no number and is rejected
                if (end == p.length) {   // no comparison: accept one bare number
                    if (p.length < 2) return null;
                    Integer v = parseCount(p[p.length - 1]);
                    if (v == null) return null;
                    n = v;
                }
                return new Cond(Cond.Kind.TIME, null, n, atMost);
            case "supply":  return new Cond(Cond.Kind.SUPPLY, null, n, atMost);
            case "minerals":return new Cond(Cond.Kind.MINERALS, null, n, atMost);
            case "gas":     return new Cond(Cond.Kind.GAS, null, n, atMost);
            case "army":       return new Cond(Cond.Kind.ARMY, null, n, atMost);
            case "workers":    return new Cond(Cond.Kind.WORKERS, null, n, atMost);
            case "bases":      return new Cond(Cond.Kind.BASES, null, n, atMost);
            // workerlead: our workers minus the enemy's visible workers
            case "workerlead": return new Cond(Cond.Kind.WORKERLEAD, null, n, atMost);
            // plan <word>: the opener the enemy model has recognised
            case "plan":
                // A plan condition takes exactly one word, and it must be one the enemy model
                // knows. Any comparison tokens make the length wrong and are rejected.
                if (p.length != 2 || !EnemyModel.knownWord(p[1])) return null;
                Cond c = new Cond(Cond.Kind.PLAN, null, 1); c.word = p[1]; return c;
            case "have": case "enemy": break;   // needs a unit/building name
            default: return null;
        }
        // At least the keyword and a unit name must come before any comparison. The name is p[1]
        // only, so words after it and before the operator are ignored.
        if (end < 2) return null;
        UnitType t = kit.byName(p[1]);
        // The race kit's own names are tried first, then any unit name.
        if (t == null) t = LiveControl.anyUnitByName(p[1], kit);
        if (t == null) return null;
        return new Cond(p[0].equals("have") ? Cond.Kind.HAVE : Cond.Kind.ENEMY, t, n, atMost);
    }

    /** "57" -> 57, and "3:20" -> 23.81*200 (3:20 on game time) */
    private static Integer parseCount(String s) {
        try {
            if (s.contains(":")) {
                String[] ms = s.split(":");
                int mins = Integer.parseInt(ms[0].trim());
                int secs = Integer.parseInt(ms[1].trim());
                // Seconds are scaled by 23.81 frames per second and truncated toward zero, so
                // "3:20" is 200 s, which gives 4762 frames. Parts past a second colon are ignored,
                // and a negative or non-numeric part falls to the catch and gives null.
                return (int) ((mins * 60 + secs) * 23.81);
            }
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Called from the game loop. */
    public void tick() {
        // Nothing fires until load() has finished.
        if (!loaded) return;

        int frame = game.getFrameCount();
        for (Rule r : rules) {
            // "when" rules and bare rules fire at most once. A bare rule has a null cond, so it
            // fires on the first tick after load.
            if (r.fired && !r.repeating) continue;
            // REPEAT_COOLDOWN is counted in frames from the last firing, so an "every" rule fires
            // at most once per 120 frames, about 5 s of game time. lastFired starts at -99999, so
            // the first check is never held back.
            if (r.repeating && frame - r.lastFired < REPEAT_COOLDOWN) continue;
            if (r.cond != null && !holds(r.cond)) {
                // remember that the condition went false, so its return is logged again
                r.wentFalse = true;
                continue;
            }
            String result = live.runCommand(r.command);
            // the result with numbers masked, so only a change in kind of answer is logged
            String shape = result.replaceAll("\\d+", "#");
            // A rule is logged on its first firing, after its condition has gone false and come
            // back, or when the kind of reply changes. A repeating rule that keeps holding and
            // keeps getting the same kind of answer stays quiet.
            boolean news = !r.fired || r.wentFalse || !shape.equals(r.lastShape);
            r.wentFalse = false;
            r.fired = true; r.lastFired = frame; r.lastShape = shape;
            if (news) live.note("SCRIPT " + (r.cond == null ? "start" : "fired")
                    + ": '" + r.command + "' -> " + result);
            if (result != null && (result.startsWith("UNKNOWN COMMAND")
                               || result.startsWith("usage:")
                               || result.startsWith("unknown"))) {
                // Only replies starting with these prefixes are counted as refusals. The summary
                // shows how many there were and the text of the first.
                runtimeErrors.add("'" + r.command + "' -> " + result);
            }
        }
        live.setScriptSummary(summary());
    }

    private boolean holds(Cond c) {
        boolean atLeast = holdsAtLeast(c);
        // An at-most rule compares the raw measure; a strict "<" was made "<=" one lower when
        // parsed, so "minerals < 100" does not hold at exactly 100. holdsAtLeast is called either
        // way, so any count it does runs on every check. PLAN has no measure case and reads -1
        // here, so an at-most plan rule would always hold.
        return c.atMost ? measure(c) <= c.n : atLeast;
    }

    private int measure(Cond c) {
        switch (c.kind) {
            case TIME:     return game.getFrameCount();
            case MINERALS: return self.minerals();
            case GAS:      return self.gas();
            // supplyUsed() counts in half-supply units, so 18 in the script compares against 36
            // from the engine.
            case SUPPLY:   return self.supplyUsed() / 2;
            case ARMY:     return countArmy();
            case HAVE:     return countOwn(c.type);
            case ENEMY:    return countEnemy(c.type);
            case WORKERS:  return countWorkers();
            case BASES:    return countBases();
            case WORKERLEAD:
                // Until an enemy worker has been seen the lead is unknown, so an
                // at-most rule must not hold.
                return economyScouted() ? countWorkers() - countEnemyWorkers()
                                        : Integer.MAX_VALUE;
            default:       return -1;
        }
    }

    private boolean holdsAtLeast(Cond c) {
        switch (c.kind) {
            case TIME:     return game.getFrameCount() >= c.n;
            case MINERALS: return self.minerals() >= c.n;
            case GAS:      return self.gas() >= c.n;
            case SUPPLY:   return self.supplyUsed() / 2 >= c.n;
            case ARMY:     return countArmy() >= c.n;
            case HAVE:     return countOwn(c.type) >= c.n;
            case ENEMY:    return countEnemy(c.type) >= c.n;
            case WORKERS:  return countWorkers() >= c.n;
            case BASES:    return countBases() >= c.n;
            case WORKERLEAD:
                return economyScouted()
                    && countWorkers() - countEnemyWorkers() >= c.n;
            case PLAN:     return live.enemy().is(c.word);
            default:       return false;
        }
    }

    private int countOwn(UnitType t) {
        int n = 0;
        for (Unit u : self.getUnits())
            if (u.getType() == t && u.isCompleted()) n++;
        return n;
    }

    private int countWorkers() {
        int n = 0;
        for (Unit u : self.getUnits())
            if (u.getType().isWorker() && u.isCompleted()) n++;
        return n;
    }

    private int countBases() {
        return Bases.count(self, true);
    }

    /** Has any enemy worker been seen? Unscouted, their economy would read as zero. */
    private boolean economyScouted() {
        if (game.enemy() == null) return false;
        for (Unit u : game.enemy().getUnits())
            if (u.isVisible() && u.getType().isWorker()) return true;
        return false;
    }

    private int countEnemyWorkers() {
        int n = 0;
        if (game.enemy() == null) return 0;
        for (Unit u : game.enemy().getUnits())
            if (u.isVisible() && u.getType().isWorker()) n++;
        return n;
    }

    private int countEnemy(UnitType t) {
        int n = 0;
        if (game.enemy() == null) return 0;
        for (Unit u : game.enemy().getUnits())
            if (u.isVisible() && u.getType() == t) n++;
        return n;
    }

    private int countArmy() {
        int n = 0;
        for (Unit u : self.getUnits())
            if (u.isCompleted() && kit.isCombat(u.getType())) n++;
        return n;
    }

    public String summary() {
        if (!loaded) return "none -- ENGINE IS UNDRIVEN";
        int fired = 0;
        Rule next = null;
        for (Rule r : rules) {
            // The next rule is the first rule in file order that has not fired, even if a later
            // rule is the one that is holding it up.
            if (r.fired) fired++; else if (next == null) next = r;
        }
        // Restart the stall timer when the next rule changes, not when its progress does.
        if (next != nextRule) { nextRule = next; nextSinceFrame = game.getFrameCount(); }
        String tail = "";
        if (next != null) {
            tail = "   next: " + next.raw;
            // Frames are turned into seconds by dividing by 24, slightly more than the 23.81 used
            // in parsing.
            int waited = (game.getFrameCount() - nextSinceFrame) / 24;
            // Show our count, so a stall and being behind read differently.
            if (next.cond != null && next.cond.kind == Cond.Kind.HAVE && next.cond.type != null) {
                tail += " (have " + countOwn(next.cond.type) + "/" + next.cond.n + ")";
            }
            boolean waitingOnTheClock = next.cond != null
                    && next.cond.kind == Cond.Kind.TIME
                    && game.getFrameCount() < next.cond.n;
            if (waitingOnTheClock) {
                // a timed rule is only waiting for its time: show how long is left
                int togo = (next.cond.n - game.getFrameCount()) / 24;
                tail += "  (in " + (togo/60) + "m" + (togo%60) + "s)";
            } else if (waited >= STALL_SEC) {
                tail += "  STALLED " + (waited/60) + "m" + (waited%60)
                     + "s -- this condition has been false that long";
            } else if (waited >= 30) {
                tail += "  waiting " + waited + "s";
            }
        } else {
            tail = " (complete)";   // every rule has fired
        }
        return name + " " + fired + "/" + rules.size() + tail
             + (parseErrors.isEmpty()   ? "" : "   "   + parseErrors.size()   + " BAD LINES")
             + (runtimeErrors.isEmpty() ? "" : "   " + runtimeErrors.size() + " REFUSED: " + runtimeErrors.get(0));
    }
    private Rule nextRule = null;
    private int  nextSinceFrame = 0;
    /** Minimum frames between two firings of an "every" rule. */
    private static final int REPEAT_COOLDOWN = 120;
}
