/*
 * Runs the whole sidecar over a loopback socket pair: each Client joins a JsonRpcConnection and an
 * OdpsAcpAgent on one socket, with a BridgeClient aimed at a MaxQueryBridge on a free port, and
 * speaks newline-delimited JSON-RPC from the other socket. A reader thread fills an inbox, and
 * next() takes from it, recording updates and answering permission requests as it goes, so every
 * read must pass through next(). The bridge is created by the first client() call of a test and
 * shared by later clients, so its token is fixed by that call and run ids (run-1, run-2) count
 * across sessions and clients.
 */
package com.mivelor.acp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each feature end to end: the sidecar's classes joined as Main joins them, the stand-in bridge
 * from stubs/ on a free loopback port, and this test as the ACP client.
 */
class SidecarEndToEndTest {
    /**
     * Turn limit for most clients, far above the bridge's short steps; only the turn-limit test
     * passes a smaller one.
     */
    private static final long TURN_MS = 60_000;

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Client> clients = new ArrayList<>();
    private MaxQueryBridge stand;
    @TempDir
    Path dir;

    /**
     * Clients close first so their connections stop before the bridge cancels its runs and shuts
     * down.
     */
    @AfterEach
    void stop() {
        clients.forEach(Client::close);
        if (stand != null) stand.close();
    }

    /**
     * Each client gets its own token file named by the count of clients so far; with a null
     * fileToken no file is written, and bridgeToken counts only when this call creates the bridge.
     */
    private Client client(String bridgeToken, String fileToken, long maxTurnMs) throws Exception {
        if (stand == null) stand = new MaxQueryBridge(0, bridgeToken);
        Path tokenFile = dir.resolve("token-" + clients.size());
        if (fileToken != null) Files.writeString(tokenFile, fileToken + "\n");
        Client client = new Client(tokenFile, maxTurnMs);
        clients.add(client);
        return client;
    }

    private Client client() throws Exception {
        return client(null, null, TURN_MS);
    }

    @Test
    void handshake() throws Exception {
        Client client = client();
        JsonNode result = client.call("initialize", Map.of("protocolVersion", 1)).path("result");
        assertEquals(1, result.path("protocolVersion").asInt());
        assertTrue(result.at("/agentCapabilities/loadSession").asBoolean());
        assertTrue(result.at("/agentCapabilities/promptCapabilities").isObject());
        assertEquals("odps", result.at("/_meta/maxquery/agentId").asText());
        // authenticate is expected to answer with an empty object.
        assertEquals(mapper.createObjectNode(), client.call("authenticate", Map.of("methodId", "none")).path("result"));
    }

    @Test
    void promptStreamsProgressThenArtifactsThenFinalText() throws Exception {
        Client client = client();
        String session = client.newSession();
        // The prompt text spans two lines and the domains ride in _meta; the expected final text
        // shows both reaching the bridge unchanged.
        ObjectNode params = mapper.valueToTree(Map.of("sessionId", session,
                "prompt", List.of(Map.of("type", "text", "text", "Orders by region\nper month")),
                "_meta", Map.of("maxquery", Map.of("selectedDomains", List.of("sales", "finance")))));
        // Clearing here keeps only this turn's updates, since call() goes through next(), which
        // records every update.
        client.updates.clear();
        assertEquals("end_turn", client.call("session/prompt", params).at("/result/stopReason").asText());

        List<String> kinds = new ArrayList<>();
        client.updates.forEach(update -> kinds.add(update.path("sessionUpdate").asText()
                + "/" + update.at("/content/type").asText()));
        // Expected order follows the run's events: the creation message as a thought, the
        // checklist as a plan, the SQL call and its result, the artifact link, then the summary;
        // updates without content give an empty type after the slash.
        assertEquals(List.of("agent_thought_chunk/text", "plan/", "tool_call/", "tool_call_update/",
                "agent_message_chunk/resource_link", "agent_message_chunk/text"), kinds);
        // The artifact has an id but no path, so its link is built from the id.
        assertEquals("maxquery-artifact://run-1-table-1", client.updates.get(4).at("/content/uri").asText());
        assertEquals("Run run-1, round 1: title: Orders by region; prompt: Orders by region\nper month; "
                + "domains: sales, finance", client.lastText());
    }

