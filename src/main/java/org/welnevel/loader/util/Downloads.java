/*
 * Downloads a list of tasks on a fixed thread pool, each through Http.download with its URL,
 * destination and SHA-1. Workers share a completion counter for progress reports and keep the
 * first exception seen; tasks that start after a failure return at once. The caller blocks up to
 * two hours, then gets an IOException for a timeout, an interrupt or the first download error.
 */
package org.welnevel.loader.util;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.welnevel.loader.Progress;

/** Thread-pooled downloader. */
public final class Downloads {

    private Downloads() {}

    public record Task(String url, Path dest, String sha1) {}

    public static void parallel(List<Task> tasks, int threads, Progress progress, String label)
            throws IOException {
        if (tasks.isEmpty()) return;
        // A thread count of zero or less becomes one.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, threads));
        AtomicInteger done = new AtomicInteger();
        AtomicReference<Exception> firstError = new AtomicReference<>();
        int total = tasks.size();

        List<Future<?>> futures = new ArrayList<>(total);
        for (Task t : tasks) {
            futures.add(pool.submit(() -> {
                // Tasks skipped here never bump the counter, so progress stops short of total
                // after a failure.
                if (firstError.get() != null) return;
                try {
                    Http.download(t.url(), t.dest(), t.sha1(), null, null);
                } catch (Exception e) {
                    // compareAndSet keeps only the first failure; later ones are dropped.
                    firstError.compareAndSet(null, e);
                }
                // Failed downloads still count, e.g. the 3rd of 12 reports "label (3/12)" and
                // 0.25.
                int n = done.incrementAndGet();
                if (progress != null) {
                    progress.update(label + " (" + n + "/" + total + ")", n / (double) total);
                }
            }));
        }
        // Stops new submissions but lets queued tasks run, so awaitTermination waits for all of
        // them.
        pool.shutdown();
        try {
            if (!pool.awaitTermination(2, TimeUnit.HOURS)) {
                pool.shutdownNow();
                throw new IOException("Download timed out: " + label);
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted: " + label, e);
        }
        if (firstError.get() != null) {
            throw new IOException("Download failed (" + label + "): " + firstError.get().getMessage(),
                    firstError.get());
        }
    }
}
