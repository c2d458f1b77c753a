package org.welnevel.loader.model;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Everything the launcher needs to start the game process. */
public final class LaunchSpec {
    /** Ordered classpath. */
    public final List<Path> classpath = new ArrayList<>();
    public Path gameDir;
    public Path assetsDir;
    public Path nativesDir;
    public String assetIndexId;
    public String mainClass;
    public String versionName;
    public String versionType = "release";
    public final List<String> jvmArgs = new ArrayList<>();
    public final List<String> gameArgs = new ArrayList<>();

    /**
     * A jar already present keeps its first position.
     */
    public void addToClasspath(Path jar) {
        if (!classpath.contains(jar)) classpath.add(jar);
    }

    /** Insert jars at the front of the classpath, preserving their order. */
    public void addToClasspathFront(List<Path> jars) {
        // Walking backwards while inserting at index 0 keeps the given order. Jars already present
        // are moved, not duplicated. For example, [c, a] plus [a, b] becomes [a, b, c].
        for (int i = jars.size() - 1; i >= 0; i--) {
            Path jar = jars.get(i);
            classpath.remove(jar);
            classpath.add(0, jar);
        }
    }
}
