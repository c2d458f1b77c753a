/*
 * Exercises Downloads.parallel against LocalHttp. Files land in directories it must create. A
 * destination whose SHA-1 already matches is not requested again, as the request counter shows. A
 * wrong hash or a 404 fails with an IOException and leaves no file or temporary file behind.
 */
package org.welnevel.loader.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.welnevel.loader.LocalHttp;

class DownloadsTest {
    @TempDir Path dir;

    static String sha1(byte[] b) throws Exception {
        // Lowercase hex, the same form Http compares against.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(b));
    }

    @Test
    void downloadsChecksAndKeepsMatchingFiles() throws Exception {
        byte[] a = "library a".getBytes(StandardCharsets.UTF_8);
        byte[] b = "library b".getBytes(StandardCharsets.UTF_8);
        try (LocalHttp http = new LocalHttp()) {
            http.files.put("/a.jar", a);
            http.files.put("/b.jar", b);
            // Neither x nor y exists yet, so the download must create them.
            Path da = dir.resolve("x/a.jar"), db = dir.resolve("y/b.jar");
            // Two tasks run on up to 4 workers, with no progress listener.
            Downloads.parallel(List.of(new Downloads.Task(http.url("/a.jar"), da, sha1(a)),
                    new Downloads.Task(http.url("/b.jar"), db, sha1(b))), 4, null, "Libraries");
            assertArrayEquals(a, Files.readAllBytes(da));
            assertArrayEquals(b, Files.readAllBytes(db));
            // One request per file, so neither was fetched twice.
            assertEquals(2, http.requests.get());

            // A file already there with a matching SHA-1 is not fetched again.
            Downloads.parallel(List.of(new Downloads.Task(http.url("/a.jar"), da, sha1(a))), 2, null, "Libraries");
            // Still 2: the matching file was kept without a request.
            assertEquals(2, http.requests.get());
        }
    }

    @Test
    void wrongSha1OrMissingFileFailsAndLeavesNoFile() throws Exception {
        try (LocalHttp http = new LocalHttp()) {
            http.files.put("/a.jar", "tampered".getBytes(StandardCharsets.UTF_8));
            Path dest = dir.resolve("a.jar");
            // The served body differs from "library a", so its hash cannot match the expected one.
            var e = assertThrows(java.io.IOException.class, () -> Downloads.parallel(
                    List.of(new Downloads.Task(http.url("/a.jar"), dest, sha1("library a".getBytes()))),
                    1, null, "Libraries"));
            assertTrue(e.getMessage().contains("SHA-1 mismatch"), e.getMessage());
            // /missing.jar gets a 404, which fails in Http.open even though no hash is given.
            assertThrows(java.io.IOException.class, () -> Downloads.parallel(
                    List.of(new Downloads.Task(http.url("/missing.jar"), dest, null)), 1, null, "Libraries"));
            try (var s = Files.list(dir)) {
                // The directory stays empty: neither a.jar nor its .part temporary file remains.
                assertEquals(0, s.count(), "no file and no temporary file stays behind");
            }
        }
    }
}
