package dev.brivezo.plugin.core.panel.gcp.firestore;

/**
 * One document fetched from Firestore. Holds the already-rendered JSON so the
 * viewer stays a plain text renderer.
 *
 * <p>A document that does not exist can still get an entry — see {@link #missing()}.
 *
 * @param path         resource path of the document
 * @param id           the document id (last path segment)
 * @param json         the JSON preview body
 * @param fieldCount   number of fields the document holds
 * @param created      creation time
 * @param updated      last update time
 * @param missing      {@code true} for a missing document (path exists, document does not)
 */
public record FirestoreDocument(
        String  path,
        String  id,
        String  json,
        int     fieldCount,
        String  created,
        String  updated,
        boolean missing
) {}
