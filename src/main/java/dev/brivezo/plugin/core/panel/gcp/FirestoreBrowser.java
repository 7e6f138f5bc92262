/*
 * Turns Firestore and Datastore listings from the repository into file-panel rows, adding each row
 * to the returned BrivezoResourceData and, when a sink is given, streaming it there as well.
 * listDatabases and open are the entry points. open reads the kind that FirestoreResource stored
 * on a node and builds either a native collection or document view, or a Datastore namespace or
 * kind view. Collections and kinds go to nextPage, which pages through their documents or
 * entities. The fields pagedUuid, pagedRows and nextToken hold the single listing being paged.
 * listDatabases and every open call other than "Load more" reset them, and the public methods are
 * synchronized because they share this state.
 */
package dev.brivezo.plugin.core.panel.gcp;

import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.EntrySink;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.BrivezoResourceData;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.plugin.core.panel.gcp.firestore.FirestoreDatabase;
import dev.brivezo.plugin.core.panel.gcp.firestore.FirestoreDocument;
import dev.brivezo.plugin.core.panel.gcp.firestore.FirestoreException;
import dev.brivezo.plugin.core.panel.gcp.firestore.FirestorePage;
import dev.brivezo.plugin.core.panel.gcp.firestore.FirestoreRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;

/**
 * GCP-shaped view of Firestore databases (see {@link FirestoreRepository}).
 *
 * <pre>
 *   firestore/   one panel per project
 *   └─ &lt;database&gt;/
 *      ├─ [Native]     top-level collections, then a document's own subcollections
 *      └─ [Datastore]  namespaces → kinds → entities
 * </pre>
 *
 * Collections and kinds are listed page by page, with a trailing "Load more" row.
 */
@Slf4j
class FirestoreBrowser {

    /** Column headers handed to the file manager, one list per shape. */
    static final List<String> DATABASE_COLUMNS = List.of("Name", "Mode", "Location");
    static final List<String> NODE_COLUMNS = List.of("Name", "Type");
    static final List<String> DOCUMENT_COLUMNS = List.of("Name", "Fields", "Updated", "Created");
    static final List<String> ENTITY_COLUMNS = List.of("Name", "Properties", "Updated");

    /** Document rows fetched per "Load more". */
    static final int PAGE_SIZE = 100;

    private final FirestoreRepository repository;

    /** Paging state of the current listing. */
    private String pagedUuid;
    /**
     * Holds the parent row followed by every row fetched so far for the paged listing, so each
     * later page can replay them.
     */
    private final List<BrivezoResource> pagedRows = new ArrayList<>();
    /**
     * The server token for the next page; null before the first page, after reset, or once the
     * server reports no more rows.
     */
    private String nextToken;

    FirestoreBrowser() {
        this(new FirestoreRepository());
    }

    FirestoreBrowser(FirestoreRepository repository) {
        this.repository = repository;
    }

    /** The {@code gcp://} location FilePanel should show for this resource. */
    GcpResource location(BrivezoResource resource) {
        // A page request points at the panel it appends to; the panel name is that location.
        if (FirestoreResource.is(resource, FirestoreResource.KIND_LOAD_MORE)) {
            return FirestoreResource.clean(FirestoreResource.listing(resource));
        }
        // Rebuilding the node drops any metadata a listing attached, so the location depends only
        // on its identifying fields.
        return FirestoreResource.clean(resource);
    }

    /** The databases of one project. */
    synchronized BrivezoResourceData listDatabases(String projectId, AtomicBoolean cancelled,
                                                 EntrySink sink) {
        // A database list starts a new panel, so paging state from an earlier collection must not
        // survive.
        reset();
        BrivezoResourceData data = start(DATABASE_COLUMNS, sink);
        add(data, sink, GcpResource.parentToProject(projectId));
        try {
            for (FirestoreDatabase database : repository.listDatabases(projectId)) {
                // Cancellation is checked between databases; rows already added stay in the
                // returned data.
                if (isCancelled(cancelled)) {
                    return data;
                }
                add(data, sink, FirestoreResource.database(projectId, database));
            }
        } catch (FirestoreException e) {
            // A failure shows the error but still returns the rows gathered so far instead of
            // throwing.
            fail("Firestore database list for " + projectId, e);
        }
        return data;
    }

