/*
 * Walks the GCP panel end to end the way the host would. The plug-in is found through
 * ServiceLoader, pointed at a FirestoreStandIn server by the endpoint property, and opened row by
 * row by name. The tests cover the way from a project to its Firestore databases, Native
 * collections with paged documents, Datastore namespaces, kinds and entities, a document row's
 * location texts, and what a cancelled or refused listing returns. Every open goes through one
 * sink that records its rows, so the rows pushed to the host can be compared with the rows
 * returned.
 */
package dev.brivezo.plugin.core.panel.gcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.BrivezoResourceData;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.EntrySink;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.FirestoreStandIn;

/** Each panel as the host walks it, through the plug-in it loads, against the stand-in's sample data. */
class GcpPanelPluginTest {

    private static final Path DATA = Path.of("stubs/data/sample.json");
    /**
     * This must equal FirestoreRepository.ENDPOINT, which is package-private in another package
     * and so not reachable from here.
     */
    private static final String ENDPOINT = "brivezo.gcp.endpoint";
    /**
     * One server serves the whole class; it is started once, before all tests.
     */
    private static FirestoreStandIn standIn;

    private FilePanelBrivezoPlugin plugin;
    /**
     * Holds the rows the plug-in pushed to the sink during the latest open; it is cleared at the
     * start of each open.
     */
    private final List<BrivezoResource> sunk = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        standIn = FirestoreStandIn.start(DATA, 0, 2, "stand-in-token");
    }

    @AfterAll
    static void stop() {
        // The property is cleared so that later test classes read the default endpoint again.
        System.clearProperty(ENDPOINT);
        standIn.stop();
    }

    @BeforeEach
    void load() {
        // Each test gets a fresh plug-in, so browser paging state never carries over between
        // tests.
        plugin = plugin(standIn);
    }

    @Test
    void aProjectListsFirestoreThenItsDatabases() {
        BrivezoResourceData databases = walk("demo-project", "Firestore");
        assertEquals(List.of("..", "(default)", "legacy"), names(databases));
        // What reached the sink equals the rows returned, in the same order.
        assertEquals(databases.getEntries(), sunk);
        assertEquals(List.of("Name", "Mode", "Location"), databases.getColumnNames());
        assertEquals(List.of("Native", "nam5"), values(row(databases, "(default)"), "Mode", "Location"));
        assertEquals(List.of("Datastore", "us-east1"), values(row(databases, "legacy"), "Mode", "Location"));
        // The ".." row leads back to the project listing, which holds only the Firestore service.
        assertEquals(List.of("Firestore"), names(open(row(databases, ".."))));
    }

    @Test
    void aNativeDatabaseListsItsCollections() {
        assertEquals(List.of("..", "carts", "users"), names(walk("demo-project", "Firestore", "(default)")));
    }

    @Test
    void aCollectionPagesItsDocuments() {
        BrivezoResourceData users = walk("demo-project", "Firestore", "(default)", "users");
        // The first page holds two documents, followed by a Load more row.
        assertEquals(List.of("..", "alice.json", "bob.json", "Load more"), names(users));
        assertEquals(List.of("11", "2026-03-01T09:30:00Z", "2026-01-05T10:00:00Z"),
                values(row(users, "alice.json"), "Fields", "Updated", "Created"));
        BrivezoResource loadMore = row(users, "Load more");
        // Opening Load more returns the earlier rows plus the next page. The row is gone once no
        // page is left.
        assertEquals(List.of("..", "alice.json", "bob.json", "carol.json"), names(open(loadMore)));
        // Used up, the row reopens its listing from the first page.
        assertEquals(names(users), names(open(loadMore)));
    }

    @Test
    void aDocumentShowsItsJsonAndSubcollectionsEvenWhenMissing() {
        BrivezoResourceData alice = walk("demo-project", "Firestore", "(default)", "users", "alice.json");
        assertEquals(List.of("..", "alice.json", "orders"), names(alice));
        // The document's own row inside its listing is a leaf: open returns null, and the JSON
        // sits in the row's content.
        assertNull(open(row(alice, "alice.json")));
        assertTrue(row(alice, "alice.json").getContent().contains("\"name\" : \"Alice\""));
        assertEquals(List.of("..", "o-1001.json"), names(open(row(alice, "orders"))));

        BrivezoResourceData carts = walk("demo-project", "Firestore", "(default)", "carts");
        // ghost.json exists only as a path holding subcollections, so it has no field count, yet
        // it still opens to list items.
        assertEquals(List.of("-"), values(row(carts, "ghost.json"), "Fields"));
        assertEquals(List.of("..", "ghost.json", "items"), names(open(row(carts, "ghost.json"))));
    }

    @Test
    void aDatastoreDatabaseListsNamespacesKindsAndPagedEntities() {
        BrivezoResourceData legacy = walk("demo-project", "Firestore", "legacy");
        // The named namespace comes first, followed by the kinds of the default namespace.
        assertEquals(List.of("..", "archive", "Person", "Task"), names(legacy));
        assertEquals(List.of("..", "Task"), names(open(row(legacy, "archive"))));
        BrivezoResourceData tasks = open(row(legacy, "Task"));
        // A key with a numeric id uses that id as its row name.
        assertEquals(List.of("..", "5629499534213120.json", "laundry.json", "Load more"), names(tasks));
        assertEquals(List.of("..", "5629499534213120.json", "laundry.json", "shopping.json"),
                names(open(row(tasks, "Load more"))));
        assertTrue(row(tasks, "laundry.json").getContent().contains("\"priority\" : 2"));
    }

    @Test
    void aDocumentRowGivesItsLocationTitleAndConsoleAddress() {
        BrivezoResource alice = row(walk("demo-project", "Firestore", "(default)", "users"), "alice.json");
        assertEquals("gcp://firestore/demo-project/(default)/d/users/alice", plugin.location(alice));
        assertEquals("Firestore / (default) / users/alice", plugin.locationText(alice));
        assertEquals("https://console.cloud.google.com/firestore/databases/-default-/data/panel/users/alice"
                + "?project=demo-project", plugin.consoleUrl(alice));
    }

    @Test
    @Timeout(20)
    void aCancelledOrFailingListingReturnsTheRowsSoFar() throws Exception {
        BrivezoResourceData users = walk("demo-project", "Firestore", "(default)", "users");
        // The cancel flag is already set and no sink is passed. Only the rows loaded so far come
        // back, without a Load more row.
        BrivezoResourceData cancelled = plugin.open(row(users, "Load more"), new AtomicBoolean(true), null);
        assertEquals(List.of("..", "alice.json", "bob.json"), names(cancelled));

        // An unknown project still gives a listing holding just the ".." row instead of an error.
        assertEquals(List.of(".."), names(walk("nowhere", "Firestore")));
        // A second server is started with another token. The database listing through it is
        // expected to hold only the ".." row.
        FirestoreStandIn refusing = FirestoreStandIn.start(DATA, 0, 2, "another-token");
        try {
            plugin = plugin(refusing);
            assertEquals(List.of(".."), names(walk("demo-project", "Firestore")));
        } finally {
            refusing.stop();
        }
    }

    /** The plug-in as the host loads it, reading from {@code server}. */
    private static FilePanelBrivezoPlugin plugin(FirestoreStandIn server) {
        // The property is set before loading because ServiceLoader.load builds a new loader, and
        // so a new plug-in, on each call. FirestoreRepository reads the property only in its
        // constructor.
        System.setProperty(ENDPOINT, "http://127.0.0.1:" + server.port());
        return ServiceLoader.load(FilePanelBrivezoPlugin.class).findFirst().orElseThrow();
    }

    /** Opens the project's root, then each named row of the panel before. */
    private BrivezoResourceData walk(String projectId, String... rows) {
        // Each step opens the row with the given name in the listing just returned. row fails the
        // test through orElseThrow when no row has that name.
        BrivezoResourceData data = open(plugin.root(projectId));
        for (String name : rows) {
            data = open(row(data, name));
        }
        return data;
    }

    private BrivezoResourceData open(BrivezoResource resource) {
        sunk.clear();
        // Each open gets a fresh, unset cancel flag; column names sent to the sink are ignored.
        return plugin.open(resource, new AtomicBoolean(), new EntrySink() {
            @Override
            public void columns(List<String> columns) {}

            @Override
            public void add(BrivezoResource entry) {
                sunk.add(entry);
            }
        });
    }

    private static BrivezoResource row(BrivezoResourceData data, String name) {
        return data.getEntries().stream().filter(r -> r.getName().equals(name)).findFirst().orElseThrow();
    }

    private static List<String> names(BrivezoResourceData data) {
        return data.getEntries().stream().map(BrivezoResource::getName).toList();
    }

    private static List<String> values(BrivezoResource row, String... columns) {
        // A column absent from the metadata reads as the text "null" through String.valueOf.
        return List.of(columns).stream().map(c -> String.valueOf(row.getMetadata().get(c))).toList();
    }
}
