package dev.brivezo.plugin.core.panel.gcp.firestore;

import dev.brivezo.plugin.core.panel.gcp.GcpError;
import dev.brivezo.plugin.core.panel.gcp.gcs.GcsAccessToken;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Thin Firestore REST client that sends authorised requests and classifies
 * failures.
 *
 * <h3>Auth & resilience</h3>
 * Uses the bearer token from {@link GcsAccessToken} (shared with GCS). On a
 * {@code 401} the cached token is discarded and the call retried once with a
 * fresh token; a second {@code 401} surfaces as {@code NotAuthenticated}.
 * Non-2xx responses are classified to {@link GcpError} instead of leaking raw
 * status codes.
 *
 * <p>The transport and token source are interfaces so they can be replaced.
 */
@Slf4j
public class FirestoreHttp {

    /** Seam over {@link HttpClient}; the default constructor uses {@link #sendHttp}. */
    public interface Transport {
        Response send(String method, URI uri, String body, String bearer)
                throws IOException, InterruptedException;
    }

    /** Seam over {@link GcsAccessToken}; the default constructor uses the real accessor. */
    public interface Tokens {
        String get(boolean forceRefresh) throws IOException;
        void invalidate();
    }

    /** Transport response. */
    public record Response(int status, String body) {}

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);
    /**
     * One client is shared by every instance. Redirect.NORMAL follows redirects except from HTTPS
     * to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final ObjectMapper mapper = new ObjectMapper();
    private final Transport    transport;
    private final Tokens       tokens;

    /** Production constructor. */
    public FirestoreHttp() {
        this(FirestoreHttp::sendHttp, new Tokens() {
            @Override
            public String get(boolean forceRefresh) throws IOException {
                return GcsAccessToken.get(forceRefresh);
            }

            @Override
            public void invalidate() {
                GcsAccessToken.invalidate();
            }
        });
    }

    /**
     * Lets callers supply their own transport and token source. The production constructor routes
     * to sendHttp and GcsAccessToken.
     */
    public FirestoreHttp(Transport transport, Tokens tokens) {
        this.transport = transport;
        this.tokens    = tokens;
    }

    /** {@code GET} — JSON body. */
    public JsonNode get(URI uri) throws FirestoreException {
        return send("GET", uri, null);
    }

    /** {@code POST} — JSON body. */
    public JsonNode post(URI uri, JsonNode body) throws FirestoreException {
        // A null node is sent as "{}" so that sendHttp still sees a body and issues a POST instead
        // of a GET.
        return send("POST", uri, body == null ? "{}" : body.toString());
    }

    private JsonNode send(String method, URI uri, String body) throws FirestoreException {
        // Two attempts at most: the first with the cached token, then one retry
        // with a forced refresh after a 401.
        for (int attempt = 0; attempt < 2; attempt++) {
            String bearer;
            try {
                // The second attempt runs only after invalidate() and forces a fresh token.
                bearer = tokens.get(attempt == 1);
            } catch (IOException e) {
                // Status 0 marks failures that never produced an HTTP response.
                throw new FirestoreException(new GcpError.CommandFailed(e.getMessage()), 0);
            }

            long startNs = System.nanoTime();
            Response response;
            try {
                response = transport.send(method, uri, body, bearer);
            } catch (IOException e) {
                throw new FirestoreException(new GcpError.CommandFailed(e.getMessage()), 0);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up still see the cancellation.
                Thread.currentThread().interrupt();
                throw new FirestoreException(new GcpError.Cancelled(), 0);
            }

            int status = response.status();
            // Only the path is logged, never the query string or the bearer token.
            log.info("{} {}: HTTP {} in {} ms", method, uri.getPath(), status,
                    (System.nanoTime() - startNs) / 1_000_000);

            // Only the first 401 is retried. A 401 on the retry goes to classify and is thrown as
            // NotAuthenticated with status 401.
            if (status == 401 && attempt == 0) {
                tokens.invalidate();
                continue;
            }
            // Every status outside 200–299 fails here, including any 3xx the client did not
            // follow.
            if (status / 100 != 2) {
                throw new FirestoreException(classify(status, response.body()), status);
            }
            try {
                String text = response.body();
                // A blank 2xx body reads as an empty object rather than as a parse error.
                return mapper.readTree(text == null || text.isBlank() ? "{}" : text);
            } catch (JacksonException e) {
                throw new FirestoreException(
                        new GcpError.CommandFailed("Unreadable response: " + e.getOriginalMessage()), status);
            }
        }
        throw new FirestoreException(new GcpError.NotAuthenticated(), 401);
    }

    /**
     * Maps a non-2xx response to a {@link GcpError}. The Firestore REST
     * error envelope carries {@code {"error":{"message":"…"}}}; without such a
     * message the raw body is carried forward, cut to 500 characters.
     */
    GcpError classify(int status, String body) {
        if (status == 401) {
            return new GcpError.NotAuthenticated();
        }
        // Examples: 404 with {"error":{"message":"Not found"}} gives "HTTP 404: Not found"; 502
        // with the non-JSON body "Bad Gateway" gives "HTTP 502: Bad Gateway"; 500 with a null body
        // gives "HTTP 500".
        String message = "";
        try {
            message = mapper.readTree(body == null || body.isBlank() ? "{}" : body)
                    .path("error").path("message").asText("");
        } catch (JacksonException ignored) {
            // fall back to the raw body
        }
        if (message.isBlank() && body != null) {
            message = body.strip();
        }
        // The 500-character cut is applied after stripping and covers the raw-body fallback as
        // well.
        if (message.length() > 500) {
            message = message.substring(0, 500);
        }
        return new GcpError.CommandFailed("HTTP " + status + (message.isBlank() ? "" : ": " + message));
    }

    private static Response sendHttp(String method, URI uri, String body, String bearer)
            throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(REQUEST_TIMEOUT)
                .header("Authorization", "Bearer " + bearer);
        // A null body always produces a GET, whatever method was passed in.
        if (body == null) {
            request.GET();
        } else {
            request.header("Content-Type", "application/json")
                   .method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        }
        HttpResponse<String> response = HTTP.send(request.build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return new Response(response.statusCode(), response.body());
    }
}
