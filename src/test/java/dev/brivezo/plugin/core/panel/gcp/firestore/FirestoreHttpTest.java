/*
 * Drives FirestoreHttp through a lambda transport that pops scripted responses off a deque and
 * logs each request's method and bearer. Its Tokens object answers "cached" or "fresh" depending
 * on forceRefresh, and logs every invalidate into the same list. Reading that one list shows the
 * order of token use, invalidation and retry. Each test must queue exactly the responses its
 * requests consume: removeFirst throws NoSuchElementException on an empty deque, so an extra retry
 * fails the test instead of passing silently.
 */
package dev.brivezo.plugin.core.panel.gcp.firestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.brivezo.plugin.core.panel.gcp.GcpError;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The retry on 401 and the classification of failures, over a scripted transport. */
class FirestoreHttpTest {

    private static final URI DATABASES = URI.create("http://127.0.0.1:1/v1/projects/p/databases");

    private final Deque<FirestoreHttp.Response> responses = new ArrayDeque<>();
    private final List<String> calls = new ArrayList<>();

    private final FirestoreHttp http = new FirestoreHttp(
            (method, uri, body, bearer) -> {
                calls.add(method + " " + bearer);
                return responses.removeFirst();
            },
            new FirestoreHttp.Tokens() {
                @Override
                public String get(boolean forceRefresh) {
                    return forceRefresh ? "fresh" : "cached";
                }

                @Override
                public void invalidate() {
                    calls.add("invalidate");
                }
            });

    @Test
    void a401IsRetriedOnceWithAForcedTokenThenFailsAsNotAuthenticated() throws Exception {
        responses.add(new FirestoreHttp.Response(401, ""));
        responses.add(new FirestoreHttp.Response(200, "{\"ok\":true}"));
        assertEquals(true, http.get(DATABASES).path("ok").asBoolean());
        // The first request uses the cached token. The 401 leads to invalidate, then one more GET
        // with the forced token, whose 200 body is returned.
        assertEquals(List.of("GET cached", "invalidate", "GET fresh"), calls);

        // Both 401s are consumed: the forced retry also gets 401, and that ends the call as
        // NotAuthenticated with status 401 instead of a further attempt. The calls list still
        // holds the first round, so it is not asserted again.
        responses.add(new FirestoreHttp.Response(401, ""));
        responses.add(new FirestoreHttp.Response(401, ""));
        FirestoreException e = assertThrows(FirestoreException.class, () -> http.post(DATABASES, null));
        assertEquals(new GcpError.NotAuthenticated(), e.error());
        assertEquals(401, e.status());
    }

    @Test
    void failuresCarryTheEnvelopeMessageOrTheRawBody() {
        responses.add(new FirestoreHttp.Response(404,
                "{\"error\":{\"code\":404,\"message\":\"Document not found\",\"status\":\"NOT_FOUND\"}}"));
        // Queued together; the two get calls below take them in this order.
        responses.add(new FirestoreHttp.Response(502, "  Bad Gateway\n"));
        FirestoreException notFound = assertThrows(FirestoreException.class, () -> http.get(DATABASES));
        assertEquals(new GcpError.CommandFailed("HTTP 404: Document not found"), notFound.error());
        assertEquals(404, notFound.status());
        FirestoreException gateway = assertThrows(FirestoreException.class, () -> http.get(DATABASES));
        // The raw body is stripped of its surrounding spaces and newline before it is joined to
        // the status.
        assertEquals(new GcpError.CommandFailed("HTTP 502: Bad Gateway"), gateway.error());
    }

    @Test
    void aBlankSuccessReadsAsAnEmptyObject() throws Exception {
        responses.add(new FirestoreHttp.Response(200, " "));
        // A 200 whose body is a single space must read as an empty object rather than fail to
        // parse.
        assertEquals("{}", http.get(DATABASES).toString());
    }
}
