/*
 * Wraps HttpURLConnection for two jobs: reading a whole response as text, and downloading to a
 * file while hashing the bytes as they arrive. Both go through open, which sets redirects,
 * timeouts and the User-Agent, and turns any status outside 200–299 into an IOException before a
 * body is read. sha1 and sha1Digest give the hash of a file already on disk the same form as a
 * fresh download's hash, lowercase hex, so the two can be compared directly.
 */
package org.welnevel.loader.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.welnevel.loader.LoaderConfig;
import org.welnevel.loader.Progress;

/** Plain HTTP GETs and checked file downloads. Redirects are followed. */
public final class Http {
    private Http() {}

    public static String getString(String url) throws IOException {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream()) {
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Downloads url to dest. A file already at dest whose SHA-1 matches is kept. Otherwise the body
     * goes to a temporary file beside dest, is checked against sha1 when one is given, and only
     * then moved into place, so a failed download never leaves a file at dest.
     */
    public static void download(String url, Path dest, String sha1, Progress progress, String label)
            throws IOException {
        // A blank URL fails here, before any directory or temporary file is created.
        if (url == null || url.isBlank()) throw new IOException("No download URL for " + dest.getFileName());
        Path dir = dest.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        // The skip only happens when a hash is given. With sha1 null the file is fetched again on
        // every call. equalsIgnoreCase lets an uppercase expected hash match HexFormat's lowercase
        // output.
        if (sha1 != null && Files.isRegularFile(dest) && sha1.equalsIgnoreCase(sha1(dest))) return;

        Path tmp = Files.createTempFile(dir, dest.getFileName().toString(), ".part");
        try {
            HttpURLConnection c = open(url);
            // This is -1 when the server sends no length. Progress then gets -1 for an unknown
            // fraction. Otherwise, with 32 KiB of a 128 KiB body done, it gets 0.25.
            long total = c.getContentLengthLong();
            MessageDigest digest = sha1Digest();
            try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                long done = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    done += n;
                    if (progress != null) progress.update(label, total > 0 ? done / (double) total : -1);
                }
            } finally {
                c.disconnect();
            }
            String got = HexFormat.of().formatHex(digest.digest());
            // The mismatch is thrown before the move, so dest keeps whatever it held before.
            if (sha1 != null && !sha1.equalsIgnoreCase(got)) {
                throw new IOException("SHA-1 mismatch for " + url + ": expected " + sha1 + ", got " + got);
            }
            // REPLACE_EXISTING overwrites a file at dest whose hash did not match, or any file at
            // dest when no hash was given.
            Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move tmp is gone and this does nothing. On any exception it
            // removes the partial file.
            Files.deleteIfExists(tmp);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(60_000);
        c.setRequestProperty("User-Agent", "WelneVelLoader/" + LoaderConfig.LAUNCHER_VERSION);
        // getResponseCode sends the request. Since redirects are followed, this is the status of
        // the final response.
        int status = c.getResponseCode();
        if (status < 200 || status > 299) {
            c.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return c;
    }

    private static String sha1(Path file) throws IOException {
        MessageDigest digest = sha1Digest();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest sha1Digest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform must provide SHA-1, so this wraps a checked exception that is
            // not expected to occur.
            throw new IllegalStateException(e);
        }
    }
}
