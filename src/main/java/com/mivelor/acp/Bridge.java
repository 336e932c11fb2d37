/*
 * Declares the run operations a bridge client offers: creating, continuing, reading, feeding input
 * to and cancelling a run, each returning the parsed JSON reply, plus a live subscription to a
 * run's events.
 */
package com.mivelor.acp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.function.Consumer;

interface Bridge {
    JsonNode createRun(String prompt, String title, List<String> selectedDomains) throws Exception;

    JsonNode continueRun(String runId, String prompt, List<String> selectedDomains) throws Exception;

    JsonNode getRun(String runId) throws Exception;

    JsonNode getArtifacts(String runId) throws Exception;

    JsonNode submitInput(String runId, ObjectNode payload) throws Exception;

    JsonNode cancelRun(String runId) throws Exception;

    EventSubscription streamEvents(String runId, long from, Consumer<JsonNode> onEvent);

    /**
     * A running event feed: await blocks until the feed ends, and close stops it without throwing.
     */
    interface EventSubscription extends AutoCloseable {
        void await() throws InterruptedException;

        @Override
        void close();
    }
}
