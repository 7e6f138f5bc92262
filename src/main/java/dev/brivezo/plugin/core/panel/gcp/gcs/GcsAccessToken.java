/*
 * Caches one gcloud access token per process in a static field. It is fetched by running gcloud
 * auth print-access-token on first use or when a refresh is forced. get and invalidate are
 * synchronized on the class, so concurrent callers wait for a single fetch instead of starting
 * several. A caller whose token is rejected can force a refresh, or drop the token with
 * invalidate.
 */
package dev.brivezo.plugin.core.panel.gcp.gcs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

/**
 * The OAuth access token of the signed-in gcloud account, shared by the GCS and Firestore
 * clients. Kept until {@link #invalidate()} or a forced refresh, so gcloud runs once, not per call.
 */
@Slf4j
public final class GcsAccessToken {

    private static String token;

    private GcsAccessToken() {}

    public static synchronized String get(boolean forceRefresh) throws IOException {
        if (token == null || forceRefresh) {
            token = fetch();
        }
        return token;
    }

    public static synchronized void invalidate() {
        token = null;
    }

    private static String fetch() throws IOException {
        Process process = new ProcessBuilder("gcloud", "auth", "print-access-token")
                .start();
        // Closing stdin means gcloud reaches end of input at once if it tries to read anything.
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).strip();
        int exit;
        try {
            exit = process.waitFor();
        } catch (InterruptedException e) {
            // The process is stopped and the interrupt flag restored before the error is raised,
            // so callers up the stack still see the interrupt.
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for gcloud", e);
        }
        if (exit != 0 || out.isEmpty()) {
            // gcloud's own words tell the user what to do, e.g. to run "gcloud auth login".
            throw new IOException(err.isEmpty() ? "gcloud exited with " + exit : err);
        }
        log.debug("gcloud access token refreshed");
        return out;
    }
}
