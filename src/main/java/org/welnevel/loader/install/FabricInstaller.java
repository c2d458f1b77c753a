/*
 * Installs Fabric for the pinned Minecraft version: it picks a loader from Fabric's meta service,
 * fetches that loader's launch profile, and merges its main class, id and arguments into the
 * LaunchSpec. It then downloads the profile's libraries in parallel and puts them at the front of
 * the classpath.
 */
package org.welnevel.loader.install;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.welnevel.loader.LoaderConfig;
import org.welnevel.loader.Progress;
import org.welnevel.loader.model.LaunchSpec;
import org.welnevel.loader.util.Downloads;
import org.welnevel.loader.util.Http;
import org.welnevel.loader.util.Json;

/** Resolves the recommended Fabric loader for 1.21.11, downloads its libs, and adds them to the
 *  launch spec.
 */
public final class FabricInstaller {
    private static final String META = "https://meta.fabricmc.net";
    private static final String DEFAULT_MAVEN = "https://maven.fabricmc.net/";
    private static final int DOWNLOAD_THREADS = 8;

    public void install(LaunchSpec spec, Progress p) throws IOException {
        String mc = LoaderConfig.MINECRAFT_VERSION;

        p.status("Resolving Fabric loader…");
        String loader = recommendedLoader(mc);

        p.status("Fetching Fabric profile…");
        String profileUrl = META + "/v2/versions/loader/" + mc + "/" + loader + "/profile/json";
        JsonObject profile = Json.parseObject(Http.getString(profileUrl));

        // Json.string falls back to the spec's current value, so a profile missing mainClass or id
        // leaves those fields unchanged.
        spec.mainClass = Json.string(profile, "mainClass", spec.mainClass);
        spec.versionName = Json.string(profile, "id", spec.versionName);
        // Profile arguments are appended after whatever the spec already holds.
        spec.jvmArgs.addAll(Arguments.parse(profile, "jvm"));
        spec.gameArgs.addAll(Arguments.parse(profile, "game"));

        // Queue each library for parallel download, checked against its sha1 when one is given.
        List<Downloads.Task> tasks = new ArrayList<>();
        List<Path> fabricJars = new ArrayList<>();
        for (var el : profile.getAsJsonArray("libraries")) {
            JsonObject lib = el.getAsJsonObject();
            String name = Json.string(lib, "name", null);
            // Library entries without a name are skipped, since the Maven path is built from it.
            if (name == null) continue;
            String base = Json.string(lib, "url", DEFAULT_MAVEN);
            // A missing or blank url means Fabric's Maven; the trailing slash lets base and
            // relative path join, so coordinates a:b:1 resolve to base plus a/b/1/b-1.jar.
            if (base == null || base.isBlank()) base = DEFAULT_MAVEN;
            if (!base.endsWith("/")) base = base + "/";
            String relative = LoaderConfig.mavenRelativePath(name);
            Path dest = LoaderConfig.librariesDir().resolve(relative);
            tasks.add(new Downloads.Task(base + relative, dest, Json.string(lib, "sha1", null)));
            fabricJars.add(dest);
        }
        p.status("Downloading Fabric libraries…");
        Downloads.parallel(tasks, DOWNLOAD_THREADS, p, "Fabric libraries");
        // Runs after Downloads.parallel returns; if that throws, the spec's classpath is left
        // unchanged.
        spec.addToClasspathFront(fabricJars);
        p.status("Fabric ready (loader " + loader + ").");
    }

    private String recommendedLoader(String mc) throws IOException {
        JsonArray list = Json.parseArray(Http.getString(META + "/v2/versions/loader/" + mc));
        if (list.isEmpty()) throw new IOException("No Fabric loader available for Minecraft " + mc);
        for (JsonElement el : list) {
            JsonObject loader = Json.obj(el.getAsJsonObject(), "loader");
            // The first entry whose loader object has stable set to true wins; entries lacking
            // loader or stable are passed over.
            if (loader != null && loader.has("stable") && loader.get("stable").getAsBoolean()) {
                return loader.get("version").getAsString();
            }
        }
        // With no stable entry the first listed loader is used; the isEmpty check above keeps
        // get(0) in range.
        return Json.obj(list.get(0).getAsJsonObject(), "loader").get("version").getAsString();
    }

}
