/*
 * Mojang's real version manifest lists many versions, while this one lists two. Its version files
 * carry only the fields set here, with no javaVersion, logging or server download. 1.21.10 also
 * has no downloads, arguments or asset index.
 */
package stubs;

import static stubs.StandIn.arr;
import static stubs.StandIn.obj;
import static stubs.StandIn.sha1;
import static stubs.StandIn.utf8;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the game's file servers (piston-meta, piston-data, libraries.minecraft.net,
 * resources.download.minecraft.net) and for Fabric's meta and Maven: a version manifest, the
 * 1.21.11 version file with its libraries, natives, client jar and assets, and the Fabric loader
 * list, profiles and libraries. Every file is made at start and every sha1 is taken from its bytes.
 * The client jar and the Fabric loader jar hold the stand-in game, not the real one.
 */
final class GameFiles {
    static final String MC = "1.21.11";
    private static final String META = "https://piston-meta.mojang.com/";
    private static final String FABRIC_MAVEN = "https://maven.fabricmc.net/";

    private GameFiles() {}

    static void publish(StandIn s) throws IOException {
        Map<String, byte[]> game = new LinkedHashMap<>();
        for (String c : new String[]{"StandInGame", "StandInGame$FabricMain"}) {
            String name = "stubs/game/" + c + ".class";
            try (InputStream in = GameFiles.class.getResourceAsStream("/" + name)) {
                game.put(name, in.readAllBytes());
            }
        }

        // the 1.21.11 version file
        JsonArray libraries = new JsonArray();
        libraries.add(library(s, "org.standin:alpha:1.0", Map.of("standin/alpha.txt", utf8("alpha")), null));
        libraries.add(library(s, "org.standin:beta:2.1", Map.of("standin/beta.txt", utf8("beta")), null));
        libraries.add(library(s, "org.standin:windows-only:1.0", Map.of("standin/win.txt", utf8("win")), "windows"));
        String[][] natives = {{"linux", "linux/x64/libstandin.so"}, {"windows", "windows/x64/standin.dll"},
                {"osx", "macos/arm64/libstandin.dylib"}};
        for (String[] n : natives) {
            String classifier = "natives-" + n[0].replace("osx", "macos");
            libraries.add(library(s, "org.standin:standin-native:1.0:" + classifier,
                    Map.of(n[1], utf8("native library for " + n[0])), n[0]));
        }
        byte[] client = StandIn.jar(game);
        String clientUrl = "https://piston-data.mojang.com/v1/objects/" + sha1(client) + "/client.jar";
        s.file(clientUrl, client);

        JsonObject objects = new JsonObject();
        for (String name : new String[]{"minecraft/sounds/ambient/cave/cave1.ogg", "minecraft/lang/en_us.json",
                "icons/icon_16x16.png", "minecraft/icons/icon_16x16.png"}) {
            byte[] body = utf8("stand-in asset " + name.substring(name.lastIndexOf('/') + 1));
            String hash = sha1(body);
            s.file("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, body);
            objects.add(name, obj("hash", hash, "size", body.length));
        }
        byte[] index = utf8(obj("objects", objects).toString());
        String indexUrl = META + "v1/packages/" + sha1(index) + "/29.json";
        s.file(indexUrl, index);

        String[] gameArgs = {"--username", "${auth_player_name}", "--version", "${version_name}",
                "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}", "--assetIndex",
                "${assets_index_name}", "--uuid", "${auth_uuid}", "--accessToken", "${auth_access_token}",
                "--userType", "${user_type}", "--versionType", "${version_type}"};
        JsonArray game1 = arr((Object[]) gameArgs);
        game1.add(obj("rules", arr(obj("action", "allow", "features", obj("is_demo_user", true))), "value", "--demo"));
        JsonArray jvm = arr(obj("rules", arr(obj("action", "allow", "os", obj("name", "osx"))),
                "value", arr("-XstartOnFirstThread")), "-Djava.library.path=${natives_directory}", "-cp", "${classpath}");
        JsonObject version = obj("id", MC, "type", "release", "mainClass", "stubs.game.StandInGame",
                "arguments", obj("game", game1, "jvm", jvm),
                "assetIndex", obj("id", "29", "sha1", sha1(index), "size", index.length, "url", indexUrl),
                "assets", "29",
                "downloads", obj("client", obj("sha1", sha1(client), "size", client.length, "url", clientUrl)),
                "libraries", libraries);

        JsonArray versions = new JsonArray();
        for (JsonObject v : new JsonObject[]{version, obj("id", "1.21.10", "type", "release",
                "mainClass", "stubs.game.StandInGame", "libraries", new JsonArray())}) {
            byte[] body = utf8(v.toString());
            String id = v.get("id").getAsString();
            String url = META + "v1/packages/" + sha1(body) + "/" + id + ".json";
            s.file(url, body);
            versions.add(obj("id", id, "type", "release", "url", url, "sha1", sha1(body)));
        }
        s.file(META + "mc/game/version_manifest_v2.json",
                utf8(obj("latest", obj("release", MC, "snapshot", MC), "versions", versions).toString()));

        publishFabric(s, game);
    }

    /** A library jar under libraries.minecraft.net; osName, when given, is the only OS it is for. */
    private static JsonObject library(StandIn s, String name, Map<String, byte[]> entries, String osName)
            throws IOException {
        byte[] jar = StandIn.jar(entries);
        String path = path(name);
        String url = "https://libraries.minecraft.net/" + path;
        s.file(url, jar);
        JsonObject lib = obj("name", name,
                "downloads", obj("artifact", obj("path", path, "sha1", sha1(jar), "size", jar.length, "url", url)));
        if (osName != null) lib.add("rules", arr(obj("action", "allow", "os", obj("name", osName))));
        return lib;
    }

    static String path(String coords) {
        String[] p = coords.split(":");
        String file = p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + ".jar";
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + file;
    }

    /** Loaders for 1.21.11, a newer unstable one first; each with a profile and its libraries. */
    private static void publishFabric(StandIn s, Map<String, byte[]> game) throws IOException {
        JsonArray loaders = new JsonArray();
        for (String[] loader : new String[][]{{"0.18.0", "false"}, {"0.17.3", "true"}}) {
            String v = loader[0];
            loaders.add(obj("loader", obj("version", v, "stable", Boolean.parseBoolean(loader[1])),
                    "intermediary", obj("version", MC, "stable", true)));
            JsonArray libs = new JsonArray();
            libs.add(fabricLibrary(s, "net.fabricmc:fabric-loader:" + v, game, true));
            libs.add(fabricLibrary(s, "net.fabricmc:intermediary:" + MC,
                    Map.of("mappings/mappings.tiny", utf8("stand-in mappings")), true));
            libs.add(fabricLibrary(s, "org.ow2.asm:asm:9.9", Map.of("asm.txt", utf8("stand-in asm")), false));
            // Fabric's published profiles name Fabric's own launch class as mainClass. This one
            // starts the game's FabricMain class directly.
            JsonObject profile = obj("id", "fabric-loader-" + v + "-" + MC, "inheritsFrom", MC, "type", "release",
                    "mainClass", "stubs.game.StandInGame$FabricMain",
                    "arguments", obj("game", new JsonArray(), "jvm", arr("-DFabricMcEmu= net.minecraft.client.main.Main ")),
                    "libraries", libs);
            s.file("https://meta.fabricmc.net/v2/versions/loader/" + MC + "/" + v + "/profile/json",
                    utf8(profile.toString()));
        }
        s.file("https://meta.fabricmc.net/v2/versions/loader/" + MC, utf8(loaders.toString()));
    }

    private static JsonObject fabricLibrary(StandIn s, String name, Map<String, byte[]> entries, boolean withUrl)
            throws IOException {
        byte[] jar = StandIn.jar(entries);
        s.file(FABRIC_MAVEN + path(name), jar);
        JsonObject lib = obj("name", name, "sha1", sha1(jar));
        if (withUrl) lib.addProperty("url", FABRIC_MAVEN);
        return lib;
    }
}