    /** Opens a resource node and lists its children (documents/subcollections, or namespaces → kinds → entities). */
    synchronized BrivezoResourceData open(BrivezoResource resource, AtomicBoolean cancelled,
                                        EntrySink sink) {
        if (FirestoreResource.is(resource, FirestoreResource.KIND_LOAD_MORE)) {
            BrivezoResource listing = FirestoreResource.listing(resource);
            // A "Load more" row only continues paging if it belongs to the listing currently held
            // and a token remains. Otherwise it reopens its listing from the start, and a row
            // without a listing gives null.
            if (listing == null || !listing.getUuid().equals(pagedUuid) || nextToken == null) {
                return listing == null ? null : open(FirestoreResource.clean(listing), cancelled, sink);
            }
            // No reset here, since that would drop the stored rows and token that this page builds
            // on.
            return nextPage(FirestoreResource.clean(listing), cancelled, sink);
        }

        reset();
        GcpResource node = FirestoreResource.clean(resource);
        // Kinds not handled below, such as JSON documents or entities, yield null.
        return switch (FirestoreResource.kind(node)) {
            case FirestoreResource.KIND_DATABASE -> FirestoreResource.isDatastore(node)
                    ? listDatastoreRoot(node, cancelled, sink)
                    : listCollections(node, "", cancelled, sink);
            case FirestoreResource.KIND_DOCUMENT -> listDocument(node, cancelled, sink);
            case FirestoreResource.KIND_NAMESPACE -> listKinds(node, FirestoreResource.namespace(node), cancelled, sink);
            case FirestoreResource.KIND_COLLECTION, FirestoreResource.KIND_ENTITY_KIND -> {
                // Recording the uuid lets a later "Load more" row be matched against this listing.
                pagedUuid = node.getUuid();
                yield nextPage(node, cancelled, sink);
            }
            default -> null;
        };
    }

    /** Forget the paging state of the previous panel. */
    synchronized void reset() {
        pagedUuid = null;
        pagedRows.clear();
        nextToken = null;
    }

    // --- native ---

    private BrivezoResourceData listCollections(GcpResource node, String documentPath,
                                              AtomicBoolean cancelled, EntrySink sink) {
        BrivezoResourceData data = start(NODE_COLUMNS, sink);
        add(data, sink, FirestoreResource.parentOf(node));
        addCollections(data, sink, node, documentPath, cancelled);
        return data;
    }

    private void addCollections(BrivezoResourceData data, EntrySink sink, GcpResource node,
                                String documentPath, AtomicBoolean cancelled) {
        String projectId = GcpResource.projectId(node);
        String database = FirestoreResource.database(node);
        try {
            // Cancellation reaches the repository as a supplier that is read on each call.
            for (String id : repository.listCollectionIds(projectId, database, documentPath, supplier(cancelled))) {
                // Collection paths nest under the document path: documentPath "users/alice" with
                // id "orders" gives "users/alice/orders", and at the root the id stands alone.
                add(data, sink, FirestoreResource.collection(projectId, database,
                        documentPath.isEmpty() ? id : documentPath + "/" + id));
            }
        } catch (FirestoreException e) {
            fail("Firestore collection list for " + projectId + "/" + database + "/" + documentPath, e);
        }
    }

    /** A document lists as JSON, its subcollections directly beneath it. */
    private BrivezoResourceData listDocument(GcpResource node, AtomicBoolean cancelled,
                                           EntrySink sink) {
        String projectId = GcpResource.projectId(node);
        String database = FirestoreResource.database(node);
        String path = FirestoreResource.path(node);

        BrivezoResourceData data = start(NODE_COLUMNS, sink);
        add(data, sink, FirestoreResource.parentOf(node));
        try {
            FirestoreDocument document = repository.getDocument(projectId, database, path);
            if (document != null) {
                // Passing false builds the document's own JSON file row, distinct from the row for
                // the same document in a collection listing.
                add(data, sink, FirestoreResource.documentJson(projectId, database, document, false));
            }
        } catch (FirestoreException e) {
            fail("Firestore document " + projectId + "/" + database + "/" + path, e);
            // When the document cannot be read, its subcollections are not listed either.
            return data;
        }
        // Subcollections are listed with the document's path as their parent path.
        addCollections(data, sink, node, path, cancelled);
        return data;
    }

    // --- datastore ---

    private BrivezoResourceData listDatastoreRoot(GcpResource node, AtomicBoolean cancelled,
                                                EntrySink sink) {
        String projectId = GcpResource.projectId(node);
        String database = FirestoreResource.database(node);
        BrivezoResourceData data = start(NODE_COLUMNS, sink);
        add(data, sink, FirestoreResource.parentOf(node));
        try {
            for (String namespace : repository.listNamespaces(projectId, database, supplier(cancelled))) {
                add(data, sink, FirestoreResource.namespace(projectId, database, namespace));
            }
        } catch (FirestoreException e) {
            fail("Datastore namespace list for " + projectId + "/" + database, e);
            // Kinds are skipped when the namespace list fails.
            return data;
        }
        // Kinds of the default namespace follow the namespaces.
        addKinds(data, sink, node, "", cancelled);
        return data;
    }

