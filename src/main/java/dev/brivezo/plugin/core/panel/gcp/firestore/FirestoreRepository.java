/*
 * Reads database lists, collection ids and document pages through the Firestore REST API, and
 * reads namespaces, kinds and entity pages through Datastore runQuery, all via one FirestoreHttp
 * client. Both kinds of result end as FirestoreDocument records whose content is the fields
 * flattened from typed values into plain, pretty-printed JSON, so the browser handles documents
 * and entities alike. Whole-list calls (collection ids, namespaces, kinds) loop over every page
 * and stop early on cancel, keeping what was already read. Document and entity calls return one
 * FirestorePage, whose token the caller hands back to get the next page.
 */
package dev.brivezo.plugin.core.panel.gcp.firestore;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

/**
 * Reads Firestore databases through the Firestore v1 REST API (Native mode) and the Datastore v1
 * REST API (Datastore mode), and turns what they return into plain records for the browser.
 *
 * <p>The system property {@value #ENDPOINT}, when set, is one base address that serves both APIs
 * (a local emulator or stand-in); unset, the public Google endpoints are used.
 */
public class FirestoreRepository {

    static final String ENDPOINT = "brivezo.gcp.endpoint";
    /** Collection ids, namespaces and kinds asked for per request; all pages are read. */
    static final int LIST_PAGE_SIZE = 300;

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    private final ObjectMapper mapper = new ObjectMapper();
    private final FirestoreHttp http;
    private final String firestore;
    private final String datastore;

    public FirestoreRepository() {
        http = new FirestoreHttp();
        // A run of trailing slashes is cut so that paths join cleanly: a base ending in "//" loses
        // both slashes. A blank or unset property falls back to the public hosts.
        String endpoint = System.getProperty(ENDPOINT, "").strip().replaceAll("/+$", "");
        firestore = endpoint.isEmpty() ? "https://firestore.googleapis.com" : endpoint;
        datastore = endpoint.isEmpty() ? "https://datastore.googleapis.com" : endpoint;
    }

    public List<FirestoreDatabase> listDatabases(String projectId) throws FirestoreException {
        JsonNode response = http.get(URI.create(firestore + "/v1/projects/" + encode(projectId) + "/databases"));
        List<FirestoreDatabase> databases = new ArrayList<>();
        // A response without "databases" iterates as empty, so a project with none gives an empty
        // list.
        for (JsonNode database : response.path("databases")) {
            // A database name is a full resource path, and only its last segment is kept, such as
            // "(default)" or "legacy". Any type other than DATASTORE_MODE counts as Native.
            databases.add(new FirestoreDatabase(lastSegment(database.path("name").asString("")),
                    "DATASTORE_MODE".equals(database.path("type").asString("")),
                    database.path("locationId").asString("")));
        }
        return databases;
    }

    /** Ids of the collections under a document, or the top-level ones for an empty path. */
    public List<String> listCollectionIds(String projectId, String database, String documentPath,
                                          BooleanSupplier cancelled) throws FirestoreException {
        // ":listCollectionIds" is appended to the document's path, or to the database's documents
        // root when the path is empty.
        URI uri = URI.create(documents(projectId, database, documentPath) + ":listCollectionIds");
        List<String> ids = new ArrayList<>();
        String token = "";
        // On cancel, the ids of the pages read so far are kept.
        while (!cancelled.getAsBoolean()) {
            // The body is rebuilt every round; only the page token differs between pages.
            ObjectNode body = mapper.createObjectNode().put("pageSize", LIST_PAGE_SIZE);
            if (!token.isEmpty()) {
                body.put("pageToken", token);
            }
            JsonNode page = http.post(uri, body);
            page.path("collectionIds").forEach(id -> ids.add(id.asString()));
            token = page.path("nextPageToken").asString("");
            // An absent or empty nextPageToken marks the last page. Cancel is checked only between
            // requests, so a request already sent still completes and its ids are kept.
            if (token.isEmpty()) {
                break;
            }
        }
        return ids;
    }

    /** One document; a 404 gives a missing entry, as a path may hold only subcollections. */
    public FirestoreDocument getDocument(String projectId, String database, String path)
            throws FirestoreException {
        try {
            // A found document comes with its createTime, so it is not flagged missing.
            return document(path, http.get(URI.create(documents(projectId, database, path))));
        } catch (FirestoreException e) {
            if (e.status() != 404) {
                throw e;
            }
            // A 404 becomes an empty, missing document with "{}" as content and zero fields. Every
            // other status is rethrown.
            return document(path, NODES.objectNode());
        }
    }

