/*
 * Converts loosely shaped JSON from a bridge (streamed events, run snapshots, artifact lists and
 * pending confirmations) into session-update, plan, text-block, resource-link and permission JSON
 * objects, all built with one shared ObjectMapper. bridgeEventToUpdate maps each event to at most
 * one update and returns null when nothing should be emitted. requiresAttention and
 * snapshotFinalText read a snapshot to decide whether a turn should stop and what text it ends
 * with. Field reads go through text, firstText and firstNode, so absent, null or non-string fields
 * fall back to empty strings or defaults. The mapper is the only state.
 */
package com.mivelor.acp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Set;

final class Translate {

    /**
     * Shared by isTerminal and requiresAttention, so adding a state here both ends runs and flags
     * them for attention.
     */
    private static final Set<String> TERMINAL_STATES = Set.of("completed", "failed", "cancelled");
    private static final Set<String> ATTENTION_STATES = Set.of("clarifying", "awaiting_confirmation");
    /**
     * Types for which bridgeEventToUpdate returns null even when the event carries a message.
     */
    private static final Set<String> TURN_LEVEL_EVENTS = Set.of(
            "completed", "failed", "cancelled", "clarification_required", "interaction_required",
            "tool_confirmation_required", "acceptance_required", "scope_change_detected");
    /**
     * A listed type or any non-blank message reaches the thought branch, and that branch still
     * emits nothing when the message is blank.
     */
    private static final Set<String> PROGRESS_EVENTS = Set.of(
            "run_created", "run_continued", "plan_started", "plan_step", "task_contract_built",
            "plan_ready", "plan_skipped", "plan_paused_for_edit", "step_progress", "state_changed",
            "checkpoint_resumed", "finish_deferred", "input_received", "clarification_answered");

    private final ObjectMapper mapper;

