package net.zennoto.tools;

import bwapi.DamageType;
import bwapi.Race;
import bwapi.TechType;
import bwapi.UnitSizeType;
import bwapi.UnitType;
import bwapi.WeaponType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.zennoto.live.RaceKit;

/**
 * Dumps the Brood War unit reference card (every playable unit and
 * building, all three races, with cost, build time, HP/shields/armour,
 * weapons and their effect against a zergling) to {@code units.csv} and
 * {@code units.md}.
 *
 * <p>Everything is read from JBWAPI's static {@code UnitType} data. The
 * derived figure {@code lingHits} is how many base zergling attacks it
 * takes to kill the unit from full (armour applied to HP, shields
 * armour-less). DPS in the table is base damage x fps / cooldown with no
 * armour or size modifiers.
 *
 * <p>Regenerate with {@code ./gradlew unitTable}. The {@code aliases}
 * column comes from {@link RaceKit}.
 */
public final class UnitTable {

    static final double FPS = 23.81;

    private static final String[] COLUMNS = {
            "id", "name", "race", "kind",
            "minerals", "gas", "cost", "supply", "supplyProvided",
            "buildFrames", "buildSec", "hp", "shields", "ehp", "armor", "size", "topSpeed", "sightRange",
            "gDamage", "gDamageType", "gCooldown", "gRange", "gDps",
            "aDamage", "aDamageType", "aCooldown", "aRange", "aDps",
            "dpsPer100Cost", "lingHits",
            "flyer", "worker", "detector", "organic", "mechanical",
            "spellcaster", "cloakable", "burrowable", "twoPerEgg",
            "builtBy", "requires", "requiresTech", "aliases"
    };

    static final int LING_DAMAGE = 5;
    /** Gas-to-mineral weight used in the combined cost column. */
    static final double GAS_WEIGHT = 1.5;

    public static void main(String[] args) throws IOException {
        var root = Paths.get(args.length > 0 ? args[0] : ".");
        var rows = collect();
        var csv = root.resolve("src/main/resources/units.csv");
        var md = root.resolve("docs/units.md");
        Files.createDirectories(csv.getParent());
        Files.createDirectories(md.getParent());
        Files.write(csv, renderCsv(rows).getBytes(StandardCharsets.UTF_8));
        Files.write(md, renderMarkdown(rows).getBytes(StandardCharsets.UTF_8));
        System.out.println("Wrote " + rows.size() + " unit types to " + csv + " and " + md);
    }

    /** One fully-resolved unit, all derived columns computed. */
    static final class Row {
        UnitType t;
        String name, race, kind;
        int minerals, gas, supplyProvided, buildFrames, hp, shields, armor, sight;
        double supply, cost, buildSec, topSpeed;
        String size;
        int gDamage, gCooldown, gRange;
        String gType;
        int aDamage, aCooldown, aRange;
        String aType;
        double gDps, aDps, dpsPer100Cost;
        int lingHits;
        boolean flyer, worker, detector, organic, mechanical, spellcaster,
                cloakable, burrowable, twoPerEgg;
        String builtBy, requires, requiresTech, aliases;
    }

    // ---- data collection ------------------------------------------

    static List<Row> collect() {
        var out = new ArrayList<Row>();
        for (UnitType t : UnitType.values()) {
            if (isPlayable(t)) out.add(row(t));
        }
        out.sort((a, b) -> {
            int c = Integer.compare(raceOrder(a.race), raceOrder(b.race));
            if (c != 0) return c;
            // Units before buildings within a race; each group cheap -> costly.
            c = b.kind.compareTo(a.kind);
            if (c != 0) return c;
            c = Double.compare(a.cost, b.cost);
            if (c != 0) return c;
            return a.name.compareTo(b.name);
        });
        return out;
    }

    /** Excludes heroes, pseudo-types, spells and internal entries. */
    static boolean isPlayable(UnitType t) {
        Race r = t.getRace();
        if (r != Race.Zerg && r != Race.Terran && r != Race.Protoss) return false;
        if (t.isHero() || t.isSpecialBuilding() || t.isBeacon() || t.isFlagBeacon()
                || t.isPowerup() || t.isCritter() || t.isSpell()) return false;
        if (t.maxHitPoints() <= 0) return false;
        // Entries without a real build cost are skipped.
        if (t.mineralPrice() <= 1 && t.gasPrice() <= 1) return false;
        String n = t.name();
        return !n.startsWith("Special_") && !n.contains("Unused")
                && !n.equals("None") && !n.equals("Unknown") && !n.equals("AllUnits")
                // Group pseudo-types, not real units.
                && !n.equals("Men") && !n.equals("Buildings") && !n.equals("Factories");
    }

