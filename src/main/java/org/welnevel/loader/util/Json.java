/*
 * Null-tolerant readers over Gson's tree. The parse helpers throw when the text is not the
 * expected top-level kind. obj, string and longVal return null or the default for a null parent, a
 * missing key, a JSON null, or an element of the wrong kind.
 */
package org.welnevel.loader.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Gson helpers. A null parent, a missing key or a JSON null give null or the default. */
public final class Json {
    /**
     * The shared Gson instance writes indented JSON.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private Json() {}

    public static JsonObject parseObject(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    public static JsonArray parseArray(String text) {
        return JsonParser.parseString(text).getAsJsonArray();
    }

    public static JsonObject obj(JsonObject parent, String key) {
        JsonElement e = parent != null ? parent.get(key) : null;
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    public static String string(JsonObject o, String key, String def) {
        JsonElement e = o != null ? o.get(key) : null;
        // A number primitive comes back as its text, so 5 gives "5". A nested object or array
        // gives def.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    public static long longVal(JsonObject o, String key, long def) {
        JsonElement e = o != null ? o.get(key) : null;
        // A string primitive must parse as a long. A value like "abc" or a boolean throws
        // NumberFormatException instead of returning def.
        return e != null && e.isJsonPrimitive() ? e.getAsLong() : def;
    }
}
