package dev.brivezo.plugin.core.panel.gcp.firestore;

import dev.brivezo.plugin.core.panel.gcp.GcpError;

/**
 * A Firestore HTTP failure. Wraps either a transport problem (token, network,
 * interruption) or a non-2xx response, classified into {@link GcpError} so callers
 * present it exactly as they present {@code gcloud} failures.
 */
public class FirestoreException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Transient because the GcpError records are not Serializable, so after deserialisation
     * error() is null. The super message keeps the error's text.
     */
    private final transient GcpError error;
    private final int           status;

    public FirestoreException(GcpError error, int status) {
        super(error.toString());
        this.error  = error;
        this.status = status;
    }

    public GcpError error() {
        return error;
    }

    /** HTTP status, or {@code 0} when the failure was not an HTTP response. */
    public int status() {
        return status;
    }
}