    @Test
    void toolConfirmationIsApprovedOrRejected() throws Exception {
        Client client = client();
        // The word confirm makes the bridge wait for a confirmation, which reaches this client as
        // a permission request that next() approves.
        client.prompt(client.newSession(), "Top customers, confirm");
        assertEquals(1, client.permissions.size());
        JsonNode request = client.permissions.get(0).path("params");
        assertEquals("Run SQL on the selected domains", request.at("/toolCall/title").asText());
        // The id is built as cfm-, the run id, a dash and the round, here run-1 in round 1.
        assertEquals("cfm-run-1-1", request.at("/_meta/maxquery/confirmationId").asText());
        assertTrue(client.lastText().endsWith("confirmation approved"), client.lastText());

        // A fresh session starts a new run; rejecting ends it as completed, and the test expects
        // this rejection reason to reach the bridge.
        client.answer = "reject";
        assertEquals("end_turn", client.prompt(client.newSession(), "Top customers, confirm"));
        assertTrue(client.lastText().endsWith("confirmation rejected: Rejected via OpenClaw ACP"), client.lastText());
    }

    @Test
    void clarificationAndPlanApprovalAreAnsweredByTheNextPrompt() throws Exception {
        Client client = client();
        String session = client.newSession();
        // The run waits on a question, so the turn ends with the question as its text, and the
        // next prompt in the same session must carry the answer.
        assertEquals("end_turn", client.prompt(session, "Revenue, clarify"));
        assertEquals("Which period should the analysis cover?", client.lastText());
        client.prompt(session, "Last quarter");
        assertTrue(client.lastText().endsWith("clarification: Last quarter"), client.lastText());

        String planned = client.newSession();
        client.prompt(planned, "Churn, plan first");
        assertEquals("MaxQuery is awaiting plan approval. Reply to approve or adjust the plan.", client.lastText());
        client.prompt(planned, "Go ahead");
        // The planned session has the second run, and its notes gain the approval text after the
        // title and prompt.
        assertEquals("Run run-2, round 1: title: Churn, plan first; prompt: Churn, plan first; plan approved: Go ahead",
                client.lastText());
    }

    @Test
    void followUpContinuesTheFinishedRun() throws Exception {
        Client client = client();
        String session = client.newSession();
        client.prompt(session, "Orders");
        client.prompt(session, "And by week?");
        // A second prompt on a finished run starts round 2; the bridge clears its notes on
        // continue, so the summary holds only the new prompt and no title.
        assertEquals("Run run-1, round 2: prompt: And by week?", client.lastText());
    }

    @Test
    void cancelEndsTheTurnAndTheRun() throws Exception {
        Client client = client();
        String session = client.newSession();
        int id = client.send("session/prompt", Map.of("sessionId", session, "prompt", "Big scan, slow"));
        while (!client.next().path("method").asText().equals("session/update")) {
            // Waits until the run streams, so that it exists before the cancel.
        }
        // session/cancel is sent as a notification, with no id.
        client.send(Map.of("jsonrpc", "2.0", "method", "session/cancel", "params", Map.of("sessionId", session)));
        assertEquals("cancelled", client.await(id).at("/result/stopReason").asText());
        // Asking the bridge directly shows the run was cancelled there too, not only the turn.
        assertEquals("cancelled", client.bridge.getRun("run-1").path("state").asText());
    }

    @Test
    void loadedSessionReachesTheSameRunAfterARestart() throws Exception {
        Client first = client();
        String session = first.newSession();
        first.prompt(session, "Orders");
        first.close();

        // The second agent shares the bridge and the sessions directory, so what the first agent
        // stored there is the only link from the session back to run-1.
        Client second = client();
        JsonNode loaded = second.call("session/load", Map.of("sessionId", session, "cwd", "/", "mcpServers", List.of()));
        assertEquals(mapper.createObjectNode(), loaded.path("result"));
        second.prompt(session, "Again");
        assertEquals("Run run-1, round 2: prompt: Again", second.lastText());
    }

