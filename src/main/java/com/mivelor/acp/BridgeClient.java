/*
 * Implements Bridge over java.net.http against a base URL. Each run call goes through json(),
 * which builds a request under /api/openclaw/runs, adds a token header and throws on any non-2xx
 * status. The token header comes from a file read by loadToken and cached for a minute.
 * streamEvents starts a daemon thread that opens a server-sent-events stream and passes each
 * event's joined data lines, parsed as JSON, to the consumer until the stream ends or the
 * subscription is closed.
 */
package com.mivelor.acp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class BridgeClient implements Bridge {
    /**
     * A loaded non-null token is reused for 60_000 ms, so a replaced token file takes effect
     * within one minute; while no token is cached, the file is checked on every request.
     */
    private static final long TOKEN_CACHE_TTL_MS = 60_000L;
    /**
     * Used when MAXQUERY_BRIDGE_TIMEOUT_MS is unset or invalid; it applies only to json() calls,
     * not to the event stream.
     */
    private static final long DEFAULT_REQUEST_TIMEOUT_MS = 60_000L;

    private final String baseUrl;
    private final Path tokenPath;
    private final ObjectMapper mapper;
    private final HttpClient http;
    private final Duration requestTimeout;
    private final Consumer<String> log;
    /**
     * token and tokenAt are written together in loadToken and are volatile so request threads and
     * the SSE thread see the latest load; two threads may both reload at once, which only repeats
     * the read.
     */
    private volatile String token;
    private volatile long tokenAt;

    BridgeClient(String baseUrl, ObjectMapper mapper, Consumer<String> log) {
        this(baseUrl, defaultTokenPath(), mapper,
                HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(), resolveRequestTimeout(), log);
    }

    BridgeClient(String baseUrl, Path tokenPath, ObjectMapper mapper, HttpClient http, Duration requestTimeout,
            Consumer<String> log) {
        this.baseUrl = String.valueOf(baseUrl).replaceAll("/+$", "");
        this.tokenPath = tokenPath;
        this.mapper = mapper;
        this.http = http;
        this.requestTimeout = requestTimeout;
        this.log = log;
    }

    private static Duration resolveRequestTimeout() {
        String raw = System.getenv("MAXQUERY_BRIDGE_TIMEOUT_MS");
        // Blank, unparsable or non-positive values fall back to the default: " 5000 " gives 5 s,
        // while "-1" or "abc" give 60 s.
        if (raw != null && !raw.isBlank()) {
            try {
                long ms = Long.parseLong(raw.trim());
                if (ms > 0) return Duration.ofMillis(ms);
            } catch (NumberFormatException ignored) {}
        }
        return Duration.ofMillis(DEFAULT_REQUEST_TIMEOUT_MS);
    }

    @Override
    public JsonNode createRun(String prompt, String title, List<String> selectedDomains) throws Exception {
        ObjectNode body = mapper.createObjectNode();
        body.put("prompt", prompt);
        // An absent title or domain list leaves the key out of the body rather than sending an
        // empty value.
        if (title != null && !title.isBlank()) body.put("title", title);
        if (selectedDomains != null && !selectedDomains.isEmpty())
            body.set("selectedDomains", mapper.valueToTree(selectedDomains));
        return json("POST", "/api/openclaw/runs", body);
    }

    @Override
    public JsonNode continueRun(String runId, String prompt, List<String> selectedDomains) throws Exception {
        ObjectNode body = mapper.createObjectNode();
        body.put("prompt", prompt);
        if (selectedDomains != null && !selectedDomains.isEmpty())
            body.set("selectedDomains", mapper.valueToTree(selectedDomains));
        // The run id is encoded as one path segment, so "a/b c" is sent as "a%2Fb%20c" and cannot
        // add path levels.
        return json("POST", "/api/openclaw/runs/" + segment(runId) + "/continue", body);
    }

    @Override
    public JsonNode getRun(String runId) throws Exception {
        return json("GET", "/api/openclaw/runs/" + segment(runId), null);
    }

    @Override
    public JsonNode getArtifacts(String runId) throws Exception {
        return json("GET", "/api/openclaw/runs/" + segment(runId) + "/artifacts", null);
    }

    @Override
    public JsonNode submitInput(String runId, ObjectNode payload) throws Exception {
        return json("POST", "/api/openclaw/runs/" + segment(runId) + "/input", payload);
    }

    @Override
    public JsonNode cancelRun(String runId) throws Exception {
        // With a null body, json() posts an empty string.
        return json("POST", "/api/openclaw/runs/" + segment(runId) + "/cancel", null);
    }

    @Override
    public EventSubscription streamEvents(String runId, long from, Consumer<JsonNode> onEvent) {
        // The full URL is built here; the reader thread later strips baseUrl back off to reuse
        // request().
        return new SseSubscription(baseUrl + "/api/openclaw/runs/" + segment(runId) + "/sse?after=" + from, onEvent);
    }

    private JsonNode json(String method, String pathname, JsonNode body) throws Exception {
        // Content-Type is set on GET requests too; any method other than "POST" is sent as GET.
        HttpRequest.Builder builder = request(pathname).header("Content-Type", "application/json")
                .timeout(requestTimeout);
        if ("POST".equals(method)) {
            String payload = body == null ? "" : mapper.writeValueAsString(body);
            builder.POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8));
        } else {
            builder.GET();
        }
        HttpResponse<String> response = http.send(builder.build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // A non-2xx reply becomes an IOException carrying the method, path, status and body (or
        // "no body"), so callers see the server's error text.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            String responseBody = response.body() == null || response.body().isBlank()
                    ? "no body" : response.body();
            throw new IOException("MaxQuery bridge " + method + " " + pathname + " failed ("
                    + response.statusCode() + "): " + responseBody);
        }
        return mapper.readTree(response.body());
    }

    private HttpRequest.Builder request(String pathname) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + pathname));
        String currentToken = loadToken();
        // No header is sent when there is no token file, it cannot be read, or it holds only
        // whitespace.
        if (currentToken != null) builder.header("X-MaxQuery-Token", currentToken);
        return builder;
    }

    private String loadToken() {
        long now = System.currentTimeMillis();
        String current = token;
        if (current != null && now - tokenAt < TOKEN_CACHE_TTL_MS) return current;
        try {
            // A missing path or non-regular file returns null without touching the cache; a read
            // error also returns null and leaves the cached fields as they were.
            if (tokenPath == null || !Files.isRegularFile(tokenPath)) return null;
            String loaded = Files.readString(tokenPath, StandardCharsets.UTF_8).trim();
            token = loaded.isEmpty() ? null : loaded;
            tokenAt = now;
            return token;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Lookup order: system property, then environment variable, then ~/.maxquery/openclaw-token;
     * null when there is no home directory, which disables the token header.
     */
    private static Path defaultTokenPath() {
        String explicit = System.getProperty("maxquery.openclaw.tokenFile");
        if (explicit != null && !explicit.isBlank()) return Path.of(explicit);
        String fromEnv = System.getenv("MAXQUERY_OPENCLAW_TOKEN_FILE");
        if (fromEnv != null && !fromEnv.isBlank()) return Path.of(fromEnv);
        String home = System.getProperty("user.home");
        return home == null || home.isBlank() ? null
                : Path.of(home, ".maxquery", "openclaw-token");
    }

    // Encodes a value as a single URL path segment, with spaces as %20.
    private static String segment(String value) {
        // URLEncoder already turns a literal '+' into %2B, so the replace only touches spaces:
        // "a+b c" becomes "a%2Bb+c" and then "a%2Bb%20c".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Owns one reader thread started in the constructor; closed and stream are volatile because
     * close() runs on the caller's thread while read() runs on the reader thread.
     */
    private final class SseSubscription implements Bridge.EventSubscription {
        private final Consumer<JsonNode> consumer;
        private final Thread thread;
        private volatile boolean closed;
        private volatile InputStream stream;

        private SseSubscription(String url, Consumer<JsonNode> consumer) {
            this.consumer = consumer;
            this.thread = new Thread(() -> read(url), "odps-acp-sse");
            // Daemon, so an open event stream does not keep the JVM alive on exit.
            this.thread.setDaemon(true);
            this.thread.start();
        }

        private void read(String url) {
            try {
                // The URL was built as baseUrl plus a path, so cutting baseUrl's length off
                // recovers the path, and request() adds back the base and the current token.
                HttpRequest request = request(url.substring(baseUrl.length()))
                        .header("Content-Type", "application/json")
                        .header("Accept", "text/event-stream")
                        .GET()
                        .build();
                // No timeout is set on this request, so once connected the stream can stay open as
                // long as the server keeps it.
                HttpResponse<InputStream> response = http.send(request,
                        HttpResponse.BodyHandlers.ofInputStream());
                if (response.statusCode() < 200 || response.statusCode() >= 300 || response.body() == null)
                    throw new IOException("SSE connect failed: HTTP " + response.statusCode());
                // Publishing the stream before parsing lets close() close it and so unblock a
                // pending readLine.
                stream = response.body();
                parse(stream);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Errors after close() are expected (the stream was closed under the reader), so
                // only errors on a still-open subscription are logged.
                if (!closed) log.accept("sse: " + safeMessage(e));
            } finally {
                closeStream();
            }
        }

        private void parse(InputStream inputStream) throws IOException {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                List<String> data = new ArrayList<>();
                String line;
                // Follows server-sent-events framing: data lines are collected and a blank line
                // ends one event; event, id and comment lines are ignored. The final emit delivers
                // an event that ends without a blank line.
                while (!closed && (line = reader.readLine()) != null) {
                    if (line.isEmpty()) {
                        emit(data);
                        data.clear();
                    } else if (line.startsWith("data:")) {
                        // Skips the five-character "data:" prefix and trims, so "data: {\"a\":1}"
                        // yields "{\"a\":1}".
                        data.add(line.substring(5).trim());
                    }
                }
                emit(data);
            }
        }

        private void emit(List<String> data) {
            if (data.isEmpty()) return;
            try {
                // Multi-line data is joined with newlines before parsing: "{\"a\":" and "1}"
                // become {"a":1}. A parse or consumer failure drops that event and the stream
                // keeps going.
                consumer.accept(mapper.readTree(String.join("\n", data)));
            } catch (Exception ignored) {}
        }

        @Override
        public void await() throws InterruptedException {
            // Returns when the reader thread ends: stream end, error or close().
            thread.join();
        }

        @Override
        public void close() {
            // closed is set first so the read loop and error logging see it, then the stream is
            // closed to unblock readLine, then the thread is interrupted in case it is still
            // inside http.send.
            closed = true;
            closeStream();
            thread.interrupt();
        }

        private void closeStream() {
            // The field is cleared before closing so a later call from close() or read()'s finally
            // finds null and does nothing.
            InputStream current = stream;
            stream = null;
            if (current != null) {
                try {
                    current.close();
                } catch (IOException ignored) {}
            }
        }
    }

    private String safeMessage(Exception e) {
        // Falls back to the exception's simple class name when the message is null or blank.
        return e.getMessage() == null || e.getMessage().isBlank() ? e.getClass().getSimpleName() : e.getMessage();
    }
}
