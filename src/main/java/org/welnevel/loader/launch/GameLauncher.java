/*
 * Builds and starts the game's JVM command line: the running JVM's java binary, heap flags, the
 * spec's JVM arguments, its main class, then its game arguments, with ${name} placeholders in the
 * arguments filled from a table built from the spec and the session. The command is logged with
 * the access token masked, started in the game directory with stderr merged into stdout, and a
 * background thread then feeds every output line to the LogSink. The client id in that table is
 * read from, or first written to, a file under the loader root.
 */
package org.welnevel.loader.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.welnevel.loader.LauncherSettings;
import org.welnevel.loader.LoaderConfig;
import org.welnevel.loader.auth.Session;
import org.welnevel.loader.model.LaunchSpec;
import org.welnevel.loader.util.OsUtil;

/** Assembles the JVM invocation and starts the game, streaming its log. */
public final class GameLauncher {

    /**
     * Receives log lines both from the launching thread and from the game-output thread, so
     * implementations get calls off the caller's thread.
     */
    public interface LogSink {
        void line(String text);
    }

    /** Launch the game. Returns the started process (its output is already being streamed). */
    public Process launch(LaunchSpec spec, Session session, LogSink log) throws IOException {
        Map<String, String> vars = buildVars(spec, session);

        List<String> cmd = new ArrayList<>();
        cmd.add(javaExecutable());

        int ramMb = LauncherSettings.clampRam(LauncherSettings.ramMb);
        cmd.add("-Xmx" + ramMb + "M");
        // Initial heap is capped at 512 MB so it never exceeds -Xmx: 4096 gives -Xms512M, 256
        // gives -Xms256M.
        cmd.add("-Xms" + Math.min(ramMb, 512) + "M");

        for (String arg : spec.jvmArgs) {
            cmd.add(substitute(arg, vars));
        }
        // Everything after the main class is handed to the game's main method rather than to the
        // JVM.
        cmd.add(spec.mainClass);
        for (String arg : spec.gameArgs) {
            cmd.add(substitute(arg, vars));
        }

        log.line("[WelneVelLoader] Launching " + spec.versionName + " as " + session.username());
        // The command holds the access token wherever an argument used ${auth_access_token}, so it
        // is masked before logging.
        log.line("[WelneVelLoader] " + redacted(cmd, session.accessToken()));

        ProcessBuilder pb = new ProcessBuilder(cmd)
                .directory(spec.gameDir.toFile())
                .redirectErrorStream(true);
        Process process = pb.start();
        // Streaming starts before returning so output is consumed from the first line.
        pump(process, log);
        return process;
    }

    /**
     * Keys are placeholder names without the ${} wrapper; LinkedHashMap keeps insertion order,
     * which is the order substitute applies them.
     */
    private Map<String, String> buildVars(LaunchSpec spec, Session session) {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("natives_directory", spec.nativesDir.toString());
        v.put("launcher_name", "WelneVelLoader");
        v.put("launcher_version", LoaderConfig.LAUNCHER_VERSION);
        v.put("classpath", joinClasspath(spec.classpath));
        v.put("classpath_separator", OsUtil.classpathSeparator());
        v.put("library_directory", LoaderConfig.librariesDir().toString());

        v.put("auth_player_name", session.username());
        v.put("version_name", spec.versionName);
        v.put("game_directory", spec.gameDir.toString());
        v.put("assets_root", spec.assetsDir.toString());
        v.put("game_assets", spec.assetsDir.toString());
        v.put("assets_index_name", spec.assetIndexId);
        v.put("auth_uuid", session.uuidString());
        v.put("auth_access_token", session.accessToken());
        v.put("auth_xuid", session.xuid());
        v.put("clientid", clientId());
        v.put("user_type", "msa");
        v.put("version_type", spec.versionType);
        v.put("user_properties", "{}");
        return v;
    }

    /**
     * Does literal replacement of each ${key}, for example
     * "-Djava.library.path=${natives_directory}" becomes the natives path; placeholders with no
     * key stay as written, and once no "${" remains the rest of the keys are skipped.
     */
    private static String substitute(String arg, Map<String, String> vars) {
        String out = arg;
        for (Map.Entry<String, String> e : vars.entrySet()) {
            if (out.contains("${")) {
                out = out.replace("${" + e.getKey() + "}", e.getValue());
            }
        }
        return out;
    }

    /**
     * The separator goes only between entries, so an empty list yields an empty string and a
     * single jar has no separator.
     */
    private static String joinClasspath(List<Path> jars) {
        StringBuilder sb = new StringBuilder();
        String sep = OsUtil.classpathSeparator();
        for (Path j : jars) {
            if (sb.length() > 0) sb.append(sep);
            sb.append(j.toString());
        }
        return sb.toString();
    }

    /**
     * Uses the JVM running the launcher; on Windows javaw.exe is preferred when present, otherwise
     * java.exe.
     */
    private String javaExecutable() {
        Path bin = Path.of(System.getProperty("java.home"), "bin");
        if (OsUtil.isWindows()) {
            Path javaw = bin.resolve("javaw.exe");
            if (Files.exists(javaw)) return javaw.toString();
            return bin.resolve("java.exe").toString();
        }
        return bin.resolve("java").toString();
    }

    /** A stable launcher client id, generated once and persisted. */
    private String clientId() {
        Path file = LoaderConfig.root().resolve("clientId.txt");
        try {
            if (Files.exists(file)) {
                String id = Files.readString(file).trim();
                // A missing or blank file falls through to generating and saving a new id.
                if (!id.isEmpty()) return id;
            }
            String id = UUID.randomUUID().toString();
            Files.writeString(file, id);
            return id;
        } catch (IOException e) {
            // If reading or writing fails, a fresh random id is returned, so the id is not stable
            // across launches in that case.
            return UUID.randomUUID().toString();
        }
    }

    /** Streams the game's combined stdout/stderr to the sink on a daemon thread. */
    private void pump(Process process, LogSink log) {
        Thread t = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // readLine returns null once the process closes its output, which ends the thread.
                while ((line = reader.readLine()) != null) {
                    log.line(line);
                }
            } catch (IOException ignored) {
                // stop streaming on read failure
            }
        }, "game-output");
        // Daemon status keeps this reader from holding the launcher JVM open after everything else
        // exits.
        t.setDaemon(true);
        t.start();
    }

    private static String redacted(List<String> cmd, String token) {
        String joined = String.join(" ", cmd);
        if (token != null && !token.isEmpty()) {
            // Plain substring replacement masks the token wherever it appears in the joined
            // command.
            joined = joined.replace(token, "***");
        }
        return joined;
    }
}
