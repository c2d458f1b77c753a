package stubs.game;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Stand-in for the game itself: the main class of the stand-in client jar and, as
 * {@link FabricMain}, of the stand-in Fabric loader jar. It prints what it was started with and
 * exits 0. It never prints the access token.
 */
public class StandInGame {
    public static void main(String[] args) throws Exception {
        run(StandInGame.class, args);
    }

    /** Stands in for Fabric's launch main class. */
    public static final class FabricMain {
        public static void main(String[] args) throws Exception {
            run(FabricMain.class, args);
        }
    }

    static void run(Class<?> main, String[] args) throws Exception {
        Map<String, String> a = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].startsWith("--")) a.put(args[i].substring(2), args[i + 1]);
        }
        System.out.println("[Game] main class: " + main.getName());
        System.out.println("[Game] player: " + a.get("username") + " " + a.get("uuid"));
        System.out.println("[Game] version: " + a.get("version"));
        System.out.println("[Game] game folder: " + a.get("gameDir"));
        System.out.println("[Game] asset index: " + a.get("assetIndex"));
        System.out.println("[Game] mods: " + list(Path.of(a.get("gameDir"), "mods"), ".jar"));
        List<String> natives = new ArrayList<>();
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            if (!dir.isEmpty()) natives.addAll(list(Path.of(dir), ""));
        }
        System.out.println("[Game] natives: " + natives);
        System.out.println("[Game] max heap: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");
    }

    private static List<String> list(Path dir, String suffix) throws Exception {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(suffix)).sorted().toList();
        }
    }
}
