package org.welnevel.loader.install;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.welnevel.loader.util.OsUtil;

/** Evaluates Mojang version/argument {@code rules} arrays against the current OS. */
public final class Rules {

  private Rules() {}

  /** null/empty rules means "always included". Otherwise last matching rule wins. */
  public static boolean allowed(JsonArray rules) {
    if (rules == null || rules.isEmpty()) return true;
    // Starts as disallowed, so a non-empty list in which no rule matches excludes the item.
    boolean allow = false;
    for (JsonElement el : rules) {
      JsonObject rule = el.getAsJsonObject();
      if (matches(rule)) {
        allow = "allow".equals(rule.get("action").getAsString());
      }
    }
    return allow;
  }

  /**
   * A rule without an os block matches everywhere. With one, every key present (name, arch) must
   * equal the current value.
   */
  private static boolean matches(JsonObject rule) {
    // Feature-gated rules never apply to us.
    if (rule.has("features")) return false;
    JsonObject os = rule.has("os") ? rule.getAsJsonObject("os") : null;
    if (os == null) return true;
    if (os.has("name") && !os.get("name").getAsString().equals(OsUtil.mojangOs())) return false;
    if (os.has("arch") && !os.get("arch").getAsString().equals(OsUtil.mojangArch())) return false;
    return true;
  }
}
