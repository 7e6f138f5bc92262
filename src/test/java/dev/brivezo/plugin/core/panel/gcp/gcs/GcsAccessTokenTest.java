/*
 * GcsAccessToken keeps its token in static state shared by every test. So restore deletes any
 * gcloud a test wrote and invalidates the token after each test. The first test also invalidates
 * before its first get, so a token left by an earlier test class can't satisfy it.
 */
package dev.brivezo.plugin.core.panel.gcp.gcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the gcloud stand-in of stubs/bin; target/test-bin, ahead of it on the test PATH, takes
 * its place where a test writes a gcloud of its own there.
 */
class GcsAccessTokenTest {

    private static final Path TEST_BIN = Path.of("target", "test-bin");

    @AfterEach
    void restore() throws IOException {
        Files.deleteIfExists(TEST_BIN.resolve("gcloud"));
        GcsAccessToken.invalidate();
    }

    @Test
    void theTokenIsKeptUntilAForcedRefresh() throws IOException {
        GcsAccessToken.invalidate();
        assertEquals("stand-in-token", GcsAccessToken.get(false));
        // Replacing gcloud alone changes nothing: get(false) keeps the cached token until
        // get(true) runs the new script.
        gcloud("echo rotated-token");
        assertEquals("stand-in-token", GcsAccessToken.get(false));
        assertEquals("rotated-token", GcsAccessToken.get(true));
        // After invalidate, even an unforced get runs gcloud again and picks up the newer script.
        GcsAccessToken.invalidate();
        gcloud("echo again-token");
        assertEquals("again-token", GcsAccessToken.get(false));
    }

    @Test
    void aFailingGcloudGivesItsOwnMessage() throws IOException {
        // The script writes the message to stderr and exits 1; the IOException must carry that
        // stderr text.
        gcloud("echo 'ERROR: (gcloud.auth) You do not currently have an active account' >&2; exit 1");
        IOException e = assertThrows(IOException.class, () -> GcsAccessToken.get(true));
        assertTrue(e.getMessage().contains("You do not currently have an active account"), e.getMessage());
    }

    private static void gcloud(String script) throws IOException {
        Files.createDirectories(TEST_BIN);
        Path file = TEST_BIN.resolve("gcloud");
        Files.writeString(file, "#!/bin/sh\n" + script + "\n");
        // setPosixFilePermissions throws UnsupportedOperationException on a file system without
        // POSIX attributes, so these tests need a POSIX system. The execute bits let the process
        // launch run the script through its shebang.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
    }
}
