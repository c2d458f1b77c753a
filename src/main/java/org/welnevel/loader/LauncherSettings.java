package org.welnevel.loader;

import com.google.gson.JsonObject;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

import org.welnevel.loader.util.Json;

/**
 * Launcher-wide preferences. Right now just the RAM allocation (Minecraft's
 * heap, via -Xmx). Clamped to what the machine actually has, with headroom
 * left for the OS and this launcher.
 *
 * <p>Stored in its own settings file and re-read by {@link #load()}.
 */
public final class LauncherSettings {
    private LauncherSettings() {}

    // Shared across the launcher as a static so it needn't be threaded through every launch call.
    public static volatile int ramMb = 4096;

    private static Path file() {
        return LoaderConfig.root().resolve("settings.json");
    }

    /**
     * Order matters: the clamp runs after the try, so a missing, unreadable or malformed file
     * still leaves ramMb within minRamMb()..maxRamMb().
     */
    public static void load() {
        Path f = file();
        try {
            if (Files.exists(f)) {
                var o = Json.parseObject(Files.readString(f));
                ramMb = (int) Json.longVal(o, "ramMb", ramMb);
            } else {
                // On first run this defaults to 4 GB, or less on small machines, and writes the
                // file so later loads take the other branch.
                ramMb = Math.min(4096, maxRamMb());
                save();
            }
        } catch (Exception ignored) {}
        ramMb = clampRam(ramMb);
    }

    public static void save() {
        try {
            LoaderConfig.dir(file().getParent());
            var o = new JsonObject();
            o.addProperty("ramMb", ramMb);
            Files.writeString(file(), Json.GSON.toJson(o));
        } catch (Exception ignored) {}
    }

    public static int clampRam(int mb) {
        return Math.max(minRamMb(), Math.min(maxRamMb(), mb));
    }

    public static int minRamMb() {
        return 1024;
    }

    /** Total system RAM minus 2 GB of headroom, capped at 16 GB (8 GB if the total is unknown). */
    public static int maxRamMb() {
        int total = systemRamMb();
        // Examples: 16384 MB total gives 14336. 32768 gives 30720, capped to 16384. 2048 gives 0,
        // raised to the 1536 floor. Unknown (0) gives 8192.
        int usable = total > 0 ? total - 2048 : 8192;
        return Math.max(minRamMb() + 512, Math.min(usable, 16384));
    }

    public static int systemRamMb() {
        try {
            var bean = ManagementFactory.getOperatingSystemMXBean();
            // Without the com.sun extension the total is unknown, and 0 tells maxRamMb to use its
            // 8 GB fallback.
            if (!(bean instanceof com.sun.management.OperatingSystemMXBean os)) return 0;
            return (int) (os.getTotalMemorySize() / (1024 * 1024));
        } catch (Throwable t) {
            return 0;
        }
    }
}
