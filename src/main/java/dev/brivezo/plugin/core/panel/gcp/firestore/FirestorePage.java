package dev.brivezo.plugin.core.panel.gcp.firestore;

import java.util.List;

/**
 * One page of a Firestore REST list response plus its continuation token.
 *
 * @param items      decoded items
 * @param nextToken  the continuation token for the next request;
 *                   {@code null} or blank when this is the last page
 */
public record FirestorePage<T>(List<T> items, String nextToken) {

    /** {@code true} when another page can be fetched. */
    public boolean hasMore() {
        // A blank token counts as no token, so an empty string ends paging.
        return nextToken != null && !nextToken.isBlank();
    }
}
