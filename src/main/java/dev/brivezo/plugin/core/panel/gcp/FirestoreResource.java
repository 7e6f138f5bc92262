package dev.brivezo.plugin.core.panel.gcp;

import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.plugin.core.panel.gcp.firestore.FirestoreDatabase;
import dev.brivezo.plugin.core.panel.gcp.firestore.FirestoreDocument;
import dev.brivezo.plugin.core.panel.gcp.firestore.FirestoreRepository;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The one place that knows how Firestore views are laid out as BrivezoResources.
 */
final class FirestoreResource {
    /**
     * isFirestore recognises nodes by the "fs-" and "ds-" prefixes of these kind strings.
     */
    static final String KIND_DATABASE = "fs-database";
    static final String KIND_COLLECTION = "fs-collection";
    static final String KIND_DOCUMENT = "fs-document";
    static final String KIND_DOCUMENT_JSON = "fs-document-json";
    static final String KIND_NAMESPACE = "ds-namespace";
    static final String KIND_ENTITY_KIND = "ds-kind";
    static final String KIND_ENTITY = "ds-entity";
    static final String KIND_LOAD_MORE = "fs-load-more";

    /**
     * Private metadata keys; outside code reads them only through the accessors below.
     */
    private static final String DATABASE = "brivezo.gcp.fs.database";
    private static final String DATASTORE = "brivezo.gcp.fs.datastore";
    private static final String PATH = "brivezo.gcp.fs.path";
    private static final String NAMESPACE = "brivezo.gcp.fs.namespace";
    private static final String ENTITY_KIND = "brivezo.gcp.fs.kind";
    /**
     * Distinguishes a document row in a collection listing from the JSON file shown under an
     * opened document.
     */
    private static final String OPENS_DOCUMENT = "brivezo.gcp.fs.opensDocument";
    /**
     * Holds the listing resource object itself, not its uuid.
     */
    private static final String LISTING = "brivezo.gcp.fs.listing";

    private FirestoreResource() {}

    /** gcp://firestore/{project}/{database}/ */
    private static String base(String projectId, String database) {
        return "gcp://firestore/" + projectId + "/" + database + "/";
    }

    private static GcpResource node(String uuid, String kind, String projectId, String database, boolean datastore,
                                    String name, boolean folder) {
        // Adds the database id and datastore flag to what the virtual resource carries, so every
        // Firestore node can locate its database.
        GcpResource r = GcpResource.virtual(uuid, kind, projectId, name, folder);
        r.getMetadata().put(DATABASE, database);
        r.getMetadata().put(DATASTORE, datastore);
        return r;
    }

    // --- factories, one per node ---

    static GcpResource database(String projectId, FirestoreDatabase database) {
        GcpResource r = databaseRef(projectId, database.id(), database.datastore());
        // These keys are spelled like the "Mode" and "Location" column headers in
        // FirestoreBrowser.
        r.getMetadata().put("Mode", database.datastore() ? "Datastore" : "Native");
        r.getMetadata().put("Location", database.location());
        return r;
    }

    static GcpResource databaseRef(String projectId, String database, boolean datastore) {
        return node(base(projectId, database), KIND_DATABASE, projectId, database, datastore, database, true);
    }

    static GcpResource collection(String projectId, String database, String path) {
        // The "c/" prefix keeps collection uuids apart from documents with a similar path, which
        // use "d/".
        GcpResource r = node(base(projectId, database) + "c/" + path, KIND_COLLECTION, projectId, database, false,
                FirestoreRepository.lastSegment(path), true);
        r.getMetadata().put(PATH, path);
        r.getMetadata().put("Type", "Collection");
        return r;
    }

    static GcpResource document(String projectId, String database, String path) {
        GcpResource r = node(base(projectId, database) + "d/" + path, KIND_DOCUMENT, projectId, database, false,
                FirestoreRepository.lastSegment(path), true);
        r.getMetadata().put(PATH, path);
        return r;
    }

