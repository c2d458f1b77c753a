package org.welnevel.loader.install;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.welnevel.loader.LoaderConfig;
import org.welnevel.loader.util.Http;
import org.welnevel.loader.util.Json;

/** Fetches changelog.json (by default a sibling of the update manifest) and parses it for display. */
public final class ChangelogService {
    private ChangelogService() {}

    /** One release's notes: version, date, and its change lines. */
    public record Entry(String version, String date, List<String> changes) {}

    public static List<Entry> fetch() throws IOException {
        JsonArray arr = Json.parseArray(Http.getString(LoaderConfig.changelogUrl()));
        List<Entry> out = new ArrayList<>();
        // Entries keep the feed's order. Each element must be a JSON object; otherwise Gson throws
        // IllegalStateException, which is not wrapped in IOException.
        for (JsonElement el : arr) {
            JsonObject o = el.getAsJsonObject();
            List<String> changes = new ArrayList<>();
            // A missing or non-array "changes" gives an empty list rather than failing the whole
            // feed.
            if (o.has("changes") && o.get("changes").isJsonArray()) {
                for (var c : o.getAsJsonArray("changes")) changes.add(c.getAsString());
            }
            // A missing version shows as "?", and a missing date as empty.
            out.add(new Entry(Json.string(o, "version", "?"),
                    Json.string(o, "date", ""), changes));
        }
        return out;
    }
}
