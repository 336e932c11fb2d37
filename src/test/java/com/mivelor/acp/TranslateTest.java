/*
 * Tests Translate's mapping of bridge events, checklists, run snapshots and artifact lists into
 * ACP-shaped JSON, building each input from Map and List literals with valueToTree. Whole-tree
 * comparisons compare Jackson trees, whose object equality ignores field order, so Map.of's
 * unordered keys do not matter.
 */
package com.mivelor.acp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TranslateTest {
    private final ObjectMapper mapper = new ObjectMapper();
    private final Translate translate = new Translate(mapper);

    private JsonNode json(Object value) {
        return mapper.valueToTree(value);
    }

    /**
     * Every event gets seq 7, which is why the expected tool call id below is tc-7.
     */
    private JsonNode update(String type, String message, Object payload) {
        return translate.bridgeEventToUpdate(json(Map.of("seq", 7, "type", type, "message", message, "payload", payload)));
    }

    @Test
    void toolCallsGetTheirKindByFirstMatchingGroup() {
        Map<String, String> kinds = Map.of("run_sql_schema", "execute", "fetch_metadata", "read",
                "evidence_search", "search", "make_plan", "think", "http_get", "fetch", "edit", "other");
        // The tool name is the assertion message, so a failure names the tool; edit matches none
        // of the other kinds and expects other.
        kinds.forEach((tool, kind) -> assertEquals(kind, update("tool_call", "", Map.of("tool", tool)).path("kind").asText(), tool));
        // With no tool field, the name becomes the title.
        JsonNode call = update("tool_call", "", Map.of("name", "query"));
        assertEquals("query", call.path("title").asText());
        assertEquals("tc-7", call.path("toolCallId").asText());
    }

    @Test
    void toolResultFailsOnFalseSuccessOrATruthyError() {
        assertEquals("failed", update("tool_result", "", Map.of("success", false)).path("status").asText());
        // A non-empty error fails the result even when success is true, while an empty error
        // without success still counts as completed.
        assertEquals("failed", update("tool_result", "", Map.of("success", true, "error", "boom")).path("status").asText());
        assertEquals("completed", update("tool_result", "", Map.of("error", "")).path("status").asText());
    }

    @Test
    void turnLevelEventsAreDroppedAndOtherMessagesBecomeThoughts() {
        // These event types expect null, meaning no update at all.
        assertNull(update("clarification_required", "Which period?", Map.of()));
        assertNull(update("plan_step", "", Map.of()));
        JsonNode thought = update("something_new", "Looking at sales", Map.of());
        assertEquals("agent_thought_chunk", thought.path("sessionUpdate").asText());
        assertEquals("Looking at sales", thought.at("/content/text").asText());
        // A checklist event with an empty list is expected to become a thought, not a plan.
        assertEquals("agent_thought_chunk", update("checklist_updated", "No items", Map.of("checklist", List.of())).path("sessionUpdate").asText());
    }

    @Test
    void checklistStatusesAndPrioritiesAreNormalized() {
        // Cases: done becomes completed; in-progress becomes in_progress; the unknown priority
        // urgent becomes medium; a missing title falls back to description and then Untitled;
        // blocked becomes pending; the non-object entry is dropped.
        JsonNode entries = translate.checklistToPlanEntries(json(List.of(
                Map.of("title", "a", "status", "done", "priority", "high"),
                Map.of("description", "b", "status", "in-progress", "priority", "urgent"),
                Map.of("status", "blocked"), "not an object")));
        assertEquals(json(List.of(
                Map.of("content", "a", "priority", "high", "status", "completed"),
                Map.of("content", "b", "priority", "medium", "status", "in_progress"),
                Map.of("content", "Untitled", "priority", "medium", "status", "pending"))), entries);
    }

    @Test
    void finalTextPrefersSummaryThenResultAndShowsErrorsOnlyForFailedRuns() {
        // The summary is trimmed and preferred; a blank summary falls to result, and in a result
        // object a blank message falls to answer.
        assertEquals("s", translate.snapshotFinalText(json(Map.of("summary", " s ", "result", "r"))));
        assertEquals("r", translate.snapshotFinalText(json(Map.of("summary", " ", "result", "r"))));
        assertEquals("an answer", translate.snapshotFinalText(json(Map.of("result", Map.of("message", " ", "answer", "an answer")))));
        assertEquals("MaxQuery analysis failed: boom", translate.snapshotFinalText(json(Map.of("state", "failed", "error", "boom"))));
        // An error with a completed state is expected to give empty text.
        assertEquals("", translate.snapshotFinalText(json(Map.of("state", "completed", "error", "boom"))));
    }

    @Test
    void artifactsBecomeResourceLinks() {
        // The first artifact has a path, used as the uri, and its title joins type and id; the
        // second has only an id, giving a built uri and no optional fields; the third has neither
        // and is dropped.
        JsonNode links = translate.artifactsToResourceLinks(json(List.of(
                Map.of("id", "a1", "path", "/out/a.csv", "type", "table", "mimeType", "text/csv"),
                Map.of("id", "a2"),
                Map.of("title", "no uri, no id"))));
        assertEquals(json(List.of(
                Map.of("type", "resource_link", "uri", "/out/a.csv", "name", "a1", "title", "[table] a1", "mimeType", "text/csv"),
                Map.of("type", "resource_link", "uri", "maxquery-artifact://a2", "name", "a2"))), links);
    }
}
