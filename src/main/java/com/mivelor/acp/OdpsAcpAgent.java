/*
 * Connects a client's session protocol to runs held by a Bridge, keeping one SessionState per
 * session id with its run id, a cancel flag and the confirmation ids already answered. newSession
 * and loadSession only register state, and loadSession restores a run id saved by SessionStore,
 * while the first prompt creates the run and saves its id. prompt sends the text to the bridge,
 * streams bridge events to the client as session updates, and polls the run snapshot until it can
 * return a stop reason. cancel may run on another thread during a prompt and only sets the shared
 * flag, which the polling loop checks at the top of each pass.
 */
package com.mivelor.acp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * The ACP Agent. Handles initialize/newSession/loadSession/prompt/cancel and yields back to the
 * Client while a MaxQuery run executes; {@code prompt}'s response is the stop reason emitted only
 * once the run reaches a terminal state, is paused, is cancelled, or the turn exceeds its maximum
 * duration.
 */
final class OdpsAcpAgent {
    /**
     * Highest protocol version supported; initialize answers with the lower of this and the
     * client's requested version.
     */
    private static final int PROTOCOL_VERSION = 1;

    private final Connection connection;
    private final Bridge bridge;
    private final ObjectMapper mapper;
    private final Translate translate;
    private final SessionStore sessionStore;
    private final long pollIntervalMs;
    /**
     * Upper bound on one prompt turn in milliseconds; when it is exceeded the turn ends but the
     * run keeps going.
     */
    private final long maxTurnMs;
    private final Consumer<String> log;
    /**
     * Session states are created lazily by state(), so a prompt for an id never seen before still
     * gets a fresh state and a new run.
     */
    private final ConcurrentHashMap<String, SessionState> sessions = new ConcurrentHashMap<>();

    OdpsAcpAgent(Connection connection, Bridge bridge, ObjectMapper mapper, Consumer<String> log) {
        // Defaults are an 800 ms poll interval and 30 * 60,000 = 1,800,000 ms, which is a
        // 30-minute turn limit.
        this(connection, bridge, mapper, 800L, 30 * 60_000L, SessionStore.defaultDirectory(), log);
    }

    OdpsAcpAgent(
            Connection connection,
            Bridge bridge,
            ObjectMapper mapper,
            long pollIntervalMs,
            long maxTurnMs,
            Path sessionStoreDirectory,
            Consumer<String> log) {
        this.connection = connection;
        this.bridge = bridge;
        this.mapper = mapper;
        this.translate = new Translate(mapper);
        this.sessionStore = new SessionStore(sessionStoreDirectory, mapper, log);
        this.pollIntervalMs = pollIntervalMs;
        this.maxTurnMs = maxTurnMs;
        this.log = log;
    }

    /**
     * A missing or non-numeric protocolVersion falls back to 1 through asInt, and 0 is also
     * treated as 1; a client asking for 3 is answered with 1.
     */
    JsonNode initialize(JsonNode params) {
        int requested = params.path("protocolVersion").asInt(PROTOCOL_VERSION);
        if (requested == 0) requested = PROTOCOL_VERSION;
        ObjectNode promptCaps = mapper.createObjectNode();
        promptCaps.put("image", false);
        promptCaps.put("audio", false);
        promptCaps.put("embeddedContext", true);
        ObjectNode agentCaps = mapper.createObjectNode();
        agentCaps.put("loadSession", true);
        agentCaps.set("promptCapabilities", promptCaps);
        ObjectNode meta = mapper.createObjectNode();
        ObjectNode maxqueryMeta = mapper.createObjectNode();
        maxqueryMeta.put("agentId", "odps");
        maxqueryMeta.put("displayName", "odps");
        maxqueryMeta.put("aliasZh", "欧弟");
        maxqueryMeta.put("kind", "data-analysis");
        maxqueryMeta.put("fs", false);
        maxqueryMeta.put("terminal", false);
        maxqueryMeta.put("selectedDomains", true);
        meta.set("maxquery", maxqueryMeta);
        ObjectNode result = mapper.createObjectNode();
        result.put("protocolVersion", Math.min(requested, PROTOCOL_VERSION));
        result.set("agentCapabilities", agentCaps);
        // An empty authMethods array tells the client no authentication step is offered.
        result.set("authMethods", mapper.createArrayNode());
        result.set("_meta", meta);
        return result;
    }

    /**
     * Only registers empty state; no run exists until the first prompt for this id.
     */
    JsonNode newSession(JsonNode params) {
        String sessionId = "mxq-" + UUID.randomUUID();
        state(sessionId);
        ObjectNode result = mapper.createObjectNode();
        result.put("sessionId", sessionId);
        return result;
    }