    @Test
    void tokenFileAuthenticatesWithTheBridge() throws Exception {
        // The file holds the token plus a newline, and the test expects the bridge to accept it.
        Client allowed = client("s3cret", "s3cret", TURN_MS);
        allowed.prompt(allowed.newSession(), "Orders");
        assertEquals("Run run-1, round 1: title: Orders; prompt: Orders", allowed.lastText());

        // The bridge already exists with s3cret, so this bridgeToken changes nothing; the wrong
        // file token gets 401, and the turn is expected to end normally with an error text that
        // names the status.
        Client refused = client("s3cret", "wrong", TURN_MS);
        assertEquals("end_turn", refused.prompt(refused.newSession(), "Orders"));
        assertTrue(refused.lastText().startsWith("MaxQuery bridge error: "), refused.lastText());
        assertTrue(refused.lastText().contains("(401)"), refused.lastText());
    }

    @Test
    void errorsReachTheClient() throws Exception {
        Client client = client();
        // Any reply to this line has no id matching a later request, so await passes over it while
        // the connection keeps serving.
        client.send("this is not JSON");
        // -32601 is the JSON-RPC code for an unknown method.
        JsonNode unknown = client.call("session/unknown", Map.of());
        assertEquals(-32601, unknown.at("/error/code").asInt());
        assertEquals("Method not found: session/unknown", unknown.at("/error/message").asText());

        assertEquals("end_turn", client.prompt(client.newSession(), "Orders, fail"));
        // The word fail makes the run end as failed, and the bridge's error text is expected after
        // this prefix.
        assertEquals("MaxQuery analysis failed: the prompt asked the stand-in to fail", client.lastText());
    }

    @Test
    void turnLimitEndsTheTurnAndLeavesTheRunRunning() throws Exception {
        // With a 300 ms limit, the slow run, which steps until ended, outlasts the turn and is
        // expected still running afterwards.
        Client client = client(null, null, 300);
        assertEquals("end_turn", client.prompt(client.newSession(), "Big scan, slow"));
        assertEquals("Turn exceeded max duration; the MaxQuery run continues in the background.", client.lastText());
        assertEquals("running", client.bridge.getRun("run-1").path("state").asText());
    }

    @Test
    void notificationsGetNoReplyAndAFailedPermissionReplyCancelsTheTurn() throws Exception {
        Client client = client();
        // If the notification got any reply, it would be the next message and the id check below
        // would fail.
        client.send(Map.of("jsonrpc", "2.0", "method", "session/unknown"));
        int id = client.send("initialize", Map.of());
        assertEquals(id, client.next().path("id").asInt());

        // A null answer makes next() reply to the permission request with an error; the test
        // expects both the turn and the bridge run to be cancelled.
        client.answer = null;
        assertEquals("cancelled", client.prompt(client.newSession(), "Top customers, confirm"));
        assertEquals("cancelled", client.bridge.getRun("run-1").path("state").asText());
    }

    /**
     * Runnable's shape, but allowed to throw checked exceptions.
     */
    private interface Task {
        void run() throws Exception;
    }

    /**
     * Daemon threads cannot keep the JVM alive while blocked on a socket, and their exceptions,
     * such as a read on a closed socket, end them silently.
     */
    private static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The ACP client's side of one sidecar process, over a loopback socket pair. Permission
     * requests are answered with the option in answer, or with an error when it is null.
     */
    private final class Client implements AutoCloseable {
        /**
         * Both lists are filled by next() and read on the test thread only.
         */
        final List<JsonNode> updates = new ArrayList<>();
        final List<JsonNode> permissions = new ArrayList<>();
        final BridgeClient bridge;
        volatile String answer = "approve";
        /**
         * The reader thread adds parsed lines here and next() takes them, so the queue is the one
         * handoff between the two threads.
         */
        private final BlockingQueue<JsonNode> inbox = new LinkedBlockingQueue<>();
        private final Socket socket;
        private final Socket agentSide;
        private final JsonRpcConnection connection;
        private final Writer out;
        private int nextId = 1;