    /** A document shaped as a JSON file. {@code opensDocument} is true when it sits in a listing. */
    static GcpResource documentJson(String projectId, String database, FirestoreDocument document,
                                    boolean opensDocument) {
        GcpResource r = node(
                base(projectId, database) + (opensDocument ? "j/" : "f/") + document.path(),
                KIND_DOCUMENT_JSON, projectId, database, false, document.id() + ".json", false);
        r.getMetadata().put(PATH, document.path());
        r.getMetadata().put(OPENS_DOCUMENT, opensDocument);
        r.getMetadata().put("Type", "Document");
        // A missing document shows "-" instead of a field count.
        r.getMetadata().put("Fields", document.missing() ? "-" : String.valueOf(document.fieldCount()));
        r.getMetadata().put("Created", document.created());
        r.getMetadata().put("Updated", document.updated());
        r.getMetadata().put("brivezo.gcp.console.url", documentConsoleUrl(projectId, database, document.path()));
        return r.content(document.json());
    }

    static GcpResource namespace(String projectId, String database, String namespace) {
        // The default namespace "" gives a uuid ending in "ns/".
        GcpResource r = node(base(projectId, database) + "ns/" + namespace, KIND_NAMESPACE, projectId, database, true,
                namespace, true);
        r.getMetadata().put(NAMESPACE, namespace);
        r.getMetadata().put("Type", "Namespace");
        return r;
    }

    static GcpResource entityKind(String projectId, String database, String namespace, String kind) {
        // The namespace is part of the uuid, so the same kind in two namespaces stays distinct; in
        // the default namespace this gives "k//{kind}".
        GcpResource r = node(base(projectId, database) + "k/" + namespace + "/" + kind, KIND_ENTITY_KIND, projectId,
                database, true, kind, true);
        r.getMetadata().put(NAMESPACE, namespace);
        r.getMetadata().put(ENTITY_KIND, kind);
        r.getMetadata().put("Type", "Kind");
        return r;
    }

    static GcpResource entity(String projectId, String database, String namespace, FirestoreDocument entity) {
        GcpResource r = node(base(projectId, database) + "e/" + namespace + "/" + entity.path(), KIND_ENTITY,
                projectId, database, true, entity.id() + ".json", false);
        r.getMetadata().put(NAMESPACE, namespace);
        r.getMetadata().put(PATH, entity.path());
        r.getMetadata().put("Properties", String.valueOf(entity.fieldCount()));
        r.getMetadata().put("Updated", entity.updated());
        return r.content(entity.json());
    }

    /** The trailing row that fetches the page after {@code listing}. */
    static GcpResource loadMore(BrivezoResource listing) {
        // The suffix makes the row's uuid differ from its listing's, while project, database and
        // datastore flag are copied from the listing.
        GcpResource more = node(listing.getUuid() + " load-more",
                KIND_LOAD_MORE, GcpResource.projectId(listing), database(listing),
                isDatastore(listing), Messages.tr("load.more"), true);
        // open later reads this back through listing() to find which node to page.
        more.getMetadata().put(LISTING, listing);
        return more;
    }

    // --- hierarchy ---

    /** The node one layer up. */
    static GcpResource parentOf(BrivezoResource resource) {
        String projectId = GcpResource.projectId(resource);
        String database = database(resource);
        return switch (kind(resource)) {
            case KIND_DATABASE -> GcpResource.firestoreService(projectId).asParent();
            case KIND_COLLECTION -> {
                // A collection path whose parent path is empty is top-level, so it goes up to the
                // native database root.
                String parent = FirestoreRepository.parentPath(path(resource));
                yield (parent.isEmpty() ? databaseRef(projectId, database,
                        false) : document(projectId, database, parent)).asParent();
            }
            // A document's parent is the collection holding it.
            case KIND_DOCUMENT -> collection(projectId, database,
                    FirestoreRepository.parentPath(path(resource))).asParent();
            case KIND_NAMESPACE -> databaseRef(projectId, database, true).asParent();
            // Kinds of the default namespace go up to the database, because listDatastoreRoot
            // lists them there.
            case KIND_ENTITY_KIND -> (namespace(resource).isEmpty() ? databaseRef(projectId, database, true) :
                    namespace(projectId, database, namespace(resource))).asParent();
            // Other kinds, such as JSON documents, entities and "Load more" rows, go up to the
            // Firestore service node.
            default -> GcpResource.firestoreService(projectId).asParent();
        };
    }