    /** One page of a collection's documents, missing ones (that only have subcollections) included. */
    public FirestorePage<FirestoreDocument> listDocuments(String projectId, String database, String collectionPath,
                                                          int pageSize, String pageToken) throws FirestoreException {
        // A null or blank token asks for the first page. showMissing makes the API also return
        // names that only hold subcollections, which document() then flags as missing.
        String query = "?pageSize=" + pageSize
                + (pageToken == null || pageToken.isBlank() ? "" : "&pageToken=" + encode(pageToken))
                + "&showMissing=true";
        JsonNode page = http.get(URI.create(documents(projectId, database, collectionPath) + query));
        List<FirestoreDocument> documents = new ArrayList<>();
        for (JsonNode document : page.path("documents")) {
            String name = document.path("name").asString("");
            // The relative path is whatever follows "/documents/" in the full name. For example,
            // ".../documents/users/alice" gives "users/alice".
            documents.add(document(name.substring(name.indexOf("/documents/") + "/documents/".length()), document));
        }
        // A null token means there is no further page.
        return new FirestorePage<>(documents, page.path("nextPageToken").asString(null));
    }

    // --- datastore ---

    /** Named namespaces; the default one is left out, as the browser lists its kinds itself. */
    public List<String> listNamespaces(String projectId, String database, BooleanSupplier cancelled)
            throws FirestoreException {
        // Namespaces are read from the default partition, whose namespace id is empty, by querying
        // the __namespace__ kind.
        return keyNames(projectId, database, "", "__namespace__", cancelled);
    }

    public List<String> listKinds(String projectId, String database, String namespace, BooleanSupplier cancelled)
            throws FirestoreException {
        // Kinds are read per namespace by querying the __kind__ kind; each key name is a kind
        // name.
        return keyNames(projectId, database, namespace, "__kind__", cancelled);
    }

    /** One page of a kind's entities; the token is the query cursor. */
    public FirestorePage<FirestoreDocument> listEntities(String projectId, String database, String namespace,
                                                         String kind, int pageSize, String pageToken)
            throws FirestoreException {
        JsonNode batch = runQuery(projectId, database, namespace, kind, pageSize, pageToken);
        List<FirestoreDocument> entities = new ArrayList<>();
        for (JsonNode result : batch.path("entityResults")) {
            JsonNode entity = result.path("entity");
            JsonNode path = entity.path("key").path("path");
            // The row id is the last key element's name, or its numeric id when it has no name,
            // while the path keeps the ancestors. Entities are never flagged missing, and their
            // times come from the result wrapper, not from the entity.
            entities.add(item(keyPath(entity.path("key")), keyId(path.path(path.size() - 1)),
                    entity.path("properties"), result, false));
        }
        // nextCursor gives null after the last batch; otherwise the end cursor becomes the next
        // page token.
        return new FirestorePage<>(entities, nextCursor(batch));
    }

    private List<String> keyNames(String projectId, String database, String namespace, String kind,
                                  BooleanSupplier cancelled) throws FirestoreException {
        List<String> names = new ArrayList<>();
        // A null cursor starts the query from the beginning.
        String cursor = null;
        while (!cancelled.getAsBoolean()) {
            JsonNode batch = runQuery(projectId, database, namespace, kind, LIST_PAGE_SIZE, cursor);
            for (JsonNode result : batch.path("entityResults")) {
                JsonNode path = result.path("entity").path("key").path("path");
                // The default namespace has a numeric id and no name.
                String name = path.path(path.size() - 1).path("name").asString("");
                if (!name.isEmpty()) {
                    names.add(name);
                }
            }
            cursor = nextCursor(batch);
            // An empty batch also ends the loop, even when the response announces more results, as
            // does the final batch.
            if (cursor == null || batch.path("entityResults").isEmpty()) {
                break;
            }
        }
        return names;
    }

    private JsonNode runQuery(String projectId, String database, String namespace, String kind, int limit,
                              String cursor) throws FirestoreException {
        // The Datastore API names the default database "", not "(default)".
        String databaseId = FirestoreDatabase.DEFAULT_ID.equals(database) ? "" : database;
        // databaseId is set both at the top level and in the partition. The namespace goes into
        // the partition, so an empty namespace queries the default one.
        ObjectNode body = mapper.createObjectNode().put("databaseId", databaseId);
        body.putObject("partitionId").put("projectId", projectId).put("databaseId", databaseId)
                .put("namespaceId", namespace);
        ObjectNode query = body.putObject("query");
        // Each query names exactly one kind and uses the page size as its limit.
        query.putArray("kind").addObject().put("name", kind);
        query.put("limit", limit);
        if (cursor != null && !cursor.isBlank()) {
            query.put("startCursor", cursor);
        }
        // Only the batch part is returned; the callers read results, cursor and moreResults from
        // it.
        return http.post(URI.create(datastore + "/v1/projects/" + encode(projectId) + ":runQuery"), body)
                .path("batch");
    }

