package org.welnevel.loader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.welnevel.loader.util.OsUtil;

/** Central configuration: Minecraft target and on-disk layout.
 *  Everything lives under a dedicated WelneVel root so the user never has to touch ".minecraft".
 */
public final class LoaderConfig {
    private LoaderConfig() {}

    /** Pinned manifest id — the ONLY version this loader targets. Never overridden. */
    public static final String MINECRAFT_VERSION = "1.21.11";

    public static final String BRAND = "WelneVelLoader";
    /**
     * Evaluated once, when this class loads.
     */
    public static final String LAUNCHER_VERSION = Main.version();

    /** Default client update manifest (overridable via launcher.properties). */
    public static final String DEFAULT_CLIENT_UPDATE_URL =
            "https://updates.example/blockboundclient/latest.json";
    public static final String CLIENT_UPDATE_URL_KEY = "client-update-url";
    /** Changelog feed URL key. Defaults to a sibling of the manifest URL (…/changelog.json);
     *  overridable in launcher.properties. */
    public static final String CHANGELOG_URL_KEY = "changelog-url";
    /** The launcher's own manifest (overridable via launcher.properties). */
    public static final String LAUNCHER_UPDATE_URL_KEY = "launcher-update-url";
    public static final String DEFAULT_LAUNCHER_UPDATE_URL =
            "https://updates.example/launcher/launcher.json";

    /** Normalize the OS name to Mojang's naming once, at class load. */
    static {
        OsUtil.mojangOs();
    }

    // ---- Paths ----

    public static Path root() {
        // APPDATA is normally set only on Windows. Elsewhere, or when it is blank, the root
        // becomes <user.home>/.config/.welnevel.
        String appData = System.getenv("APPDATA");
        // Fall back to <user.home>/.config when APPDATA is unset.
        Path base = (appData != null && !appData.isBlank())
                ? Path.of(appData)
                : Path.of(System.getProperty("user.home"), ".config");
        return base.resolve(".welnevel");
    }

    /** Game directory; Fabric's game dir (where mods/, config/ live). */
    public static Path gameDir() {
        // The game directory is the root itself, so mods/, libraries/ and the rest sit side by
        // side under it.
        return dir(root());
    }

    /**
     * These getters create their directory on every call, so callers can write into the returned
     * path directly.
     */
    public static Path librariesDir() {
        return dir(root().resolve("libraries"));
    }

    public static Path assetsDir() {
        return dir(root().resolve("assets"));
    }

    public static Path versionsDir() {
        return dir(root().resolve("versions"));
    }

    public static Path nativesDir() {
        // Natives are kept per Minecraft version.
        return dir(root().resolve("natives").resolve(MINECRAFT_VERSION));
    }

    public static Path modsDir() {
        return dir(root().resolve("mods"));
    }

    /** Cached Microsoft/Minecraft token so reopening the launcher doesn't force a fresh sign-in. */
    public static Path tokensFile() {
        // Unlike the directory getters, this creates nothing.
        return root().resolve("tokens.json");
    }

    public static Path launcherPropsFile() {
        return root().resolve("launcher.properties");
    }

    public static String clientUpdateUrl() {
        Properties p = props();
        return p.getProperty(CLIENT_UPDATE_URL_KEY, DEFAULT_CLIENT_UPDATE_URL).trim();
    }

    /** Changelog feed URL: explicit key, else sibling of the manifest with changelog.json. */
    public static String changelogUrl() {
        // launcher.properties is re-read on every lookup, so edits apply without a restart.
        Properties p = props();
        String override = p.getProperty(CHANGELOG_URL_KEY, "").trim();
        if (!override.isEmpty()) return override;
        String base = clientUpdateUrl();
        int slash = base.lastIndexOf('/');
        // Example: ".../client/latest.json" becomes ".../client/changelog.json". A URL with no
        // slash yields the bare "changelog.json".
        return slash >= 0 ? base.substring(0, slash + 1) + "changelog.json" : "changelog.json";
    }

    public static String launcherUpdateUrl() {
        Properties p = props();
        return p.getProperty(LAUNCHER_UPDATE_URL_KEY, DEFAULT_LAUNCHER_UPDATE_URL).trim();
    }

    private static Properties props() {
        // A missing or unreadable file yields empty properties, so every lookup falls back to its
        // default.
        var p = new Properties();
        Path f = launcherPropsFile();
        if (Files.exists(f)) {
            try (var in = Files.newInputStream(f)) { p.load(in); } catch (IOException ignored) {}
        }
        return p;
    }
    /** Ensure a directory exists and return it. */
    public static Path dir(Path path) {
        try {
            Files.createDirectories(path);
            return path;
        } catch (IOException e) {
            // Unchecked, so the path getters need no throws clauses.
            throw new RuntimeException("Cannot create directory " + path, e);
        }
    }

    /** Maven coordinate ({@code group:artifact:version[:classifier]}) → jar path under the libraries dir. */
    public static Path libraryPath(String mavenCoords) {
        return librariesDir().resolve(mavenRelativePath(mavenCoords));
    }

    public static String mavenRelativePath(String coords) {
        // Example: "a.b:c:1.0:x" maps to "a/b/c/1.0/c-1.0-x.jar". Fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and parts after the fourth are ignored.
        String[] parts = coords.split(":");
        String group = parts[0];
        String artifact = parts[1];
        String version = parts[2];
        String classifier = parts.length > 3 ? "-" + parts[3] : "";
        String file = artifact + "-" + version + classifier + ".jar";
        return group.replace('.', '/') + "/" + artifact + "/" + version + "/" + file;
    }
}