        Client(Path tokenFile, long maxTurnMs) throws Exception {
            // Backlog 1 is enough for the single connection; the two connected sockets stay open
            // after the listening socket closes.
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                agentSide = server.accept();
            }
            // Tests also use this client to read run state from the bridge directly.
            bridge = new BridgeClient(stand.url(), tokenFile, mapper, HttpClient.newHttpClient(),
                    Duration.ofSeconds(10), System.err::println);
            connection = new JsonRpcConnection(agentSide.getInputStream(), agentSide.getOutputStream(), mapper,
                    System.err::println);
            OdpsAcpAgent agent = new OdpsAcpAgent(connection, bridge, mapper, 20, maxTurnMs,
                    dir.resolve("sessions"), System.err::println);
            // connection.run blocks serving the agent's socket, so it gets its own thread.
            daemon(() -> connection.run(agent));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            daemon(() -> {
                // Each line is parsed as one JSON message until the socket reaches end of stream.
                for (String line; (line = in.readLine()) != null; ) inbox.add(mapper.readTree(line));
            });
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void send(String line) throws Exception {
            out.write(line + "\n");
            out.flush();
        }

        void send(Object message) throws Exception {
            send(mapper.writeValueAsString(message));
        }

        int send(String method, Object params) throws Exception {
            int id = nextId++;
            send(Map.of("jsonrpc", "2.0", "id", id, "method", method, "params", params));
            return id;
        }

        /**
         * The next message; updates and permission requests are also kept, and the latter
         * answered.
         */
        JsonNode next() throws Exception {
            // A null after 20 seconds fails the test instead of hanging it.
            JsonNode message = inbox.poll(20, TimeUnit.SECONDS);
            assertNotNull(message, "no message from the sidecar");
            String method = message.path("method").asText();
            if (method.equals("session/update")) updates.add(message.at("/params/update"));
            if (method.equals("session/request_permission")) {
                permissions.add(message);
                // The reply echoes the request's id and is sent before next() returns; with a null
                // answer it is error -32000.
                send(answer == null
                        ? Map.of("jsonrpc", "2.0", "id", message.get("id"), "error", Map.of("code", -32000, "message", "no"))
                        : Map.of("jsonrpc", "2.0", "id", message.get("id"),
                        "result", Map.of("outcome", Map.of("outcome", "selected", "optionId", answer))));
            }
            return message;
        }

        JsonNode await(int id) throws Exception {
            for (JsonNode message = next(); ; message = next()) {
                // Messages carrying a method are requests or notifications from the sidecar, so
                // they are skipped here after next() has recorded or answered them.
                if (!message.has("method") && message.path("id").asInt() == id) return message;
            }
        }

        JsonNode call(String method, Object params) throws Exception {
            return await(send(method, params));
        }

        String newSession() throws Exception {
            return call("session/new", Map.of("cwd", "/", "mcpServers", List.of())).at("/result/sessionId").asText();
        }

        /**
         * Runs one turn and returns its stop reason; the turn's updates are in updates.
         */
        String prompt(String sessionId, String text) throws Exception {
            updates.clear();
            return call("session/prompt", Map.of("sessionId", sessionId,
                    "prompt", List.of(Map.of("type", "text", "text", text)))).at("/result/stopReason").asText();
        }

        String lastText() {
            // Walks backwards so the last agent_message_chunk with text wins; thoughts and
            // resource links are skipped, and "" comes back when there is none.
            for (int i = updates.size() - 1; i >= 0; i--) {
                if ("text".equals(updates.get(i).at("/content/type").asText())
                        && "agent_message_chunk".equals(updates.get(i).path("sessionUpdate").asText()))
                    return updates.get(i).at("/content/text").asText();
            }
            return "";
        }

        @Override
        public void close() {
            // The connection closes before the sockets, and socket errors are ignored, so close()
            // can run from both a test and the AfterEach.
            connection.close();
            try {
                socket.close();
                agentSide.close();
            } catch (Exception ignored) {
            }
        }
    }
}
