/*
 * Speaks line-delimited JSON-RPC 2.0 over a pair of streams on behalf of the agent. run reads one
 * message per line, hands each incoming call to the agent on its own pool thread, and routes
 * replies to outgoing requests to waiting futures by id. Outgoing notifications and permission
 * requests share one synchronized send, so lines from different threads never interleave. close
 * stops reading and sending, interrupts pool threads and fails every pending outgoing request.
 */
package com.mivelor.acp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

final class JsonRpcConnection implements OdpsAcpAgent.Connection, AutoCloseable {
    /**
     * 1_800_000 ms is 30 minutes of waiting for a permission answer.
     */
    private static final long DEFAULT_PERMISSION_TIMEOUT_MS = 1_800_000L;

    private final ObjectMapper mapper;
    private final BufferedReader input;
    private final BufferedWriter output;
    private final Consumer<String> log;
    private final long permissionTimeoutMs;
    /**
     * Outgoing ids start at 1; pending keys are these ids as decimal strings.
     */
    private final AtomicLong requestIds = new AtomicLong(1);
    /**
     * Keyed by the id's JSON text: numeric id 7 is stored as "7", so a reply with string id "7"
     * (text "\"7\"") finds no match and is dropped.
     */
    private final Map<String, CompletableFuture<JsonNode>> pending = new ConcurrentHashMap<>();
    /**
     * A cached pool gives each incoming call its own thread, so a long session/prompt does not
     * stop run from reading a cancel or a permission reply.
     */
    private final ExecutorService requests = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "odps-acp-request");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean closed;

    JsonRpcConnection(InputStream input, OutputStream output, ObjectMapper mapper, Consumer<String> log) {
        this(input, output, mapper, DEFAULT_PERMISSION_TIMEOUT_MS, log);
    }

    JsonRpcConnection(InputStream input, OutputStream output, ObjectMapper mapper, long permissionTimeoutMs,
                      Consumer<String> log) {
        this.mapper = mapper;
        this.input = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        this.output = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
        this.permissionTimeoutMs = permissionTimeoutMs;
        this.log = log;
    }

    void run(OdpsAcpAgent agent) throws IOException {
        String line;
        // Runs until end of input or close; blank lines are skipped, and a bad line is logged
        // without ending the loop.
        while (!closed && (line = input.readLine()) != null) {
            if (line.isBlank()) continue;
            try {
                JsonNode message = mapper.readTree(line);
                // A message with a method is an incoming call; one with only an id is a reply;
                // anything else is ignored.
                if (message.has("method")) {
                    dispatch(agent, message);
                } else if (message.has("id")) {
                    completePending(message);
                }
            } catch (Exception e) {
                log.accept("invalid JSON-RPC message: " + safeMessage(e));
            }
        }
    }

    private void dispatch(OdpsAcpAgent agent, JsonNode message) {
        // A missing id marks a notification: no reply is sent and errors are only logged.
        JsonNode id = message.get("id");
        String method = message.path("method").asText();
        JsonNode params = message.path("params");
        requests.execute(() -> {
            try {
                JsonNode result = switch (method) {
                    case "initialize" -> agent.initialize(params);
                    case "authenticate" -> mapper.createObjectNode();
                    case "session/new" -> agent.newSession(params);
                    case "session/load" -> agent.loadSession(params);
                    case "session/prompt" -> agent.prompt(params);
                    case "session/cancel" -> {
                        agent.cancel(params);
                        yield mapper.createObjectNode();
                    }
                    default -> throw new MethodNotFoundException(method);
                };
                if (id != null) sendResponse(id, result);
            } catch (Exception e) {
                // -32601 and -32603 are the JSON-RPC 2.0 codes for method not found and internal
                // error.
                if (id != null) sendError(id, e instanceof MethodNotFoundException ? -32601 : -32603,
                        safeMessage(e));
                else log.accept(method + ": " + safeMessage(e));
            }
        });
    }

    private void completePending(JsonNode message) {
        // Replies for unknown or already timed-out ids are ignored; an error reply fails the
        // future with its message, or "JSON-RPC error" when there is none.
        CompletableFuture<JsonNode> future = pending.remove(message.get("id").toString());
        if (future == null) return;
        if (message.has("error"))
            future.completeExceptionally(
                    new IOException(message.path("error").path("message").asText("JSON-RPC error")));
        else future.complete(message.path("result"));
    }

    @Override
    public void sessionUpdate(String sessionId, ObjectNode update, ObjectNode meta) {
        ObjectNode params = mapper.createObjectNode();
        params.put("sessionId", sessionId);
        params.set("update", update);
        if (meta != null && !meta.isEmpty()) params.set("_meta", meta);
        sendNotification("session/update", params);
    }

    @Override
    public JsonNode requestPermission(String sessionId, ObjectNode toolCall, JsonNode options, ObjectNode meta)
            throws Exception {
        ObjectNode params = mapper.createObjectNode();
        params.put("sessionId", sessionId);
        params.set("toolCall", toolCall);
        params.set("options", options);
        if (meta != null && !meta.isEmpty()) params.set("_meta", meta);
        // Blocks the calling pool thread until the client answers, the timeout passes or the
        // connection closes.
        return awaitRequest("session/request_permission", params, permissionTimeoutMs);
    }

    private JsonNode awaitRequest(String method, JsonNode params, long timeoutMs) throws Exception {
        long id = requestIds.getAndIncrement();
        String key = Long.toString(id);
        CompletableFuture<JsonNode> future = new CompletableFuture<>();
        // The future is registered before sending so a reply that arrives right after send still
        // finds it; finally removes it whatever the outcome.
        pending.put(key, future);
        ObjectNode message = envelope();
        message.put("id", id);
        message.put("method", method);
        message.set("params", params);
        try {
            send(message);
            // A timeout of zero or less waits without limit; a timeout becomes an IOException
            // naming the method and the wait.
            return timeoutMs > 0 ? future.get(timeoutMs, TimeUnit.MILLISECONDS) : future.get();
        } catch (TimeoutException e) {
            throw new IOException("Timed out awaiting " + method + " response after " + timeoutMs + "ms");
        } finally {
            pending.remove(key);
        }
    }

    private void sendNotification(String method, JsonNode params) {
        ObjectNode message = envelope();
        message.put("method", method);
        message.set("params", params);
        send(message);
    }

    private void sendResponse(JsonNode id, JsonNode result) {
        ObjectNode message = envelope();
        message.set("id", id);
        // A null result is written as JSON null so every success reply has a result key.
        message.set("result", result != null ? result : mapper.nullNode());
        send(message);
    }

    private void sendError(JsonNode id, int code, String errorMessage) {
        ObjectNode error = mapper.createObjectNode();
        error.put("code", code);
        error.put("message", errorMessage);
        ObjectNode message = envelope();
        message.set("id", id);
        message.set("error", error);
        send(message);
    }

    private ObjectNode envelope() {
        ObjectNode message = mapper.createObjectNode();
        message.put("jsonrpc", "2.0");
        return message;
    }

    /**
     * Synchronized so pool threads each write one whole line and flush; write errors and writes
     * after close are thrown as unchecked CompletionException, which safeMessage unwraps.
     */
    private synchronized void send(JsonNode message) {
        if (closed) throw new CompletionException(
                new IOException("JSON-RPC connection is closed"));
        try {
            output.write(mapper.writeValueAsString(message));
            output.newLine();
            output.flush();
        } catch (IOException e) {
            throw new CompletionException(e);
        }
    }

    @Override
    public void close() {
        closed = true;
        // shutdownNow interrupts pool threads that are still working on a call; the streams
        // themselves are not closed here.
        requests.shutdownNow();
        IOException closedError = new IOException("JSON-RPC connection is closed");
        // Blocked awaitRequest callers wake with this error instead of waiting out their timeout.
        pending.values().forEach(future -> future.completeExceptionally(closedError));
        pending.clear();
    }

    private String safeMessage(Exception e) {
        // Unwraps CompletionException so the logged or returned text is the underlying error's.
        Throwable cause = e instanceof CompletionException && e.getCause() != null
                ? e.getCause() : e;
        return cause.getMessage() == null || cause.getMessage().isBlank()
                ? cause.getClass().getSimpleName() : cause.getMessage();
    }

    /**
     * Marks an unknown method so dispatch can answer with -32601 rather than -32603.
     */
    private static final class MethodNotFoundException extends RuntimeException {
        private MethodNotFoundException(String method) {
            super("Method not found: " + method);
        }
    }
}
