/*
 * Checks, with a fresh temporary home directory for each test, how LoaderConfig derives the
 * changelog URL from the launcher properties file. It also checks how LauncherSettings.load writes
 * a default file, clamps out-of-range RAM values, and reads back what save wrote.
 */
package org.welnevel.loader;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderConfigSettingsTest {
    @TempDir Path home;

    @BeforeEach
    void home() {
        // Pointing user.home at the temp directory before every test is what places the files
        // written and checked here inside it.
        System.setProperty("user.home", home.toString());
    }

    @Test
    void changelogUrlIsTheManifestSiblingUnlessOverridden() throws Exception {
        assertEquals("https://updates.example/blockboundclient/changelog.json", LoaderConfig.changelogUrl());
        Files.createDirectories(LoaderConfig.root());
        // Spaces around = are accepted. The changelog URL is the client manifest URL with its last
        // segment, latest.json, replaced by changelog.json.
        Files.writeString(LoaderConfig.launcherPropsFile(), "client-update-url = https://mirror.test/c/latest.json\n");
        assertEquals("https://mirror.test/c/changelog.json", LoaderConfig.changelogUrl());
        Files.writeString(LoaderConfig.launcherPropsFile(),
                "client-update-url=https://mirror.test/c/latest.json\nchangelog-url=https://notes.test/log.json\n");
        // An explicit changelog-url takes precedence over the derived one.
        assertEquals("https://notes.test/log.json", LoaderConfig.changelogUrl());
    }

    @Test
    void loadWritesTheDefaultAndClampsOutOfRangeValues() throws Exception {
        Path file = LoaderConfig.root().resolve("settings.json");
        // This is a leftover value. With no settings file, load must replace it with the default,
        // min(4096, maxRamMb()).
        LauncherSettings.ramMb = 12345;
        LauncherSettings.load();
        assertTrue(Files.exists(file));
        assertEquals(Math.min(4096, LauncherSettings.maxRamMb()), LauncherSettings.ramMb);

        // 100 is below the minimum and is raised to minRamMb(). 999999 is then lowered to
        // maxRamMb().
        Files.writeString(file, "{\"ramMb\": 100}");
        LauncherSettings.load();
        assertEquals(LauncherSettings.minRamMb(), LauncherSettings.ramMb);
        Files.writeString(file, "{\"ramMb\": 999999}");
        LauncherSettings.load();
        assertEquals(LauncherSettings.maxRamMb(), LauncherSettings.ramMb);

        LauncherSettings.ramMb = LauncherSettings.minRamMb() + 512; // the Settings dialog's Save
        LauncherSettings.save();
        // Setting the field to 0 first shows that the reloaded value comes from the saved file.
        LauncherSettings.ramMb = 0;
        LauncherSettings.load();
        assertEquals(LauncherSettings.minRamMb() + 512, LauncherSettings.ramMb);
    }
}