    static Row row(UnitType t) {
        var r = new Row();
        r.t = t;
        // Row label: BWAPI's own name minus its race prefix.
        r.name = shortName(t);
        r.race = t.getRace().toString();
        r.kind = t.isBuilding() ? "Building" : "Unit";

        r.minerals = t.mineralPrice();
        r.gas = t.gasPrice();
        r.cost = r.minerals + GAS_WEIGHT * r.gas;
        r.supply = t.supplyRequired() / 2.0;          // half-supply units (zerglings = 0.5)
        r.supplyProvided = t.supplyProvided() / 2;
        r.buildFrames = t.buildTime();
        r.buildSec = r.buildFrames / FPS;

        r.hp = t.maxHitPoints();
        r.shields = t.maxShields();
        r.armor = t.armor();
        r.size = sizeName(t.size());
        r.topSpeed = t.topSpeed();
        r.sight = t.sightRange();

        WeaponType g = t.groundWeapon();
        if (g != WeaponType.None && g != WeaponType.Unknown) {
            // Damage per attack includes the weapon's hits per attack.
            r.gDamage = g.damageAmount() * damageFactor(g);
            r.gType = damageName(g.damageType());
            r.gCooldown = g.damageCooldown();
            r.gRange = g.maxRange();
            r.gDps = dps(r.gDamage, r.gCooldown);
        } else {
            r.gType = "";
        }
        WeaponType a = t.airWeapon();
        if (a != WeaponType.None && a != WeaponType.Unknown) {
            r.aDamage = a.damageAmount() * damageFactor(a);
            r.aType = damageName(a.damageType());
            r.aCooldown = a.damageCooldown();
            r.aRange = a.maxRange();
            r.aDps = dps(r.aDamage, r.aCooldown);
        } else {
            r.aType = "";
        }
        double bestDps = Math.max(r.gDps, r.aDps);
        r.dpsPer100Cost = r.cost > 0 ? bestDps * 100 / r.cost : 0;

        int perHitHp = Math.max(1, LING_DAMAGE - r.armor);
        r.lingHits = ceilDiv(r.shields, LING_DAMAGE) + ceilDiv(r.hp, perHitHp);

        r.flyer = t.isFlyer();
        r.worker = t.isWorker();
        r.detector = t.isDetector();
        r.organic = t.isOrganic();
        r.mechanical = t.isMechanical();
        r.spellcaster = t.isSpellcaster();
        r.cloakable = t.isCloakable() || t.hasPermanentCloak();
        r.burrowable = t.isBurrowable();
        r.twoPerEgg = t.isTwoUnitsInOneEgg();

        var builder = t.whatBuilds().getLeft();
        r.builtBy = (builder != null && builder != UnitType.None) ? shortName(builder) : "";
        // Transitive tech tree: required units plus what researches and
        // what is needed for the required tech.
        var closure = new LinkedHashSet<UnitType>();
        collectRequires(t, closure);
        var rq = new StringBuilder();
        for (UnitType c : closure) {
            // Only buildings are listed.
            if (!c.isBuilding()) continue;
            if (rq.length() > 0) rq.append(' ');
            rq.append(tokenName(c));
        }
        r.requires = rq.toString();
        var tech = t.requiredTech();
        r.requiresTech = (tech != null && tech != TechType.None)
                ? tech.toString().replace('_', ' ') : "";

        // Every alias that resolves to this type, across races.
        var al = new StringBuilder();
        for (Race race : new Race[]{Race.Zerg, Race.Terran, Race.Protoss}) {
            for (var e : RaceKit.forRace(race).aliases().entrySet()) {
                if (e.getValue() != t) continue;
                if ((" " + al + " ").contains(" " + e.getKey() + " ")) continue;  // already listed
                if (al.length() > 0) al.append(' ');
                al.append(e.getKey());
            }
        }
        r.aliases = al.toString();
        return r;
    }

    /** Hits per attack folded into the weapon's damage amount. */
    static int damageFactor(WeaponType w) {
        return switch (w) {
            case Psi_Blades, Flame_Thrower, Hellfire_Missile_Pack,
                 Halo_Rockets -> 2;
            default -> Math.max(1, w.damageFactor());
        };
    }

    /**
     * Transitive requirements, flattened: the required units, plus for a
     * required tech both whatResearches(tech) and requiredUnit(tech),
     * each followed recursively.
     */
    static void collectRequires(UnitType t, Set<UnitType> out) {
        for (var e : t.requiredUnits().entrySet()) addRequirement(e.getKey(), out);
        var tech = t.requiredTech();
        if (tech != null && tech != TechType.None) {
            addRequirement(tech.whatResearches(), out);
            addRequirement(tech.requiredUnit(), out);
        }
    }

