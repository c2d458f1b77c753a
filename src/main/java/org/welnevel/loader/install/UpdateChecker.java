package org.welnevel.loader.install;

import com.google.gson.JsonObject;

import org.welnevel.loader.LoaderConfig;
import org.welnevel.loader.util.Http;
import org.welnevel.loader.util.Json;

/**
 * Compares what's installed against the update manifests, without downloading anything. Failures
 * are not thrown but reported in the returned status.
 */
public final class UpdateChecker {

  public enum State { UP_TO_DATE, UPDATE_AVAILABLE, NOT_INSTALLED, ERROR }

  public record ClientStatus(State state, String installed, String latest, String error) {}

  public record LauncherStatus(boolean configured, boolean available, String latest,
      String downloadUrl, String sha1, String error) {}

  private UpdateChecker() {}

  /** The client jar we last recorded installing vs. the latest published in the client manifest. */
  public static ClientStatus checkClient() {
    // Read before the fetch so the installed version is still reported when the fetch fails.
    String installed = InstalledInfo.clientVersion();
    try {
      JsonObject m = Json.parseObject(Http.getString(LoaderConfig.clientUpdateUrl()));
      String latest = Json.string(m, "version", null);
      // Checked before the not-installed case, so a manifest without a version is an error even
      // when nothing is installed.
      if (latest == null) return new ClientStatus(State.ERROR, installed, null, "manifest has no version");
      if (installed == null) return new ClientStatus(State.NOT_INSTALLED, null, latest, null);
      return installed.equals(latest)
          ? new ClientStatus(State.UP_TO_DATE, installed, latest, null)
          : new ClientStatus(State.UPDATE_AVAILABLE, installed, latest, null);
    } catch (Exception e) {
      return new ClientStatus(State.ERROR, installed, null, e.getMessage());
    }
  }

  /** Current launcher version vs. what the launcher manifest advertises. */
  public static LauncherStatus checkLauncher() {
    String url = LoaderConfig.launcherUpdateUrl();
    // An unset or empty URL is reported as not configured, without any network call.
    if (url == null || url.isEmpty()) {
      return new LauncherStatus(false, false, null, null, null, null);
    }
    try {
      JsonObject m = Json.parseObject(Http.getString(url));
      String latest = Json.string(m, "version", null);
      String dl = Json.string(m, "url", null);
      String sha1 = Json.string(m, "sha1", null);
      // Plain string inequality: any advertised version other than the running one counts as
      // available, whether higher or lower.
      boolean available = latest != null && !latest.equals(LoaderConfig.LAUNCHER_VERSION);
      return new LauncherStatus(true, available, latest, dl, sha1, null);
    } catch (Exception e) {
      // configured stays true on failure, so callers can tell an error apart from an unset URL.
      return new LauncherStatus(true, false, null, null, null, e.getMessage());
    }
  }
}
