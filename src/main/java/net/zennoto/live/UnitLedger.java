package net.zennoto.live;

import bwapi.Game;
import bwapi.Player;
import bwapi.Position;
import bwapi.Unit;
import bwapi.UnitType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unit event logs: one record per unit, written as plain text files that can be opened in an editor.
 *
 * <p>Tracks what each of our units was told, what it did, and what happened to it.
 *
 * <p>Everything here observes the game; nothing acts on it.
 */
public final class UnitLedger {

    /**
     * Kill, damage and time totals for one of our units; a new one is made the first frame tick()
     * sees the unit.
     */
    private static final class Life {
        final int id;
        final UnitType type;
        final int born;
        /**
         * -1 while the unit is alive; set once, to the frame its destroy event arrives.
         */
        int died = -1;
        int damageTaken;
        int damageDealt;
        int shots;
        int kills;
        int framesAttacking;
        int framesMoving;
        int framesIdle;
        int lastHp;
        Position deathPos;
        String killedBy = "";
        /** Who was most recently hitting this unit; used as the kill credit if it dies. */
        String lastHitBy = "";
        /** What happened to this unit, oldest first, capped at MAX_EVENTS. */
        final ArrayDeque<String> events = new ArrayDeque<>();
        /**
         * How many of the oldest events were pushed out by the MAX_EVENTS cap; writeEvents reports
         * this count in place of the lost lines.
         */
        int dropped;
        /** Frame of the last damage we wrote an event for -- see the GOT pairing note in tick(). */
        int lastDamageFrame = -999;
        /** Damage taken since the last GOT line, so a burst reads as one wound, not forty. */
        int damageRun;

        /**
         * hp is the unit's hit points plus shields when first seen, so its first tick never shows
         * a drop.
         */
        Life(int id, UnitType type, int born, int hp) {
            this.id = id;
            this.type = type;
            this.born = born;
            this.lastHp = hp;
        }
    }

    private final Game game;
    private final Player self;
    /**
     * Insertion order is first-seen order, which write() and summary() iterate in.
     */
    private final Map<Integer, Life> lives = new LinkedHashMap<>();
    /** Last HP seen per enemy unit; drops are credited to its last shooter. */
    private final Map<Integer, Integer> enemyHp = new LinkedHashMap<>();
    /**
     * Enemy unit id to the id of our unit that last began a shot at it; used for damage and kill
     * credit.
     */
    private final Map<Integer, Integer> lastShooter = new LinkedHashMap<>();
    /** Cooldown last seen per unit -- a weapon going on cooldown again means it just fired. */
    private final Map<Integer, Boolean> wasCooling = new LinkedHashMap<>();

    /** Per-unit event cap: the basilbot.ledgerEvents property (default 64), never below 8. */
    private static final int MAX_EVENTS = Math.max(8, Integer.getInteger("basilbot.ledgerEvents", 64));

    public UnitLedger(Game game, Player self) {
        this.game = game;
        this.self = self;
    }

    /** Records what the command layer told a unit. */
    public void order(int unitId, String what) {
        add(unitId, "ORDER", what);
    }

    /**
     * Events for a unit tick() has not yet seen are discarded, so orders given before its first
     * tick leave no trace.
     */
    private void add(int unitId, String kind, String what) {
        Life l = lives.get(unitId);
        if (l == null) {
            return;
        }
        int f = game.getFrameCount();
        // Time is frames at 24 per second; frame 1500 prints as " 1:02" (62 s).
        l.events.addLast(String.format("%6d  %2d:%02d  %-5s %s", f, (f / 24) / 60, (f / 24) % 60, kind, what));
        // Trims from the front so the newest MAX_EVENTS lines stay, counting each one removed.
        while (l.events.size() > MAX_EVENTS) {
            l.events.removeFirst();
            l.dropped++;
        }
    }

