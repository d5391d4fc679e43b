package net.zennoto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs one of the project's programs in a child JVM on the test class path, as the README runs
 * it: BasilBot reads its properties into static finals, and the tools end with System.exit.
 */
public final class Child {

    /** A finished run: exit status and everything it printed. */
    public static final class Result {
        public final int exit;
        public final String out;

        Result(int exit, String out) {
            this.exit = exit;
            this.out = out;
        }
    }

    /** Starts {@code mainClass} in {@code dir}, its output going to {@code dir/out.txt}. */
    public static Process start(Path dir, String mainClass, List<String> props, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        // The -D options must come before the main class. Anything after it goes to main as
        // arguments.
        cmd.addAll(props);
        cmd.add(mainClass);
        cmd.addAll(List.of(args));
        // Writing to a file instead of a pipe means a child that prints a lot never blocks on an
        // unread pipe. stderr is merged into the same file.
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile()).start();
    }

    /** Runs it to the end (two minutes at most) and deletes its output file. */
    public static Result run(Path dir, String mainClass, List<String> props, String... args) throws Exception {
        Process p = start(dir, mainClass, props, args);
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            // out.txt is read for the message and left in place, so a hung child's output can
            // still be inspected.
            throw new AssertionError(mainClass + " did not end: " + Files.readString(dir.resolve("out.txt")));
        }
        String out = Files.readString(dir.resolve("out.txt"));
        // Deleted so that dir holds only what the program itself left;
        // aHeadlessGameLeavesNoFileBehind depends on that.
        Files.delete(dir.resolve("out.txt"));
        return new Result(p.exitValue(), out);
    }

    /**
     * Plays one game of Main at flat-out speed in operator mode, its live files in {@code dir/live}
     * and its opponent memory in {@code dir/mem}; {@code script} (console lines) is run as
     * {@code -Dbasilbot.script} unless it is null.
     */
    public static Result play(Path dir, String script, String... props) throws Exception {
        List<String> all = new ArrayList<>(List.of("-Dbasilbot.verbose=true", "-Dbasilbot.localSpeed=0",
                "-Dbasilbot.liveDir=" + dir.resolve("live"), "-Dbasilbot.memoryDir=" + dir.resolve("mem")));
        if (script != null) {
            Files.writeString(dir.resolve("script.txt"), script);
            all.add("-Dbasilbot.script=" + dir.resolve("script.txt"));
        }
        all.addAll(List.of(props));
        return run(dir, "net.zennoto.Main", all);
    }

    /** A file the game left in {@code dir/live}. */
    public static String live(Path dir, String file) throws Exception {
        return Files.readString(dir.resolve("live").resolve(file));
    }

    /** A test map from src/test/resources/standin, as a -Dstandin.map property. */
    public static String map(String name) throws Exception {
        // Turning the resource into a Path only works while test resources are plain files on
        // disk, not entries in a jar.
        return "-Dstandin.map=" + Paths.get(Child.class.getResource("/standin/" + name).toURI());
    }

    private Child() {}
}
