/*
 * Registers two request handlers on the given StandIn: one for the launcher's update host, which
 * builds each jar and zip on request so that each manifest's sha1 matches the served bytes, and
 * one for the skin host.
 */
package stubs;

import static stubs.StandIn.obj;
import static stubs.StandIn.sha1;
import static stubs.StandIn.utf8;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;

/**
 * Stand-in for the launcher's own update server (updates.example): the WelneVelClient manifest and
 * jar, the changelog from stubs/changelog.json, and the launcher manifest and app-image zip, for
 * the versions that the stand-in publishes. Also the skin renderer (mc-heads.net): a body PNG,
 * 100 px high, coloured from the name.
 */
final class UpdateServer {
    private static final String BASE = "https://updates.example/";

    private UpdateServer() {}

    static void publish(StandIn s) {
        s.route("updates.example", r -> {
            String client = s.clientVersion, launcher = s.launcherVersion;
            switch (r.path()) {
                case "/blockboundclient/latest.json": {
                    JsonObject m = new JsonObject();
                    if (client != null) {
                        byte[] jar = clientJar(client);
                        m = obj("version", client, "url", BASE + "blockboundclient/files/" + clientFile(client),
                                "filename", clientFile(client), "sha1", sha1(jar));
                    }
                    return StandIn.Reply.json(200, m);
                }
                case "/blockboundclient/changelog.json":
                    return StandIn.Reply.of("application/json", Files.readAllBytes(Path.of("stubs", "changelog.json")));
                case "/launcher/launcher.json":
                    return StandIn.Reply.json(200, obj("version", launcher,
                            "url", BASE + "launcher/" + launcherFile(launcher), "sha1", sha1(launcherZip(launcher))));
                default:
                    if (client != null && r.path().equals("/blockboundclient/files/" + clientFile(client))) {
                        return StandIn.Reply.of("application/java-archive", clientJar(client));
                    }
                    if (r.path().equals("/launcher/" + launcherFile(launcher))) {
                        return StandIn.Reply.of("application/zip", launcherZip(launcher));
                    }
                    return null;
            }
        });
        s.route("mc-heads.net", r -> {
            String[] p = r.path().split("/");
            if (p.length != 4 || !p[1].equals("body") || !p[3].equals("100.png")) return null;
            // Every pixel gets one colour taken from the name's hash, unlike mc-heads.net, which
            // draws the player's actual skin.
            BufferedImage img = new BufferedImage(50, 100, BufferedImage.TYPE_INT_RGB);
            Color c = Color.getHSBColor((p[2].hashCode() & 0xffff) / 65536f, 0.6f, 0.9f);
            for (int y = 0; y < 100; y++) for (int x = 0; x < 50; x++) img.setRGB(x, y, c.getRGB());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            return StandIn.Reply.of("image/png", png.toByteArray());
        });
    }

    private static String clientFile(String version) {
        return "welnevelclient-" + version + ".jar";
    }

    private static byte[] clientJar(String version) throws IOException {
        return StandIn.jar(Map.of("fabric.mod.json",
                utf8(obj("schemaVersion", 1, "id", "welnevelclient", "version", version).toString())));
    }

    private static String launcherFile(String version) {
        return "WelneVelLoader-" + version + ".zip";
    }

    /** The app-image zip: the launcher exe (a stand-in file) and a file naming the version. */
    private static byte[] launcherZip(String version) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("WelneVelLoader/WelneVelLoader.exe", utf8("stand-in for WelneVelLoader.exe " + version));
        entries.put("WelneVelLoader/version.txt", utf8(version + "\n"));
        return StandIn.jar(entries);
    }
}