    /** The same node rebuilt from its fields, without metadata the listing added. */
    static GcpResource clean(BrivezoResource resource) {
        String projectId = GcpResource.projectId(resource);
        String database = database(resource);
        return switch (kind(resource)) {
            case KIND_COLLECTION -> collection(projectId, database, path(resource));
            case KIND_DOCUMENT -> document(projectId, database, path(resource));
            case KIND_NAMESPACE -> namespace(projectId, database, namespace(resource));
            case KIND_ENTITY_KIND -> entityKind(projectId, database, namespace(resource), entityKind(resource));
            // Any other kind, including database nodes, becomes a bare database reference.
            default -> databaseRef(projectId, database, isDatastore(resource));
        };
    }

    // --- metadata access ---

    static boolean isFirestore(BrivezoResource resource) {
        String kind = kind(resource);
        return kind != null && (kind.startsWith("fs-") || kind.startsWith("ds-"));
    }

    static String kind(BrivezoResource resource) {
        // A missing kind becomes "", so the switches over kind fall to their default branch.
        Object value = resource == null ? null : resource.getMetadata().get(GcpResource.KIND);
        return value == null ? "" : value.toString();
    }

    static boolean is(BrivezoResource resource, String kind) {
        // Calling equals on the given constant means a null resource yields false.
        return kind.equals(kind(resource));
    }

    static String database(BrivezoResource resource) {
        return string(resource, DATABASE);
    }

    static boolean isDatastore(BrivezoResource resource) {
        // Only a stored Boolean true counts as Datastore mode.
        return resource != null && Boolean.TRUE.equals(resource.getMetadata().get(DATASTORE));
    }

    static String path(BrivezoResource resource) {
        return string(resource, PATH);
    }

    static String namespace(BrivezoResource resource) {
        return string(resource, NAMESPACE);
    }

    static String entityKind(BrivezoResource resource) {
        return string(resource, ENTITY_KIND);
    }

    static boolean opensDocument(BrivezoResource resource) {
        return is(resource, KIND_DOCUMENT_JSON) && Boolean.TRUE.equals(resource.getMetadata().get(OPENS_DOCUMENT));
    }

    static BrivezoResource listing(BrivezoResource loadMore) {
        // Null when the row is null, carries no listing, or holds something other than a resource.
        return loadMore != null && loadMore.getMetadata().get(LISTING) instanceof BrivezoResource r ? r : null;
    }

    static String consoleUrl(BrivezoResource resource) {
        // Only JSON document rows carry a console address.
        return is(resource, KIND_DOCUMENT_JSON) ? string(resource, "brivezo.gcp.console.url") : null;
    }

    static String locationText(BrivezoResource resource) {
        StringBuilder out = new StringBuilder("Firestore / ").append(database(resource));
        String detail = switch (kind(resource)) {
            case KIND_COLLECTION, KIND_DOCUMENT -> path(resource);
            case KIND_NAMESPACE -> namespace(resource);
            // For namespace "ns" and kind "Order" in database "db" this gives "Firestore / db / ns
            // / Order", and with the default namespace "Firestore / db / Order".
            case KIND_ENTITY_KIND -> namespace(resource).isEmpty()
                    ? entityKind(resource)
                    : namespace(resource) + " / " + entityKind(resource);
            default -> "";
        };
        if (!detail.isEmpty()) {
            out.append(" / ").append(detail);
        }
        return out.toString();
    }

    /**
     * The Firestore Console address of a document. The console folds {@code (default)}
     * to {@code -default-}.
     */
    static String documentConsoleUrl(String projectId, String database, String path) {
        String db = FirestoreDatabase.DEFAULT_ID.equals(database) ? "-default-" : database;
        StringBuilder url = new StringBuilder("https://console.cloud.google.com/firestore/databases/")
                .append(encode(db)).append("/data/panel");
        // Each segment is encoded on its own, so the slashes between segments stay as separators.
        for (String segment : path.split("/")) {
            url.append('/').append(encode(segment));
        }
        return url.append("?project=").append(encode(projectId)).toString();
    }

    private static String encode(String value) {
        // URLEncoder does form encoding and turns spaces into "+". A literal plus already comes
        // out as "%2B", so this replace affects only spaces.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String string(BrivezoResource resource, String key) {
        Object value = resource == null ? null : resource.getMetadata().get(key);
        return value == null ? "" : value.toString();
    }
}
