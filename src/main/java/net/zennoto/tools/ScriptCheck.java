package net.zennoto.tools;

import bwapi.Race;
import bwapi.UnitType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zennoto.live.LiveControl;
import net.zennoto.live.RaceKit;
import net.zennoto.live.ScriptRunner;

/**
 * Offline check of a script: does every line parse and does every unit name resolve for the race --
 * without starting the game.
 *
 * <p>It checks what needs no game: typos, and a script for one race being handed another race's units.
 * It can not check that a build is a good one, that a trigger will ever fire, or that a queued item is
 * reachable.
 *
 * <p>usage:  ScriptCheck script.txt [Zerg|Terran|Protoss]
 *
 * <p>Exit status is the number of errors (capped at 100); warnings never fail the run.
 */
public final class ScriptCheck {

    /**
     * Exit 2 means the script could not be checked at all; otherwise the exit status counts
     * errors.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ScriptCheck <script.txt> [Zerg|Terran|Protoss] ...");
            System.exit(2);
        }
        // With no race given, Zerg is assumed.
        Race race = args.length > 1 ? raceByName(args[1]) : Race.Zerg;
        if (race == null) {
            System.err.println("unknown race '" + args[1] + "'");
            System.exit(2);
            // The return after System.exit lets the compiler treat race as non-null below.
            return;
        }
        Path p = Paths.get(args[0]);
        if (!Files.exists(p)) {
            System.err.println("no such script: " + p.toAbsolutePath());
            System.exit(2);
            return;
        }
        List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
        ScriptRunner r = new ScriptRunner(RaceKit.forRace(race));
        List<String> errors = r.checkOnly(lines);

        /*
         * A 'make' or 'keep' naming a unit that is not on this race's roster but belongs to another race
         * is an error: the bot can never produce it.
         */
        RaceKit kit = RaceKit.forRace(race);
        for (String cmd : r.commands()) {
            String[] tok = cmd.trim().split("[ \t]+");
            if (tok.length < 2 || (!tok[0].equals("make") && !tok[0].equals("keep"))) {
                continue;
            }
            // Names are lowercased before the roster lookup but passed unchanged to anyUnitByName.
            UnitType t = kit.byName(tok[1].toLowerCase());
            if (t != null) {
                continue;
            }
            UnitType other = LiveControl.anyUnitByName(tok[1], kit);
            // A name that resolves nowhere is not reported here; only names belonging to another
            // race are.
            if (other != null && other.getRace() != race) {
                errors.add("'" + cmd.trim() + "' asks a " + race + " bot to produce a " + other.getRace()
                        + " unit (" + other + ")");
            }
        }

        /*
         * 'keep <thing> N' names a QUANTITY (units or buildings), where 'bases N' names locations. When the
         * thing named IS a base building and N is 2 or more, the writer probably meant 'bases N', so say so.
         */
        List<String> warnings = new ArrayList<>();
        for (String cmd : r.commands()) {
            String[] tok = cmd.trim().split("[ \t]+");
            if (tok.length < 3 || !tok[0].equals("keep")) {
                continue;
            }
            UnitType t = kit.byName(tok[1].toLowerCase());
            int n;
            try {
                // A count that is not a number skips the warning rather than adding an error.
                n = Integer.parseInt(tok[2]);
            } catch (NumberFormatException e) {
                continue;
            }
            // 'keep hatchery 1' passes quietly; only a count of 2 or more warns.
            if (t != null && kit.isBase(t) && n >= 2) {
                warnings.add("'" + cmd.trim() + "' keeps " + n + " " + t
                        + " BUILDINGS, placed beside the main (macro), not at new bases -- use 'bases " + n
                        + "' to hold " + n + " base locations");
            }
        }

        /*
         * 'X -> sunken N' SETS the total, so a rule with a smaller N firing after one with a larger N
         * lowers the target. Flag the pairs where that is possible.
         */
        List<Object[]> sunkens = new ArrayList<>(); // { line, subject, threshold, n }
        for (String raw : r.rawRules()) {
            // Limit 2 splits on the first arrow only; anything after it stays on the right side.
            String[] sides = raw.split("->", 2);
            if (sides.length != 2) {
                continue;
            }
            String[] tok = sides[1].trim().split("[ \t]+");
            if (tok.length == 2 && tok[0].equals("sunken")) {
                int n;
                try {
                    n = Integer.parseInt(tok[1]);
                } catch (NumberFormatException e) {
                    continue;
                }
                // "when drones >= 12" gives subject "drones" and threshold 12; the comparison sign
                // is matched but not kept.
                Matcher m = Pattern
                        .compile("^\\s*(?:when|every)\\s+(.*?)\\s*(>=|<=|<|>)?\\s*(\\d+)?\\s*$")
                        .matcher(sides[0]);
                String subject = m.matches() ? m.group(1) : sides[0].trim();
                // A rule with no number in its trigger gets threshold 0.
                int threshold = m.matches() && m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
                sunkens.add(new Object[] { raw.trim(), subject, threshold, n });
            }
        }
        /*
         * Rules on the SAME subject where the larger target has the higher-or-equal threshold form a
         * ladder, which is escalation working as written. Any other pair where a larger target exists is
         * flagged.
         */
        for (int i = 0; i < sunkens.size(); i += 1) {
            Object[] a = sunkens.get(i);
            for (int j = 0; j < sunkens.size(); j += 1) {
                Object[] b = sunkens.get(j);
                // Only pairs where the other rule sets a strictly larger total can lower the
                // target.
                if (j == i || (int) b[3] <= (int) a[3]) {
                    continue;
                }
                boolean ladder = a[1].equals(b[1]) && (int) b[2] >= (int) a[2];
                if (!ladder) {
                    warnings.add("'" + a[0] + "' can fire after '" + b[0]
                            + "'; `sunken` SETS the total, so it would LOWER the target from " + b[3] + " to " + a[3]);
                    // One warning per rule, naming only the first larger rule found.
                    break;
                }
            }
        }

        System.out.println(p.getFileName() + "  [" + race + "]  " + r.ruleCount() + " rules, "
                + errors.size() + " bad line(s)"
                + (warnings.isEmpty() ? "" : ", " + warnings.size() + " warning(s)"));
        for (String e : errors) {
            System.out.println("  ERROR " + e);
        }
        for (String w : warnings) {
            System.out.println("  WARN  " + w);
        }
        if (errors.isEmpty()) {
            System.out.println("  OK -- every line parses and every unit name resolves for " + race + ".");
            System.out.println("  NOT checked: whether the build is any good, whether a trigger can ever fire,");
            System.out.println("  or whether a queued item is reachable. Those need a game.");
        }
        // Exit status is limited to 0..255 on common shells, so the count is capped at 100.
        System.exit(Math.min(errors.size(), 100));
    }

    /**
     * Matches on the first letter only: "zerg", "Z" and "zz" all give Zerg.
     */
    private static Race raceByName(String n) {
        if (n == null) {
            return null;
        }
        String s = n.trim().toLowerCase();
        if (s.startsWith("z")) {
            return Race.Zerg;
        }
        if (s.startsWith("t")) {
            return Race.Terran;
        }
        if (s.startsWith("p")) {
            return Race.Protoss;
        }
        return null;
    }

    private ScriptCheck() {
    }
}
