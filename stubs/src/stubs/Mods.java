/*
 * Answers only Modrinth's v2 list-versions and get-version endpoints, and its version objects
 * carry just id, project_id, version_number, loaders, game_versions, dependencies and files, where
 * Modrinth's version objects carry more fields such as name and date_published.
 */
package stubs;

import static stubs.StandIn.arr;
import static stubs.StandIn.obj;
import static stubs.StandIn.sha1;
import static stubs.StandIn.utf8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Modrinth (api.modrinth.com and its files on cdn.modrinth.com): the projects
 * fabric-api, sodium and iris, each with versions newest first, filtered by the loaders and game
 * versions that a query names. Iris's newest version names the Sodium version it needs.
 */
final class Mods {
    /** Project slug to its versions, newest first. */
    private final Map<String, JsonArray> projects = new LinkedHashMap<>();
    private final Map<String, JsonObject> byId = new LinkedHashMap<>();

    private Mods() {}

    static void publish(StandIn s) throws IOException {
        new Mods().publishTo(s);
    }

    private void publishTo(StandIn s) throws IOException {
        version(s, "fabric-api", "P7dR8mSH", "0.140.0+1.21.11", "fabric", "1.21.11", null);
        version(s, "fabric-api", "P7dR8mSH", "0.139.0+1.21.10", "fabric", "1.21.10", null);
        version(s, "sodium", "AANobbMI", "mc1.21.11-0.8.0-neoforge", "neoforge", "1.21.11", null);
        version(s, "sodium", "AANobbMI", "mc1.21.11-0.7.3-fabric", "fabric", "1.21.11", null);
        JsonObject pinned = version(s, "sodium", "AANobbMI", "mc1.21.11-0.7.2-fabric", "fabric", "1.21.11", null);
        version(s, "iris", "YL57xq9U", "1.10.0+1.21.11-fabric", "fabric", "1.21.11",
                obj("project_id", "AANobbMI", "version_id", pinned.get("id").getAsString(),
                        "dependency_type", "required"));
        version(s, "iris", "YL57xq9U", "1.9.6+1.21.10-fabric", "fabric", "1.21.10", null);

        s.route("api.modrinth.com", r -> {
            if (s.modrinthError != 0) {
                return StandIn.Reply.json(s.modrinthError, obj("error", "unavailable",
                        "description", "Modrinth stand-in answers " + s.modrinthError));
            }
            String[] p = r.path().split("/");
            // /v2/project/{slug}/version and /v2/version/{id}
            if (p.length == 5 && p[2].equals("project") && p[4].equals("version") && projects.containsKey(p[3])) {
                JsonArray out = new JsonArray();
                for (JsonElement v : projects.get(p[3])) {
                    JsonObject o = v.getAsJsonObject();
                    if (matches(o, "loaders", r.query().get("loaders"))
                            && matches(o, "game_versions", r.query().get("game_versions"))) out.add(o);
                }
                return StandIn.Reply.json(200, out);
            }
            if (p.length == 4 && p[2].equals("version") && byId.containsKey(p[3])) {
                return StandIn.Reply.json(200, byId.get(p[3]));
            }
            return null;
        });
    }

    /** A query value is a JSON array; a version matches when it shares one of its values. */
    private static boolean matches(JsonObject version, String field, String query) {
        if (query == null) return true;
        List<JsonElement> wanted = JsonParser.parseString(query).getAsJsonArray().asList();
        for (JsonElement have : version.getAsJsonArray(field)) {
            if (wanted.contains(have)) return true;
        }
        return false;
    }

    private JsonObject version(StandIn s, String slug, String projectId, String number, String loader,
            String game, JsonObject dependency) throws IOException {
        String id = sha1(utf8(slug + number)).substring(0, 8);
        String filename = slug + "-" + number.replace('+', '-') + ".jar";
        byte[] jar = StandIn.jar(Map.of("fabric.mod.json",
                utf8(obj("schemaVersion", 1, "id", slug, "version", number).toString())));
        String url = "https://cdn.modrinth.com/data/" + projectId + "/versions/" + id + "/" + filename;
        s.file(url, jar);
        JsonObject v = obj("id", id, "project_id", projectId, "version_number", number,
                "loaders", arr(loader), "game_versions", arr(game),
                "dependencies", dependency != null ? arr(dependency) : new JsonArray(),
                "files", arr(obj("url", url, "filename", filename, "primary", true,
                        "hashes", obj("sha1", sha1(jar)), "size", jar.length)));
        projects.computeIfAbsent(slug, k -> new JsonArray()).add(v);
        byId.put(id, v);
        return v;
    }
}
