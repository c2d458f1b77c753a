package org.welnevel.loader.util;

import java.io.File;
import java.util.Locale;

/** The current OS and architecture, in the names that Mojang's version rules compare. */
public final class OsUtil {
    private static final String OS = detectOs();

    private OsUtil() {}

    private static String detectOs() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return "windows";
        if (name.contains("mac") || name.contains("darwin")) return "osx";
        return "linux";
    }

    /** "windows", "osx" or "linux". */
    public static String mojangOs() {
        return OS;
    }

    /** "x86" for a 32-bit x86 JVM; otherwise the architecture, e.g. "x86_64" or "arm64". */
    public static String mojangArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (arch.equals("x86") || arch.matches("i[3-6]86")) return "x86";
        if (arch.equals("amd64")) return "x86_64";
        if (arch.equals("aarch64")) return "arm64";
        return arch;
    }

    public static boolean isWindows() {
        return "windows".equals(OS);
    }

    public static boolean isMac() {
        return "osx".equals(OS);
    }

    public static String classpathSeparator() {
        return File.pathSeparator;
    }
}
