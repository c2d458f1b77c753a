/*
 * Tests UpdateChecker.checkLauncher against the launcher version the shared StandIn advertises. It
 * also tests the two refusals of LauncherUpdater.downloadAndApply: running from a development
 * setup, and an update zip without the launcher exe. The second case builds an install folder
 * under the temp home and points java.home at its runtime folder. It then checks the folder is
 * left exactly as it was.
 */
package org.welnevel.loader.install;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.welnevel.loader.LoaderConfig;
import org.welnevel.loader.LocalHttp;
import org.welnevel.loader.Progress;
import org.welnevel.loader.StandIns;
import org.welnevel.loader.util.Http;

import stubs.StandIn;

class LauncherUpdaterTest {
    @TempDir Path home;
    StandIn standIn;

    @BeforeEach
    void setUp() throws Exception {
        standIn = StandIns.shared();
        System.setProperty("user.home", home.toString());
    }

    @Test
    void checkLauncherOffersOnlyAnotherVersionAndNoneWhenUnconfigured() throws Exception {
        // With a version other than LAUNCHER_VERSION advertised, the check must report an update
        // with that version and its zip URL.
        standIn.launcherVersion = "1.0.1";
        UpdateChecker.LauncherStatus s = UpdateChecker.checkLauncher();
        assertTrue(s.configured() && s.available(), String.valueOf(s));
        assertEquals("1.0.1", s.latest());
        assertEquals("https://updates.example/launcher/WelneVelLoader-1.0.1.zip", s.downloadUrl());
        // Downloading with the reported sha1 proves the hash matches the zip bytes served.
        // Otherwise Http.download throws a mismatch.
        Http.download(s.downloadUrl(), home.resolve("update.zip"), s.sha1(), null, null); // the sha1 is the zip's

        // Advertising the running version gives configured, not available, and no error.
        standIn.launcherVersion = LoaderConfig.LAUNCHER_VERSION;
        UpdateChecker.LauncherStatus same = UpdateChecker.checkLauncher();
        assertTrue(same.configured());
        assertFalse(same.available());
        assertNull(same.error());

        Files.createDirectories(LoaderConfig.root());
        // An empty launcher-update-url switches the check off. Every field of the status is false
        // or null.
        Files.writeString(LoaderConfig.launcherPropsFile(), "launcher-update-url=\n");
        assertEquals(new UpdateChecker.LauncherStatus(false, false, null, null, null, null), UpdateChecker.checkLauncher());
    }

    @Test
    void downloadAndApplyRefusesOutsideAnAppImageAndAPackageWithoutTheExe() throws Exception {
        IOException dev = assertThrows(IOException.class,
                () -> LauncherUpdater.downloadAndApply("https://updates.example/x.zip", null, Progress.NONE));
        // java.home is still the test JVM's own here, which gives the "dev mode" refusal.
        assertTrue(dev.getMessage().contains("dev mode"), dev.getMessage());

        Path install = home.resolve("WelneVelLoader");
        Files.createDirectories(install.resolve("runtime"));
        Files.writeString(install.resolve("WelneVelLoader.exe"), "old launcher");
        // The zip holds only a readme under WelneVelLoader/, with no exe.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("WelneVelLoader/readme.txt"));
            z.write("no exe here".getBytes());
        }
        String javaHome = System.getProperty("java.home");
        try (LocalHttp http = new LocalHttp()) {
            http.files.put("/update.zip", zip.toByteArray());
            // java.home is JVM-wide, so the finally restores it for the tests that follow.
            System.setProperty("java.home", install.resolve("runtime").toString());
            IOException bad = assertThrows(IOException.class,
                    () -> LauncherUpdater.downloadAndApply(http.url("/update.zip"), null, Progress.NONE));
            assertTrue(bad.getMessage().contains("didn't contain"), bad.getMessage());
        } finally {
            System.setProperty("java.home", javaHome);
        }
        try (var files = Files.list(install)) {
            // Two entries remain, runtime and the exe. The exe still holds its old text, so the
            // failed update removed nothing and added nothing.
            assertEquals(2, files.count());
        }
        assertEquals("old launcher", Files.readString(install.resolve("WelneVelLoader.exe")));
    }
}
