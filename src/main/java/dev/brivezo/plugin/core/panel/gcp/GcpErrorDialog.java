/*
 * Turns a GcpError into one localized message and shows it in an error dialog, or only logs it
 * when the JVM has no display. message picks the text by the error's subtype, and show decides
 * where that text goes.
 */
package dev.brivezo.plugin.core.panel.gcp;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Tells the user of a failed GCP call in a message dialog, one message per {@link GcpError}.
 */
@Slf4j
final class GcpErrorDialog {

    private GcpErrorDialog() {}

    /**
     * show can be called from a background thread. The dialog is only built on the event thread,
     * through invokeLater, and show returns before the user closes it.
     */
    static void show(GcpError error) {
        String text = message(error);
        if (GraphicsEnvironment.isHeadless()) {
            // No screen to show it on: the log line is all the user gets.
            log.warn("{}", text);
            return;
        }
        // Later, on the event thread, so a background listing is not held up by the dialog.
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, text,
                Messages.tr("error.title"), JOptionPane.ERROR_MESSAGE));
    }

    static String message(GcpError error) {
        if (error instanceof GcpError.CommandFailed failed) {
            // The command's stderr is passed into the message text as its argument.
            return Messages.tr("error.command.failed", failed.stderr());
        }
        if (error instanceof GcpError.GcloudNotFound) {
            return Messages.tr("error.gcloud.not.found");
        }
        if (error instanceof GcpError.NotAuthenticated) {
            return Messages.tr("error.not.authenticated");
        }
        if (error instanceof GcpError.NoProjectsAccessible) {
            return Messages.tr("error.no.projects");
        }
        // Any subtype not matched above and not a Timeout reads as cancelled.
        return Messages.tr(error instanceof GcpError.Timeout ? "error.timeout" : "error.cancelled");
    }
}
