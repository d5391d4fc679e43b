package net.zennoto;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Loads and initialises the bot's classes, and BWAPI's big data enums, before the first game, so
 * the first frames do not pay for class loading.
 */
final class ClassPreload {

    private static final String[] BWAPI_DATA = {
            "bwapi.UnitType", "bwapi.WeaponType", "bwapi.TechType", "bwapi.UpgradeType"
    };

    /** @return how many classes were loaded and initialised. */
    static int run() {
        List<String> names = new ArrayList<>(List.of(BWAPI_DATA));
        try {
            // When run from build output the code source is the classes folder, otherwise the jar.
            // A null code source or location ends in the catch below, leaving only the BWAPI
            // enums.
            URL where = ClassPreload.class.getProtectionDomain().getCodeSource().getLocation();
            Path root = Paths.get(where.toURI());
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root.resolve("net/zennoto"))) {
                    // On Windows relativize gives backslash separators, and addClass only matches
                    // names written with '/'.
                    files.forEach(f -> addClass(names, root.relativize(f).toString().replace('\\', '/')));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        addClass(names, e.nextElement().getName());
                    }
                }
            }
        } catch (Exception e) {
            // Preloading is only a warm-up: without a readable class path the listed enums are enough.
        }
        int n = 0;
        ClassLoader loader = ClassPreload.class.getClassLoader();
        for (String name : names) {
            try {
                // Passing true runs each static initialiser now, which is the cost being moved out
                // of the first frames.
                Class.forName(name, true, loader);
                n++;
            } catch (ClassNotFoundException | LinkageError e) {
                // A class that cannot be loaded now fails the same way later, where it is used.
            }
        }
        return n;
    }

    /** Adds the class a file of the bot's own package holds. */
    private static void addClass(List<String> names, String file) {
        if (file.startsWith("net/zennoto/") && file.endsWith(".class")) {
            // For example "net/zennoto/live/CombatSim.class" becomes "net.zennoto.live.CombatSim".
            // Nested classes keep their '$', which forName accepts.
            names.add(file.substring(0, file.length() - ".class".length()).replace('/', '.'));
        }
    }

    private ClassPreload() {}
}
