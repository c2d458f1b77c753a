/*
 * Turns a version JSON's jvm or game arguments into flat string tokens, dropping entries whose
 * rules reject them, and falls back to the older single-string game arguments.
 */
package org.welnevel.loader.install;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Parses the modern {@code arguments} block (jvm/game) into a flat token list, applying rules. */
public final class Arguments {
    private Arguments() {}

    /** Parse {@code arguments.jvm} or {@code arguments.game} into resolved tokens. */
    public static List<String> parse(JsonObject versionJson, String which) {
        List<String> out = new ArrayList<>();
        JsonObject arguments = versionJson.has("arguments")
                ? versionJson.getAsJsonObject("arguments") : null;
        // Without an arguments block or an entry for the requested side, only game can fall back
        // to minecraftArguments, split on spaces with blanks dropped; jvm then yields an empty
        // list.
        if (arguments == null || !arguments.has(which)) {
            // Legacy versions use a single space-separated string.
            if ("game".equals(which) && versionJson.has("minecraftArguments")) {
                for (String s : versionJson.get("minecraftArguments").getAsString().split(" ")) {
                    if (!s.isBlank()) out.add(s);
                }
            }
            return out;
        }
        for (JsonElement el : arguments.getAsJsonArray(which)) {
            if (el.isJsonPrimitive()) {
                out.add(el.getAsString());
                continue;
            }
            // Elements that are neither primitives nor objects, such as JSON nulls, are skipped.
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            JsonArray rules = o.has("rules") ? o.getAsJsonArray("rules") : null;
            // An object without a rules key hands null to Rules.allowed.
            if (!Rules.allowed(rules)) continue;
            var value = o.get("value");
            if (value.isJsonPrimitive()) {
                out.add(value.getAsString());
            } else if (value.isJsonArray()) {
                for (var v : value.getAsJsonArray()) out.add(v.getAsString());
            }
        }
        return out;
    }
}