    /**
     * A blank id returns an empty result without registering anything, and a run id already held
     * in memory wins over the stored one.
     */
    JsonNode loadSession(JsonNode params) {
        String sessionId = text(params, "sessionId");
        if (!sessionId.isBlank()) {
            SessionState state = state(sessionId);
            if (state.bridgeRunId == null) {
                state.bridgeRunId = sessionStore.load(sessionId);
            }
        }
        return mapper.createObjectNode();
    }

    /**
     * Unknown sessions are ignored; the flag set here makes a running prompt loop stop on its next
     * pass, and a bridge cancel failure is only logged.
     */
    void cancel(JsonNode params) {
        SessionState state = sessions.get(text(params, "sessionId"));
        if (state == null) return;
        state.cancelled.set(true);
        if (state.bridgeRunId != null) {
            try {
                bridge.cancelRun(state.bridgeRunId);
            } catch (Exception e) {
                log.accept("cancel: " + safeMessage(e));
            }
        }
    }

    JsonNode prompt(JsonNode params) {
        String sessionId = text(params, "sessionId");
        SessionState state = state(sessionId);
        // Clears any cancel left over from an earlier turn so it cannot end this one immediately.
        state.cancelled.set(false);

        String promptText = extractText(params.path("prompt"));
        List<String> domains = extractDomains(params);

        try {
            // Three dispatch cases: no run yet creates one, a finished run is continued with the
            // new prompt, and a live run gets the text as input.
            if (state.bridgeRunId == null) {
                JsonNode created = bridge.createRun(promptText, title(promptText), domains);
                state.bridgeRunId = text(created, "runId");
                // A blank runId is reset to null so the next prompt retries createRun instead of
                // reusing an empty id.
                if (state.bridgeRunId.isBlank()) {
                    state.bridgeRunId = null;
                    throw new IllegalStateException("bridge createRun returned no runId");
                }
                sessionStore.persist(sessionId, state.bridgeRunId);
            } else {
                JsonNode snapshot = bridge.getRun(state.bridgeRunId);
                if (translate.isTerminal(text(snapshot, "state"))) {
                    bridge.continueRun(state.bridgeRunId, promptText, domains);
                } else {
                    ObjectNode input = mapper.createObjectNode();
                    input.put("input", promptText);
                    bridge.submitInput(state.bridgeRunId, input);
                }
            }
        } catch (Exception e) {
            log.accept("bridge dispatch failed: " + safeMessage(e));
            emit(sessionId, "agent_message_chunk", translate.textBlock("MaxQuery bridge error: " + safeMessage(e)));
            return stopResult("end_turn");
        }

        String runId = state.bridgeRunId;
        // Streams from sequence 0; events that translate to null are dropped, and the rest carry
        // the bridge seq and type in their meta.
        Bridge.EventSubscription subscription = bridge.streamEvents(runId, 0, event -> {
            ObjectNode update = translate.bridgeEventToUpdate(event);
            if (update == null) return;
            ObjectNode eventMaxquery = mapper.createObjectNode();
            if (event.has("seq")) eventMaxquery.set("bridgeSeq", event.get("seq"));
            if (event.has("type")) eventMaxquery.set("bridgeType", event.get("type"));
            ObjectNode eventMeta = mapper.createObjectNode();
            eventMeta.set("maxquery", eventMaxquery);
            try {
                connection.sessionUpdate(sessionId, update, eventMeta);
            } catch (RuntimeException ignored) {
                // A dropped streaming update must not abort the run; the poller below is the
                // completion authority.
            }
        });

        // Each pass checks, in order, for cancel, timeout, the snapshot, unanswered confirmations,
        // a terminal state, a clarification question and plan approval, and then sleeps for one
        // poll interval.
        long started = System.currentTimeMillis();
        String stopReason = "end_turn";
        try {
            while (true) {
                if (state.cancelled.get()) {
                    stopReason = "cancelled";
                    break;
                }
                // The timeout leaves stopReason as end_turn and does not cancel the bridge run.
                if (System.currentTimeMillis() - started > maxTurnMs) {
                    emit(sessionId, "agent_message_chunk", translate.textBlock("Turn exceeded max duration; the MaxQuery run continues in the background."));
                    break;
                }
                JsonNode snapshot;
                try {
                    snapshot = bridge.getRun(runId);
                } catch (Exception e) {
                    log.accept("getRun: " + safeMessage(e));
                    // An interrupted sleep is turned into a cancel so the loop ends on its next
                    // pass.
                    if (!pause()) {
                        state.cancelled.set(true);
                    }
                    continue;
                }

                // Keeps only confirmations with a non-blank id that have not been answered yet in
                // this session.
                JsonNode pending = snapshot.path("pendingConfirmations");
                List<JsonNode> orderedPending = new ArrayList<>();
                if (pending.isArray()) {
                    for (JsonNode confirmation : pending) {
                        String id = text(confirmation, "id");
                        if (!id.isBlank() && !state.handledConfirmations.contains(id)) {
                            orderedPending.add(confirmation);
                        }
                    }
                }
                if (!orderedPending.isEmpty()) {
                    for (JsonNode confirmation : orderedPending) {
                        String id = text(confirmation, "id");
                        // The id is marked handled before asking, so a confirmation whose request
                        // fails is never asked again.
                        state.handledConfirmations.add(id);
                        Translate.Permission permission = translate.pendingConfirmationToPermission(confirmation);
                        JsonNode response;
                        try {
                            ObjectNode maxquery = mapper.createObjectNode();
                            maxquery.put("confirmationId", id);
                            ObjectNode meta = mapper.createObjectNode();
                            meta.set("maxquery", maxquery);
                            response = connection.requestPermission(sessionId, permission.toolCall(), permission.options(), meta);
                        } catch (Exception e) {
                            log.accept("requestPermission: " + safeMessage(e));
                            // A failed permission request is treated like a cancelled outcome,
                            // which cancels the whole turn.
                            ObjectNode cancelled = mapper.createObjectNode();
                            cancelled.set("outcome", outcome("cancelled"));
                            response = cancelled;
                        }
                        JsonNode outcome = response.path("outcome");
                        if ("cancelled".equals(text(outcome, "outcome"))) {
                            state.cancelled.set(true);
                            // Stops at the first cancelled answer; later confirmations stay
                            // unhandled, and the loop exits at the cancel check.
                            break;
                        }
                        // Only the option id approve counts as approval; any other choice submits
                        // approved=false with a reason.
                        boolean approved = "approve".equals(text(outcome, "optionId"));
                        ObjectNode input = mapper.createObjectNode();
                        input.put("confirmationId", id);
                        input.put("approved", approved);
                        if (!approved) input.put("reason", "Rejected via OpenClaw ACP");
                        try {
                            bridge.submitInput(runId, input);
                        } catch (Exception e) {
                            log.accept("submitInput(confirmation): " + safeMessage(e));
                        }
                    }
                    // Skips the pause so the snapshot after the answers is fetched right away.
                    continue;
                }

                String runState = text(snapshot, "state");
                // Artifacts are sent before the final text, and Translate maps the run state to
                // the stop reason.
                if (translate.isTerminal(runState)) {
                    flushArtifacts(sessionId, runId);
                    String finalText = translate.snapshotFinalText(snapshot);
                    if (!finalText.isBlank()) {
                        emit(sessionId, "agent_message_chunk", translate.textBlock(finalText));
                    }
                    stopReason = translate.stopReasonForState(runState);
                    break;
                }

                JsonNode pendingClarification = snapshot.path("pendingClarification");
                String question = text(pendingClarification, "question");
                // A clarification question ends the turn with end_turn; because the run is not
                // terminal, the user's reply reaches it through submitInput on the next prompt.
                if (!question.isBlank()) {
                    emit(sessionId, "agent_message_chunk", translate.textBlock(question));
                    break;
                }
                // Plan approval is detected either through the planApprovalStatus field or through
                // the run state itself.
                if ("awaiting_approval".equals(text(snapshot, "planApprovalStatus"))
                        || "awaiting_plan_approval".equals(runState)) {
                    emit(sessionId, "agent_message_chunk", translate.textBlock("MaxQuery is awaiting plan approval. Reply to approve or adjust the plan."));
                    break;
                }
                if (!pause()) {
                    state.cancelled.set(true);
                }
            }
        } finally {
            // Runs on every exit from the loop, including exceptions; an interrupt while awaiting
            // the subscription marks the turn cancelled.
            subscription.close();
            try {
                subscription.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                state.cancelled.set(true);
            }
        }
        // Any cancel raised during the loop, whether from cancel(), a declined permission or an
        // interrupt, overrides the stop reason and then cancels the bridge run.
        if (state.cancelled.get() && !"cancelled".equals(stopReason)) {
            stopReason = "cancelled";
        }
        if ("cancelled".equals(stopReason)) {
            try {
                bridge.cancelRun(runId);
            } catch (Exception ignored) {
                // Best effort; the local cancel is authoritative.
            }
        }
        return stopResult(stopReason);
    }