    /** Call once per frame. Applies incoming damage by diffing HP; attributes it to {@code attackerOf}. */
    public void tick() {
        int f = game.getFrameCount();
        for (Unit u : self.getUnits()) {
            UnitType t = u.getType();
            // Larvae and eggs get no record; the unit that hatches is picked up on its own first
            // sighting.
            if (t == UnitType.Zerg_Larva || t == UnitType.Zerg_Egg) {
                continue;
            }
            // Shields count as HP, so a Protoss unit losing only shields still registers damage.
            int hp = u.getHitPoints() + u.getShields();
            Life l = lives.get(u.getID());
            if (l == null) {
                l = new Life(u.getID(), t, f, hp);
                lives.put(u.getID(), l);
            }
            // Heals or shield regeneration only raise lastHp and never reduce damageTaken.
            if (hp < l.lastHp) {
                int hit = l.lastHp - hp;
                l.damageTaken += hit;
                // Name the attacker now, while it is still shooting; this becomes the kill credit.
                String by = attackerOf(u);
                if (!by.isEmpty()) {
                    l.lastHitBy = by;
                }
                /*
                 * A burst of damage is one event: the first hit starts a run, hits within 24 frames of the
                 * previous one extend it, and the line says what we are down to.
                 */
                if (f - l.lastDamageFrame > 24) {
                    // lastDamageFrame starts at -999, so the first hit always opens a new run.
                    l.damageRun = hit;
                    add(u.getID(), "GOT", "hit for " + hit + " (hp " + hp + ")");
                } else {
                    l.damageRun += hit;
                    // Rewrite the run's line with the new total, if no other event has come since.
                    if (l.events.peekLast() != null && l.events.peekLast().contains("  GOT ")) l.events.removeLast();
                    add(u.getID(), "GOT", "under fire, " + l.damageRun + " total (hp " + hp + ")");
                }
                // Each hit moves the window forward: hits 20 frames apart keep extending one run
                // indefinitely.
                l.lastDamageFrame = f;
            }
            l.lastHp = hp;
            // At most one of the three counters grows per frame, in the order attacking, moving,
            // idle.
            if (u.isAttacking()) {
                l.framesAttacking++;
            } else if (u.isMoving()) {
                l.framesMoving++;
            } else if (u.isIdle()) {
                l.framesIdle++;
            }
            // A weapon going on cooldown again means it just fired. Log what it fired at.
            boolean cooling = u.getGroundWeaponCooldown() > 0 || u.getAirWeaponCooldown() > 0;
            // A unit with no entry counts as not cooling, so a unit first seen already on cooldown
            // counts as one shot.
            boolean before = Boolean.TRUE.equals(wasCooling.get(u.getID()));
            // Only the change from ready to cooling counts, so a single shot is counted once, not
            // once per cooldown frame.
            if (cooling && !before) {
                l.shots++;
                // The order target is preferred; the current target is the fallback when there is
                // no order target.
                Unit victim = u.getOrderTarget() != null ? u.getOrderTarget() : u.getTarget();
                if (victim != null && victim.exists()) {
                    lastShooter.put(victim.getID(), u.getID());
                    add(u.getID(), "DID", "fired at " + LiveControl.shortName(victim.getType()) + "#"
                            + victim.getID());
                } else {
                    add(u.getID(), "DID", "fired");
                }
            }
            wasCooling.put(u.getID(), cooling);
        }
        // Damage is credited to whichever of our units last began a shot at the enemy, even if
        // others also hit it.
        if (game.enemy() != null) {
            for (Unit e : game.enemy().getUnits()) {
                // Hidden enemies keep their old HP entry; damage done while unseen shows up as one
                // drop when seen again.
                if (!e.isVisible() || !e.exists()) {
                    continue;
                }
                int hp = e.getHitPoints() + e.getShields();
                Integer prev = enemyHp.get(e.getID());
                // The first sighting only stores HP, so damage before that is never credited.
                if (prev != null && hp < prev) {
                    Integer shooter = lastShooter.get(e.getID());
                    Life l = shooter == null ? null : lives.get(shooter);
                    if (l != null) {
                        l.damageDealt += prev - hp;
                    }
                }
                enemyHp.put(e.getID(), hp);
            }
        }
    }

