/*
 * Reports installed versions: Minecraft's is the pinned constant, while client and Fabric API
 * versions come from the version field of each key's object in the mods directory's
 * .welnevel-mods.json.
 */
package org.welnevel.loader.install;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.welnevel.loader.LoaderConfig;
import org.welnevel.loader.util.Json;

/** Read-only view of what's currently installed, for the account panel. */
public final class InstalledInfo {
    private InstalledInfo() {}

    public static String minecraftVersion() {
        return LoaderConfig.MINECRAFT_VERSION;
    }

    public static String clientVersion() {
        return versionOf("blockboundclient");
    }

    public static String fabricApiVersion() {
        return versionOf("fabric-api");
    }

    private static String versionOf(String key) {
        Path f = LoaderConfig.modsDir().resolve(".welnevel-mods.json");
        // Null results cover a missing file, unreadable or malformed JSON, and a missing key or
        // version.
        if (!Files.exists(f)) return null;
        try {
            JsonObject state = Json.parseObject(Files.readString(f));
            JsonObject entry = Json.obj(state, key);
            return entry != null ? Json.string(entry, "version", null) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
