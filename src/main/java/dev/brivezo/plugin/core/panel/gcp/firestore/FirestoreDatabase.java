package dev.brivezo.plugin.core.panel.gcp.firestore;

/**
 * One Firestore database inside a project.
 *
 * @param id         short id — {@code (default)} or a custom database name
 * @param datastore  {@code true} for a Datastore-mode database
 * @param location   location label, e.g. {@code "nam5"}
 */
public record FirestoreDatabase(String id, boolean datastore, String location) {

    /** Id of a project's default database. */
    public static final String DEFAULT_ID = "(default)";
}
