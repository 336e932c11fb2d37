package com.mivelor.acp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the MaxQuery bridge, which cannot be had here. It serves the /api/openclaw/runs
 * endpoints that BridgeClient calls, on 127.0.0.1 only, and analyses no data: a run walks a few
 * short steps, and its summary restates what reached it. Words in the prompt choose the path:
 * confirm, clarify, plan, fail, slow. With a token, a request whose X-MaxQuery-Token header
 * differs gets 401.
 *
 * <p>java -cp target/odps-acp-sidecar.jar stubs/MaxQueryBridge.java [port]
 */
final class MaxQueryBridge implements AutoCloseable {
    private static final String RUNS = "/api/openclaw/runs";
    private static final long STEP_MS = 50;
    private static final Set<String> TERMINAL = Set.of("completed", "failed", "cancelled");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Run> runs = new ConcurrentHashMap<>();
    private final AtomicLong runIds = new AtomicLong();
    private final String token;
    private final HttpServer server;
    // Several threads, so that an open event stream never blocks the polls.
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "maxquery-bridge");
        thread.setDaemon(true);
        return thread;
    });

    MaxQueryBridge(int port, String token) throws IOException {
        this.token = token == null || token.isBlank() ? null : token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext(RUNS, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MaxQueryBridge bridge = new MaxQueryBridge(args.length > 0 ? Integer.parseInt(args[0]) : 8899,
                System.getenv("MAXQUERY_BRIDGE_TOKEN"));
        System.out.println("MaxQuery bridge stand-in listening on " + bridge.url());
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        runs.values().forEach(Run::cancel);
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            try {
                route(exchange);
            } catch (IllegalStateException e) {
                send(exchange, 409, error(e.getMessage()));
            } catch (Exception e) {
                send(exchange, 500, error(String.valueOf(e.getMessage())));
            }
        }
    }

    private void route(HttpExchange exchange) throws Exception {
        if (token != null && !token.equals(exchange.getRequestHeaders().getFirst("X-MaxQuery-Token"))) {
            send(exchange, 401, error("invalid token"));
            return;
        }
        String[] parts = exchange.getRequestURI().getPath().substring(RUNS.length()).split("/");
        String method = exchange.getRequestMethod();
        if (parts.length <= 1 && "POST".equals(method)) {
            send(exchange, 200, create(body(exchange)));
            return;
        }
        Run run = parts.length > 1 ? runs.get(parts[1]) : null;
        String route = method + " " + (parts.length > 2 ? parts[2] : "");
        if (run == null || parts.length > 3) {
            send(exchange, 404, error("no such run"));
            return;
        }
        switch (route) {
            case "GET " -> send(exchange, 200, run.snapshot());
            case "GET artifacts" -> send(exchange, 200, run.artifacts());
            case "GET sse" -> run.stream(exchange, after(exchange.getRequestURI().getQuery()));
            case "POST continue" -> send(exchange, 200, run.resume(body(exchange)));
            case "POST input" -> send(exchange, 200, run.input(body(exchange)));
            case "POST cancel" -> send(exchange, 200, run.cancel());
            default -> send(exchange, 404, error("no such endpoint"));
        }
    }

    private ObjectNode create(JsonNode body) {
        Run run = new Run("run-" + runIds.incrementAndGet());
        runs.put(run.id, run);
        String title = body.path("title").asText("");
        synchronized (run) {
            run.title = title;
            if (!title.isBlank()) run.notes.add("title: " + title);
        }
        run.start(body);
        ObjectNode created = mapper.createObjectNode();
        created.put("runId", run.id);
        created.put("state", "running");
        return created;
    }

    private JsonNode body(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        return bytes.length == 0 ? mapper.createObjectNode() : mapper.readTree(bytes);
    }

    private static long after(String query) {
        if (query == null) return 0;
        for (String pair : query.split("&")) {
            if (pair.startsWith("after=")) return Long.parseLong(pair.substring(6));
        }
        return 0;
    }

    private ObjectNode error(String message) {
        ObjectNode error = mapper.createObjectNode();
        error.put("error", message);
        return error;
    }

    private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * One run; each round walks on its own thread. All fields are guarded by the run's monitor,
     * which is also notified whenever an event is recorded or the state changes.
     */
    private final class Run {
        private final String id;
        private final List<ObjectNode> events = new ArrayList<>();
        private final ArrayNode artifacts = mapper.createArrayNode();
        private final List<String> notes = new ArrayList<>();
        private String title = "";
        private String state = "running";
        private String question;
        private ObjectNode confirmation;
        private String answer;
        private String summary = "";
        private String error = "";
        private int round;

        private Run(String id) {
            this.id = id;
        }

        private synchronized void start(JsonNode body) {
            round++;
            String prompt = body.path("prompt").asText("");
            notes.add("prompt: " + prompt);
            List<String> domains = new ArrayList<>();
            body.path("selectedDomains").forEach(domain -> domains.add(domain.asText()));
            if (!domains.isEmpty()) notes.add("domains: " + String.join(", ", domains));
            int current = round;
            Thread thread = new Thread(() -> {
                try {
                    work(current, prompt);
                } catch (InterruptedException ignored) {
                }
            }, "maxquery-run-" + id);
            thread.setDaemon(true);
            thread.start();
        }

        private void work(int current, String prompt) throws InterruptedException {
            record(current == 1 ? "run_created" : "run_continued", "Analysing: " + prompt, null);
            if (!step(current)) return;
            ObjectNode checklist = mapper.createObjectNode();
            ArrayNode items = checklist.putArray("checklist");
            items.addObject().put("title", "Read the question").put("status", "done");
            items.addObject().put("title", "Query the data").put("status", "running");
            items.addObject().put("title", "Write the summary").put("status", "pending");
            record("checklist_updated", "Checklist updated", checklist);
            if (!step(current)) return;
            if (prompt.contains("clarify")) {
                String reply = await(current, () -> {
                    state = "clarifying";
                    question = "Which period should the analysis cover?";
                });
                if (reply == null) return;
                note("clarification: " + reply);
            }
            if (prompt.contains("plan")) {
                String reply = await(current, () -> state = "awaiting_plan_approval");
                if (reply == null) return;
                note("plan approved: " + reply);
            }
            if (prompt.contains("confirm")) {
                String reply = await(current, () -> {
                    state = "awaiting_confirmation";
                    confirmation = mapper.createObjectNode().put("id", "cfm-" + id + "-" + current)
                            .put("type", "sql_execution").put("title", "Run SQL on the selected domains")
                            .put("message", "The next step queries the data. Go on?");
                });
                if (reply == null) return;
                note("confirmation " + reply);
                if (reply.startsWith("rejected")) {
                    finish(current, "completed");
                    return;
                }
            }
            String callId = "call-" + id + "-" + current;
            ObjectNode args = mapper.createObjectNode().put("sql", "SELECT 1 AS answer");
            record("tool_call", "Run SQL", mapper.createObjectNode().put("tool", "run_sql").put("toolCallId", callId)
                    .set("args", args));
            if (!step(current)) return;
            record("tool_result", "1 row", mapper.createObjectNode().put("toolCallId", callId).put("success", true));
            if (!step(current)) return;
            if (prompt.contains("fail")) {
                finish(current, "failed");
                return;
            }
            while (prompt.contains("slow")) {
                if (!step(current)) return;
            }
            finish(current, "completed");
        }

        private synchronized boolean alive(int current) {
            return current == round && !TERMINAL.contains(state);
        }

        // Waits one step; false once the round is over (cancelled, or a newer round started).
        private synchronized boolean step(int current) throws InterruptedException {
            long end = System.currentTimeMillis() + STEP_MS;
            for (long left = STEP_MS; left > 0 && alive(current); left = end - System.currentTimeMillis()) {
                wait(left);
            }
            return alive(current);
        }

        // Opens a question, a plan approval or a confirmation and waits for its answer; null when
        // the round ends first.
        private synchronized String await(int current, Runnable open) throws InterruptedException {
            if (!alive(current)) return null;
            open.run();
            notifyAll();
            while (answer == null && alive(current)) wait();
            String reply = answer;
            answer = null;
            return alive(current) ? reply : null;
        }

        private synchronized void note(String text) {
            notes.add(text);
        }

        private synchronized void finish(int current, String end) {
            if (!alive(current)) return;
            if ("failed".equals(end)) {
                error = "the prompt asked the stand-in to fail";
            } else {
                summary = "Run " + id + ", round " + round + ": " + String.join("; ", notes);
                artifacts.addObject().put("id", id + "-table-" + round).put("type", "table")
                        .put("title", "Result table, round " + round).put("mimeType", "text/csv");
            }
            state = end;
            record(end, "failed".equals(end) ? error : summary, null);
        }

        private synchronized void record(String type, String message, ObjectNode payload) {
            ObjectNode event = mapper.createObjectNode();
            event.put("seq", events.size() + 1);
            event.put("type", type);
            event.put("message", message);
            event.set("payload", payload == null ? mapper.createObjectNode() : payload);
            events.add(event);
            notifyAll();
        }

        private synchronized ObjectNode snapshot() {
            ObjectNode snapshot = mapper.createObjectNode();
            snapshot.put("runId", id);
            snapshot.put("title", title);
            snapshot.put("state", state);
            ArrayNode pending = snapshot.putArray("pendingConfirmations");
            if (confirmation != null) pending.add(confirmation);
            if (question != null) snapshot.putObject("pendingClarification").put("question", question);
            snapshot.put("summary", summary);
            snapshot.put("error", error);
            return snapshot;
        }

        private synchronized ObjectNode artifacts() {
            ObjectNode response = mapper.createObjectNode();
            response.set("artifacts", artifacts.deepCopy());
            return response;
        }

        private synchronized ObjectNode resume(JsonNode body) {
            if (!TERMINAL.contains(state)) throw new IllegalStateException("run " + id + " is " + state);
            state = "running";
            summary = "";
            error = "";
            notes.clear();
            start(body);
            notifyAll();
            return snapshot();
        }

        // Answers the open confirmation, clarification or plan approval before it returns.
        private synchronized ObjectNode input(JsonNode body) {
            String text = body.path("input").asText("");
            if (body.has("confirmationId")) {
                if (confirmation == null || !confirmation.path("id").asText().equals(body.path("confirmationId").asText()))
                    throw new IllegalStateException("no pending confirmation " + body.path("confirmationId").asText());
                confirmation = null;
                state = "running";
                answer = body.path("approved").asBoolean()
                        ? "approved" : "rejected: " + body.path("reason").asText("no reason given");
            } else if (question != null) {
                question = null;
                state = "running";
                answer = text;
            } else if ("awaiting_plan_approval".equals(state)) {
                state = "running";
                answer = text;
            } else if ("running".equals(state)) {
                notes.add("input: " + text);
                record("input_received", "Input received: " + text, null);
            } else {
                throw new IllegalStateException("run " + id + " is " + state);
            }
            notifyAll();
            return snapshot();
        }

        private synchronized ObjectNode cancel() {
            if (!TERMINAL.contains(state)) {
                state = "cancelled";
                question = null;
                confirmation = null;
                record("cancelled", "Run cancelled", null);
            }
            return snapshot();
        }

        // Sends the events after the given seq, then new ones as they come, until the run ends or
        // the client goes away (a comment line every second finds that out).
        private void stream(HttpExchange exchange, long after) throws IOException, InterruptedException {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int sent = (int) Math.max(0, after);
            while (true) {
                List<ObjectNode> batch;
                boolean ended;
                synchronized (this) {
                    if (events.size() <= sent && !TERMINAL.contains(state)) wait(1000);
                    batch = new ArrayList<>(events.subList(Math.min(sent, events.size()), events.size()));
                    ended = TERMINAL.contains(state);
                }
                StringBuilder text = new StringBuilder(batch.isEmpty() ? ": keep-alive\n\n" : "");
                for (ObjectNode event : batch) {
                    text.append("data: ").append(mapper.writeValueAsString(event)).append("\n\n");
                    sent = event.path("seq").asInt();
                }
                out.write(text.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (ended) return;
            }
        }
    }
}