    Translate(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    boolean isTerminal(String state) {
        return TERMINAL_STATES.contains(state);
    }

    /**
     * True when the run has ended or waits on the user: a terminal or clarifying state, a plan
     * awaiting approval (through either field), a non-blank pending clarification question, or a
     * non-empty pendingConfirmationIds array. Null or non-object input gives false.
     */
    boolean requiresAttention(JsonNode snapshot) {
        if (snapshot == null || !snapshot.isObject()) {
            return false;
        }
        return TERMINAL_STATES.contains(text(snapshot, "state"))
                || ATTENTION_STATES.contains(text(snapshot, "state"))
                || "awaiting_approval".equals(text(snapshot, "planApprovalStatus"))
                || "awaiting_plan_approval".equals(text(snapshot, "state"))
                || !text(snapshot.path("pendingClarification"), "question").isBlank()
                || (snapshot.path("pendingConfirmationIds").isArray() && !snapshot.path("pendingConfirmationIds").isEmpty());
    }

    /**
     * Only "cancelled" keeps its own reason; "completed", "failed" and any other state all give
     * "end_turn".
     */
    String stopReasonForState(String state) {
        return "cancelled".equals(state) ? "cancelled" : "end_turn";
    }

    ObjectNode textBlock(String text) {
        ObjectNode block = mapper.createObjectNode();
        block.put("type", "text");
        // A null text becomes "" so every block carries a text field.
        block.put("text", text == null ? "" : text);
        return block;
    }

    ObjectNode bridgeEventToUpdate(JsonNode event) {
        if (event == null || !event.isObject()) {
            return null;
        }
        String type = text(event, "type");
        String message = text(event, "message");
        // Reads payload first, then data, then an empty object, so later has/path calls always run
        // against an object node.
        JsonNode data = event.path("payload");
        if (!data.isObject()) {
            data = event.path("data");
        }
        if (!data.isObject()) {
            data = mapper.createObjectNode();
        }

        if ("tool_call".equals(type)) {
            ObjectNode update = mapper.createObjectNode();
            update.put("sessionUpdate", "tool_call");
            update.put("toolCallId", toolCallId(event, data));
            // Example: an empty message with data {"tool":"run_sql"} gives title "run_sql", and
            // mapToolKind gives "execute".
            String title = message.isBlank() ? firstText(data, List.of("tool", "name"), "Tool call") : message;
            update.put("title", title);
            update.put("kind", mapToolKind(data));
            update.put("status", "in_progress");
            // args wins whenever the key exists, even if its value is JSON null, and such a null
            // is then dropped by the check below.
            JsonNode rawInput = data.has("args") ? data.get("args") : data.get("rawInput");
            if (rawInput != null && !rawInput.isNull() && !rawInput.isMissingNode()) {
                update.set("rawInput", rawInput);
            }
            return update;
        }

        if ("tool_result".equals(type)) {
            ObjectNode update = mapper.createObjectNode();
            update.put("sessionUpdate", "tool_call_update");
            update.put("toolCallId", toolCallId(event, data));
            // && binds tighter than ||, so the result fails when success is present and reads
            // false, or when error is truthy. Example: {"success":true,"error":"timeout"} is still
            // failed.
            boolean failed = data.has("success") && !data.path("success").asBoolean(true) || isTruthy(data.get("error"));
            update.put("status", failed ? "failed" : "completed");
            if (!message.isBlank()) {
                ArrayNode content = mapper.createArrayNode();
                ObjectNode item = mapper.createObjectNode();
                item.put("type", "content");
                item.set("content", textBlock(message));
                content.add(item);
                update.set("content", content);
            }
            return update;
        }

        if ("checklist_updated".equals(type)) {
            // A present value that is not an array yields no entries, so the event falls back to a
            // thought built from its message.
            JsonNode checklist = firstNode(data, List.of("checklist", "items", "entries"));
            ArrayNode entries = checklistToPlanEntries(checklist);
            if (!entries.isEmpty()) {
                ObjectNode update = mapper.createObjectNode();
                update.put("sessionUpdate", "plan");
                update.set("entries", entries);
                return update;
            }
            return message.isBlank() ? null : thought(message);
        }

        if (TURN_LEVEL_EVENTS.contains(type)) {
            return null;
        }
        if (PROGRESS_EVENTS.contains(type) || !message.isBlank()) {
            return message.isBlank() ? null : thought(message);
        }
        return null;
    }

    /**
     * Non-object items are skipped. Priorities other than high or low become medium (e.g. "urgent"
     * becomes medium), and content falls back from title to description to "Untitled".
     */
    ArrayNode checklistToPlanEntries(JsonNode checklist) {
        ArrayNode entries = mapper.createArrayNode();
        if (checklist == null || !checklist.isArray()) {
            return entries;
        }
        for (JsonNode item : checklist) {
            if (!item.isObject()) {
                continue;
            }
            ObjectNode entry = mapper.createObjectNode();
            entry.put("content", firstText(item, List.of("title", "description"), "Untitled"));
            String priority = text(item, "priority");
            entry.put("priority", "high".equals(priority) || "low".equals(priority) ? priority : "medium");
            entry.put("status", normalizePlanStatus(text(item, "status")));
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Precedence: top-level summary, then a string result, then the first non-blank of the listed
     * keys inside an object result, then the error. Returns "" for null, missing or empty
     * snapshots. All values are trimmed.
     */
    String snapshotFinalText(JsonNode snapshot) {
        if (snapshot == null || snapshot.isMissingNode() || snapshot.isNull()) {
            return "";
        }
        String summary = text(snapshot, "summary").trim();
        if (!summary.isBlank()) {
            return summary;
        }
        JsonNode result = snapshot.path("result");
        if (result.isTextual() && !result.asText().trim().isBlank()) {
            return result.asText().trim();
        }
        if (result.isObject()) {
            for (String key : List.of("summary", "message", "result", "analysis", "answer", "report")) {
                String value = text(result, key).trim();
                if (!value.isBlank()) {
                    return value;
                }
            }
        }
        String error = text(snapshot, "error").trim();
        // Only a failed snapshot surfaces its error, with a fixed prefix; an error on any other
        // state is ignored.
        if ("failed".equals(text(snapshot, "state")) && !error.isBlank()) {
            return "MaxQuery analysis failed: " + error;
        }
        return "";
    }

    /**
     * An object artifact needs a uri, path or url, or else an id that becomes a synthetic URI;
     * artifacts with none of these are skipped. Example: {"id":42,"type":"chart"} gives a URI
     * ending in 42, but name "artifact", because text ignores the numeric id.
     */
    ArrayNode artifactsToResourceLinks(JsonNode artifacts) {
        ArrayNode links = mapper.createArrayNode();
        if (artifacts == null || !artifacts.isArray()) {
            return links;
        }
        for (JsonNode artifact : artifacts) {
            if (!artifact.isObject()) {
                continue;
            }
            String uri = firstText(artifact, List.of("uri", "path", "url"), "");
            if (uri.isBlank() && artifact.hasNonNull("id")) {
                uri = "maxquery-artifact://" + artifact.path("id").asText();
            }
            if (uri.isBlank()) {
                continue;
            }
            String label = firstText(artifact, List.of("title", "id"), "artifact");
            ObjectNode link = mapper.createObjectNode();
            link.put("type", "resource_link");
            link.put("uri", uri);
            link.put("name", label);
            if (artifact.hasNonNull("type")) {
                link.put("title", "[" + artifact.path("type").asText() + "] " + label);
            }
            if (artifact.hasNonNull("mimeType")) {
                link.put("mimeType", artifact.path("mimeType").asText());
            }
            links.add(link);
        }
        return links;
    }

    /**
     * Builds a pending tool call of kind "other" with fixed Approve and Reject options. A null
     * confirmation still works, since every field read falls back.
     */
    Permission pendingConfirmationToPermission(JsonNode confirmation) {
        String title = firstText(confirmation, List.of("title", "type"), "Confirm action");
        String message = text(confirmation, "message");
        String id = text(confirmation, "id");
        if (id.isBlank()) {
            // A millisecond-based id, so two confirmations without ids in the same millisecond
            // share one id.
            id = "cfm-" + System.currentTimeMillis();
        }
        ObjectNode toolCall = mapper.createObjectNode();
        toolCall.put("toolCallId", id);
        toolCall.put("title", title);
        toolCall.put("kind", "other");
        toolCall.put("status", "pending");
        if (!message.isBlank()) {
            ArrayNode content = mapper.createArrayNode();
            ObjectNode item = mapper.createObjectNode();
            item.put("type", "content");
            item.set("content", textBlock(message));
            content.add(item);
            toolCall.set("content", content);
        }
        ArrayNode options = mapper.createArrayNode();
        options.add(permissionOption("approve", "Approve", "allow_once"));
        options.add(permissionOption("reject", "Reject", "reject_once"));
        return new Permission(toolCall, options);
    }

    private ObjectNode permissionOption(String id, String name, String kind) {
        ObjectNode option = mapper.createObjectNode();
        option.put("optionId", id);
        option.put("name", name);
        option.put("kind", kind);
        return option;
    }

    private ObjectNode thought(String message) {
        ObjectNode update = mapper.createObjectNode();
        update.put("sessionUpdate", "agent_thought_chunk");
        update.set("content", textBlock(message));
        return update;
    }

    /**
     * Prefers a string id from data. Otherwise it uses the event's seq, so seq 7 gives "tc-7", or
     * the current time in milliseconds when seq is missing or null.
     */
    private String toolCallId(JsonNode event, JsonNode data) {
        String id = firstText(data, List.of("toolCallId", "callId", "id"), "");
        return id.isBlank() ? "tc-" + event.path("seq").asText(Long.toString(System.currentTimeMillis())) : id;
    }

    /**
     * Checks run in order and the first match wins. For example, "read_query" contains "query" and
     * maps to "execute", not "read". Lowercasing uses the default locale.
     */
    private String mapToolKind(JsonNode data) {
        String kind = firstText(data, List.of("kind", "tool", "name"), "").toLowerCase();
        if (containsAny(kind, "sql", "query", "exec")) {
            return "execute";
        }
        if (containsAny(kind, "schema", "read", "meta")) {
            return "read";
        }
        if (containsAny(kind, "search", "research", "evidence")) {
            return "search";
        }
        if (containsAny(kind, "think", "plan")) {
            return "think";
        }
        if (containsAny(kind, "fetch", "http")) {
            return "fetch";
        }
        return "other";
    }

    private boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Missing or null is false, booleans are taken as they are, numbers are true unless zero, and
     * any non-empty string is true, including "false". Objects and arrays are always true.
     */
    private boolean isTruthy(JsonNode value) {
        if (value == null || value.isMissingNode() || value.isNull()) {
            return false;
        }
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        if (value.isNumber()) {
            return value.asDouble() != 0.0d;
        }
        if (value.isTextual()) {
            return !value.asText().isEmpty();
        }
        return true;
    }

    /**
     * Accepts a few synonyms: "done" gives "completed", and "in-progress" gives "in_progress".
     * Anything unrecognised, including "", becomes "pending".
     */
    private String normalizePlanStatus(String status) {
        if ("in_progress".equals(status) || "completed".equals(status)) {
            return status;
        }
        if (Set.of("done", "complete", "resolved").contains(status)) {
            return "completed";
        }
        if (Set.of("running", "active", "in-progress").contains(status)) {
            return "in_progress";
        }
        return "pending";
    }

    /**
     * Returns a NullNode instead of Java null when no key matches, so callers can call isArray on
     * the result without a null check.
     */
    private JsonNode firstNode(JsonNode node, List<String> keys) {
        for (String key : keys) {
            JsonNode value = node.path(key);
            if (!value.isMissingNode() && !value.isNull()) {
                return value;
            }
        }
        return mapper.nullNode();
    }

    /**
     * Blank values are skipped, so a whitespace-only field falls through to the next key or to the
     * fallback.
     */
    private String firstText(JsonNode node, List<String> keys, String fallback) {
        for (String key : keys) {
            String value = text(node, key);
            if (!value.isBlank()) {
                return value;
            }
        }
        return fallback;
    }

    /**
     * Only textual values count; numbers, booleans and objects read as "", as does a null node.
     */
    private String text(JsonNode node, String key) {
        return node != null && node.path(key).isTextual() ? node.path(key).asText() : "";
    }

    /**
     * Pairs the pending tool call with the options offered for it.
     */
    record Permission(ObjectNode toolCall, ArrayNode options) {
    }
}
