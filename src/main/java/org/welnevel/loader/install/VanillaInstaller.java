/*
 * Builds a LaunchSpec for the configured Minecraft version from Mojang's data. install first finds
 * the version entry in the manifest, downloads and parses the version JSON, then queues
 * rule-filtered libraries and downloads them in parallel. Native jars are unpacked only after that
 * download, the client jar is appended to the classpath after every library, and the assets are
 * fetched last. Any failed metadata fetch or download surfaces as an IOException, ending the
 * install.
 */
package org.welnevel.loader.install;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.welnevel.loader.LoaderConfig;
import org.welnevel.loader.Progress;
import org.welnevel.loader.model.LaunchSpec;
import org.welnevel.loader.util.Downloads;
import org.welnevel.loader.util.Http;
import org.welnevel.loader.util.Json;
import org.welnevel.loader.util.OsUtil;

/**
 * Downloads vanilla Minecraft 1.21.11: version metadata, libraries (with natives extracted),
 * the client jar, and all assets, straight from Mojang.
 */
public final class VanillaInstaller {

  private static final String MANIFEST_URL =
      "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
  private static final String ASSET_BASE = "https://resources.download.minecraft.net/";
  /**
   * One pool size, shared by the library and asset batches.
   */
  private static final int DOWNLOAD_THREADS = 8;

  public LaunchSpec install(Progress p) throws IOException {
    LaunchSpec spec = new LaunchSpec();
    spec.gameDir = LoaderConfig.gameDir();
    spec.assetsDir = LoaderConfig.assetsDir();
    spec.nativesDir = LoaderConfig.nativesDir();
    spec.versionName = LoaderConfig.MINECRAFT_VERSION;

    p.status("Fetching version manifest…");
    // findVersion returns null when no manifest entry has this id, which is turned into an error
    // here rather than a null dereference later.
    JsonObject versionEntry = findVersion(LoaderConfig.MINECRAFT_VERSION);
    if (versionEntry == null) {
      throw new IOException(
          "Minecraft " + LoaderConfig.MINECRAFT_VERSION + " not found in the version manifest");
    }
    Path versionDir = LoaderConfig.dir(LoaderConfig.versionsDir().resolve(LoaderConfig.MINECRAFT_VERSION));
    Path versionFile = versionDir.resolve(LoaderConfig.MINECRAFT_VERSION + ".json");
    Http.download(Json.string(versionEntry, "url", null), versionFile,
        Json.string(versionEntry, "sha1", null), p, "Version metadata");
    // The metadata is parsed from the file just written, not from a separate fetch, so parsing
    // always sees the copy on disk.
    JsonObject version = Json.parseObject(Files.readString(versionFile));

    spec.versionType = Json.string(version, "type", "release");
    spec.mainClass = Json.string(version, "mainClass", "net.minecraft.client.main.Main");
    spec.jvmArgs.addAll(Arguments.parse(version, "jvm"));
    spec.gameArgs.addAll(Arguments.parse(version, "game"));

    p.status("Resolving libraries…");
    List<Downloads.Task> libTasks = new ArrayList<>();
    List<Path> nativeJars = new ArrayList<>();
    Set<Path> seen = new HashSet<>();
    for (JsonElement el : version.getAsJsonArray("libraries")) {
      JsonObject lib = el.getAsJsonObject();
      // A library without a rules array yields null, which Rules.allowed treats as included.
      JsonArray rules = lib.has("rules") ? lib.getAsJsonArray("rules") : null;
      if (!Rules.allowed(rules)) continue;
      JsonObject downloads = Json.obj(lib, "downloads");
      JsonObject artifact = Json.obj(downloads, "artifact");
      // Libraries with no plain artifact are skipped whole: nothing is queued, added to the
      // classpath or checked for natives.
      if (artifact == null) continue;

      Path dest = LoaderConfig.librariesDir().resolve(Json.string(artifact, "path", null));
      // The seen set queues each destination path only once when a library is listed twice, while
      // addToClasspath is still called for every listing.
      if (seen.add(dest)) {
        libTasks.add(new Downloads.Task(Json.string(artifact, "url", null), dest,
            Json.string(artifact, "sha1", null)));
      }
      spec.addToClasspath(dest);
      // A native jar stays on the classpath as well; nativeJars only records which jars to unpack.
      if (isNativeLibrary(Json.string(lib, "name", ""))) nativeJars.add(dest);
    }
    p.status("Downloading libraries…");
    Downloads.parallel(libTasks, DOWNLOAD_THREADS, p, "Libraries");

    p.status("Extracting natives…");
    // This must follow the parallel download, because extractNatives reads the jars from disk.
    for (Path jar : nativeJars) {
      extractNatives(jar, spec.nativesDir);
    }

    JsonObject client = Json.obj(Json.obj(version, "downloads"), "client");
    Path clientJar = versionDir.resolve(LoaderConfig.MINECRAFT_VERSION + ".jar");
    Http.download(Json.string(client, "url", null), clientJar,
        Json.string(client, "sha1", null), p, "Client jar");
    spec.addToClasspath(clientJar);

    JsonObject assetIndex = Json.obj(version, "assetIndex");
    // Uses the same "legacy" fallback as installAssets, so this id matches the index file name
    // written there.
    spec.assetIndexId = Json.string(assetIndex, "id", "legacy");
    installAssets(assetIndex, spec.assetsDir, p);

    p.status("Vanilla files ready.");
    return spec;
  }