    /** One record per death -- ours or theirs -- written the frame it is seen. */
    public void onDestroy(Unit u) {
        int f = game.getFrameCount();
        Life mine = lives.get(u.getID());
        // The died check keeps a second destroy event for the same unit from writing another death
        // line.
        if (mine != null && mine.died < 0) {
            mine.died = f;
            mine.deathPos = u.getPosition();
            // Credit the shooter we already watched (see tick), not whoever stands nearby at this moment.
            mine.killedBy = !mine.lastHitBy.isEmpty() ? mine.lastHitBy : nearestThreatName(u);
            add(u.getID(), "GOT", "DIED at " + u.getPosition().getX() + "," + u.getPosition().getY()
                    + (mine.killedBy.isEmpty() ? "" : " -- nearest enemy " + mine.killedBy));
            // One of our own units never reaches the enemy kill credit below.
            return;
        }
        // remove() means one kill credit per enemy unit.
        Integer shooter = lastShooter.remove(u.getID());
        if (shooter != null) {
            Life l = lives.get(shooter);
            if (l != null) {
                l.kills++;
                add(shooter, "DID", "KILLED " + LiveControl.shortName(u.getType()) + "#" + u.getID());
            }
        }
        // Drops the dead enemy's HP so a reused id starts fresh.
        enemyHp.remove(u.getID());
    }

