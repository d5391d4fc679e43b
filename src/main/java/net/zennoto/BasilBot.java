package net.zennoto;

import bwapi.BWClient;
import bwapi.BWClientConfiguration;
import bwapi.DefaultBWListener;
import bwapi.Flag;
import bwapi.Game;
import bwapi.Player;
import bwapi.Race;
import bwapi.Unit;

import bwem.BWEM;

import java.nio.file.Paths;
import java.util.ArrayDeque;

import net.zennoto.live.EnemyModel;
import net.zennoto.live.LiveControl;
import net.zennoto.live.LiveExecutor;
import net.zennoto.live.OpponentMemory;
import net.zennoto.live.RaceKit;
import net.zennoto.live.ScriptRunner;
import net.zennoto.live.UnitLedger;

/**
 * Listener for one BWAPI client; per-game fields are cleared in resetMatchState and rebuilt in
 * onStart, so one instance can play several games.
 */
public class BasilBot extends DefaultBWListener {

    private BWClient bwClient;
    private Game game;
    private Player self;


    private BWEM bwem;


    // When set, the declared enemy race is ignored and the race is only
    // learned from discovered enemy units.
    private static final boolean SIMULATE_LADDER_FOG =
            Boolean.parseBoolean(System.getProperty("basilbot.simulateLadderFog", "false"));
    // Enemy race as known this game; Unknown until declared or seen.
    private Race enemyRaceSeen = Race.Unknown;

    // Live directory set = operator mode; unset = headless (no file I/O).
    private static final String LIVE_DIR = System.getProperty("basilbot.liveDir");
    /**
     * Headless keeps every live-directory write off: frame() and onEnd test LIVE_DIR before
     * writing the ledger.
     */
    private static final boolean HEADLESS = (LIVE_DIR == null);

    // Sandbox: sends cheat codes at game start; results are not comparable.
    private static final boolean SANDBOX = Boolean.parseBoolean(System.getProperty("basilbot.sandbox", "false"));

    // Disables fog of war via CompleteMapInformation, where BWAPI allows it.
    private static final boolean REVEAL_ALL = Boolean.parseBoolean(System.getProperty("basilbot.revealAll", "false"));
    // Cheats waiting to be sent, a few frames apart.
    private final ArrayDeque<String> sandboxCheats = new ArrayDeque<>();

    private LiveControl liveControl;
    private LiveExecutor liveExecutor;

    // Unit ledger: kills and losses.
    private UnitLedger ledger;

    // Frame cap (default 86400 frames = 60 game-minutes); at the cap the game
    // is scored on kills+razings.
    private static final int FRAME_LIMIT = Math.max(0, Integer.getInteger("basilbot.frameLimit", 86400));
    /**
     * Set once the frame cap has reported a result, so onEnd does not report the same game a
     * second time.
     */
    private boolean capped = false;
    // Ledger write interval in frames.
    private static final int LEDGER_EVERY = Math.max(24, Integer.getInteger("basilbot.ledgerEvery", 240));

    // Opening script to replay; empty = choose one from the matchup.
    private static final String SCRIPT = System.getProperty("basilbot.script", "");
    private ScriptRunner script;

    // Cross-game opponent memory.
    private OpponentMemory memory;
    /**
     * Recorded into opponent memory at game end; becomes the matchup tag, "fourpool", or the
     * script's file name.
     */
    private String opening = "default";

    // Console output is off unless basilbot.verbose is set.
    private static final boolean VERBOSE =
            Boolean.parseBoolean(System.getProperty("basilbot.verbose", "false"));

    /**
     * Flushes after each line so the last output survives when the watchdog halts the JVM.
     */
    private static void say(String s) {
        if (!VERBOSE) return;
        System.out.println(s);
        System.out.flush();
    }




    private static final long WATCHDOG_POLL_MS =
            Long.getLong("basilbot.watchdogPollMs", 5_000L);
    private static final long WATCHDOG_FREEZE_MS =
            Long.getLong("basilbot.watchdogFreezeMs", 30_000L);
    /** Last frame seen and the wall clock at which it LAST CHANGED. -1 = idle. */
    private volatile int watchdogFrame = -1;
    /**
     * Written by the game thread and read by the watchdog thread, so both stamp fields are
     * volatile.
     */
    private volatile long watchdogStampMs = System.currentTimeMillis();