    /**
     * Accepts either an object with an artifacts array or a bare array; any failure is logged and
     * skips the remaining blocks.
     */
    private void flushArtifacts(String sessionId, String runId) {
        try {
            JsonNode response = bridge.getArtifacts(runId);
            JsonNode artifacts = response.path("artifacts");
            // For example, a response of [a, b] has no artifacts field, so the response itself is
            // used as the list.
            if (!artifacts.isArray() && response.isArray()) artifacts = response;
            ArrayNode blocks = translate.artifactsToResourceLinks(artifacts);
            for (JsonNode block : blocks) {
                ObjectNode update = mapper.createObjectNode();
                update.put("sessionUpdate", "agent_message_chunk");
                update.set("content", block);
                ObjectNode maxquery = mapper.createObjectNode();
                maxquery.put("artifact", true);
                ObjectNode meta = mapper.createObjectNode();
                meta.set("maxquery", maxquery);
                connection.sessionUpdate(sessionId, update, meta);
            }
        } catch (Exception e) {
            log.accept("artifacts: " + safeMessage(e));
        }
    }

    /**
     * Sends one update with no meta; runtime failures are logged rather than thrown, so callers in
     * the loop keep going.
     */
    private void emit(String sessionId, String sessionUpdate, ObjectNode content) {
        try {
            ObjectNode update = mapper.createObjectNode();
            update.put("sessionUpdate", sessionUpdate);
            update.set("content", content);
            connection.sessionUpdate(sessionId, update, null);
        } catch (RuntimeException e) {
            log.accept("emit: " + safeMessage(e));
        }
    }