    /**
     * An enemy whose target or order target is the victim wins at once; otherwise the nearest
     * armed, visible enemy within its longer weapon range plus 32 pixels. Returns "" if none.
     */
    private String attackerOf(Unit victim) {
        if (game.enemy() == null) {
            return "";
        }
        Unit best = null;
        double bestD = Double.MAX_VALUE;
        for (Unit e : game.enemy().getUnits()) {
            if (!e.exists() || !e.isVisible() || !e.getType().canAttack()) {
                continue;
            }
            if (victim.equals(e.getTarget()) || victim.equals(e.getOrderTarget())) {
                return LiveControl.shortName(e.getType());
            }
            int range = Math.max(e.getType().groundWeapon().maxRange(), e.getType().airWeapon().maxRange());
            double d = victim.getDistance(e);
            if (d <= range + 32 && d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best == null ? "" : LiveControl.shortName(best.getType());
    }

    /**
     * Unlike attackerOf this ignores visibility and range; only the 400-pixel radius limits it.
     */
    private String nearestThreatName(Unit dead) {
        if (game.enemy() == null) {
            return "";
        }
        Unit best = null;
        double bestD = 400;
        for (Unit e : game.enemy().getUnits()) {
            if (!e.exists() || !e.getType().canAttack()) {
                continue;
            }
            double d = dead.getDistance(e);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best == null ? "" : LiveControl.shortName(best.getType());
    }

    /** Write one tab-separated line per unit ever seen, so the file opens as a table. */
    public void write(Path file) {
        StringBuilder b = new StringBuilder();
        b.append("id\ttype\tbornF\tdiedF\tlifeSec\tdmgDealt\tdmgTaken\tshots\tkills"
                + "\tfAttack\tfMove\tfIdle\tkilledBy\tdeathX\tdeathY\n");
        for (Life l : lives.values()) {
            // A living unit's lifetime runs to the current frame; diedF prints -1 for it.
            int end = l.died < 0 ? game.getFrameCount() : l.died;
            b.append(l.id).append('\t').append(LiveControl.shortName(l.type)).append('\t')
                    .append(l.born).append('\t').append(l.died).append('\t')
                    .append((end - l.born) / 24).append('\t').append(l.damageDealt).append('\t')
                    .append(l.damageTaken).append('\t').append(l.shots).append('\t').append(l.kills).append('\t')
                    .append(l.framesAttacking).append('\t').append(l.framesMoving).append('\t')
                    .append(l.framesIdle).append('\t').append(l.killedBy).append('\t')
                    .append(l.deathPos == null ? "" : l.deathPos.getX()).append('\t')
                    .append(l.deathPos == null ? "" : l.deathPos.getY()).append('\n');
        }
        try {
            Files.write(file, b.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) { /* best effort */ }
    }

    /**
     * Everything recorded for each unit, as plain text.
     *
     * <p>One block per unit, ordered by when it died (survivors last). Buildings with no events are
     * skipped.
     */
    public void writeEvents(Path file) {
        List<Life> ordered = new ArrayList<>(lives.values());
        // Living units sort as Integer.MAX_VALUE, so they come last; List.sort is stable, so ties
        // keep first-seen order.
        ordered.sort((a, b2) -> Integer.compare(a.died < 0 ? Integer.MAX_VALUE : a.died,
                b2.died < 0 ? Integer.MAX_VALUE : b2.died));
        StringBuilder b = new StringBuilder();
        b.append("=== UNIT EVENT LOG === frame ").append(game.getFrameCount()).append("  (ORDER = told to, "
                + "DID = did, GOT = happened to it)\n").append("Ordered by time of death; survivors last.\n\n");
        for (Life l : ordered) {
            // A building is listed only once something was logged for it.
            if (l.type.isBuilding() && l.events.isEmpty()) {
                continue;
            }
            b.append(LiveControl.shortName(l.type)).append('#').append(l.id).append("  born ")
                    .append(l.born / 24 / 60).append('m')
                    .append(String.format("%02d", (l.born / 24) % 60));
            if (l.died >= 0) {
                b.append("  DIED ").append(l.died / 24 / 60).append('m')
                        .append(String.format("%02d", (l.died / 24) % 60));
                if (!l.killedBy.isEmpty()) {
                    b.append(" (nearest: ").append(l.killedBy).append(')');
                }
            } else {
                b.append("  survived");
            }
            b.append("   dealt ").append(l.damageDealt).append(" / took ").append(l.damageTaken)
                    .append(" / shots ").append(l.shots).append(" / kills ").append(l.kills)
                    .append("   time: atk ").append(l.framesAttacking).append(" move ")
                    .append(l.framesMoving).append(" idle ").append(l.framesIdle).append('\n');
            if (l.dropped > 0) {
                b.append("    ... ").append(l.dropped).append(" earlier events dropped").append('\n');
            }
            for (String e : l.events) {
                b.append("    ").append(e).append('\n');
            }
            b.append('\n');
        }
        try {
            Files.write(file, b.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) { /* best effort */ }
    }

    /** One line for the log: army totals and the first losses, so far. */
    public String summary() {
        int born = 0;
        int lost = 0;
        long dealt = 0;
        long taken = 0;
        long shots = 0;
        long kills = 0;
        List<String> firstDead = new ArrayList<>();
        for (Life l : lives.values()) {
            // Only army units count; workers and buildings are left out of every total here.
            if (l.type.isWorker() || l.type.isBuilding()) {
                continue;
            }
            born++;
            dealt += l.damageDealt;
            taken += l.damageTaken;
            shots += l.shots;
            kills += l.kills;
            if (l.died >= 0) {
                lost++;
                // The first three deaths in first-seen order, which is not necessarily the order
                // they died in; seconds are not zero-padded here.
                if (firstDead.size() < 3) {
                    firstDead.add(LiveControl.shortName(l.type) + "#" + l.id + "@"
                            + (l.died / 24 / 60) + "m" + ((l.died / 24) % 60)
                            + (l.killedBy.isEmpty() ? "" : " by " + l.killedBy));
                }
            }
        }
        return "LEDGER army=" + born + " lost=" + lost + " kills=" + kills + " shots=" + shots
                + " dealt=" + dealt + " taken=" + taken
                + (firstDead.isEmpty() ? "" : "  first losses: " + String.join(", ", firstDead));
    }
}
