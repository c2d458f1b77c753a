package org.welnevel.loader;

import javax.swing.SwingUtilities;

import com.formdev.flatlaf.FlatDarkLaf;

import org.welnevel.loader.ui.LauncherFrame;

/** Entry point: loads the settings, sets the dark look and feel and opens the launcher window. */
public final class Main {
    private Main() {}

    public static void main(String[] args) {
        LauncherSettings.load();
        FlatDarkLaf.setup();
        SwingUtilities.invokeLater(() -> new LauncherFrame().start());
    }

    /**
     * The jar manifest's Implementation-Version, or "dev" when run from classes. LoaderConfig
     * reads this while Main may still be initialising, so it reads no static field of Main.
     */
    public static String version() {
        String v = Main.class.getPackage().getImplementationVersion();
        return v != null ? v : "dev";
    }
}