  private JsonObject findVersion(String id) throws IOException {
    JsonObject manifest = Json.parseObject(Http.getString(MANIFEST_URL));
    for (JsonElement el : manifest.getAsJsonArray("versions")) {
      JsonObject v = el.getAsJsonObject();
      if (id.equals(Json.string(v, "id", null))) return v;
    }
    return null;
  }

  private void installAssets(JsonObject assetIndex, Path assetsDir, Progress p) throws IOException {
    p.status("Fetching asset index…");
    String id = Json.string(assetIndex, "id", "legacy");
    Path indexFile = LoaderConfig.dir(assetsDir.resolve("indexes")).resolve(id + ".json");
    Http.download(Json.string(assetIndex, "url", null), indexFile,
        Json.string(assetIndex, "sha1", null), p, "Asset index");

    JsonObject index = Json.parseObject(Files.readString(indexFile));
    JsonObject objects = index.getAsJsonObject("objects");
    Path objectsDir = LoaderConfig.dir(assetsDir.resolve("objects"));

    List<Downloads.Task> tasks = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (String key : objects.keySet()) {
      String hash = objects.getAsJsonObject(key).get("hash").getAsString();
      // Several asset keys can share one hash; only the first is queued, since objects are stored
      // by hash alone.
      if (!seen.add(hash)) continue; // dedupe shared objects
      // For a hash starting "ab", the object lands at objects/ab/<hash> and is fetched from
      // ASSET_BASE + "ab/<hash>", with the hash also passed as the expected checksum.
      String sub = hash.substring(0, 2);
      Path dest = objectsDir.resolve(sub).resolve(hash);
      tasks.add(new Downloads.Task(ASSET_BASE + sub + "/" + hash, dest, hash));
    }
    p.status("Downloading assets…");
    Downloads.parallel(tasks, DOWNLOAD_THREADS, p, "Assets");
  }

  /** Native libs carry a classifier like {@code group:artifact:version:natives-windows}. */
  private boolean isNativeLibrary(String mavenName) {
    // For example, "g:a:1.0:natives-linux" splits into four parts and parts[3] contains "natives",
    // so the result is true; a three-part name such as "g:a:1.0" returns false.
    String[] parts = mavenName.split(":");
    return parts.length > 3 && parts[3].toLowerCase(Locale.ROOT).contains("natives");
  }

  private void extractNatives(Path jar, Path nativesDir) throws IOException {
    // A jar that is not on disk is skipped without error.
    if (!Files.exists(jar)) return;
    // Windows uses .dll, macOS .dylib, and every other OS falls through to .so.
    String ext = OsUtil.isWindows() ? ".dll" : OsUtil.isMac() ? ".dylib" : ".so";
    try (ZipFile zip = new ZipFile(jar.toFile())) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        String name = entry.getName();
        // Directories and META-INF entries such as signature files are never copied.
        if (entry.isDirectory() || name.startsWith("META-INF/")) continue;
        if (!name.toLowerCase(Locale.ROOT).endsWith(ext)) continue;
        // Flatten into the natives dir regardless of nested path.
        String flat = name.substring(name.lastIndexOf('/') + 1);
        // With flattening, "linux/x64/lib.so" becomes "lib.so"; if two jars hold the same file
        // name, the later copy overwrites the earlier one.
        Path out = nativesDir.resolve(flat);
        try (InputStream in = zip.getInputStream(entry)) {
          Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}