    private static void addRequirement(UnitType r, Set<UnitType> out) {
        if (r == null || r == UnitType.None || r == UnitType.Zerg_Larva || r.isWorker()) return;
        if (out.add(r)) collectRequires(r, out);  // only recurse into new nodes: no blowup
    }

    /** Tech-tree token: the BWAPI constant minus its race prefix. */
    static String tokenName(UnitType t) {
        return t.name().replaceFirst("^(Zerg|Terran|Protoss)_", "");
    }

    /** {@link #tokenName} with underscores as spaces, for display names. */
    static String shortName(UnitType t) {
        return t.name().replaceFirst("^(Zerg|Terran|Protoss)_", "").replace('_', ' ');
    }

    // ---- renderers ------------------------------------------------

    static String renderCsv(List<Row> rows) {
        var sb = new StringBuilder();
        sb.append(String.join(",", COLUMNS)).append('\n');
        for (Row r : rows) {
            List<Object> v = Arrays.asList(r.t.id, r.name, r.race, r.kind,
                    r.minerals, r.gas, fmt(r.cost), fmt(r.supply), r.supplyProvided,
                    r.buildFrames, fmt(r.buildSec), r.hp, r.shields, r.hp + r.shields, r.armor,
                    r.size, fmt(r.topSpeed), r.sight,
                    r.gDamage, r.gType, r.gCooldown, r.gRange, fmt(r.gDps),
                    r.aDamage, r.aType, r.aCooldown, r.aRange, fmt(r.aDps),
                    fmt(r.dpsPer100Cost), r.lingHits,
                    r.flyer, r.worker, r.detector, r.organic, r.mechanical,
                    r.spellcaster, r.cloakable, r.burrowable, r.twoPerEgg,
                    r.builtBy, r.requires, r.requiresTech, r.aliases);
            var line = new StringBuilder();
            for (int i = 0; i < v.size(); i++) {
                if (i > 0) line.append(',');
                line.append(csvCell(String.valueOf(v.get(i))));
            }
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    static String renderMarkdown(List<Row> rows) {
        var sb = new StringBuilder();
        sb.append("# Brood War unit reference\n\n");
        sb.append("**GENERATED by `./gradlew unitTable`** from JBWAPI 2.2.0 static data. ")
          .append("Do not edit by hand -- edit `net.zennoto.tools.UnitTable`.\n\n");
        sb.append("Conventions: times at fastest (").append(FPS).append(" fps); supply in game supply; ")
          .append("damage = one attack, base (no upgrades), shown as `dmg type / cooldown frames`; ")
          .append("DPS = damage x fps / cooldown before armour and size; ")
          .append("cost = minerals + ").append(GAS_WEIGHT).append(" x gas; ")
          .append("**lingHits** = base Zergling (").append(LING_DAMAGE)
          .append(" dmg) attacks to kill from full, armour applied to HP, shields armour-less. ")
          .append("Full column set (size, sight, cooldowns, flags) is in `src/main/resources/units.csv`.\n\n");
        sb.append("Damage type vs size: Concussive does 100/50/25% vs Small/Medium/Large, ")
          .append("Explosive 50/75/100%, Normal 100% to all. Size column: S/M/L, I = independent.\n\n");

        for (String race : new String[]{"Zerg", "Terran", "Protoss"}) {
            sb.append("## ").append(race).append("\n\n");
            sb.append("### Units\n\n");
            sb.append("| Unit | Min | Gas | Cost | Sup | Time s | HP | Sh | Arm | Size | Speed | Ground dmg | Rng | G.DPS | Air dmg | A.DPS | DPS/100 | lingHits | Notes |\n");
            sb.append("|---|---:|---:|---:|---:|---:|---:|---:|---:|---|---:|---|---:|---:|---|---:|---:|---:|---|\n");
            for (Row r : rows) {
                if (!r.race.equals(race) || !r.kind.equals("Unit")) continue;
                sb.append("| ").append(r.name)
                  .append(" | ").append(r.minerals).append(" | ").append(r.gas)
                  .append(" | ").append(fmt(r.cost)).append(" | ").append(fmt(r.supply))
                  .append(" | ").append(fmt(r.buildSec))
                  .append(" | ").append(r.hp).append(" | ").append(r.shields)
                  .append(" | ").append(r.armor).append(" | ").append(r.size.substring(0, 1))
                  .append(" | ").append(fmt(r.topSpeed))
                  .append(" | ").append(weapon(r.gDamage, r.gType, r.gCooldown))
                  .append(" | ").append(r.gRange > 0 ? String.valueOf(r.gRange) : "")
                  .append(" | ").append(r.gDps > 0 ? fmt(r.gDps) : "")
                  .append(" | ").append(weapon(r.aDamage, r.aType, r.aCooldown))
                  .append(" | ").append(r.aDps > 0 ? fmt(r.aDps) : "")
                  .append(" | ").append(r.dpsPer100Cost > 0 ? fmt(r.dpsPer100Cost) : "")
                  .append(" | ").append(r.lingHits)
                  .append(" | ").append(notes(r)).append(" |\n");
            }
            sb.append("\n### Buildings\n\n");
            sb.append("| Building | Min | Gas | Time s | HP | Sh | Arm | Size | Weapon | Rng | DPS | lingHits | Notes |\n");
            sb.append("|---|---:|---:|---:|---:|---:|---:|---|---|---:|---:|---:|---|\n");
            for (Row r : rows) {
                if (!r.race.equals(race) || !r.kind.equals("Building")) continue;
                // The harder-hitting weapon, for a single readable column.
                boolean useGround = r.gDamage >= r.aDamage;
                double dps = Math.max(r.gDps, r.aDps);
                int range = Math.max(r.gRange, r.aRange);
                sb.append("| ").append(r.name)
                  .append(" | ").append(r.minerals).append(" | ").append(r.gas)
                  .append(" | ").append(fmt(r.buildSec))
                  .append(" | ").append(r.hp).append(" | ").append(r.shields)
                  .append(" | ").append(r.armor).append(" | ").append(r.size.substring(0, 1))
                  .append(" | ").append(useGround ? weapon(r.gDamage, r.gType, r.gCooldown)
                                                  : weapon(r.aDamage, r.aType, r.aCooldown))
                  .append(" | ").append(range > 0 ? String.valueOf(range) : "")
                  .append(" | ").append(dps > 0 ? fmt(dps) : "")
                  .append(" | ").append(r.lingHits)
                  .append(" | ").append(notes(r)).append(" |\n");
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    static String weapon(int dmg, String type, int cooldown) {
        if (dmg <= 0) return "";
        return dmg + " " + type.substring(0, 1) + " / " + cooldown;
    }

    static String notes(Row r) {
        var n = new ArrayList<String>();
        if (r.supplyProvided > 0) n.add("+" + r.supplyProvided + " supply");
        if (r.flyer) n.add("flyer");
        if (r.worker) n.add("worker");
        if (r.detector) n.add("detector");
        if (r.spellcaster) n.add("caster");
        if (r.cloakable) n.add("cloak");
        if (r.burrowable) n.add("burrow");
        if (r.twoPerEgg) n.add("2 per egg (cost is per pair)");
        if ((r.gDamage > 0 && r.gCooldown < 5) || (r.aDamage > 0 && r.aCooldown < 5)) n.add("suicide attack");
        if (r.kind.equals("Building") && !r.builtBy.isEmpty()
                && !r.builtBy.equals("Drone") && !r.builtBy.equals("SCV") && !r.builtBy.equals("Probe")) {
            n.add("from " + r.builtBy);
        }
        return String.join(", ", n);
    }

    // ---- helpers --------------------------------------------------

    static int raceOrder(String race) {
        return switch (race) { case "Zerg" -> 0; case "Terran" -> 1; default -> 2; };
    }

    static String sizeName(UnitSizeType s) {
        if (s == UnitSizeType.Small) return "Small";
        if (s == UnitSizeType.Medium) return "Medium";
        if (s == UnitSizeType.Large) return "Large";
        return "Independent";
    }

    static String damageName(DamageType d) {
        if (d == DamageType.Normal) return "Normal";
        if (d == DamageType.Concussive) return "Concussive";
        if (d == DamageType.Explosive) return "Explosive";
        if (d == DamageType.Ignore_Armor) return "IgnoreArmor";
        return d.toString();
    }

    static double dps(int damage, int cooldown) {
        if (cooldown < 5) return 0;
        return damage * FPS / cooldown;
    }

    static int ceilDiv(int a, int b) {
        return a <= 0 ? 0 : (a + b - 1) / b;
    }

    /** Prints with at most 2 decimals and no trailing zeros/dot. */
    static String fmt(double d) {
        if (d == Math.rint(d)) return String.valueOf((long) d);
        return String.format(Locale.ROOT, "%.2f", d).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    static String csvCell(String s) {
        if (!s.contains(",") && !s.contains("\"") && !s.contains("\n")) return s;
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    private UnitTable() {}
}
