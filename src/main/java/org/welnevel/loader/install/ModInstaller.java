package org.welnevel.loader.install;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.welnevel.loader.LoaderConfig;
import org.welnevel.loader.Progress;
import org.welnevel.loader.util.Http;
import org.welnevel.loader.util.Json;

/**
 * Downloads the mods WelneVelClient needs straight from Modrinth: Fabric API and, for
 * shaders, Sodium + Iris, plus WelneVelClient itself from its update manifest. Files are
 * matched by a per-mod state record so we re-download when the resolved version changes, and
 * keep existing copies when a lookup fails.
 */
public final class ModInstaller {

  private static final String MODRINTH = "https://api.modrinth.com/v2";
  private static final String SODIUM_PROJECT_ID = "AANobbMI";

  private record ModFile(String version, String url, String filename, String sha1) {}

  /**
   * Steps run in a fixed order, and state is saved only at the end. An exception from a required
   * step therefore leaves the state file on disk as it was before this run, even if some jars were
   * already downloaded.
   */
  public void install(Progress p) throws IOException {
    Path modsDir = LoaderConfig.modsDir();
    JsonObject state = loadState();

    p.status("Checking Fabric API…");
    try {
      ModFile fabricApi = latestModrinthFile("fabric-api", LoaderConfig.MINECRAFT_VERSION);
      ensureInstalled("fabric-api", fabricApi, modsDir, state, p);
    } catch (IOException e) {
      // The install aborts only when a lookup fails and no recorded copy exists on disk. Otherwise
      // the previous jar stays in use and keeps its old state entry.
      requireExistingOrFail("fabric-api", state, modsDir, e,
          "Could not fetch Fabric API from Modrinth and none is installed.");
      p.status("Fabric API: using existing copy (offline).");
    }

    installShaderMods(modsDir, state, p);

    p.status("Checking WelneVelClient…");
    try {
      ModFile client = clientFromManifest();
      ensureInstalled("blockboundclient", client, modsDir, state, p);
    } catch (IOException e) {
      requireExistingOrFail("blockboundclient", state, modsDir, e,
          "Could not fetch WelneVelClient from the update URL and none is installed.\n"
              + "Set 'client-update-url' in " + LoaderConfig.launcherPropsFile()
              + " to your manifest URL.");
      p.status("WelneVelClient: using existing copy (offline).");
    }

    // Written once, after every step. Mods that were skipped or kept offline keep their earlier
    // records.
    saveState(state);
    p.status("Mods ready.");
  }

  /**
   * Installs Sodium + Iris for shaders. Sodium is resolved from the version id Iris's metadata
   * lists for it and installed first; both are skipped on any failure so a Modrinth outage never
   * blocks the base install.
   */
  private void installShaderMods(Path modsDir, JsonObject state, Progress p) {
    try {
      p.status("Checking Iris…");
      JsonObject irisVersion = latestModrinthVersion("iris", LoaderConfig.MINECRAFT_VERSION);
      p.status("Checking Sodium…");
      // Prefer the Sodium version Iris names as its dependency; fall back to the latest Sodium.
      String sodiumVersionId = requiredDependencyVersionId(irisVersion, SODIUM_PROJECT_ID);
      ModFile sodium = sodiumVersionId != null
          ? modrinthVersionById(sodiumVersionId)
          : latestModrinthFile("sodium", LoaderConfig.MINECRAFT_VERSION);

      ensureInstalled("sodium", sodium, modsDir, state, p);   // before Iris
      ensureInstalled("iris", fileFromVersion(irisVersion), modsDir, state, p);
    } catch (Exception e) {
      // Shader mods are optional — never block the base install on them.
      p.status("Sodium/Iris: skipped (" + e.getMessage() + ")");
    }
  }

  /** Downloads {@code want} unless the recorded version + file are already in place. */
  private void ensureInstalled(String key, ModFile want, Path modsDir, JsonObject state, Progress p)
      throws IOException {
    JsonObject entry = Json.obj(state, key);
    String haveVersion = entry != null ? Json.string(entry, "version", null) : null;
    String haveFile = entry != null ? Json.string(entry, "file", null) : null;
    Path havePath = haveFile != null ? modsDir.resolve(haveFile) : null;

    // Needs both the same resolved version and the recorded file on disk. A jar deleted by hand is
    // downloaded again even if the version matches.
    boolean upToDate = want.version().equals(haveVersion) && havePath != null && Files.exists(havePath);
    if (upToDate) return;

    Path dest = resolveInModsDir(modsDir, want.filename());
    p.status("Downloading " + want.filename() + "…");
    // The new jar is downloaded before the old one is removed. If the download throws, the
    // previous file and its state entry stay as they were.
    Http.download(want.url(), dest, want.sha1(), p, want.filename());

    if (haveFile != null && !haveFile.equals(want.filename())) {
      // A recorded file is deleted only when its name differs from the new one and it resolves
      // inside the mods folder, not to the folder itself. A recorded name like ../x.jar is left
      // alone.
      Path base = modsDir.toAbsolutePath().normalize();
      Path old = base.resolve(haveFile).normalize();
      if (old.startsWith(base) && !old.equals(base)) {
        Files.deleteIfExists(old); // drop the jar this version replaced
      }
    }
    // The entry is replaced rather than merged, so only version and file are kept for this key.
    JsonObject updated = new JsonObject();
    updated.addProperty("version", want.version());
    updated.addProperty("file", want.filename());
    state.add(key, updated);
  }