    private BrivezoResourceData listKinds(GcpResource node, String namespace,
                                        AtomicBoolean cancelled, EntrySink sink) {
        BrivezoResourceData data = start(NODE_COLUMNS, sink);
        add(data, sink, FirestoreResource.parentOf(node));
        addKinds(data, sink, node, namespace, cancelled);
        return data;
    }

    private void addKinds(BrivezoResourceData data, EntrySink sink, GcpResource node,
                          String namespace, AtomicBoolean cancelled) {
        String projectId = GcpResource.projectId(node);
        String database = FirestoreResource.database(node);
        try {
            for (String kind : repository.listKinds(projectId, database, namespace, supplier(cancelled))) {
                add(data, sink, FirestoreResource.entityKind(projectId, database, namespace, kind));
            }
        } catch (FirestoreException e) {
            fail("Datastore kind list for " + projectId + "/" + database + "/" + namespace, e);
        }
    }

    // --- paged ---

    /**
     * Emits every row fetched so far plus one new page, then a "Load more" row
     * while the server reports more.
     */
    private BrivezoResourceData nextPage(GcpResource node, AtomicBoolean cancelled,
                                       EntrySink sink) {
        boolean entities = FirestoreResource.is(node, FirestoreResource.KIND_ENTITY_KIND);
        BrivezoResourceData data = start(entities ? ENTITY_COLUMNS : DOCUMENT_COLUMNS, sink);

        // The parent row is added only once, so it stays first on every later page.
        if (pagedRows.isEmpty()) {
            pagedRows.add(FirestoreResource.parentOf(node));
        }
        // Each call returns a complete listing, so rows from earlier pages are emitted again
        // before the new page.
        for (BrivezoResource row : pagedRows) {
            add(data, sink, row);
        }

        // Cancelling before the fetch keeps the token and rows unchanged but adds no "Load more"
        // row.
        if (isCancelled(cancelled)) {
            return data;
        }
        String projectId = GcpResource.projectId(node);
        String database = FirestoreResource.database(node);
        FirestorePage<FirestoreDocument> page;
        try {
            // On the first page nextToken is null because open reset it before calling.
            page = entities
                    ? repository.listEntities(projectId, database,
                    FirestoreResource.namespace(node), FirestoreResource.entityKind(node),
                    PAGE_SIZE, nextToken)
                    : repository.listDocuments(projectId, database,
                    FirestoreResource.path(node), PAGE_SIZE, nextToken);
        } catch (FirestoreException e) {
            fail("Firestore listing " + node.getFullPath(), e);
            // A failed fetch leaves the token and stored rows as they were, and this result
            // carries no "Load more" row.
            return data;
        }

        for (FirestoreDocument document : page.items()) {
            BrivezoResource row = entities
                    ? FirestoreResource.entity(projectId, database, FirestoreResource.namespace(node), document)
                    : FirestoreResource.documentJson(projectId, database, document, true);
            // Stored so the next page can replay it.
            pagedRows.add(row);
            add(data, sink, row);
        }

        // Example with 250 documents and pages of 100: the first call emits parent plus 100 rows
        // and "Load more", the second 200 rows and "Load more", and the third all 250 with no
        // further row.
        nextToken = page.hasMore() ? page.nextToken() : null;
        if (nextToken != null) {
            // The row points back at this node, so opening it later returns here through open.
            add(data, sink, FirestoreResource.loadMore(node));
        }
        log.info("Firestore listing {}: +{} row(s), more={}",
                node.getFullPath(), page.items().size(), nextToken != null);
        return data;
    }

    // --- helpers ---

    /** Creates the result and delivers the column names to the sink. */
    static BrivezoResourceData start(List<String> columns, EntrySink sink) {
        BrivezoResourceData data = new BrivezoResourceData();
        data.setColumnNames(columns);
        // With no sink, the rows are only collected in the returned data.
        if (sink != null) {
            sink.columns(columns);
        }
        return data;
    }

    /** Appends one row and hands it to the sink. */
    static void add(BrivezoResourceData data, EntrySink sink, BrivezoResource entry) {
        data.getEntries().add(entry);
        if (sink != null) {
            sink.add(entry);
        }
    }

    /**
     * Only logs the error and shows it; each caller decides whether to continue or return early.
     */
    private static void fail(String what, FirestoreException e) {
        log.warn("{} failed: {}", what, e.error());
        GcpErrorDialog.show(e.error());
    }

    private static boolean isCancelled(AtomicBoolean cancelled) {
        // A null flag counts as never cancelled.
        return cancelled != null && cancelled.get();
    }

    private static BooleanSupplier supplier(AtomicBoolean cancelled) {
        // The lambda reads the flag on every call, so a cancellation set later is still seen.
        return () -> isCancelled(cancelled);
    }
}
