package dev.brivezo.plugin.core.panel.gcp;

/**
 * A categorised failure from a {@code gcloud}/http invocation, so callers can
 * decide how to present the failure.
 */
public sealed interface GcpError
        permits GcpError.GcloudNotFound,
                 GcpError.NotAuthenticated,
                 GcpError.NoProjectsAccessible,
                 GcpError.CommandFailed,
                 GcpError.Timeout,
                 GcpError.Cancelled {

    /** The {@code gcloud} executable was not found. */
    record GcloudNotFound() implements GcpError {}

    /** Authentication is not set up. */
    record NotAuthenticated() implements GcpError {}

    /**
     * Carries no fields, so any two instances are equal and callers can match on the type alone,
     * as with the other field-less variants.
     */
    record NoProjectsAccessible() implements GcpError {}

    /** The command or request failed; {@code stderr} carries the reason. */
    record CommandFailed(String stderr) implements GcpError {}

    /** The operation did not finish inside the deadline. */
    record Timeout() implements GcpError {}

    /** The operation was cancelled. */
    record Cancelled() implements GcpError {}

}