  /** Resolves a mod file name against the mods folder, rejecting names that leave it. */
  private static Path resolveInModsDir(Path modsDir, String filename) throws IOException {
    Path base = modsDir.toAbsolutePath().normalize();
    Path resolved = base.resolve(filename).normalize();
    // Rejects names that normalize outside the folder, such as ../other.jar, and names like "."
    // that resolve to the folder itself.
    if (!resolved.startsWith(base) || resolved.equals(base)) {
      throw new IOException("Invalid mod file name: " + filename);
    }
    return resolved;
  }

  private void requireExistingOrFail(String key, JsonObject state, Path modsDir,
      IOException cause, String msg) throws IOException {
    JsonObject entry = Json.obj(state, key);
    String file = entry != null ? Json.string(entry, "file", null) : null;
    // A state entry alone is not enough; the recorded file must still exist in the mods folder.
    if (file != null && Files.exists(modsDir.resolve(file))) return;
    throw new IOException(msg + "\n(" + cause.getMessage() + ")", cause);
  }

  /** Newest build of a Modrinth project for a given game version + Fabric loader. */
  private ModFile latestModrinthFile(String projectId, String mcVersion) throws IOException {
    return fileFromVersion(latestModrinthVersion(projectId, mcVersion));
  }

  /** The first Modrinth version JSON for a project (loader + game-version filtered). */
  private JsonObject latestModrinthVersion(String projectId, String mcVersion) throws IOException {
    String url = MODRINTH + "/project/" + projectId + "/version"
        + "?loaders=" + enc("[\"fabric\"]")
        + "&game_versions=" + enc("[\"" + mcVersion + "\"]");
    JsonArray versions = Json.parseArray(Http.getString(url));
    // An empty list means there is no Fabric build for this game version. It is raised as an
    // IOException so callers handle it the same way as a failed fetch.
    if (versions.isEmpty()) {
      throw new IOException("No " + projectId + " build for Minecraft " + mcVersion);
    }
    return versions.get(0).getAsJsonObject(); // first entry is taken as the newest
  }

  /** A specific Modrinth version resolved by its version id (for an exact dependency pin). */
  private ModFile modrinthVersionById(String versionId) throws IOException {
    return fileFromVersion(Json.parseObject(Http.getString(MODRINTH + "/version/" + versionId)));
  }

  /** Picks the primary downloadable file out of a Modrinth version JSON. */
  private ModFile fileFromVersion(JsonObject version) throws IOException {
    String versionNumber = Json.string(version, "version_number", "unknown");
    JsonObject chosen = null;
    for (JsonElement el : version.getAsJsonArray("files")) {
      JsonObject f = el.getAsJsonObject();
      // The first file is the default and any file flagged primary replaces it. With several
      // primary files, the last one wins.
      if (chosen == null || (f.has("primary") && f.get("primary").getAsBoolean())) {
        chosen = f;
      }
    }
    // Reached only when the files array is empty.
    if (chosen == null) throw new IOException("No downloadable file for version " + versionNumber);
    JsonObject hashes = Json.obj(chosen, "hashes");
    // url and sha1 may be null here. A missing filename falls back to the version number, so "0.5"
    // gives "0.5.jar".
    return new ModFile(versionNumber,
        Json.string(chosen, "url", null),
        Json.string(chosen, "filename", versionNumber + ".jar"),
        hashes != null ? Json.string(hashes, "sha1", null) : null);
  }

  /** The Modrinth version id a dependency entry names for a project, or null. */
  private String requiredDependencyVersionId(JsonObject version, String projectId) {
    if (!version.has("dependencies")) return null;
    for (JsonElement el : version.getAsJsonArray("dependencies")) {
      JsonObject d = el.getAsJsonObject();
      // The first dependency naming this project is used, whatever its dependency_type.
      if (projectId.equals(Json.string(d, "project_id", null))) {
        return Json.string(d, "version_id", null);
      }
    }
    return null;
  }

  /** Reads a small update manifest {version,url,filename,sha1} at client-update-url. */
  private ModFile clientFromManifest() throws IOException {
    String manifestUrl = LoaderConfig.clientUpdateUrl();
    JsonObject m = Json.parseObject(Http.getString(manifestUrl));
    String version = Json.string(m, "version", null);
    String url = Json.string(m, "url", null);
    // version and url are required; filename and sha1 are optional.
    if (version == null || url == null) {
      throw new IOException("Update manifest missing 'version' or 'url': " + manifestUrl);
    }
    // For example, version "2.3" with no filename gives "blockboundclient-2.3.jar".
    String filename = Json.string(m, "filename", "blockboundclient-" + version + ".jar");
    return new ModFile(version, url, filename, Json.string(m, "sha1", null));
  }

  private JsonObject loadState() {
    Path f = LoaderConfig.modsDir().resolve(".welnevel-mods.json");
    // A missing or unparsable state file yields an empty state, so every mod is downloaded again.
    if (Files.exists(f)) {
      try {
        return Json.parseObject(Files.readString(f));
      } catch (Exception ignored) {}
    }
    return new JsonObject();
  }

  private void saveState(JsonObject state) throws IOException {
    Path f = LoaderConfig.modsDir().resolve(".welnevel-mods.json");
    Files.writeString(f, Json.GSON.toJson(state));
  }

  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}
