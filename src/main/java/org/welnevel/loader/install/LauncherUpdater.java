package org.welnevel.loader.install;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.welnevel.loader.Progress;
import org.welnevel.loader.util.Http;

/**
 * Self-updates the launcher. When this runs from its installed app-image
 * (WelneVelLoader.exe next to a bundled runtime), it downloads a fresh app-image
 * zip, then hands off to a small PowerShell helper that — once this JVM has exited
 * and the .exe is unlocked — robocopies the new files over the install dir and
 * relaunches.
 */
public final class LauncherUpdater {
    private LauncherUpdater() {}

    /** The install dir: one up from the bundled java.home (…\BlockBoundLoader\runtime). */
    public static Path installDir() {
        // java.home is the bundled runtime dir, so its parent is the install dir. A root path has
        // no parent and gives null.
        String javaHome = System.getProperty("java.home");
        if (javaHome == null) return null;
        return Path.of(javaHome).getParent();
    }

    /** True when running from an installed app-image we can replace (exe + runtime present). */
    public static boolean canSelfUpdate() {
        Path dir = installDir();
        // Both the exe and the runtime folder must be present. In any other layout, self-update is
        // refused.
        return dir != null
                && Files.exists(dir.resolve("WelneVelLoader.exe"))
                && Files.isDirectory(dir.resolve("runtime"));
    }

    /**
     * Download the update zip, extract it, and launch the swap-helper. On success this
     * exits the JVM (after starting the helper) — the caller shouldn't rely on
     * returning. Throws if not self-updatable or on any failure.
     */
    public static void downloadAndApply(String zipUrl, String sha1, Progress p) throws IOException {
        if (!canSelfUpdate()) {
            throw new IOException("Not running from an installed launcher (dev mode) — use the download link.");
        }
        Path installDir = installDir();
        Path exe = installDir.resolve("WelneVelLoader.exe");
        // Each attempt gets a fresh temp dir, so leftovers from an earlier download cannot mix in.
        Path work = Files.createTempDirectory("bbl-update");
        Path zip = work.resolve("update.zip");

        p.status("Downloading launcher update…");
        Http.download(zipUrl, zip, sha1, p, "Launcher update");

        p.status("Extracting update…");
        Path extract = work.resolve("new");
        unzip(zip, extract);
        // Expect the files inside a top-level "WelneVelLoader" folder, else take the first folder.
        Path newApp = extract.resolve("WelneVelLoader");
        if (!Files.isDirectory(newApp)) {
            // Files.list order is not specified, so with several folders the choice is arbitrary.
            newApp = firstDir(extract);
        }
        // Checked before anything touches the install dir, so a bad package fails here with the
        // running launcher intact.
        if (newApp == null || !Files.exists(newApp.resolve("WelneVelLoader.exe"))) {
            throw new IOException("Update package didn't contain WelneVelLoader.exe");
        }

        Path script = work.resolve("apply-update.ps1");
        Files.writeString(script, helperScript());
        p.status("Restarting to apply update…");
        // Detached helper waits for THIS process to exit, then copies into installDir and relaunches.
        new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
                "-File", script.toString(),
                String.valueOf(ProcessHandle.current().pid()),
                newApp.toString(), installDir.toString(), exe.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Exiting releases the lock on the exe, and the helper waits on this pid before copying.
        // The helper's output is discarded, so it never blocks on an unread pipe.
        System.exit(0);
    }

    private static String helperScript() {
        // Arguments are the pid, new app dir, install dir and exe. The script waits up to 60 s for
        // exit, plus 2 s, then tries the copy up to 12 times. Robocopy exit codes below 8 mean
        // success. The exe is relaunched even if every copy attempt failed.
        return """
                param([int]$ProcId, [string]$Src, [string]$Dst, [string]$Exe)
                try { Wait-Process -Id $ProcId -Timeout 60 -ErrorAction SilentlyContinue } catch {}
                Start-Sleep -Seconds 2
                for ($i = 0; $i -lt 12; $i++) {
                    robocopy $Src $Dst /E /NFL /NDL /NJH /NJS /R:2 /W:1 | Out-Null
                    if ($LASTEXITCODE -lt 8) { break }
                    Start-Sleep -Seconds 1
                }
                Start-Process -FilePath $Exe
                """;
    }

    private static void unzip(Path zip, Path dest) throws IOException {
        Files.createDirectories(dest);
        try (var zis = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entries whose normalized path leaves dest, such as "../x", are rejected before
                // anything is written.
                Path out = dest.resolve(entry.getName()).normalize();
                if (!out.startsWith(dest)) throw new IOException("Unsafe zip entry: " + entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // REPLACE_EXISTING lets a later duplicate entry overwrite an earlier one.
                    Files.copy(zis, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static Path firstDir(Path dir) throws IOException {
        try (var s = Files.list(dir)) {
            return s.filter(Files::isDirectory).findFirst().orElse(null);
        }
    }
}