    /** The cursor the next batch starts at, or {@code null} after the last one. */
    private static String nextCursor(JsonNode batch) {
        // Other moreResults values, such as NOT_FINISHED or MORE_RESULTS_AFTER_LIMIT, hand on the
        // endCursor. An absent endCursor also gives null.
        return "NO_MORE_RESULTS".equals(batch.path("moreResults").asString(""))
                ? null : batch.path("endCursor").asString(null);
    }

    /** A key as "Kind/name" segments, ancestors first. */
    private static String keyPath(JsonNode key) {
        List<String> segments = new ArrayList<>();
        // Each key element adds two segments. For example, a Task named laundry under List 7 gives
        // "List/7/Task/laundry".
        key.path("path").forEach(element -> {
            segments.add(element.path("kind").asString(""));
            segments.add(keyId(element));
        });
        return String.join("/", segments);
    }

    private static String keyId(JsonNode element) {
        // name wins over id. The numeric id arrives as a JSON string, so both come out as text.
        return element.has("name") ? element.path("name").asString("") : element.path("id").asString("");
    }

    // --- values ---

    private FirestoreDocument document(String path, JsonNode document) {
        // Only an existing document has times; a missing one comes as a bare name.
        return item(path, lastSegment(path), document.path("fields"), document, !document.has("createTime"));
    }

    private FirestoreDocument item(String path, String id, JsonNode fields, JsonNode times, boolean missing) {
        // The field count counts only top-level fields, so an empty or missing document counts
        // zero. Absent times become empty strings.
        return new FirestoreDocument(path, id,
                mapper.writerWithDefaultPrettyPrinter().writeValueAsString(plainFields(fields)),
                fields.size(), times.path("createTime").asString(""), times.path("updateTime").asString(""),
                missing);
    }

    private static ObjectNode plainFields(JsonNode fields) {
        ObjectNode plain = NODES.objectNode();
        // Each top-level field is flattened through plainValue. A missing fields node has no
        // properties and gives "{}".
        for (Map.Entry<String, JsonNode> field : fields.properties()) {
            plain.set(field.getKey(), plainValue(field.getValue()));
        }
        return plain;
    }

    /** A typed Firestore or Datastore value as plain JSON; markers such as "meaning" are skipped. */
    private static JsonNode plainValue(JsonNode value) {
        // The first key with a known type decides the result. Other keys on the same value,
        // whatever their order, are never looked at.
        for (Map.Entry<String, JsonNode> typed : value.properties()) {
            JsonNode v = typed.getValue();
            switch (typed.getKey()) {
                case "nullValue":
                    return NODES.nullNode();
                case "integerValue":
                    // int64 travels as a string in REST JSON.
                    return v.isNumber() ? v : NODES.numberNode(Long.parseLong(v.asString()));
                case "booleanValue", "doubleValue", "stringValue", "timestampValue", "bytesValue", "blobValue",
                        "referenceValue", "geoPointValue":
                    return v;
                case "mapValue":
                    // Maps and entities recurse through plainFields, so nested values are
                    // flattened at every depth.
                    return plainFields(v.path("fields"));
                case "entityValue":
                    return plainFields(v.path("properties"));
                case "arrayValue":
                    ArrayNode array = NODES.arrayNode();
                    // An array without values becomes [], and each element is flattened on its
                    // own.
                    v.path("values").forEach(element -> array.add(plainValue(element)));
                    return array;
                case "keyValue":
                    // A key is shown as its Kind/id path text.
                    return NODES.stringNode(keyPath(v));
                default:
                    break;
            }
        }
        // A value with no known type key, such as an empty object, becomes JSON null.
        return NODES.nullNode();
    }

    // --- paths ---

    private String documents(String projectId, String database, String path) {
        StringBuilder uri = new StringBuilder(firestore).append("/v1/projects/").append(encode(projectId))
                .append("/databases/").append(encode(database)).append("/documents");
        // An empty path leaves the documents root. Otherwise each segment is encoded on its own,
        // so the slashes stay separators while characters such as spaces or parentheses in an id
        // are escaped.
        if (!path.isEmpty()) {
            for (String segment : path.split("/")) {
                uri.append('/').append(encode(segment));
            }
        }
        return uri.toString();
    }

    private static String encode(String value) {
        // URLEncoder targets form data and writes a space as "+". Replacing that with %20 makes
        // the value fit a path or query, so "my doc" becomes "my%20doc". A literal plus was
        // already turned into %2B, so the replace leaves it alone.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** "users/alice/orders" → "orders". */
    public static String lastSegment(String path) {
        // A path without a slash is returned whole, since lastIndexOf gives -1 and the substring
        // starts at 0.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** "users/alice/orders" → "users/alice"; a top-level path → "". */
    public static String parentPath(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }
}