    /**
     * Call once per frame.  Only a frame count that stops advancing while a
     * game is in progress and not paused is treated as a freeze.
     */
    private void watchdogTick(int frame) {
        // Frame 0 and below mean no game is running; the stamp is refreshed so a later game starts
        // a fresh idle window.
        if (frame <= 0) {               // not in a game: disarm
            watchdogFrame = -1;
            watchdogStampMs = System.currentTimeMillis();
            return;
        }
        // The stamp moves only when the frame number changes or the game is paused, so repeated
        // calls on a stalled frame of a running game let the idle time grow.
        if (frame != watchdogFrame || game.isPaused()) {   // a new frame = we are alive
            watchdogFrame = frame;
            watchdogStampMs = System.currentTimeMillis();
        }
    }

    /** Disarms the watchdog at the end of a game. */
    private void watchdogDisarm() {
        watchdogFrame = -1;
        watchdogStampMs = System.currentTimeMillis();
    }

    private void startWatchdog() {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                while (true) {
                    try { Thread.sleep(WATCHDOG_POLL_MS); }
                    catch (InterruptedException ie) { return; }
                    // A negative frame means disarmed; the thread sleeps on and never halts
                    // between games.
                    if (watchdogFrame < 0) continue;            // not in a game
                    long idleMs = System.currentTimeMillis() - watchdogStampMs;
                    // With the defaults the check runs every 5 s, so a stall is caught after 30 to
                    // 35 s of no progress.
                    if (idleMs < WATCHDOG_FREEZE_MS) continue;  // progressing
                    say("=== FROZEN === no frame advance for " + (idleMs / 1000)
                            + "s at frame " + watchdogFrame
                            + " -- killing the client so the harness can relaunch");
                    // halt skips shutdown hooks and finally blocks, so a thread stuck in a native
                    // call cannot keep the process alive; exit code 3 marks a freeze.
                    Runtime.getRuntime().halt(3);
                }
            }
        }, "freeze-watchdog");
        // Daemon, so the watchdog alone never keeps the JVM running once the client returns.
        t.setDaemon(true);
        t.start();
    }
    public void run() {
        if (Boolean.getBoolean("basilbot.watchdog") || LIVE_DIR != null || VERBOSE) {
            // The watchdog runs only when asked for, in live mode, or when verbose.
            startWatchdog();
        }
        bwClient = new BWClient(this);
        bwClient.startGame(new BWClientConfiguration.Builder().withAutoContinue(true).build());
    }

    @Override
    public void onStart() {
        game = bwClient.getGame();
        self = game.self();

        // Clear anything left over from a previous game on this instance.
        resetMatchState();

        // The preload flag is not cleared by resetMatchState, so class preloading runs only in the
        // first game of this instance.
        if (!preloaded) {
            long t0 = System.nanoTime();
            int n = ClassPreload.run();
            preloaded = true;
            if (n != 0) say("PRELOAD: " + n + " classes in " + (System.nanoTime() - t0) / 1_000_000 + "ms");
        }

        String declared = "none";
        String oppName = "?";
        if (game.enemy() != null) {
            declared = game.enemy().getRace().toString();
            oppName = game.enemy().getName();
        }
        // With simulated fog the race is only learned from discovered units.
        if (!SIMULATE_LADDER_FOG && game.enemy() != null && !"Unknown".equals(declared)) {
            enemyRaceSeen = game.enemy().getRace();
        }
        // BWEM: on failure bwem stays null and placement falls back.
        try {
            bwem = new BWEM(game);
            bwem.initialize();
            say("BWEM: " + bwem.getMap().getBases().size() + " bases");
        } catch (RuntimeException ex) {
            // Set to null explicitly so a half-built BWEM is never handed to the executor.
            bwem = null;
            say("BWEM init failed (" + ex + "); using fallback placement");
        }

        // Race-specific kit for our race.
        RaceKit kit = RaceKit.forRace(self.getRace());

        // In headless mode "." is passed only as a placeholder path; the headless flag is what
        // turns file I/O off.
        liveControl = new LiveControl(game, self, HEADLESS ? "." : LIVE_DIR, kit, HEADLESS);
        liveExecutor = new LiveExecutor(game, self, liveControl, bwem, kit);

        ledger = new UnitLedger(game, self);
        liveExecutor.setLedger(ledger);

        say("ENGINE race: " + self.getRace());
        if (HEADLESS) {
            say("ENGINE: headless (no operator bridge, no file I/O)");
        } else {
            say("ENGINE: watching " + LIVE_DIR + "/command.txt");
            say("  state -> " + LIVE_DIR + "/state.txt");
        }
        liveControl.note("game start vs " + (game.enemy() == null ? "?" : game.enemy().getRace())
                + " on " + game.mapFileName());

        // Cross-game memory: on by default when no script is given;
        // -Dbasilbot.learn overrides.
        String learnProp = System.getProperty("basilbot.learn");
        // An explicit property always wins; otherwise learning is on only when no opening script
        // was named.
        boolean learn = learnProp != null
                ? Boolean.parseBoolean(learnProp) : SCRIPT.isEmpty(); // default: learn when no script
        memory = learn ? new OpponentMemory(oppName, self.getRace().toString()) : null;
        // A plan this opponent always used is expected from the start.
        String certain = (memory == null) ? null : memory.certainPlan();
        if (certain != null) {
            liveControl.enemy().setExpected(EnemyModel.Plan.byWord(certain));
        }

        // Opening: with no script, Zerg picks a built-in matchup script, or the
        // 4-Pool when memory shows it winning against this opponent.
        String scriptArg = SCRIPT;
        // For a script path the tag is just its file name; "default" stays when no script is
        // given.
        opening = scriptArg.isEmpty() ? "default" : Paths.get(scriptArg).getFileName().toString();
        String openingWhy = "";
        if (scriptArg.isEmpty()) {
            String race = self.getRace().toString().toLowerCase();
            String vs = game.enemy() == null ? "" : game.enemy().getRace().toString().toLowerCase();
            // Race names are matched by prefix, so an unknown or random race gives no matchup and
            // no built-in script.
            String mu = vs.startsWith("terran") ? "zvt" : vs.startsWith("protoss") ? "zvp" : vs.startsWith("zerg") ? "zvz" : null;
            // A matchup script is used only when we are Zerg and the resource is on the classpath;
            // otherwise scriptArg stays empty.
            java.net.URL builtin = mu != null && self.getRace() == Race.Zerg
                    ? BasilBot.class.getResource("/scripts/" + race + "-" + mu + ".txt") : null;
            if (builtin != null) {
                opening = mu;
                scriptArg = "builtin:" + race + "-" + mu;
                openingWhy = "matchup opening";
            } else {
                openingWhy = "race unknown: generic macro";
            }
            // Overrides the matchup opening when memory shows the 4-Pool proven, with the
            // thresholds 3 and 0.6 passed to proven; wl holds wins then games, so losses are wl[1]
            // - wl[0].
            if (memory != null && self.getRace() == Race.Zerg
                    && memory.proven("fourpool", 3, 0.6)) {
                int[] wl = memory.record("fourpool");
                opening = "fourpool";
                scriptArg = "builtin:" + race + "-fourpool";
                openingWhy = "the 4-Pool is " + wl[0] + "-" + (wl[1] - wl[0])
                        + " against this opponent";
            }
        }
        if (memory != null) {
            liveControl.note("MEMORY: " + memory.games() + " past game(s) vs " + oppName
                    + (memory.prepared() ? " (from the bundled BASIL history)" : "")
                    + "; expected plan " + memory.expectedPlan()
                    + (certain != null ? " (always -- acting on it from frame 0)" : "")
                    + "; opening " + opening + " (" + openingWhy + ")");
        }

        script = new ScriptRunner(game, self, liveControl, kit, scriptArg);
        say("SCRIPT: " + (scriptArg.isEmpty() ? "(built-in default)" : scriptArg));

        // Cheats are only queued here; frame() sends them, one every 8 frames.
        if (SANDBOX) {
            sandboxCheats.add("power overwhelming");
            sandboxCheats.add("show me the money");
            liveControl.note("SANDBOX: applying cheats -- measurements from this game are MEANINGLESS");
            say("SANDBOX MODE: cheats on, results are not comparable");
        }

        // Speed knobs.
        int localSpeed = Integer.getInteger("basilbot.localSpeed", -1);
        // A negative localSpeed, the default, leaves the game speed unchanged.
        if (localSpeed >= 0) { game.setLocalSpeed(localSpeed); say("SPEED: localSpeed=" + localSpeed); }
        int frameSkip = Integer.getInteger("basilbot.frameSkip", 0);
        if (frameSkip > 0) { game.setFrameSkip(frameSkip); say("SPEED: frameSkip=" + frameSkip); }
        if (Boolean.getBoolean("basilbot.noGui")) { game.setGUI(false); say("SPEED: GUI off"); }

        // Full map information; BWAPI refuses it in multiplayer games.
        if (REVEAL_ALL) {
        	game.enableFlag(Flag.CompleteMapInformation);
        	// Read back after enabling because BWAPI can refuse the flag; the note written depends
        	// on what it actually did.
        	boolean revealed = game.isFlagEnabled(Flag.CompleteMapInformation);
        	if (revealed) {
        		liveControl.note("REVEAL ALL: fog disabled (CompleteMapInformation) -- NOT ladder-legal, do not compare this game to measured results");
        		say("REVEAL ALL: fog of war disabled; results are not comparable");
        	} else {
        		liveControl.note("REVEAL ALL: REFUSED -- CompleteMapInformation is single-player only, and this is a multiplayer game. Fog is still on; every enemy-facing report is a lower bound.");
        		say("REVEAL ALL: REFUSED by BWAPI (multiplayer); fog is still on");
        	}
        }

        say("=== MATCH START === race=" + self.getRace()
                + " map=" + game.mapFileName()
                + " enemies=" + game.enemies().size() + " enemyRaceDeclared=" + declared + " opponent=" + oppName);
    }

    // preload runs once per instance, not once per onStart
    private boolean preloaded = false;

    /** Per-frame wall-clock timing. */
    private final FrameClock frameClock = new FrameClock();

    @Override
    public void onFrame() {
        // Frames can arrive before onStart has set the game; these are ignored.
        if (game == null) return;
        frameClock.start();
        // stop runs in finally so a frame that throws is still timed.
        try { frame(); } finally { frameClock.stop(game.getFrameCount()); }
    }

    private void frame() {
        watchdogTick(game.getFrameCount());
        // After the cap the game is being left; ticking control, script or executor again could
        // issue commands during the exit.
        if (frameLimitReached()) return; // after the cap: do nothing until the game ends

        frameClock.mark("start");
        if (ledger != null) {
            ledger.tick();
            frameClock.mark("ledger");
            // Periodic snapshot: with the default 240 frames, the ledger is written about every 10
            // game-seconds at 24 frames per second.
            if (LIVE_DIR != null && !LIVE_DIR.isEmpty() && game.getFrameCount() % LEDGER_EVERY == 0) {
                ledger.write(Paths.get(LIVE_DIR, "ledger.tsv"));
                ledger.writeEvents(Paths.get(LIVE_DIR, "ledger-events.txt"));
                frameClock.mark("ledgerWrite");
            }
        }
        // One queued cheat every 8 frames (about 0.3 s).
        if (!sandboxCheats.isEmpty() && game.getFrameCount() % 8 == 0) {
            String cheat = sandboxCheats.poll();
            game.sendText(cheat);
            say("SANDBOX cheat: " + cheat);
        }
        // Control, script and executor stay idle on frame 0 and while the game is paused.
        if (liveControl != null && game.getFrameCount() > 0 && !game.isPaused()) {
            liveControl.tick();
            frameClock.mark("control");
            // Order matters: control reads operator input first, then the script queues its steps,
            // then the executor acts on both.
            if (script != null) { script.tick(); frameClock.mark("script"); }
            liveExecutor.tick();
            frameClock.mark("executor");
        }
    }

    @Override
    public void onEnd(boolean isWinner) {
        watchdogDisarm();
        // Clearing the flag lets a reused instance report its next game normally.
        if (capped) { capped = false; return; } // frame-cap already reported the result
        String result = isWinner ? "WIN " : "LOSS";
        // Fall back to the declared race when none was seen.
        String enemyRace = enemyRaceSeen.toString();
        // With simulated fog, the declared race is used here only when no enemy unit was ever
        // seen.
        if (enemyRaceSeen == Race.Unknown && game != null && game.enemy() != null) {
            enemyRace = game.enemy().getRace().toString();
        }

        // Ledger summary, printed on win and loss.
        if (ledger != null) {
            say(ledger.summary());
            if (LIVE_DIR != null && !LIVE_DIR.isEmpty()) {
                ledger.write(Paths.get(LIVE_DIR, "ledger.tsv"));
                ledger.writeEvents(Paths.get(LIVE_DIR, "ledger-events.txt"));
            }
        }
        // Record this game in opponent memory.
        if (memory != null && game != null && liveControl != null) {
            // Records the plan that was expected beside the plan seen, so memory can grade its own
            // prediction.
            memory.record(enemyRace, game.mapFileName(), opening, memory.expectedPlan(),
                    liveControl.enemy().seenPlan().word, isWinner, game.getFrameCount());
        }
        say("=== MATCH END === " + result
                + " vs=" + enemyRace
                + " frames=" + (game != null ? game.getFrameCount() : -1)
                + " kills=" + (self != null ? self.killedUnitCount() : -1)
                + " race=" + (self != null ? self.getRace() : "?")
                + frameClock.summary());
        say("=== SLOWEST FRAMES === " + frameClock.slowestFrames());
    }

    /** Clears per-game state so a reused instance starts clean. */
    private void resetMatchState() {
        // Race and per-game objects must not leak into the next game; the ledger and memory are
        // simply replaced in onStart.
        enemyRaceSeen = Race.Unknown;
        liveControl = null;
        liveExecutor = null;
        script = null;
        sandboxCheats.clear();
        bwem = null;
        frameClock.reset();
        // Not reset here: bwClient/game/self/preloaded; ledger and memory are replaced in onStart.
    }

    /**
     * At FRAME_LIMIT the game is scored on kills+razings, the result is
     * reported and the game is left; from then on this returns true.
     */
    private boolean frameLimitReached() {
        // Without a cap, without a game, or once capped, this returns the flag as is, so the
        // scoring and report below run once.
        if (FRAME_LIMIT <= 0 || capped || game == null || self == null) return capped;
        if (game.getFrameCount() < FRAME_LIMIT) return false;
        capped = true;
        // Razing score counts as kills; an equal score is reported as a LOSS.
        int ours = self.getKillScore() + self.getRazingScore();
        int theirs = game.enemy() != null ? game.enemy().getKillScore() + game.enemy().getRazingScore() : 0;
        String verdict = ours > theirs ? "WIN " : "LOSS";
        // At the default 86400 frames this prints 86400 / 24 / 60 = 60 game-minutes.
        say("=== CAP === " + FRAME_LIMIT / 24 / 60 + " game-minutes reached; scoring on kills+razings like BASIL: us " + ours + " vs them " + theirs);
        say("=== MATCH END === " + verdict + " vs=" + enemyRaceSeen
                + " frames=" + game.getFrameCount()
                + " kills=" + self.killedUnitCount() + " race=" + self.getRace() + " capped=1 score=" + ours + ":" + theirs
                + frameClock.summary());
        if (ledger != null && LIVE_DIR != null && !LIVE_DIR.isEmpty()) {
            ledger.write(Paths.get(LIVE_DIR, "ledger.tsv"));
            ledger.writeEvents(Paths.get(LIVE_DIR, "ledger-events.txt"));
        }
        // onEnd records no capped game, so opponent memory takes it here, with the scored result.
        if (memory != null && liveControl != null) {
            memory.record(enemyRaceSeen.toString(), game.mapFileName(), opening, memory.expectedPlan(),
                    liveControl.enemy().seenPlan().word, ours > theirs, game.getFrameCount());
        }
        // Leaving the game triggers onEnd, which sees capped and returns without a second report.
        game.leaveGame();
        return true;
    }

    @Override
    public void onUnitDestroy(Unit u) {
        if (ledger != null) ledger.onDestroy(u);
        // Passes every destroyed unit to the enemy model as well as the ledger.
        if (liveControl != null) liveControl.enemy().onDestroy(u);
    }

    @Override
    public void onUnitDiscover(Unit u) {
        // The first enemy unit seen reveals the enemy race.
        if (enemyRaceSeen == Race.Unknown
                && game != null && u.getPlayer() != null && u.getPlayer().isEnemy(self)) {
            // Only the first enemy unit seen sets the race; after that the value stays for the
            // rest of the game.
            enemyRaceSeen = u.getType().getRace();
        }
    }
}
