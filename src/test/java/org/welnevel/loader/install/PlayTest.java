/*
 * Drives the full play path against the shared StandIn servers. It installs vanilla, Fabric and
 * mods in the order LauncherFrame joins them, launches a real game process, and checks its log
 * lines. It also covers keeping an installed copy when Modrinth fails, the client update states,
 * and the changelog. setUp resets the client version and the Modrinth error each time because the
 * StandIn is shared by every test class in the run and tests here change both.
 */
package org.welnevel.loader.install;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.welnevel.loader.LauncherSettings;
import org.welnevel.loader.LoaderConfig;
import org.welnevel.loader.Progress;
import org.welnevel.loader.StandIns;
import org.welnevel.loader.auth.Session;
import org.welnevel.loader.launch.GameLauncher;
import org.welnevel.loader.model.LaunchSpec;

import stubs.StandIn;

class PlayTest {
    @TempDir Path home;
    StandIn standIn;

    @BeforeEach
    void setUp() throws Exception {
        standIn = StandIns.shared();
        standIn.clientVersion = "1.2.0";
        standIn.modrinthError = 0;
        System.setProperty("user.home", home.toString());
    }

    /** The install as LauncherFrame.startPlay joins it. */
    static LaunchSpec install() throws IOException {
        // The vanilla install produces the spec, which the Fabric install then extends. The mod
        // install takes no spec.
        LaunchSpec spec = new VanillaInstaller().install(Progress.NONE);
        new FabricInstaller().install(spec, Progress.NONE);
        new ModInstaller().install(Progress.NONE);
        return spec;
    }

    @Test
    void playInstallsEverythingThenStartsTheGameAndASecondPlayFetchesNothing() throws Exception {
        LaunchSpec spec = install();
        // A fixed 1024 MB lets the test check the game's reported max heap.
        LauncherSettings.ramMb = 1024;
        UUID uuid = UUID.randomUUID();
        // Output lines arrive on another thread while this thread reads the list, hence a
        // copy-on-write list.
        List<String> log = new CopyOnWriteArrayList<>();
        Process game = new GameLauncher().launch(spec, new Session("Alex", uuid, "secret-token", ""), log::add);
        assertEquals(0, game.waitFor());
        // waitFor returns at process exit, but lines may still be in flight. This polls up to 100
        // × 50 ms, 5 s, for the last expected line.
        for (int i = 0; i < 100 && log.stream().noneMatch(l -> l.contains("max heap")); i++) Thread.sleep(50);

        String out = String.join("\n", log);
        // The main class is the Fabric profile's, not the one in the vanilla version file.
        assertTrue(out.contains("[Game] main class: stubs.game.StandInGame$FabricMain"), out);
        assertTrue(out.contains("[Game] player: Alex " + uuid), out);
        assertTrue(out.contains("[Game] mods: [fabric-api-0.140.0-1.21.11.jar, iris-1.10.0-1.21.11-fabric.jar, "
                + "sodium-mc1.21.11-0.7.2-fabric.jar, welnevelclient-1.2.0.jar]"), out);
        assertTrue(out.contains("[Game] natives: [libstandin.so]"), out);
        assertTrue(out.contains("[Game] asset index: 29"), out);
        assertTrue(out.contains("[Game] max heap: 1024 MB"), out);
        assertFalse(out.contains("secret-token"), "the access token is never logged");
        // Four asset names are published, but icons/icon_16x16.png and
        // minecraft/icons/icon_16x16.png get identical bodies. They therefore share one hash,
        // leaving 3 objects.
        assertEquals(3, countFiles(LoaderConfig.assetsDir().resolve("objects")), "two names share one object");

        Map<Path, String> before = downloaded();
        // The second install must leave every file's identity and modification time unchanged,
        // meaning nothing was fetched or rewritten.
        install();
        assertEquals(before, downloaded());
    }

    @Test
    void modrinthErrorsKeepAnInstalledCopyAndFailWhenNoneIsInstalled() throws Exception {
        standIn.modrinthError = 503;
        IOException e = assertThrows(IOException.class, () -> new ModInstaller().install(Progress.NONE));
        // With Modrinth failing and nothing installed, install fails. The message carries the
        // status code.
        assertTrue(e.getMessage().startsWith("Could not fetch Fabric API from Modrinth and none is installed."));
        assertTrue(e.getMessage().contains("503"), e.getMessage());

        standIn.modrinthError = 0;
        // Install once while Modrinth works, then again while it returns 503. The second run must
        // keep the installed jars and the recorded Fabric API version.
        new ModInstaller().install(Progress.NONE);
        standIn.modrinthError = 503;
        new ModInstaller().install(Progress.NONE);
        assertEquals("0.140.0+1.21.11", InstalledInfo.fabricApiVersion());
        assertTrue(Files.exists(LoaderConfig.modsDir().resolve("fabric-api-0.140.0-1.21.11.jar")));
        assertTrue(Files.exists(LoaderConfig.modsDir().resolve("iris-1.10.0-1.21.11-fabric.jar")));
    }

    @Test
    void checkClientReportsEachStateAndTheChangelogListsTheFeed() throws Exception {
        // Before any install the state is NOT_INSTALLED, with no installed version and latest
        // 1.2.0.
        assertEquals(new UpdateChecker.ClientStatus(UpdateChecker.State.NOT_INSTALLED, null, "1.2.0", null),
                UpdateChecker.checkClient());
        new ModInstaller().install(Progress.NONE);
        assertEquals(UpdateChecker.State.UP_TO_DATE, UpdateChecker.checkClient().state());
        standIn.clientVersion = "1.3.0";
        assertEquals(new UpdateChecker.ClientStatus(UpdateChecker.State.UPDATE_AVAILABLE, "1.2.0", "1.3.0", null),
                UpdateChecker.checkClient());
        standIn.clientVersion = null;
        // A manifest without a version is an ERROR that still reports the installed 1.2.0.
        assertEquals(new UpdateChecker.ClientStatus(UpdateChecker.State.ERROR, "1.2.0", null, "manifest has no version"),
                UpdateChecker.checkClient());

        List<ChangelogService.Entry> log = ChangelogService.fetch();
        assertEquals(3, log.size());
        assertEquals(new ChangelogService.Entry("1.2.0", "2026-12-10",
                List.of("Shader presets for Iris", "Faster world join")), log.get(0));
    }

    private static long countFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).count();
        }
    }

    /** Every downloaded file with its identity and time; a file fetched again gets new ones. */
    private Map<Path, String> downloaded() throws IOException {
        // The natives folder and .welnevel-mods.json are left out, so the comparison covers only
        // the files a repeat install must not touch.
        try (Stream<Path> s = Files.walk(home)) {
            return s.filter(Files::isRegularFile)
                    .filter(p -> !p.startsWith(LoaderConfig.root().resolve("natives")))
                    .filter(p -> !p.getFileName().toString().equals(".welnevel-mods.json"))
                    .collect(Collectors.toMap(p -> p, p -> {
                        try {
                            var a = Files.readAttributes(p, BasicFileAttributes.class);
                            // fileKey may be null on some file systems. The value is then just
                            // "null" plus the modification time.
                            return a.fileKey() + " " + a.lastModifiedTime();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }));
        }
    }
}
