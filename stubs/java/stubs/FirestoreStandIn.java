// Stand-in for Google's Firestore v1 and Datastore v1 REST servers, which can't be had here: a
// small HTTP server on 127.0.0.1 that answers the calls FirestoreRepository makes, computing each
// answer from a JSON data file of its own plain format (see stubs/data/sample.json).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Data file: {@code {"projects": {"<id>": {"databases": {"<id>": {"type", "location",
 * "documents": {"<path>": {"fields", "createTime", "updateTime"}}, "entities": [{"namespace",
 * "kind", "name" | "id", "properties", "createTime", "updateTime"}]}}}}}}, values in the APIs'
 * typed form. Pages hold at most {@code maxPage} rows; tokens and cursors are row offsets.
 */
public final class FirestoreStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode projects;
    private final int maxPage;
    private final String token;
    private final HttpServer server;

    private FirestoreStandIn(JsonNode data, int port, int maxPage, String token) throws IOException {
        this.projects = data.path("projects");
        this.maxPage = maxPage;
        this.token = token;
        // Plain HTTP on the loopback address, where the real Firestore and Datastore services are
        // reached over HTTPS at Google's hosts.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    /** Serves {@code data} on {@code port} (0 = any free one) until {@link #stop()}. */
    public static FirestoreStandIn start(Path data, int port, int maxPage, String token) throws IOException {
        return new FirestoreStandIn(MAPPER.readTree(data), port, maxPage, token);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: data file, port (0), largest page size (100), expected token (the gcloud stand-in's). */
    public static void main(String[] args) throws IOException {
        FirestoreStandIn standIn = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0,
                args.length > 2 ? Integer.parseInt(args[2]) : 100, args.length > 3 ? args[3] : "stand-in-token");
        System.out.println("Firestore stand-in listening on http://127.0.0.1:" + standIn.port());
    }

    /** A failure that answers with the APIs' error envelope. */
    private static final class Failure extends RuntimeException {
        final int code;
        final String status;

        Failure(int code, String status, String message) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonNode answer;
        try {
            // Only an exact match with the one configured token passes, while Google's servers
            // accept any valid OAuth access token and then check the caller's permissions.
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Failure(401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
            }
            answer = route(exchange);
        } catch (Failure f) {
            code = f.code;
            ObjectNode error = MAPPER.createObjectNode();
            error.putObject("error").put("code", f.code).put("message", f.getMessage()).put("status", f.status);
            answer = error;
        }
        byte[] body = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonNode route(HttpExchange exchange) throws IOException {
        // A custom method follows the last ":" that is not encoded, as in "documents:listCollectionIds".
        String raw = exchange.getRequestURI().getRawPath().substring("/v1/".length());
        String method = raw.contains(":") ? raw.substring(raw.indexOf(':') + 1) : "";
        List<String> segments = Arrays.stream((method.isEmpty() ? raw : raw.substring(0, raw.indexOf(':'))).split("/"))
                .map(segment -> URLDecoder.decode(segment, StandardCharsets.UTF_8)).toList();
        boolean post = "POST".equals(exchange.getRequestMethod());
        JsonNode body = post ? MAPPER.readTree(exchange.getRequestBody()) : MAPPER.createObjectNode();
        if (segments.size() == 2 && segments.get(0).equals("projects") && post && method.equals("runQuery")) {
            String db = body.path("databaseId").asString("");
            return runQuery(segments.get(1),
                    database(segments.get(1), db.isEmpty() ? "(default)" : db, "DATASTORE_MODE"), body);
        }
        if (segments.size() == 3 && segments.get(2).equals("databases") && !post) {
            return databases(segments.get(1));
        }
        if (segments.size() >= 5 && segments.get(2).equals("databases") && segments.get(4).equals("documents")) {
            JsonNode documents = database(segments.get(1), segments.get(3), "FIRESTORE_NATIVE").path("documents");
            String path = String.join("/", segments.subList(5, segments.size()));
            String prefix = "projects/" + segments.get(1) + "/databases/" + segments.get(3) + "/documents/";
            if (post && method.equals("listCollectionIds")) {
                return collectionIds(documents, path, body);
            }
            if (!post && method.isEmpty() && segments.size() % 2 == 0) {
                return listDocuments(documents, path, prefix, query(exchange));
            }
            if (!post && method.isEmpty() && segments.size() > 5) {
                if (!documents.has(path)) {
                    throw new Failure(404, "NOT_FOUND", "Document \"" + prefix + path + "\" not found.");
                }
                return document(prefix + path, documents.path(path));
            }
        }
        throw new Failure(404, "NOT_FOUND", "No such method: " + exchange.getRequestMethod() + " /v1/" + raw);
    }

    private JsonNode project(String projectId) {
        if (!projects.has(projectId)) {
            throw new Failure(404, "NOT_FOUND", "Project '" + projectId + "' not found or permission denied.");
        }
        return projects.path(projectId);
    }

    private JsonNode database(String projectId, String id, String type) {
        JsonNode database = project(projectId).path("databases").path(id);
        if (database.isMissingNode()) {
            throw new Failure(404, "NOT_FOUND", "The database " + id + " does not exist for project " + projectId);
        }
        if (!type.equals(database.path("type").asString(""))) {
            throw new Failure(400, "FAILED_PRECONDITION", "The database " + id + " is not in " + type + ".");
        }
        return database;
    }

    private JsonNode databases(String projectId) {
        ObjectNode answer = MAPPER.createObjectNode();
        ArrayNode list = answer.putArray("databases");
        for (Map.Entry<String, JsonNode> db : project(projectId).path("databases").properties()) {
            // Each database carries only name, locationId and type, where the real Firestore list
            // of databases returns many more fields per database.
            list.addObject().put("name", "projects/" + projectId + "/databases/" + db.getKey())
                    .put("locationId", db.getValue().path("location").asString(""))
                    .put("type", db.getValue().path("type").asString(""));
        }
        return answer;
    }

    // --- Firestore ---

    /** The distinct next segments below {@code path}: collection ids under a document, document ids under a collection. */
    private static List<String> children(JsonNode documents, String path) {
        String prefix = path.isEmpty() ? "" : path + "/";
        TreeSet<String> ids = new TreeSet<>();
        for (String key : documents.propertyNames()) {
            if (key.startsWith(prefix)) {
                ids.add(key.substring(prefix.length()).split("/")[0]);
            }
        }
        return new ArrayList<>(ids);
    }

    private JsonNode collectionIds(JsonNode documents, String path, JsonNode body) {
        if (!path.isEmpty() && children(documents, path).isEmpty() && !documents.has(path)) {
            throw new Failure(404, "NOT_FOUND", "Document \"" + path + "\" not found.");
        }
        ObjectNode answer = MAPPER.createObjectNode();
        page(children(documents, path), body.path("pageSize").asInt(0), body.path("pageToken").asString(""),
                answer, "nextPageToken").forEach(id -> answer.withArray("collectionIds").add(id));
        return answer;
    }

    private JsonNode listDocuments(JsonNode documents, String collection, String prefix, Map<String, String> query) {
        List<String> ids = new ArrayList<>(children(documents, collection));
        // orderBy and mask are never read, so ids always come in sorted order with every field,
        // whereas Firestore's listDocuments honours both parameters.
        if (!"true".equals(query.get("showMissing"))) {
            ids.removeIf(id -> !documents.has(collection + "/" + id));
        }
        ObjectNode answer = MAPPER.createObjectNode();
        ArrayNode list = answer.putArray("documents");
        for (String id : page(ids, Integer.parseInt(query.getOrDefault("pageSize", "0")),
                query.getOrDefault("pageToken", ""), answer, "nextPageToken")) {
            String path = collection + "/" + id;
            // A path that only has documents below it is listed by name alone.
            list.add(documents.has(path) ? document(prefix + path, documents.path(path))
                    : MAPPER.createObjectNode().put("name", prefix + path));
        }
        return answer;
    }

    private static JsonNode document(String name, JsonNode stored) {
        ObjectNode document = MAPPER.createObjectNode().put("name", name);
        document.set("fields", stored.path("fields").isMissingNode() ? MAPPER.createObjectNode() : stored.path("fields"));
        document.put("createTime", stored.path("createTime").asString(""));
        document.put("updateTime", stored.path("updateTime").asString(""));
        return document;
    }

    /** The rows of one page; puts the next token under {@code tokenField} while more remain. */
    private <T> List<T> page(List<T> rows, int asked, String token, ObjectNode answer, String tokenField) {
        int from = token.isEmpty() ? 0 : Integer.parseInt(token);
        int size = asked <= 0 ? maxPage : Math.min(asked, maxPage);
        int to = Math.min(rows.size(), from + size);
        if (to < rows.size()) {
            answer.put(tokenField, String.valueOf(to));
        }
        return rows.subList(Math.min(from, to), to);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    // --- Datastore ---

    private JsonNode runQuery(String projectId, JsonNode database, JsonNode body) {
        String namespace = body.path("partitionId").path("namespaceId").asString("");
        JsonNode query = body.path("query");
        // Only the first kind is read, and any filter, order or projection in the query is
        // ignored, whereas Datastore applies them. Every entity of the kind in the namespace is
        // returned.
        String kind = query.path("kind").path(0).path("name").asString("");
        List<JsonNode> entities = new ArrayList<>();
        TreeSet<String> names = new TreeSet<>();
        for (JsonNode entity : database.path("entities")) {
            String ns = entity.path("namespace").asString("");
            if (kind.equals("__namespace__")) {
                names.add(ns);
            } else if (ns.equals(namespace) && kind.equals("__kind__")) {
                names.add(entity.path("kind").asString(""));
            } else if (ns.equals(namespace) && kind.equals(entity.path("kind").asString(""))) {
                entities.add(entity);
            }
        }
        // Names and ids are compared together as plain strings, unlike Datastore, which orders
        // numeric ids before names and compares ids by value.
        entities.sort((a, b) -> id(a).compareTo(id(b)));
        // Namespace and kind queries answer keys alone; the default namespace has id 1 and no name.
        for (String name : names) {
            entities.add(name.isEmpty() ? MAPPER.createObjectNode().put("id", "1")
                    : MAPPER.createObjectNode().put("name", name));
        }
        List<ObjectNode> results = new ArrayList<>();
        for (JsonNode stored : entities) {
            ObjectNode result = MAPPER.createObjectNode();
            ObjectNode entity = result.putObject("entity");
            ObjectNode key = entity.putObject("key");
            key.putObject("partitionId").put("projectId", projectId).put("namespaceId", namespace);
            ObjectNode element = key.putArray("path").addObject().put("kind", kind);
            element.put(stored.has("name") ? "name" : "id", id(stored));
            if (stored.has("properties")) {
                entity.set("properties", stored.path("properties"));
                result.put("createTime", stored.path("createTime").asString(""));
                result.put("updateTime", stored.path("updateTime").asString(""));
            }
            results.add(result.put("cursor", String.valueOf(results.size() + 1)));
        }

        ObjectNode answer = MAPPER.createObjectNode();
        // The batch never carries entityResultType, which Datastore's runQuery responses include.
        ObjectNode batch = answer.putObject("batch");
        int limit = query.path("limit").asInt(0);
        batch.putArray("entityResults").addAll(page(results, limit, query.path("startCursor").asString(""), batch,
                "endCursor"));
        boolean more = batch.has("endCursor");
        if (!more) {
            batch.put("endCursor", String.valueOf(results.size()));
        }
        batch.put("moreResults", !more ? "NO_MORE_RESULTS"
                : limit > 0 && limit <= maxPage ? "MORE_RESULTS_AFTER_LIMIT" : "NOT_FINISHED");
        return answer;
    }

    private static String id(JsonNode entity) {
        return entity.has("name") ? entity.path("name").asString("") : entity.path("id").asString("");
    }
}
