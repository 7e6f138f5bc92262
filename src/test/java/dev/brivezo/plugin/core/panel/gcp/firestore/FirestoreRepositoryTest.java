/*
 * Starts one FirestoreStandIn HTTP server on a free port over stubs/data/sample.json, expecting a
 * fixed bearer token, and builds one FirestoreRepository aimed at it through the ENDPOINT system
 * property. All tests share that server and repository. @AfterAll clears the property before
 * stopping the server, so classes run later in the same JVM don't inherit the endpoint.
 */
package dev.brivezo.plugin.core.panel.gcp.firestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.panel.gcp.GcpError;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.FirestoreStandIn;
import tools.jackson.databind.ObjectMapper;

/** The repository's own rules, over HTTP against the stand-in with one row a page. */
class FirestoreRepositoryTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static FirestoreStandIn standIn;
    private static FirestoreRepository repository;

    @BeforeAll
    static void start() throws Exception {
        standIn = FirestoreStandIn.start(Path.of("stubs/data/sample.json"), 0, 1, "stand-in-token");
        // Set before the repository is constructed on the next line, so the instance built there
        // sees the local server's port.
        System.setProperty(FirestoreRepository.ENDPOINT, "http://127.0.0.1:" + standIn.port());
        repository = new FirestoreRepository();
    }

    @AfterAll
    static void stop() {
        System.clearProperty(FirestoreRepository.ENDPOINT);
        standIn.stop();
    }

    @Test
    void everyTypedValueIsUnwrapped() throws Exception {
        FirestoreDocument alice = repository.getDocument("demo-project", "(default)", "users/alice");
        assertEquals(MAPPER.readTree("""
                {"name":"Alice","age":34,"score":4.5,"active":true,"nickname":null,
                 "joined":"2026-01-05T10:00:00Z","avatar":"aGVsbG8=",
                 "manager":"projects/demo-project/databases/(default)/documents/users/bob",
                 "home":{"latitude":48.85,"longitude":2.35},"tags":["admin",7],
                 "address":{"city":"Paris","zip":"75001"}}"""), MAPPER.readTree(alice.json()));
        // A fieldCount of 11 matches the eleven top-level fields in the JSON above. missing is
        // false because the document exists.
        assertEquals(List.of("alice", 11, "2026-01-05T10:00:00Z", "2026-03-01T09:30:00Z", false),
                List.of(alice.id(), alice.fieldCount(), alice.created(), alice.updated(), alice.missing()));

        // With one row a page, only the first Task entity comes back, and hasMore, asserted below,
        // reports that more remain.
        FirestorePage<FirestoreDocument> tasks = repository.listEntities("demo-project", "legacy", "", "Task", 100, null);
        FirestoreDocument task = tasks.items().get(0);
        // The path is kind and key joined by a slash; the id is the key's last part, here a
        // numeric id held as text.
        assertEquals("Task/5629499534213120", task.path());
        assertEquals("5629499534213120", task.id());
        assertEquals(MAPPER.readTree("""
                {"done":false,"photo":"AAEC","owner":"Person/ann","details":{"steps":["plan"]}}"""),
                MAPPER.readTree(task.json()));
        assertTrue(tasks.hasMore());
    }

    @Test
    void a404IsThrownWithTheServersMessageButAMissingDocumentIsAnEntry() throws Exception {
        // The message from the server's error envelope becomes the CommandFailed detail, prefixed
        // with the HTTP status.
        FirestoreException e = assertThrows(FirestoreException.class, () -> repository.listDatabases("nowhere"));
        assertEquals(404, e.status());
        assertEquals(new GcpError.CommandFailed("HTTP 404: Project 'nowhere' not found or permission denied."),
                e.error());

        // A document that does not exist is not an error here. It comes back as an entry marked
        // missing, whose id is the last path segment.
        FirestoreDocument ghost = repository.getDocument("demo-project", "(default)", "carts/ghost");
        assertEquals(List.of("carts/ghost", "ghost", true), List.of(ghost.path(), ghost.id(), ghost.missing()));
    }

    @Test
    void collectionIdsFollowEveryPageUntilCancelled() throws Exception {
        // With one id a page, the two ids take two requests, so getting both shows the repository
        // follows the next-page token.
        assertEquals(List.of("carts", "users"),
                repository.listCollectionIds("demo-project", "(default)", "", () -> false));
        AtomicInteger asked = new AtomicInteger();
        // The cancel check answers false on its first call and true from then on, so paging stops
        // after the first page and only carts is returned.
        assertEquals(List.of("carts"),
                repository.listCollectionIds("demo-project", "(default)", "", () -> asked.incrementAndGet() > 1));
    }
}
