// Stand-in for the game (StarCraft: Brood War played through BWAPI), written for BasilBot from its own
// calls so the bot can run here; it is not the real game nor the real library.
package bwapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's map: a plain text file, one thing per line, {@code #} starts a comment.
 * <pre>
 * size W H                   map size in tiles
 * start X Y                  a start location (top-left tile of the resource depot); the first is ours
 * mineral X Y AMOUNT         a mineral patch (2x1 tiles) with its top-left tile
 * geyser X Y AMOUNT          a vespene geyser (4x2 tiles) with its top-left tile
 * unit self|enemy TYPE X Y   an extra finished unit (UnitType name, e.g. Terran_Marine) at a top-left tile
 * </pre>
 * Without {@code -Dstandin.map=FILE} the map shipped as the resource /standin/default.map is used.
 */
final class StandinMap {
    /** One line of the file after the keyword: resource amount or owner and type. */
    static final class Thing {
        final String owner;
        final UnitType type;
        final int x, y, amount;
        Thing(String owner, UnitType type, int x, int y, int amount) {
            this.owner = owner; this.type = type; this.x = x; this.y = y; this.amount = amount;
        }
    }

    final String fileName;
    int width = 128, height = 128;
    final List<TilePosition> starts = new ArrayList<>();
    final List<Thing> things = new ArrayList<>();

    private StandinMap(String fileName) { this.fileName = fileName; }

    /** The map named by -Dstandin.map, else the default one on the classpath. */
    static StandinMap load() {
        String file = System.getProperty("standin.map");
        try {
            if (file != null && !file.isEmpty()) {
                Path p = Paths.get(file);
                try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    return parse(p.getFileName().toString(), r);
                }
            }
            InputStream in = StandinMap.class.getResourceAsStream("/standin/default.map");
            if (in == null) throw new IllegalStateException("stand-in: /standin/default.map is not on the classpath");
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return parse("default.map", r);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in: cannot read map " + file, e);
        }
    }

    static StandinMap parse(String fileName, Reader reader) throws IOException {
        StandinMap m = new StandinMap(fileName);
        BufferedReader in = new BufferedReader(reader);
        String line;
        int n = 0;
        while ((line = in.readLine()) != null) {
            n++;
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            String[] p = line.trim().split("\\s+");
            if (p[0].isEmpty()) continue;
            try {
                switch (p[0].toLowerCase()) {
                    case "size": m.width = Integer.parseInt(p[1]); m.height = Integer.parseInt(p[2]); break;
                    case "start": m.starts.add(new TilePosition(Integer.parseInt(p[1]), Integer.parseInt(p[2]))); break;
                    case "mineral": case "geyser":
                        m.things.add(new Thing(null, p[0].equalsIgnoreCase("mineral")
                                ? UnitType.Resource_Mineral_Field : UnitType.Resource_Vespene_Geyser,
                                Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])));
                        break;
                    case "unit": {
                        String owner = p[1].toLowerCase();
                        if (!owner.equals("self") && !owner.equals("enemy"))
                            throw new IllegalArgumentException("owner must be self or enemy");
                        m.things.add(new Thing(owner, typeByName(p[2]),
                                Integer.parseInt(p[3]), Integer.parseInt(p[4]), 0));
                        break;
                    }
                    default: throw new IllegalArgumentException("unknown keyword '" + p[0] + "'");
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("stand-in map " + fileName + " line " + n + ": " + e.getMessage(), e);
            }
        }
        if (m.starts.size() < 2) throw new IllegalArgumentException("stand-in map " + fileName + ": needs two start lines");
        return m;
    }

    private static UnitType typeByName(String s) {
        for (UnitType t : UnitType.values()) if (t.name().equalsIgnoreCase(s)) return t;
        throw new IllegalArgumentException("unknown unit type '" + s + "'");
    }
}
