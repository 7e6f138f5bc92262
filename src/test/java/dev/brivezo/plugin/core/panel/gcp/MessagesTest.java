/*
 * Checks Messages.tr and GcpErrorDialog.message against the bundled texts. Assertions cover the
 * fallback for a key with no entry, argument substitution, and the rule that the six GcpError
 * variants never share a dialog text.
 */
package dev.brivezo.plugin.core.panel.gcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The catalog lookups, and the error dialog's one message per error. */
class MessagesTest {

    @Test
    void aMissingKeyComesBackAsTheKeyAndArgumentsAreFormatted() {
        assertEquals("no.such.key", Messages.tr("no.such.key"));
        assertEquals("Load more", Messages.tr("load.more"));
        // Only the tail is asserted, so the check holds whatever wording the catalog puts before
        // the argument.
        assertTrue(Messages.tr("error.command.failed", "HTTP 500").endsWith("HTTP 500"));
    }

    @Test
    void everyErrorHasItsOwnDialogMessage() {
        List<GcpError> errors = List.of(new GcpError.GcloudNotFound(), new GcpError.NotAuthenticated(),
                new GcpError.NoProjectsAccessible(), new GcpError.CommandFailed("HTTP 403: denied"),
                new GcpError.Timeout(), new GcpError.Cancelled());
        List<String> texts = errors.stream().map(GcpErrorDialog::message).toList();
        assertEquals(errors.size(), texts.stream().distinct().count());
        texts.forEach(text -> assertFalse(text.startsWith("error."), text));
        // Index 3 is the CommandFailed entry, whose detail must reach the dialog text.
        assertTrue(texts.get(3).contains("HTTP 403: denied"));
    }
}