    /**
     * A plain string is trimmed, and an array joins only its text blocks with newlines; for
     * example [text "a", image, text "b "] gives "a\nb".
     */
    private String extractText(JsonNode prompt) {
        if (prompt.isTextual()) return prompt.asText().trim();
        if (!prompt.isArray()) return "";
        List<String> parts = new ArrayList<>();
        for (JsonNode block : prompt) {
            if ("text".equals(text(block, "type")) && block.path("text").isTextual()) {
                parts.add(block.path("text").asText());
            }
        }
        return String.join("\n", parts).trim();
    }

    /**
     * Prefers _meta.maxquery.selectedDomains over _meta.selectedDomains; it returns null when
     * neither is an array, which differs from the empty list returned for an array holding no
     * strings.
     */
    private List<String> extractDomains(JsonNode params) {
        JsonNode meta = params.path("_meta");
        JsonNode node = meta.path("maxquery").path("selectedDomains");
        if (!node.isArray()) node = meta.path("selectedDomains");
        if (!node.isArray()) return null;
        List<String> out = new ArrayList<>();
        for (JsonNode value : node) {
            if (value.isTextual()) out.add(value.asText());
        }
        return out;
    }

    /**
     * Uses the first line of the prompt cut to 60 characters, or null when that line is blank.
     */
    private String title(String text) {
        String first = text == null ? "" : text.split("\n", -1)[0].trim();
        return first.isBlank() ? null : first.substring(0, Math.min(first.length(), 60));
    }

    private ObjectNode stopResult(String stopReason) {
        ObjectNode result = mapper.createObjectNode();
        result.put("stopReason", stopReason);
        return result;
    }

    private ObjectNode outcome(String value) {
        ObjectNode outcome = mapper.createObjectNode();
        outcome.put("outcome", value);
        return outcome;
    }

    /**
     * computeIfAbsent makes creation atomic, so concurrent calls for one id share a single state.
     */
    private SessionState state(String sessionId) {
        return sessions.computeIfAbsent(sessionId, ignored -> new SessionState());
    }

    /**
     * Returns false on interrupt after restoring the interrupt flag; callers treat false as a
     * cancel.
     */
    private boolean pause() {
        try {
            Thread.sleep(pollIntervalMs);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Returns an empty string for a null node or for a field that is missing, null or not text, so
     * callers test with isBlank rather than for null.
     */
    private String text(JsonNode node, String field) {
        return node != null && node.path(field).isTextual() ? node.path(field).asText() : "";
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank.
     */
    private String safeMessage(Exception error) {
        return error.getMessage() == null || error.getMessage().isBlank()
                ? error.getClass().getSimpleName()
                : error.getMessage();
    }

    /**
     * Fields are read by the prompt thread and written by cancel or loadSession, hence the
     * volatile field, atomic flag and concurrent set; handled confirmation ids persist across
     * turns.
     */
    private static final class SessionState {
        private volatile String bridgeRunId;
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final Set<String> handledConfirmations = ConcurrentHashMap.newKeySet();
    }

    /**
     * Outbound calls to the client: streamed session updates and blocking permission requests
     * whose response carries an outcome.
     */
    interface Connection {
        void sessionUpdate(String sessionId, ObjectNode update, ObjectNode meta);

        JsonNode requestPermission(String sessionId, ObjectNode toolCall, JsonNode options, ObjectNode meta) throws Exception;
    }
}
